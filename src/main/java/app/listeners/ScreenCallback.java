package app.listeners;

import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;

/**
 * Two callbacks of the child's screens, named by the caller's kind (each uses its own method):
 * 19, the result of the RECORD_AUDIO request of MensagensActivity (the child holds the record
 * button again once it is granted); 20, the window-insets listener of the screen roots
 * (MensagensActivity, PairingActivity, HomeActivity), which pads the root by the system bars.
 */
public final class ScreenCallback implements ActivityResultCallback<Map<String, Boolean>>,
        OnApplyWindowInsetsListener {
    public ScreenCallback(int kind) {
    }

    @Override
    public final void onActivityResult(Map<String, Boolean> result) {
        boolean concedida = result != null
                && Boolean.TRUE.equals(result.get("android.permission.RECORD_AUDIO"));
        Log.i("GkMensagensTela", "permissao do microfone: " + (concedida ? "concedida" : "negada"));
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets barras = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(barras.left, barras.top, barras.right, barras.bottom);
        return insets;
    }
}
