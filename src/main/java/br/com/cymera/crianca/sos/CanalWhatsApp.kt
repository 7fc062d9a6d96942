package br.com.cymera.crianca.sos

import android.content.Context
import android.content.Intent
import android.net.Uri
import logging.Log2
import java.util.regex.Pattern

/**
 * Canal de fallback do SOS por WhatsApp: abre a conversa com o contato de
 * emergencia e o texto JA PREENCHIDO. O envio ainda depende de um toque na
 * tela.
 */
object CanalWhatsApp {

    private const val TAG = "GkWhats"

    /**
     * Abre a conversa do WhatsApp preenchida e registra o resultado no relato.
     *
     * Sem contato informado, usa o primeiro da lista em cache; se nao houver
     * nenhum, o status e "sem_contato" e nao "falhou".
     */
    fun abrirConversa(
        ctx: Context,
        sosRef: String?,
        contato: ContatosSos.Contato?,
        texto: String,
    ): Boolean {
        val context = ctx.applicationContext
        // An explicitly given contact takes priority over the first contact in the cache.
        val alvo = contato ?: ContatosSos.ler(context).firstOrNull()

        if (alvo == null) {
            SosRelato.registrar(
                context, "whatsapp", "sem_contato", sosRef,
                detalhe = "nao ha contato de emergencia em cache no aparelho",
            )
            return false
        }

        // wa.me accepts digits only, so "+55 (11) 98765-4321" becomes "5511987654321".
        val numero = Pattern.compile("[^0-9]").matcher(alvo.telefone).replaceAll("")
        // Uri.encode percent-encodes the text, so spaces and line breaks survive inside the query.
        val link = Uri.parse("https://wa.me/$numero?text=${Uri.encode(texto)}")

        val deuCerto = runCatching {
            // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity. A launch that
            // throws becomes a failure.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
            .onFailure { Log2.escrever("nao consegui abrir o WhatsApp: ", it.message, TAG) }
            .isSuccess

        // Success only means the screen opened. That is why the status is "aberto" and never
        // "enviado".
        SosRelato.registrar(
            context, "whatsapp",
            if (deuCerto) "aberto" else "falhou",
            sosRef,
            nome = alvo.nome,
            telefone = alvo.telefone,
            detalhe = if (deuCerto)
                "conversa aberta na tela — AINDA DEPENDE DE UM TOQUE HUMANO em enviar"
            else "o WhatsApp nao esta instalado ou recusou abrir",
        )
        return deuCerto
    }
}
