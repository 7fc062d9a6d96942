package br.com.cymera.crianca.responsavel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

/**
 * Diz se há rede ativa com acesso à internet. O pulso consulta aqui antes de renovar token ou
 * chamar a API.
 */
public final class Rede {

    public static final Rede INSTANCE = new Rede();

    private Rede() {}

    /** {@code true} se há rede ativa com a capacidade de internet. Nunca lança. */
    public static boolean temInternet(@NonNull Context ctx) {
        try {
            Object cm = ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // This also covers getSystemService returning null.
            if (!(cm instanceof ConnectivityManager)) return false;

            Network ativa = ((ConnectivityManager) cm).getActiveNetwork();
            if (ativa == null) return false;

            NetworkCapabilities caps = ((ConnectivityManager) cm).getNetworkCapabilities(ativa);
            // NET_CAPABILITY_INTERNET says the network is meant to reach the internet. It does not
            // check whether it reaches it right now.
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable e) {
            // Any exception, such as a missing permission, counts as no internet.
            return false;
        }
    }
}
