package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/** Tarefas de quatro argumentos; {@code caseIndex} escolhe qual delas roda. */
public final class SosRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int caseIndex;

    public SosRunnable(Object first, Object second, Object third, Object fourth, int caseIndex) {
        this.caseIndex = caseIndex;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // 0 sends the check-in and hands its result to first; 1 places the SOS call and keeps in
        // first whether it went out. Any other caseIndex does nothing.
        switch (caseIndex) {
            case 0:
                CheckIn.enviarComPosicao((Function1) first, (CheckIn) second, (Context) third, (Location) fourth);
                return;
            case 1:
                SosPanico.ligarPrimeiroContato((Ref.BooleanRef) first, (SosPanico) second, (Context) third, (String) fourth);
                return;
            default:
                return;
        }
    }
}
