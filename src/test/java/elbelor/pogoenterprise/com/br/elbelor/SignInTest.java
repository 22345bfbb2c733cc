package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.ui.LoginActivity;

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
        assertEquals("ana", server.tokenUser(dao.getLoginToken(main)));
    }

    @Test
    public void failedSignInShowsTheMessageOfThePageAndStaysOnLogin() {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain first = Robolectric.buildActivity(ElbeLorMain.class).setup().get();
        AppTestSupport.finishQueuedTasks();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        try {
            server.ssoLogin("ana", "wrong");
            fail("the SSO service accepted a wrong password");
        } catch (PogoStubServer.SsoException refused) {
            AppTestSupport.loginBridge(login).onLoginError(refused.getMessage());
            assertEquals(refused.getMessage(), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(login.isFinishing());
        assertFalse(LoginDAO.getInstance().isLoggedIn(login));
    }
}
