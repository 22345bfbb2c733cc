/*
 * Passes an event name and optional extra data from JavaScript to the hosting ElbeLorMain
 * activity's logFirebaseEvent, then reports success.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SendFireBaseEvent extends CordovaPlugin {

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("sendfirebaseevent")) {
            String eventName = args.getString(0);
            String additionalData = null;
            // Extra data is read only when a second argument exists; otherwise null is passed. A
            // missing event name throws JSONException before anything is logged.
            if(args.length() > 1) {
                additionalData = args.getString(1);
            }

            ((ElbeLorMain)(cordova.getActivity())).logFirebaseEvent(eventName, additionalData);

            // success is sent right after logFirebaseEvent returns, on the thread that called
            // execute.
            callbackContext.success();

            return true;
        }
        return false;
    }
}
