/*
 * Starts playback as soon as the MediaPlayer is prepared, then hides the activity's aviso view
 * unless semInternet is set.
 */
package app.listeners;

import android.media.MediaPlayer;
import android.view.View;

import br.com.cymera.crianca.ui.MensagensActivity;

public final class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MensagensActivity activity;

    public AudioPreparedListener(MensagensActivity a) {
        this.activity = a;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        MensagensActivity a = this.activity;
        // Playback starts before the semInternet check, so audio plays whether or not the notice
        // is hidden; 8 below is View.GONE, which also frees the notice's layout space.
        mp.start();
        // aviso is hidden only when semInternet is false, so the no-internet notice stays up.
        if (a.semInternet) {
            return;
        }
        View avisoView = a.aviso;
        if (avisoView == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("aviso");
            throw null;
        }
        avisoView.setVisibility(8);
    }
}
