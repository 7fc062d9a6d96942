/*
 * Activity-result callback whose kind picks the handler. Kind 0 casts the result to Boolean and
 * passes it to ConversaRespActivity.onMicPermissionResult. Kind 1 calls FilhoActivity.ligar, and
 * any other kind calls PainelActivity.revisarPendencias; both ignore the result value. For kind 0,
 * a value that is not a Boolean throws ClassCastException.
 */
package br.com.cymera.crianca.responsavel;

import androidx.activity.result.ActivityResultCallback;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

public final class PermissaoCallback implements ActivityResultCallback<Object> {
    public final int kind;
    public final AppCompatActivity activity;

    public PermissaoCallback(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object value) {
        switch(this.kind) {
            case 0:
                ConversaRespActivity.onMicPermissionResult((ConversaRespActivity) this.activity, (Boolean) value);
                break;
            case 1:
                ((FilhoActivity) this.activity).ligar();
                break;
            default:
                ((PainelActivity) this.activity).revisarPendencias();
        }
    }
}
