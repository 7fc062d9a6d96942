package app.listeners;

import android.view.View;

import br.com.cymera.crianca.ui.MensagensActivity;

/**
 * One listener serves two controls: action 0 closes the messages screen, and any other value
 * toggles the text panel.
 */
public final class MensagesClickListener implements View.OnClickListener {
    public final int action;
    public final MensagensActivity activity;

    public MensagesClickListener(MensagensActivity mensagensActivity, int action) {
        this.action = action;
        this.activity = mensagensActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MensagensActivity mensagensActivity = this.activity;
                mensagensActivity.finish();
                return;
            default:
                // Toggles the text panel between visible and gone.
                View painel = this.activity.painelTexto;
                // A missing panel ends the click with an exception instead of silently skipping
                // the toggle.
                if (painel == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("painelTexto");
                    throw null;
                }
                // 0 is View.VISIBLE and 8 is View.GONE, so a panel left INVISIBLE (4) becomes
                // visible on the next click.
                painel.setVisibility(painel.getVisibility() == 0 ? 8 : 0);
                return;
        }
    }
}
