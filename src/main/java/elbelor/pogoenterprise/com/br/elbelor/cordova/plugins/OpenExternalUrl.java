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
            boolean success = false;
            try{
                String url = args.getString(0);
                Intent viewIntent = new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse(url)
                );
                cordova.getActivity().startActivity(viewIntent);
                success = true;
            }catch(Exception e){
                success = false;
                e.printStackTrace();
            }
            return success;
        }else{
            return false;
        }
    }

}
