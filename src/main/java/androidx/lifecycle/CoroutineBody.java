/*
 * A single suspend-lambda class is handed to coroutine builders as a block with a CoroutineScope
 * receiver. The coroutine machinery gets a fresh instance from create, directly or through invoke,
 * and runs that instance's invokeSuspend once with Unit. No branch suspends, so each returns its
 * final value directly: Unit after registering a LifecycleBoundScope, the ApiResponse of the
 * pairing post, or a WorkManager Result after checking, downloading, verifying and installing an
 * update. The only state is the three fields, set at construction or by create, and the receiver's
 * runtime type must match the variant.
 */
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

import androidx.work.ListenableWorker;
import br.com.cymera.crianca.R;
import br.com.cymera.crianca.responsavel.PlatformApi;
import br.com.cymera.crianca.ui.PairingActivity;
import br.com.cymera.crianca.update.AtualizadorReceiver;
import br.com.cymera.crianca.update.AtualizadorWorker;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;
import api.ApiClient;
import api.ApiResponse;
import androidx.core.app.NotificationCompat;
import logging.Log2;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import api.VersionApi;
import prefs.AppPrefs;
import texts.PermissionText;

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
 * One body serves three callers, chosen by variant. Variant 0 registers a LifecycleBoundScope with
 * its lifecycle, 1 sends the pairing request for a PairingActivity, and any other value runs the
 * update check for an AtualizadorWorker. data holds the launching scope for 0 and 2, and the
 * pairing code for 1.
 */
public final class CoroutineBody extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Chooses the branch in invoke, invokeSuspend and create alike. The pairing constructor always
     * sets 1 and the other constructor takes the value from its caller. create rebuilds 0 as 0 and
     * every other non-1 value as 2, so a copy made by create never carries any other number.
     */
    public final int variant;
    /**
     * Not final, so that create can store the launching scope after building a copy for variants 0
     * and 2. For variant 1 it holds the pairing code from the constructor, and create passes that
     * same string on to the copy.
     */
    public Object data;
    /**
     * Its runtime type must agree with the variant: LifecycleBoundScope for 0, PairingActivity for
     * 1 and AtualizadorWorker otherwise. A mismatch surfaces as a ClassCastException the first
     * time create or invokeSuspend casts it.
     */
    public final Object receiver;

    /**
     * ClickAction builds this with a null continuation and hands it to withContext. The body that
     * actually posts runs in a copy made by create with the real continuation, not in this
     * instance.
     */
    public CoroutineBody(PairingActivity activity, String str, Continuation continuation) {
        // Arity 2 matches Function2: the CoroutineScope receiver first, then the continuation, the
        // order in which a suspend block with a receiver is invoked.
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
        // obj is the scope the block runs in and obj2 the continuation to resume. Both casts fail
        // at once if invoke receives other types.
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (variant) {
            case 0:
                ((CoroutineBody) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            default:
                // Running a copy leaves this object's fields unchanged, so one instance can be
                // passed to several launches, and each run gets its own data and continuation.
                return ((CoroutineBody) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            switch (variant) {
                case 0:
                    // obj is the value the coroutine was resumed with, which is Unit on a normal
                    // start, so throwOnFailure does nothing. It would rethrow only if a failed
                    // Result were passed in.
                    ResultKt.throwOnFailure(obj);
                    CoroutineScope coroutineScope = (CoroutineScope) data;
                    LifecycleBoundScope scope = (LifecycleBoundScope) receiver;
                    // The lifecycle is read from the receiver when the coroutine runs, so the
                    // check below sees the state at that moment, not at construction.
                    Lifecycle lifecycle = scope.lifecycle;
                    // The observer is registered only when the state is at or past INITIALIZED. A
                    // lower state cancels the launching scope's context instead.
                    if (lifecycle.getCurrentState().compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                        lifecycle.addObserver(scope);
                    } else {
                        // DESTROYED is the only Lifecycle.State below INITIALIZED, so this branch
                        // runs only for a lifecycle that is already destroyed. In that case the
                        // scope is never added as an observer.
                        JobKt.cancel(coroutineScope.getCoroutineContext(), null);
                    }
                    return Unit.INSTANCE;
                case 1:
                    ResultKt.throwOnFailure(obj);
                    // The code arrives from ClickAction already trimmed and non-empty. The object
                    // built here carries codigo, plataforma fixed to android, modelo and, when one
                    // is stored, fcm_token. For example, a typed code ABC123 is sent as codigo
                    // ABC123 whatever the other fields hold.
                    JSONObject jSONObjectPut = new JSONObject().put("codigo", (String) data).put("plataforma", "android");
                    String str = Build.MODEL;
                    // Build.MODEL can be null. The fallback keeps "modelo" in the payload.
                    if (str == null) {
                        str = "desconhecido";
                    }
                    JSONObject jSONObjectWithModel = jSONObjectPut.put("modelo", str);
                    // pairingHelper is read from the activity when the request is built. Its prefs
                    // supply the stored FCM token and are the same prefs ClickAction writes the
                    // device token into after a success.
                    AppPrefs store = ((PairingActivity) receiver).pairingHelper;
                    // A null store ends the body with an exception before any request is made.
                    // That exception becomes the failure of ClickAction's withContext call, so no
                    // response is read there.
                    if (store == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    // Android's JSONObject.put removes the key when the value is null, so
                    // "fcm_token" is left out of the request when no token is stored.
                    JSONObject jSONObjectPut2 = jSONObjectWithModel.put("fcm_token", store.prefs.getString("fcm_token", null));
                    Intrinsics.checkNotNull(jSONObjectPut2);
                    // This call blocks whatever thread runs the block, which is Dispatchers.IO in
                    // ClickAction. The ApiResponse is returned unchanged, and ClickAction reads
                    // its ok, http and json fields to decide what the user sees.
                    return ApiClient.post("parear", jSONObjectPut2);
                default:
                    ResultKt.throwOnFailure(obj);
                    // The worker's application context is used for every step below: the version
                    // request, the network check, the cache directory, the notification and the
                    // package installer.
                    ListenableWorker listenableWorker = (AtualizadorWorker) receiver;
                    Context applicationContext = listenableWorker.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // This is a plain call rather than a suspend function, so this branch holds
                    // its thread until the version answer, the download and the install copy have
                    // all finished.
                    ApiResponse versionResponse = VersionApi.load(applicationContext);
                    // A null response and an unsuccessful one both end with Result.success(). A response
                    // without a data object returns Result.retry() instead.
                    if (versionResponse == null) {
                        return ListenableWorker.Result.success();
                    }
                    JSONObject jSONObject = versionResponse.data;
                    if (jSONObject == null) {
                        return ListenableWorker.Result.retry();
                    }
                    if (!versionResponse.isSuccess()) {
                        return ListenableWorker.Result.success();
                    }
                    // For example, a reply with version_code 9 goes on to the url check, while 8
                    // returns success at once. The same number later names the write inside the
                    // install session.
                    int iOptInt = jSONObject.optInt("version_code", 0);
                    // Only a version_code above 8 goes on. A missing or non-numeric field reads as
                    // 0 and stops here.
                    if (iOptInt <= 8) {
                        return ListenableWorker.Result.success();
                    }
                    ListenableWorker.Result outcomeFailure;
                    // optString gives a blank value for a missing key, and isBlank turns that, or
                    // any whitespace-only url, into null. All of these end in success with nothing
                    // fetched.
                    String strOptString = jSONObject.optString("url");
                    Intrinsics.checkNotNull(strOptString);
                    if (StringsKt.isBlank(strOptString)) {
                        strOptString = null;
                    }
                    if (strOptString == null) {
                        outcomeFailure = ListenableWorker.Result.success();
                    } else {
                        // Read only once a usable url is known, and the same blank-to-null rule as
                        // for url applies.
                        String strOptString2 = jSONObject.optString("sha256");
                        Intrinsics.checkNotNull(strOptString2);
                        if (StringsKt.isBlank(strOptString2)) {
                            strOptString2 = null;
                        }
                        // Without a published hash there is nothing to check the download against,
                        // so the update is abandoned before any bytes are fetched.
                        if (strOptString2 == null) {
                            Log.w("Atualizador", "servidor nao mandou sha256 — atualizacao ABORTADA por seguranca");
                            outcomeFailure = ListenableWorker.Result.success();
                        } else {
                            // obrigatoria is read once and used twice: as the default of so_wifi
                            // just below, and to choose the notification body before installing.
                            boolean zOptBoolean = jSONObject.optBoolean("obrigatoria", false);
                            // so_wifi defaults to the inverse of obrigatoria. With neither field
                            // set, an update waits for an unmetered network. obrigatoria=true on
                            // its own lets it download on any network. An explicit so_wifi
                            // overrides both.
                            if (jSONObject.optBoolean("so_wifi", !zOptBoolean)) {
                                Context applicationContext2 = listenableWorker.getApplicationContext();
                                Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                                boolean metered;
                                // Any failure to read the network counts as metered, including a
                                // missing service or no active network. In that case the update
                                // waits instead of downloading on a possibly paid connection.
                                try {
                                    // getSystemService(Class) returns null when the service is
                                    // unavailable, and the branch below treats that like an
                                    // unknown network.
                                    ConnectivityManager connectivityManager = applicationContext2.getSystemService(ConnectivityManager.class);
                                    if (connectivityManager != null) {
                                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                                        // Unknown networks count as metered.
                                        if (networkCapabilities != null) {
                                            metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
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
                                    // This returns Result.retry(), unlike the Result.success() returned by
                                    // the validation failures above.
                                    return ListenableWorker.Result.retry();
                                }
                            }
                            // Fixed cache path, so each run overwrites any leftover download of
                            // the same name.
                            File file = new File(listenableWorker.getApplicationContext().getCacheDir(), "gk_update.apk");
                            try {
                                // The limits are 20 seconds to connect and 120 seconds of read
                                // inactivity. OkHttp's read timeout bounds each wait for data, not
                                // the whole transfer, so a large APK on a slow but steady link can
                                // still finish.
                                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                                TimeUnit unit = TimeUnit.SECONDS;
                                Intrinsics.checkNotNullParameter(unit, "unit");
                                clientBuilder.connectTimeout(20L, unit);
                                Intrinsics.checkNotNullParameter(unit, "unit");
                                clientBuilder.readTimeout(120L, unit);
                                OkHttpClient httpClient = clientBuilder.build();
                                // Obtaining SHA-256 throws only if the algorithm is unavailable,
                                // and the catch below would then treat it like any download
                                // failure.
                                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                Request.Builder requestBuilder = new Request.Builder();
                                requestBuilder.url(strOptString);
                                Request request = requestBuilder.build();
                                // execute is synchronous: it waits here for the response headers.
                                // A connection error or timeout throws straight into the catch
                                // that deletes the file and leads to retry.
                                Response response = httpClient.newCall(request).execute();
                                boolean received;
                                try {
                                    ResponseBody responseBody = response.body();
                                    int code = response.code();
                                    // Only a 2xx status with a body is written to disk. Any other
                                    // status logs its code and leaves received false, so the file
                                    // is never opened.
                                    received = 200 <= code && code < 300 && responseBody != null;
                                    if (received) {
                                        // byteStream reads the body as the loop consumes it, so a
                                        // read timeout can still fire inside the copy loop and is
                                        // handled by the same catch.
                                        InputStream inputStream = responseBody.byteStream();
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
                                                // closeFinally closes the stream and, if closing
                                                // also fails, keeps the first exception as the one
                                                // rethrown. The explicit close after each block does
                                                // the same job on the normal path.
                                                CloseableKt.closeFinally(fileOutputStream, th);
                                                throw th;
                                            }
                                            // The file is closed before the input stream and the
                                            // response, the reverse of the order in which they
                                            // were opened.
                                            fileOutputStream.close();
                                        } catch (Throwable th) {
                                            CloseableKt.closeFinally(inputStream, th);
                                            throw th;
                                        }
                                        inputStream.close();
                                    } else {
                                        Log.w("Atualizador", "download falhou: HTTP " + code);
                                    }
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(response, th);
                                    throw th;
                                }
                                // Closing the response on every path releases its connection,
                                // including when a non-2xx status left the body unread.
                                response.close();
                                if (!received) {
                                    // Null marks an unusable download. The check after this try
                                    // turns it into Result.retry(), so WorkManager schedules
                                    // another attempt.
                                    file = null;
                                } else {
                                    // Each of the 32 SHA-256 bytes becomes two lowercase hex
                                    // digits, giving 64 characters. For example, a byte of -1
                                    // formats as "ff" and 10 as "0a".
                                    byte[] bArrDigest = messageDigest.digest();
                                    Intrinsics.checkNotNullExpressionValue(bArrDigest, "digest(...)");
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
                                        // The comparison below passes true to ignore case, so a
                                        // server hash written in uppercase hex still matches these
                                        // lowercase digits.
                                        sb.append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b2)}, 1)));
                                    }
                                    sb.append((CharSequence) "");
                                    // The server's value is trimmed before the
                                    // comparison. A mismatch deletes the file, so an APK whose
                                    // hash differs never reaches the installer.
                                    if (!StringsKt.equals(sb.toString(), StringsKt.trim(strOptString2).toString(), true)) {
                                        Log.e("Atualizador", "sha256 do APK baixado NAO confere — descartado");
                                        // The delete comes before file is cleared, so a rejected
                                        // APK is not left in the cache until a later run
                                        // overwrites it.
                                        file.delete();
                                        file = null;
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while downloading or hashing deletes the partial
                                // file. The run then ends with Result.retry(), the same as a failed
                                // status or a hash mismatch.
                                Log.w("Atualizador", "falha ao baixar APK: " + e.getMessage());
                                // File.delete returns false instead of throwing when the file was
                                // never created, so a failure before the output stream opened is
                                // handled here too.
                                file.delete();
                                file = null;
                            }
                            if (file == null) {
                                // A bad status, a hash mismatch and an exception all end here and
                                // ask WorkManager for another run. The next run repeats the
                                // version check from the start.
                                outcomeFailure = ListenableWorker.Result.retry();
                            } else {
                                // From here on, file holds an APK whose hash matched. It is
                                // deleted in the finally below whatever the install outcome.
                                Context applicationContext3 = listenableWorker.getApplicationContext();
                                Intrinsics.checkNotNullExpressionValue(applicationContext3, "getApplicationContext(...)");
                                try {
                                    // The notice is best-effort: a missing NotificationManager or
                                    // a thrown exception is only logged, and installation goes
                                    // ahead either way. The body text depends on obrigatoria.
                                    NotificationManager notificationManager = applicationContext3.getSystemService(NotificationManager.class);
                                    if (notificationManager != null) {
                                        String text;
                                        // zOptBoolean is the obrigatoria value read earlier. Only
                                        // the body text differs; the title, icon and channel are
                                        // the same for both.
                                        if (zOptBoolean) {
                                            PermissionText permissionText2 = PermissionText.INSTANCE;
                                            text = PermissionText.getText(applicationContext3, "update_notif_corpo_critica", R.string.update_notif_corpo_critica);
                                        } else {
                                            PermissionText permissionText3 = PermissionText.INSTANCE;
                                            text = PermissionText.getText(applicationContext3, "update_notif_corpo", R.string.update_notif_corpo);
                                        }
                                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(applicationContext3, "guardiao_atualizacao");
                                        notificationBuilder.setSmallIcon(R.drawable.ic_notificacao);
                                        PermissionText permissionText4 = PermissionText.INSTANCE;
                                        notificationBuilder.setContentTitle(PermissionText.getText(applicationContext3, "update_notif_titulo", R.string.update_notif_titulo));
                                        notificationBuilder.setContentText(text);
                                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                        bigTextStyle.bigText(text);
                                        notificationBuilder.setStyle(bigTextStyle);
                                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                                        // Auto-cancel removes the notice when the user taps it.
                                        notificationBuilder.setAutoCancel(true);
                                        Notification notification = notificationBuilder.build();
                                        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
                                        // A fixed id means a later notice with the same id
                                        // replaces this one instead of stacking.
                                        notificationManager.notify(4207, notification);
                                    }
                                } catch (Exception e5) {
                                    Log2.v("nao consegui avisar antes de instalar: ", e5.getMessage(), "Atualizador");
                                }
                                Context applicationContext4 = listenableWorker.getApplicationContext();
                                Intrinsics.checkNotNullExpressionValue(applicationContext4, "getApplicationContext(...)");
                                try {
                                    try {
                                        PackageInstaller packageInstaller = applicationContext4.getPackageManager().getPackageInstaller();
                                        Intrinsics.checkNotNullExpressionValue(packageInstaller, "getPackageInstaller(...)");
                                        // Session mode 1 is MODE_FULL_INSTALL. setAppPackageName
                                        // ties the session to this app's own package, so an APK
                                        // with a different package name is rejected.
                                        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
                                        sessionParams.setAppPackageName(applicationContext4.getPackageName());
                                        if (Build.VERSION.SDK_INT >= 31) {
                                            PlatformApi.setNoUserAction(sessionParams);
                                        }
                                        int iCreateSession = packageInstaller.createSession(sessionParams);
                                        // openSession returns an open session that must be closed.
                                        // The closeFinally handler and the close after commit
                                        // cover both outcomes.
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
                                                        // Copies the verified cache file into the session in
                                                        // 64 KiB chunks, with the same loop shape as the
                                                        // download.
                                                        int read = fileInputStream.read(bArr2);
                                                        if (read <= 0) {
                                                            break;
                                                        }
                                                        outputStreamOpenWrite.write(bArr2, 0, read);
                                                    }
                                                } catch (Throwable th) {
                                                    CloseableKt.closeFinally(fileInputStream, th);
                                                    throw th;
                                                }
                                                // The input file is closed before the session stream
                                                // is flushed and synced, so only the session's write
                                                // is still open at fsync.
                                                fileInputStream.close();
                                                outputStreamOpenWrite.flush();
                                                // fsync runs before close and commit so the staged
                                                // bytes are on disk when the installer reads them.
                                                sessionOpenSession.fsync(outputStreamOpenWrite);
                                            } catch (Throwable th) {
                                                CloseableKt.closeFinally(outputStreamOpenWrite, th);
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
                                            // If writing or committing throws, this closes the
                                            // session and rethrows into the catch below. That
                                            // catch logs the message, and the finally then deletes
                                            // the file.
                                            CloseableKt.closeFinally(sessionOpenSession, th);
                                            throw th;
                                        }
                                        // Closing after commit releases only this app's handle.
                                        // The install itself continues, and its outcome is
                                        // delivered to AtualizadorReceiver through the committed
                                        // PendingIntent.
                                        sessionOpenSession.close();
                                    } catch (Exception e9) {
                                        // Only Exception is caught here. An Error still propagates
                                        // after the finally runs, and the outer catch of
                                        // invokeSuspend rethrows it.
                                        Log.e("Atualizador", "instalacao falhou: " + e9.getMessage());
                                    }
                                } finally {
                                    // Commit only reads bytes already copied into the session, so
                                    // the cache file can be deleted whether commit succeeded,
                                    // failed or threw.
                                    file.delete();
                                }
                                // Result.success() is returned after any install attempt, including a
                                // failed one. A failure before commit is only logged.
                                outcomeFailure = ListenableWorker.Result.success();
                            }
                        }
                    }
                    // Holds the result of the branch taken: success for a missing url or sha256
                    // and after any install attempt, retry when the download produced no verified
                    // file.
                    return outcomeFailure;
            }
        } catch (Throwable undeclared) {
            // rethrow throws the original Throwable itself, so this throw statement is never
            // reached. It only lets the catch end in a throw for Java's flow checks.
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
                // Passing 0 explicitly keeps the copy on the lifecycle branch. The scope handed to
                // the block is stored in data right after construction.
                CoroutineBody coroutine = new CoroutineBody((LifecycleBoundScope) receiver, continuation, 0);
                coroutine.data = obj;
                return coroutine;
            case 1:
                // obj, the scope, is not kept for the pairing variant. Only the activity and the
                // code are carried into the copy.
                return new CoroutineBody((PairingActivity) receiver, (String) data, continuation);
            default:
                // Every variant other than 0 and 1 is rebuilt as 2, so the copy always takes the
                // update branch in invokeSuspend.
                CoroutineBody coroutine2 = new CoroutineBody((AtualizadorWorker) receiver, continuation, 2);
                coroutine2.data = obj;
                return coroutine2;
        }
    }

    /**
     * Used for variants 0 and 2. data stays null until create stores the scope.
     */
    public CoroutineBody(Object receiver, Continuation continuation, int variant) {
        super(2, continuation);
        this.variant = variant;
        this.receiver = receiver;
    }

    // Rethrows checked exceptions unchanged, as the suspend body may throw them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so callers need no throws clause.
        // The cast is erased, so a checked exception passes through unwrapped.
        throw (T) thrown;
    }
}
