/*
 * Ticks every 50 ms for the countdown length passed in. Each tick redraws the SOS button in the
 * CONTAGEM state with the whole seconds left and a progress fraction. onFinish clears
 * HomeActivity.countDownTimer before calling showSosSending, so the activity no longer holds the
 * finished timer.
 */
package app.listeners;

import android.os.CountDownTimer;

import br.com.cymera.crianca.ui.HomeActivity;
import texts.PermissionText;
import kotlin.jvm.internal.Intrinsics;

/** Contagem regressiva do SOS; atualiza o botão a cada tique e dispara o envio ao terminar. */
public final class SosCountdownTimer extends CountDownTimer {
    public final HomeActivity activity;
    public final long totalMs;

    public SosCountdownTimer(long j, HomeActivity a) {
        // The 50 ms interval updates the progress value smoothly, while the seconds label only
        // changes once per second.
        super(j, 50L);
        this.totalMs = j;
        this.activity = a;
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        HomeActivity a = this.activity;
        a.countDownTimer = null;
        a.showSosSending();
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long millisUntilFinished) {
        // Segundos restantes arredondados para cima
        int secLen = (int) ((999 + millisUntilFinished) / 1000);
        // Example: 4020 ms left gives (999 + 4020) / 1000 = 5, and 1 ms gives 1. The clamp keeps
        // the label at 1 even when a tick reports 0 ms.
        if (secLen < 1) {
            secLen = 1;
        }
        HomeActivity a2 = this.activity;
        SosButton sosButton = a2.botao;
        if (sosButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("botao");
            throw null;
        }
        // Progress falls from about 1 toward 0. With totalMs 5000 and 2500 ms left it is 0.5.
        float progress = (float) millisUntilFinished / this.totalMs;
        PermissionText t = PermissionText.INSTANCE;
        String strResolve = PermissionText.resolve(a2, "sos_contagem_sub", br.com.cymera.crianca.R.string.sos_contagem_sub);
        // Cancelling a pending reset animation first keeps an earlier state change from replacing
        // the countdown shown here.
        sosButton.cancelResetAnimation();
        sosButton.state = ButtonState.CONTAGEM;
        sosButton.label = String.valueOf(secLen);
        sosButton.subtitle = strResolve;
        sosButton.progress = progress;
        sosButton.setContentDescription("Enviando pedido de ajuda em " + secLen + ". " + strResolve);
        sosButton.invalidate();
    }
}
