package app.listeners;

import android.media.MediaPlayer;

import br.com.cymera.crianca.ui.MensagensActivity;
import texts.PermissionText;

public final class AudioErrorListener implements MediaPlayer.OnErrorListener {
    public final MensagensActivity activity;

    public AudioErrorListener(MensagensActivity a) {
        this.activity = a;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        MensagensActivity a = this.activity;
        PermissionText t = PermissionText.INSTANCE;
        a.mostrarAviso(PermissionText.resolve(a, "msg_audio_falhou", br.com.cymera.crianca.R.string.msg_audio_falhou));
        a.pararAudio();
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener. pararAudio has already run above.
        return true;
    }
}
