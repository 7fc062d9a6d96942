package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.health.HealthReporter;

import kotlin.Unit;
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
        final Location local = (Location) value;
        if (!flag.compareAndSet(false, true)) {
            return Unit.INSTANCE;
        }
        final Ref.IntRef smsEnviados = new Ref.IntRef();
        final Thread threadSms = iniciar(new WorkUpdateRunnable(smsEnviados, SosPanico.INSTANCE, local, context, token), "gk-panico-sms");
        final Ref.BooleanRef servidorOk = new Ref.BooleanRef();
        final Thread threadServidor = iniciar(() -> servidorOk.element = SosPanico.INSTANCE.enviarAoServidor(context, origem, local, token), "gk-panico-servidor");
        Thread juntar = iniciar(() -> {
            juntar(threadSms, 20_000L);
            juntar(threadServidor, 25_000L);
            juntar(thread, 5_000L);
            SosPanico.Resultado resultado = new SosPanico.Resultado(token, servidorOk.element, smsEnviados.element, callback.element, flagValue, attempts);
            Log.i("GkPanico", "PANICO ref=" + token + " fim: servidor=" + servidorOk.element + " sms=" + smsEnviados.element
                    + " ligacao=" + callback.element + " sirene=" + flagValue);
            try {
                HealthReporter.INSTANCE.sendSelfCheck(context, true);
            } catch (Throwable ignored) {
                // The self-check is best effort.
            }
            if (onResult != null) new Handler(Looper.getMainLooper()).post(new SosPanicoRunnable(onResult, resultado, 0));
        }, "gk-panico-juntar");
        if (juntar == null && onResult != null) {
            SosPanico.Resultado resultado = new SosPanico.Resultado(token, false, smsEnviados.element, callback.element, flagValue, attempts);
            new Handler(Looper.getMainLooper()).post(new SosPanicoRunnable(onResult, resultado, 1));
        }
        return Unit.INSTANCE;
    }

    /** Starts a daemon thread; null when it cannot be created. */
    private static Thread iniciar(Runnable tarefa, String nome) {
        try {
            Thread t = new Thread(tarefa, nome);
            t.setDaemon(true);
            t.start();
            return t;
        } catch (Throwable e) {
            return null;
        }
    }

    private static void juntar(Thread t, long ms) {
        if (t == null) return;
        try {
            t.join(ms);
        } catch (Throwable ignored) {
            // The result then holds whatever that thread had set by now.
        }
    }
}
