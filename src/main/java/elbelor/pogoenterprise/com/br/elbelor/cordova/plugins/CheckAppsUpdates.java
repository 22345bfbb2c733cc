/*
 * Cordova action that asks the ElbeLorMain host activity to check for app updates, passing true,
 * and then reports success.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

//Atualmente só chama a activity com um método para verificar updates
public class CheckAppsUpdates extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("checkappsupdates")) {
            ((ElbeLorMain)cordova.getActivity()).CheckAppsUpdates(true);
            // Success is sent as soon as CheckAppsUpdates returns and carries no result from it.
            callbackContext.success();
            return true;
        } else {
            return false;
        }
    }
}
