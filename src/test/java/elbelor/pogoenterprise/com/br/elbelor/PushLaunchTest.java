/*
 * Starts the main activity the way a push notification does, with the push data as string extras
 * of the launch intent, and waits for where it leads. Each test signs in and installs apps first,
 * since the expected URLs are built from the installed apps' paths. One test covers an app push
 * with and without a contract, the other a URL push.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stub.server.PogoStubServer;

/** The main window launched from a push notification, its data as the intent's extras. */
@RunWith(RobolectricTestRunner.class)
public class PushLaunchTest {

    /**
     * Extras come as alternating key and value, so ("actiontype", "APP", "actionparam", "105")
     * puts two extras; an odd count reads past the end of the array and throws. setup() runs the
     * whole lifecycle, as at a real launch.
     */
    static ElbeLorMain launch(ElbeLorMain signedIn, String... extras) {
        Intent push = new Intent(signedIn, ElbeLorMain.class);
        for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(ElbeLorMain.class, push).setup().get();
    }

    @Test
    public void appPushOpensTheContractHomePathOrTheApp_onclickIsFetched() {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain signedIn = AppTestSupport.signInAndInstall("ana", "ana123");
        String onclick = server.baseUrl() + "helpdesk?push=77";
        ElbeLorMain main = launch(signedIn, "actiontype", "APP", "actionparam", "105", "contract", "C-77", "onclick", onclick);
        // With a contract the push routes the main web view, on the path of app 101, to
        // home/contract/app, here #/home/C-77/105.
        String home = "file://" + AppTestSupport.installed(main, 101)._FullPath + "#/home/C-77/105";
        AppTestSupport.waitUntil("the contract's home path", () -> home.equals(AppTestSupport.mainWebViewUrl(main)));
        // The onclick URL is fetched in the background; its only trace is the HttpGetAsync log
        // line with the server's 200 status.
        AppTestSupport.waitUntil("the onclick GET", () -> ShadowLog.getLogsForTag("HttpGetAsync").stream()
                .anyMatch(log -> log.msg.equals("GET " + onclick + ": 200")));

        // Lower-case actiontype and no contract: the push opens app 105 itself in the app window.
        ElbeLorMain next = launch(main, "actiontype", "app", "actionparam", "105");
        CordovaAppWindowWebViewFragment window = (CordovaAppWindowWebViewFragment) OpenAppTest.fragment(next, OpenAppTest.APP);
        String app = "file://" + AppTestSupport.installed(next, 105)._FullPath;
        AppTestSupport.waitUntil("app 105 in the app window", () -> window.webviewCordova != null
                && app.equals(shadowOf((WebView) window.webviewCordova.getView()).getLastLoadedUrl()));
        assertEquals("Reports", OpenAppTest.title(next, OpenAppTest.APP));
    }

    @Test
    public void urlPushOpensTheBrowser() {
        AppTestSupport.server();
        ElbeLorMain signedIn = AppTestSupport.signInAndInstall("ana", "ana123");
        ElbeLorMain main = launch(signedIn, "actiontype", "URL", "actionparam", "https://www.example.com/promo");
        AppTestSupport.waitUntil("the browser on the push's URL", () -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction())
                    && "https://www.example.com/promo".equals(started.getDataString());
        });
    }
}
