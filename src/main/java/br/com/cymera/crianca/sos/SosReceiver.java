package br.com.cymera.crianca.sos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import br.com.cymera.crianca.R;

import texts.PermissionText;

import kotlin.Unit;

/**
 * Recebe {@link #ACTION_SOS}, dispara o SOS e avisa o resultado por toast.
 */
public final class SosReceiver extends BroadcastReceiver {

  public static final String ACTION_SOS = "br.com.cymera.crianca.ACTION_SOS";
  public static final String EXTRA_ORIGEM = "origem";
  public static final Companion Companion = new Companion();

  /** Entrega o resultado do disparo a {@link #showResult}. */
  public static Unit aoReceberResultado(Context context, SosPanico.Resultado resultado) {
    return showResult(context, resultado);
  }

  private static Unit showResult(Context origContext, SosPanico.Resultado r) {
    String msg;
    final Context uiCtx = origContext;
    // Either condition counts as success. The failure text is shown only when neither holds.
    if (r.getAlguemFoiAvisado() || r.getServidorOk()) {
      msg = PermissionText.obter(uiCtx, "sos_confirmacao", R.string.sos_confirmacao);
    } else {
      msg = PermissionText.obter(uiCtx, "sos_falhou", R.string.sos_falhou);
    }
    Toast.makeText(uiCtx, msg, Toast.LENGTH_LONG).show();
    return Unit.INSTANCE;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Any other action is ignored, so a stray intent shows no toast and fires no SOS.
    if (!ACTION_SOS.equals(intent.getAction())) {
      return;
    }
    // Usa o contexto da aplicação.
    final Context ctx = context.getApplicationContext();
    PermissionText.INSTANCE.criarCanais(ctx);
    // Aviso imediato de que o envio começou.
    Toast.makeText(ctx, PermissionText.obter(ctx, "sos_enviando", R.string.sos_enviando),
        Toast.LENGTH_SHORT).show();
    final String origem = intent.getStringExtra(EXTRA_ORIGEM);
    // A missing extra defaults to botao, which is the same default the offline drain uses for
    // origem.
    final String o = (origem == null) ? "botao" : origem;
    // O resultado volta em showResult.
    SosPanico.INSTANCE.disparar(ctx, o, new DispatchFunction(2, ctx));
  }

  public static final class Companion {
    private Companion() {}
  }
}
