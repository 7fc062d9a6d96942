/*
 * Robolectric shadow for SmsManager, installed through @Config by the SOS tests. It keeps
 * ShadowSmsManager's own recording and appends each message's parameters to the static ENVIADOS
 * list. Tests clear that list in setUp and inspect it by index.
 */
package br.com.cymera.crianca.sos;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Robolectric has no SMS service behind SmsManager, so asking for the default SMS subscription
 * (which divideMessage does) fails as on a phone without a SIM. This shadow answers it as a phone
 * with one SIM does, and keeps every multipart message sent, not only the last one.
 */
@Implements(SmsManager.class)
public class ShadowSmsComChip extends ShadowSmsManager {

    /** Every multipart SMS sent, in order. */
    public static final List<TextMultipartParams> ENVIADOS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected int getSubscriptionId() {
        // A fixed subscription id is enough for the default-subscription lookup to succeed.
        return 1;
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents) {
        // The parent records the message first, so getLastSentMultipartTextMessageParams returns
        // this message's parameters and not the previous one's.
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        ENVIADOS.add(getLastSentMultipartTextMessageParams());
    }
}
