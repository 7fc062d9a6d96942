/*
 * Runs a periodic update check as a coroutine worker: agendar enqueues one uniquely named periodic
 * request that needs a connected network, and WorkManager later calls doWork, which runs the body
 * on the IO dispatcher and hands back its Result. Scheduling failures are only logged, so callers
 * may call agendar at every start.
 */
package br.com.cymera.crianca.update

import android.content.Context
import android.util.Log
import androidx.lifecycle.CoroutineBody
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Checagem periódica de atualização: o corpo é a variante 2 de [CoroutineBody] (versão no servidor,
 * download, SHA-256, aviso e sessão do PackageInstaller), rodado fora da thread principal.
 */
class AtualizadorWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    @Suppress("UNCHECKED_CAST")
    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO, CoroutineBody(this, null, 2) as suspend CoroutineScope.() -> Result)

    companion object {
        private const val TAG = "Atualizador"
        // The unique name ties every agendar call to one schedule, so repeated calls never stack
        // requests.
        private const val NOME_TRABALHO = "gk_atualizador"

        /** Agenda a checagem a cada 12 h; KEEP deixa no lugar um agendamento que já existe. */
        @JvmStatic
        fun agendar(ctx: Context) {
            runCatching {
                val pedido = PeriodicWorkRequest.Builder(AtualizadorWorker::class.java, 12, TimeUnit.HOURS)
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                    ).build()
                WorkManager.getInstance(ctx.applicationContext).enqueueUniquePeriodicWork(
                    NOME_TRABALHO, ExistingPeriodicWorkPolicy.KEEP, pedido,
                )
            }.onFailure { Log.w(TAG, "nao consegui agendar a checagem de atualizacao: ${it.message}") }
        }
    }
}
