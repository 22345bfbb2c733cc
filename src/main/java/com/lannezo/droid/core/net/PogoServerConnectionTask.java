/*
 * Sends one POST of a request envelope to the server and reports the outcome through an optional
 * listener. executeSync and executeAsync follow the same order: onPreExecute, then doPost, then
 * onPostExecute. The async form runs doPost on a new thread and posts onPostExecute back through a
 * Handler. doPost records any failure in the exception field, fires the error callbacks itself and
 * returns null, so onPostExecute reaches the success callbacks only for a non-null response. Each
 * task keeps the last request and exception for the caller to read.
 */
package com.lannezo.droid.core.net;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.lannezo.droid.core.R;
import com.lannezo.droid.core.utils.Utils;
import com.lannezo.droid.core.utils.Zip;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;

/**
 * Trata e executa a conexão com o servidor Pogo
 */
public class PogoServerConnectionTask {

    Thread myThread                       = null;
    /**
     * Read from resources in the constructor. The same flag decides whether the request body is
     * compressed and whether the response is decompressed, and the X-Pogo-Compressed header tells
     * the server which mode is in use.
     */
    boolean compressed                    = true;
    Context pogoContext                   = null;
    IPogoServerConnectionListener listener = null;
    PogoServletRequest request            = null;
    /**
     * Stays null on success and when no request was given; it is set to the caught exception
     * before the listener is called.
     */
    Exception exception                   = null;

    /**
     * Construtor
     * @param pogoContext
     * @param pogoServerConnectionListener
     */
    PogoServerConnectionTask(Context pogoContext, IPogoServerConnectionListener pogoServerConnectionListener) {
        this.pogoContext = pogoContext;
        listener = pogoServerConnectionListener;
        compressed = pogoContext.getResources().getBoolean(R.bool.pogo_core_compressed);
    }

    /**
     * Retorna a requisição
     * @return
     */
    public PogoServletRequest getRequest() {
        return request;
    }

    /**
     * Retorna exception gerada na conexão com servlet
     * @return
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Pré-Processamento da conexão
     */
    protected void onPreExecute() {
        if (listener != null) listener.onPreExecute();
    }

    /**
     * Envia requisição para servidor
     * @param pogoRequests
     * @return
     */
    protected PogoServletResponse doPost(PogoServletRequest... pogoRequests) {
        PogoServletResponse pogoResponse = null;
        // Only the first request is used. With no requests, or a null first one, nothing is sent,
        // no callback fires and null is returned.
        if (pogoRequests != null && pogoRequests.length > 0 && pogoRequests[0] != null) {
            HttpPost post = null;
            request = pogoRequests[0];
            try {
                Resources resources = pogoContext.getResources();

                HttpClient httpClient = PogoHttpClientFactory.getNewHttpClient(pogoContext);

                // Read and connection timeouts come from integer resources; when either one
                // expires, the exception is handled by the timeout catches below.
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), resources.getInteger(R.integer.pogo_core_so_timeout));
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), resources.getInteger(R.integer.pogo_core_connection_timeout));
                // The target URL is the base resource followed directly by the address resource,
                // with no separator added.
                StringBuilder uri = new StringBuilder(resources.getString(R.string.pogo_core_url_base));
                uri.append(resources.getString(R.string.pogo_core_address));

                post = new HttpPost(uri.toString());

                post.addHeader("X-Pogo-MessageVersion", resources.getString(R.string.pogo_core_message_version));

                String requestEnvelope = request.getEnvelope();

                if (compressed) {
                    post.addHeader("X-Pogo-Compressed", "1");
                    // Compressed mode sends the bytes returned by Zip.compress instead of a text
                    // entity.
                    ByteArrayEntity entity = new ByteArrayEntity(Zip.compress(requestEnvelope));
                    Log.i("Request ContentLength", String.valueOf(entity.getContentLength()));
                    post.setEntity(entity);
                } else {
                    post.addHeader("X-Pogo-Compressed", "0");
                    post.setEntity(new StringEntity(requestEnvelope));
                }

                HttpResponse response = httpClient.execute(post);

                InputStream content = response.getEntity().getContent();
                String responseResult = "";

                StringBuilder builder = new StringBuilder();
                // readLine drops line terminators, so in uncompressed mode the lines of the
                // response text come out joined together.
                if (!compressed) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(content));
                    String line;

                    while ((line = in.readLine()) != null) {
                        builder.append(line);
                    }

                    responseResult = builder.toString();

                    in.close();
                    content.close();
                } else {
                    byte[] responseBytes = Utils.getBytes(content);
                    Log.i("Response ContentLength", String.valueOf(responseBytes.length));
                    responseResult = Zip.decompress(responseBytes);
                }

                Log.i("responseResult length", String.valueOf(responseResult.length()));

                pogoResponse = new PogoServletResponse();
                // If setEnvelope throws, pogoResponse already holds this new object, so the error
                // callbacks below receive it; failures before this point pass null.
                pogoResponse.setEnvelope(pogoContext, responseResult);
            }
            catch(PogoServletException pe){
                exception = pe;
                if (listener != null){
                    listener.onPogoServletError(pogoResponse, pe);
                    listener.onError(pogoResponse, pe);
                }
                return null;
            }
            catch (SocketTimeoutException ste) {
                // This catch and the ConnectTimeoutException one sit before the general Exception
                // catch, so timeouts reach onHTTPRequestTimeOut rather than onHTTPRequestError.
                exception = ste;
                if (listener != null){
                    listener.onHTTPRequestTimeOut(ste);
                    listener.onError(pogoResponse, ste);
                }
                return null;
            }
            catch (ConnectTimeoutException cte) {
                exception = cte;
                if (listener != null){
                    listener.onHTTPRequestTimeOut(cte);
                    listener.onError(pogoResponse, cte);
                }
                return null;
            } catch (Exception ex) {
                exception = ex;
                if (listener != null){
                    listener.onHTTPRequestError(ex);
                    listener.onError(pogoResponse, ex);
                }
                return null;
            }
        }
        return pogoResponse;
    }

    /**
     * Pós-Processamento da conexão
     * @param pogoResponse
     */
    protected void onPostExecute(PogoServletResponse pogoResponse) {
        Log.i("PogoServerConnection", "Received onPostExecute event!");

        //se pogoResponse for null, é porque o servidor não conseguiu
        //processar a requisição. Problemas gerais também podem ser o motivo.
        if (pogoResponse == null || listener == null) {
            if (pogoResponse == null)
                Log.i("PogoServerConnection", "pogoResponse is null");
            if (listener == null)
                Log.i("PogoServerConnection", "this.listener is null");
            // Failures were already reported from doPost, so returning here only skips the success
            // callbacks.
            return;
        }

        // Exactly one success callback fires, chosen by whether the response reports an app
        // update.
        if (pogoResponse.hasAppUpdate()) {
            listener.onPogoServletExecutedWithAppUpdate(pogoResponse);
        } else {
            listener.onPogoServletExecuted(pogoResponse);
        }
    }

    /**
     * Executa de modo sincrono
     * @param pogoRequest
     * @return
     */
    public PogoServletResponse executeSync(PogoServletRequest pogoRequest) {
        onPreExecute();
        // Runs on the caller's thread, so the network work blocks it; the response and all
        // callbacks arrive before this method returns.
        PogoServletResponse response = doPost(pogoRequest);
        onPostExecute(response);
        return response;
    }

    /**
     * Executa de modo assincrono a chamada ao servlet
     * @param pogoRequest
     */
    public void executeAsync(final PogoServletRequest pogoRequest) {

        // The Handler is created on the calling thread, so that thread needs a Looper.
        // onPostExecute then runs on that thread, while error callbacks from doPost run on the
        // background thread.
        final Handler myHandler = new Handler();
        onPreExecute();
        // Each call starts a fresh thread and replaces myThread; nothing here joins or cancels it.
        myThread = new Thread(new Runnable() {
            public void run() {
                //codigo a ser executado em Background
                final PogoServletResponse pogoResponse = doPost(pogoRequest);
                myHandler.post(new Runnable() {
                    public void run() {
                        //codigo a ser executado no UI Thread
                        onPostExecute(pogoResponse);
                    }
                });
            }
        });
        myThread.start();
    }

}
