/*
 * Each call goes through PluginCall on the main web view that SignedIn provides, and the tests
 * check the answer, the file on disk or the intent started. Folder or file names with a slash,
 * backslash or .. are refused with a message naming the folder or the file. Files are handed out
 * as content URIs, either of the file provider or of its activity variant.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import elbelor.pogoenterprise.com.br.elbelor.AppTestSupport;
import elbelor.pogoenterprise.com.br.elbelor.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plugins that download, open, share and delete the files a hybrid app saves in the app's folders. */
@RunWith(RobolectricTestRunner.class)
public class FilePluginsTest extends SignedIn {

    /**
     * Authority of the provider the plugins build content URIs with; the activity provider appends
     * ".activity".
     */
    private static final String PROVIDER = "com.pogoenterprise.appcenter.workforce.prd";

    /**
     * getDir adds an "app_" prefix, so saved("docs", "nota.pdf") writes app_docs/nota.pdf, the
     * path the provider URIs end with.
     */
    private File saved(String folder, String name) throws Exception {
        File file = new File(main.getDir(folder, Context.MODE_PRIVATE), name);
        Files.write(file.toPath(), "%PDF-1.4 nota".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void assertProvided(String authority, String path, Uri uri) {
        assertEquals("content", uri.getScheme());
        assertEquals(authority, uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith(path));
    }

    @Test
    public void downloadAndSaveFileSavesTheFileDownloadedWithTheSessionToken() throws Exception {
        // Arguments are URL, folder and file name; the server serves files/relatorio.pdf.
        PluginCall call = PluginCall.exec(web, "DownloadAndSaveFile", "downloadandsavefile", server.baseUrl() + "files/relatorio.pdf", "docs", "relatorio.pdf");
        JSONObject done = new JSONObject(call.ok());
        File file = new File(main.getDir("docs", Context.MODE_PRIVATE), "relatorio.pdf");
        assertTrue(done.getBoolean("isDownloadFinished"));
        assertEquals(file.getAbsolutePath(), done.getString("FilePath"));
        // Compared with the server's data file, read relative to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/relatorio.pdf")), Files.readAllBytes(file.toPath()));
        // Before the final answer comes a progress update that keeps the call open.
        PluginResult progress = call.results.get(0);
        assertTrue(progress.getKeepCallback());
        assertTrue(new JSONObject(progress.getMessage()).getBoolean("isProgressUpdate"));
    }

    @Test
    public void downloadAndSaveFileRefusesSlashesAndAnswersHttpErrors() throws Exception {
        String url = server.baseUrl() + "files/relatorio.pdf";
        // A slash in the folder or a backslash in the file name is refused, each with a message
        // naming which of the two it was.
        assertTrue(PluginCall.exec(web, "DownloadAndSaveFile", "downloadandsavefile", url, "a/b", "x.pdf").failure().contains("nome da pasta"));
        assertTrue(PluginCall.exec(web, "DownloadAndSaveFile", "downloadandsavefile", url, "docs", "a\\x.pdf").failure().contains("nome do arquivo"));
        String error = PluginCall.exec(web, "DownloadAndSaveFile", "downloadandsavefile", server.baseUrl() + "files/nada.pdf", "docs", "nada.pdf").failure();
        // The download error text followed by the HTTP status line, here 404 Not Found.
        assertEquals(main.getString(R.string.internetDownloadError) + "404 Not Found", error);
    }

    @Test
    public void deleteSavedFileRemovesTheFile() throws Exception {
        File file = saved("docs", "nota.pdf");
        PluginCall.exec(web, "DeleteSavedFile", "deletesavedfile", "docs", "nota.pdf").ok();
        assertFalse(file.exists());
        // Nested folder names and .. in the file name are refused the same way.
        assertTrue(PluginCall.exec(web, "DeleteSavedFile", "deletesavedfile", "a/docs", "nota.pdf").failure().contains("nome da pasta"));
        assertTrue(PluginCall.exec(web, "DeleteSavedFile", "deletesavedfile", "docs", "../nota.pdf").failure().contains("nome do arquivo"));
    }

    @Test
    public void openSavedFileOffersTheFileWithAChooserOrSharesIt() throws Exception {
        saved("docs", "nota.pdf");
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.PdfActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // The last argument chooses the action: "0" views through a chooser, "1" shares with
        // ACTION_SEND.
        PluginCall.exec(web, "OpenSavedFile", "opensavedfile", "docs", "nota.pdf", "application/pdf", "0").ok();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertProvided(PROVIDER, "/app_docs/nota.pdf", view.getData());

        PluginCall.exec(web, "OpenSavedFile", "opensavedfile", "docs", "nota.pdf", "application/pdf", "1").ok();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertProvided(PROVIDER, "/app_docs/nota.pdf", share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A missing file answers the code FILE_NOT_FOUND.
        assertEquals("FILE_NOT_FOUND", PluginCall.exec(web, "OpenSavedFile", "opensavedfile", "docs", "nada.pdf", "application/pdf", "0").failure());
        assertTrue(PluginCall.exec(web, "OpenSavedFile", "opensavedfile", "docs", "a/nota.pdf", "application/pdf", "0").failure().contains("nome do arquivo"));
        // From here an intent with no handler fails; the viewer takes only PDF, so text/csv makes
        // the plugin answer an error.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(PluginCall.exec(web, "OpenSavedFile", "opensavedfile", "docs", "nota.pdf", "text/csv", "0").failure().contains("Nenhum aplicativo"));
    }

    @Test
    public void openAppInternalPdfViewsTheFileThroughTheActivityProvider() throws Exception {
        // App 102 from the sign-in install is a PDF file, given to the plugin by absolute path.
        File pdf = new File(AppTestSupport.installed(main, 102)._FullPath);
        PluginCall.exec(web, "OpenAppInternalPDF", "openappinternalpdf", pdf.getAbsolutePath());
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The activity provider's URI path ends with the file's name alone.
        assertProvided(PROVIDER + ".activity", "/" + pdf.getName(), view.getData());
    }
}
