/*
 * Opens a URL passed from JavaScript with an ACTION_VIEW intent, letting the system pick an app
 * that handles it.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenExternalUrl extends CordovaPlugin {

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("openexternalurl")){
            try{
                String url = args.getString(0);
                Intent viewIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                );
                cordova.getActivity().startActivity(viewIntent);
            }catch(Exception e){
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            return true;
        }else{
            return false;
        }
    }

}
