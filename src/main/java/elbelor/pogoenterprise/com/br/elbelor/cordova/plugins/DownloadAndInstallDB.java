package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.content.Context;
import android.util.Log;

import elbelor.pogoenterprise.com.br.elbelor.R;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAndInstallDB extends CordovaPlugin {

    //Indica se a fábrica de sockets SSL padrão já foi configurada.
    private static boolean sslSocketFactoryConfigured = false;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("downloadandinstalldb")) {

            if(!sslSocketFactoryConfigured) {
                configureDefaultSSLSocketFactory();
                sslSocketFactoryConfigured = true;
            }

            //Validações dos parametros====================================================================================
            if(args == null) {
                callbackContext.error("Erro nenhum par\ufffd\ufffdmetro informado ao executar downloadandinstalldb plugin.");
                return true;
            }

            // Parâmetro 1 = URL para download
            String downloadURL = args.optString(0);

            // Parâmetro 2 = Nome do banco de dados
            String dbName = args.optString(1);

            if(downloadURL.isEmpty()){
                callbackContext.error("Erro par\ufffd\ufffdmetro de indice 0 (URL para download) n\ufffd\ufffdo informado.");
                return true;
            }
            if(dbName.isEmpty()){
                callbackContext.error("Erro par\ufffd\ufffdmetro de indice 1 (Nome do banco de dados) n\ufffd\ufffdo informado.");
                return true;
            }
            //=============================================================================================================

            try {
                // Create new background task and run it on the Cordova thread pool
                DownloadTask task = new DownloadTask(cordova.getActivity(), callbackContext, dbName, downloadURL);
                cordova.getThreadPool().execute(task);
            } catch (Exception pluginException) {
                callbackContext.error("Plugin error: " + pluginException.getMessage());
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Configura a fábrica de sockets SSL padrão usando a validação de certificados
     * da plataforma.
     *
     * Esse método deve ser chamado antes da chamada ao método de abertura da conexão.
     */
    private static void configureDefaultSSLSocketFactory() {

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private class DownloadTask implements Runnable {
        private CallbackContext callbackContext;
        private Context context;
        private String currentDBTempFile = null;
        private String dbName = null;
        private String downloadURL = null;

        public DownloadTask(Context context, CallbackContext callbackContext, String dbName, String downloadURL) {
            this.context = context;
            this.callbackContext = callbackContext;
            this.dbName = dbName;
            this.downloadURL = downloadURL;
        }

        @Override
        public void run() {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(this.downloadURL);

                if(this.downloadURL.toLowerCase(Locale.getDefault()).trim().startsWith("https")) {
                    connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                }else{
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                }

                connection.setUseCaches(false);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callbackContext.error(context.getString(R.string.internetDownloadError) + connection.getResponseCode() + " " + connection.getResponseMessage());
                    return;
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                this.currentDBTempFile = context.getCacheDir().getAbsolutePath() + "/TMPDB_" + System.currentTimeMillis() + ".zip";
                output = new FileOutputStream(this.currentDBTempFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {// only if total length is known
                        try {
                            JSONObject jsonObject = createReturnObject(false, true, (int) (total * 100 / fileLength));
                            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        }catch(Exception ex){
                            Log.e("DownloadAndInstallDB", "Erro no onProgressUpdate, evento progresso do download n\ufffd\ufffd\ufffdo ser\ufffd\ufffd\ufffd enviado.", ex);
                        }
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                callbackContext.error(context.getString(R.string.genericDownloadError) + ": " + e.toString());
                if (this.currentDBTempFile != null)
                    new File(this.currentDBTempFile).delete();
                return;
            } finally {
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

            unzipAndSave();
        }

        private void unzipAndSave(){
            List<String> zipedFiles;
            try {
                //Descompacta o arquivo baixado em um array com o(s) nome(s) do(s) arquivo(s) de banco de dados
                zipedFiles = unpackZip(context.getCacheDir().getAbsolutePath(), this.currentDBTempFile);
            }catch(Exception zipEx){
                Log.e("DownloadAndInstallDB", "Erro ao descompactar zip", zipEx);
                this.callbackContext.error(context.getString(R.string.sdCardSpaceError) + zipEx.getMessage());
                return;
            }

            try {
                //Se descompactou um ou mais arquivos, pega o primeiro deles, apaga o banco de dados atual
                //coloca o novo banco de dados no lugar do banco atual e apaga o arquivo temporário.
                if (zipedFiles != null && zipedFiles.size() > 0) {
                    File localDB = cordova.getActivity().getDatabasePath(this.dbName);
                    //Caso o arquivo de banco de dados atual não exista, cria ele vazio antes de copiar o arquivo esperado,
                    //isso ocorre a primeira vez que ele baixar o arquivo após a instalação
                    //quando o arquivo de banco de dados não existe.
                    if (!localDB.exists()) {
                        localDB.getParentFile().mkdirs();
                        localDB.createNewFile();
                    }
                    String DBPath = localDB.getAbsolutePath();

                    try {
                        //Copia o arquivo de banco de dados baixado da internet sobrescrevendo o anterior.
                        copyFile(zipedFiles.get(0), DBPath);
                    } catch (Exception ex) {
                        String errorMessage = context.getString(R.string.copyError) + " " + zipedFiles.get(0) + ". " + context.getString(R.string.to) + DBPath + context.getString(R.string.error) + ": " + ex.getMessage();
                        Log.e("DownloadAndInstallDB", errorMessage, ex);
                        this.callbackContext.error(errorMessage);
                        return;
                    }

                    //Apaga o arquivo baixado da internet após já copiado para a pasta de banco de dados
                    try {
                        File tmpFile = new File(zipedFiles.get(0));
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                    } catch (Exception ex) {
                        Log.e("DownloadAndInstallDB", "Erro ao apagar arquivo tempor\ufffd\ufffdrio, a pasta cache do aplicativo pode ficar com lixo. Arquivo: " + zipedFiles.get(0), ex);
                    }


                    //Cria o objeto de retorno para o JavaScript com parametros de sucesso e progresso
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = createReturnObject(true, false, 0);
                    } catch (Exception returnEx) {
                        Log.e("DownloadAndInstallDB", "Erro no onPostExecute, chamada ao callback success ser\ufffd\ufffd feita sem parametro de retorno (null).", returnEx);
                    }

                    if (jsonObject != null) {
                        callbackContext.success(jsonObject);
                    } else {
                        callbackContext.success("");
                    }
                } else {
                    String errorMessage = context.getString(R.string.dbUnzipError);
                    Log.e("DownloadAndInstallDB", errorMessage);
                    callbackContext.error(errorMessage);
                }
            }catch(Exception ex){
                //Caso ocorra algum erro inesperado
                Log.e("DownloadAndInstallDB", "Erro inesperado ao processar arquivo de banco de dados baixado da internet (onPostExecute).", ex);
                callbackContext.error("Erro inesperado ao processar arquivo de banco de dados baixado da internet (onPostExecute).");
            }
        }

        private JSONObject createReturnObject(boolean isDownloadFinished, boolean isProgressUpdate, int downloadProgress) throws JSONException {
            JSONObject retorno = new JSONObject();
            retorno.put("isDownloadFinished", isDownloadFinished);
            retorno.put("isProgressUpdate", isProgressUpdate); // Is this a progress update?
            retorno.put("downloadProgress",downloadProgress);
            return retorno;
        }

        private List<String> unpackZip(String path, String zipname) throws IOException {
            InputStream is;
            ZipInputStream zis;
            String filename;
            List<String> fileNames = new ArrayList<String>();
            is = new FileInputStream(zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            try {
                while ((ze = zis.getNextEntry()) != null) {
                    filename = ze.getName();
                    checkEntryInsideFolder(path, filename);

                    // Need to create directories if not exists, or
                    // it will generate an Exception...
                    if (ze.isDirectory()) {
                        File fmd = new File(path + "/" + filename);
                        fmd.mkdirs();
                        continue;
                    }
                    //Nome dos arquivos para ser retornada no JSON
                    fileNames.add(path + "/" + filename);

                    try (FileOutputStream fout = new FileOutputStream(path + "/" + filename)) {
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    }
                    zis.closeEntry();
                }
            } finally {
                zis.close();
                //Apaga o zip baixado, já descompactado ou não
                new File(zipname).delete();
            }
            return fileNames;
        }

        private void checkEntryInsideFolder(String path, String filename) throws IOException {
            File base = new File(path).getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("Entrada do zip fora da pasta de destino: " + filename);
            }
        }

        private void copyFile(String from, String to) throws IOException {
            File file = new File(to);
            if (file.exists()) file.delete();

            // use true here for append
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to, false)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
        }
    }
}
