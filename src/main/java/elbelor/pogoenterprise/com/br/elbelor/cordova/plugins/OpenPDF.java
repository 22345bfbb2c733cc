/*
 * Reads the PDF blob stored for a seller in a local SQLite database, writes it to a fixed file in
 * the app cache, and opens it in an external PDF viewer through a FileProvider content URI.
 * execute validates both arguments, checks that the database file exists, and queries VENDEDORES
 * for the seller's PDF_PAINEL_GESTAO column. It then calls copyToCache, which uses copyFile to
 * stream the bytes to disk. Each failure path reports through callbackContext.error and returns
 * true; success is sent only after startActivity returns.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenPDF extends CordovaPlugin {

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("openpdf")) {

            if (args == null) {
                callbackContext.error("Erro nenhum parâmetro informado ao executar openpdf plugin.");
                return true;
            }

            // optString yields an empty string for an absent index, so the length checks below
            // catch missing arguments.
            String databaseName = args.optString(0);
            String codVendedor = args.optString(1);

            // The seller code is checked before the database name, so when both are missing the
            // caller sees the seller-code error.
            if (codVendedor == null || codVendedor.length() <= 0) {
                callbackContext.error("Obrigat\ufffdrio informar o c\ufffddigo do vendedor.");
                return true;
            }

            if (databaseName == null || databaseName.length() <= 0) {
                callbackContext.error("Obrigatório informar o nome do banco de dados SQLite.");
                return true;
            }

            // getDatabasePath only resolves a path. The exists check keeps openOrCreateDatabase
            // from creating a new empty database when sync has not run yet.
            File dbPathCheck = cordova.getActivity().getDatabasePath(databaseName);
            if (!dbPathCheck.exists()) {
                callbackContext.error("Banco de dados não existe, certifique-se de executar a sincronização de dados antes de acessar esse módulo.");
                return true;
            }

            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPathCheck, null);
            String[] params = new String[]{codVendedor};
            // The seller code is bound as a query parameter, and only the first matching row is
            // read.
            Cursor reader = db.rawQuery("Select PDF_PAINEL_GESTAO from VENDEDORES where COD_VENDEDOR=?", params);
            // With no matching row, the cursor and database are closed before the error is
            // returned.
            if (!reader.moveToFirst()) {
                callbackContext.error("Painel de gestão não encontrado, execute a sincronização de dados para receber atualizações do painel. Caso o problema persista contate o suporte técnico.");
                reader.close();
                db.close();
                return true;
            }

            // The blob is read into a byte array before the cursor and database close, since only
            // the array is used afterwards.
            byte[] bytes = reader.getBlob(0);

            reader.close();

            db.close();

            // A null or zero-length blob produces the same not-found message as a missing row.
            if (bytes == null || bytes.length <= 0) {
                callbackContext.error("Painel de gestão não encontrado, execute a sincronização de dados para receber atualizações do painel. Caso o problema persista contate o suporte técnico.");
                return true;
            }

            File newFile;

            try {
                // Any exception while writing the cache file is logged and returned as an error
                // that carries its message.
                newFile = copyToCache(cordova.getActivity(), bytes);
            } catch (Exception e) {
                Log.e("OpenPDF", "Erro ao copiar PDF para cache", e);
                callbackContext.error("Erro inesperado ao copiar arquivo para área de cache: " + e.getMessage());
                return true;
            }

            // The authority here is the bare package name, unlike the ".activity" suffix used by
            // OpenAppInternalPDF. It must match a manifest FileProvider whose paths cover the
            // cache directory, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(cordova.getActivity(), ElbeLorMain.getAppContext().getPackageName(), newFile);

            // setType clears the file URI given in the constructor, so the query below matches
            // activities by ACTION_VIEW and the PDF type alone.
            Intent target = new Intent(Intent.ACTION_VIEW, Uri.fromFile(newFile));
            target.setType("application/pdf");

            List<ResolveInfo> resInfoList = cordova.getActivity().getPackageManager().queryIntentActivities(target, 0);
            // Each package that can view PDFs gets read permission on the content URI before the
            // view intent starts.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                cordova.getActivity().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, "application/pdf");
            try {
                cordova.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                callbackContext.error("Nenhum aplicativo instalado abre arquivos PDF.");
                return true;
            }
            callbackContext.success();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes every time to the same name, tmp_painelgestao.pdf, so each call overwrites the
     * previous panel. try-with-resources closes the output even when the copy throws.
     */
    private File copyToCache(Activity activity, byte[] bytes) throws IOException {
        InputStream pdfStream = new ByteArrayInputStream(bytes);
        File targetFile = new File(activity.getCacheDir(), "tmp_painelgestao.pdf");
        try (OutputStream output = new FileOutputStream(targetFile)) {
            copyFile(pdfStream, output);
            pdfStream.close();
            output.flush();
        }

        return targetFile;
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {

        // Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte blob takes
        // writes of 1024, 1024 and 452 bytes. Neither stream is closed here, so the caller owns
        // both.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
