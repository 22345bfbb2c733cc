package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.lannezo.droid.core.R;
import com.lannezo.droid.core.ui.LoginActivity;
import com.lannezo.droid.core.utils.SSOWebAppInterface;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.server.PogoStubServer;

/** Runs the app as its user does: the server stand-in, the first start, the sign-in page's bridge. */
public final class AppTestSupport {

    private AppTestSupport() { }

    /**
     * The server stand-in, started once and put back to its data files' state; and a FileProvider
     * that finds this test's data folder.
     */
    public static PogoStubServer server() {
        clearFileProviderRoots();
        PogoStubServer server = PogoStubServer.ensureStarted();
        server.reset();
        return server;
    }

    /** Runs the main looper (and so the app's handlers) until the condition holds, for up to 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for: " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until the background tasks queued so far on AsyncTask's serial queue are done,
     * e.g. the first start's push registration, whose "token expired" answer clears the stored session.
     */
    public static void finishQueuedTasks() {
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        waitUntil("the queued background tasks", marker::isDone);
    }

    /** The login page's Android bridge of a LoginActivity started with the given intent. */
    public static SSOWebAppInterface loginBridge(LoginActivity login) {
        WebView loginWebView = login.findViewById(R.id.loginWebView);
        return (SSOWebAppInterface) shadowOf(loginWebView).getJavascriptInterface("Android");
    }

    /** First start, login page, sign-in through the page's bridge: the ElbeLorMain that the login opens. */
    public static ActivityController<ElbeLorMain> signIn(String user, String password) {
        ElbeLorMain first = Robolectric.buildActivity(ElbeLorMain.class).setup().get();
        finishQueuedTasks();
        Intent toLogin = shadowOf(first).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        loginBridge(login).onLoginSuccess(PogoStubServer.current().ssoLogin(user, password));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ElbeLorMain.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("new_login", false));
        return Robolectric.buildActivity(ElbeLorMain.class, next).setup();
    }

    /** Signs in and waits until the app list is installed and the default app is loaded in the main web view. */
    public static ElbeLorMain signInAndInstall(String user, String password) {
        ElbeLorMain main = signIn(user, password).get();
        waitUntil("the default app in the main web view", () -> mainWebViewUrl(main) != null);
        return main;
    }

    /**
     * Empties androidx FileProvider's static cache of roots, which keeps the first test's data folder
     * while each Robolectric test has its own.
     */
    private static void clearFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app as the app's database holds it; fails if it is not installed. */
    public static InstalledApplicationInfo installed(ElbeLorMain main, int id) {
        for (InstalledApplicationInfo app : new PogoDatabase(main).getAllInstalledApplicationInfo()) {
            if (app._ApplicationID == id) return app;
        }
        throw new AssertionError("app " + id + " not installed");
    }

    /** The URL the main Cordova web view was last told to load, or null. */
    public static String mainWebViewUrl(ElbeLorMain main) {
        CordovaWebViewFragment fragment = (CordovaWebViewFragment) main.getSupportFragmentManager().findFragmentByTag("cordovaWebViewFragment");
        if (fragment.webviewCordova == null) return null;
        return shadowOf((WebView) fragment.webviewCordova.getView()).getLastLoadedUrl();
    }
}
