/*
 * Checks how each server outcome reaches the user. For an unknown servlet, a pending update, a
 * slow answer and a stopped server, assertOutcome first runs the request asynchronously and checks
 * the alert that the listener shows. It then runs the request synchronously into a
 * PogoServerConnectionListenerBundle, checks the result code and replays the recorded result
 * through doUIEvents, expecting the same alert. The last test expires the session token and checks
 * that a refused call clears the session but keeps the token as the last one. It also checks that
 * the app list then sends the user to the login screen.
 */
package com.lannezo.droid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.net.PogoServerClient;
import com.lannezo.droid.core.net.PogoServerConnectionListenerBundle;
import com.lannezo.droid.core.net.PogoServletException;
import com.lannezo.droid.core.net.PogoServletRequest;
import com.lannezo.droid.core.net.PogoServletResponse;
import com.lannezo.droid.core.ui.LoginActivity;
import com.lannezo.droid.core.ui.PogoServerConnectionListener;

import elbelor.pogoenterprise.com.br.elbelor.AppTestSupport;
import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.PogoStubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerErrorsTest {

    /** The context with the app's settings but a read time-out of 300 ms, so a slow answer times out. */
    private static Context withShortReadTimeout(Context base) {
        Resources r = base.getResources();
        Resources shortTimeout = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public int getInteger(int id) {
                // Only the socket time-out resource changes, and every other integer comes from
                // the real resources. For example, when the server delays 2000 ms, the 300 ms read
                // time-out expires first.
                return id == R.integer.pogo_core_so_timeout ? 300 : super.getInteger(id);
            }
        };
        // ContextWrapper forwards everything else to the base context, so the resources are the
        // only difference.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return shortTimeout;
            }
        };
    }

    /** Asserts the alert showing now and closes it. */
    private static void assertAlert(LoginActivity host, int title, String message) {
        AppTestSupport.waitUntil("the alert " + host.getString(title), () -> ServerCallsTest.alert() != null);
        assertEquals(host.getString(title), shadowOf(ServerCallsTest.alert()).getTitle().toString());
        assertEquals(message, shadowOf(ServerCallsTest.alert()).getMessage().toString());
        // Dismissing makes alert() return null until the next alert, so the second check in
        // assertOutcome cannot match the first dialog.
        ServerCallsTest.alert().dismiss();
    }

    /** The servlet's outcome as the app's listener shows it, then as a Bundle records it and doUIEvents shows it again. */
    private static void assertOutcome(LoginActivity host, Context context, String servlet, int resultCode, int title, String message) {
        // The request and the listener use the host activity, while the call runs with the given
        // context, so a short time-out context affects only the call.
        PogoServerClient.getInstance().executeAsync(context, new PogoServletRequest(host, servlet), new PogoServerConnectionListener(host));
        assertAlert(host, title, message);
        PogoServerConnectionListenerBundle recorded = new PogoServerConnectionListenerBundle();
        try {
            // When a call fails, executeSync throws after the bundle has recorded the outcome, so
            // the exception is swallowed and the recorded code is checked next.
            PogoServerClient.getInstance().executeSync(context, new PogoServletRequest(host, servlet), recorded);
        } catch (Exception thrownAfterTheListener) {
            // executeSync throws what went wrong once the listener has been told
        }
        assertEquals(resultCode, recorded.getResultCode());
        // A plain listener replays the recorded result, and it must show the same alert that the
        // asynchronous call showed.
        new PogoServerConnectionListener(host).doUIEvents(recorded.getResult());
        assertAlert(host, title, message);
    }

    @Test
    public void eachOutcomeShowsItsAlertAndTheBundleReplaysIt() throws Exception {
        PogoStubServer server = AppTestSupport.server();
        LoginActivity host = ServerCallsTest.loginScreen();
        PogoServerConnectionListenerBundle ok = new PogoServerConnectionListenerBundle();
        // On success the bundle records the code POGO_SERVLET_EXECUTED together with the response.
        PogoServerClient.getInstance().executeSync(host, new PogoServletRequest(host, "Echo"), ok);
        assertEquals(PogoServerConnectionListenerBundle.POGO_SERVLET_EXECUTED, ok.getResultCode());
        List<String> executed = new ArrayList<>();
        // For an executed result, doUIEvents calls onPogoServletExecuted, so the override receives
        // the recorded response.
        new PogoServerConnectionListener(host) {
            @Override
            public void onPogoServletExecuted(PogoServletResponse response) {
                executed.add(response.getStatus());
            }
        }.doUIEvents(ok.getResult());
        assertEquals(List.of("SUCCESS"), executed);

        assertOutcome(host, host, "Inexistente", PogoServerConnectionListenerBundle.POGO_SERVLET_ERROR,
                R.string.alert_title_server_error, "Servlet não encontrado: Inexistente");
        // (a BUSINESS_ERROR's warning alert: ChangePasswordTest)
        server.setServerAppVersion("99.0", false);
        // With an update pending, the Echo still runs, but its code becomes
        // POGO_SERVLET_EXECUTED_WITH_APPUPDATE and the update warning is shown.
        assertOutcome(host, host, "Echo", PogoServerConnectionListenerBundle.POGO_SERVLET_EXECUTED_WITH_APPUPDATE, R.string.alert_warning_title,
                host.getString(R.string.alert_message_update_found) + " Nova versão do Pogo Enterprise com melhorias de desempenho.");
        server.setResponseDelayMillis(2000);
        // A 2000 ms delay against a 300 ms read time-out gives HTTP_REQUEST_TIMEOUT, with the
        // socket's message as the alert text.
        assertOutcome(host, withShortReadTimeout(host), "Echo", PogoServerConnectionListenerBundle.HTTP_REQUEST_TIMEOUT,
                R.string.alert_title_time_over, "Read timed out");
        // With the server stopped, the connection is refused, which gives HTTP_REQUEST_ERROR and
        // the communication error alert.
        server.stop();
        try {
            assertOutcome(host, host, "Echo", PogoServerConnectionListenerBundle.HTTP_REQUEST_ERROR, R.string.alert_title_communication_error,
                    "Connection refused");
        } finally {
            // Restarted in finally, so later tests find the server running even if an assertion
            // here fails.
            PogoStubServer.ensureStarted();
        }
    }

    @Test
    public void expiredTokenDuringTheAppListClearsTheSessionAndGoesToTheLogin() throws Exception {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signIn("carla", "carla123").get();
        TextView message = main.findViewById(elbelor.pogoenterprise.com.br.elbelor.R.id.errorMessage);
        AppTestSupport.waitUntil("the first app list", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.user_without_apps_permission), message.getText().toString());

        shadowOf(main).clearNextStartedActivities(); // its permission request
        // Any answer with ErrorCode 01 clears the session, keeping its token as the last one
        String token = LoginDAO.getInstance().getLoginToken(main);
        // expireToken returns whether the server knew the token, so a token that was never stored
        // fails here instead of later.
        assertTrue(server.expireToken(token));
        try {
            // The call with the expired token is refused and throws, and by then the current token
            // is empty and the old one is kept as the last token.
            PogoServerClient.getInstance().executeSync(main, new PogoServletRequest(main, "Send2FactorAuthenticationCodeToUser"), null);
            fail("an expired session must be refused");
        } catch (PogoServletException e) {
            assertEquals("", LoginDAO.getInstance().getLoginToken(main));
            assertEquals(token, LoginDAO.getInstance().getLastLoginToken(main));
        }

        // During the app list it goes on to the login
        main.CheckAppsUpdates(false);
        AppTestSupport.waitUntil("the login", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login intent carries the main screen's class name under class_name, and the main
        // screen finishes.
        assertEquals(ElbeLorMain.class.getName(), next.getStringExtra("class_name"));
        assertTrue(main.isFinishing());
    }
}
