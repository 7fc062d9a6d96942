/*
 * Runs deferred home screen work, chosen by kind. Kind 0 places the call to the SOS contact and
 * posts the outcome to the UI thread; it runs on the daemon thread started by HomeClickListener.
 * Kind 1 is posted by HomeResultHandler six seconds after an SOS result and returns the status
 * title and SOS button to the protected idle state. Any other kind hides the quick reply view,
 * unless a check-in is still pending.
 */
package app.listeners;

import android.view.View;
import android.widget.TextView;

import br.com.cymera.crianca.sos.CanalLigacao;
import br.com.cymera.crianca.sos.SosNotifyRunnable;
import br.com.cymera.crianca.ui.HomeActivity;
import texts.PermissionText;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class HomeDelayedTask implements Runnable {
    public final int kind;
    public final HomeActivity activity;

    public HomeDelayedTask(HomeActivity homeActivity, int kind) {
        this.kind = kind;
        this.activity = homeActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        HomeActivity homeActivity = this.activity;
        switch (kind) {
            case 0: {
                Object result;
                try {
                    result = CanalLigacao.INSTANCE.ligarAgora(homeActivity, null, "botao_ligar");
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                // A throw from ligarAgora counts as no call, so SosNotifyRunnable always receives
                // a plain boolean, false on failure.
                boolean bLigou = (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
                // ligarAgora ran on this background thread, while the result touches views, so the
                // notification is posted to the UI thread.
                homeActivity.runOnUiThread(new SosNotifyRunnable(bLigou, homeActivity));
                break;
            }
            case 1: {
                // Nothing is updated once the activity is finishing or destroyed, because the
                // delayed run can arrive after the screen has closed.
                if (!homeActivity.isFinishing()) {
                    if (!homeActivity.isDestroyed()) {
                        SosButton botao = homeActivity.botao;
                        if (botao == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("botao");
                            throw null;
                        }
                        // If a new countdown started during the six-second delay, the button is
                        // left alone so the countdown display is not overwritten.
                        if (botao.getEstado() != ButtonState.CONTAGEM) {
                            TextView statusTitle = homeActivity.statusTitulo;
                            if (statusTitle == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("statusTitulo");
                                throw null;
                            }
                            statusTitle.setText(PermissionText.INSTANCE.resolve(homeActivity, "estado_protegido_titulo", br.com.cymera.crianca.R.string.estado_protegido_titulo));
                            SosButton sosButton = homeActivity.botao;
                            if (sosButton == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("botao");
                                throw null;
                            }
                            PermissionText permissionText = PermissionText.INSTANCE;
                            sosButton.setIdle(PermissionText.resolve(homeActivity, "sos_rotulo", br.com.cymera.crianca.R.string.sos_rotulo), PermissionText.resolve(homeActivity, "sos_sub", br.com.cymera.crianca.R.string.sos_sub));
                        }
                    }
                }
                break;
            }
            default:
                // While pendingFlag is true a check-in is running and its quick reply stays on
                // screen. A null quickReplyView is skipped without error.
                if (!homeActivity.pendingFlag) {
                    View view = homeActivity.quickReplyView;
                    if (view != null) {
                        view.setVisibility(8);
                    }
                }
                break;
        }
    }
}
