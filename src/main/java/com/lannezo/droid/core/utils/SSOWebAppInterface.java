package com.lannezo.droid.core.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Exposed to page JavaScript. Each annotated method passes the page's message to the listener
 * unchanged. WebView calls these methods on a background thread, so the listener must not touch
 * views directly.
 */
public class SSOWebAppInterface implements ISSOWebAppInterfaceListener {

    Context mContext;
    private ISSOWebAppInterfaceListener _listener;

    /** Instantiate the interface and set the context. */
    public SSOWebAppInterface(Context c, ISSOWebAppInterfaceListener listener) {
        mContext = c;
        // The listener must not be null, because every callback calls it without a check.
        _listener = listener;
    }

    /** This will return SUCCESS through listener. */
    @Override
    @JavascriptInterface
    public void onLoginSuccess(String toast) {
        _listener.onLoginSuccess(toast);
    }

    /** This will return ERROR through listener. */
    @Override
    @JavascriptInterface
    public void onLoginError(String toast) {
        _listener.onLoginError(toast);
    }

    /** This will return SUCCESS through listener. */
    @Override
    @JavascriptInterface
    public void onSilentRenewSuccess(String toast) {
        _listener.onSilentRenewSuccess(toast);
    }

    /** This will return ERROR through listener. */
    @Override
    @JavascriptInterface
    public void onSilentRenewError(String toast) {
        _listener.onSilentRenewError(toast);
    }
}
