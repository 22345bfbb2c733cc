package com.lannezo.droid.core.net;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Cria os clientes HTTP usados na conexão com o servidor Pogo
 */
public class PogoHttpClientFactory {

    /**
     * Retorna um novo cliente HTTP; os timeouts são definidos por quem o usa, em getParams()
     * @param context
     * @return HttpClient
     */
    public static HttpClient getNewHttpClient(Context context) {
        return new DefaultHttpClient();
    }

}
