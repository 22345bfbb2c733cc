/*
 * Shows a web page for changing the password inside a WebView, with JavaScript, DOM storage and a
 * native bridge exposed to the page. The URL and an optional title come from the launching intent.
 * A progress dialog tracks page loading, and the header offers both a back button and Up
 * navigation.
 */
package com.lannezo.droid.core.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.lannezo.droid.core.R;
import com.lannezo.droid.core.nativebridge.PogoCoreWebViewNativeBridge;

public class ChangePasswordWebPageActivity extends Activity {

  private WebView changePasswordWebView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.change_password_webpage);

    // Both extras are read from the launching intent. The title falls back to a string resource
    // further down when it is missing or empty.
    String url = getIntent().getStringExtra("changePasswordURL");
    String windowTitle = getIntent().getStringExtra("windowTitle");
    changePasswordWebView = (WebView) findViewById(R.id.changePasswordWebView);
    changePasswordWebView.getSettings().setBuiltInZoomControls(false);
    changePasswordWebView.getSettings().setJavaScriptEnabled(true);

    changePasswordWebView.getSettings().setDomStorageEnabled(true);
    // Remote WebView debugging is switched on only when the app is built as debuggable.
    if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    changePasswordWebView.getSettings().setSupportZoom(false);
    changePasswordWebView.setWebViewClient(new WebViewClient());
    changePasswordWebView.loadUrl(url);
    // Page scripts reach PogoCoreWebViewNativeBridge through a global object named "android".
    changePasswordWebView.addJavascriptInterface(new PogoCoreWebViewNativeBridge(this), "android");
    changePasswordWebView.setWebChromeClient(new WebChromeClient() {
      // Created lazily on the first progress callback of a load and reset to null when that load
      // reaches 100%, so the next load gets a fresh dialog.
      private ProgressDialog mProgress;
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // Check if the progress bar is initialized, Show and set progress and message
        if (mProgress == null) {
          mProgress = new ProgressDialog(ChangePasswordWebPageActivity.this);
          mProgress.show();
        }
        // For example, a progress of 40 shows "Download 40%".
        mProgress.setMessage("Download " + String.valueOf(progress) + "%");

        /* If Progress bar is completed, dismiss the progress bar */
        if (progress == 100) {
          mProgress.dismiss();
          mProgress = null;
        }
      }
    });

    // Set default graphic values
    try {
      final ImageButton BackFrame = (ImageButton) findViewById(R.id.btnBackFrameApp);
      BackFrame.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Closes this screen without navigating to a parent.
          finish();
        }
      });

      if (windowTitle == null || windowTitle.isEmpty()) {
        windowTitle = getResources().getString(R.string.change_password_login_text);
      }

      TextView txtAppName = (TextView) findViewById(R.id.txtAppName);
      txtAppName.setText(windowTitle);

    } catch (Exception e) {
    }

    // Force header bar to have Up navegatioin
    try {
      getActionBar().setDisplayHomeAsUpEnabled(true);
    } catch (Exception e) {
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:
        // Navigates to the parent activity declared for this activity, rather than simply
        // finishing.
        NavUtils.navigateUpFromSameTask(this);
        return true;

      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }
}
