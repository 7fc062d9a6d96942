/*
 * Takes a one-shot snapshot of SIM and telephony permissions. estadoTelefonia reads
 * TelephonyManager and the permission checks, wrapping every read so a failure becomes a default.
 * The data class then turns the SIM state and SEND_SMS grant into readable reasons. motivo reports
 * the chip problem first and only then the missing permission, so a locked chip with SEND_SMS
 * denied yields the chip text.
 */
package telefonia

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * O que o aparelho oferece agora para o socorro por telefone: o chip e as permissoes de SMS e de
 * ligacao. E o unico leitor da telefonia: o SMS, a ligacao e o relatorio de saude leem daqui.
 */
data class EstadoTelefonia(
    /** Ha um chip no aparelho (pronto ou nao). */
    val simPresente: Boolean,
    /** O chip esta pronto para usar a rede da operadora. */
    val chipPronto: Boolean,
    /** Estado do chip, em TelephonyManager.SIM_STATE_*. */
    val estadoChip: Int,
    val operadora: String,
    /** Permissao SEND_SMS. */
    val permissaoEnvio: Boolean,
    /** Permissao RECEIVE_SMS. */
    val permissaoReceber: Boolean,
    /** Permissao CALL_PHONE. */
    val permissaoLigacao: Boolean,
    /** Permissao ANSWER_PHONE_CALLS: o app pode atender sozinho. */
    val permissaoAtender: Boolean,
    /** O aparelho faz chamadas de voz. */
    val vozSuportada: Boolean,
    /** Numero do chip, quando o aparelho o informa; "" quando nao. */
    val telefoneChip: String,
) {
    /** Por que o chip nao serve agora; null quando ele esta pronto. */
    fun motivoSemChip(): String? = if (chipPronto) null else when (estadoChip) {
        // The when runs only with chipPronto false, so READY never reaches it. Unlisted states
        // such as UNKNOWN fall to the generic text carrying the raw state number.
        TelephonyManager.SIM_STATE_ABSENT -> "nao ha chip no aparelho"
        TelephonyManager.SIM_STATE_PIN_REQUIRED, TelephonyManager.SIM_STATE_PUK_REQUIRED ->
            "o chip esta bloqueado por PIN/PUK"
        TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "o chip esta bloqueado pela operadora"
        TelephonyManager.SIM_STATE_NOT_READY -> "o chip ainda nao esta pronto"
        TelephonyManager.SIM_STATE_PERM_DISABLED -> "o chip foi desativado"
        TelephonyManager.SIM_STATE_CARD_IO_ERROR -> "o aparelho nao consegue ler o chip"
        else -> "o chip nao esta pronto (estado $estadoChip)"
    }

    /** Por que o SMS nao sai agora (chip ou permissao); null quando pode sair. */
    fun motivo(): String? = motivoSemChip()
        ?: if (!permissaoEnvio) "a permissao de enviar mensagem (SEND_SMS) esta negada" else null
}

/** Le o estado da telefonia deste aparelho; o que nao der para ler conta como ausente. */
@SuppressLint("MissingPermission", "HardwareIds")
fun Context.estadoTelefonia(): EstadoTelefonia {
    val ctx = applicationContext
    // Any exception from the permission check counts as not granted.
    fun tem(permissao: String) = runCatching {
        ContextCompat.checkSelfPermission(ctx, permissao) == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)
    // Without the service tm stays null, every tm?. read yields null, and the fields fall back to
    // UNKNOWN, empty text or false.
    val tm = runCatching { ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager }.getOrNull()
    val estado = runCatching { tm?.simState }.getOrNull() ?: TelephonyManager.SIM_STATE_UNKNOWN
    // The line number is read only with READ_PHONE_NUMBERS or READ_PHONE_STATE; otherwise, and
    // when the device reports none, it is empty.
    val telefone = if (tem(Manifest.permission.READ_PHONE_NUMBERS) || tem(Manifest.permission.READ_PHONE_STATE)) {
        @Suppress("DEPRECATION")
        runCatching { tm?.line1Number }.getOrNull().orEmpty()
    } else ""
    // UNKNOWN counts as no SIM, so an unreadable state reports simPresente false. PIN_REQUIRED
    // gives simPresente true but chipPronto false, since only READY counts as ready.
    return EstadoTelefonia(
        simPresente = estado != TelephonyManager.SIM_STATE_ABSENT && estado != TelephonyManager.SIM_STATE_UNKNOWN,
        chipPronto = estado == TelephonyManager.SIM_STATE_READY,
        estadoChip = estado,
        operadora = runCatching { tm?.simOperatorName }.getOrNull().orEmpty(),
        permissaoEnvio = tem(Manifest.permission.SEND_SMS),
        permissaoReceber = tem(Manifest.permission.RECEIVE_SMS),
        permissaoLigacao = tem(Manifest.permission.CALL_PHONE),
        permissaoAtender = tem(Manifest.permission.ANSWER_PHONE_CALLS),
        vozSuportada = runCatching { tm?.isVoiceCapable }.getOrNull() ?: false,
        telefoneChip = telefone,
    )
}
