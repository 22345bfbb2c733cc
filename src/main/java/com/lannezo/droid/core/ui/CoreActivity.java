/*
 * Base activity that tracks whether the screen is in the foreground and shows or dismisses a
 * progress dialog only while it is. Static helpers route a user to the login or change-password
 * screens, passing the class name to return to as the "class_name" extra. checkLogin gives the
 * must-change-password flag priority over the logged-in check.
 */
package com.lannezo.droid.core.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lannezo.droid.core.R;
import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.utils.Utils;

public class CoreActivity extends FragmentActivity implements ICoreActivity {

    /**
     * Static, so the values are shared by every screen and forwarded to LoginActivity by
     * showLogin.
     */
    protected static String login_title;
    protected static String appVersion;
    protected ProgressDialog progressDialog;
    /**
     * True between onResume and onPause; gates every progress-dialog call.
     */
    private boolean enabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, false);
    }

    public void onCreate(Bundle savedInstanceState, Boolean checkLogin) {
        String className = this.getClass().getName();
        // The third overload does the actual work, so subclasses can call any overload and still
        // reach the optional login check.
        onCreate(savedInstanceState, checkLogin, className);
    }

    public void onCreate(Bundle savedInstanceState, Boolean checkLogin, String className) {
        super.onCreate(savedInstanceState);
        if (checkLogin) {
            checkLogin(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must run before enabled is cleared, because dismissProgressDialog does nothing while the
        // activity is disabled.
        dismissProgressDialog();
        enabled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void showProgressDialog(boolean cancelable) {
        if (isEnabled()) {
            // Dismisses any previous dialog first, so only one is tracked at a time.
            dismissProgressDialog();
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.CoreActivity_showProgressDialog_title), true, cancelable);
        }
    }

    public void showProgressDialog(boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        if (isEnabled()) {
            dismissProgressDialog();
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.CoreActivity_showProgressDialog_title), true, cancelable, onCancelListener);
        }
    }

    public void dismissProgressDialog() {
        if (isEnabled()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Returns false after launching another screen. The change-password branch leaves the current
     * activity open, while showLogin finishes it.
     */
    public static boolean checkLogin(Activity activity) {

        boolean isLoggedIn = true;

        if (LoginDAO.getInstance().mustChangePassword(activity)) {
            showChangePassword(activity);
            isLoggedIn = false;
        } else {
            if (!LoginDAO.getInstance().isLoggedIn(activity)) {

                showLogin(activity);
                isLoggedIn = false;

            }
        }

        return isLoggedIn;
    }

    public static void logOff(Activity activity, String className) {
        LoginDAO.getInstance().clearLoginToken(activity, false);
        showLogin(activity, className);
    }

    public static void showLogin(Activity activity) {
        showLogin(activity, activity.getClass().getName());
    }

    public static void showLogin(Activity activity, String className) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // An empty className falls back to the caller's own class name.
        intent.putExtra("class_name", Utils.stringIsNullOrEmpty(className) ? activity.getClass().getName() : className);
        intent.putExtra("login_title", login_title);
        // The version extra is added only when a non-empty value was set.
        if (appVersion != null && !"".equals(appVersion)) {
            intent.putExtra("appVersion", appVersion);
        }

        activity.startActivity(intent);
        activity.finish();
    }

    public static void changePassword(Activity activity, String className) {
        // Sets the flag before showing the screen, so a later checkLogin also routes here.
        LoginDAO.getInstance().setMustChangePassword(activity, true);
        showChangePassword(activity, className);
    }

    public static void showChangePassword(Activity activity) {
        showChangePassword(activity, null);
    }

    public static void showChangePassword(Activity activity, String className) {
        Intent intent = new Intent(activity, ChangePasswordActivity.class);
        // Any non-null className, even "", finishes the caller. For example,
        // showChangePassword(activity) passes null and keeps the caller open, while an explicit
        // name closes it.
        boolean finish = (className != null);
        if (Utils.stringIsNullOrEmpty(className)) {
            // Falls back to the "class_name" extra the caller was started with, and then to the
            // caller's own class name.
            className = activity.getIntent().getStringExtra("class_name");
        }
        intent.putExtra("class_name", Utils.stringIsNullOrEmpty(className) ? activity.getClass().getName() : className);
        activity.startActivity(intent);
        if (finish) {
            activity.finish();
        }
    }
}
