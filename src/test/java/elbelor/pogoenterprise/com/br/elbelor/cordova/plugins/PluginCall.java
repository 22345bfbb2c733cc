package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import elbelor.pogoenterprise.com.br.elbelor.AppTestSupport;
import elbelor.pogoenterprise.com.br.elbelor.CordovaAppWindowWebViewFragment;
import elbelor.pogoenterprise.com.br.elbelor.CordovaWebViewFragment;
import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/** A hybrid app's call of a plugin, as the web view's bridge hands it to its PluginManager; records the answers. */
public final class PluginCall extends CallbackContext {

    final List<PluginResult> results = new CopyOnWriteArrayList<>();

    private PluginCall(CordovaWebView webView) {
        super("PluginCall", webView);
    }

    public static CordovaWebView mainWebView(ElbeLorMain main) {
        return ((CordovaWebViewFragment) main.getSupportFragmentManager().findFragmentByTag("cordovaWebViewFragment")).webviewCordova;
    }

    static CordovaWebView appWindowWebView(ElbeLorMain main) {
        return ((CordovaAppWindowWebViewFragment) main.getSupportFragmentManager().findFragmentByTag("cordovaAppWindowWebViewFragment")).webviewCordova;
    }

    /** service.action(args) through the web view's PluginManager; fails unless the plugin takes the action. */
    public static PluginCall exec(CordovaWebView webView, String service, String action, Object... args) throws JSONException {
        PluginCall call = new PluginCall(webView);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        assertNotNull(service, plugin);
        assertTrue(service + "." + action, plugin.execute(action, new JSONArray(Arrays.asList(args)), call));
        return call;
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    /** Waits for the last answer, the one that does not keep the call open. */
    PluginResult answer() {
        AppTestSupport.waitUntil("the plugin's answer", () -> !results.isEmpty() && !results.get(results.size() - 1).getKeepCallback());
        return results.get(results.size() - 1);
    }

    /** The answer's message, asserting it is a success. */
    String ok() {
        PluginResult r = answer();
        assertEquals(r.getMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
        return r.getMessage();
    }

    /** The answer's error text, asserting it is an error. */
    public String failure() {
        PluginResult r = answer();
        assertEquals(r.getMessage(), PluginResult.Status.ERROR.ordinal(), r.getStatus());
        return r.getStrMessage();
    }
}
