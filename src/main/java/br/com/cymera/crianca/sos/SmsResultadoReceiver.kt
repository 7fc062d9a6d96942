/*
 * Turns the broadcasts that report an SMS alert's outcome into entries in SosRelato, tagged with
 * the contact's name, phone and attempt. A send broadcast records "enviado" or "falhou", with a
 * readable reason on failure. A delivery broadcast records "entregue" or "falhou".
 */
package br.com.cymera.crianca.sos

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.util.Log

class SmsResultadoReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "GkSmsResult"

        /**
         * These action strings must match the intents the SMS sender attaches; any other action
         * falls through the when and records nothing.
         */
        const val ACAO_ENVIO = "br.com.cymera.crianca.SMS_ENVIO"
        const val ACAO_ENTREGA = "br.com.cymera.crianca.SMS_ENTREGA"

        const val EXTRA_TENTATIVA = "tentativa"
        const val EXTRA_NOME = "nome"
        const val EXTRA_TELEFONE = "telefone"
        const val EXTRA_PARTE = "parte"
    }

    /** Tradução humana do resultCode do SMS_ENVIO — vai pro relato e pro log. */
    private fun motivoDaFalha(resultCode: Int): String = when (resultCode) {
        // Each listed code maps to its own text, and any unlisted code N becomes "o aparelho
        // devolveu o codigo de erro N".
        SmsManager.RESULT_ERROR_GENERIC_FAILURE ->
            "o aparelho recusou o envio (falha generica) - conferir se o plano/chip esta ativo"
        SmsManager.RESULT_ERROR_RADIO_OFF ->
            "o radio estava desligado (modo aviao?)"
        SmsManager.RESULT_ERROR_NULL_PDU ->
            "erro interno do aparelho ao montar a mensagem"
        SmsManager.RESULT_ERROR_NO_SERVICE ->
            "sem sinal da operadora no momento do envio"
        else -> "o aparelho devolveu o codigo de erro $resultCode"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val appCtx = context.applicationContext
        // A broadcast without the attempt extra is dropped silently, so every entry written here
        // carries an attempt tag.
        val tentativa = intent.getStringExtra(EXTRA_TENTATIVA) ?: return
        val nome = intent.getStringExtra(EXTRA_NOME)
        val telefone = intent.getStringExtra(EXTRA_TELEFONE)
        // Copied once from the receiver's result code so both branches compare the same value.
        val resultCode = resultCode

        when (intent.action) {
            ACAO_ENVIO -> {
                // resultCode RESULT_OK = o radio ACEITOU o envio (não é entrega).
                // Qualquer outro código = o envio falhou.
                if (resultCode == Activity.RESULT_OK) {
                    // "enviado" only means the radio took the message; a later delivery broadcast
                    // for the same attempt can add "entregue" or "falhou".
                    SosRelato.registrar(
                        appCtx, "sms", "enviado", null,
                        nome, telefone, "o radio aceitou; aguardando a operadora", tentativa,
                    )
                } else {
                    SosRelato.registrar(
                        appCtx, "sms", "falhou", null,
                        nome, telefone, motivoDaFalha(resultCode), tentativa,
                    )
                    // The reason is computed again here, so the log and the record show the same
                    // text.
                    Log.w(TAG, "SMS FALHOU: ${motivoDaFalha(resultCode)}")
                }
            }
            ACAO_ENTREGA -> {
                // Entrega confirmada de verdade pela operadora.
                if (resultCode == Activity.RESULT_OK) {
                    SosRelato.registrar(
                        appCtx, "sms", "entregue", null,
                        nome, telefone, "a operadora confirmou a entrega", tentativa,
                    )
                    Log.i(TAG, "SMS ENTREGUE de verdade")
                } else {
                    SosRelato.registrar(
                        appCtx, "sms", "falhou", null,
                        nome, telefone, "a operadora nao conseguiu entregar a mensagem", tentativa,
                    )
                }
            }
        }
    }
}
