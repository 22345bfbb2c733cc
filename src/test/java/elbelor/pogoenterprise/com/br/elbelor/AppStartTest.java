/*
 * Checks the app's first start: a freshly set-up ElbeLorMain with no session must add its six
 * tagged fragments and then start LoginActivity, whose layout must hold the login web view.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.lannezo.droid.core.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartInflatesTheSixFragmentsAndGoesToLogin() {
        ElbeLorMain main = Robolectric.buildActivity(ElbeLorMain.class).setup().get();
        // The tag doubles as the assertion message, so a failure names the fragment that was not
        // added.
        for (String tag : new String[]{"cordovaWebViewFragment", "cordovaAppWindowWebViewFragment", "chromeAppWindowWebViewFragment",
                "pdfAppWindowViewFragment", "appUpdateFragment", "chromeSSOSilentRenewWebViewFragment"}) {
            assertNotNull(tag, main.getSupportFragmentManager().findFragmentByTag(tag));
        }
        // The activity that ElbeLorMain asked the system to start is captured rather than run, so
        // the test builds it itself from this intent.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(com.lannezo.droid.core.R.id.loginWebView));
    }
}
