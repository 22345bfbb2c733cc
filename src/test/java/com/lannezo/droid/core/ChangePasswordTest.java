/*
 * Checks the forced password change. When the app list answers that the user must change the
 * password, the main screen starts ChangePasswordActivity, sets a flag in LoginDAO and shows a
 * toast. Both checkLogin paths then open the change form instead of the login until the flag is
 * cleared. The second test fills that form, first with a wrong current password and then with the
 * right one. It checks the server's warning, the new password, the new session token, the stored
 * settings and the cleared flag, then hands a success answer without a login field straight to a
 * ChangeUserPasswordListener.
 */
package com.lannezo.droid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lannezo.droid.core.dao.ChangeUserPasswordListener;
import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.net.PogoServerClient;
import com.lannezo.droid.core.net.PogoServletRequest;
import com.lannezo.droid.core.ui.ChangePasswordActivity;
import com.lannezo.droid.core.ui.CoreActivity;
import com.lannezo.droid.core.ui.LoginActivity;

import elbelor.pogoenterprise.com.br.elbelor.AppTestSupport;
import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.PogoStubServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    /** Bruno signs in, and the app list is answered with ErrorCode 02: the main screen, once it has started the next activity. */
    private static ElbeLorMain signInAsBruno() {
        // The started activity is only peeked, not taken, so callers can still read it with
        // getNextStartedActivity.
        ElbeLorMain main = AppTestSupport.signIn("bruno", "bruno123").get();
        AppTestSupport.waitUntil("an activity after the app list", () -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    @Test
    public void mustChangePasswordAnswerOpensChangePasswordInsteadOfLogin() {
        AppTestSupport.server();
        ElbeLorMain main = signInAsBruno();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(LoginDAO.getInstance().mustChangePassword(main));
        assertEquals(main.getString(R.string.toast_message_password_change), ShadowToast.getTextOfLatestToast());

        // With the flag set, both checkLogin's open the password change, not the login, though a session is kept
        assertTrue(LoginDAO.getInstance().isLoggedIn(main));
        // A freshly built main screen acts as an app restart, and starting it must already open
        // the password change, because the flag and the session both survive.
        ElbeLorMain restarted = Robolectric.buildActivity(ElbeLorMain.class).setup().get();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
        // checkLogin returns false even though isLoggedIn is true, so the flag takes priority over
        // a kept session.
        assertFalse(CoreActivity.checkLogin(restarted));
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());

        // Without it and without a session, the login
        LoginDAO.getInstance().setMustChangePassword(restarted, false);
        LoginDAO.getInstance().clearLoginToken(restarted, false);
        assertFalse(CoreActivity.checkLogin(restarted));
        assertEquals(LoginActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordSendsTheFormAndKeepsTheNewSession() throws Exception {
        PogoStubServer server = AppTestSupport.server();
        Intent toForm = shadowOf(signInAsBruno()).getNextStartedActivity();
        // The form is built from the intent the main screen started, which is where it gets the
        // user name asserted next.
        ChangePasswordActivity form = Robolectric.buildActivity(ChangePasswordActivity.class, toForm).setup().get();
        EditText user = form.findViewById(R.id.change_password_activity_edittext_username);
        EditText password = form.findViewById(R.id.change_password_activity_edittext_password);
        EditText newPassword = form.findViewById(R.id.change_password_activity_edittext_newpassword);
        assertEquals("bruno", user.getText().toString());
        // Kept so the test can show below that a successful change replaces the session token.
        String oldToken = LoginDAO.getInstance().getLoginToken(form);

        // A wrong old password: the server's message in the warning alert, nothing changed
        password.setText("errada");
        newPassword.setText("nova123");
        form.findViewById(R.id.change_password_activity_button_change).performClick();
        AppTestSupport.waitUntil("the warning alert", () -> ServerCallsTest.alert() != null);
        assertEquals(form.getString(R.string.alert_warning_title), shadowOf(ServerCallsTest.alert()).getTitle().toString());
        assertEquals("Usuário ou senha atual incorretos.", shadowOf(ServerCallsTest.alert()).getMessage().toString());
        assertFalse(form.isFinishing());
        // Dismissed so that alert() returns null again and the later wait is not satisfied by this
        // dialog.
        ServerCallsTest.alert().dismiss();

        // Only the current password is corrected, and the new password field keeps its earlier
        // value.
        password.setText("bruno123");
        form.findViewById(R.id.change_password_activity_button_change).performClick();
        // The form finishing is the success signal, and every check after it reads state left by
        // that answer.
        AppTestSupport.waitUntil("the form closes", form::isFinishing);
        assertTrue(server.passwordIs("bruno", "nova123"));
        String token = LoginDAO.getInstance().getLoginToken(form);
        assertNotEquals(oldToken, token);
        assertEquals("bruno", server.tokenUser(token));
        assertEquals("60", LoginDAO.getInstance().getAppSettings(form, "FOREGROUND_POOLING_INTERVAL", ""));
        assertFalse(LoginDAO.getInstance().mustChangePassword(form));

        // A success answer without the login field: the user the change was asked for
        List<Boolean> newUser = new ArrayList<>();
        // Overrides onSucess only to record the isNewUser flag it receives.
        ChangeUserPasswordListener noLogin = new ChangeUserPasswordListener(form) {
            @Override
            public void onSucess(boolean isNewUser) {
                newUser.add(isNewUser);
            }
        };
        // The Echo answer has no login field, so the user put here is the one compared with the
        // session's user, and because they match the listener reports false.
        noLogin.putObject("userName", "bruno"); // as LoginDAO.changeUserPassword does
        // executeSync has already told the listener by the time it returns, so the list can be
        // checked without waiting.
        PogoServerClient.getInstance().executeSync(form, new PogoServletRequest(form, "Echo"), noLogin);
        assertEquals(List.of(false), newUser);
    }
}
