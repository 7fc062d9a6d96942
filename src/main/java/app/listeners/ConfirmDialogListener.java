/*
 * Dialog button handler that closes the dialog and then runs the stored action; any exception the
 * action throws is caught and discarded.
 */
package app.listeners;

import android.content.DialogInterface;

import br.com.cymera.crianca.ui.HomeActivity;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final Function0 onConfirm;

    public ConfirmDialogListener(HomeActivity activity, Function0 action) {
        this.onConfirm = action;
    }

    @Override
    public final void onClick(DialogInterface dlg, int i) {
        Function0 acao = this.onConfirm;
        // Dismissing before invoking means the dialog closes even when the action throws.
        dlg.dismiss();
        try {
            acao.invoke();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }
}
