/*
 * Exposes Java methods to JavaScript in a WebView, each acting on the activity passed to the
 * constructor: closing it, opening a URL through an ACTION_VIEW intent, or closing it and passing
 * credentials to LoginActivity's forceLogin.
 */
package com.lannezo.droid.core.nativebridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.lannezo.droid.core.ui.LoginActivity;

/**
 * 
 * Ela cria Objetos java que poderão ser chamados através de javascript 
 */
public class PogoCoreWebViewNativeBridge {

  
  Activity mActivity;
  
  public PogoCoreWebViewNativeBridge(Activity activity) {
    mActivity = activity;
  }

  @JavascriptInterface
  public void closeCurrentWindow() {
    mActivity.finish();
  }
  
  @JavascriptInterface
  public void openExternalUrl(String eurl){
    try {

      Intent i =
          new Intent(Intent.ACTION_VIEW,
              Uri.parse(eurl));
      mActivity.startActivity(i);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Chama o forceLogin da activity LoginActivity
   * @param UserId
   * @param Password
   */
  @JavascriptInterface
  public void doLogin(String UserId, String Password){
    try {

      mActivity.finish();
      // This runs after finish() has been requested on this activity; any exception is printed and
      // swallowed, so the script sees no failure.
      LoginActivity._instance.forceLogin(UserId, Password);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
