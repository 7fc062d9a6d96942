/*
 * Looks up the audio URL for one message id on the thread that runs it, then posts a
 * MensagemSendTask to the activity's UI thread with that URL.
 */
package app.listeners;

import br.com.cymera.crianca.mensagens.RecadosApi;
import br.com.cymera.crianca.ui.MensagensActivity;

public final class AudioUrlFetcher implements Runnable {
    public final MensagensActivity activity;
    public final long id;

    public AudioUrlFetcher(MensagensActivity a, long id) {
        this.activity = a;
        this.id = id;
    }

    @Override
    public final void run() {
        MensagensActivity a = this.activity;
        long id = this.id;
        Object objInvoke;
        try {
            objInvoke = RecadosApi.INSTANCE.audioUrl(a, id);
        } catch (Throwable th) {
            // A throw from audioUrl becomes a Result.Failure, and the next line maps that to a
            // null URL, so the UI task runs on success and failure alike and gets null when the
            // lookup failed.
            objInvoke = kotlin.ResultKt.createFailure(th);
        }
        a.runOnUiThread(new MensagemSendTask(a, (String) (objInvoke instanceof kotlin.Result.Failure ? null : objInvoke), 1));
    }
}
