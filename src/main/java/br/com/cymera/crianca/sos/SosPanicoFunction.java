package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import h7.l_2;

/** Recebe a posição obtida depois do disparo. */
public final class SosPanicoFunction implements l_2 {
    public final String origem;
    public final long timestamp;
    public final Context context;

    public SosPanicoFunction(Context context, String origem, long timestamp) {
        this.origem = origem;
        this.timestamp = timestamp;
        this.context = context;
    }

    @Override
    public final Object b(Object value) {
        Context context = this.context;
        // origem and timestamp are passed on unchanged, so the late position carries the values
        // captured at construction.
        return SosPanico.enviarPosicaoTardia(origem, timestamp, context, (Location) value);
    }
}
