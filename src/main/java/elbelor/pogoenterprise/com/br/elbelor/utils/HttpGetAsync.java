package elbelor.pogoenterprise.com.br.elbelor.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Envia um GET para a URL recebida em execute (ex.: o onclick de uma push notification).
 * Devolve o codigo HTTP da resposta, ou null se a chamada falhar.
 */
public class HttpGetAsync extends AsyncTask<String, Void, Integer> {

    @Override
    protected Integer doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);

            int responseCode = connection.getResponseCode();
            Log.i("HttpGetAsync", "GET " + urls[0] + ": " + responseCode);
            return responseCode;
        } catch (Exception e) {
            Log.e("HttpGetAsync", "GET " + urls[0], e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
