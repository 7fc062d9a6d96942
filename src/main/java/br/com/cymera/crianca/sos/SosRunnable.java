package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import androidx.work.impl.WorkDatabase;

import b2.j_2;

import h7.l_2;

import java.util.List;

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
        // Only 0 and 1 have their own branches. Any other caseIndex runs the default branch, so
        // the four arguments must match its casts.
        switch (caseIndex) {
            case 0:
                CheckIn.enviarComPosicao((l_2) first, (CheckIn) second, (Context) third, (Location) fourth);
                return;
            case 1:
                SosPanico.ligarPrimeiroContato((i7.l_2) first, (SosPanico) second, (Context) third, (String) fourth);
                return;
            default:
                {
                    List works = (List) first;
                    j_2 timer = (j_2) second;
                    androidx.work.a_2 config = (androidx.work.a_2) third;
                    WorkDatabase db = (WorkDatabase) fourth;
                    // Every item receives timer.a before t1.j_2.b runs on the whole list.
                    for (t1.h work : (List<t1.h>) works) {
                        work.a(timer.a);
                    }
                    t1.j_2.b(config, db, works);
                    return;
                }
        }
    }
}
