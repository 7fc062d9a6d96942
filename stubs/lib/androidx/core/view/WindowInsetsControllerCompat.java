// Stand-in for androidx.core:core (WindowInsetsControllerCompat), not the library: light or dark
// status-bar icons on the platform controller (API 30+) or the decor view flag (before), written
// from its callers.
package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.annotation.NonNull;

public final class WindowInsetsControllerCompat {
    private final Window window;

    public WindowInsetsControllerCompat(@NonNull Window window, @NonNull View view) {
        // The view argument is dropped; the library keeps it to show and hide the keyboard.
        this.window = window;
    }

    /** True asks for dark icons on a light status bar. */
    public void setAppearanceLightStatusBars(boolean isLight) {
        if (Build.VERSION.SDK_INT >= 30 && window.getInsetsController() != null) {
            window.getInsetsController().setSystemBarsAppearance(
                    isLight ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(isLight ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public boolean isAppearanceLightStatusBars() {
        if (Build.VERSION.SDK_INT >= 30 && window.getInsetsController() != null) {
            return (window.getInsetsController().getSystemBarsAppearance()
                    & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0;
        }
        return (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }
}
