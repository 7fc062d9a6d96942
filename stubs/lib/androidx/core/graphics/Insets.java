// Stand-in for androidx.core:core (androidx.core.graphics.Insets), not the library: four edge
// sizes in pixels, written from the callers of WindowInsetsCompat.getInsets.
package androidx.core.graphics;

import androidx.annotation.NonNull;

/**
 * Unlike the library, no equals, so equal edges compare by identity.
 */
public final class Insets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @NonNull
    public static Insets of(int left, int top, int right, int bottom) {
        return new Insets(left, top, right, bottom);
    }
}
