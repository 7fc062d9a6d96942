package app.health

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import br.com.cymera.crianca.block.BlockAccessibilityService
import br.com.cymera.crianca.block.GuardiaoDeviceAdminReceiver
import br.com.cymera.crianca.location.LocationForegroundService
import br.com.cymera.crianca.sos.ContatosSos
import br.com.cymera.crianca.sos.SosRelato
import br.com.cymera.crianca.usage.AppUsageWorker
import api.ApiClient
import prefs.AppPrefs
import org.json.JSONException
import org.json.JSONObject
import api.VersionApi

/**
 * Reporta o status de permissoes/acessos do aparelho ao servidor (endpoint "saude").
 *
 * [sendSelfCheck] coleta o estado a cada chamada, mas so faz o POST quando forcado,
 * quando ha relatos de SOS pendentes, quando o snapshot mudou desde o ultimo envio
 * ou quando ja passou [MIN_INTERVAL_MS] desde o ultimo envio bem-sucedido.
 */
object HealthReporter {

    private const val TAG = "GkSaude"

    /** Ultimo envio de saude bem-sucedido (elapsedRealtime) — anti-spam. */
    @Volatile private var lastSentAt = 0L
    /** Snapshot do ultimo envio; so reenvia se mudar. */
    @Volatile private var lastChecks = ""
    /** Intervalo minimo entre envios (anti-spam). */
    private const val MIN_INTERVAL_MS = 60_000L

    /** Reporta a versao e, em seguida, forca o envio do status de saude. */
    fun reportStartup(ctx: Context) {
        // Uses the application context so the reporter holds no Activity, including during the
        // blocking network calls that follow.
        val appCtx = ctx.applicationContext
        // Versao primeiro; uma falha aqui so e logada.
        runCatching { VersionApi.report(appCtx) }.exceptionOrNull()?.let {
            Log.w(TAG, "reporte de versao falhou: ${it.message}")
        }
        // …e o baseline de permissoes (pode depender da rede).
        sendSelfCheck(appCtx, force = true)
    }

    /** Coleta o estado atual de todas as permissoes/acessos/chips sensoriais em um [HealthChecks]. */
    fun collectStatus(context: Context): HealthChecks {
        val ctx = context.applicationContext

        // --- Permissoes de localizacao (gate basico) ---
        val locFine = hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        // Below API 29 there is no separate background-location permission, so it is reported as
        // granted.
        val locBackground = if (Build.VERSION.SDK_INT >= 29) {
            hasPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else true

        // --- Notificacoes ---
        val notifOn = runCatched { NotificationManagerCompat.from(ctx).areNotificationsEnabled() } ?: false

        // --- Bateria isenta de otimizacao (crianca) ---
        val bateriaOk = runCatched {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        } ?: false
        // --- Auto-revoke (Android 11+): isento = o SO nao revoga as permissoes
        // do app por falta de uso. Abaixo do Android 11 conta como isento.
        val autoRevoke = if (Build.VERSION.SDK_INT >= 30) {
            try {
                ctx.packageManager.isAutoRevokeWhitelisted
            } catch (e: Throwable) {
                Log.w(TAG, "auto_revoke ilegivel: ${e.message}")
                // An unreadable value is reported as not exempt.
                false
            }
        } else true

        // --- Servico de localizacao em execucao ---
        val servicoVivo = runCatched { LocationForegroundService.vivo } ?: false

        // --- Dados em 2o plano liberados (sem restricao do SO) ---
        // RESTRICT_BACKGROUND_STATUS_ENABLED (3) = o SO restringe os dados em 2o plano do app.
        val dadosLiberados = runCatched {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.restrictBackgroundStatus != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        } ?: false

        // --- Admin do dispositivo ---
        val adminActive = runCatched {
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.isAdminActive(GuardiaoDeviceAdminReceiver.componentName(ctx))
        } ?: false
        // --- Acessibilidade (bloqueio de tela) ---
        val acessibilidadeOn = runCatched {
            val cn = ComponentName(ctx, BlockAccessibilityService::class.java)
            val flat = Settings.Secure.getString(
                ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: ""
            // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of flattened component
            // names. Both the full and short forms are accepted, case-insensitively. A null
            // setting becomes "" and counts as off.
            flat.isNotBlank() && flat.split(":").any {
                it.equals(cn.flattenToString(), ignoreCase = true) ||
                    it.equals(cn.flattenToShortString(), ignoreCase = true)
            }
        } ?: false

        // --- Sobreposicao a outros apps (bloqueio de tela) ---
        val overlayOn = runCatched { Settings.canDrawOverlays(ctx) } ?: false
        // --- Acesso de uso (rastreio de apps) ---
        val usoOn = runCatched { AppUsageWorker.temAcessoDeUso(ctx) } ?: false

        // --- Contexto do aparelho: fabricante e SDK ---
        val fabricante = runCatched { (Build.MANUFACTURER ?: "").lowercase() }
            ?.takeIf { it.isNotBlank() } ?: "desconhecido"
        val sdk = Build.VERSION.SDK_INT

        // --- Sinais do chip ---
        val sim = runCatched { SimStatusReader.simStatus(ctx) }
            ?: SimStatus(false, "", false, false, false, false, false, false, "")
        // --- SOS por ligacao: contatos em cache + interruptor ligado ---
        val contatosCache = runCatched { ContatosSos.quantidade(ctx) } ?: 0
        // An unset preference counts as on. It reads as false only if reading the preference
        // throws.
        val ligacaoLig = runCatched { AppPrefs(ctx).prefs.getBoolean("sos_ligacao_automatica", true) } ?: false
        // --- Atendimento automatico por voz: os dois sinais do chip + interruptor ligado ---
        val atenderAuto = runCatched {
            // Reads the chip status again on its own, so a failure here only turns this flag off.
            val f = SimStatusReader.simStatus(ctx)
            (f.atender_suportado && f.voz_suportada) &&
                AppPrefs(ctx).prefs.getBoolean("voz_atender_automatico", true)
        } ?: false

        return HealthChecks(
            loc_fine = locFine,
            loc_background = locBackground,
            notificacoes = notifOn,
            bateria_isenta = bateriaOk,
            auto_revoke_isento = autoRevoke,
            servico_vivo = servicoVivo,
            dados_2o_plano = dadosLiberados,
            admin_dispositivo = adminActive,
            acessibilidade = acessibilidadeOn,
            overlay = overlayOn,
            uso_apps = usoOn,
            fabricante = fabricante,
            sdk = sdk,
            sim = sim,
            contatos_cache = contatosCache,
            ligacao_ligada = ligacaoLig,
            atender_auto = atenderAuto,
        )
    }

    /** Permissao de runtime concedida? (0=PERMISSION_GRANTED). Tolerante a falha. */
    fun hasPermission(ctx: Context, perm: String): Boolean =
        runCatched {
            // Any failure while checking counts as not granted.
            ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
        } ?: false

    /** Roda uma checagem; se ela falhar, loga e devolve null. */
    private inline fun <T> runCatched(block: () -> T): T? =
        try {
            block()
        } catch (e: Throwable) {
            Log.w(TAG, "check falhou: ${e.message}")
            null
        }

    /**
     * Envia o autodiagnostico se houver token. Com [force]=true envia sempre; senao so
     * envia se houver relato de SOS pendente, se o snapshot mudou desde o ultimo envio
     * ou se ja passou [MIN_INTERVAL_MS]. Qualquer falha e apenas logada e devolve false.
     */
    fun sendSelfCheck(ctx: Context, force: Boolean): Boolean {
        try {
            val appCtx = ctx.applicationContext
            val prefs = AppPrefs(appCtx)
            // Without a token, nothing is collected or sent.
            val token = prefs.deviceToken() ?: return false
            val checks = collectStatus(appCtx)
            val snapshot = checks.snapshot()
            // elapsedRealtime is monotonic and ignores wall-clock changes, so the throttle cannot
            // be skewed by the user changing the time.
            val nowMs = SystemClock.elapsedRealtime()
            // Relatos de SOS pendentes sempre forcam o envio, mesmo dentro do throttle.
            val sosRelatos = SosRelato.pendentes(appCtx)
            val mudou = snapshot != lastChecks
            // Sends when any of these holds: forced, SOS reports pending, snapshot changed, or at
            // least MIN_INTERVAL_MS elapsed. For example, lastSentAt=100000 and nowMs=130000 give
            // 30000 < 60000, so an unchanged snapshot with no reports is skipped.
            if (!force && sosRelatos.length() == 0 && !mudou && nowMs - lastSentAt < MIN_INTERVAL_MS) {
                // nada mudou e ja reportamos ha pouco: pula.
                return false
            }
            val response = ApiClient.post(
                "saude",
                buildPayload(token, checks, sosRelatos),
            )
            if (response.code in 200..299) {
                // lastSentAt and lastChecks advance only on a 2xx response, so a failed POST
                // leaves the throttle open and the next call retries.
                lastSentAt = nowMs
                lastChecks = snapshot
                // o servidor gravou os relatos: confirma so esses IDs.
                if (sosRelatos.length() > 0) SosRelato.confirmarEnvio(appCtx, SosRelato.idsDe(sosRelatos))
                // A resposta traz os contatos de SOS; uma falha ao aplica-los e ignorada.
                runCatching { ContatosSos.aplicarResposta(appCtx, response.body) }
            }
            Log.i(TAG, "saude http=${response.code} checks=$snapshot relatos=${sosRelatos.length()}")
            return response.isOk()
        } catch (e: Throwable) {
            Log.w(TAG, "autodiagnostico falhou: ${e.message}")
        }
        return false
    }

    /** Monta o corpo do POST de saude. */
    @Throws(JSONException::class)
    fun buildPayload(
        token: String,
        c: HealthChecks,
        sosRelatos: org.json.JSONArray?,
    ): JSONObject {
        val tel = JSONObject()
            .put("loc_fine", c.loc_fine)
            .put("loc_background", c.loc_background)
            .put("notificacoes", c.notificacoes)
            .put("bateria_isenta", c.bateria_isenta)
            .put("auto_revoke_isento", c.auto_revoke_isento)
            .put("servico_vivo", c.servico_vivo)
            .put("dados_2o_plano", c.dados_2o_plano)
            .put("admin_dispositivo", c.admin_dispositivo)
            .put("acessibilidade", c.acessibilidade)
            .put("overlay", c.overlay)
            .put("uso_apps", c.uso_apps)
            .put("fabricante", c.fabricante)
            .put("sdk", c.sdk)
            .put("sim_presente", c.sim.sim_presente)
            .put("operadora", c.sim.operadora)
            .put("sms_permitido", c.sim.sms_permitido)
            .put("ligacao_permitida", c.sim.ligacao_permitida)
            .put("ligacao_ligada", c.ligacao_ligada)
            .put("contatos_cache", c.contatos_cache)
            .put("atender_auto", c.atender_auto)
            .put("sms_receber", c.sim.sms_receber)
            .put("telefone_chip", c.sim.telefone_chip)
        // Relatos de SOS pendentes, so quando houver algum.
        if (sosRelatos != null && sosRelatos.length() > 0) {
            // The key is omitted entirely when there are no reports.
            tel.put("sos_tentativas", sosRelatos)
        }
        return JSONObject()
            .put("device_token", token)
            .put("app_version_code", 8)
            .put("app_version_name", "0.8.0")
            .put("checks", tel)
    }
}
