/*
 * One click handler serves several home screen buttons, and kind, fixed at construction, picks the
 * action. 0 resets the SOS button, 1 silences the panic alarm and restores the idle alert view, 2
 * opens a conversation through CanalWhatsApp with a prebuilt SOS text, and 3 calls the first SOS
 * contact on a background thread. 4 sends a check-in, and any other value opens MensagensActivity.
 * Several actions read or write HomeActivity fields (pendingFlag, pendingText, permissionsChecked)
 * that HomeResultHandler and HomeDelayedTask also use. Follow-up work is handed to those classes.
 */
package app.listeners;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cymera.crianca.responsavel.ActivityWindowFlags;
import br.com.cymera.crianca.sos.CanalSms;
import br.com.cymera.crianca.sos.CanalWhatsApp;
import br.com.cymera.crianca.sos.CheckIn;
import br.com.cymera.crianca.sos.ContatosSos;
import br.com.cymera.crianca.sos.SosPanico;
import br.com.cymera.crianca.ui.HomeActivity;
import br.com.cymera.crianca.ui.MensagensActivity;
import texts.PermissionText;

import java.util.ArrayList;
import java.util.Iterator;
import androidx.core.content.ContextCompat;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import logging.Log2;

/** Cliques dos botões da HomeActivity. */
public final class HomeClickListener implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity homeActivity, int kind) {
        this.kind = kind;
        this.activity = homeActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        HomeActivity homeActivity = this.activity;
        switch (kind) {
            case 0: {
                homeActivity.resetSosButton(true);
                break;
            }
            case 1: {
                // Each cleanup step has its own try block, so a failure while silencing the alarm
                // still lets the screen flag, the lock-screen state and the alert bar be reset.
                try {
                    SosPanico.INSTANCE.silenciar(homeActivity);
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
                try {
                    // The screen may sleep again once the alarm is silenced.
                    homeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable th2) {
                    ResultKt.createFailure(th2);
                }
                try {
                    // Both lock-screen calls run only on API 27 or newer; on older versions the
                    // window is left as it is.
                    if (Build.VERSION.SDK_INT >= 27) {
                        ActivityWindowFlags.hideHomeOverLock(homeActivity);
                        ActivityWindowFlags.turnHomeScreenOff(homeActivity);
                    }
                } catch (Throwable th3) {
                    ResultKt.createFailure(th3);
                }
                View alertBar = homeActivity.barraAlerta;
                if (alertBar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("barraAlerta");
                    throw null;
                }
                // 8 is View.GONE. The alert bar disappears, and the call label returns to its
                // sos_chamada text before refreshHealthStatus runs.
                alertBar.setVisibility(8);
                TextView callLabel = homeActivity.chamada;
                if (callLabel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("chamada");
                    throw null;
                }
                PermissionText permissionText = PermissionText.INSTANCE;
                callLabel.setText(PermissionText.resolve(homeActivity, "sos_chamada", br.com.cymera.crianca.R.string.sos_chamada));
                homeActivity.refreshHealthStatus();
                break;
            }
            case 2: {
                // The SOS text is built for the current time with a null second argument.
                // pendingText is passed along with it; HomeResultHandler sets it from the last SOS
                // result and it may still be unset.
                String strMontarTexto = CanalSms.INSTANCE.montarTexto(homeActivity, null, System.currentTimeMillis());
                String str2 = homeActivity.pendingText;
                // When abrirConversa returns false, a long toast (duration 1 is Toast.LENGTH_LONG)
                // shows sos_whats_sem_app.
                if (!CanalWhatsApp.INSTANCE.abrirConversa(homeActivity, str2, null, strMontarTexto)) {
                    Toast.makeText(homeActivity, br.com.cymera.crianca.R.string.sos_whats_sem_app, 1).show();
                }
                break;
            }
            case 3: {
                homeActivity.vibrateOnce(20L);
                // Only the first stored contact is used. With an empty list firstOrNull gives
                // null, the ligar_sem_contato reply is shown, and no call is attempted.
                ContatosSos.Contato contato = (ContatosSos.Contato) CollectionsKt.firstOrNull(ContatosSos.INSTANCE.ler(homeActivity));
                if (contato == null) {
                    homeActivity.showQuickReply(PermissionText.INSTANCE.resolve(homeActivity, "ligar_sem_contato", br.com.cymera.crianca.R.string.ligar_sem_contato));
                    break;
                } else {
                    // Seven telephony and SMS permissions are checked, and each one that is not
                    // granted goes into arrayList. If a check throws, the error is logged and
                    // control falls through to add, so the permission counts as missing.
                    Iterable lista = CollectionsKt.listOf(new String[]{"android.permission.READ_PHONE_STATE", "android.permission.ANSWER_PHONE_CALLS", "android.permission.READ_CALL_LOG", "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE", "android.permission.RECEIVE_SMS", "android.permission.SEND_SMS"});
                    ArrayList arrayList = new ArrayList();
                    Iterator it = lista.iterator();
                    // Junta as permissões de telefonia que ainda faltam
                    while (it.hasNext()) {
                        Object next = it.next();
                        final String permissao = (String) next;
                        Intrinsics.checkNotNullParameter(permissao, "perm");
                        try {
                            if (ContextCompat.checkSelfPermission(homeActivity, permissao) == PackageManager.PERMISSION_GRANTED) {
                                continue;
                            }
                        } catch (Throwable th4) {
                            Log2.v("check de telefonia falhou: ", th4.getMessage(), "GkTelefonia");
                        }
                        arrayList.add(next);
                    }
                    // Only a missing CALL_PHONE triggers a request, and permissionsChecked is
                    // reset to false first. If only the other six are missing, no request is made,
                    // and in both cases the call attempt below still goes ahead.
                    if (arrayList.contains("android.permission.CALL_PHONE")) {
                        homeActivity.permissionsChecked = false;
                        homeActivity.requestPhonePermissions();
                    }
                    Object resolve;
                    try {
                        // Formats ligar_ligando with the contact's first name. If getString
                        // throws, the caught failure is swapped for the generic text a few lines
                        // down.
                        resolve = homeActivity.getString(br.com.cymera.crianca.R.string.ligar_ligando, contato.getPrimeiroNome());
                    } catch (Throwable th5) {
                        resolve = ResultKt.createFailure(th5);
                    }
                    PermissionText permissionText = PermissionText.INSTANCE;
                    String fallback = PermissionText.resolve(homeActivity, "home_ligar", br.com.cymera.crianca.R.string.home_ligar);
                    // If the formatted greeting could not be built, resolve holds a Result.Failure and the
                    // generic home_ligar text replaces it.
                    if (resolve instanceof Result.Failure) {
                        resolve = fallback;
                    }
                    Intrinsics.checkNotNullExpressionValue(resolve, "getOrDefault(...)");
                    homeActivity.showQuickReply((String) resolve);
                    // The call runs through HomeDelayedTask kind 0 on its own daemon thread, so
                    // the click returns at once and the thread does not keep the process alive.
                    Thread t = new Thread(new HomeDelayedTask(homeActivity, 0), "gk-home-ligar");
                    t.setDaemon(true);
                    t.start();
                    break;
                }
            }
            case 4:
                // pendingFlag blocks a second check-in while one is in flight. It is set here and
                // the button is disabled, and HomeResultHandler kind 1 clears the flag and
                // re-enables the button. A click while the flag is true does nothing.
                if (!homeActivity.pendingFlag) {
                    homeActivity.pendingFlag = true;
                    homeActivity.vibrateOnce(30L);
                    View okButton = homeActivity.botaoTudoBem;
                    if (okButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("botaoTudoBem");
                        throw null;
                    }
                    okButton.setEnabled(false);
                    homeActivity.showQuickReply(PermissionText.INSTANCE.resolve(homeActivity, "checkin_enviando", br.com.cymera.crianca.R.string.checkin_enviando));
                    CheckIn.INSTANCE.tudoBem(homeActivity, new HomeResultHandler(homeActivity, 1));
                    break;
                }
                break;
            // Any kind above 4 opens MensagensActivity after a 15 ms vibration, and a failing
            // startActivity is caught and ignored.
            default: {
                homeActivity.vibrateOnce(15L);
                try {
                    homeActivity.startActivity(new Intent(homeActivity, MensagensActivity.class));
                } catch (Throwable th6) {
                    ResultKt.createFailure(th6);
                }
                break;
            }
        }
    }
}
