/*
 * Checks sign-in through the login page's JavaScript bridge. The success test signs in through the
 * support helper, then reads the stored session from LoginDAO and has the server resolve the
 * token. The failure test builds the login activity from the intent the main activity starts,
 * passes the server's refusal message to the bridge, and then checks which URLs the login page's
 * WebViewClient keeps and which it hands out.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.ui.LoginActivity;
import com.lannezo.droid.core.utils.SSOWebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.PogoStubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInThroughTheAndroidBridgeStoresTheSessionTheServerAccepts() {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signIn("ana", "ana123").get();
        LoginDAO dao = LoginDAO.getInstance();
        assertTrue(dao.isLoggedIn(main));
        assertEquals("ana", dao.getLoginUserName(main));
        assertEquals("Ana Souza", dao.getLoginFullName(main));
        assertEquals("1001", dao.getLoginCustomerUserId(main));
        // The server maps the token back to its user, so the check holds whatever the token's
        // format.
        assertEquals("ana", server.tokenUser(dao.getLoginToken(main)));
    }

    @Test
    public void failedSignInShowsTheMessageOfThePageAndStaysOnLogin_otherSitesOpenOutsideTheLoginPage() throws Exception {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain first = Robolectric.buildActivity(ElbeLorMain.class).setup().get();
        // The queued start-up work has to run before the main activity's request for the login
        // screen can be read.
        AppTestSupport.finishQueuedTasks();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        try {
            server.ssoLogin("ana", "wrong");
            fail("the SSO service accepted a wrong password");
        } catch (PogoStubServer.SsoException refused) {
            SSOWebAppInterface bridge = AppTestSupport.loginBridge(login);
            // Called off the main thread, as from the web view's JavaScript thread; the toast is
            // posted to the main looper, hence the idle before it is read.
            Thread javaBridgeThread = new Thread(() -> bridge.onLoginError(refused.getMessage())); // as the web view calls it
            javaBridgeThread.start();
            javaBridgeThread.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(refused.getMessage(), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(login.isFinishing());
        assertFalse(LoginDAO.getInstance().isLoggedIn(login));

        WebView page = login.findViewById(com.lannezo.droid.core.R.id.loginWebView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        shadowOf(login).clearNextStartedActivities(); // its permission request
        // false keeps the server's own pages in the login web view; true means the client handled
        // the URL itself by starting an activity for it.
        assertFalse(client.shouldOverrideUrlLoading(page, server.baseUrl() + "sso/login"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.com/ajuda"));
        assertEquals("https://www.example.com/ajuda", shadowOf(login).getNextStartedActivity().getDataString());
    }
}
