/*
 * Turns push notifications on or off from a 1/0 flag sent by JavaScript. The choice is recorded
 * through SingletonHelper and success is sent at once. Enabling then fetches the Firebase
 * messaging token asynchronously and has AppCenterFirebaseMessagingService send it to the backend
 * and store it. Disabling sends and stores an empty registration ID instead.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.util.Log;

import elbelor.pogoenterprise.com.br.elbelor.SingletonHelper;
import elbelor.pogoenterprise.com.br.elbelor.pusnotification.AppCenterFirebaseMessagingService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SetPushNotifications extends CordovaPlugin {

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("setpushnotifications")) {

            // An empty argument list gets an explicit error rather than the JSONException that
            // getString would throw.
            if(args.length() <= 0) {
                callbackContext.error("No parameter received, please send 1 to enable push notification or 0 to disable it");
                return true;
            }
            // Any number other than 1, such as 2 or -1, is treated as disable. A non-numeric
            // string throws NumberFormatException out of execute before anything is recorded.
            int newState = Integer.parseInt(args.getString(0));

            SingletonHelper.recordPushNotification(cordova.getActivity(), newState == 1);

            // Success is reported before the token fetch finishes, so the JavaScript callback
            // cannot tell whether registration worked.
            callbackContext.success();

            if(newState == 1) {
                // [ INIT - Recover PUSH NOTIFICATION ID ]
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                // A listener called on an incomplete task ignores it without
                                // touching the token.
                                if (!task.isComplete()) {
                                    return;
                                }
                                // A failed token fetch is only logged; the recorded preference
                                // stays enabled and no new registration ID is sent or stored.
                                if (!task.isSuccessful()) {
                                    Log.w("FIREBASE", "getInstanceId failed", task.getException());
                                    return;
                                }

                                // Get new Instance ID token
                                String token = task.getResult();

                                // The token is sent to the backend first and then stored locally,
                                // both through the plugin's current activity.
                                AppCenterFirebaseMessagingService.sendRegistrationIdToBackend(cordova.getActivity(),token);
                                AppCenterFirebaseMessagingService.storeRegistrationId(cordova.getActivity(),token);
                            }
                        });
                // [ END - Recover PUSH NOTIFICATION ID ]
            } else {
                // Disabling clears the registration by sending and storing an empty string,
                // synchronously on the calling thread.
                AppCenterFirebaseMessagingService.sendRegistrationIdToBackend(cordova.getActivity(), "");
                AppCenterFirebaseMessagingService.storeRegistrationId(cordova.getActivity(), "");
            }

            return true;
        }
        return false;
    }
}
