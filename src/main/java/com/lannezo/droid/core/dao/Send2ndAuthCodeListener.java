/*
 * Handles the reply to the Send2FactorAuthenticationCodeToUser request from
 * LoginDAO.send2ndAuthCode. It reads the code and email fields from the parsed reply and passes
 * them to subclasses. Both are null when the reply is null.
 */
package com.lannezo.droid.core.dao;

import android.content.Context;

import com.lannezo.droid.core.net.PogoServletResponse;
import com.lannezo.droid.core.ui.PogoServerConnectionListener;

import org.json.JSONObject;

public abstract class Send2ndAuthCodeListener extends PogoServerConnectionListener {

	/**
	 * Constructor
	 * @param context
	 */
	public Send2ndAuthCodeListener(Context context) {
		super(context, null, false, true, false);
	}

	public abstract void onSucess(String code, String email);

	@Override
	public void onPreExecute() {
		showProgressDialog(false);
	}

	@Override
	public void onPogoServletExecuted(PogoServletResponse pogoServletResponse) {
		super.onPogoServletExecuted(pogoServletResponse);
		String code = null;
		String email = null;
		if (pogoServletResponse != null) {
			code = getValueFromPogoServletResponse(pogoServletResponse, "code");
			email = getValueFromPogoServletResponse(pogoServletResponse, "email");
		}
		onSucess(code, email);
	}

	private String getValueFromPogoServletResponse(PogoServletResponse pogoServletResponse, String key) {
		try {
			JSONObject jo = LoginDAO.getInstance().get2ndAuthResponseObj(pogoServletResponse.getJsonString());
			// A missing key throws here, and so does a null parsed object; both cases return null,
			// and one field can be null while the other is set.
			return jo.getString(key);
		} catch (Exception e) {
			return null;
		}
	}
}
