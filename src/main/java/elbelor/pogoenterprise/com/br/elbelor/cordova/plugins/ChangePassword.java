/*
 * Cordova action that, on the UI thread, opens the change-password screen through CoreActivity and
 * then sends a back press to the current activity. The callback context is passed along but never
 * answered.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import com.lannezo.droid.core.ui.CoreActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ChangePassword extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("changepassword")) {
            changepassword(callbackContext);
            return true;
        } else {
            return false;
        }
    }

    private void changepassword(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CoreActivity.showChangePassword(cordova.getActivity(), null);
                // This runs in the same UI-thread task, right after showChangePassword returns.
                cordova.getActivity().onBackPressed();
            }
        });
    }
}
