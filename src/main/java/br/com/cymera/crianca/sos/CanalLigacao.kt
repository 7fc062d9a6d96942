package br.com.cymera.crianca.sos

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.content.ContextCompat
import br.com.cymera.crianca.voz.VivaVoz
import prefs.AppPrefs
import telefonia.estadoTelefonia

/**
 * Ligação automática do SOS: liga, com o aparelho no viva-voz, para o PRIMEIRO
 * contato de emergência em cache.
 *
 * Tenta primeiro [TelecomManager.placeCall]; se não der, cai no `ACTION_CALL`.
 * Cada tentativa, com sucesso ou não, fica registrada no [SosRelato].
 */
object CanalLigacao {

    private const val TAG = "GkLigacao"

    /**
     * Disca JÁ para o primeiro contato em cache, se o aparelho tem tudo que ligar
     * exige (permissão de fazer chamadas + chip pronto). Devolve se a chamada FOI
     * COLOCADA.
     */
    @SuppressLint("MissingPermission")
    fun ligarAgora(ctx: Context, sosRef: String?, rotulo: String): Boolean {
        val app = ctx.applicationContext

        // O PRIMEIRO contato em cache; sem contato não há o que telefonar,
        // fica só o registro.
        val contato = ContatosSos.ler(app).firstOrNull()
            ?: run {
                SosRelato.registrar(
                    app, "ligacao", "sem_contato", sosRef,
                    detalhe = "$rotulo: nao ha contato de emergencia em cache no aparelho"
                )
                return false
            }

        val cfg = app.estadoTelefonia()

        // Checks run in the order contact, permission, chip. The first one missing decides the
        // single status recorded.
        if (!cfg.permissaoLigacao) {
            SosRelato.registrar(
                app, "ligacao", "sem_permissao", sosRef,
                contato.nome, contato.telefone,
                "$rotulo: a permissao de fazer chamadas (CALL_PHONE) esta negada",
                contatoId = contato.id
            )
            return false
        }
        if (!cfg.chipPronto) {
            SosRelato.registrar(
                app, "ligacao", "sem_chip", sosRef,
                contato.nome, contato.telefone,
                "$rotulo: ${cfg.motivoSemChip() ?: "sem chip pronto"}",
                contatoId = contato.id
            )
            return false
        }

        // fromParts encodes the number as the scheme-specific part, so characters such as '#' are
        // not read as a URI fragment.
        val uri = Uri.fromParts("tel", contato.telefone, null)
        // Pede o viva-voz antes de colocar a chamada.
        runCatching { VivaVoz.pedir(app) }

        // 1º caminho: a Telecom coloca a chamada.
        val viaTelecom = runCatching {
            // If the service is missing, this yields false and falls through to ACTION_CALL rather
            // than throwing.
            val tm = app.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                ?: return@runCatching false
            // A thrown SecurityException or other error is caught by runCatching and also leads to
            // the ACTION_CALL fallback.
            tm.placeCall(uri, null)
            true
        }.getOrElse { t ->
            Log.w(TAG, "placeCall falhou: ${t.message}"); false
        }
        // true means the call was placed, not that anyone answered.
        if (viaTelecom) {
            SosRelato.registrar(
                app, "ligacao", "enviado", sosRef,
                contato.nome, contato.telefone,
                "$rotulo: chamada colocada pelo aparelho com viva-voz (por Telecom)",
                contatoId = contato.id
            )
            return true
        }

        // 2º caminho: sem a Telecom, cai no ACTION_CALL pelo discador.
        val viaAcaoCall = runCatching {
            app.startActivity(
                Intent(Intent.ACTION_CALL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        }.getOrElse { t ->
            Log.w(TAG, "ACTION_CALL falhou: ${t.message}"); false
        }
        if (viaAcaoCall) {
            SosRelato.registrar(
                app, "ligacao", "enviado", sosRef,
                contato.nome, contato.telefone,
                "$rotulo: chamada colocada pelo aparelho com viva-voz (por discador)",
                contatoId = contato.id
            )
            return true
        }

        // Os DOIS falharam: a chamada não foi colocada, então o viva-voz
        // não fica pedido à toa.
        runCatching { VivaVoz.aoDesligar(app) }
        SosRelato.registrar(
            app, "ligacao", "falhou", sosRef,
            contato.nome, contato.telefone,
            "$rotulo: o aparelho recusou colocar a chamada",
            contatoId = contato.id
        )
        return false
    }

    /**
     * Liga para o PRIMEIRO contato, se a ligação automática está ligada nas
     * configurações (padrão ligado).
     */
    fun ligarParaOPrimeiro(ctx: Context, sosRef: String): Boolean {
        val app = ctx.applicationContext
        // A missing key counts as enabled.
        val permitido = AppPrefs(app).prefs.getBoolean("sos_ligacao_automatica", true)
        if (!permitido) {
            SosRelato.registrar(
                app, "ligacao", "desligado", sosRef,
                detalhe = "a ligacao automatica esta desligada nas configuracoes"
            )
            return false
        }
        return ligarAgora(app, sosRef, "panico")
    }

    /**
     * Falta a permissão de fazer chamadas (CALL_PHONE)? Se a checagem falhar,
     * trata como faltando.
     */
    fun precisaPedirPermissao(ctx: Context): Boolean {
        val temCall = runCatching {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED
        }.getOrElse { t -> Log.w("GkTelefonia", "check de telefonia falhou: ${t.message}"); false }
        return !temCall
    }
}
