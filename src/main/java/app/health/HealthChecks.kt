package app.health

/** O estado das permissoes, acessos e do chip que o relatorio de saude coleta e envia. */
data class HealthChecks(
    val loc_fine: Boolean,
    val loc_background: Boolean,
    val notificacoes: Boolean,
    val bateria_isenta: Boolean,
    val auto_revoke_isento: Boolean,
    val servico_vivo: Boolean,
    val dados_2o_plano: Boolean,
    val admin_dispositivo: Boolean,
    val acessibilidade: Boolean,
    val overlay: Boolean,
    val uso_apps: Boolean,
    val fabricante: String,
    val sdk: Int,
    val sim: SimStatus,
    val contatos_cache: Int,
    val ligacao_ligada: Boolean,
    val atender_auto: Boolean,
) {
    /** Uma linha com todos os valores: dois snapshots iguais = nada mudou desde o ultimo envio. */
    fun snapshot(): String = toString()
}
