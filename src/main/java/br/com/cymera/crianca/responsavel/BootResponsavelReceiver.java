package br.com.cymera.crianca.responsavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Reinicia o monitoramento depois que o aparelho liga, se o responsável estiver logado.
 */
public final class BootResponsavelReceiver extends BroadcastReceiver {

    @Deprecated
    public static final String TAG = "GkBootResp";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other broadcast is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        Context app = context.getApplicationContext();
        // Só quem está logado é vigiado.
        RespStore store;
        try {
            store = new RespStore(app);
        } catch (Throwable e) {
            // If the store can't be built, this counts as not logged in, and nothing is restarted.
            store = null;
        }

        if (store == null || !store.getLogado()) return;

        Log.i(TAG, "boot: religando o vigia do responsavel");
        // Both the scheduled worker and the service are brought back on boot.
        VigiaResponsavelWorker.Companion.agendar(app);
        VigiaResponsavelService.Companion.iniciar(app);
    }
}
