package app.health

import android.content.Context
import telefonia.estadoTelefonia

/** Os sinais do chip que o relatorio de saude manda, lidos da telefonia. */
object SimStatusReader {
    fun simStatus(ctx: Context): SimStatus {
        val t = ctx.estadoTelefonia()
        return SimStatus(
            sim_presente = t.simPresente,
            operadora = t.operadora,
            chip_pronto = t.chipPronto,
            sms_permitido = t.permissaoEnvio,
            sms_receber = t.permissaoReceber,
            ligacao_permitida = t.permissaoLigacao,
            atender_suportado = t.permissaoAtender,
            voz_suportada = t.vozSuportada,
            telefone_chip = t.telefoneChip,
        )
    }
}
