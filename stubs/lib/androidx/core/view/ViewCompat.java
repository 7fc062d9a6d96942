// Stand-in for androidx.core:core (ViewCompat.setOnApplyWindowInsetsListener), not the library:
// written from its callers.
package androidx.core.view;

import android.view.View;

import androidx.annotation.NonNull;

public class ViewCompat {
    private ViewCompat() {
    }

    /** The listener sees the view's insets as WindowInsetsCompat. */
    public static void setOnApplyWindowInsetsListener(@NonNull View v,
            @NonNull OnApplyWindowInsetsListener listener) {
        // A null listener is wrapped here, not cleared as in the library.
        v.setOnApplyWindowInsetsListener((view, insets) ->
                listener.onApplyWindowInsets(view, new WindowInsetsCompat(insets)).insets);
    }
}
