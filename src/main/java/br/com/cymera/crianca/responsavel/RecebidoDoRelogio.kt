/*
 * Handles an event read from an SMS sent by a child's watch. It works out which child sent it,
 * remembers the sender's number, then stores and announces the event according to its kind.
 * resolver matches the child by phone number first, then by the name in the message, and picks a
 * display name. tratar keys stored positions by child id, or by a "nome:" key built from the name
 * when no child matched. Text messages become local chat items with a notification; position and
 * all-fine events save the coordinates and notify; emergencies save the position and fire the SOS
 * alarm.
 */
package br.com.cymera.crianca.responsavel

import android.content.Context
import br.com.cymera.crianca.R
import br.com.cymera.crianca.responsavel.SmsDoRelogio.Evento
import org.json.JSONObject

object RecebidoDoRelogio {

    fun tratar ( app: Context , store: RespStore , ev: Evento , de: String ? ) {

        val resolvido = resolver ( app , store , ev , de )
        val filho = resolvido . first
        val nomeFilho = resolvido . second
        val crianca = RespStore . idDe ( filho )

        // The number is saved only when both the child id and the sender are known, so later
        // messages from it can match by phone.
        if (! crianca . isBlank ( ) && ! de . isNullOrBlank ( ) ) store . guardarTelefone ( crianca , de )

        // With no matched child, a sender named "Ana" gets the key "nome:" plus
        // Textos.chaveNome("Ana"). Positions for an unknown child are still kept under that key.
        val chave = if ( crianca . isBlank ( ) ) "nome:" + Textos . chaveNome ( nomeFilho ) else crianca
        val quandoMs = System . currentTimeMillis ( )

        when ( ev ) {

            is Evento . Recado -> {

                // The local id comes from the receipt time. "minha" false marks the message as
                // received rather than sent.
                val item = JSONObject ( )
                    . put ( "id_local" , "sms-$quandoMs" )
                    . put ( "crianca_id" , crianca )
                    . put ( "nome" , nomeFilho )
                    . put ( "corpo" , ev . corpo )
                    . put ( "quando_ms" , quandoMs )
                    . put ( "minha" , false )
                    . put ( "origem" , "sms" )
                    . put ( "tipo" , "texto" )
                    . put ( "remetente" , de ?: "" )
                store . guardarMsgLocal ( item )
                AvisosResp . recadoNovo ( app , nomeFilho , ev . corpo , ConversaRespActivity . intent ( app , null , crianca , nomeFilho ) )
            }

            is Evento . Posicao -> {
                guardarPos ( store , chave , nomeFilho , ev . lat , ev . lng , ev . link , "posicao_sms" )
                AvisosResp . posicao ( app , nomeFilho , FilhoActivity . intent ( app , crianca , nomeFilho ) )
            }

            is Evento . TudoBem -> {
                guardarPos ( store , chave , nomeFilho , ev . lat , ev . lng , ev . link , "bem_sms" )
                AvisosResp . tudoBem ( app , nomeFilho , FilhoActivity . intent ( app , crianca , nomeFilho ) )
            }

            is Evento . Emergencia -> {
                guardarPos ( store , chave , nomeFilho , ev . lat , ev . lng , ev . link , "sos_sms" )
                val aviso = JSONObject ( )
                    . put ( "sos_id" , 0L )
                    . put ( "crianca_id" , crianca )
                    . put ( "nome" , nomeFilho )
                    . put ( "origem" , "sms" )
                    . put ( "em_ms" , quandoMs )
                    . put ( "hora" , ev . hora ?: "" )
                    . put ( "telefone" , de ?: store . telefoneDe ( crianca ) ?: "" )
                ev . lat ?. let { aviso . put ( "lat" , it ) }
                ev . lng ?. let { aviso . put ( "lng" , it ) }
                ev . link ?. let { aviso . put ( "link" , it ) }
                AlarmeSos . INSTANCE . disparar ( app , aviso )
            }
        }
    }

    private fun resolver ( app: Context , store: RespStore , ev: Evento , de: String ? ) : Pair < JSONObject ? , String > {
        val nome = when (ev) {
            is Evento . Recado -> ev . de
            is Evento . Posicao -> ev . nome
            is Evento . TudoBem -> ev . nome
            is Evento . Emergencia -> ev . nome
        }
        val filho = store . filhoPorTelefone ( de ) ?: store . filhoPorNome ( nome )
        // Name precedence: the matched child's name, then a non-blank name from the message, then
        // the default child label.
        val nomeFilho = RespStore . nomeDe ( filho , "" ) . ifBlank { nome ?. ifBlank { null } ?: app . getString ( R.string.resp_filho_padrao ) }
        return filho to nomeFilho
    }

    private fun guardarPos ( store: RespStore , chave: String , nomeFilho: String , lat: Double ? , lng: Double ? , link: String ? , origem: String ) {
        // Nothing is stored unless both coordinates are present; a missing link is saved as an
        // empty string.
        if ( lat == null || lng == null ) return
        store . guardarPosicaoSms (
            chave ,
            JSONObject ( )
                . put ( "lat" , lat )
                . put ( "lng" , lng )
                . put ( "link" , link ?: "" )
                . put ( "quando_ms" , System . currentTimeMillis ( ) )
                . put ( "origem" , origem )
                . put ( "nome" , nomeFilho ) ,
        )
    }
}
