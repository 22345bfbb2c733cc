package elbelor.pogoenterprise.com.br.elbelor.webview;

/**
 * Eventos de carga da pagina avisados pelo NTLMWebViewClient.
 */
public interface NTLMWebViewClientCallback {

    void onLoadError();

    void onLoadCancelled();

    void onLoadFinished();
}
