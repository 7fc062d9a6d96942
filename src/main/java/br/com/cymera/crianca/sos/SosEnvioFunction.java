package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.util.concurrent.atomic.AtomicBoolean;

/** Recebe a posição e passa ao envio do SOS. */
public final class SosEnvioFunction implements Function1 {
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
        // The same AtomicBoolean instance goes to every call, so only the first one posts the SOS;
        // the caller hears the outcome on the main thread.
        if (flag.compareAndSet(false, true)) {
            Location location = (Location) value;
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> {
                SosEnvio.Entregue resultado = SosEnvio.INSTANCE.enviarAgoraBloqueante(context, origem, location);
                if (callback != null) new Handler(Looper.getMainLooper()).post(new SosNotifyRunnable(callback, resultado.getOk(), 0));
                return Unit.INSTANCE;
            });
        }
        return Unit.INSTANCE;
    }
}
