package br.com.cymera.crianca.block

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/** O administrador do dispositivo do Guardiao (o relatorio de saude diz se esta ativo). */
class GuardiaoDeviceAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun componentName(ctx: Context): ComponentName =
            ComponentName(ctx.applicationContext, GuardiaoDeviceAdminReceiver::class.java)
    }
}
