/*
 * Handles the reply to the ChangeUserPassword request that LoginDAO.changeUserPassword sends after
 * storing the requested user name here. On a non-null reply it saves the returned token and
 * settings under the replied login, clears the must-change-password flag and shows a toast.
 * Subclasses are then told whether that login differs from the stored one.
 */
package com.lannezo.droid.core.dao;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lannezo.droid.core.net.PogoServletResponse;
import com.lannezo.droid.core.ui.PogoServerConnectionListener;

import org.json.JSONObject;

public abstract class ChangeUserPasswordListener extends PogoServerConnectionListener {

	/**
	 * Constructor
	 * @param context
	 */
	public ChangeUserPasswordListener(Context context) {
		super(context, null, false, false, true);
	}

	public abstract void onSucess(boolean isNewUser);

	@Override
	public void onPogoServletExecuted(PogoServletResponse pogoServletResponse) {
		super.onPogoServletExecuted(pogoServletResponse);

		boolean isNewUser = false;
		if (pogoServletResponse != null) {
			String userName = getUserNameFromPogoServletResponse(pogoServletResponse);
			putObject("userName", userName);
			// This is read before setLoginTokenAndSettings overwrites the stored name, and case is
			// ignored, so "Ana" after "ana" is not a new user.
			isNewUser = !userName.equalsIgnoreCase(LoginDAO.getInstance().getLoginUserName(pogoContext));
			LoginDAO.getInstance().setLoginTokenAndSettings(pogoContext, userName, pogoServletResponse);
			LoginDAO.getInstance().setMustChangePassword(pogoContext, false);
			Log.i("ChangeUserPasswordListener", "Successful Change Password: " + userName);
			Toast.makeText(pogoContext, "Senha alterada com sucesso!", Toast.LENGTH_SHORT).show();
		}
		// This is also reached with a null reply, which reports false.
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
