/*
 * Reports whether the usage-stats app-op is granted to this app's own uid and package.
 */
package br.com.cymera.crianca.usage

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process

/** Rastreio de uso de apps: depende do acesso de uso que o usuario libera nas configuracoes. */
object AppUsageWorker {
    /** O usuario liberou o acesso de uso (estatisticas de uso) para este app. */
    fun temAcessoDeUso(ctx: Context): Boolean {
        val app = ctx.applicationContext
        val ops = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // API 29 added unsafeCheckOpNoThrow and deprecated checkOpNoThrow; both answer without
        // throwing.
        val modo = if (Build.VERSION.SDK_INT >= 29) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName)
        }
        // Only MODE_ALLOWED counts, so MODE_DEFAULT, ignored or errored modes all give false.
        return modo == AppOpsManager.MODE_ALLOWED
    }
}
