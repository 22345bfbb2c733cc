/*
 * Cordova plugin that passes an app ID and a URL from JavaScript to the hosting ElbeLorMain
 * activity's openAppByID, running that call on the UI thread.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenAppCenterApp extends CordovaPlugin {

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("openappcenterapp")){
            // Index 0 arrives as a string and is parsed to an int, so a non-numeric value throws
            // NumberFormatException out of execute.
            int appID = Integer.parseInt(args.getString(0));
            String url = args.getString(1);
            openappcenterapp(callbackContext, appID, url);
            return true;
        }
        return false;
    }

    /**
     * No callback result is sent on success; execute returns true before openAppByID runs on the
     * UI thread.
     */
    private void openappcenterapp(CallbackContext callbackContext, final int appID, final String url) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ElbeLorMain activity = (ElbeLorMain)(cordova.getActivity());
                activity.openAppByID(appID, url);
            }
        });
    }
}
