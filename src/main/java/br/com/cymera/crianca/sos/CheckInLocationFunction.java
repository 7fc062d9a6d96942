package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import kotlin.Unit;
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
        // The network goes on its own thread; sos hands the result over on the main thread. If
        // the thread cannot start, the screen still gets an answer.
        Location coord = (Location) value;
        try {
            Thread t = new Thread(new SosRunnable(sos, checkIn, context, coord, 0), "gk-checkin");
            t.setDaemon(true);
            t.start();
        } catch (Throwable e) {
            sos.invoke(new CheckIn.Resultado(false, false, false, coord != null));
        }
        return Unit.INSTANCE;
    }
}
