/*
 * Sends a text message to the server's Echo servlet through the shared PogoServerClient and
 * reports the reply to the caller's listener. The message is wrapped as the only entry of a
 * pogoRootList array, keyed by the java.lang.String type name. If building that JSON fails,
 * nothing is sent.
 */
package com.lannezo.droid.core.dao;

import android.content.Context;
import android.util.Log;

import com.lannezo.droid.core.net.IPogoServerConnectionListener;
import com.lannezo.droid.core.net.PogoServerClient;
import com.lannezo.droid.core.net.PogoServletRequest;

import org.json.JSONObject;
import org.json.JSONStringer;

public class EchoDAO {
	
	private static EchoDAO instance;
	
	/**
	 * Private constructor
	 */
	private EchoDAO() {
		// Do nothing here
	}
	
	/**
	 * Get instance
	 * @return EchoDAO
	 */
	public synchronized static EchoDAO getInstance(){
		if(instance == null){
			instance = new EchoDAO();
		}
		return (instance);
	}
	
	public void sendEchoMessage(Context ctx, String msg, IPogoServerConnectionListener pogoServerConnectionListener) {
		JSONObject echoInfoObj = getEchoInfo(msg);
		if (echoInfoObj != null) {
			PogoServletRequest req = new PogoServletRequest(ctx, "Echo", echoInfoObj.toString());
			try {
				// Failures while starting the asynchronous call are only logged here and are not
				// rethrown to the caller.
				PogoServerClient.getInstance().executeAsync(ctx, req, pogoServerConnectionListener);
				Log.i("sendEchoMessage", "Sending echo message Async: " + msg);
			} catch (Exception e) {
				Log.e("EchoDAO.sendEchoMessage", "Exception: " + e);
			}
		}
	}
	
	public JSONObject getEchoInfo(String msg) {
		try {
			JSONStringer echoInfoStr = new JSONStringer().object().key("java.lang.String").value(msg).endObject();
			// For example, msg "hi" gives {"pogoRootList":[{"java.lang.String":"hi"}]}.
			String echoJsonStr = "{\"pogoRootList\":[" + echoInfoStr.toString() + "]}";
			return new JSONObject(echoJsonStr);
		} catch (Exception je) {
			Log.e("EchoDAO", "sendEchoMessage: " + je);
			return null;
		}
	}
	
}
