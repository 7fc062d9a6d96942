package api;

import org.json.JSONObject;

/**
 * One reply of the backend: the HTTP status (-1 no network, -2 not paired) and the JSON body.
 * ok = a 2xx status whose body does not say "ok": false.
 */
public final class ApiResponse {
    public final int http;
    public final int code;
    public final JSONObject json;
    public final JSONObject body;
    /** The reply's "data" object, where the server nests what a route returns. */
    public final JSONObject data;
    public final boolean ok;

    public ApiResponse(int http, JSONObject json) {
        this.http = http;
        this.code = http;
        this.json = json;
        this.body = json;
        this.data = json == null ? null : json.optJSONObject("data");
        this.ok = http >= 200 && http < 300 && (json == null || json.optBoolean("ok", true));
    }

    public int getStatus() { return http; }

    public boolean isOk() { return ok; }

    public boolean sucesso() { return ok; }

    public boolean isSuccessful() { return ok; }

    public boolean isSuccess() { return ok; }
}
