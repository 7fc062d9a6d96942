package app.listeners;

import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.mensagens.GravadorAudio;
import br.com.cymera.crianca.ui.MensagensActivity;

import texts.PermissionText;

/**
 * Hold-to-record on the record button of MensagensActivity (kind 1): pressing starts a recording
 * (asking for RECORD_AUDIO first when it is missing), releasing stops and sends it, and a cancelled
 * gesture throws it away. Reaching GravadorAudio.MAX_MS stops and sends it as a release would.
 */
public final class RecordTouchListener implements View.OnTouchListener {
    public final MensagensActivity activity;

    public RecordTouchListener(int kind, MensagensActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        MensagensActivity a = this.activity;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (ContextCompat.checkSelfPermission(a, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    // The child holds the button again once the permission is granted.
                    a.gravacaoLauncher.launch(new String[]{"android.permission.RECORD_AUDIO"});
                    return true;
                }
                if (a.gravador != null) {
                    return true;
                }
                GravadorAudio gravador = new GravadorAudio(a);
                // At the time limit the recorder's callback hops to the UI thread and sends.
                if (!gravador.iniciar(new MensagensCallback(a, 1))) {
                    a.mostrarAviso(PermissionText.getText(a, "msg_gravar_falhou", R.string.msg_gravar_falhou));
                    return true;
                }
                a.gravador = gravador;
                a.vibrar(30L);
                Button botao = a.botaoGravar;
                if (botao != null) {
                    botao.setText(PermissionText.getText(a, "msg_falar_ouvindo", R.string.msg_falar_ouvindo));
                }
                view.setPressed(true);
                return true;
            }
            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                a.terminarGravacao(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                a.terminarGravacao(false);
                return true;
            default:
                return true;
        }
    }
}
