package elbelor.pogoenterprise.com.br.elbelor;

/**
 * Avisa o fim do download e da instalacao dos apps.
 */
public interface AppDownloadListener {

    void onDownloadSucess(Boolean updateFromHome);

    void onDownloadError(String errorMessage, Exception exception);
}
