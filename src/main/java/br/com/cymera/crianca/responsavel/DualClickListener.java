package br.com.cymera.crianca.responsavel;

import android.view.View;

import g.k_2;

/**
 * Holds two activities and two strings for one click target; kind 0 needs MensagensRespActivity,
 * other kinds need PainelActivity.
 */
public final class DualClickListener implements View.OnClickListener {
    public final int kind;
    public final k_2 firstActivity;
    public final k_2 secondActivity;
    public final String firstText;
    public final String secondText;

    public DualClickListener(k_2 firstActivity, k_2 secondActivity, String firstText, String secondText, int kind) {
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
                // Both texts and the clicked view pass through unchanged and in the same order.
                MensagensRespActivity.abrirConversa((MensagensRespActivity) this.firstActivity, (MensagensRespActivity) this.secondActivity, this.firstText, this.secondText, v);
                break;
            default:
                PainelActivity.abrirFilho((PainelActivity) this.firstActivity, (PainelActivity) this.secondActivity, this.firstText, this.secondText, v);
        }
    }

}
