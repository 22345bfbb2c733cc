/*
 * Drives the signed-in main window through its user-facing paths: the logout and close dialogs,
 * the help desk plugin, and silent SSO renewal when the process returns to the foreground. It also
 * covers camera, scanner and GPS permission answers, and Firebase logging at start. Each test
 * first resets the test server and signs in through AppTestSupport. It then acts on ElbeLorMain's
 * fragments, dialogs, plugins or callbacks directly and reads the results back through Robolectric
 * shadows. OpenAppTest's fragment, title and answer helpers are shared here, so dialog answers
 * always go to the most recently shown dialog.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.ui.LoginActivity;
import com.lannezo.droid.core.utils.PermissionManager;
import com.lannezo.droid.core.utils.SSOWebAppInterface;

import elbelor.pogoenterprise.com.br.elbelor.cordova.plugins.PluginCall;
import elbelor.pogoenterprise.com.br.elbelor.gps.GPSManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stub.server.PogoStubServer;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    /**
     * The hidden silent-renew page lives in its own fragment; logout and renewal both act on its
     * web view.
     */
    static WebView renewPage(ElbeLorMain main) {
        return ((ChromeSSOSilentRenewWebViewFragment) OpenAppTest.fragment(main, "chromeSSOSilentRenewWebViewFragment")).getCurrentWebView();
    }

    @Test
    public void logoutAsksAndYesClearsSessionAndWebDataAndGoesToLogin() {
        // The cookie is set on the server's base URL so that, after logout, its absence shows the
        // web data was cleared.
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        CookieManager.getInstance().setCookie(server.baseUrl(), "POGO_SSO=abc");
        // Earlier starts are dropped so the next started activity can only come from the logout.
        shadowOf(main).clearNextStartedActivities();
        OpenAppTest.fragment(main, "cordovaWebViewFragment").getView().findViewById(R.id.barlogout_button).performClick();
        // The logout button opens a dialog with logout_message; the positive button confirms.
        assertEquals(main.getString(R.string.logout_message), OpenAppTest.answer(AlertDialog.BUTTON_POSITIVE));

        assertFalse(LoginDAO.getInstance().isLoggedIn(main));
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl()));
        WebView renew = renewPage(main);
        // The renew page keeps the SSO web state, so its cache, history and form data must all be
        // cleared.
        assertTrue(shadowOf(renew).wasClearCacheCalled() && shadowOf(renew).wasClearHistoryCalled() && shadowOf(renew).wasClearFormDataCalled());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void helpDeskPluginOpensTheHelpdeskPageInTheWebWindow() throws Exception {
        AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        // Calls the plugin as page JavaScript would, through the main web view's Cordova bridge.
        PluginCall.exec(PluginCall.mainWebView(main), "OpenHelpDeskPage", "openhelpdeskpage");
        WebView web = main.findViewById(R.id.ChromeAppWindowWebView);
        String url = main.getString(R.string.help_desk_page_url);
        // The page loads through the main looper, so the test waits for the web window's last URL
        // to equal the configured help desk URL.
        AppTestSupport.waitUntil("the help desk page", () -> url.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("Helpdesk", OpenAppTest.title(main, OpenAppTest.WEB));
        assertFalse(OpenAppTest.fragment(main, OpenAppTest.WEB).isHidden());
    }

    @Test
    public void backKeyAsksToCloseAndYesFinishes() {
        AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        // Only the key release is dispatched. The first answer is "no", so the activity must stay
        // open, and each back press opens a new dialog.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.fecharapp), OpenAppTest.answer(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        OpenAppTest.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void foregroundRenewsTheSsoTokenAndHandsItToTheRunningHybridApp() {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        // App 105 opens in the hybrid app window. That window is the one the renewed token must
        // reach.
        assertTrue(main.openAppByID(105, null));
        WebView renew = renewPage(main);
        // The renew page is loaded with the silent-renew URL before any lifecycle change.
        assertEquals(main.getString(R.string.pogo_core_sso_silentrenew_url), shadowOf(renew).getLastLoadedUrl());

        // To the background and back, as ProcessLifecycleOwner (not started by Robolectric) tells.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Stop, start and stop take the process to the background, to the foreground and back
        // again. After that cycle, the renew page's last load must be the renewToken script call.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertEquals("javascript:renewToken();", shadowOf(renew).getLastLoadedUrl());

        // The server renews the stored login token, giving the value the page would pass back
        // through its Android bridge.
        String token = server.ssoRenew(LoginDAO.getInstance().getLoginToken(main));
        SSOWebAppInterface page = (SSOWebAppInterface) shadowOf(renew).getJavascriptInterface("Android");
        WebView app = (WebView) ((CordovaAppWindowWebViewFragment) OpenAppTest.fragment(main, OpenAppTest.APP)).webviewCordova.getView();
        String opened = shadowOf(app).getLastLoadedUrl();
        // An empty renewal result must not reach the app, so the app window's last URL stays the
        // page it opened.
        page.onSilentRenewSuccess("");
        assertEquals(opened, shadowOf(app).getLastLoadedUrl());
        // A real token is handed to the running app as a DOM CustomEvent whose detail is the
        // token, sent through a javascript: URL.
        page.onSilentRenewSuccess(token);
        assertEquals("javascript:document.dispatchEvent(new CustomEvent('appcenterapprenewaccesstoken', { 'detail': '" + token + "' }));",
                shadowOf(app).getLastLoadedUrl());
    }

    @Test
    public void cameraAndScannerPermissionAnswersResumeThePluginsOrTellThemNo() throws Exception {
        AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        String scan = "com.google.zxing.client.android.SCAN";
        // Each row holds the plugin service, its action, the request code its permission answer
        // arrives with, and the intent action that must start once permission is granted.
        String[][] plugins = {{"Camera", "takePicture", "5000", MediaStore.ACTION_IMAGE_CAPTURE},
                {"BarcodeScanner", "scan", "5050", scan}, {"BarcodeScannerZBar", "scan", "5051", scan}};
        // Every plugin is answered with the camera-launcher permission list, each entry refused.
        String[] all = new PermissionManager().getCameraLauncherPermissions().toArray(new String[0]);
        int[] refused = new int[all.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        for (String[] p : plugins) {
            PluginCall call = PluginCall.exec(PluginCall.mainWebView(main), p[0], p[1]);
            // A refusal under the plugin's own code must fail that pending call with the
            // not-granted message.
            main.onRequestPermissionsResult(Integer.parseInt(p[2]), all, refused);
            assertEquals(p[0], main.getString(R.string.phone_permission_not_granted_message), call.failure());
            // The call is made again so a request is pending for the granted answer in the next
            // loop.
            PluginCall.exec(PluginCall.mainWebView(main), p[0], p[1]);
        }
        shadowOf(main.getApplication()).grantPermissions(all);
        for (String[] p : plugins) {
            // A new int array is all zeros, which is PERMISSION_GRANTED. The started-activity
            // queue is read in order, so the rows must be answered in the same order as they were
            // called.
            main.onRequestPermissionsResult(Integer.parseInt(p[2]), all, new int[all.length]);
            assertEquals(p[0], p[3], shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        }
    }

    @Test
    public void startAsksForGps_refusedAlerts_grantedStartsTheServiceWhoseFixesMainKeeps_backYesStopsIt() {
        AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        // Signing in must itself ask for the GPS permission list under request code 5060.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(5060, asked.requestCode);
        assertEquals(new PermissionManager().getGpsPermissions(), Arrays.asList(asked.requestedPermissions));
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        for (int code : new int[]{5060, 5070}) {
            // The dialog record is reset so the check sees only the alert raised by this answer.
            ShadowAlertDialog.reset();
            main.onRequestPermissionsResult(code, asked.requestedPermissions, refused);
            assertEquals(main.getString(R.string.phone_permission_not_granted_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        shadowOf(main.getApplication()).grantPermissions(new PermissionManager().getMinimalPermissions().toArray(new String[0]));
        ShadowAlertDialog.reset();
        // Empty result arrays are sent while the application holds the minimal permissions, and no
        // alert must appear.
        main.onRequestPermissionsResult(5070, new String[0], new int[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Granted, as the system answers.
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        // Granting under 5060 must start GPSManagerService; the test builds the service itself
        // from that intent.
        main.onRequestPermissionsResult(5060, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(GPSManagerService.class.getName(), start.getComponent().getClassName());
        ServiceController<GPSManagerService> gps = Robolectric.buildService(GPSManagerService.class, start).create().startCommand(0, 1);
        LocationManager device = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Two fixes are fed to the device location manager. Each is followed by five seconds of
        // main-looper time so the service can deliver it.
        for (double[] at : new double[][]{{-23.5, -46.6}, {-22.9, -43.2}}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(at[0]);
            fix.setLongitude(at[1]);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(device).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the service asks for a fix every 5 s at most

        }
        // ElbeLorMain's static position must hold the second fix exactly (delta 0), so a later fix
        // replaces an earlier one.
        assertEquals(-22.9, ElbeLorMain.getLastLatitude(), 0);
        assertEquals(-43.2, ElbeLorMain.getLastLongitude(), 0);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        OpenAppTest.answer(AlertDialog.BUTTON_POSITIVE);
        // Closing the app through the back dialog must send the service a STOP intent; handled as
        // start 2, it stops the service by itself.
        Intent stop = shadowOf(main).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        gps.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(gps.get()).isStoppedBySelf());
    }

    @Test
    public void firebaseEventsAreLoggedAndRemoteConfigIsLoadedAfterStart() {
        // Runs without sign-in or the test server: only the plain start and one main-looper idle
        // are needed.
        ElbeLorMain main = Robolectric.buildActivity(ElbeLorMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFirebaseRemoteConfigLoaded());
        // Remote config must be marked loaded with no values.
        assertTrue(main.getAllFireBaseRemoteConfigValues().isEmpty());
        main.logFirebaseEvent("app_open", "105");
        main.logFirebaseEvent("logout");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // An event with extra data is logged as its name plus "additional_info=" and the value.
        // The last two lines under the FirebaseAnalytics tag are read, so the two events must be
        // the latest logged.
        assertEquals("app_open additional_info=105", logs.get(logs.size() - 2).msg);
        assertEquals("logout", logs.get(logs.size() - 1).msg);
    }
}
