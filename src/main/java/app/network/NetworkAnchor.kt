/*
 * Reports the active network as a NetworkState holding a transport kind and a hashed key.
 * currentNetwork asks ConnectivityManager for the active network, classifies its transport and
 * passes its link properties to networkKey, which joins the fields with '|' and hashes the result.
 * Every failure path returns the shared noNetwork value.
 */
package app.network

import logging.Log2
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import java.security.MessageDigest

// Chave curta da rede ativa: os 16 primeiros digitos hex do SHA-256 do transporte, da interface,
// dos servidores DNS e, no wifi, dos gateways das rotas padrao e do trecho dos enderecos locais
// antes do primeiro ponto.
object NetworkAnchor {
    val noNetwork = NetworkState(kind = "sem_rede", anchor = "")

    fun networkKey(transport: String, properties: LinkProperties?): String {
        val chars = StringBuilder()
        chars.append(transport)
        if (properties != null) {
            chars.append('|').append(properties.interfaceName ?: "?")
            // Sorting keeps the key the same whatever order the system lists the DNS servers in.
            properties.dnsServers
                .map { dns -> dns.hostAddress ?: "" }
                .sorted()
                .forEach { ip -> chars.append('|').append(ip) }
            // Only wifi adds gateways and address prefixes, so other transports are keyed by
            // interface and DNS alone.
            if (transport == "wifi") {
                properties.routes
                    .filter { r -> r.isDefaultRoute }
                    .forEach { r -> chars.append('|').append(r.gateway?.hostAddress ?: "") }
                properties.linkAddresses.forEach { link ->
                    val chave = link.address.hostAddress ?: return@forEach
                    val ponto = chave.indexOf('.')
                    if (ponto > 0) chars.append('|').append(chave.substring(0, ponto))
                }
            }
        }
        // Each of the 32 digest bytes becomes two hex digits, so take(16) keeps only the first 8
        // bytes.
        return MessageDigest.getInstance("SHA-256").digest(chars.toString().toByteArray())
            .fold(StringBuilder()) { r, b -> r.append("%02x".format(b)) }.toString().take(16)
    }

    fun currentNetwork(ctx: Context): NetworkState {
        try {
            val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork ?: return noNetwork
            val caps = cm.getNetworkCapabilities(active) ?: return noNetwork
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return noNetwork
            val transport =
                when {
                    // Wifi is tested first, so a network reporting both wifi and cellular counts
                    // as wifi.
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "celular"
                    else -> "outro"
                }
            // When link properties are null, the key hashes the transport name alone.
            return NetworkState(transport, networkKey(transport, cm.getLinkProperties(active)))
        } catch (e: Exception) {
            Log2.v("nao consegui ler a rede ativa: ", e.message, "GkAncora")
            return noNetwork
        }
    }
}
