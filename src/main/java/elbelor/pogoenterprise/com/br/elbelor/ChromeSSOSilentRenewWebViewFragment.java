/*
 * Holds a bare WebView that loads a URL with cookies accepted, and without extra headers, a
 * progress dialog or navigation controls. getCurrentWebView exposes the view to callers. The
 * WebView exists only between onCreateView and onDestroy, so loadURL, setWindowTitle and
 * getCurrentWebView rely on that order.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ChromeSSOSilentRenewWebViewFragment extends Fragment {

    private long lastDownloadEnqueuid = -1;
    private WebView currentWebView = null;
    private TextView windowTitle = null;
    private ProgressDialog progress;

    @Override
    public void onDestroy() {
        super.onDestroy();

        onDestroyWebView();
    }

    /**
     * Runs a page teardown script, blanks and destroys the view, then nulls the field. Any
     * exception, such as from a view that was never created, is swallowed.
     */
    private void onDestroyWebView() {
        try {
            currentWebView.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");
            currentWebView.loadUrl("about:blank");
            currentWebView.destroy();
            currentWebView = null;
        }catch(Exception ex){
            // Do nothing...
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.chrome_sso_silent_renew_webview_fragment, container, false);

        windowTitle = (TextView) view.findViewById(R.id.window_title);

        currentWebView = (WebView) view.findViewById(R.id.ChromeAppSSOSilentRenewWebView);
        // This reset only blanks the page; it clears no cache, history, form data or cookies.
        resetWebView(currentWebView);

        WebSettings MyWebSettings = currentWebView.getSettings();

        MyWebSettings.setLoadWithOverviewMode(true);
        MyWebSettings.setJavaScriptEnabled(true);
        MyWebSettings.setUseWideViewPort(true);
        MyWebSettings.setBuiltInZoomControls(true);
        MyWebSettings.setSupportZoom(true);
        MyWebSettings.setDomStorageEnabled(true);
        MyWebSettings.setAllowFileAccess(true);

        // From API 21, mixed content is blocked. A hardware layer is used from API 19, and a
        // software layer below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MyWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            currentWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            currentWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            currentWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Installs a default WebChromeClient with no file chooser handling.
        currentWebView.setWebChromeClient(new WebChromeClient());

        return view;
    }

    public void setWindowTitle(String title) {
        windowTitle.setText(title);
    }

    public void loadURL(final String url) {
        // Enable cookies for cookie-based authentication
        CookieSyncManager.createInstance(getContext());
        // Cookies are accepted but never cleared here, so existing session cookies stay in use for
        // this load.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        currentWebView.loadUrl(url);
    }

    /**
     * Returns null before onCreateView and after onDestroy.
     */
    public WebView getCurrentWebView() {
        return currentWebView;
    }

    public void resetWebView(WebView webView) {
        if (webView == null)
            return;

        webView.loadUrl("about:blank");
    }
}
