// Stand-in for androidx.core:core (WindowInsetsCompat), not the library: a wrapper over the
// platform WindowInsets, written from its callers (minSdk 26).
package androidx.core.view;

import android.os.Build;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;

public class WindowInsetsCompat {
    final WindowInsets insets;

    /**
     * The library's public toWindowInsetsCompat is absent; this package-private constructor is the
     * only way in.
     */
    WindowInsetsCompat(@NonNull WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * The insets of the given Type mask. Before API 30 every mask reads the system-window insets
     * (status and navigation bars, and the keyboard).
     */
    @NonNull
    public Insets getInsets(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) {
            android.graphics.Insets i = insets.getInsets(typeMask);
            return Insets.of(i.left, i.top, i.right, i.bottom);
        }
        return Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    /** Type masks; the bits are those of android.view.WindowInsets.Type. */
    public static final class Type {
        private Type() {
        }

        /** Status bars, navigation bars and caption bar. */
        public static int systemBars() {
            return 1 | 1 << 1 | 1 << 2;
        }
    }
}
