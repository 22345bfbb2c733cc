/*
 * Starts the app's VideoPlayerActivity with a video URL passed from JavaScript.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.content.Intent;

import elbelor.pogoenterprise.com.br.elbelor.VideoPlayerActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PlayVR360Video extends CordovaPlugin {

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("playvr360video")){
          // getString throws JSONException when index 0 is missing, which leaves execute before
          // the activity starts. No callback result is sent on success.
          String url = args.getString(0);
          Intent intent = new Intent(cordova.getActivity(), VideoPlayerActivity.class);
          // The player activity receives the URL under the extra key VIDEO_URL, so renaming it
          // here needs the same change where the extra is read.
          intent.putExtra("VIDEO_URL", url);
          cordova.getActivity().startActivity(intent);
          return true;
        }
        return false;
    }

}
