package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import kotlin.jvm.internal.Ref;

/** Envio por SMS do pânico. */
public final class WorkUpdateRunnable implements Runnable {
    public final Object fourth;
    public final String name;
    public final Object second;
    public final Object third;
    public final int caseIndex;
    public final Object first;

    /**
     * caseIndex 0: first to fourth hold ref, SosPanico, Location and Context, and name is stored
     * separately.
     */
    public WorkUpdateRunnable(Ref.IntRef ref, SosPanico sosPanico, Location location, Context context, String name) {
        this.caseIndex = 0;
        this.first = ref;
        this.second = sosPanico;
        this.third = location;
        this.fourth = context;
        this.name = name;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                // name is the SOS reference: the SMS count goes back through first, and
                // without a position a second SMS with it is tried later.
                SosPanico.enviarSmsDoPanico((Ref.IntRef) this.first, (SosPanico) this.second, (Location) this.third, (Context) this.fourth, this.name);
                return;
            default:
                return;
        }
    }
}
