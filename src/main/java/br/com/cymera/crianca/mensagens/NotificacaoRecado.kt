package br.com.cymera.crianca.mensagens

import android.app.NotificationManager
import android.content.Context
import android.util.Log

/**
 * O aviso de recado novo no celular da criança: um id fixo, para que um aviso novo troque o
 * anterior e a tela de mensagens possa tirá-lo ao abrir.
 */
object NotificacaoRecado {

    private const val TAG = "GkNotifRecado"

    /** Id do aviso de recado novo. */
    const val ID = 4208

    /** Tira o aviso de recado novo (a criança já está vendo as mensagens). */
    fun limpar(ctx: Context) {
        runCatching {
            ctx.applicationContext.getSystemService(NotificationManager::class.java)?.cancel(ID)
        }.onFailure { Log.w(TAG, "nao consegui limpar o aviso: ${it.message}") }
    }
}
