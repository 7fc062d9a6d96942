package api;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The child side's blocking client: POSTs JSON to {@link #baseUrl()} + rota. Never throws: no
 * network gives http -1.
 */
public final class ApiClient {
    /** The one setting for the server's address, shared with the guardian side's RespApi. */
    public static final String BASE_PROPERTY = "gk.api.base";
    public static final String BASE_PADRAO = "https://servidor.example/api/gk/";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private ApiClient() {}

    public static String baseUrl() {
        return System.getProperty(BASE_PROPERTY, BASE_PADRAO);
    }

    public static ApiResponse post(String rota, JSONObject body) {
        Request req = new Request.Builder()
                .url(baseUrl() + rota)
                .post(RequestBody.create(body.toString(), JSON))
                .header("Accept", "application/json")
                .build();
        try (Response resp = HTTP.newCall(req).execute()) {
            String raw = resp.body() == null ? "" : resp.body().string().trim();
            JSONObject json = null;
            if (raw.startsWith("{")) {
                try {
                    json = new JSONObject(raw);
                } catch (Exception ignored) {
                    // A body that is not JSON leaves json null.
                }
            }
            return new ApiResponse(resp.code(), json);
        } catch (IOException | RuntimeException e) {
            return new ApiResponse(-1, null);
        }
    }

    public static ApiResponse call(String rota, JSONObject body) {
        return post(rota, body);
    }

    public static ApiResponse enviar(String rota, JSONObject body) {
        return post(rota, body);
    }
}
