package app.listeners;

import android.view.View;

import kotlin.jvm.functions.Function0;

/** A click that runs the action it was built with (kind 5: the buttons of MensagensActivity.criarBotao). */
public final class OnClickAction implements View.OnClickListener {
    public final Function0 action;

    public OnClickAction(int kind, Function0 action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        this.action.invoke();
    }
}
