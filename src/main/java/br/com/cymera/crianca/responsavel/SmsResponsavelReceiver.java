/*
 * Handles incoming SMS broadcasts: the parts of one delivery are joined into a single body and
 * parsed by SmsDoRelogio.interpretar, and texts it does not recognise are dropped. With no
 * logged-in guardian session, only a Recado on a phone that AppPrefs reports as paired is saved to
 * CaixaLocal. Otherwise the event and the sender address go to RecebidoDoRelogio.tratar. Read and
 * handling failures are logged and never thrown out of onReceive.
 */
package br.com.cymera.crianca.responsavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import br.com.cymera.crianca.mensagens.CaixaLocal;

import prefs.AppPrefs;

/** Recebe os SMS que chegam ao celular e repassa os avisos do relógio. */
public final class SmsResponsavelReceiver extends BroadcastReceiver {

    private static final String TAG = "GkSmsRespRx";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Context app = context.getApplicationContext();
        String origem;
        String corpo;
        try {
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (msgs == null || msgs.length == 0) {
                return;
            }
            // The sender comes from the first part only, and is null when that part is null.
            origem = msgs[0] != null ? msgs[0].getOriginatingAddress() : null;
            // SMS longo chega em partes: junta os corpos na ordem
            StringBuilder junto = new StringBuilder();
            // messageBody turns a null part or a null body into "", so a missing piece adds
            // nothing to the joined text.
            for (SmsMessage msg : msgs) {
                junto.append(messageBody(msg));
            }
            corpo = junto.toString();
        } catch (Throwable t) {
            Log.w(TAG, "nao consegui ler o SMS: " + t.getMessage());
            return;
        }
        SmsDoRelogio.Evento evento = SmsDoRelogio.INSTANCE.interpretar(corpo);
        if (evento == null) {
            return; // não é do Guardião: mensagem de operadora, banco...
        }
        RespStore cfg;
        try {
            // If building the store throws, that counts the same as having no session.
            cfg = new RespStore(app);
        } catch (Throwable t) {
            cfg = null;
        }
        if (cfg == null || !cfg.getLogado()) {
            // On a phone paired as the child's, a guardian's text is kept as a message.
            if (evento instanceof SmsDoRelogio.Evento.Recado && new AppPrefs(app).isPaired()) {
                SmsDoRelogio.Evento.Recado recado = (SmsDoRelogio.Evento.Recado) evento;
                long agora = System.currentTimeMillis();
                // The item id is "sms-in-" followed by the current time in milliseconds.
                CaixaLocal.INSTANCE.adicionar(app, new CaixaLocal.Item("sms-in-" + agora, CaixaLocal.SMS_RECEBIDO,
                        recado.getDe(), recado.getCorpo(), agora, false, null));
            }
            return;
        }
        try {
            // A failure here is caught so it cannot escape the receiver.
            RecebidoDoRelogio.INSTANCE.tratar(app, cfg, evento, origem);
        } catch (Throwable t) {
            Log.w(TAG, "falha ao tratar SMS do relogio: " + t.getMessage());
        }
    }

    static final CharSequence messageBody(SmsMessage smsMessage) {
        if (smsMessage == null) {
            return "";
        }
        CharSequence messageBody = smsMessage.getMessageBody();
        return messageBody == null ? "" : messageBody;
    }
}
