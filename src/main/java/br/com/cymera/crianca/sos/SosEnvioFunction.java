/*
 * Adapts a location callback into the SOS send: invoke passes the AtomicBoolean, callback, Context
 * and origem captured at construction, plus the received Location, to SosEnvio.dispararEnvio and
 * returns its result.
 */
package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicBoolean;

/** Recebe a posição e passa ao envio do SOS. */
public final class SosEnvioFunction implements Function1 {
    /**
     * Kept by reference, so dispararEnvio receives the caller's own instance on every invoke.
     */
    public final AtomicBoolean flag;
    public final Function1 callback;
    public final Context context;
    public final String origem;

    public SosEnvioFunction(AtomicBoolean flag, Function1 callback, Context context, String origem) {
        this.flag = flag;
        this.callback = callback;
        this.context = context;
        this.origem = origem;
    }

    @Override
    public final Object invoke(Object value) {
        String origem = this.origem;
        return SosEnvio.dispararEnvio(flag, callback, context, origem, (Location) value);
    }
}
