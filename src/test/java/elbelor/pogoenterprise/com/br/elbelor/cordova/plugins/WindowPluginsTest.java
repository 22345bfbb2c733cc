/*
 * Runs five window plugins through PluginCall from ana's main web view and checks what they do to
 * the activity. OpenAppCenterApp and ChangeAppScreen are checked on the app window fragment, its
 * WebView, its header and the requested orientation. OpenExternalUrl, PlayVR360Video and
 * ChangePassword are checked through the intents they start. ChangeAppScreen is called from a
 * thread of its own, with the main looper drained before and after, so that its posted UI work has
 * run before the asserts.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannezo.droid.core.ui.ChangePasswordActivity;

import elbelor.pogoenterprise.com.br.elbelor.AppTestSupport;
import elbelor.pogoenterprise.com.br.elbelor.R;
import elbelor.pogoenterprise.com.br.elbelor.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Plugins that open the app's windows and screens or change the app window. */
@RunWith(RobolectricTestRunner.class)
public class WindowPluginsTest extends SignedIn {

    /**
     * Gives null when no fragment has the tag, so a caller's isHidden or getView would then throw.
     */
    private Fragment fragment(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void openAppCenterAppOpensTheInstalledAppInTheAppWindow() throws Exception {
        PluginCall.exec(web, "OpenAppCenterApp", "openappcenterapp", "105", "#/painel");
        // The app window is not shown when exec returns, so the test polls until its fragment is
        // no longer hidden.
        AppTestSupport.waitUntil("the app window shown", () -> !fragment("cordovaAppWindowWebViewFragment").isHidden());
        WebView window = (WebView) PluginCall.appWindowWebView(main).getView();
        assertEquals("file://" + AppTestSupport.installed(main, 105)._FullPath + "#/painel", shadowOf(window).getLastLoadedUrl());
        TextView title = fragment("cordovaAppWindowWebViewFragment").getView().findViewById(R.id.window_title);
        assertEquals(AppTestSupport.installed(main, 105).getApplicationName(main), title.getText().toString());
    }

    /** ChangeAppScreen's call from a thread of its own, as the web view's JavaScript bridge makes it, then the UI thread's turn. */
    private void changeAppScreenFromBridgeThread(boolean fullScreen, String orientation) throws Exception {
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // Drains the main looper first so that UI work already queued, such as opening the app
        // window, is done before the bridge call.
        shadowOf(Looper.getMainLooper()).idle();
        Thread bridge = new Thread(() -> {
            try {
                PluginCall.exec(PluginCall.appWindowWebView(main), "ChangeAppScreen", "changeappscreen", fullScreen, orientation);
            } catch (Throwable e) {
                failed.set(e);
            }
        });
        bridge.start();
        // join keeps the next idle from running before the plugin has posted its UI work.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        // A throw on the bridge thread would not fail the test by itself, so it is kept in failed
        // and checked here.
        assertNull(failed.get());
    }

    @Test
    public void changeAppScreenHidesOrShowsTheAppWindowHeaderAndSetsTheOrientation() throws Exception {
        // Opening 105 directly gives ChangeAppScreen an app window web view to act on.
        assertTrue(main.openAppByID(105, null));
        View header = fragment("cordovaAppWindowWebViewFragment").getView().findViewById(R.id.headerContainer);
        changeAppScreenFromBridgeThread(true, "LANDSCAPE");
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        changeAppScreenFromBridgeThread(false, "PORTRAIT");
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void openExternalUrlAndPlayVr360VideoStartTheirActivities() throws Exception {
        PluginCall.exec(web, "OpenExternalUrl", "openexternalurl", "https://example.com/catalogo");
        // Each getNextStartedActivity takes the oldest started intent off the queue, so each check
        // reads the intent from the call just before it.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/catalogo", browser.getDataString());
        // The call without a URL must fail and start nothing, since the next intent read is
        // expected to be the video player's.
        PluginCall.exec(web, "OpenExternalUrl", "openexternalurl").failure();

        PluginCall.exec(web, "PlayVR360Video", "playvr360video", server.baseUrl() + "web/video360.mp4");
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(server.baseUrl() + "web/video360.mp4", video.getStringExtra("VIDEO_URL"));
        // Checks that the player gets through its start with that intent without throwing.
        Robolectric.buildActivity(VideoPlayerActivity.class, video).setup();
    }

    @Test
    public void changePasswordOpensTheChangePasswordScreen() throws Exception {
        PluginCall.exec(web, "ChangePassword", "changepassword");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
    }
}
