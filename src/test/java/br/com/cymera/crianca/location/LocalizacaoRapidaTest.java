/*
 * Tests LocalizacaoRapida with Robolectric's location shadow. setUp grants fine location and
 * enables GPS, fixes are injected with simulateLocation, and waits are driven by advancing the
 * main looper clock instead of real time. obter is called with a 4_000 ms wait and 0 as its third
 * argument except in the last-position test; insistir is called with a 90_000 ms window. Each test
 * checks that the callback runs exactly once, with a fix or with null.
 */
package br.com.cymera.crianca.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The quick position: one callback, with the fix or with null when the wait ends. */
@RunWith(RobolectricTestRunner.class)
public class LocalizacaoRapidaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager gps;

    @Before
    public void setUp() {
        // Without this grant obter throws, as the permission test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Location local(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        // Stamps both the wall clock and elapsed realtime with now, so the fix is fresh by either
        // measure.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void chamaUmaVezComAPosicao() {
        List<Location> chamadas = new ArrayList<>();
        LocalizacaoRapida.INSTANCE.obter(app, 4_000L, 0L, l -> {
            chamadas.add(l);
            return Unit.INSTANCE;
        });
        Location fix = local(-23.55052, -46.63331);
        gps.simulateLocation(fix);
        // idle delivers the simulated fix; the 10 s that follow pass the 4 s wait and prove the
        // timeout does not call again.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, chamadas.size());
        assertEquals(-23.55052, chamadas.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void chamaUmaVezComNullNoFimDaEspera() {
        List<Location> chamadas = new ArrayList<>();
        LocalizacaoRapida.INSTANCE.obter(app, 4_000L, 0L, l -> {
            chamadas.add(l);
            return Unit.INSTANCE;
        });
        // 3_900 ms is 100 ms short of the 4_000 ms wait, so nothing has been called yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_900));
        assertEquals(0, chamadas.size());
        // Passing the wait gives exactly one call, with null, even 60 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, chamadas.size());
        assertNull(chamadas.get(0));
    }

    @Test
    public void ultimaPosicaoRecenteServe() {
        Location ultima = local(-22.9, -43.2);
        // The last known position is set before obter runs; with 15 minutes as the third argument
        // it is delivered with no new fix.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, ultima);
        List<Location> chamadas = new ArrayList<>();
        LocalizacaoRapida.INSTANCE.obter(app, 4_000L, 15 * 60_000L, l -> {
            chamadas.add(l);
            return Unit.INSTANCE;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, chamadas.size());
        assertEquals(-22.9, chamadas.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void semPermissaoOPedidoFalhaSemChamar() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Location> chamadas = new ArrayList<>();
        boolean falhou = false;
        try {
            // With the permission denied the request throws SecurityException at once, and 10 s of
            // looper time bring no callback.
            LocalizacaoRapida.INSTANCE.obter(app, 4_000L, 0L, l -> {
                chamadas.add(l);
                return Unit.INSTANCE;
            });
        } catch (SecurityException e) {
            falhou = true;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(falhou);
        assertEquals(0, chamadas.size());
    }

    @Test
    public void insistirChamaUmaVezQuandoAPosicaoChega() throws Exception {
        List<Location> chamadas = new ArrayList<>();
        CountDownLatch chamou = new CountDownLatch(1);
        LocalizacaoRapida.INSTANCE.insistir(app, 90_000L, l -> {
            // The list is locked and a latch awaited, so the checks hold whichever thread runs the
            // callback.
            synchronized (chamadas) {
                chamadas.add(l);
            }
            chamou.countDown();
            return Unit.INSTANCE;
        });
        // No fix for a while: the helper keeps asking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // A count of 1 means no call yet after 40 s of the 90 s window.
        assertEquals(1, chamou.getCount());
        Location fix = local(-23.5, -46.6);
        gps.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chamou.await(5, TimeUnit.SECONDS));
        // Another 120 s passes the end of the window, and the 200 ms sleep lets any late call
        // land. The count stays at one, so no trailing null follows the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        Thread.sleep(200);
        synchronized (chamadas) {
            assertEquals(1, chamadas.size());
            assertEquals(-23.5, chamadas.get(0).getLatitude(), 1e-9);
        }
    }

    @Test
    public void insistirChamaComNullNoFimDaJanela() throws Exception {
        List<Location> chamadas = new ArrayList<>();
        CountDownLatch chamou = new CountDownLatch(1);
        LocalizacaoRapida.INSTANCE.insistir(app, 90_000L, l -> {
            synchronized (chamadas) {
                chamadas.add(l);
            }
            chamou.countDown();
            return Unit.INSTANCE;
        });
        // 200 s with no fix passes the 90 s window, which must end in a single null call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertTrue(chamou.await(5, TimeUnit.SECONDS));
        Thread.sleep(200);
        synchronized (chamadas) {
            assertEquals(1, chamadas.size());
            assertSame(null, chamadas.get(0));
        }
    }
}
