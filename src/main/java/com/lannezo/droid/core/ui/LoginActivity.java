/*
 * Hosts the sign-in screen. onCreate asks for any missing minimal runtime permissions, then loads
 * the sign-in page from a string resource into a web view with JavaScript, DOM storage and a
 * bridge object named Android. The page reports back through the ISSOWebAppInterfaceListener
 * methods. onLoginSuccess stores the token and settings through LoginDAO, starts the activity
 * named by the class_name extra and closes this screen, while login failures appear as toasts.
 * Links that leave the sign-in server's scheme and authority are handed to
 * PogoCoreWebViewNativeBridge, and the static helpers measure the display and decode downscaled
 * bitmaps.
 */
package com.lannezo.droid.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lannezo.droid.core.R;
import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.nativebridge.PogoCoreWebViewNativeBridge;
import com.lannezo.droid.core.utils.ISSOWebAppInterfaceListener;
import com.lannezo.droid.core.utils.PermissionManager;
import com.lannezo.droid.core.utils.SSOWebAppInterface;
import com.lannezo.droid.core.utils.Utils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends CoreActivity implements ISSOWebAppInterfaceListener {

    /**
     * Static handle to the activity, assigned in onCreate; each newly created LoginActivity
     * overwrites it.
     */
    public static LoginActivity _instance = null;

    ImageView imgBG;
    private boolean enable_2nd_auth_factor = false;
    /**
     * Fully qualified name of the activity to open after a successful login, read from the
     * class_name extra; when it is null or empty, onLoginSuccess only closes this screen.
     */
    private String class_name;
    private Button forgotPasswordButton, forgotPasswordButton2;
    private Boolean regularRequest;
    private String authEmail = "";
    private String authCode = "<AUTH_CODE_PLACEHOLDER>";
    private boolean userChanged = false;
    private String tmpPwd = null;
    private boolean isShowingPassword = false;
    private TextView txtVersionName;
    private int stateToSave;
    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult; the two uses must stay equal or the refusal dialog never
     * appears.
     */
    private int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 12;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        _instance = this;

        // requestWindowFeature must run before setContentView below, because Android throws if a
        // window feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.regularRequest = this.getResources().getBoolean(R.bool.regular_request);

        // Runtime permissions exist only from Marshmallow on. The request is asynchronous, so the
        // page still loads while the system dialog is up, and the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager permManager = new PermissionManager();
            if(!permManager.hasMinimalPermissions(this.getApplicationContext())) {
                List<String> permissionList = permManager.getMinimalPermissions();
                try {
                    String[] permArray = permissionList.toArray(new String[0]);
                    ActivityCompat.requestPermissions(this, permArray, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                } catch (Exception e) {
                    Log.e("SplashActivity", e.getMessage());
                }
            }
        }

        isTablet();


        this.class_name = this.getIntent().getStringExtra("class_name");

        setContentView(R.layout.login_appcenter_vid);

        WebView myWebView  = (WebView) findViewById(R.id.loginWebView);

        // From Lollipop, third-party cookies are opt-in per web view, so they are enabled on this
        // view; earlier versions only have the global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        // Remote debugging of the page is switched on only when the app is built debuggable.
        if(0 != (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // Page scripts see the bridge as the global Android object, and it receives this activity,
        // which implements ISSOWebAppInterfaceListener; JavaScript is enabled just above so the
        // page can reach it.
        myWebView.addJavascriptInterface(new SSOWebAppInterface(this, this), "Android");

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the sign-in server's pages stay in this web view, which has the Android bridge
                Uri login = Uri.parse(getString(R.string.pogo_core_sso_login_url)), target = Uri.parse(url);
                // Scheme and authority (host, port and user info) are compared, but not the path,
                // so any page on the same server stays here. A target with no authority, such as a
                // mailto link, gives equals(null), which is false, so it goes external.
                if (login.getScheme().equals(target.getScheme()) && login.getAuthority().equals(target.getAuthority())) {
                    // false lets the web view load the URL itself; the true below cancels the load
                    // in this view.
                    return false;
                }
                new PogoCoreWebViewNativeBridge(LoginActivity.this).openExternalUrl(url);
                return true;
            }
        });
        myWebView.loadUrl(this.getResources().getString(R.string.pogo_core_sso_login_url));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Presence is checked again through PermissionManager rather than grantResults, so the
        // dialog shows whenever a minimal permission is still missing, whichever ones the user
        // answered.
        if(requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            PermissionManager permManager = new PermissionManager();
            if(!permManager.hasMinimalPermissions(this.getApplicationContext())) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.phone_permission_not_granted_title)
                        .setMessage(R.string.phone_permission_not_granted_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // OK finishes the activity and System.exit(0) ends the whole
                                // process. The dialog is cancelable by default, so Back closes it
                                // without reaching this path.
                                LoginActivity.this.finish();
                                System.exit(0);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

	/**
	 * Reads screenLayout through reflection. If that fails, screenSize stays 1, which equals
	 * SCREENLAYOUT_SIZE_SMALL and gives false. Large and xlarge count as tablets, and so does
	 * anything else, including SCREENLAYOUT_SIZE_UNDEFINED (0). Example: size bits of 3, which
	 * means large, return true.
	 */
	public Boolean isTablet()
	{
		Boolean ret = false;
		int screenSize = 1;
		Configuration config = getResources().getConfiguration();
		try {
			Field f = config.getClass().getDeclaredField("screenLayout");
			screenSize = f.getInt(config);
		} catch (Exception ex) {
		}
		
		switch(screenSize & Configuration.SCREENLAYOUT_SIZE_MASK){
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			ret = false;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			ret = false;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			ret = true;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			ret = true;
			break;
		default:
			ret = true;
		}
		Log.i("tag", "isTablet " + ret);
		return ret;
	}
    


    private void helpVideo() {
        Intent i = new Intent(LoginActivity.this, VideoHelpActivity.class);
        startActivity(i);
    }

    private void helpPdf() {
        Intent i = new Intent(LoginActivity.this, PdfViewActivity.class);
        startActivity(i);
    }

    /**
     * Width of the default display in pixels. From API 13 on, Display.getSize fills a Point; older
     * versions fall back to the deprecated getWidth. getHeight below makes the same split for the
     * height.
     */
    public static int getWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            Point size = new Point();
            manager.getDefaultDisplay().getSize(size);
            return size.x;
        } else {
            Display d = manager.getDefaultDisplay();
            return d.getWidth();
        }
    }

    public static int getHeight(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            Point size = new Point();
            manager.getDefaultDisplay().getSize(size);
            return size.y;
        } else {
            Display d = manager.getDefaultDisplay();
            return d.getHeight();
        }
    }

    /**
     * Precondition: context must be a LoginActivity, or the cast throws ClassCastException. Starts
     * from the display height, subtracts the status bar height when the framework defines that
     * dimen (getIdentifier returns 0 if not), then subtracts the theme's action bar size when it
     * resolves. Example: a 1920 px display, a 72 px status bar and a 168 px action bar give 1680.
     */
    public static int getHeightUsable(Context context) {
        LoginActivity a = (LoginActivity) context;

        DisplayMetrics metrics = a.getResources().getDisplayMetrics();
        float height   = metrics.heightPixels;

        Resources myResources = a.getResources();
        int idStatusBarHeight = myResources.getIdentifier("status_bar_height", "dimen", "android");
        if (idStatusBarHeight > 0) {
            height = height - myResources.getDimensionPixelSize(idStatusBarHeight);
        }

        TypedValue tv = new TypedValue();
        boolean foundValue = a.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        if (foundValue) {
            int actionBarHeight = myResources.getDimensionPixelSize(tv.resourceId);
            height = height - actionBarHeight;
        }

        return (int) height;
    }

    /**
     * Decodes a resource scaled down toward reqWidth by reqHeight in two passes. The bounds-only
     * pass fills outWidth and outHeight without allocating pixels, then calculateInSampleSize
     * picks the factor for the real decode.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        InputStream mInputStream = res.openRawResource(resId);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(mInputStream, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set, from a fresh stream since the first decode consumed it
        options.inJustDecodeBounds = false;
        mInputStream = res.openRawResource(resId);
        return BitmapFactory.decodeStream(mInputStream, null, options);
    }

    /**
     * Returns the smaller of the rounded height and width ratios, or 1 when the image already fits
     * both sides. Example: a 2000 wide by 1000 high image with a 500x500 request gives ratios 2
     * and 4, so 2. A 300 by 1000 image gives round(0.6)=1 and 2, so 1 and no downsampling.
     * BitmapFactory rounds values that are not powers of two down to one.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    private void configView(boolean visibility) {

    }

    private Activity getActivity() {
        return this;
    }

  @Override
  public void onSilentRenewSuccess(String loginInfo) {

  }

  @Override
  public void onSilentRenewError(String errorMessage) {

  }

  @Override
  public void onLoginSuccess(String loginInfo) {
    try {
      JSONObject jsonInfo = new JSONObject(loginInfo);
      // The new username is compared with the stored one, ignoring case. A missing username field
      // reads as an empty string, so it counts as a change unless the stored name also matches it.
      // Example: a stored alice and a new Alice is not a change.
      Boolean isUserChange = !jsonInfo.optString("username").equalsIgnoreCase(LoginDAO.getInstance().getLoginUserName(this));
      if (isUserChange) {
          // The old user's token is cleared before the new token and settings are written; the
          // reverse order would wipe the fresh login.
          LoginDAO.getInstance().clearLoginToken(this, true);
      }
      LoginDAO.getInstance().setLoginTokenAndSettings(this, jsonInfo);
      if (!Utils
          .stringIsNullOrEmpty(this.class_name)) {
        @SuppressWarnings("rawtypes")
        Class nextActivity = Class.forName(this.class_name);
        Intent intent = new Intent(LoginActivity.this, nextActivity);
        // The extras tell the next activity that a login just happened and whether the user
        // differs from the one stored before.
        intent.putExtra("new_login", true);
        intent.putExtra("user_change", isUserChange);
        startActivity(intent);
      }
      this.finish();
    } catch (Exception e) {
      onLoginError(e.toString());
    }
  }

    @Override
    public void onLoginError(final String errorMessage) {
        // the page's bridge calls this on a background thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Toasts must be shown on the UI thread. runOnUiThread runs the block at once when
                // called from that thread, as from onLoginSuccess's catch on the UI thread, and
                // posts it otherwise.
                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

  private void send2ndAuthCode(Boolean isResendCode) {
  }

  public void forceLogin(String username, String password) {
  }

}
