/*
 * Function0 for the panel's permission and settings actions, chosen by kind and always returning
 * Unit.INSTANCE. Kinds 0 and 1 use the activity's permission launcher to ask at runtime for
 * notification posting, or for SMS receive and send. Kinds 2 and 3 pass settings Intents for the
 * overlay permission and for battery optimization to abrirSeguro. Any other kind calls sair.
 */
package br.com.cymera.crianca.responsavel;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PainelSupplier implements Function0<Object> {
    public final int kind;
    public final PainelActivity activity;

    public PainelSupplier(PainelActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                // A launch failure is ignored, as on the panel's own button.
                try {
                    this.activity.getPermsLauncher().launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
                } catch (Throwable e) {
                    // ignorado
                }
                break;
            case 1:
                try {
                    this.activity.getPermsLauncher().launch(new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS});
                } catch (Throwable e) {
                    // ignorado
                }
                break;
            case 2:
                // The package: URI points the settings screen at this app's own entry: the text
                // package: followed by getPackageName().
                this.activity.abrirSeguro(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.activity.getPackageName())));
                break;
            case 3:
                this.activity.abrirSeguro(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + this.activity.getPackageName())));
                break;
            default:
                this.activity.sair();
        }
        return Unit.INSTANCE;
    }
}
