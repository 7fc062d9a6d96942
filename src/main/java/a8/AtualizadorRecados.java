package a8;

import android.os.SystemClock;

import app.listeners.MensagemUiAction;

import br.com.cymera.crianca.ui.MensagensActivity;

import java.util.concurrent.RejectedExecutionException;

/**
 * The messages screen's refresh: while the screen is visible it reloads the conversation on the
 * screen's executor (MensagemUiAction 1, which hands the result to the UI thread) and posts itself
 * again on the screen's handler. onResume posts it, onPause removes it with every other callback.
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
        try {
            a.executor.execute(new MensagemUiAction(a, 1));
        } catch (RejectedExecutionException e) {
            // The executor is shut down once the screen is destroyed: nothing left to refresh.
            return;
        }
        a.handler.removeCallbacks(this);
        a.handler.postDelayed(this, INTERVALO_MS);
    }
}
