package app.listeners;

import android.os.SystemClock;

import br.com.cymera.crianca.ui.MensagensActivity;

/**
 * The messages screen's refresh: while the screen is visible it reloads the conversation
 * (MensagensActivity.recarregar) and posts itself again on the screen's handler. onResume posts
 * it, onPause removes it with every other callback.
 */
public final class AtualizadorRecados implements Runnable {
    /** Milliseconds between two reloads while the screen stays open. */
    public static final long INTERVALO_MS = 15_000L;

    public final MensagensActivity activity;

    /** kind 23 is the only refresh the screen uses. */
    public AtualizadorRecados(int kind, MensagensActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MensagensActivity a = this.activity;
        if (!MensagensActivity.visivel || a.isFinishing() || a.isDestroyed()) {
            return;
        }
        a.ultimaAtualizacao = SystemClock.elapsedRealtime();
        if (!a.recarregar()) {
            return;
        }
        a.handler.removeCallbacks(this);
        a.handler.postDelayed(this, INTERVALO_MS);
    }
}
