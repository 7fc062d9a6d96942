package br.com.cymera.crianca.sos;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import app.health.HealthReporter;

import k2.ApiClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import prefs.AppPrefs;

/** Recebe a posição obtida depois do disparo. */
public final class SosPanicoFunction implements Function1 {
    public final String origem;
    public final long timestamp;
    public final Context context;

    public SosPanicoFunction(Context context, String origem, long timestamp) {
        this.origem = origem;
        this.timestamp = timestamp;
        this.context = context;
    }

    /**
     * origem holds the SOS reference and timestamp the start of the retry, both captured at
     * construction: with a position, the second SMS goes to every contact and the position to the
     * server.
     */
    @Override
    public final Object invoke(Object value) {
        Context context = this.context;
        Location local = (Location) value;
        if (local == null) {
            Log.w("GkPanico", "PANICO ref=" + origem + ": sem posicao em 90s — sem segundo SMS");
            return Unit.INSTANCE;
        }
        long segundosDepois = (System.currentTimeMillis() - timestamp) / 1000;
        CanalSms sms = CanalSms.INSTANCE;
        String texto = "GUARDIAO POSICAO: " + sms.nomeCurto(context) + " as " + sms.hora(System.currentTimeMillis()) + ". " + sms.trechoLocal(local);
        int enviados;
        try {
            enviados = sms.enviarParaTodos(context, texto, origem, "posicao (" + segundosDepois + "s depois do panico)");
        } catch (Throwable e) {
            enviados = 0;
        }
        Log.i("GkPanico", "PANICO ref=" + origem + ": segundo SMS com mapa para " + enviados + " contato(s), " + segundosDepois + "s depois");
        try {
            String token = new AppPrefs(context).deviceToken();
            if (token != null) {
                JSONObject corpo = new JSONObject()
                        .put("device_token", token)
                        .put("lat", local.getLatitude())
                        .put("lng", local.getLongitude())
                        .put("precisao_m", (double) local.getAccuracy());
                Log.i("GkPanico", "posicao tardia do panico enviada ao servidor http=" + ApiClient.post("loc", corpo).http);
            }
        } catch (Throwable ignored) {
            // The second SMS has already gone out by this point.
        }
        try {
            HealthReporter.INSTANCE.sendSelfCheck(context, true);
        } catch (Throwable ignored) {
            // The self-check is best effort.
        }
        return Unit.INSTANCE;
    }
}
