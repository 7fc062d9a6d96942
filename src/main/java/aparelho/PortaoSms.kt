package aparelho

import android.content.Context
import telefonia.EstadoTelefonia
import telefonia.estadoTelefonia

/** O portao do SMS de socorro: chip pronto e permissao de envio, lidos da telefonia. */
object PortaoSms {
    fun lerPortao(ctx: Context): EstadoTelefonia = ctx.estadoTelefonia()
}
