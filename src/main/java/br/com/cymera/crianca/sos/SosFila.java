package br.com.cymera.crianca.sos;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import prefs.AppPrefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import api.ApiResponse;

/**
 * Fila offline de SOS: guarda os disparos nas preferências e os reenvia
 * depois por um worker.
 */
public final class SosFila {

  /**
   * Upper limit on stored SOS items; adding a 21st item drops the oldest one.
   */
  private static final String TAG = "GkSosFila";
  private static final int MAX_ITENS = 20;
  /**
   * 24 × 60 × 60,000 = 86,400,000 ms. Items are checked against this age only when draining, not
   * when saving.
   */
  private static final long VALIDADE_MS = 24L * 60L * 60_000L;
  public static final SosFila INSTANCE = new SosFila();

  private SosFila() {}

  // ---- persistência ----------------------------------------------------------

  /** ISO-8601 UTC do instante {@code epochMs}. */
  private static String iso(final long epochMs) {
    // A new formatter is made on every call because SimpleDateFormat is not thread-safe. Example:
    // epochMs 0 gives 1970-01-01T00:00:00Z.
    final DateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(epochMs));
  }

  private static JSONArray ler(final AppPrefs prefs) {
    try {
      // A missing key reads as an empty queue. drenar writes null once the queue is empty, and
      // that removes the key.
      return new JSONArray(prefs.prefs.getString("sos_pendentes", "[]"));
    } catch (Throwable t) {
      return new JSONArray();   // fila corrompida: recomeça vazia
    }
  }

  /**
   * Enfileira um SOS. O item guarda o instante ({@code em}), que a re-entrega
   * manda como {@code ocorrido_em} no gatilho.
   *
   * @param lat latitude, ou {@code null}.
   * @param lng longitude, ou {@code null}.
   */
  public static synchronized void guardar(final Context ctx, final String origem,
                            final Double lat, final Double lng)
      throws JSONException {
    final Context c = ctx.getApplicationContext();
    final AppPrefs prefs = new AppPrefs(c);

    final JSONArray fila = ler(prefs);
    final JSONObject item = new JSONObject()
        .put("em", System.currentTimeMillis())   // = ocorrido_em na entrega
        .put("origem", origem);
    // Coordinates are stored only as a pair. If one of them is null, neither is stored.
    if (lat != null && lng != null) item.put("lat", lat.doubleValue()).put("lng", lng.doubleValue());
    fila.put(item);

    // Teto: mantém só os MAX_ITENS mais recentes.
    final JSONArray aparada = new JSONArray();
    // Example: with 21 items the loop starts at index 1 and keeps the newest 20. With 20 or fewer
    // items it starts at 0.
    for (int i = Math.max(0, fila.length() - MAX_ITENS); i < fila.length(); i++) {
      aparada.put(fila.get(i));
    }
    prefs.prefs.edit().putString("sos_pendentes", aparada.toString()).apply();
    Log.w(TAG, "SOS guardado na fila offline (" + aparada.length() + " pendente(s))");
    // Every save asks for a drain under the same unique work name.
    agendar(c);
  }

  /**
   * Tenta entregar tudo o que está represado. Item que falha de novo
   * continua na fila; item com mais de 24h é descartado.
   *
   * @return {@code false} só quando sobraram itens na fila.
   */
  public static boolean drenar(final Context ctx) {
    final Context c = ctx.getApplicationContext();
    final AppPrefs prefs = new AppPrefs(c);
    final String token = prefs.deviceToken();
    if (token == null) {
      // Sem token, a fila fica como está.
      return true;
    }
    final JSONArray fila = ler(prefs);
    if (fila.length() == 0) return true;

    final JSONArray restantes = new JSONArray();
    final long agora = System.currentTimeMillis();
    for (int i = 0; i < fila.length(); i++) {
      final JSONObject item = fila.optJSONObject(i);
      // Entries that are not JSON objects are dropped, because they are never copied into
      // restantes.
      if (item == null) continue;
      // An item without em counts as created now, so it never expires and is always sent.
      final long em = item.optLong("em", agora);
      if (agora - em > VALIDADE_MS) {
        Log.w(TAG, "SOS de " + iso(em) + " descartado: passou de 24h na fila");
        continue;
      }
      try {
        final JSONObject payload = new JSONObject()
            .put("device_token", token)
            .put("origem", item.optString("origem", "botao"))
            .put("gatilho", "fila_offline;ocorrido_em=" + iso(em));
        if (item.has("lat")) payload.put("lat", item.optDouble("lat"));
        if (item.has("lng")) payload.put("lng", item.optDouble("lng"));

        final ApiResponse r = ApiClient.enviar("sos", payload);
        if (r.sucesso()) {
          Log.i(TAG, "SOS represado de " + iso(em) + " entregue agora");
        } else {
          Log.w(TAG, "SOS represado de " + iso(em) + " falhou de novo (http="
              + r.http + ") \u2014 fica na fila");
          // A failed item keeps its original em. It expires 24 h after the first trigger, no
          // matter how many retries happen.
          restantes.put(item);
        }
      } catch (JSONException e) {
        // relancar never returns. The throw keyword is only there so the compiler knows the loop
        // ends here.
        throw relancar(e);
      }
    }
    // SOS that guardar queued while this drain was sending stay, after the remaining ones; both
    // hold the class lock here.
    synchronized (SosFila.class) {
      final Set<String> lidos = new HashSet<>();
      for (int i = 0; i < fila.length(); i++) lidos.add(String.valueOf(fila.opt(i)));
      final JSONArray atual = ler(prefs);
      for (int i = 0; i < atual.length(); i++) {
        if (!lidos.contains(String.valueOf(atual.opt(i)))) restantes.put(atual.opt(i));
      }
      // A null value removes the key, so ler then returns the empty default array.
      prefs.prefs.edit()
          .putString("sos_pendentes", restantes.length() == 0 ? null : restantes.toString())
          .apply();
    }
    return restantes.length() == 0;
  }

  /** Quantidade de itens na fila. */
  public final int quantidadePendente(final Context ctx) {
    return ler(new AppPrefs(ctx.getApplicationContext())).length();
  }

  // ---- agendamento -----------------------------------------------------------

  /**
   * Enfileira a drenagem como trabalho único de nome {@link #NOME_TRABALHO}.
   */
  public static void agendar(final Context ctx) {
    final OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(SosFilaWorker.class)
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build();
    final WorkManager workManager = WorkManager.getInstance(ctx.getApplicationContext());
    // KEEP leaves an already queued drain in place instead of replacing it.
    workManager.enqueueUniqueWork(NOME_TRABALHO, ExistingWorkPolicy.KEEP, req);
  }

  private static final String NOME_TRABALHO = "gk_sos_fila";

  /** Relança a exceção sem precisar declará-la. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException relancar(final Throwable thrown) throws T {
    // The unchecked cast erases to Throwable, so the original exception propagates unwrapped and
    // undeclared.
    throw (T) thrown;
  }
}
