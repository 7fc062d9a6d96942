package app.listeners;

import android.media.MediaPlayer;

import br.com.cymera.crianca.ui.MensagensActivity;

public final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MensagensActivity activity;

    public AudioCompletionListener(MensagensActivity a) {
        this.activity = a;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        MensagensActivity a = this.activity;
        // The natural end of playback goes through pararAudio, as the error path does.
        a.pararAudio();
    }
}
