/*
 * Registers or unregisters this device's push token with the server. Registering starts a
 * background AsyncTask, which wraps the token in a DevicePushInfo JSON object and sends a
 * RegisterDeviceForPushNotification request synchronously on its worker thread, with no listener.
 * Unregistering sends the same request with an empty token. When the request has no current
 * session token, it falls back to the last token that LoginDAO.clearLoginToken saved, so it can
 * still run after logout.
 */
package com.lannezo.droid.core.dao;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lannezo.droid.core.net.PogoServerClient;
import com.lannezo.droid.core.net.PogoServletJSONParser;
import com.lannezo.droid.core.net.PogoServletRequest;
import com.lannezo.droid.core.utils.Utils;

import org.json.JSONObject;

public class PushNotificationDAO {
	
	private static PushNotificationDAO instance;
	
	/**
	 * Private constructor
	 */
	private PushNotificationDAO() {
		// Do nothing here
	}
	
	/**
	 * Get instance
	 * @return PushNotificationDAO
	 */
	public synchronized static PushNotificationDAO getInstance(){
		if(instance == null){
			instance = new PushNotificationDAO();
		}
		return (instance);
	}

	/**
	 * Register device for push notification
	 * @param ctx
	 * @param pushToken
	 */
	public void registerDeviceForPushNotification(Context ctx, String pushToken) {
		new RegisterPushTask().execute(ctx, pushToken);
	}

	/**
	 * Unregister device for push notification
	 * @param ctx
	 */
	public void unRegisterDeviceForPushNotification(Context ctx) {
		registerDeviceForPushNotification(ctx, "");
	}

	/**
	 * Get device push info
	 * @param pushToken
	 * @return JSONObject
	 */
	public JSONObject getDevicePushInfo(String pushToken) {
		JSONObject devicePushInfoObj = null;
		try {
			devicePushInfoObj = new JSONObject();
			devicePushInfoObj.put("pushToken", pushToken);
			return PogoServletJSONParser.getPogoJSONObject(devicePushInfoObj,
					"com.lannezo.pogoserver.core.pogoservlet.impl.push.DevicePushInfo");
		} catch (Exception je) {
			Log.e("PushNotificationDAO", "getDevicePushInfo: " + je);
			// On failure this returns the plain object built so far rather than null, so the task
			// still sends it.
			return devicePushInfoObj;
		}
	}

	/**
	 * Device is capable to receive push notifications
	 */
	public boolean isPushNotificationCapable() {
		// FROYO is API level 8.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

    class RegisterPushTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... vals) {
        	// The arguments arrive in the order they were passed to execute: the context, then the
        	// token.
        	Context ctx = (Context) vals[0];
        	String pushToken = (String) vals[1];
			JSONObject devicePushInfoObj = getDevicePushInfo(pushToken);
			if (devicePushInfoObj != null) {
				PogoServletRequest req = new PogoServletRequest(ctx, "RegisterDeviceForPushNotification", devicePushInfoObj.toString());
				if (Utils.stringIsNullOrEmpty(req.getUserSessionToken())) {
					req.setUserSessionToken(LoginDAO.getInstance().getLastLoginToken(ctx));
				}
				try {
					// This blocks the worker thread until the call ends; any exception is only
					// printed, and the task returns null.
					PogoServerClient.getInstance().executeSync(ctx, req, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
        	return null;
        }
    }
	
}
