package br.com.cymera.crianca.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * Recebe o resultado de uma sessao do PackageInstaller.
 *
 *   - STATUS_PENDING_USER_ACTION: abre a tela de confirmacao do sistema usando o
 *     Intent embutido no extra Intent.EXTRA_INTENT.
 *   - STATUS_SUCCESS: so registra no log.
 *   - Outros status: log de aviso com a mensagem do sistema.
 */
public final class AtualizadorReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent res) {
        Intrinsics.checkNotNullParameter(ctx, "ctx"); Intrinsics.checkNotNullParameter(res, "intent");
        // A missing status extra yields -1, which lands in the default branch.
        int status = res.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // O Intent da confirmacao vem no extra Intent.EXTRA_INTENT. Se estiver
                // null, so registra no log.
                Intent confirmIntent = res.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmIntent != null) {
                    // The context here is not an Activity, so starting an activity without a
                    // new-task flag would throw.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(confirmIntent);
                } else {
                    Log.w("AtualizadorReceiver", "sistema pediu acao do usuario mas nao mandou o Intent");
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                Log.i("AtualizadorReceiver", "atualizacao instalada");
                break;
            default:
                // The status message extra may be absent, in which case it prints as "null".
                Log.w("AtualizadorReceiver", "instalacao nao concluida (status=" + status + "): " + res.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                break;
        }
    }
}
