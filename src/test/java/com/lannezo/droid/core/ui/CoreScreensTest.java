/*
 * Checks the core's small screens on their own. The change-password web page loads the URL and
 * title from its intent and falls back to a default title. It closes from its back button or from
 * the page's JavaScript bridge calls closeCurrentWindow and doLogin, while openExternalUrl starts
 * an activity for the link. The help video screen finishes when playback completes, and the PDF
 * screen sets a content view.
 */
package com.lannezo.droid.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lannezo.droid.core.R;
import com.lannezo.droid.core.nativebridge.PogoCoreWebViewNativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

    static final String URL = "https://sso.example.com/senha";

    /**
     * The URL and title travel as the extras changePasswordURL and windowTitle, and a null title
     * tests the default text.
     */
    static ChangePasswordWebPageActivity changePasswordPage(String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePasswordWebPageActivity.class)
                .putExtra("changePasswordURL", URL).putExtra("windowTitle", title);
        return Robolectric.buildActivity(ChangePasswordWebPageActivity.class, intent).setup().get();
    }

    static PogoCoreWebViewNativeBridge bridge(ChangePasswordWebPageActivity page) {
        WebView web = page.findViewById(R.id.changePasswordWebView);
        // Returns the object that the page registered under the JavaScript name "android", cast to
        // the core bridge type.
        return (PogoCoreWebViewNativeBridge) shadowOf(web).getJavascriptInterface("android");
    }

    @Test
    public void changePasswordPageLoadsTheUrlWithItsTitle_backAndThePageBridgeCloseIt() {
        ChangePasswordWebPageActivity page = changePasswordPage("Trocar senha");
        assertEquals(URL, shadowOf((WebView) page.findViewById(R.id.changePasswordWebView)).getLastLoadedUrl());
        assertEquals("Trocar senha", ((TextView) page.findViewById(R.id.txtAppName)).getText().toString());
        page.findViewById(R.id.btnBackFrameApp).performClick();
        assertTrue(page.isFinishing());

        ChangePasswordWebPageActivity untitled = changePasswordPage(null);
        assertEquals(page.getString(R.string.change_password_login_text), ((TextView) untitled.findViewById(R.id.txtAppName)).getText().toString());
        bridge(untitled).openExternalUrl("https://www.example.com/ajuda");
        assertEquals("https://www.example.com/ajuda", shadowOf(untitled).getNextStartedActivity().getDataString());
        bridge(untitled).closeCurrentWindow();
        assertTrue(untitled.isFinishing());

        ChangePasswordWebPageActivity changed = changePasswordPage(null);
        // A successful login from the page with the new password also finishes the page.
        bridge(changed).doLogin("ana", "nova123");
        assertTrue(changed.isFinishing());
    }

    @Test
    public void helpVideoAndPdfScreensOpenWithTheirLayouts_videoClosesWhenItEnds() {
        VideoHelpActivity video = Robolectric.buildActivity(VideoHelpActivity.class).setup().get();
        VideoView player = video.findViewById(R.id.videoHelp);
        // The completion is fired directly with a null player, and the screen finishes without
        // using it.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());

        PdfViewActivity pdf = Robolectric.buildActivity(PdfViewActivity.class).setup().get();
        // A single child under the content root shows that the layout was set.
        assertEquals(1, ((ViewGroup) pdf.findViewById(android.R.id.content)).getChildCount());
    }
}
