/*
 * Calls the plugins through PluginCall on the main web view that SignedIn provides, checking the
 * installed rows, the cached PDF and the intents started. OpenPDF tests install the database
 * first, except one call that shows the message for a database not yet synchronised.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elbelor.pogoenterprise.com.br.elbelor.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DownloadAndInstallDB puts the app's SQLite database in place; OpenPDF shows a seller's panel from it. */
@RunWith(RobolectricTestRunner.class)
public class DatabasePluginsTest extends SignedIn {

    private PluginCall installDb(String url) throws Exception {
        return PluginCall.exec(web, "DownloadAndInstallDB", "downloadandinstalldb", url, "vendas.db");
    }

    private String openPdf(String database, String seller) throws Exception {
        return PluginCall.exec(web, "OpenPDF", "openpdf", database, seller).failure();
    }

    @Test
    public void downloadAndInstallDbReplacesTheAppDatabaseWithTheDownloadedOne() throws Exception {
        // An empty vendas.db exists first, so the row count below shows the download replaced it.
        main.openOrCreateDatabase("vendas.db", Context.MODE_PRIVATE, null).close();
        PluginCall call = installDb(server.baseUrl() + "db/vendas.zip");
        assertTrue(new JSONObject(call.ok()).getBoolean("isDownloadFinished"));
        // The first result is a progress update kept open; ok() already waited for the last,
        // closing one.
        assertTrue(call.results.get(0).getKeepCallback());
        assertTrue(new JSONObject(call.results.get(0).getMessage()).getBoolean("isProgressUpdate"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("vendas.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select count(*) from VENDEDORES", null)) {
            c.moveToFirst();
            assertEquals(4, c.getInt(0));
        } finally {
            db.close();
        }
        // A missing zip answers the download error text followed by the HTTP status, here 404.
        assertTrue(installDb(server.baseUrl() + "db/nada.zip").failure().startsWith(main.getString(R.string.internetDownloadError) + "404"));
    }

    @Test
    public void openPdfShowsTheSellersPanelFromTheInstalledDatabase() throws Exception {
        installDb(server.baseUrl() + "db/vendas.zip").ok();
        PluginCall.exec(web, "OpenPDF", "openpdf", "vendas.db", "1001");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is written to the cache as tmp_painelgestao.pdf and offered through the
        // provider's cache path.
        assertEquals("content://com.pogoenterprise.appcenter.workforce.prd/app_data/cache/tmp_painelgestao.pdf", view.getDataString());
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        String pdf = new String(Files.readAllBytes(new File(main.getCacheDir(), "tmp_painelgestao.pdf").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("vendedor 1001"));
        shadowOf(main.getApplication()).checkActivities(true);
        // With activity checking on and no PDF viewer registered, the plugin answers an error
        // instead of starting the view.
        assertTrue(openPdf("vendas.db", "1001").startsWith("Nenhum aplicativo"));
    }

    @Test
    public void openPdfAnswersTheCodesErrors() throws Exception {
        // Before any install the answer points to synchronisation.
        assertTrue(openPdf("vendas.db", "1001").contains("sincroniza"));
        installDb(server.baseUrl() + "db/vendas.zip").ok();
        // An empty seller, an empty database name, an unknown seller (9999) and seller 1003, which
        // has no panel, each give their own message.
        assertTrue(openPdf("vendas.db", "").contains("vendedor"));
        assertTrue(openPdf("", "1001").contains("banco de dados SQLite"));
        assertTrue(openPdf("vendas.db", "9999").startsWith("Painel de gestão não encontrado"));
        assertTrue(openPdf("vendas.db", "1003").startsWith("Painel de gestão não encontrado"));
    }
}
