package elbelor.pogoenterprise.com.br.elbelor.pusnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import elbelor.pogoenterprise.com.br.elbelor.SingletonHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lannezo.droid.core.dao.PushNotificationDAO;
import com.lannezo.droid.core.utils.Utils;

/**
 * Recebe o token de push do Firebase, registra no servidor e guarda nas preferencias.
 */
public class AppCenterFirebaseMessagingService extends FirebaseMessagingService {

    private final static String PROPERTY_REG_ID = "push_registration_id";

    @Override
    public void onNewToken(String token) {
        Log.i("FIREBASE", "Firebase push token refreshed");

        sendRegistrationIdToBackend(getApplicationContext(), token);
        storeRegistrationId(getApplicationContext(), token);
    }

    /**
     * Registra o token no servidor; um token vazio remove o registro do dispositivo.
     */
    public static void sendRegistrationIdToBackend(Context context, String token) {
        if (Utils.stringIsNullOrEmpty(token)) {
            PushNotificationDAO.getInstance().unRegisterDeviceForPushNotification(context);
        } else {
            PushNotificationDAO.getInstance().registerDeviceForPushNotification(context, token);
        }
    }

    /**
     * Guarda o token nas preferencias do app.
     */
    public static void storeRegistrationId(Context context, String token) {
        SharedPreferences pref = context.getSharedPreferences(SingletonHelper.PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PROPERTY_REG_ID, token);
        edit.commit();
    }
}
