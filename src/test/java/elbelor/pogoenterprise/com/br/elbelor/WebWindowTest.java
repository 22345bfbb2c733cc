/*
 * Drives the app window's web view on a portal page from the server: back navigation, downloads,
 * the file chooser and HTTP authentication. Each test signs in, installs apps and opens app 103,
 * then waits for the portal URL before calling the WebViewClient, WebChromeClient or
 * DownloadListener the app set on the web view. Outcomes are read from started activities, toasts,
 * dialogs and the files in the chromedownloads folder.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stub.server.PogoStubServer;

@RunWith(RobolectricTestRunner.class)
public class WebWindowTest {

    /**
     * openAppByID must return true for app 103; the page load finishes later, so the test waits
     * for the portal URL on the chrome app window's web view.
     */
    static WebView openPortal(ElbeLorMain main) {
        String portal = PogoStubServer.current().baseUrl() + "web/portal/index.html";
        assertTrue(main.openAppByID(103, null));
        WebView web = main.findViewById(R.id.ChromeAppWindowWebView);
        AppTestSupport.waitUntil("the portal page", () -> portal.equals(shadowOf(web).getLastLoadedUrl()));
        return web;
    }

    @Test
    public void backButtonGoesBackThroughTheHistoryAndStopsAtItsStart() {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        WebView web = openPortal(main);
        String portal = web.getUrl();
        // The pages shown (Robolectric's web view keeps no history).
        shadowOf(web).pushEntryToHistory(portal);
        shadowOf(web).pushEntryToHistory(server.baseUrl() + "web/suporte/index.html");
        // The first click goes from the support page back to the portal; the second finds no
        // earlier entry and leaves the portal shown.
        main.findViewById(R.id.navback_button).performClick();
        assertEquals(portal, web.getUrl());
        main.findViewById(R.id.navback_button).performClick();
        assertEquals(portal, web.getUrl());
    }

    @Test
    public void downloadIsSavedWithTheCookiesAndOpenedWithAChooser_httpErrorSavesNothing_noViewerSaysSo() throws Exception {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        WebView web = openPortal(main);
        File folder = main.getDir("chromedownloads", 0);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) main.getThreadPool();
        // Pool tasks not yet finished before the download, e.g. 5 submitted less 3 completed is 2;
        // the wait below ends when the count drops back to 2 or less, once the download task is
        // done.
        long running = pool.getTaskCount() - pool.getCompletedTaskCount();
        shadowOf(main).clearNextStartedActivities();
        // The server refuses this download with an HTTP error, so nothing may be saved and no
        // viewer started.
        shadowOf(web).getDownloadListener().onDownloadStart(server.baseUrl() + "files/relatorio.pdf", "", null, "application/pdf", 0);
        AppTestSupport.waitUntil("the refused download", () -> pool.getTaskCount() - pool.getCompletedTaskCount() <= running);
        assertEquals(0, folder.list().length);
        assertNull(shadowOf(main).getNextStartedActivity());

        // The SSO session cookie that the sign-in page leaves in the cookie store.
        HttpURLConnection sso = (HttpURLConnection) new URL(server.baseUrl() + "sso/login").openConnection();
        sso.setDoOutput(true);
        sso.getOutputStream().write("username=ana&password=ana123".getBytes(StandardCharsets.UTF_8));
        // getHeaderField sends the POST and reads the answer; its Set-Cookie is stored for the
        // renew URL so the download below carries the SSO session.
        CookieManager.getInstance().setCookie(server.baseUrl() + "sso/renew", sso.getHeaderField("Set-Cookie"));
        // A viewer for application/json VIEW intents with the default category gives the
        // downloaded file an app to open it.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        views.addDataType("application/json");
        views.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, views);

        // The renew endpoint answers JSON with a token; the token resolving to the signed-in user
        // shows the cookie went with the download.
        shadowOf(web).getDownloadListener().onDownloadStart(server.baseUrl() + "sso/renew", "", null, "application/json", 0);
        AppTestSupport.waitUntil("the chooser", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File saved = folder.listFiles()[0];
        // The saved file is offered as a content URI of its folder under app_data, not as a file
        // path.
        assertEquals("content://" + main.getPackageName() + "/app_data/app_chromedownloads/" + saved.getName(), view.getDataString());
        String token = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).getString("token");
        assertEquals("ana", server.tokenUser(token));

        // From here starting an activity with no handler fails, so the PNG, which no app views,
        // ends in a toast.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(web).getDownloadListener().onDownloadStart(server.baseUrl() + "icons/101.png", "", null, "image/png", 0);
        // Resource text, a space, then the downloaded file's name.
        String message = main.getString(R.string.noAppToOpenFile) + " 101.png";
        AppTestSupport.waitUntil("the no-viewer message", () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fileChooserAnswerReachesThePageAndACancelGivesNull() {
        AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        WebView web = openPortal(main);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/media/7");

        // answers::add collects each answer; true says the chrome client took the request and
        // started a picker for a result.
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A picked file comes back as a one-element array.
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome.onShowFileChooser(web, answers::add, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancel answers null, not an empty array.
        assertNull(answers.get(1));
    }

    @Test
    public void httpAuthenticationAsksThroughTheDialogAndProceedsOrCancels() {
        AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        WebView web = openPortal(main);
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "intranet.example.com", "CORP");
        // The dialog's view holds the user field, then the password field.
        LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(0)).setText("CORP\\ana");
        ((EditText) form.getChildAt(1)).setText("s3nha");
        // The positive button passes the typed values to proceed; the returned value is compared
        // with the host of the request.
        assertEquals("intranet.example.com", OpenAppTest.answer(AlertDialog.BUTTON_POSITIVE));
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "intranet.example.com", "CORP");
        // The negative button calls cancel, so the answers are the proceed values and the cancel,
        // in that order.
        OpenAppTest.answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("CORP\\ana:s3nha", "cancel"), answers);
    }
}
