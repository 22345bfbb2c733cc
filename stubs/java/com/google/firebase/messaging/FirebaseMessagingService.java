// Stand-in for Google's Firebase Cloud Messaging service, which works only with Google's servers:
// the base class of the app's push service; no messages or new tokens ever arrive.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }
}
