/*
 * Converts a Float holding a dp value into whole pixels with the activity's display metrics; kind,
 * fixed at construction, selects the switch branch.
 */
package app.listeners;

import android.util.TypedValue;

import br.com.cymera.crianca.ui.MensagensActivity;

public final class DpToPxConverter implements java.util.function.Function {
    public final int kind;
    public final MensagensActivity activity;

    public DpToPxConverter(MensagensActivity mensagensActivity, int kind) {
        this.kind = kind;
        this.activity = mensagensActivity;
    }

    /**
     * Both kinds do the same dp-to-px conversion, and the cast
     * truncates: 10 dp at density 2.625 gives 26.25 and returns 26.
     */
    @Override
    public final Object apply(Object obj) {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                // The argument must be a boxed Float: another type throws ClassCastException and
                // null throws NullPointerException when unboxed.
                float dp = (Float) obj;
                // The display metrics are read again on every call, so the result follows the
                // density the activity has at that moment.
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
            }
            default: {
                float dp = (Float) obj;
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
            }
        }
    }
}
