/*
 * Dialog button handler that closes the dialog and passes the text typed in the given EditText to
 * enviarTexto.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import br.com.cymera.crianca.ui.MensagensActivity;

public final class SendTextClickListener implements DialogInterface.OnClickListener {
    public final MensagensActivity activity;
    public final EditText input;

    public SendTextClickListener(MensagensActivity a, EditText edt) {
        this.activity = a;
        this.input = edt;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        MensagensActivity a = this.activity;
        EditText edt = this.input;
        // The text is read after dismiss and sent exactly as typed: it is not trimmed, and an
        // empty field gives an empty string.
        d.dismiss();
        a.enviarTexto(edt.getText().toString());
    }
}
