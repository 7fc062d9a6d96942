/*
 * The tap reads the code from the activity's input and runs CoroutineBody's pairing variant on
 * Dispatchers.IO inside the activity's lifecycleScope. The result comes back on the main thread,
 * where the button, the input's error and the prefs behind pairingHelper are updated.
 */
package actions

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.CoroutineBody
import br.com.cymera.crianca.R
import br.com.cymera.crianca.ui.HomeActivity
import br.com.cymera.crianca.ui.PairingActivity
import api.ApiResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import prefs.AppPrefs
import texts.PermissionText

/**
 * O clique PAREAR da [PairingActivity] (kind 6, o único): manda o código ao servidor (`parear`,
 * variante 1 de [CoroutineBody]) fora da thread principal; com a resposta guarda o token do
 * aparelho e o nome da criança e abre a [HomeActivity]. Sem código, ou se o pareamento falha, a
 * tela fica com o aviso e nada é guardado.
 */
class ClickAction(kind: Int, @JvmField val activity: PairingActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        val a = activity
        // Surrounding spaces are trimmed, so a code made only of spaces counts as empty and no
        // request is sent.
        val codigo = a.codeInput.text.toString().trim()
        if (codigo.isEmpty()) {
            avisar(PermissionText.resolve(a, "parear_digite", R.string.parear_digite))
            return
        }
        // Disabled before launching so a second tap cannot start a parallel request. Only the
        // failure path re-enables it, because success finishes the activity.
        a.pairButton.isEnabled = false
        // lifecycleScope is cancelled when the activity is destroyed, so a reply arriving later is
        // never applied to its views.
        a.lifecycleScope.launch {
            @Suppress("UNCHECKED_CAST")
            val r = withContext(Dispatchers.IO, CoroutineBody(a, codigo, null) as suspend CoroutineScope.() -> ApiResponse)
            // A reply without a token is a failure. For example, HTTP 200 with ok true and no
            // device_token falls through to the else branch and shows parear_falhou.
            val token = r.json?.optString("device_token")?.trim()
            if (r.ok && !token.isNullOrEmpty()) {
                val nome = r.json?.optString("crianca_nome")?.trim()
                // A blank name is written as null, which removes any earlier crianca_nome instead
                // of keeping it.
                a.pairingHelper.prefs.edit()
                    .putString(AppPrefs.DEVICE_TOKEN, token)
                    .putString("crianca_nome", if (nome.isNullOrEmpty()) null else nome)
                    .apply()
                a.startActivity(Intent(a, HomeActivity::class.java))
                a.finish()
                return@launch
            }
            a.pairButton.isEnabled = true
            // -1: no network; a 4xx, or a 2xx saying ok:false: the server refused the code; anything
            // else: try again.
            avisar(
                when {
                    r.http == -1 -> PermissionText.resolve(a, "parear_sem_internet", R.string.parear_sem_internet)
                    r.http in 400..499 || (r.http in 200..299 && !r.ok) ->
                        PermissionText.resolve(a, "parear_invalido", R.string.parear_invalido)
                    else -> PermissionText.resolve(a, "parear_falhou", R.string.parear_falhou)
                },
            )
        }
    }

    private fun avisar(texto: String) {
        activity.codeInput.error = texto
        Toast.makeText(activity, texto, Toast.LENGTH_LONG).show()
    }
}
