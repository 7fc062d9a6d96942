/*
 * Adapts a location callback into the check-in send: invoke passes the Context, DispatchFunction
 * and CheckIn captured at construction, with the received Location, to CheckIn.startSendThread and
 * returns its result.
 */
package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import kotlin.jvm.functions.Function1;

/** Recebe a posição e passa ao envio do check-in. */
public final class CheckInLocationFunction implements Function1 {
    public final CheckIn checkIn;
    public final DispatchFunction sos;
    public final Context context;

    public CheckInLocationFunction(Context context, DispatchFunction sos, CheckIn checkIn) {
        this.checkIn = checkIn;
        this.sos = sos;
        this.context = context;
    }

    @Override
    public final Object invoke(Object value) {
        Context context = this.context;
        // The cast lets a null value through as a null Location; any non-Location value throws
        // ClassCastException here.
        return CheckIn.startSendThread(checkIn, sos, context, (Location) value);
    }
}
