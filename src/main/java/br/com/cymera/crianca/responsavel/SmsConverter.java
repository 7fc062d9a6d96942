/*
 * Function1 used as a converter. Kind 0 gets the body text of an SmsMessage through
 * SmsResponsavelReceiver.messageBody, and any other kind turns a Boolean into "1" for true or "0"
 * for false.
 */
package br.com.cymera.crianca.responsavel;

import android.telephony.SmsMessage;

import kotlin.jvm.functions.Function1;

public final class SmsConverter implements Function1<Object, Object> {
    public final int kind;

    public SmsConverter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch(this.kind) {
            case 0:
                return SmsResponsavelReceiver.messageBody((SmsMessage) value);
            default:
                return ((Boolean) value).booleanValue() ? "1" : "0";
        }
    }
}
