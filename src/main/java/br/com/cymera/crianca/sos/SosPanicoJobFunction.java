package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import java.util.concurrent.atomic.AtomicBoolean;

/** Recebe a posição e passa ao disparo do pânico. */
public final class SosPanicoJobFunction implements Function1 {
    public final String origem;
    public final Ref.BooleanRef callback;
    public final Context context;
    public final AtomicBoolean flag;
    public final int attempts;
    public final Function1 onResult;
    public final String token;
    public final Thread thread;
    public final boolean flagValue;

    /**
     * Parameter order differs from field order. token and origem are adjacent Strings, so swapping
     * them still compiles without error.
     */
    public SosPanicoJobFunction(AtomicBoolean flag, Context context, String token, String origem, Ref.BooleanRef callback, boolean flagValue, int attempts, Function1 onResult, Thread thread) {
        this.flag = flag;
        this.context = context;
        this.token = token;
        this.origem = origem;
        this.callback = callback;
        this.flagValue = flagValue;
        this.attempts = attempts;
        this.onResult = onResult;
        this.thread = thread;
    }

    /**
     * SMS and server once the position is known (or null): token is the SOS reference, callback
     * holds whether the call went out, flagValue whether the siren rang, attempts the cached
     * contacts and thread the call's thread. Only the first caller gets through flag.
     */
    @Override
    public final Object invoke(Object value) {
        Thread thread = this.thread;
        // All captured fields go to aoObterPosicao unchanged. Only the Location varies between
        // calls.
        return SosPanico.aoObterPosicao(this.flag, this.context, this.token, this.origem, this.callback, this.flagValue, this.attempts, this.onResult, thread, (Location) value);
    }
}
