/*
 * Forwards the openhelpdeskpage action to the hosting ElbeLorMain activity, ignoring any
 * arguments.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenHelpDeskPage extends CordovaPlugin {

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("openhelpdeskpage")){
            // Runs on the thread that calls execute rather than being posted to the UI thread, and
            // sends no callback result. The cast fails if the host activity is of another class.
            ElbeLorMain activity = (ElbeLorMain)(cordova.getActivity());
            activity.openHelpDeskPage();
            return true;
        }
        return false;
    }
}
