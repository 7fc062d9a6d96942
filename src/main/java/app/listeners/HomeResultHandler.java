/*
 * Callbacks that helpers call back into HomeActivity with results. Case 1 ends a check-in started
 * by HomeClickListener kind 4: it clears pendingFlag, re-enables the button, shows the outcome and
 * vibrates. Case 2 sets the status title, the call label and the SOS button from an SOS outcome,
 * and stores the SOS reference in pendingText for the share button. It then schedules
 * HomeDelayedTask kind 1 to restore the idle button.
 */
package app.listeners;

import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import br.com.cymera.crianca.sos.CheckIn;
import br.com.cymera.crianca.sos.SosPanico;
import br.com.cymera.crianca.ui.HomeActivity;
import texts.PermissionText;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Callbacks da HomeActivity: conversão de dp em pixels e resultados do check-in e do SOS. */
public final class HomeResultHandler implements Function1 {
    public final int kind;
    public final HomeActivity activity;

    public HomeResultHandler(HomeActivity homeActivity, int kind) {
        this.kind = kind;
        this.activity = homeActivity;
    }

    /**
     * kind selects the callback: 0 and any unknown value convert dp to px, 1 handles a check-in
     * result, 2 handles an SOS result. Cases 1 and 2 return Unit.INSTANCE.
     */
    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0: {
                // The cast truncates, as in DpToPxConverter: 16 dp at density 3.0 gives 48, and 5
                // dp at 1.5 gives 7.5, returned as 7.
                float dp = (Float) obj;
                Intrinsics.checkNotNullParameter(this.activity, "ctx");
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.activity.getResources().getDisplayMetrics());
            }
            case 1: {
                final CheckIn.Resultado resultado = (CheckIn.Resultado) obj;
                final HomeActivity homeActivity = activity;
                Intrinsics.checkNotNullParameter(resultado, "r");
                // pendingFlag is cleared before the lifecycle check, so a check-in result that
                // arrives after the screen closed still unblocks the next check-in.
                homeActivity.pendingFlag = false;
                if (!homeActivity.isFinishing()) {
                    if (!homeActivity.isDestroyed()) {
                        View botaoTudoBem = homeActivity.botaoTudoBem;
                        if (botaoTudoBem == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("botaoTudoBem");
                            throw null;
                        }
                        botaoTudoBem.setEnabled(true);
                        // Message priority is server ok first, then SMS sent, then queued, then
                        // failure. For example, servidorOk false with smsEnviado true shows
                        // checkin_sms even if guardadoNaFila is also true.
                        homeActivity.showQuickReply(resultado.getServidorOk() ? PermissionText.INSTANCE.resolve(homeActivity, "checkin_ok", br.com.cymera.crianca.R.string.checkin_ok) : resultado.getSmsEnviado() ? PermissionText.INSTANCE.resolve(homeActivity, "checkin_sms", br.com.cymera.crianca.R.string.checkin_sms) : resultado.getGuardadoNaFila() ? PermissionText.INSTANCE.resolve(homeActivity, "checkin_fila", br.com.cymera.crianca.R.string.checkin_fila) : PermissionText.INSTANCE.resolve(homeActivity, "checkin_falhou", br.com.cymera.crianca.R.string.checkin_falhou));
                        // The waveform alternates off and on times in ms, starting with a 0 ms
                        // delay. A server or SMS success gives two 40 ms pulses 60 ms apart, any
                        // other outcome a single 40 ms pulse, and repeat index -1 plays it once.
                        final long[] jArr = (resultado.getServidorOk() || resultado.getSmsEnviado()) ? new long[]{0, 40, 60, 40} : new long[]{0, 40};
                        try {
                            // getVibrator may return null, which skips the vibration. Any throw
                            // here is swallowed, so the message already shown stays.
                            final Vibrator vibrator = homeActivity.getVibrator();
                            if (vibrator != null) {
                                vibrator.vibrate(VibrationEffect.createWaveform(jArr, -1));
                            }
                        } catch (Throwable th) {
                            ResultKt.createFailure(th);
                        }
                    }
                }
                return unit;
            }
            case 2: {
                final SosPanico.Resultado resultado2 = (SosPanico.Resultado) obj;
                final HomeActivity homeActivity2 = activity;
                Intrinsics.checkNotNullParameter(resultado2, "r");
                if (!homeActivity2.isFinishing()) {
                    if (!homeActivity2.isDestroyed()) {
                        // Outcome order: one or more SMS sent, or a call made, is the first
                        // branch; otherwise a server-only success; otherwise failure. For example,
                        // 0 SMS, no call and servidorOk true takes the second branch.
                        if (resultado2.getSmsEnviados() > 0 || resultado2.getLigou()) {
                            TextView statusTitle = homeActivity2.statusTitulo;
                            if (statusTitle == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("statusTitulo");
                                throw null;
                            }
                            PermissionText permissionText = PermissionText.INSTANCE;
                            statusTitle.setText(PermissionText.resolve(homeActivity2, "estado_avisado_titulo", br.com.cymera.crianca.R.string.estado_avisado_titulo));
                            TextView callLabel0 = homeActivity2.chamada;
                            if (callLabel0 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("chamada");
                                throw null;
                            }
                            // sos_msg_enviada is formatted with the number of SMS sent as its
                            // single argument.
                            callLabel0.setText(homeActivity2.getString(br.com.cymera.crianca.R.string.sos_msg_enviada, new Object[]{Integer.valueOf(resultado2.getSmsEnviados())}));
                            SosButton sosButton = homeActivity2.botao;
                            if (sosButton == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("botao");
                                throw null;
                            }
                            PermissionText permissionText2 = PermissionText.INSTANCE;
                            sosButton.setSent(PermissionText.resolve(homeActivity2, "sos_ok_rotulo", br.com.cymera.crianca.R.string.sos_ok_rotulo), PermissionText.resolve(homeActivity2, "sos_ok_sub", br.com.cymera.crianca.R.string.sos_ok_sub));
                        } else if (resultado2.getServidorOk()) {
                            TextView callLabel = homeActivity2.chamada;
                            if (callLabel == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("chamada");
                                throw null;
                            }
                            PermissionText permissionText3 = PermissionText.INSTANCE;
                            callLabel.setText(PermissionText.resolve(homeActivity2, "sos_so_servidor", br.com.cymera.crianca.R.string.sos_so_servidor));
                            SosButton sosButton2 = homeActivity2.botao;
                            if (sosButton2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("botao");
                                throw null;
                            }
                            PermissionText permissionText4 = PermissionText.INSTANCE;
                            sosButton2.setSent(PermissionText.resolve(homeActivity2, "sos_ok_rotulo", br.com.cymera.crianca.R.string.sos_ok_rotulo), PermissionText.resolve(homeActivity2, "sos_ok_sub", br.com.cymera.crianca.R.string.sos_ok_sub));
                        } else {
                            TextView callLabel2 = homeActivity2.chamada;
                            if (callLabel2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("chamada");
                                throw null;
                            }
                            PermissionText permissionText5 = PermissionText.INSTANCE;
                            callLabel2.setText(PermissionText.resolve(homeActivity2, "sos_falhou", br.com.cymera.crianca.R.string.sos_falhou));
                            SosButton sosButton3 = homeActivity2.botao;
                            if (sosButton3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("botao");
                                throw null;
                            }
                            PermissionText permissionText6 = PermissionText.INSTANCE;
                            String strResolve = PermissionText.resolve(homeActivity2, "sos_rotulo", br.com.cymera.crianca.R.string.sos_rotulo);
                            String strResolve2 = PermissionText.resolve(homeActivity2, "sos_tentar_de_novo", br.com.cymera.crianca.R.string.sos_tentar_de_novo);
                            // The failure state is written field by field, with no setter call.
                            // Any reset animation is cancelled and progress drops to 0. The
                            // content description joins label and subtitle with ". " for
                            // accessibility services, and invalidate forces a redraw.
                            sosButton3.cancelResetAnimation();
                            sosButton3.state = ButtonState.FALHOU;
                            sosButton3.label = strResolve;
                            sosButton3.subtitle = strResolve2;
                            sosButton3.progress = 0.0f;
                            sosButton3.setContentDescription(strResolve + ". " + strResolve2);
                            sosButton3.invalidate();
                        }
                        // The SOS reference is stored for every outcome, failure included.
                        // HomeClickListener kind 2 passes it to abrirConversa.
                        homeActivity2.pendingText = resultado2.getSosRef();
                        SosButton botao = homeActivity2.botao;
                        if (botao == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("botao");
                            throw null;
                        }
                        // Posting on the button runs the task on the UI thread 6000 ms later. The
                        // task restores the idle label unless a countdown is running by then.
                        botao.postDelayed(new HomeDelayedTask(homeActivity2, 1), 6000L);
                    }
                }
                return unit;
            }
            default: {
                // Any kind other than 1 or 2 falls back to the same dp conversion as kind 0.
                float dp = (Float) obj;
                Intrinsics.checkNotNullParameter(this.activity, "ctx");
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.activity.getResources().getDisplayMetrics());
            }
        }
    }
}
