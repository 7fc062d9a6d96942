/*
 * Returns screen texts straight from string resources and creates two notification channels. Every
 * lookup name funnels into resolve, which ignores the key and returns ctx.getString(resId), so the
 * resource id alone picks the text. prepare is empty and init only calls it. INSTANCE and instance
 * are the same singleton.
 */
package texts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import br.com.cymera.crianca.R;

/**
 * The texts of the child's screens: each call names a key and passes the string resource of the
 * same name, whose text it returns. Also creates the notification channels the child side posts to.
 */
public final class PermissionText {
    public static final PermissionText INSTANCE = new PermissionText();
    public static final PermissionText instance = INSTANCE;

    /** Channel of the self-update notice (androidx.lifecycle.CoroutineBody). */
    public static final String CANAL_ATUALIZACAO = "guardiao_atualizacao";

    /** Channel of the location service's ongoing notice (location.LocationForegroundService). */
    public static final String CANAL_LOCALIZACAO = "guardiao_localizacao";

    private PermissionText() {}

    /** The screens call it before their first text; reading a text needs nothing prepared. */
    public static void prepare(Context ctx) {
    }

    public static void init(Context ctx) {
        prepare(ctx);
    }

    /**
     * key is not read; passing a mismatched key and id still returns the id's text.
     */
    public static String resolve(Context ctx, String key, int resId) {
        return ctx.getString(resId);
    }

    public static String get(Context ctx, String key, int resId) {
        return resolve(ctx, key, resId);
    }

    public static String getString(Context ctx, String key, int resId) {
        return resolve(ctx, key, resId);
    }

    public static String getText(Context ctx, String key, int resId) {
        return resolve(ctx, key, resId);
    }

    public static String texto(Context ctx, String key, int resId) {
        return resolve(ctx, key, resId);
    }

    public static String obter(Context ctx, String key, int resId) {
        return resolve(ctx, key, resId);
    }

    /** Creates the child side's notification channels (idempotent). */
    public static void criarCanais(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Without a NotificationManager no channel is created and nothing is thrown.
        if (nm == null) return;
        // The update channel is high importance so its notice can interrupt, while the location
        // channel is low since its notice is ongoing. Channel names come from string resources, so
        // they follow the device language.
        nm.createNotificationChannel(new NotificationChannel(CANAL_ATUALIZACAO,
                resolve(ctx, "update_notif_titulo", R.string.update_notif_titulo),
                NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(CANAL_LOCALIZACAO,
                resolve(ctx, "loc_notif_canal", R.string.loc_notif_canal),
                NotificationManager.IMPORTANCE_LOW));
    }
}
