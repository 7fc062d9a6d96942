package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import kotlin.jvm.functions.Function1;

/** Recebe a posição obtida depois do disparo. */
public final class SosPanicoFunction implements Function1 {
    public final String origem;
    public final long timestamp;
    public final Context context;

    public SosPanicoFunction(Context context, String origem, long timestamp) {
        this.origem = origem;
        this.timestamp = timestamp;
        this.context = context;
    }

    /**
     * origem holds the SOS reference and timestamp the start of the retry, both captured at
     * construction: with a position, the second SMS goes to every contact and the position to the
     * server.
     */
    @Override
    public final Object invoke(Object value) {
        Context context = this.context;
        // origem and timestamp are passed on unchanged, so the late position carries the values
        // captured at construction.
        return SosPanico.enviarPosicaoTardia(origem, timestamp, context, (Location) value);
    }
}
