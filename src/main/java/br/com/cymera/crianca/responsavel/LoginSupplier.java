/*
 * Function0 that forwards to a static handler of LoginResponsavelActivity for the held activity:
 * kind 0 loginClick, kind 1 openAppLink, and any other kind finishActivity. It passes the
 * handler's return value straight back.
 */
package br.com.cymera.crianca.responsavel;

import kotlin.jvm.functions.Function0;

public final class LoginSupplier implements Function0<Object> {
    public final int kind;
    public final LoginResponsavelActivity activity;

    public LoginSupplier(LoginResponsavelActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                return LoginResponsavelActivity.loginClick(this.activity);
            case 1:
                return LoginResponsavelActivity.openAppLink(this.activity);
            default:
                return LoginResponsavelActivity.finishActivity(this.activity);
        }
    }
}
