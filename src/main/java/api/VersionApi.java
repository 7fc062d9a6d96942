package api;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.AppPrefs;

/**
 * The app's version against the server: {@link #report} tells it which version is installed,
 * {@link #load} asks for the latest one (reply field {@code data}: version_code, url, sha256,
 * obrigatoria, so_wifi).
 */
public final class VersionApi {
    private VersionApi() {}

    /** POSTs the installed version to "versao/relatar"; -2 while the phone is not paired. */
    public static ApiResponse report(Context ctx) {
        JSONObject body = corpo(ctx);
        if (body == null) return new ApiResponse(-2, null);
        PackageInfo info = instalada(ctx);
        try {
            body.put("version_name", info == null ? null : info.versionName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return ApiClient.post("versao/relatar", body);
    }

    /** POSTs "versao" and returns the server's reply with the latest version; -2 while not paired. */
    public static ApiResponse load(Context ctx) {
        JSONObject body = corpo(ctx);
        if (body == null) return new ApiResponse(-2, null);
        return ApiClient.post("versao", body);
    }

    /** device_token and the installed version_code, or null without a device token. */
    private static JSONObject corpo(Context ctx) {
        Context app = ctx.getApplicationContext();
        String token = new AppPrefs(app).deviceToken();
        if (token == null) return null;
        PackageInfo info = instalada(app);
        try {
            return new JSONObject().put("device_token", token)
                    .put("version_code", info == null ? 0L : info.getLongVersionCode());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PackageInfo instalada(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
