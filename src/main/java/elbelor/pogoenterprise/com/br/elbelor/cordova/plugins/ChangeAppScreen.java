/*
 * Cordova action that switches the ElbeLorMain host activity's full-screen mode and, for the
 * values LANDSCAPE or PORTRAIT, its orientation. Both arguments are read on the calling thread,
 * and the activity changes then run on the UI thread. The callback is never answered.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.content.pm.ActivityInfo;

import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ChangeAppScreen extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("changeappscreen")) {
            // getBoolean and getString throw JSONException when index 0 or 1 is missing, so a bad
            // call fails before any UI work is queued.
            Boolean changeScreenMode = args.getBoolean(0);
            String newScreenOrientation = args.getString(1);

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ElbeLorMain activity = (ElbeLorMain)cordova.getActivity();
                    activity.setFullScreen(changeScreenMode);

                    // Any other string, including "landscape" in lowercase, leaves the orientation
                    // as it is while the full-screen flag is still applied.
                    if(newScreenOrientation.equals("LANDSCAPE")){
                        activity.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    else if (newScreenOrientation.equals("PORTRAIT")){
                        activity.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            });

            return true;
        } else {
            return false;
        }
    }
}
