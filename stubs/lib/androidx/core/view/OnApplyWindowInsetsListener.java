// Stand-in for androidx.core:core (OnApplyWindowInsetsListener), not the library: written from its
// callers.
package androidx.core.view;

import android.view.View;

import androidx.annotation.NonNull;

public interface OnApplyWindowInsetsListener {
    @NonNull
    WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets);
}
