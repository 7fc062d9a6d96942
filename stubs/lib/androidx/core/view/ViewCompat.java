// Stand-in for androidx.core:core (ViewCompat.setOnApplyWindowInsetsListener), not the library:
// written from its callers.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ViewCompat {
    protected ViewCompat() {
    }

    /** The listener sees the view's insets as WindowInsetsCompat; null removes it. */
    public static void setOnApplyWindowInsetsListener(@NonNull View v,
            @Nullable OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            v.setOnApplyWindowInsetsListener(null);
            return;
        }
        v.setOnApplyWindowInsetsListener((view, insets) -> {
            WindowInsetsCompat result =
                    listener.onApplyWindowInsets(view, WindowInsetsCompat.toWindowInsetsCompat(insets, view));
            WindowInsets platform = result.toWindowInsets();
            return platform != null ? platform : insets.consumeSystemWindowInsets();
        });
    }

    public static void requestApplyInsets(@NonNull View view) {
        view.requestApplyInsets();
    }
}
