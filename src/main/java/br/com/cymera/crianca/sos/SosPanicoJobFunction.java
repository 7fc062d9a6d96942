package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import h7.l_2;

import java.util.concurrent.atomic.AtomicBoolean;

/** Recebe a posição e passa ao disparo do pânico. */
public final class SosPanicoJobFunction implements l_2 {
    public final String origem;
    public final i7.l_2 callback;
    public final Context context;
    public final AtomicBoolean flag;
    public final int attempts;
    public final l_2 onResult;
    public final String token;
    public final Thread thread;
    public final boolean flagValue;

    /**
     * Parameter order differs from field order. token and origem are adjacent Strings, so swapping
     * them still compiles without error.
     */
    public SosPanicoJobFunction(AtomicBoolean flag, Context context, String token, String origem, i7.l_2 callback, boolean flagValue, int attempts, l_2 onResult, Thread thread) {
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

    @Override
    public final Object b(Object value) {
        Thread thread = this.thread;
        // All captured fields go to aoObterPosicao unchanged. Only the Location varies between
        // calls.
        return SosPanico.aoObterPosicao(this.flag, this.context, this.token, this.origem, this.callback, this.flagValue, this.attempts, this.onResult, thread, (Location) value);
    }
}
