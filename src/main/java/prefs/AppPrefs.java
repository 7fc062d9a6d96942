/*
 * Wraps the private shared-preferences file opened from the application context; pairing state is
 * derived purely from the stored device token.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The child app's own preferences: device token given by pairing, child name, SOS contacts,
 * queues and caches. One store for every screen and worker of the child side.
 */
public final class AppPrefs {
    public static final String ARQUIVO = "guardiao_prefs";
    public static final String DEVICE_TOKEN = "device_token";

    public final SharedPreferences prefs;

    public AppPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE);
    }

    /** The token the server gave at pairing, or null while the phone is not paired. */
    public String deviceToken() {
        String token = prefs.getString(DEVICE_TOKEN, null);
        // Blank tokens count as absent: "  " returns null, so isPaired is false until a non-blank
        // token is stored.
        return token == null || token.trim().isEmpty() ? null : token;
    }

    public boolean isPaired() {
        return deviceToken() != null;
    }
}
