/*
 * Click listener that holds two activities and two strings and starts a new screen when clicked.
 * Kind 0 starts ConversaRespActivity with a null first argument and both strings, building the
 * Intent from MensagensRespActivity. Any other kind starts FilhoActivity with both strings, built
 * from PainelActivity. The first activity calls startActivity and the second is the context for
 * building the Intent; both are cast to the class their kind requires.
 */
package br.com.cymera.crianca.responsavel;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class DualClickListener implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity firstActivity;
    public final AppCompatActivity secondActivity;
    public final String firstText;
    public final String secondText;

    public DualClickListener(AppCompatActivity firstActivity, AppCompatActivity secondActivity, String firstText, String secondText, int kind) {
        this.kind = kind;
        this.firstActivity = firstActivity;
        this.secondActivity = secondActivity;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void onClick(View v) {
        switch(this.kind) {
            case 0:
                ((MensagensRespActivity) this.firstActivity).startActivity(ConversaRespActivity.intent((MensagensRespActivity) this.secondActivity, null, this.firstText, this.secondText));
                break;
            default:
                ((PainelActivity) this.firstActivity).startActivity(FilhoActivity.Companion.intent((PainelActivity) this.secondActivity, this.firstText, this.secondText));
        }
    }

}
