/*
 * Checks how ElbeLorMain.openAppByID shows each kind of installed app after sign-in. Hybrid apps
 * open in the Cordova app window, web apps in the web window and PDFs in the PDF viewer; external
 * apps start another app or the browser. The static helpers find a window fragment by tag, read
 * its title, and answer the latest dialog; MainWindowTest reuses them. Each window's close button
 * must ask with the same dialog text as logout and hide the window on "yes".
 */
package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannezo.droid.core.dao.LoginDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.PogoStubServer;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    /**
     * Tags under which the main activity adds its three app windows to the support fragment
     * manager.
     */
    static final String APP = "cordovaAppWindowWebViewFragment", WEB = "chromeAppWindowWebViewFragment", PDF = "pdfAppWindowViewFragment";

    static Fragment fragment(ElbeLorMain main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads the window_title text from the fragment's own view, so the fragment must already have
     * its view.
     */
    static String title(ElbeLorMain main, String tag) {
        return ((TextView) fragment(main, tag).getView().findViewById(R.id.window_title)).getText().toString();
    }

    /** Answers the last dialog with the button; returns its message. */
    static String answer(int button) {
        // Only the most recently shown dialog is answered. Idling after the click runs whatever
        // the answer posted before the caller checks state.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Presses the window's close button and answers the dialog with the given button. */
    static void closeButton(ElbeLorMain main, String tag, int button) {
        fragment(main, tag).getView().findViewById(R.id.barclose_button).performClick();
        assertEquals(main.getString(R.string.logout_message), answer(button));
    }

    @Test
    public void hybridAppOpensInTheAppWindowWithLocalizedTitleAndPath_fullScreenAndCloseButton() {
        AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        assertTrue(main.openAppByID(105, "#/mes"));
        shadowOf(Looper.getMainLooper()).idle();
        CordovaAppWindowWebViewFragment window = (CordovaAppWindowWebViewFragment) fragment(main, APP);
        assertFalse(window.isHidden());
        assertEquals("file://" + AppTestSupport.installed(main, 105)._FullPath + "#/mes", shadowOf((WebView) window.webviewCordova.getView()).getLastLoadedUrl());
        // The title is the app's localized name, not its default name.
        assertEquals("Reports", title(main, APP));

        View header = window.getView().findViewById(R.id.headerContainer);
        // Full screen hides the window header. Closing the window must show the header again, so
        // the next window does not open headerless.
        main.setFullScreen(true);
        assertEquals(View.GONE, header.getVisibility());
        closeButton(main, APP, AlertDialog.BUTTON_POSITIVE);
        assertTrue(window.isHidden());
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    @Test
    public void webAppOpensInTheWebWindowWithTheDeviceTokenAndCloseHidesIt() {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        WebView web = WebWindowTest.openPortal(main);
        // The web window's load must carry the DEVICE_TOKEN header. It must equal the stored login
        // token, and the server must map it back to the signed-in user.
        String token = shadowOf(web).getLastAdditionalHttpHeaders().get("DEVICE_TOKEN");
        // Both the web window and the silent-renew page must never allow mixed content.
        for (WebView page : new WebView[]{web, MainWindowTest.renewPage(main)}) {
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        }
        assertEquals(LoginDAO.getInstance().getLoginToken(main), token);
        assertEquals("ana", server.tokenUser(token));
        assertEquals("Portal", title(main, WEB));
        assertFalse(fragment(main, WEB).isHidden());
        closeButton(main, WEB, AlertDialog.BUTTON_POSITIVE);
        assertTrue(fragment(main, WEB).isHidden());
    }

    @Test
    public void pdfAppOpensInTheOwnViewerAndCloseHidesIt_unknownIdGivesFalse() {
        AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        // An ID that is not installed returns false; 102 must open the PDF window.
        assertFalse(main.openAppByID(999, null));
        assertTrue(main.openAppByID(102, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment(main, PDF).isHidden());
        closeButton(main, PDF, AlertDialog.BUTTON_POSITIVE);
        assertTrue(fragment(main, PDF).isHidden());
    }

    @Test
    public void externalAppLaunchesThePackageOrElseItsUrl_plainUrlInTheBrowser() throws Exception {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        // Earlier starts are dropped so each check reads the activity started by this open.
        shadowOf(main).clearNextStartedActivities();
        assertTrue(main.openAppByID(104, null));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With no package in its download URL, the external app opens its server page in the
        // browser through ACTION_VIEW.
        assertEquals(server.baseUrl() + "web/suporte/index.html", browser.getDataString());

        InstalledApplicationInfo app = AppTestSupport.installed(main, 104);
        // The download URL now names a package and then a URL, separated by '@'. While that
        // package is not installed, the URL opens in the browser.
        JSONObject json = new JSONObject(app.generateJson()).put("ApplicationDownloadURL", "app@com.example.suporte@https://suporte.example.com/");
        app.updateFromJson(json);
        new PogoDatabase(main).updateInstalledApplicationInfo(app);
        assertTrue(main.openAppByID(104, null));
        assertEquals("https://suporte.example.com/", shadowOf(main).getNextStartedActivity().getDataString());

        // Once the package has a MAIN/LAUNCHER activity, opening the app must start that exact
        // component instead of the URL.
        ComponentName launcher = new ComponentName("com.example.suporte", "com.example.suporte.Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        assertTrue(main.openAppByID(104, null));
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
    }
}
