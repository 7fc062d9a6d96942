package br.com.cymera.crianca.responsavel;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class JsonCheck implements Function1<Object, Object> {
    public final int kind;
    public final String text;

    public JsonCheck(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final Object invoke(Object value) {
        // value must be a JSONObject; both kinds are RespStore's id_local match (kind 0 when a
        // message is saved, other kinds when one is removed).
        switch (this.kind) {
            case 0:
                return ((JSONObject) value).optString("id_local").equals(this.text);
            default:
                return ((JSONObject) value).optString("id_local").equals(this.text);
        }
    }

}
