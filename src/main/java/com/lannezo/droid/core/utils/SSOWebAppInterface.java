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
    public void onLoginSuccess(String loginInfo) {
        _listener.onLoginSuccess(loginInfo);
    }

    /** This will return ERROR through listener. */
    @Override
    @JavascriptInterface
    public void onLoginError(String errorMessage) {
        _listener.onLoginError(errorMessage);
    }

    /** This will return SUCCESS through listener. */
    @Override
    @JavascriptInterface
    public void onSilentRenewSuccess(String loginInfo) {
        _listener.onSilentRenewSuccess(loginInfo);
    }

    /** This will return ERROR through listener. */
    @Override
    @JavascriptInterface
    public void onSilentRenewError(String errorMessage) {
        _listener.onSilentRenewError(errorMessage);
    }
}
