/*
 * Performs one of three result notices chosen by caseIndex, with target as receiver and flag as
 * outcome. Case 0 forwards to SosEnvio.notificarResposta, case 1 may show a quick reply on a
 * HomeActivity, and every other index updates a MensagensActivity.
 */
package br.com.cymera.crianca.sos;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.ui.HomeActivity;
import br.com.cymera.crianca.ui.MensagensActivity;

import kotlin.jvm.functions.Function1;

import texts.PermissionText;

/** Avisos de resultado; {@code caseIndex} escolhe qual deles roda. */
public final class SosNotifyRunnable implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int caseIndex;

    public SosNotifyRunnable(Object target, boolean flag, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int caseIndex = this.caseIndex;
        boolean flag = this.flag;
        Object target = this.target;
        switch (caseIndex) {
            case 0:
                SosEnvio.notificarResposta((Function1) target, flag);
                return;
            case 1:
                {
                    HomeActivity activity = (HomeActivity) target;
                    // A reply appears only when the call failed and the activity is not finishing.
                    if (!flag && !activity.isFinishing()) {
                        activity.showQuickReply(PermissionText.obter(activity, "ligar_falhou", R.string.ligar_falhou));
                    }
                    return;
                }
            default:
                {
                    MensagensActivity activity = (MensagensActivity) target;
                    // Set before atualizar, so the refresh already sees the send as done.
                    activity.envioConcluido = true;
                    activity.mostrarAviso(flag ? PermissionText.obter(activity, "msg_foi_por_sms", R.string.msg_foi_por_sms) : PermissionText.obter(activity, "msg_guardada", R.string.msg_guardada));
                    activity.atualizar();
                    return;
                }
        }
    }

    /**
     * Fixes caseIndex to 1, so run always takes the HomeActivity branch.
     */
    public SosNotifyRunnable(boolean flag, HomeActivity target) {
        this.caseIndex = 1;
        this.flag = flag;
        this.target = target;
    }
}
