package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;

import androidx.work.a0_2;
import androidx.work.c0_2;
import androidx.work.f0_2;
import androidx.work.impl.WorkDatabase;
import androidx.work.x_2;

import b2.l_2;
import b2.o_2;
import b2.q_2;

import i7.m_2;

import java.util.ArrayList;
import java.util.List;

import t1.p_2;
import t1.r_2;

/** Envio por SMS do pânico, ou atualização de um trabalho por nome. */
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
    public WorkUpdateRunnable(m_2 ref, SosPanico sosPanico, Location location, Context context, String name) {
        this.caseIndex = 0;
        this.first = ref;
        this.second = sosPanico;
        this.third = location;
        this.fourth = context;
        this.name = name;
    }

    /**
     * caseIndex 1: update of the work registered under name.
     */
    public WorkUpdateRunnable(p_2 workManager, String name, l_2 operation, r_2 companionState, c0_2 workRequest) {
        this.caseIndex = 1;
        this.first = workManager;
        this.name = name;
        this.second = operation;
        this.third = companionState;
        this.fourth = workRequest;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                SosPanico.enviarSmsDoPanico((m_2) this.first, (SosPanico) this.second, (Location) this.third, (Context) this.fourth, this.name);
                return;
            default:
                {
                    p_2 workManager = (p_2) this.first;
                    String name = this.name;
                    l_2 operation = (l_2) this.second;
                    r_2 companionState = (r_2) this.third;
                    f0_2 workRequest = (f0_2) this.fourth;
                    WorkDatabase workDatabase = workManager.f;
                    q_2 workSpecDao = workDatabase.t();
                    // Every path below ends with exactly one call, either operation.v or
                    // companionState.a, never both.
                    ArrayList idsAndStates = workSpecDao.j(name);
                    // More than one id under the same name is rejected as a chain.
                    if (idsAndStates.size() <= 1) {
                        androidx.work.a_2 configuration = workManager.e;
                        o_2 idAndState = (o_2) v6.i.I(idsAndStates);
                        // When no work exists under the name, companionState.a runs and operation
                        // is left untouched.
                        if (idAndState == null) {
                            companionState.a();
                            return;
                        }
                        String id = idAndState.a;
                        b2.p_2 workSpec = workSpecDao.i(id);
                        if (workSpec == null) {
                            operation.v(new x_2(new IllegalStateException("WorkSpec with " + id + ", that matches a name \"" + name + "\", wasn't found")));
                            return;
                        }
                        // A spec that fails d() is refused rather than converted.
                        if (!workSpec.d()) {
                            operation.v(new x_2(new UnsupportedOperationException("Can't update OneTimeWorker to Periodic Worker. Update operation must preserve worker's type.")));
                            return;
                        }
                        // For state 6 the old id is deleted and companionState.a runs instead of
                        // an update.
                        if (idAndState.b == 6) {
                            workSpecDao.a(id);
                            companionState.a();
                            return;
                        }
                        // The new spec keeps the existing id, so the work is updated in place.
                        b2.p_2 updatedSpec = b2.p_2.b(workRequest.b, idAndState.a, 0, null, null, 0, 0L, 0, 0, 0L, 0, 8388606);
                        try {
                            t1.f_2 processor = workManager.i_2;
                            List list = workManager.h;
                            v5.b_2.z(processor, workDatabase, configuration, list, updatedSpec, workRequest.c);
                            operation.v(a0_2.a);
                            return;
                        } catch (Throwable th) {
                            operation.v(new x_2(th));
                            return;
                        }
                    }
                    operation.v(new x_2(new UnsupportedOperationException("Can't apply UPDATE policy to the chains of work.")));
                    return;
                }
        }
    }
}
