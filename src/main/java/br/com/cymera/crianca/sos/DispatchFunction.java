/*
 * Packs several unrelated one-argument callbacks into one Function1 class. The constructor fixes
 * caseIndex and a single captured arg, and invoke casts both arg and the incoming value to
 * whatever that case expects. Cases 0 to 2 forward to check-in, panic-position and receiver
 * handlers, case 3 converts dp to pixels, and any other index renders the value as text.
 */
package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;
import android.util.TypedValue;

import br.com.cymera.crianca.ui.PairingActivity;

import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;

/** Funções de um argumento; {@code caseIndex} escolhe qual delas roda. */
public final class DispatchFunction implements Function1 {
    public final Object arg;
    public final int caseIndex;

    public DispatchFunction(int caseIndex, Object arg) {
        this.caseIndex = caseIndex;
        this.arg = arg;
    }

    @Override
    public final Object invoke(Object value) {
        int caseIndex = this.caseIndex;
        Object arg = this.arg;
        // A caseIndex paired with an arg of the wrong type fails only when invoke runs, not at
        // construction.
        switch (caseIndex) {
            case 0:
                // Hands the check-in result to the caller on the main thread.
                return CheckIn.postOnMainThread((Function1) arg, (CheckIn.Resultado) value);
            case 1:
                return SosPanico.aoReceberPosicao((SosPanicoJobFunction) arg, (Location) value);
            case 2:
                return SosReceiver.aoReceberResultado((Context) arg, (SosPanico.Resultado) value);
            case 3:
                {
                    // dp -> px
                    PairingActivity activity = (PairingActivity) arg;
                    float dp = (Float) value;
                    // With density 2.0, 12.5 dp gives 25.0 px; the int cast truncates, so 12.3 dp
                    // gives 24.
                    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                            activity.getResources().getDisplayMetrics());
                }
            default:
                // Identity check, not equals: only the exact arg instance prints as the
                // placeholder.
                return value == (AbstractCollection) arg ? "(this Collection)" : String.valueOf(value);
        }
    }
}
