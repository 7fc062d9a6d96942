package br.com.cymera.crianca.location

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** O servico de localizacao; [vivo] diz se ele esta rodando (relatorio de saude). */
class LocationForegroundService : Service() {

    companion object {
        @Volatile
        var vivo = false
            private set
    }

    override fun onCreate() {
        super.onCreate()
        vivo = true
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        vivo = false
        super.onDestroy()
    }
}
