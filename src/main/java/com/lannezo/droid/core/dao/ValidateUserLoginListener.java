/*
 * Handles replies to the ValidateUserLogin and CheckLoginExpiration requests, which LoginDAO sends
 * after storing the requested user name here. Before the call it clears the saved token and
 * profile but keeps the saved user name. On a non-null reply it compares the replied login with
 * that kept name and wipes the name too when they differ. It then stores the new token and
 * settings and tells subclasses whether the user changed.
 */
package com.lannezo.droid.core.dao;

import android.content.Context;
import android.util.Log;

import com.lannezo.droid.core.net.PogoServletResponse;
import com.lannezo.droid.core.ui.PogoServerConnectionListener;

import org.json.JSONObject;

public abstract class ValidateUserLoginListener extends PogoServerConnectionListener {

	/**
	 * Constructor
	 * @param context
	 */
	public ValidateUserLoginListener(Context context) {
		super(context, null, false, true, false);
	}

	public abstract void onSucess(boolean isNewUser);

	@Override
	public void onPreExecute() {
		showProgressDialog(false);
		// Passing false keeps login_user_name, which the reply handler compares against.
		LoginDAO.getInstance().clearLoginToken(pogoContext, false);
	}

	@Override
	public void onPogoServletExecuted(PogoServletResponse pogoServletResponse) {
		super.onPogoServletExecuted(pogoServletResponse);
		boolean isNewUser = false;
		if (pogoServletResponse != null) {
			String userName = getUserNameFromPogoServletResponse(pogoServletResponse);
			putObject("userName", userName);
			isNewUser = !userName.equalsIgnoreCase(LoginDAO.getInstance().getLoginUserName(pogoContext));
			if (isNewUser) {
				LoginDAO.getInstance().clearLoginToken(pogoContext, true);
			}
			LoginDAO.getInstance().setLoginTokenAndSettings(pogoContext, userName, pogoServletResponse);
			Log.i("ValidateUserLoginListener", "Successful Login: " + userName);
		}
		onSucess(isNewUser);
	}

	private String getUserNameFromPogoServletResponse(PogoServletResponse pogoServletResponse) {
		try {
			JSONObject jo = LoginDAO.getInstance().getLoginResponseObj(pogoServletResponse.getJsonString());
			return jo.getString("login");
		} catch (Exception e) {
			// the user name the call was made for
			return (String) getObject("userName");
		}
	}
	
}
