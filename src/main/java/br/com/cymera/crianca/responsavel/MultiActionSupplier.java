/*
 * Function0 that runs one of three unrelated actions chosen by kind and then returns
 * Unit.INSTANCE. Kind 0 opens the conversation screen for the child shown in FilhoActivity. Kind 1
 * handles a health item in HomeActivity. Kind 2 passes text to MensagensActivity.aoReceberTexto.
 */
package br.com.cymera.crianca.responsavel;

import android.os.Build;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.ui.HomeActivity;
import br.com.cymera.crianca.ui.MensagensActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import saude.ItemSaude;
import app.listeners.HomeAction;
import texts.PermissionText;

public final class MultiActionSupplier implements Function0<Object> {
    public final int kind;
    public final Object first;
    public final Object second;

    public MultiActionSupplier(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        // The types of first and second follow kind: a FilhoActivity pair, HomeActivity with
        // ItemSaude, or MensagensActivity with String; no other kind is built.
        switch(this.kind) {
            // The conversation Intent takes the child id and the name from the second activity,
            // and the first activity starts it.
            case 0:
                ((FilhoActivity) this.first).startActivity(ConversaRespActivity.intent((FilhoActivity) this.second, null, ((FilhoActivity) this.second).getCriancaId(), ((FilhoActivity) this.second).getNome()));
                return Unit.INSTANCE;
            case 1: {
                HomeActivity home = (HomeActivity) this.first;
                ItemSaude item = (ItemSaude) this.second;
                // Below API 30, the pending-request flag is cleared and then the item is handled
                // at once. From API 30 on, only a dialog is shown; the item is not passed on here,
                // and the dialog gets a HomeAction with kind 7.
                if (Build.VERSION.SDK_INT < 30) {
                    home.pedidoPendente = false;
                    home.tratarItemSaude(item);
                } else {
                    // A partir do Android 11 explica antes de pedir a localização em segundo plano.
                    home.showHealthDialog(
                            PermissionText.obter(home, "saude_locbg_titulo", R.string.saude_locbg_titulo),
                            PermissionText.obter(home, "saude_locbg_explica", R.string.saude_locbg_explica),
                            new HomeAction(home, 7));
                }
                return Unit.INSTANCE;
            }
            case 2:
                ((MensagensActivity) this.first).aoReceberTexto((String) this.second);
                return Unit.INSTANCE;
            // Unknown kinds do nothing.
            default:
                return Unit.INSTANCE;
        }
    }
}
