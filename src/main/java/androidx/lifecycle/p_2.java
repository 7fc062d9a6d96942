package androidx.lifecycle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import a7.SuspendLambda;
import br.com.cymera.crianca.R;
import br.com.cymera.crianca.responsavel.PlatformApi;
import br.com.cymera.crianca.ui.PairingActivity;
import br.com.cymera.crianca.update.AtualizadorReceiver;
import br.com.cymera.crianca.update.AtualizadorWorker;
import h2.PermissionText;
import h7.Function2;
import i7.Intrinsics;
import k2.ApiClient;
import k2.ApiResponse;
import n2.AppPrefs;
import p2.VersionApi;
import p7.CoroutineScope;
import u6.Unit;
import y6.Continuation;
import z6.CoroutineSingletons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * One coroutine body serves three callers, chosen by variant. Variant 0 registers a q_2 scope with
 * its lifecycle, 1 sends the pairing request for a PairingActivity, and any other value runs the
 * update check for an AtualizadorWorker. data holds the launching scope for 0 and 2, and the
 * pairing code for 1.
 */
public final class p_2 extends SuspendLambda implements Function2 {
    public final int variant;
    public Object data;
    public final Object receiver;

    public p_2(PairingActivity activity, String str, Continuation continuation) {
        super(2, continuation);
        this.variant = 1;
        this.data = str;
        this.receiver = activity;
    }

    /**
     * Variant 0 discards the body's result and always yields Unit. The others return what the body
     * produced, such as the post response or the worker's result.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (variant) {
            case 0:
                ((p_2) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            default:
                return ((p_2) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            switch (variant) {
                case 0:
                    CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                    f8.d_2.Y(obj);
                    CoroutineScope coroutineScope = (CoroutineScope) data;
                    q_2 scope = (q_2) receiver;
                    o_2 lifecycle = scope.lifecycle;
                    // The observer is registered only when the state is at or past INITIALIZED. A
                    // lower state cancels the launching scope's context instead.
                    if (((x_2) lifecycle).d.compareTo(n_2.INITIALIZED) >= 0) {
                        lifecycle.a(scope);
                    } else {
                        p7.w_2.b(coroutineScope.getCoroutineContext(), null);
                    }
                    return Unit.INSTANCE;
                case 1:
                    CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                    f8.d_2.Y(obj);
                    JSONObject jSONObjectPut = new JSONObject().put("codigo", (String) data).put("plataforma", "android");
                    String str = Build.MODEL;
                    // Build.MODEL can be null. The fallback keeps "modelo" in the payload.
                    if (str == null) {
                        str = "desconhecido";
                    }
                    JSONObject jSONObjectWithModel = jSONObjectPut.put("modelo", str);
                    AppPrefs store = ((PairingActivity) receiver).store;
                    if (store == null) {
                        Intrinsics.h("store");
                        throw null;
                    }
                    // Android's JSONObject.put removes the key when the value is null, so
                    // "fcm_token" is left out of the request when no token is stored.
                    JSONObject jSONObjectPut2 = jSONObjectWithModel.put("fcm_token", store.sharedPreferences.getString("fcm_token", null));
                    Intrinsics.b(jSONObjectPut2);
                    return ApiClient.post("parear", jSONObjectPut2);
                default:
                    CoroutineSingletons coroutineSingletons3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                    f8.d_2.Y(obj);
                    CoroutineScope coroutineScope2 = (CoroutineScope) data;
                    androidx.work.s_2 listenableWorker = (AtualizadorWorker) receiver;
                    Context applicationContext = listenableWorker.getApplicationContext();
                    Intrinsics.d(applicationContext, "getApplicationContext(...)");
                    ApiResponse versionResponse = VersionApi.load(applicationContext);
                    // A null response and an unsuccessful one both end with r_2.a(). A response
                    // without a data object returns a p_2 result instead.
                    if (versionResponse == null) {
                        return androidx.work.r_2.a();
                    }
                    JSONObject jSONObject = versionResponse.data;
                    if (jSONObject == null) {
                        return new androidx.work.p_2();
                    }
                    if (!versionResponse.isSuccess()) {
                        return androidx.work.r_2.a();
                    }
                    int iOptInt = jSONObject.optInt("version_code", 0);
                    // Only a version_code above 8 goes on. A missing or non-numeric field reads as
                    // 0 and stops here.
                    if (iOptInt <= 8) {
                        return androidx.work.r_2.a();
                    }
                    androidx.work.r_2 outcomeFailure;
                    String strOptString = jSONObject.optString("url");
                    Intrinsics.b(strOptString);
                    if (o7.k_2.Y(strOptString)) {
                        strOptString = null;
                    }
                    if (strOptString == null) {
                        outcomeFailure = androidx.work.r_2.a();
                    } else {
                        String strOptString2 = jSONObject.optString("sha256");
                        Intrinsics.b(strOptString2);
                        if (o7.k_2.Y(strOptString2)) {
                            strOptString2 = null;
                        }
                        // Without a published hash there is nothing to check the download against,
                        // so the update is abandoned before any bytes are fetched.
                        if (strOptString2 == null) {
                            Log.w("Atualizador", "servidor nao mandou sha256 — atualizacao ABORTADA por seguranca");
                            outcomeFailure = androidx.work.r_2.a();
                        } else {
                            boolean zOptBoolean = jSONObject.optBoolean("obrigatoria", false);
                            // so_wifi defaults to the inverse of obrigatoria. With neither field
                            // set, an update waits for an unmetered network. obrigatoria=true on
                            // its own lets it download on any network. An explicit so_wifi
                            // overrides both.
                            if (jSONObject.optBoolean("so_wifi", !zOptBoolean)) {
                                Context applicationContext2 = listenableWorker.getApplicationContext();
                                Intrinsics.d(applicationContext2, "getApplicationContext(...)");
                                boolean metered;
                                // Any failure to read the network counts as metered, including a
                                // missing service or no active network. In that case the update
                                // waits instead of downloading on a possibly paid connection.
                                try {
                                    ConnectivityManager connectivityManager = applicationContext2.getSystemService(ConnectivityManager.class);
                                    if (connectivityManager != null) {
                                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                                        // 11 is NET_CAPABILITY_NOT_METERED; unknown networks count as metered.
                                        if (networkCapabilities != null) {
                                            metered = !networkCapabilities.hasCapability(11);
                                        } else {
                                            metered = true;
                                        }
                                    } else {
                                        metered = true;
                                    }
                                } catch (Exception unused) {
                                    metered = true;
                                }
                                if (metered) {
                                    Log.i("Atualizador", "versao " + iOptInt + " disponivel, mas a rede e tarifada e a atualizacao nao e critica — aguardando Wi-Fi");
                                    // This returns a p_2 result, unlike the r_2.a() returned by
                                    // the validation failures above.
                                    return new androidx.work.p_2();
                                }
                            }
                            // Fixed cache path, so each run overwrites any leftover download of
                            // the same name.
                            File file = new File(listenableWorker.getApplicationContext().getCacheDir(), "gk_update.apk");
                            try {
                                x7.o_2 clientBuilder = new x7.o_2();
                                TimeUnit unit = TimeUnit.SECONDS;
                                Intrinsics.e(unit, "unit");
                                clientBuilder.r = y7.b_2.b(20L);
                                Intrinsics.e(unit, "unit");
                                clientBuilder.s = y7.b_2.b(120L);
                                x7.p_2 httpClient = new x7.p_2(clientBuilder);
                                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                a3.d_2 requestBuilder = new a3.d_2();
                                requestBuilder.u(strOptString);
                                n5.o_2 request = requestBuilder.g();
                                x7.s_2 response = new b8.i(httpClient, request).c();
                                boolean received;
                                try {
                                    x7.u_2 responseBody = response.o;
                                    int code = response.l;
                                    // Only a 2xx status with a body is written to disk. Any other
                                    // status logs its code and leaves received false, so the file
                                    // is never opened.
                                    received = 200 <= code && code < 300 && responseBody != null;
                                    if (received) {
                                        InputStream inputStream = responseBody.f().z();
                                        try {
                                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                                            try {
                                                // 64 KiB copy buffer. The loop stops on a
                                                // non-positive count, and with a non-empty buffer
                                                // only end of stream gives that.
                                                byte[] buffer = new byte[65536];
                                                while (true) {
                                                    int read = inputStream.read(buffer);
                                                    if (read <= 0) {
                                                        break;
                                                    }
                                                    // Each chunk is hashed as it is written, so the
                                                    // digest covers exactly the bytes on disk without
                                                    // reading the file a second time.
                                                    messageDigest.update(buffer, 0, read);
                                                    fileOutputStream.write(buffer, 0, read);
                                                }
                                                fileOutputStream.flush();
                                            } catch (Throwable th) {
                                                v5.b_2.f(fileOutputStream, th);
                                                throw th;
                                            }
                                            fileOutputStream.close();
                                        } catch (Throwable th) {
                                            v5.b_2.f(inputStream, th);
                                            throw th;
                                        }
                                        inputStream.close();
                                    } else {
                                        Log.w("Atualizador", "download falhou: HTTP " + code);
                                    }
                                } catch (Throwable th) {
                                    v5.b_2.f(response, th);
                                    throw th;
                                }
                                response.close();
                                if (!received) {
                                    file = null;
                                } else {
                                    // Each of the 32 SHA-256 bytes becomes two lowercase hex
                                    // digits, giving 64 characters. For example, a byte of -1
                                    // formats as "ff" and 10 as "0a".
                                    byte[] bArrDigest = messageDigest.digest();
                                    Intrinsics.d(bArrDigest, "digest(...)");
                                    StringBuilder sb = new StringBuilder();
                                    sb.append((CharSequence) "");
                                    int length = bArrDigest.length;
                                    int count = 0;
                                    for (int index = 0; index < length; index++) {
                                        byte b2 = bArrDigest[index];
                                        count++;
                                        if (count > 1) {
                                            sb.append((CharSequence) "");
                                        }
                                        sb.append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b2)}, 1)));
                                    }
                                    sb.append((CharSequence) "");
                                    // The server's value passes through o7.k_2.j0 before the
                                    // comparison. A mismatch deletes the file, so an APK whose
                                    // hash differs never reaches the installer.
                                    if (!o7.s_2.L(sb.toString(), o7.k_2.j0(strOptString2).toString())) {
                                        Log.e("Atualizador", "sha256 do APK baixado NAO confere — descartado");
                                        file.delete();
                                        file = null;
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while downloading or hashing deletes the partial
                                // file. The run then ends with a p_2 result, the same as a failed
                                // status or a hash mismatch.
                                Log.w("Atualizador", "falha ao baixar APK: " + e.getMessage());
                                file.delete();
                                file = null;
                            }
                            if (file == null) {
                                outcomeFailure = new androidx.work.p_2();
                            } else {
                                Context applicationContext3 = listenableWorker.getApplicationContext();
                                Intrinsics.d(applicationContext3, "getApplicationContext(...)");
                                try {
                                    // The notice is best-effort: a missing NotificationManager or
                                    // a thrown exception is only logged, and installation goes
                                    // ahead either way. The body text depends on obrigatoria.
                                    NotificationManager notificationManager = applicationContext3.getSystemService(NotificationManager.class);
                                    if (notificationManager != null) {
                                        String text;
                                        if (zOptBoolean) {
                                            PermissionText permissionText2 = PermissionText.INSTANCE;
                                            text = PermissionText.getText(applicationContext3, "update_notif_corpo_critica", R.string.update_notif_corpo_critica);
                                        } else {
                                            PermissionText permissionText3 = PermissionText.INSTANCE;
                                            text = PermissionText.getText(applicationContext3, "update_notif_corpo", R.string.update_notif_corpo);
                                        }
                                        z.r_2 notificationBuilder = new z.r_2(applicationContext3, "guardiao_atualizacao");
                                        notificationBuilder.v.icon = R.drawable.ic_notificacao;
                                        PermissionText permissionText4 = PermissionText.INSTANCE;
                                        notificationBuilder.e = z.r_2.b(PermissionText.getText(applicationContext3, "update_notif_titulo", R.string.update_notif_titulo));
                                        notificationBuilder.f = z.r_2.b(text);
                                        z.p_2 bigTextStyle = new z.p_2();
                                        bigTextStyle.b = z.r_2.b(text);
                                        notificationBuilder.e(bigTextStyle);
                                        notificationBuilder.k = 0;
                                        notificationBuilder.c(16, true);
                                        Notification notification = notificationBuilder.a();
                                        Intrinsics.d(notification, "build(...)");
                                        // A fixed id means a later notice with the same id
                                        // replaces this one instead of stacking.
                                        notificationManager.notify(4207, notification);
                                    }
                                } catch (Exception e5) {
                                    a0.d_2.v("nao consegui avisar antes de instalar: ", e5.getMessage(), "Atualizador");
                                }
                                Context applicationContext4 = listenableWorker.getApplicationContext();
                                Intrinsics.d(applicationContext4, "getApplicationContext(...)");
                                try {
                                    try {
                                        PackageInstaller packageInstaller = applicationContext4.getPackageManager().getPackageInstaller();
                                        Intrinsics.d(packageInstaller, "getPackageInstaller(...)");
                                        // Session mode 1 is MODE_FULL_INSTALL. setAppPackageName
                                        // ties the session to this app's own package, so an APK
                                        // with a different package name is rejected.
                                        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
                                        sessionParams.setAppPackageName(applicationContext4.getPackageName());
                                        if (Build.VERSION.SDK_INT >= 31) {
                                            PlatformApi.setNoUserAction(sessionParams);
                                        }
                                        int iCreateSession = packageInstaller.createSession(sessionParams);
                                        PackageInstaller.Session sessionOpenSession = packageInstaller.openSession(iCreateSession);
                                        try {
                                            // The write is named after the version code and
                                            // declared with the file's exact length, so the
                                            // installer knows the full size up front.
                                            OutputStream outputStreamOpenWrite = sessionOpenSession.openWrite("gk_" + iOptInt, 0L, file.length());
                                            try {
                                                FileInputStream fileInputStream = new FileInputStream(file);
                                                try {
                                                    byte[] bArr2 = new byte[65536];
                                                    while (true) {
                                                        int read = fileInputStream.read(bArr2);
                                                        if (read <= 0) {
                                                            break;
                                                        }
                                                        outputStreamOpenWrite.write(bArr2, 0, read);
                                                    }
                                                } catch (Throwable th) {
                                                    v5.b_2.f(fileInputStream, th);
                                                    throw th;
                                                }
                                                fileInputStream.close();
                                                outputStreamOpenWrite.flush();
                                                // fsync runs before close and commit so the staged
                                                // bytes are on disk when the installer reads them.
                                                sessionOpenSession.fsync(outputStreamOpenWrite);
                                            } catch (Throwable th) {
                                                v5.b_2.f(outputStreamOpenWrite, th);
                                                throw th;
                                            }
                                            outputStreamOpenWrite.close();
                                            // The request code is the session id, so each session
                                            // gets its own PendingIntent. 134217728 is
                                            // FLAG_UPDATE_CURRENT. 33554432 (FLAG_MUTABLE) is
                                            // added on API 31 and up, where a mutability flag is
                                            // required and the installer must add status extras to
                                            // the intent.
                                            sessionOpenSession.commit(PendingIntent.getBroadcast(applicationContext4, iCreateSession, new Intent(applicationContext4, AtualizadorReceiver.class), 134217728 | (Build.VERSION.SDK_INT >= 31 ? 33554432 : 0)).getIntentSender());
                                        } catch (Throwable th) {
                                            v5.b_2.f(sessionOpenSession, th);
                                            throw th;
                                        }
                                        sessionOpenSession.close();
                                    } catch (Exception e9) {
                                        Log.e("Atualizador", "instalacao falhou: " + e9.getMessage());
                                    }
                                } finally {
                                    // Commit only reads bytes already copied into the session, so
                                    // the cache file can be deleted whether commit succeeded,
                                    // failed or threw.
                                    file.delete();
                                }
                                // r_2.a() is returned after any install attempt, including a
                                // failed one. A failure before commit is only logged.
                                outcomeFailure = androidx.work.r_2.a();
                            }
                        }
                    }
                    return outcomeFailure;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Variants 0 and 2 build a fresh instance and store the launching scope in data. Variant 1
     * copies the pairing code instead.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (variant) {
            case 0:
                p_2 coroutine = new p_2((q_2) receiver, continuation, 0);
                coroutine.data = obj;
                return coroutine;
            case 1:
                return new p_2((PairingActivity) receiver, (String) data, continuation);
            default:
                p_2 coroutine2 = new p_2((AtualizadorWorker) receiver, continuation, 2);
                coroutine2.data = obj;
                return coroutine2;
        }
    }

    /**
     * Used for variants 0 and 2. data stays null until create stores the scope.
     */
    public p_2(Object receiver, Continuation continuation, int variant) {
        super(2, continuation);
        this.variant = variant;
        this.receiver = receiver;
    }

    // Rethrows checked exceptions unchanged, as the suspend body may throw them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
