package com.lannezo.droid.core.utils;

/**
 * Callbacks for login and silent renew outcomes, each carrying a message string.
 */
public interface ISSOWebAppInterfaceListener {
    public void onLoginSuccess(String toast);
    public void onLoginError(String toast);
    public void onSilentRenewSuccess(String toast);
    public void onSilentRenewError(String toast);
}
