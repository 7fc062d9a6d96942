package chip.support;

import android.graphics.Typeface;

import chip.support.f_2;

import t4.h;
import t4.i;

/**
 * kind selects the target type: 0 expects a Chip, and any other value expects a t4.i. A target of
 * the wrong type fails at the cast.
 */
public final class ChipStateCallback extends a.a_2 {
    public final int kind;
    public final Object target;

    public ChipStateCallback(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    private final void handleIndex(int index) {
    }

    @Override // a.a_2
    public final void A(Typeface typeface, boolean synchronous) {
        switch (this.kind) {
            case 0:
                Chip chip = (Chip) this.target;
                f_2 drawable = chip.m;
                // The text is set again, taken from drawable.M when K0 holds. Relayout and redraw
                // make the chip measure itself with the new typeface.
                chip.setText(drawable.K0 ? drawable.M : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                break;
            default:
                // Synchronous results are ignored here. If the listener is already gone, only the
                // flag is set.
                if (!synchronous) {
                    i helper = (i) this.target;
                    helper.d = true;
                    h listener = (h) helper.e.get();
                    if (listener != null) {
                        f_2 chipDrawable = (f_2) listener;
                        chipDrawable.u();
                        chipDrawable.invalidateSelf();
                        break;
                    }
                }
                break;
        }
    }

    @Override // a.a_2
    public final void z(int reason) {
        // For kinds other than 0, this applies the same update as an asynchronous A call, whatever
        // the reason value.
        switch (this.kind) {
            case 0:
                break;
            default:
                i helper = (i) this.target;
                helper.d = true;
                h listener = (h) helper.e.get();
                if (listener != null) {
                    f_2 chipDrawable = (f_2) listener;
                    chipDrawable.u();
                    chipDrawable.invalidateSelf();
                }
                break;
        }
    }
}
