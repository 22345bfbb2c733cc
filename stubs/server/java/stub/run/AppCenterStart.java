/*
 * The app's start command (README), not a test: `mvn -q test-compile exec:exec@run`; another user of the stub
 * data as arguments: `java -Drobolectric.usePreinstrumentedJars=false -cp <test class path> stub.run.AppCenterStart carla carla123`.
 * Starts the Pogo server stand-in (stub.server.PogoStubServer) and, under Robolectric, the launcher activity
 * from the manifest. It does the host's part and no more: runs the activities' loopers, starts the activities
 * the app asks for and, as the SSO login page would, signs in a user of the stub data (ana/ana123 unless given)
 * through LoginActivity's JavaScript interface "Android". It prints what each screen shows (the activity, the
 * fragment in view, its texts, the main Cordova web view's URL) and exits 0 once the default app is loaded.
 */
package stub.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannezo.droid.core.ui.LoginActivity;
import com.lannezo.droid.core.utils.SSOWebAppInterface;

import elbelor.pogoenterprise.com.br.elbelor.CordovaWebViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.PogoStubServer;

public final class AppCenterStart {

    private static final int LOGIN_PAGE = com.lannezo.droid.core.R.id.loginWebView;

    public static void main(String[] args) {
        // Robolectric loads Device and the server in its own class loader: the user goes there as properties.
        System.setProperty("appcenter.user", args.length == 2 ? args[0] : "ana");
        System.setProperty("appcenter.password", args.length == 2 ? args[1] : "ana123");
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getException() instanceof AssertionError ? failure.getMessage() : failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device: the app under Robolectric, run by JUnitCore (no Test in its name, so surefire leaves it). */
    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        private String lastScreen;

        @Test
        public void run() throws Exception {
            // Started here, in Robolectric's class loader, where the app's code and its helpers see it.
            System.out.println("Server stand-in on " + PogoStubServer.ensureStarted().baseUrl());
            Application app = RuntimeEnvironment.getApplication();
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            while (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                finishQueuedTasks(); // e.g. the first start's push registration, which clears a stale session
                show(screen);
                if (screen instanceof LoginActivity) signIn((LoginActivity) screen);
                next = shadowOf(screen).getNextStartedActivity();
                while (next != null && next.getComponent() == null) next = shadowOf(screen).getNextStartedActivity();
            }
            long end = System.currentTimeMillis() + 60000;
            while (mainWebViewUrl(screen) == null && !show(screen).contains("tryAgainButton")) {
                if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; the screen shows " + lastScreen);
                Thread.sleep(20);
            }
            if (mainWebViewUrl(screen) == null) throw new AssertionError("The app stopped on its update screen");
        }

        /** As the SSO login page does: its answer to the sign-in goes to Android.onLoginSuccess or Android.onLoginError. */
        private void signIn(LoginActivity login) {
            SSOWebAppInterface android = (SSOWebAppInterface) shadowOf((WebView) login.findViewById(LOGIN_PAGE)).getJavascriptInterface("Android");
            String user = System.getProperty("appcenter.user");
            try {
                String loginInfo = PogoStubServer.current().ssoLogin(user, System.getProperty("appcenter.password"));
                System.out.println("-- the login page signs in " + user + ": Android.onLoginSuccess(" + loginInfo + ")");
                android.onLoginSuccess(loginInfo);
            } catch (PogoStubServer.SsoException refused) {
                System.out.println("-- the login page refuses " + user + ": Android.onLoginError(\"" + refused.getMessage() + "\")");
                android.onLoginError(refused.getMessage());
                show(login);
                throw new AssertionError("Sign-in refused: " + ShadowToast.getTextOfLatestToast());
            }
        }

        /** Runs the main looper and prints the screen if it changed; returns its description. */
        private String show(Activity activity) {
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder s = new StringBuilder(activity.getClass().getSimpleName());
            View view = activity.getWindow().getDecorView();
            if (activity instanceof FragmentActivity) {
                Fragment inView = null;
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (f.isVisible()) inView = f; // stacked in a FrameLayout: the last one shown is on top
                }
                if (inView != null) { s.append(" | fragment ").append(inView.getTag()); view = inView.getView(); }
            }
            s.append(" | texts ").append(texts(view, new ArrayList<>()));
            String url = mainWebViewUrl(activity);
            if (url != null) s.append(" | main web view ").append(url);
            if (activity.findViewById(LOGIN_PAGE) != null) s.append(" | login page ").append(shadowOf((WebView) activity.findViewById(LOGIN_PAGE)).getLastLoadedUrl());
            if (!s.toString().equals(lastScreen)) System.out.println("[screen] " + s);
            lastScreen = s.toString();
            return s.toString();
        }

        private static List<String> texts(View view, List<String> out) {
            if (view == null || view.getVisibility() != View.VISIBLE) return out;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + "=";
                out.add(id + "\"" + ((TextView) view).getText() + "\"");
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
            }
            return out;
        }

        private static String mainWebViewUrl(Activity activity) {
            Fragment f = activity instanceof FragmentActivity
                    ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("cordovaWebViewFragment") : null;
            if (!(f instanceof CordovaWebViewFragment) || ((CordovaWebViewFragment) f).webviewCordova == null) return null;
            return shadowOf((WebView) ((CordovaWebViewFragment) f).webviewCordova.getView()).getLastLoadedUrl();
        }

        private static void finishQueuedTasks() throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get();
        }
    }
}
