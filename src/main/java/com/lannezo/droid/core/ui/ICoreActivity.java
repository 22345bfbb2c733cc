/*
 * Progress-dialog and enabled-state contract that CoreActivity implements.
 */
package com.lannezo.droid.core.ui;

public interface ICoreActivity {

    boolean isEnabled();

    void showProgressDialog(boolean cancelable);

    void dismissProgressDialog();
}
