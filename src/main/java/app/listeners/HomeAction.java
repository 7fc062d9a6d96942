/*
 * Runs one of a fixed set of home-screen tasks chosen by an integer code, and every branch returns
 * Unit.INSTANCE so the class fits the Action callback type. Codes 1, 2, 4 and 5 only open an
 * explanatory dialog on the activity. That dialog is handed a second HomeAction carrying code 10,
 * 9, 8 or 11, which is the code that performs the matching permission request or settings screen.
 * Codes that open settings try an intent inside try/catch and turn any throwable into a kotlin
 * Result failure. When that failure is seen, they fall back to the general app settings screen.
 * Code 6 drives the SOS countdown through timer state kept on the activity.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.ui.HomeActivity;

import callbacks.Action;
import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.Unit;
import texts.PermissionText;

// Ação da tela inicial escolhida pelo código em action.
public final class HomeAction implements Action {

    public final HomeActivity activity;

    /**
     * The code is fixed at construction, so one instance performs the same task each time run is
     * called.
     */
    public final int action;

    public HomeAction(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public Object run() {
        // Codes 0 and 7 behave the same way: both open the app settings screen directly.
        switch (action) {
            case 0: {
                activity.openAppSettings();
                return Unit.INSTANCE;
            }
            case 1: {
                // The dialog receives a HomeAction with code 10, the SMS permission launch,
                // instead of the permission being requested here.
                activity.showHealthDialog(
                        PermissionText.getString(activity, "saude_sms_titulo", R.string.saude_sms_titulo),
                        PermissionText.getString(activity, "saude_sms_explica", R.string.saude_sms_explica),
                        new HomeAction(activity, 10));
                return Unit.INSTANCE;
            }
            case 2: {
                activity.showHealthDialog(
                        PermissionText.getString(activity, "saude_voz_titulo", R.string.saude_voz_titulo),
                        PermissionText.getString(activity, "saude_voz_explica", R.string.saude_voz_explica),
                        new HomeAction(activity, 9));
                return Unit.INSTANCE;
            }
            case 3: {
                Object result;
                try {
                    // The package name goes in the extra so the system screen opens on this app's
                    // notification settings. If no activity can handle the intent, startActivity
                    // throws, and the failure check below opens app settings instead.
                    activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                // createFailure wraps the throwable in a Result failure object, so this instanceof
                // test is how the catch branch is detected.
                if (result instanceof Failure) {
                    activity.openAppSettings();
                }
                return Unit.INSTANCE;
            }
            case 4: {
                activity.showHealthDialog(
                        PermissionText.getString(activity, "saude_bateria_titulo", R.string.saude_bateria_titulo),
                        PermissionText.getString(activity, "saude_bateria_explica", R.string.saude_bateria_explica),
                        new HomeAction(activity, 8));
                return Unit.INSTANCE;
            }
            case 5: {
                activity.showHealthDialog(
                        PermissionText.getString(activity, "saude_autorevoke_titulo", R.string.saude_autorevoke_titulo),
                        PermissionText.getString(activity, "saude_autorevoke_explica", R.string.saude_autorevoke_explica),
                        new HomeAction(activity, 11));
                return Unit.INSTANCE;
            }
            case 6: {
                // estado 1: envia na hora; estado 2: nada a fazer; demais: inicia a contagem
                int ordinal = activity.botao.getEstado().ordinal();
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        activity.vibrateOnce(20L);
                        activity.cancelar.setVisibility(View.VISIBLE);
                        activity.chamada.setText(PermissionText.getString(activity, "sos_contagem_chamada", R.string.sos_contagem_chamada));
                        // The delay comes from the activity. Any timer already running is
                        // cancelled first so two countdowns never run at once. The new timer is
                        // stored back on the activity so a later press in state 1 can cancel it.
                        long delay = activity.sosDelayMs;
                        CountDownTimer timer = activity.countDownTimer;
                        if (timer != null) timer.cancel();
                        SosCountdownTimer sosCountdownTimer = new SosCountdownTimer(delay, activity);

                        sosCountdownTimer.start();
                        activity.countDownTimer = sosCountdownTimer;
                    }
                } else {
                    // The pending countdown is cancelled and cleared before the sending state is
                    // shown, so it does not keep ticking once sending has started.
                    CountDownTimer countDownTimer = activity.countDownTimer;
                    if (countDownTimer != null) countDownTimer.cancel();
                    activity.countDownTimer = null;
                    activity.showSosSending();
                }
                return Unit.INSTANCE;
            }
            case 7: {
                activity.openAppSettings();
                return Unit.INSTANCE;
            }
            case 8: {
                Object result;
                try {
                    // Three screens are tried in order: the direct exemption request for this
                    // package, then the general battery optimization list, then app settings. Each
                    // step runs only if the previous startActivity threw.
                    activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").setData(Uri.parse("package:" + activity.getPackageName())));
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                if (result instanceof Failure) {
                    Object fallbackResult;
                    try {
                        activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                        fallbackResult = Unit.INSTANCE;
                    } catch (Throwable e) {
                        fallbackResult = ResultKt.createFailure(e);
                    }
                    if (fallbackResult instanceof Failure) {
                        activity.openAppSettings();
                    }
                }
                return Unit.INSTANCE;
            }
            case 9: {
                activity.permissionsChecked = false;
                activity.requestPhonePermissions();
                return Unit.INSTANCE;
            }
            case 10: {
                try {
                    activity.permissionLauncher.launch(new String[]{"android.permission.SEND_SMS"});
                } catch (Throwable e) {
                    // A failed launch is only wrapped in a Result failure. Nothing else is shown and no
                    // other screen is tried.
                    ResultKt.createFailure(e);
                }
                return Unit.INSTANCE;
            }
            case 11: {
                // Below API level 30 the auto-revoke intent is not tried, and the app settings
                // screen opens directly.
                if (Build.VERSION.SDK_INT < 30) {
                    activity.openAppSettings();
                } else {
                    Object result;
                    try {
                        activity.startActivity(new Intent("android.intent.action.AUTO_REVOKE_PERMISSIONS").setData(Uri.fromParts("package", activity.getPackageName(), null)));
                        result = Unit.INSTANCE;
                    } catch (Throwable e) {
                        result = ResultKt.createFailure(e);
                    }
                    if (result instanceof Failure) {
                        activity.openAppSettings();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                // Any code not matched above, including negative values or codes above 11,
                // requests location permissions.
                activity.requestLocationPermissions();
                return Unit.INSTANCE;
            }
        }
    }
}
