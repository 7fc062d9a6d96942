/*
 * Posts the guardian's notifications, with one channel and one fixed id for each kind of notice.
 * recadoNovo, posicao, sos and tudoBem only choose the texts, channel, vibration, priority and
 * colour, and pass them to mostrar. mostrar creates the channels again, stops without the
 * notification permission, and turns any exception into a log line, so callers never see a
 * failure. Each kind reuses one id, so a new notice replaces the old one; posicao and tudoBem
 * share NOTIF_POSICAO, so each replaces the other. limparSos removes the SOS notice by its id.
 */
package br.com.cymera.crianca.responsavel

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import br.com.cymera.crianca.R

/**
 * Avisos do lado responsável: um canal por tipo de aviso (vigia, recado,
 * posição e SOS), cada um com seu id de notificação.
 */
object AvisosResp {

    private const val TAG = "GkAvisosResp"

    /**
     * Once Android has created a channel with a given id, it keeps the importance, vibration and
     * sound first given, so changing these values here does not change a channel that already
     * exists.
     */
    const val CANAL_VIGIA = "gk_resp_vigia"
    const val CANAL_RECADO = "gk_resp_recado"
    const val CANAL_POSICAO = "gk_resp_posicao"
    /** Único canal que ignora o Não Perturbe. */
    const val CANAL_SOS = "gk_resp_sos"
    /**
     * These ids are also the PendingIntent request codes, and the full-screen intent adds 100: for
     * SOS that is 4404, which stays apart from 4301 to 4304.
     */
    const val NOTIF_VIGIA = 4301
    const val NOTIF_RECADO = 4302
    const val NOTIF_POSICAO = 4303
    const val NOTIF_SOS = 4304

    /**
     * Pattern values are milliseconds, alternating pause and vibration from a 0 ms delay: 250 on,
     * 150 off, 250 on.
     */
    private val VIBRA_RECADO = longArrayOf(0, 250, 150, 250)

    /**
     * Three 700 ms vibrations with 300 ms pauses between them.
     */
    private val VIBRA_SOS = longArrayOf(0, 700, 300, 700, 300, 700)

    /**
     * NotificationChannel needs API 26 or newer. Creating an id that already exists keeps the
     * user's own channel settings, so calling this again on every notice is harmless. The return
     * inside runCatching leaves the whole function.
     */
    fun garantirCanais(ctx: Context) {
        runCatching {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CANAL_VIGIA,
                    ctx.getString(R.string.resp_notif_canal_vigia),
                    NotificationManager.IMPORTANCE_LOW)
                    .apply { setShowBadge(false) })
            nm.createNotificationChannel(
                NotificationChannel(CANAL_RECADO,
                    ctx.getString(R.string.resp_notif_canal_recado),
                    NotificationManager.IMPORTANCE_HIGH)
                    .apply { enableVibration(true); vibrationPattern = VIBRA_RECADO })
            nm.createNotificationChannel(
                NotificationChannel(CANAL_POSICAO,
                    ctx.getString(R.string.resp_notif_canal_posicao),
                    NotificationManager.IMPORTANCE_DEFAULT))
            nm.createNotificationChannel(
                NotificationChannel(CANAL_SOS,
                    ctx.getString(R.string.resp_notif_canal_sos),
                    NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        enableVibration(true); vibrationPattern = VIBRA_SOS
                        // sem som: o SOS só vibra
                        setSound(null, null)
                        // This is the one channel set to pass through Do Not Disturb.
                        setBypassDnd(true)
                    })
        }.onFailure { Log.w(TAG, "nao consegui criar canais: ${it.message}") }
    }

    /**
     * NEW_TASK lets the intent start from a context that is not an activity. addFlags changes the
     * caller's Intent itself. FLAG_UPDATE_CURRENT puts the new extras into an existing
     * PendingIntent that has the same request code, and FLAG_IMMUTABLE keeps the intent from being
     * changed afterwards.
     */
    private fun pendente(ctx: Context, destino: Intent, id: Int): PendingIntent =
        PendingIntent.getActivity(
            ctx, id, destino.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Before API 33 there is no runtime notification permission, so the answer is always true.
     */
    fun podeNotificar(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun mostrar(
        ctx: Context, canal: String, id: Int,
        titulo: String, texto: String, destino: Intent,
        vibra: LongArray?, prioridade: Int,
        cor: Int? = null, ouvido: Boolean = false, emCurso: Boolean = false,
    ) {
        // The channels are ensured first, so the builder's channel id always names a channel that
        // exists.
        garantirCanais(ctx)
        if (!podeNotificar(ctx)) { Log.w(TAG, "sem permissao de notificar: $titulo"); return }
        runCatching {
            val n = NotificationCompat.Builder(ctx, canal)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setContentTitle(titulo)
                .setContentText(texto)
                // Texto que não cabe numa linha aparece inteiro ao expandir.
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setPriority(prioridade)
                .setAutoCancel(!emCurso)
                .setOngoing(emCurso)
                .setContentIntent(pendente(ctx, destino, id))

            vibra?.let { n.setVibrate(it) }
            cor?.let { n.setColor(it) }
            // The full-screen intent uses id + 100 as its request code, so it does not overwrite
            // the PendingIntent used when the notice is tapped.
            if (ouvido) {
                n.setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setFullScreenIntent(pendente(ctx, destino, id + 100), true)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.w(TAG, "sem POST_NOTIFICATIONS: aviso ${id} nao mostrado")
            } else {
                // notify with an id that is already showing replaces that notification instead of
                // adding a second one.
                NotificationManagerCompat.from(ctx).notify(id, n.build())
            }
        }.onFailure { Log.w(TAG, "notify falhou: ${it.message}") }
    }

    /** Recado novo do filho; o corpo leva o preview quando houver. */
    fun recadoNovo(ctx: Context, nome: String?, preview: String?, destino: Intent) =
        mostrar(ctx, CANAL_RECADO, NOTIF_RECADO,
            if (nome.isNullOrBlank()) ctx.getString(R.string.resp_notif_recado_titulo)
            else ctx.getString(R.string.resp_notif_recado_de, nome),
            if (preview.isNullOrBlank()) ctx.getString(R.string.resp_notif_recado_corpo) else preview,
            destino, VIBRA_RECADO, NotificationCompat.PRIORITY_HIGH)

    /** Nova posição do filho. */
    fun posicao(ctx: Context, nome: String, destino: Intent) =
        mostrar(ctx, CANAL_POSICAO, NOTIF_POSICAO,
            ctx.getString(R.string.resp_notif_posicao_titulo, nome),
            ctx.getString(R.string.resp_notif_posicao_corpo),
            destino, VIBRA_RECADO, NotificationCompat.PRIORITY_HIGH)

    /** SOS do filho: alarme em tela cheia. */
    fun sos(ctx: Context, nome: String, destino: Intent) =
        mostrar(ctx, CANAL_SOS, NOTIF_SOS,
            ctx.getString(R.string.resp_notif_sos_titulo, nome),
            ctx.getString(R.string.resp_notif_sos_corpo),
            destino, VIBRA_SOS, NotificationCompat.PRIORITY_MAX,
            cor = 0xFFD93A3A.toInt(),
            ouvido = true)

    /** Aviso de que está tudo bem com o filho. */
    fun tudoBem(ctx: Context, nome: String, destino: Intent) =
        mostrar(ctx, CANAL_POSICAO, NOTIF_POSICAO,
            ctx.getString(R.string.resp_notif_bem_titulo, nome),
            ctx.getString(R.string.resp_notif_bem_corpo),
            destino, VIBRA_RECADO, NotificationCompat.PRIORITY_HIGH,
            cor = 0xFF00843A.toInt())

    /**
     * Cancels only the SOS id, and any failure is dropped without a log line.
     */
    fun limparSos(ctx: Context) {
        runCatching {
            NotificationManagerCompat.from(ctx).cancel(NOTIF_SOS)
        }
    }
}
