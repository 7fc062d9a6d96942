package app.health

/** Os sinais do chip no relatorio de saude, com os nomes de campo que vao ao servidor. */
data class SimStatus(
    val sim_presente: Boolean,
    val operadora: String,
    val chip_pronto: Boolean,
    val sms_permitido: Boolean,
    val sms_receber: Boolean,
    val ligacao_permitida: Boolean,
    val atender_suportado: Boolean,
    val voz_suportada: Boolean,
    val telefone_chip: String,
)
