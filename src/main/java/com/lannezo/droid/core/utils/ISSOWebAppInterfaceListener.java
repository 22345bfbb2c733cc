/*
 * Callback contract for the four outcomes of an SSO login or silent renew, each reporting a
 * string.
 */
package com.lannezo.droid.core.utils;

public interface ISSOWebAppInterfaceListener {
    public void onLoginSuccess(String loginInfo);
    public void onLoginError(String errorMessage);
    public void onSilentRenewSuccess(String loginInfo);
    public void onSilentRenewError(String errorMessage);
}
