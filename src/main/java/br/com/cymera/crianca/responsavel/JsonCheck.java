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
        // value must be a JSONObject; kind 0 passes it to saveMatchesIdLocal, other kinds to
        // removalMatchesIdLocal, with text first.
        switch (this.kind) {
            case 0:
                return RespStore.saveMatchesIdLocal(this.text, (JSONObject) value);
            default:
                return RespStore.removalMatchesIdLocal(this.text, (JSONObject) value);
        }
    }

}
