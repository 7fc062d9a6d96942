package app.listeners;

import android.content.DialogInterface;

import br.com.cymera.crianca.ui.HomeActivity;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final h7.a_2 onConfirm;

    public ConfirmDialogListener(HomeActivity activity, h7.a_2 action) {
        this.onConfirm = action;
    }

    /**
     * The dialog closes before the action runs. An exception from the action is caught here.
     */
    @Override
    public final void onClick(DialogInterface dlg, int i) {
        h7.a_2 acao = this.onConfirm;
        int code = HomeActivity.zeroCode;
        dlg.dismiss();
        try {
            acao.a();
        } catch (Throwable th) {
            f8.d_2.h(th);
        }
    }
}
