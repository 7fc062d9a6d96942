package br.com.cymera.crianca.responsavel;

import androidx.activity.result.ActivityResultCallback;

import g.k_2;

import java.util.Map;

public final class PermissaoCallback implements ActivityResultCallback<Object> {
    public final int kind;
    public final k_2 activity;

    public PermissaoCallback(k_2 activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object value) {
        // Kinds 0 and 1 expect a single-permission Boolean result; any other kind expects a Map of
        // results, and the cast fails if the launcher's contract differs.
        switch(this.kind) {
            case 0:
                ConversaRespActivity.onMicPermissionResult((ConversaRespActivity) this.activity, (Boolean) value);
                break;
            case 1:
                FilhoActivity.acaoPermissaoLigar((FilhoActivity) this.activity, (Boolean) value);
                break;
            default:
                PainelActivity.aoResultarPermissoes((PainelActivity) this.activity, (Map) value);
        }
    }
}
