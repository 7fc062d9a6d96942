/*
 * Maps each failed health check to its string resources and HomeAction code. pendentes walks a
 * HealthChecks snapshot and returns one item per failed check, in a fixed order, for the home
 * screen list.
 */
package saude

import app.health.HealthChecks
import br.com.cymera.crianca.R

/**
 * Um item da lista de saúde da tela inicial: algo que o [app.health.HealthReporter.collectStatus]
 * diz que falta. [chave] é o prefixo dos textos (`<chave>_titulo`, `<chave>_explica`) e [acao] o
 * código da HomeAction que explica e abre a tela que resolve.
 */
enum class ItemSaude(
    @JvmField val chave: String,
    @JvmField val titulo: Int,
    @JvmField val explica: Int,
    @JvmField val acao: Int,
) {
    /** Any code HomeAction does not list asks for location. */
    LOCALIZACAO("saude_loc", R.string.saude_loc_titulo, R.string.saude_loc_explica, 12),
    /** Handled by HomeActivity.tratarItemSaude and MultiActionSupplier kind 1 (7 = app settings). */
    LOCALIZACAO_2O_PLANO("saude_locbg", R.string.saude_locbg_titulo, R.string.saude_locbg_explica, 7),
    SMS("saude_sms", R.string.saude_sms_titulo, R.string.saude_sms_explica, 1),
    VOZ("saude_voz", R.string.saude_voz_titulo, R.string.saude_voz_explica, 2),
    NOTIFICACOES("saude_notif", R.string.saude_notif_titulo, R.string.saude_notif_explica, 3),
    BATERIA("saude_bateria", R.string.saude_bateria_titulo, R.string.saude_bateria_explica, 4),
    AUTO_REVOKE("saude_autorevoke", R.string.saude_autorevoke_titulo, R.string.saude_autorevoke_explica, 5),
    /** Background data is switched in the app's own settings screen. */
    DADOS_2O_PLANO("saude_dados", R.string.saude_dados_titulo, R.string.saude_dados_explica, 0);

    /**
     * The add order is the display order. Example: loc_fine false and notificacoes false gives
     * [LOCALIZACAO, NOTIFICACOES], with no background-location item even if that check also fails.
     * All checks true gives an empty list.
     */
    companion object {
        /** What is missing, in the order the list shows it. */
        @JvmStatic
        fun pendentes(c: HealthChecks): List<ItemSaude> = buildList {
            // Background location is granted only after foreground location.
            if (!c.loc_fine) add(LOCALIZACAO) else if (!c.loc_background) add(LOCALIZACAO_2O_PLANO)
            // These two read the nested sim block of the checks rather than top-level fields.
            if (!c.sim.sms_permitido) add(SMS)
            if (!c.sim.ligacao_permitida) add(VOZ)
            if (!c.notificacoes) add(NOTIFICACOES)
            if (!c.bateria_isenta) add(BATERIA)
            if (!c.auto_revoke_isento) add(AUTO_REVOKE)
            // DADOS_2O_PLANO is checked last, so it always ends the list when present.
            if (!c.dados_2o_plano) add(DADOS_2O_PLANO)
        }
    }
}
