/*
 * Runs the core's server calls against the test server and offers three helpers that the other
 * tests reuse. loginScreen opens the app for the first time and builds the LoginActivity it
 * starts. alert returns the alert dialog that is on screen now, and body pulls one object out of a
 * servlet answer's JSON. The tests cover echo through the async and sync paths and a failing
 * servlet. They also cover the sign-in calls that store the session and settings without logging
 * the token, the second-factor code, and registering and then dropping a push token.
 */
package com.lannezo.droid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.lannezo.droid.core.dao.EchoDAO;
import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.dao.PushNotificationDAO;
import com.lannezo.droid.core.dao.Send2ndAuthCodeListener;
import com.lannezo.droid.core.dao.ValidateUserLoginListener;
import com.lannezo.droid.core.net.PogoServerClient;
import com.lannezo.droid.core.net.PogoServletException;
import com.lannezo.droid.core.net.PogoServletRequest;
import com.lannezo.droid.core.net.PogoServletResponse;
import com.lannezo.droid.core.ui.LoginActivity;
import com.lannezo.droid.core.ui.PogoServerConnectionListener;

import elbelor.pogoenterprise.com.br.elbelor.AppTestSupport;
import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stub.server.PogoStubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    /** First start: the login screen the app opens, a CoreActivity to host the core's calls. */
    static LoginActivity loginScreen() {
        ElbeLorMain first = Robolectric.buildActivity(ElbeLorMain.class).setup().get();
        // Queued tasks are drained so that the first screen has started the login activity before
        // the intent is read.
        AppTestSupport.finishQueuedTasks();
        // The LoginActivity is built from the intent the first screen started, so it gets whatever
        // extras that screen set.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
    }

    /** The alert showing now (not a progress dialog), or null. */
    static AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is filtered out, and so is a dialog that is no
        // longer showing but still returned as the latest one. Callers wait until the result is
        // non-null.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
    }

    /** The one object of a servlet answer's JSON body, under its class name. */
    static Object body(PogoServletResponse response, String className) throws Exception {
        // The body holds a pogoRootList array, and its first element maps a class name to the
        // value. For example, "java.lang.String" maps to the echoed text. Only element 0 is read.
        return new JSONObject(response.getJsonString()).getJSONArray("pogoRootList").getJSONObject(0).get(className);
    }

    @Test
    public void echoComesBackAndExecuteSyncAnswersOrThrows() throws Exception {
        AppTestSupport.server();
        LoginActivity host = loginScreen();
        List<PogoServletResponse> answers = new ArrayList<>();
        EchoDAO.getInstance().sendEchoMessage(host, "olá, servidor", new PogoServerConnectionListener(host) {
            @Override
            public void onPogoServletExecuted(PogoServletResponse response) {
                answers.add(response);
            }
        });
        // sendEchoMessage answers asynchronously, so the test waits until the listener has
        // recorded a response.
        AppTestSupport.waitUntil("the echo", () -> !answers.isEmpty());
        assertEquals("olá, servidor", body(answers.get(0), "java.lang.String"));

        // The same echo is built by hand from getEchoInfo, and executeSync returns the response
        // directly even with a null listener.
        PogoServletRequest echo = new PogoServletRequest(host, "Echo", EchoDAO.getInstance().getEchoInfo("sync").toString());
        assertEquals("sync", body(PogoServerClient.getInstance().executeSync(host, echo, null), "java.lang.String"));
        try {
            // For an unknown servlet the server answers ERROR, and executeSync throws
            // PogoServletException carrying the server's message.
            PogoServerClient.getInstance().executeSync(host, new PogoServletRequest(host, "Inexistente"), null);
            fail("an ERROR answer must throw");
        } catch (PogoServletException e) {
            assertEquals("Servlet não encontrado: Inexistente", e.getMessage());
        }

        // Line breaks between the tags are not part of the values
        PogoServletResponse pretty = new PogoServletResponse();
        pretty.setEnvelope(host, "<Envelope>\n <EnvelopHeader>\n  <ExecutionStatus>SUCCESS</ExecutionStatus>\n </EnvelopHeader>\n</Envelope>");
        assertEquals("SUCCESS", pretty.getStatus());
    }

    @Test
    public void loginCallsStoreTheSessionAndSecondFactorCodeComesBack() {
        PogoStubServer server = AppTestSupport.server();
        LoginActivity host = loginScreen();
        List<Boolean> newUser = new ArrayList<>();
        LoginDAO login = LoginDAO.getInstance();

        // On a fresh install validateUserLogin reports a new user, and it stores the token, user
        // name, full name, customer user id and app settings that are read back below.
        login.validateUserLogin(host, "ana", "ana123", new ValidateUserLoginListener(host) {
            @Override
            public void onSucess(boolean isNewUser) {
                newUser.add(isNewUser);
            }
        });
        AppTestSupport.waitUntil("validateUserLogin", () -> newUser.size() == 1);
        String token = login.getLoginToken(host);
        assertTrue(newUser.get(0));
        assertEquals("ana", server.tokenUser(token));
        assertEquals("ana", login.getLoginUserName(host));
        assertEquals("Ana Souza", login.getLoginFullName(host));
        assertEquals("1001", login.getLoginCustomerUserId(host));
        assertEquals("300", login.getAppSettings(host, "BACKGROUND_POOLING_INTERVAL", ""));
        // Every log message is scanned, so any line that contains the session token fails the
        // test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("the session token in the log: " + item.msg, item.msg.contains(token));
        }

        // The same user again: the session goes on, not a new user
        login.checkUserLogin(host, "ana", "ana123", new ValidateUserLoginListener(host) {
            @Override
            public void onSucess(boolean isNewUser) {
                newUser.add(isNewUser);
            }
        });
        AppTestSupport.waitUntil("checkUserLogin", () -> newUser.size() == 2);
        assertFalse(newUser.get(1));
        // Because the session continues, no new token is issued.
        assertEquals(token, login.getLoginToken(host));

        List<String> codeAndEmail = new ArrayList<>();
        // Only the host is passed, so the code is requested for the signed-in user, and the
        // listener receives the code and the email.
        login.send2ndAuthCode(host, new Send2ndAuthCodeListener(host) {
            @Override
            public void onSucess(String code, String email) {
                codeAndEmail.add(code);
                codeAndEmail.add(email);
            }
        });
        AppTestSupport.waitUntil("the 2nd factor code", () -> !codeAndEmail.isEmpty());
        // Compared with the last code the server generated for that user, so a stale or invented
        // code fails.
        assertEquals(server.lastTwoFactorCode("ana"), codeAndEmail.get(0));
        assertEquals("ana.souza@example.com", codeAndEmail.get(1));
    }

    @Test
    public void pushTokenIsRegisteredThenDroppedWithTheLastSessionToken() {
        PogoStubServer server = AppTestSupport.server();
        LoginActivity host = loginScreen();
        // Signs in through the login bridge with the server's SSO login result instead of
        // validateUserLogin.
        AppTestSupport.loginBridge(host).onLoginSuccess(server.ssoLogin("ana", "ana123"));

        PushNotificationDAO.getInstance().registerDeviceForPushNotification(host, "push-ana-1");
        // Registration is asynchronous, so the test waits until the server holds the token.
        AppTestSupport.waitUntil("the push token kept", () -> "push-ana-1".equals(server.pushToken("ana")));

        // Logged out: the device sends its last token to drop the registration
        LoginDAO.getInstance().clearLoginToken(host, false);
        // Runs after clearLoginToken, so unregistering has to work with no current session.
        PushNotificationDAO.getInstance().unRegisterDeviceForPushNotification(host);
        AppTestSupport.waitUntil("the push token dropped", () -> server.pushToken("ana") == null);
    }
}
