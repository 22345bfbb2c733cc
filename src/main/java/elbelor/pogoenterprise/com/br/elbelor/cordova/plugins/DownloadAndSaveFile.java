/*
 * Downloads a file over HTTP with a bearer token and saves it in an app-private directory for the
 * Cordova action "downloadandsavefile". execute checks the three string arguments (URL, folder
 * name, file name) on the calling thread and reads the token from LoginDAO there. It then hands a
 * DownloadTask to Cordova's thread pool and returns at once. The task streams the response to disk
 * and, while the content length is known, sends progress results with the callback kept open.
 * Every path through the task ends with a single error or success call on the same
 * CallbackContext.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import elbelor.pogoenterprise.com.br.elbelor.R;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lannezo.droid.core.dao.LoginDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAndSaveFile extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("downloadandsavefile")) {

            if (args == null) {
                callbackContext.error("Erro nenhum par\ufffdmetro informado ao executar downloadandsavefile plugin.");
                return true;
            }

            // optString yields an empty string for a missing index, so the isEmpty checks below
            // also catch arguments that were never passed.
            String downloadURL = args.optString(0);
            String folderName = args.optString(1);
            String fileName = args.optString(2);

            if (downloadURL.isEmpty()) {
                callbackContext.error("Erro par\ufffdmetro de indice 0 (URL para download) n\ufffdo informado.");
                return true;
            }

            if (folderName.isEmpty()) {
                callbackContext.error("Erro par\ufffdmetro de indice 1 (Pasta onde o arquivo ser\ufffd salvo) n\ufffdo informado.");
                return true;
            }

            // Rejecting both separators keeps the folder a single path segment, so getDir cannot
            // be pointed at a nested or parent directory.
            if ((folderName.contains("\\")) || (folderName.contains("/"))) {
                callbackContext.error("Erro par\ufffdmetro de indice 1, nome da pasta n\ufffdo pode conter \\ ou /");
                return true;
            }

            if (fileName.isEmpty()) {
                callbackContext.error("Erro par\ufffdmetro de indice 2 (Nome para salvar o arquivo) n\ufffdo informado.");
                return true;
            }

            // Same rule for the file name, so the saved file always sits directly inside the
            // folder returned by getDir.
            if ((fileName.contains("\\")) || (fileName.contains("/"))) {
                callbackContext.error("Erro par\ufffdmetro de indice 2, nome do arquivo n\ufffdo pode conter \\ ou /");
                return true;
            }

            try {

                // The token is read here on the calling thread; a failure to get it, or to
                // schedule the task, is reported as a plugin error and no download starts.
                String token = LoginDAO.getInstance().getLoginToken(cordova.getActivity());

                DownloadTask task = new DownloadTask(cordova.getActivity(), callbackContext, folderName, fileName, downloadURL, token);
                cordova.getThreadPool().execute(task);

                return true;
            } catch (Exception e) {
                callbackContext.error("Plugin error: " + e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Carries everything one download needs and runs once on a pool thread; every result it sends
     * goes to the CallbackContext it was given.
     */
    private class DownloadTask implements Runnable {

        //region Fields

        private Context context;
        private CallbackContext callbackContext;
        private PowerManager.WakeLock mWakeLock;
        /**
         * Set only after the target folder is known; its value is returned to JavaScript as
         * FilePath on success.
         */
        private String currentFile = null;
        private String folderName = null;
        private String fileName = null;
        private String downloadURL = null;
        private String bearerToken = null;
        private static final String AUTHORIZATION_HEADER = "Authorization";
        private static final String BEARER_PREFIX = "Bearer ";

        //endregion

        public DownloadTask(Context context, CallbackContext callbackContext, String folderName, String fileName, String downloadURL, String bearerToken) {
            this.context = context;
            this.callbackContext = callbackContext;
            this.folderName = folderName;
            this.fileName = fileName;
            this.downloadURL = downloadURL;
            this.bearerToken = bearerToken;
         }

        @Override
        public void run() {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(downloadURL);
                // The connection is wrapped by Firebase Performance instrumentation before use, so
                // the cast applies to the wrapper it returns.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Caches are turned off so the bytes come from the server and not from a stored
                // response.
                connection.setUseCaches(false);
                connection.setRequestProperty(AUTHORIZATION_HEADER, BEARER_PREFIX + bearerToken);

                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callbackContext.error(context.getString(R.string.internetDownloadError) + connection.getResponseCode() + " " + connection.getResponseMessage());
                    return;
                }

                // getContentLength returns -1 when the server sends no length; progress is then
                // skipped and only the final result is sent.
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // getDir creates the directory under the app's private data when it is missing, so
                // a first download into a new folder needs no extra step.
                File folder = context.getDir(folderName, Context.MODE_PRIVATE);
                if (folder == null) {
                    callbackContext.error(context.getString(R.string.folderCreationError) + folderName);
                    return;
                }

                currentFile = folder.getAbsolutePath() + "/" + fileName;

                Log.i("DownloadAndSaveFile", "Salvando em: " + currentFile);//TODO: remover esse log

                // An existing file with the same name is removed first, so each download replaces
                // the earlier copy.
                File temp = new File(currentFile);
                if (temp.exists()) {
                    Log.i("DownloadAndSaveFile", "Arquivo existe, apagando...");//TODO: remover esse log
                    temp.delete();
                }

                // file output:
                output = new FileOutputStream(currentFile);

                // total is a long so total * 100 cannot overflow int for large files; for example
                // 512000 of 1024000 bytes gives 51200000 / 1024000 = 50 percent.
                long total = 0;
                byte data[] = new byte[4096];
                int count;
                // Reads up to 4096 bytes per pass until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {

                    total += count;

                    // publishing the progress...
                    if (fileLength > 0) {
                        // A failure building or sending one progress message is only logged, so
                        // the download itself keeps going.
                        try {

                            JSONObject retObj = createReturnObject(false, true, (int) (total * 100 / fileLength));

                            PluginResult progressUpdate = new PluginResult(PluginResult.Status.OK, retObj);
                            // Keeping the callback open lets later progress messages and the final
                            // result reach the same JavaScript callback.
                            progressUpdate.setKeepCallback(true);
                            callbackContext.sendPluginResult(progressUpdate);

                        } catch (Exception e) {
                            Log.e("DownloadAndSaveFile", "Erro no onProgressUpdate, evento progresso do download n\ufffdo ser\ufffd enviado.", e);
                        }
                    }

                    // Progress is sent before the chunk is written, so a reported percentage
                    // counts bytes read, not bytes on disk.
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a failed connect or write, becomes one error result;
                // the return skips the success call while the finally block still runs.
                callbackContext.error(context.getString(R.string.genericDownloadError) + " " + e.toString());
                return;
            } finally {
                // Closing errors are ignored so that a failed close after a full download does not
                // turn success into an error.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }

            // The final object has isDownloadFinished true, isProgressUpdate false and
            // downloadProgress 0, plus FilePath.
            JSONObject retObj = null;

            try {
                retObj = createReturnObject(true, false, 0);
                retObj.put("FilePath", currentFile);
            } catch (Exception e){
                Log.e("DownloadAndSaveFile", "Erro no onPostExecute, chamada ao callback success ser\ufffd feita sem parametro de retorno (null).", e);
            }

            // If building the object failed, success is still sent with an empty string so
            // JavaScript never waits forever.
            if (retObj != null) {
                callbackContext.success(retObj);
            } else {
                callbackContext.success("");
            }
        }

        /**
         * Progress and final results share this shape, and JavaScript tells them apart by the two
         * flags.
         */
        private JSONObject createReturnObject(boolean isDownloadFinished, boolean isProgressUpdate, int currentPercentage) throws JSONException {
            JSONObject returnObject = new JSONObject();
            returnObject.put("isDownloadFinished", isDownloadFinished);
            returnObject.put("isProgressUpdate", isProgressUpdate);
            returnObject.put("downloadProgress", currentPercentage);
            return returnObject;
        }
    }
}
