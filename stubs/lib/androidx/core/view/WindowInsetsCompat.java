// Stand-in for androidx.core:core (WindowInsetsCompat), not the library: a wrapper over the
// platform WindowInsets, written from its callers (minSdk 26).
package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;

public class WindowInsetsCompat {
    /** Insets fully consumed: no listener further down sees any. */
    @NonNull
    public static final WindowInsetsCompat CONSUMED =
            new WindowInsetsCompat(Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : null);

    private final WindowInsets insets;

    private WindowInsetsCompat(@Nullable WindowInsets insets) {
        this.insets = insets;
    }

    @NonNull
    public static WindowInsetsCompat toWindowInsetsCompat(@NonNull WindowInsets insets) {
        return new WindowInsetsCompat(insets);
    }

    @NonNull
    public static WindowInsetsCompat toWindowInsetsCompat(@NonNull WindowInsets insets, @Nullable View view) {
        return new WindowInsetsCompat(insets);
    }

    /** The platform insets, or null for CONSUMED before API 30. */
    @Nullable
    public WindowInsets toWindowInsets() {
        return insets;
    }

    /**
     * The insets of the given Type mask. Before API 30 every mask reads the system-window insets
     * (status and navigation bars, and the keyboard).
     */
    @NonNull
    public Insets getInsets(int typeMask) {
        if (insets == null) return Insets.NONE;
        if (Build.VERSION.SDK_INT >= 30) {
            return Insets.toCompatInsets(insets.getInsets(typeMask));
        }
        return Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    public boolean isVisible(int typeMask) {
        if (insets == null) return false;
        if (Build.VERSION.SDK_INT >= 30) return insets.isVisible(typeMask);
        return !getInsets(typeMask).equals(Insets.NONE);
    }

    public int getSystemWindowInsetLeft() {
        return getInsets(Type.systemBars() | Type.ime()).left;
    }

    public int getSystemWindowInsetTop() {
        return getInsets(Type.systemBars() | Type.ime()).top;
    }

    public int getSystemWindowInsetRight() {
        return getInsets(Type.systemBars() | Type.ime()).right;
    }

    public int getSystemWindowInsetBottom() {
        return getInsets(Type.systemBars() | Type.ime()).bottom;
    }

    /** Type masks; the bits are those of android.view.WindowInsets.Type. */
    public static final class Type {
        private Type() {
        }

        public static int statusBars() {
            return 1;
        }

        public static int navigationBars() {
            return 1 << 1;
        }

        public static int captionBar() {
            return 1 << 2;
        }

        public static int ime() {
            return 1 << 3;
        }

        public static int displayCutout() {
            return 1 << 7;
        }

        public static int systemBars() {
            return statusBars() | navigationBars() | captionBar();
        }
    }
}
