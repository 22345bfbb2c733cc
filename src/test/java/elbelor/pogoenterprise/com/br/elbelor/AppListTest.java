/*
 * Checks the app list that the main screen downloads after sign-in and how apps are installed from
 * it. Bundles are unpacked with cordova.js and cordova_plugins.js next to the launch page, web
 * apps keep a URL on the server, and app 101 becomes the default loaded in the main web view. An
 * update run installs a newer version, removes a withdrawn app with its folder and rewrites
 * bundle-info.json. Empty lists and a stopped server show messages with a Try again button.
 * installed() reads the database into a map sorted by app id.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.PogoStubServer;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Test
    public void signInInstallsTheAppsAndLoadsTheDefaultApp() {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = signInAndInstallAll();
        Map<Integer, InstalledApplicationInfo> apps = installed(main);
        // Apps 101 and 105 are bundles launched from index.html, and 102 is a bundle whose launch
        // file is a PDF.
        assertInjectedBundle(apps.get(101), "index.html");
        assertInjectedBundle(apps.get(105), "index.html");
        assertInjectedBundle(apps.get(102), "index.pdf");
        // Web apps are not downloaded, so their full path is a URL on the server.
        assertEquals(server.baseUrl() + "web/portal/index.html", apps.get(103)._FullPath);
        assertEquals(server.baseUrl() + "web/suporte/index.html", apps.get(104)._FullPath);
        assertEquals(101, ElbeLorMain.getDefaultAppID());
        // The default app's launch file is loaded into the main web view as a file URL.
        assertEquals("file://" + apps.get(101)._FullPath, AppTestSupport.mainWebViewUrl(main));

        // The silent-renew fragment must load its configured URL and expose an "Android"
        // JavaScript interface.
        WebView renew = ((ChromeSSOSilentRenewWebViewFragment) main.getSupportFragmentManager()
                .findFragmentByTag("chromeSSOSilentRenewWebViewFragment")).getCurrentWebView();
        assertEquals(main.getString(R.string.pogo_core_sso_silentrenew_url), shadowOf(renew).getLastLoadedUrl());
        assertNotNull(shadowOf(renew).getJavascriptInterface("Android"));
    }

    @Test
    public void checkAppsUpdatesInstallsANewVersionAndRemovesAWithdrawnApp() throws Exception {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = signInAndInstallAll();
        // The folder of app 102 is kept so the test can check that it is deleted after the app is
        // withdrawn.
        File catalogo = new File(installed(main).get(102)._FullPath).getParentFile();
        int version = server.bumpAppVersion(105);
        server.bumpAppVersion(103); // a web app listed before 105
        server.withdrawApp("ana", 102);

        CordovaWebViewFragment home = (CordovaWebViewFragment) main.getSupportFragmentManager().findFragmentByTag("cordovaWebViewFragment");
        ((WebView) home.webviewCordova.getView()).loadUrl("about:blank");
        // Triggers the update check as a page would, through the plugin manager with the action
        // checkappsupdates and an empty argument array.
        home.webviewCordova.getPluginManager().exec("CheckAppsUpdates", "checkappsupdates", "CheckAppsUpdates1", "[]");
        // While the update runs, the home fragment is hidden and the update fragment is shown.
        AppTestSupport.waitUntil("the update screen", () -> home.isHidden()
                && !main.getSupportFragmentManager().findFragmentByTag("appUpdateFragment").isHidden());
        AppTestSupport.waitUntil("the default app again", () -> !"about:blank".equals(AppTestSupport.mainWebViewUrl(main)));
        assertEquals(version, installed(main).get(105)._ApplicationVersion);
        // The database rows may change after the reload, so the test waits for both changes
        // instead of checking them once.
        AppTestSupport.waitUntil("105 updated, 102 removed", () -> {
            Map<Integer, InstalledApplicationInfo> apps = installed(main);
            return !apps.containsKey(102) && apps.get(105)._ApplicationVersion == version;
        });

        // installed() returns a TreeMap, so the key order is fixed: 102 is gone and the other four
        // remain.
        assertEquals("[101, 103, 104, 105]", installed(main).keySet().toString());
        assertFalse(catalogo.exists());
        File bundleInfo = new File(new File(installed(main).get(105)._FullPath).getParentFile(), "bundle-info.json");
        // bundle-info.json next to the launch page must record the new version number.
        assertTrue(new String(Files.readAllBytes(bundleInfo.toPath()), "UTF-8").contains("\"ApplicationVersion\":" + version));
    }

    @Test
    public void withNoAppsOrNoServerTheUpdateScreenSaysSoAndTryAgainRunsTheListAgain() {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signIn("carla", "carla123").get();
        View screen = main.getSupportFragmentManager().findFragmentByTag("appUpdateFragment").getView();
        TextView info = screen.findViewById(R.id.infoMessage);
        TextView error = screen.findViewById(R.id.errorMessage);
        View tryAgain = screen.findViewById(R.id.tryAgainButton);
        AppTestSupport.waitUntil("the no-apps message", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.user_without_apps_permission), error.getText().toString());
        assertEquals(main.getString(R.string.checking_for_updates), info.getText().toString());
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        // An empty array and an array with one empty string both count as no apps.
        for (String list : new String[]{"[]", "[\"\"]"}) {
            server.setAppListAnswer(list);
            tryAgain.performClick();
            AppTestSupport.waitUntil("the no-apps message for " + list, () -> error.getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.user_without_apps_permission), error.getText().toString());
        }

        server.stop();
        tryAgain.performClick();
        // The error is hidden as soon as Try again is clicked, before the failed attempt shows the
        // no-connection message.
        assertEquals(View.GONE, error.getVisibility());
        AppTestSupport.waitUntil("the no-connection message", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_internet_connection), error.getText().toString());
        assertEquals(main.getString(R.string.waiting_for_updates), info.getText().toString());
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
    }

    @Test
    public void bundleWhoseZipHasNoEntryForItsSubfolderIsUnzippedWhole() throws Exception {
        PogoStubServer server = AppTestSupport.server();
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pedidos.zip");
        // Entries are written with no data, because only the folder layout matters here.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : new String[]{"pedidos/", "pedidos/index.html", "pedidos/js/app.js"}) {
                out.putNextEntry(new ZipEntry(entry));
            }
        }
        // A hand-built list with one bundle, id 106, whose download URL is the zip's file URI.
        server.setAppListAnswer("[{\"br.com.pogoenterprise.appcenter.data.vo.ApplicationInfo\":{\"ApplicationId\":106,\"ApplicationMode\":\"2\","
                + "\"ApplicationType\":\"2\",\"ApplicationVersion\":1,\"ApplicationSupportsFullScreen\":0,\"ApplicationDownloadURL\":\"" + zip.toURI() + "\"}}]");
        ElbeLorMain main = AppTestSupport.signIn("carla", "carla123").get();
        AppTestSupport.waitUntil("106 recorded", () -> installed(main).containsKey(106));
        // The js subfolder is found next to the launch page, so nested paths inside the zip are
        // kept.
        assertTrue(new File(new File(installed(main).get(106)._FullPath).getParentFile(), "js/app.js").isFile());
    }

    private static ElbeLorMain signInAndInstallAll() {
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        // Waits on the database, because the apps are recorded after the sign-in call returns.
        AppTestSupport.waitUntil("the five apps recorded", () -> installed(main).size() == 5);
        return main;
    }

    private static Map<Integer, InstalledApplicationInfo> installed(ElbeLorMain main) {
        Map<Integer, InstalledApplicationInfo> apps = new TreeMap<>();
        // The database is read again on every call, so repeated waits see fresh rows.
        for (InstalledApplicationInfo app : new PogoDatabase(main).getAllInstalledApplicationInfo()) {
            apps.put(app._ApplicationID, app);
        }
        return apps;
    }

    private static void assertInjectedBundle(InstalledApplicationInfo app, String launchPage) {
        File page = new File(app._FullPath);
        assertEquals(launchPage, page.getName());
        assertTrue(page.getPath(), page.isFile());
        for (String injected : new String[]{"cordova.js", "cordova_plugins.js"}) {
            // A length above zero shows that each injected file was written with content, not just
            // created.
            assertTrue(injected + " in " + page.getParent(), new File(page.getParentFile(), injected).length() > 0);
        }
    }
}
