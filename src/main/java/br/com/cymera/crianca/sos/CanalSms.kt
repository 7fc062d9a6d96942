package br.com.cymera.crianca.sos

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import aparelho.PortaoSms
import logging.Log2
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import prefs.AppPrefs

/**
 * Canal de SMS do SOS: envia pelo SmsManager do proprio aparelho e registra
 * cada tentativa no SosRelato.
 */
object CanalSms {

    private const val TAG = "GkSms"

    /**
     * Textos embutidos do SMS, com {tokens}. Valem quando o modelo salvo em
     * "sos_sms_modelo" falta ou nao traz o token esperado.
     */
    private const val MODELO_EMBUTIDO =
        "EMERGENCIA GUARDIAO: {nome} apertou o botao de panico as {hora}. {local} Ligue agora."
    private const val LOCAL_COM_EMBUTIDO = "Local: https://maps.google.com/?q={lat},{lng}"
    private const val LOCAL_SEM_EMBUTIDO = "Sem localizacao."

    /** Contador do requestCode dos PendingIntents. */
    private var sequencia = 0

    /**
     * SmsManager do sistema (API 31+) ou o padrao; nulo se o aparelho nao o
     * entregar.
     */
    private fun obterSmsManager(context: Context): SmsManager? =
        runCatching {
            // From API 31 the SmsManager is obtained as a system service. Older versions use
            // getDefault. Any throw is logged and turns into null.
            if (Build.VERSION.SDK_INT >= 31) context.getSystemService(SmsManager::class.java)
            else SmsManager.getDefault()
        }.onFailure { Log2.escrever("SmsManager indisponivel: ", it.message, TAG) }.getOrNull()

    /**
     * PendingIntent de um unico resultado (envio OU entrega) desta parte do SMS.
     */
    private fun pendente(
        context: Context,
        tentativa: String,
        nome: String?,
        telefone: String?,
        acao: String,
        parte: Int,
    ): PendingIntent {
        val intent = Intent(context, SmsResultadoReceiver::class.java)
            .setAction(acao)
            .putExtra("tentativa", tentativa)
            .putExtra("nome", nome)
            .putExtra("telefone", telefone)
            .putExtra("parte", parte)
        // The value is masked to 28 bits, so the requestCode is never negative and wraps to 0
        // after 0x0FFFFFFF. Each part's intent then gets its own PendingIntent. Intent extras do
        // not count when the system matches PendingIntents, so a repeated code with
        // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier PendingIntent.
        sequencia = (sequencia + 1) and 0x0FFFFFFF
        return PendingIntent.getBroadcast(
            context, sequencia, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Manda o SOS por SMS para todos os contatos da lista de emergencia que
     * estiver em cache neste aparelho.
     *
     * @param sosRef a referencia do disparo de origem, gravada em cada linha
     *   do relato.
     *
     * @return quantos SMS foram entregues ao radio.
     */
    fun disparar(ctx: Context, sosRef: String, location: Location?): Int {
        // The application context is used so that the PendingIntents and the relato writes never
        // hold an Activity.
        val context = ctx.applicationContext
        val portao = PortaoSms.lerPortao(context)
        val contatos = ContatosSos.ler(context)
        val momento = System.currentTimeMillis()

        // The gates run in a fixed order: contacts, then chip, then permission. Only the first one
        // that fails is recorded, each with its own status, and nothing is sent.
        if (contatos.isEmpty()) {
            SosRelato.registrar(
                context, "sms", "sem_contato", sosRef,
                detalhe = "nao ha contato de emergencia em cache no aparelho",
            )
            Log.w(TAG, "SMS nao saiu: lista de emergencia vazia no aparelho")
            return 0
        }
        if (!portao.chipPronto) {
            SosRelato.registrar(
                context, "sms", "sem_chip", sosRef,
                detalhe = portao.motivo() ?: "sem chip pronto",
            )
            Log2.escrever("SMS nao saiu: ", portao.motivo(), TAG)
            return 0
        }
        if (!portao.permissaoEnvio) {
            SosRelato.registrar(
                context, "sms", "sem_permissao", sosRef,
                detalhe = "a permissao de enviar mensagem (SEND_SMS) esta negada",
            )
            Log.w(TAG, "SMS nao saiu: permissao SEND_SMS negada")
            return 0
        }
        // A missing SmsManager is recorded as "falhou" rather than as a gate status.
        val smsManager = obterSmsManager(context) ?: run {
            SosRelato.registrar(
                context, "sms", "falhou", sosRef,
                detalhe = "o aparelho nao entregou o servico de SMS",
            )
            return 0
        }

        // The text is built once and shared by every contact, and all rows use the same momento.
        // montarTexto already strips accents.
        val texto = montarTexto(context, location, momento)
        var enviados = 0

        for (contato in contatos) {
            // Um id so para o envio E a entrega DESTE contato.
            val tentativa = SosRelato.novoId()
            // A throw for one contact is recorded and skipped, and the loop goes on to the next
            // contact.
            val falha = runCatching {
                // O texto sai inteiro: dividido em partes e mandado como multipart.
                val partes = smsManager.divideMessage(texto)
                val enviadas = ArrayList<PendingIntent>(partes.size)
                val entregues = ArrayList<PendingIntent>(partes.size)
                for (i in partes.indices) {
                    enviadas.add(
                        pendente(context, tentativa, contato.nome, contato.telefone,
                            "br.com.cymera.crianca.SMS_ENVIO", i)
                    )
                    entregues.add(
                        pendente(context, tentativa, contato.nome, contato.telefone,
                            "br.com.cymera.crianca.SMS_ENTREGA", i)
                    )
                }
                // A null service-center address means the default SMSC is used.
                smsManager.sendMultipartTextMessage(
                    contato.telefone, null, partes, enviadas, entregues,
                )
            }.exceptionOrNull()

            if (falha != null) {
                SosRelato.registrar(
                    context, "sms", "falhou", sosRef,
                    nome = contato.nome, telefone = contato.telefone,
                    detalhe = "o aparelho recusou o envio: " + (falha.message ?: falha.javaClass.simpleName),
                    tentativa = tentativa, contatoId = contato.id,
                )
                Log.w(TAG, "SMS para ${ContatosSos.mascarar(contato.telefone)} estourou", falha)
                continue
            }
            // This counts only SMS accepted by the radio. The send and delivery outcomes arrive
            // later in SmsResultadoReceiver, keyed by tentativa and parte.
            enviados++
            SosRelato.registrar(
                context, "sms", "enviado", sosRef,
                nome = contato.nome, telefone = contato.telefone,
                detalhe = "aguardando confirmacao da operadora",
                tentativa = tentativa, acusadoEm = momento, contatoId = contato.id,
            )
            Log.i(TAG, "SMS entregue ao radio para ${ContatosSos.mascarar(contato.telefone)}")
        }
        return enviados
    }

    /**
     * Manda um SMS para UM numero (E.164), com status no relato do SOS. O
     * texto e dividido em partes e todas usam a mesma tentativa.
     */
    fun enviarPara(
        ctx: Context,
        telefoneE164: String,
        nome: String,
        texto: String,
        sosRef: String?,
        rotulo: String,
        /** Id do contato na lista de emergencia; nulo nos envios avulsos, como o de teste. */
        contatoId: String? = null,
    ): Boolean {
        val context = ctx.applicationContext
        val portao = PortaoSms.lerPortao(context)
        // The chip is checked first, so when both the chip and the permission fail the status is
        // "sem_chip".
        if (!portao.chipPronto || !portao.permissaoEnvio) {
            val status = if (!portao.chipPronto) "sem_chip"
            else "sem_permissao"
            SosRelato.registrar(context, "sms", status, sosRef,
                nome = nome, telefone = telefoneE164,
                detalhe = "$rotulo: ${portao.motivo() ?: "canal indisponivel"}",
                contatoId = contatoId)
            Log.w(TAG, "SMS ($rotulo) nao saiu: ${portao.motivo()}")
            return false
        }
        val smsManager = obterSmsManager(context) ?: run {
            SosRelato.registrar(context, "sms", "falhou", sosRef,
                nome = nome, telefone = telefoneE164,
                detalhe = "$rotulo: o aparelho nao entregou o servico de SMS",
                contatoId = contatoId)
            return false
        }
        // UMA tentativa para a mensagem inteira: os PendingIntent das partes
        // se distinguem pelo requestCode, nao pelo id.
        val tentativa = SosRelato.novoId()
        // A throw from divideMessage, the send or the relato write all end as "falhou" with a
        // false result.
        val partesFalhas = runCatching {
            // Acento removido ANTES de dividir, para as partes ja sairem no
            // tamanho final.
            val partes = smsManager.divideMessage(semAcento(texto))
            val enviadas = ArrayList<PendingIntent>()
            val entregues = ArrayList<PendingIntent>()
            partes.indices.forEach { i ->
                enviadas.add(pendente(context, tentativa, nome, telefoneE164,
                    "br.com.cymera.crianca.SMS_ENVIO", i))
                entregues.add(pendente(context, tentativa, nome, telefoneE164,
                    "br.com.cymera.crianca.SMS_ENTREGA", i))
            }
            smsManager.sendMultipartTextMessage(
                telefoneE164, null, partes, enviadas, entregues,
            )
            SosRelato.registrar(context, "sms", "enviado", sosRef,
                nome = nome, telefone = telefoneE164,
                detalhe = "$rotulo — aguardando confirmacao da operadora",
                tentativa = tentativa, contatoId = contatoId)
            Log.i(TAG, "SMS ($rotulo) entregue ao radio para ${ContatosSos.mascarar(telefoneE164)}")
        }.exceptionOrNull()
        if (partesFalhas != null) {
            SosRelato.registrar(context, "sms", "falhou", sosRef,
                nome = nome, telefone = telefoneE164,
                detalhe = "$rotulo falhou: ${partesFalhas.message ?: partesFalhas.javaClass.simpleName}",
                tentativa = tentativa, contatoId = contatoId)
            return false
        }
        return true
    }

    /**
     * Manda o texto por SMS so para o primeiro contato de emergencia em cache.
     */
    fun enviarParaOPrimeiro(
        ctx: Context,
        texto: String,
        sosRef: String?,
        rotulo: String,
    ): Boolean {
        val context = ctx.applicationContext
        val contato = ContatosSos.ler(context).firstOrNull()
        if (contato == null) {
            SosRelato.registrar(context, "sms", "sem_contato",
                sosRef, detalhe = "$rotulo: nao ha contato de emergencia em cache no aparelho")
            return false
        }
        // Going through enviarPara means the chip and permission gates apply, and the contact id
        // reaches the relato.
        return enviarPara(context, contato.telefone, contato.nome, texto, sosRef, rotulo, contato.id)
    }

    /**
     * Manda o texto por SMS para TODOS os contatos de emergencia em cache e
     * devolve quantos foram entregues ao radio.
     */
    fun enviarParaTodos(
        ctx: Context,
        texto: String,
        sosRef: String?,
        rotulo: String,
    ): Int {
        val context = ctx.applicationContext
        val contatos = ContatosSos.ler(context)
        if (contatos.isEmpty()) {
            SosRelato.registrar(context, "sms", "sem_contato",
                sosRef, detalhe = "$rotulo: nao ha contato de emergencia em cache no aparelho")
            return 0
        }
        var enviados = 0
        // Each contact gets its own gate check and tentativa. The count includes only the sends
        // that returned true.
        for (contato in contatos) {
            if (enviarPara(context, contato.telefone, contato.nome, texto, sosRef, rotulo,
                    contatoId = contato.id)
            ) enviados++
        }
        return enviados
    }

    /**
     * Manda um SMS de TESTE para um numero, sem referencia de SOS nem contato.
     * Devolve se o radio aceitou.
     */
    fun enviarTeste(
        ctx: Context,
        telefoneE164: String,
        nome: String,
        texto: String,
    ): Boolean = enviarPara(ctx, telefoneE164, nome, texto, sosRef = null, rotulo = "TESTE")

    /** Hora no formato HH:mm. */
    fun hora(momento: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("HH:mm", Locale.US).format(Date(momento))

    /**
     * Primeiro nome da crianca salvo no aparelho, sem acento; "Sua crianca"
     * se nao houver.
     */
    fun nomeCurto(ctx: Context): String {
        // A missing name or a failed preference read falls back to "Sua crianca". Only the first
        // space-separated word is kept, so " Ana Maria " becomes "Ana".
        val nome = runCatching {
            AppPrefs(ctx.applicationContext).prefs.getString("crianca_nome", null)
        }.getOrNull()?.trim()?.split(" ")?.firstOrNull().orEmpty()
        return semAcento(nome.ifBlank { "Sua crianca" })
    }

    /**
     * Monta o texto do SOS a partir do modelo salvo em "sos_sms_modelo"
     * (tokens {nome}, {hora} e {local}) ou dos textos embutidos.
     */
    fun montarTexto(ctx: Context, location: Location?, momento: Long): String {
        val context = ctx.applicationContext
        val primeiroNome = runCatching {
            AppPrefs(context).prefs.getString("crianca_nome", null)
        }.getOrNull()?.trim()?.split(" ")?.firstOrNull().orEmpty()
        val nome = semAcento(primeiroNome.ifBlank { "Sua crianca" })
        // Locale.US keeps the digits ASCII. The hour uses the device's default time zone.
        val horaTexto = SimpleDateFormat("HH:mm", Locale.US).format(Date(momento))
        val modeloSalvo = runCatching {
            // Malformed JSON is treated the same as no saved template.
            AppPrefs(context).prefs.getString("sos_sms_modelo", null)?.let { JSONObject(it) }
        }.getOrNull()
        // optString returns "" for a missing key. A saved value is used only if it contains its
        // check token, so "" falls back to the embedded text. For local_com only {lat} is checked.
        val modelo = modeloSalvo?.optString("modelo")?.takeIf { it.contains("{nome}") }
            ?: MODELO_EMBUTIDO
        val localCom = modeloSalvo?.optString("local_com")?.takeIf { it.contains("{lat}") }
            ?: LOCAL_COM_EMBUTIDO
        val localSem = modeloSalvo?.optString("local_sem")?.takeIf { it.isNotBlank() }
            ?: LOCAL_SEM_EMBUTIDO
        // Five decimals with Locale.US always use a dot, for example -23.55052, so the map link
        // stays valid.
        val local = if (location != null) {
            localCom
                .replace("{lat}", String.format(Locale.US, "%.5f", location.latitude))
                .replace("{lng}", String.format(Locale.US, "%.5f", location.longitude))
        } else {
            localSem
        }
        // Accents are stripped over the whole result, so non-ASCII text in a saved template is
        // also removed.
        return semAcento(
            modelo.replace("{nome}", nome).replace("{hora}", horaTexto).replace("{local}", local)
        )
    }

    /**
     * Tira os acentos e deixa so ASCII imprimivel e quebra de linha; o NBSP
     * vira espaco.
     */
    fun semAcento(s: String): String = buildString {
        // NFD splits "ã" into "a" plus a combining mark, which is then dropped, so "São" becomes
        // "Sao". Other characters outside ASCII, such as emoji or tabs, disappear entirely.
        val normalizado = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        // NBSP is replaced before the filter; otherwise it would be dropped rather than kept as a
        // space.
        for (c in normalizado.replace('\u00A0', ' ')) if (c in ' '..'~' || c == '\n') append(c)
    }

    /**
     * O trecho do local com os textos embutidos: o link do mapa com a posicao,
     * ou o aviso sem localizacao quando nao ha posicao.
     */
    fun trechoLocal(location: Location?): String {
        return location?.let {
            // This always uses the embedded text and ignores the saved "local_com" and
            // "local_sem".
            LOCAL_COM_EMBUTIDO
                .replace("{lat}", String.format(Locale.US, "%.5f", it.latitude))
                .replace("{lng}", String.format(Locale.US, "%.5f", it.longitude))
        } ?: LOCAL_SEM_EMBUTIDO
    }
}
