package br.com.cymera.crianca.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.cymera.crianca.ui.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageInstaller;

import prefs.AppPrefs;
import standin.BackendStandIn;

/**
 * The self-update: AtualizadorWorker, scheduled by the home screen's start and run by the
 * WorkManager stand-in, downloads the APK the stand-in announces, checks its SHA-256 and commits a
 * PackageInstaller session whose status goes to AtualizadorReceiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AtualizadorWorkerTest.SessaoGravada.class, AtualizadorWorkerTest.InstaladorGravado.class})
public class AtualizadorWorkerTest {
    private static final byte[] APK = "PK\u0003\u0004 guardiao v9".getBytes();

    /** Robolectric's session, keeping what was written to it and the status receiver it got. */
    @Implements(PackageInstaller.Session.class)
    public static class SessaoGravada extends ShadowPackageInstaller.ShadowSession {
        static ByteArrayOutputStream escrito;
        static IntentSender status;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            escrito = new ByteArrayOutputStream();
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(int b) throws IOException {
                    escrito.write(b);
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            status = statusReceiver;
            super.commit(statusReceiver);
        }
    }

    /** Robolectric's installer, keeping the parameters of the last session created. */
    @Implements(PackageInstaller.class)
    public static class InstaladorGravado extends ShadowPackageInstaller {
        static PackageInstaller.SessionParams pedido;

        @Implementation
        @Override
        protected int createSession(PackageInstaller.SessionParams params) throws IOException {
            pedido = params;
            return super.createSession(params);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn servidor;

    @Before
    public void setUp() throws Exception {
        SessaoGravada.escrito = null;
        SessaoGravada.status = null;
        servidor = BackendStandIn.start(0);
        System.setProperty(ApiClient.BASE_PROPERTY, servidor.baseUrl());
        new AppPrefs(app).prefs.edit().putString(AppPrefs.DEVICE_TOKEN, servidor.novoDeviceToken()).commit();
        servidor.setVersao(9, APK, false, true);
        wifi(true);
    }

    @After
    public void tearDown() {
        WorkManager.resetForTesting();
        servidor.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    private void wifi(boolean semTarifa) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(semTarifa ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (semTarifa) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    private static void esperar(String oque, BooleanSupplier condicao) throws InterruptedException {
        long fim = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("esperando " + oque);
    }

    private List<PackageInstaller.SessionInfo> sessoes() {
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    private WorkInfo trabalho() {
        List<WorkInfo> infos = WorkManager.uniqueWorkInfosForTesting("gk_atualizador");
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    @Test
    public void inicioDaTelaBaixaConfereEInstala() throws Exception {
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        esperar("a sessao de instalacao confirmada", () -> SessaoGravada.status != null);

        List<PackageInstaller.SessionInfo> sessoes = sessoes();
        assertEquals(1, sessoes.size());
        assertEquals(app.getPackageName(), sessoes.get(0).getAppPackageName());
        assertArrayEquals(APK, SessaoGravada.escrito.toByteArray());
        // The app updates itself without asking the user to confirm.
        assertEquals(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED, InstaladorGravado.pedido.requireUserAction);
        // The same start reports the version and the health check.
        esperar("versao e saude", () -> servidor.versaoRelatada() != null && !servidor.relatosSaude().isEmpty());
        // The download is removed once it is in the session.
        esperar("o APK apagado do cache", () -> !new File(app.getCacheDir(), "gk_update.apk").exists());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification aviso = shadowOf(nm).getNotification(4207);
        assertNotNull(aviso);
        assertEquals("guardiao_atualizacao", aviso.getChannelId());
        // Robolectric's installer answers the commit at once with no extras: the receiver only logs.
        esperar("o recibo logado", () -> ShadowLog.getLogsForTag("AtualizadorReceiver").size() == 1);

        // The installer asks the user: the receiver opens the system's confirmation.
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        SessaoGravada.status.sendIntent(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent aberta = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", aberta.getAction());
        assertTrue((aberta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void hashErradoOuAusenteNaoInstala() throws Exception {
        servidor.setSha256Anunciado("00".repeat(32));
        AtualizadorWorker.agendar(app);
        WorkManager.runPendingForTesting(20_000);
        assertTrue(sessoes().isEmpty());
        assertFalse(new File(app.getCacheDir(), "gk_update.apk").exists());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4207));
        assertTrue(trabalho().getRunAttemptCount() >= 1);

        WorkManager.resetForTesting();
        servidor.setSha256Anunciado("");
        AtualizadorWorker.agendar(app);
        WorkManager.runPendingForTesting(20_000);
        assertTrue(sessoes().isEmpty());
        assertEquals(0, trabalho().getRunAttemptCount());
    }

    @Test
    public void redeTarifadaSemObrigatoriaEspera() throws Exception {
        wifi(false);
        AtualizadorWorker.agendar(app);
        WorkManager.runPendingForTesting(20_000);
        assertTrue(sessoes().isEmpty());
        assertTrue(trabalho().getRunAttemptCount() >= 1);
        assertEquals(WorkInfo.State.ENQUEUED, trabalho().getState());

        // A mandatory update does not wait.
        WorkManager.resetForTesting();
        servidor.setVersao(9, APK, true, false);
        AtualizadorWorker.agendar(app);
        esperar("a sessao confirmada", () -> SessaoGravada.status != null);
        assertEquals(1, sessoes().size());
    }
}
