package com.lannezo.droid.core.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lannezo.droid.core.net.PogoServerClient;
import com.lannezo.droid.core.net.PogoServletJSONParser;
import com.lannezo.droid.core.net.PogoServletRequest;
import com.lannezo.droid.core.net.PogoServletResponse;
import com.lannezo.droid.core.utils.Utils;

import java.util.Hashtable;

import org.json.JSONObject;

public class LoginDAO {

	public final static String PREFERENCE = "com.lannezo.droid.core";
	public final static String PREFERENCE_SETTINGS = PREFERENCE + ".settings";

	public final static String FOREGROUND_POOLING_INTERVAL = "FOREGROUND_POOLING_INTERVAL";
	public final static String BACKGROUND_POOLING_INTERVAL = "BACKGROUND_POOLING_INTERVAL";

	private static LoginDAO instance;

	/**
	 * Private constructor
	 */
	private LoginDAO() {
		// Do nothing here
	}

	/**
	 * Get instance
	 * @return LoginDAO
	 */
	public synchronized static LoginDAO getInstance(){
		if(instance == null){
			instance = new LoginDAO();
		}
		return (instance);
	}

	/**
	 * Validate login
	 * @param ctx
	 * @param userName
	 * @param password
	 * @param loginListener
	 */
	public void validateUserLogin(Context ctx, String userName, String password, ValidateUserLoginListener loginListener) {
		JSONObject loginInfoObj = getLoginInfoObj(userName, password, "");
		if (loginInfoObj != null) {
			loginListener.putObject("userName", userName);
			PogoServletRequest req = new PogoServletRequest(ctx, "ValidateUserLogin", loginInfoObj.toString());
			PogoServerClient.getInstance().executeAsync(ctx, req, loginListener);
		}
	}

	public void changeUserPassword(Context ctx, String userName, String password, String newPassword, ChangeUserPasswordListener loginListener) {
		JSONObject loginInfoObj = getLoginInfoObj(userName, password, newPassword);
		if (loginInfoObj != null) {
			loginListener.putObject("userName", userName);
			PogoServletRequest req = new PogoServletRequest(ctx, "ChangeUserPassword", loginInfoObj.toString());
			PogoServerClient.getInstance().executeAsync(ctx, req, loginListener);
		}
	}

	public void checkUserLogin(Context ctx, String userName, String password, ValidateUserLoginListener loginListener) {
		JSONObject loginInfoObj = getLoginInfoObj(userName, password, "");
		if (loginInfoObj != null) {
			loginListener.putObject("userName", userName);
			PogoServletRequest req = new PogoServletRequest(ctx, "CheckLoginExpiration", loginInfoObj.toString());
			PogoServerClient.getInstance().executeAsync(ctx, req, loginListener);
		}
	}

	public void send2ndAuthCode(Context ctx, Send2ndAuthCodeListener auth2Listener){
		PogoServletRequest req = new PogoServletRequest(ctx, "Send2FactorAuthenticationCodeToUser", "");
		PogoServerClient.getInstance().executeAsync(ctx, req, auth2Listener);
	}

	/**
	 * Get JSONObject containing login information
	 * @param userName
	 * @param password
	 * @return JSONObject
	 */
	public JSONObject getLoginInfoObj(String userName, String password, String newPassword) {
		try {
			JSONObject loginInfoJsonObj = new JSONObject();
			loginInfoJsonObj.put("userName", userName);
			loginInfoJsonObj.put("password", password);
			if (!Utils.stringIsNullOrEmpty(newPassword)) {
				loginInfoJsonObj.put("newPassword", newPassword);
			}
			return PogoServletJSONParser.getPogoJSONObject(loginInfoJsonObj,
					"com.lannezo.pogoserver.core.pogoservlet.impl.login.LoginInfo");
		} catch (Exception je) {
			Log.e("LoginDAO", "getLoginInfoObj: " + je);
			return null;
		}
	}

	/**
	 * Get JSONObject containing login response
	 * @param loginRespStr
	 * @return JSONObject
	 */
	public JSONObject getLoginResponseObj(String loginRespStr) {
		try {
			return PogoServletJSONParser.getJSONObject(loginRespStr,
					"com.lannezo.pogoserver.core.pogoservlet.impl.login.LoginResponse");
		} catch (Exception je) {
			Log.e("LoginDAO", "getLoginResponseObj: " + je);
			return null;
		}
	}

	/**
	 * Get JSONObject containing 2dn auth response
	 * @param loginRespStr
	 * @return JSONObject
	 */
	public JSONObject get2ndAuthResponseObj(String loginRespStr) {
		try {
			return PogoServletJSONParser.getJSONObject(loginRespStr,
					"br.com.pogoenterprise.appcenter.data.vo.Send2FactorAuthenticationCodeToUserResult");
		} catch (Exception je) {
			Log.e("LoginDAO", "get2ndAuthResponseObj: " + je);
			return null;
		}
	}

	/**
	 * Checks if user is logged in - have and login session
	 * @param ctx
	 * @return Boolean
	 */
	public boolean isLoggedIn(Context ctx){
		//second factor authentication check
		if(Boolean.valueOf(false) && !is2ndAuth(ctx))
			return false;

		String token = getLoginToken(ctx);
		return !Utils.stringIsNullOrEmpty(token);
	}

	/**
	 * Get userName
	 * @param ctx
	 * @return String
	 */
	public String getLoginUserName(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getString("login_user_name", "");
	}

	/**
	 * Get user password
	 * @param ctx
	 * @return String
	 */
	public String getLoginPassword(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getString("login_user_password", "");
	}

	public String getLoginSupervisorFullname(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getString("supervisor_full_name", "");
	}

	/**
	 * Get fullName
	 * @param ctx
	 * @return String
	 */
	public String getLoginFullName(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getString("full_name", "");
	}

	/**
	 * Get CustomerUserId
	 * @param ctx
	 * @return String
	 */
	public String getLoginCustomerUserId(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getString("customeruser_id", "");
	}

	/**
	 * Get if use 2dn auth
	 * @param ctx
	 * @return Boolean
	 */
	public Boolean is2ndAuth(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getBoolean("auth_2dn_factor", false);
	}

	/**
	 * Set if use 2dn auth
	 * @param ctx
	 * @param auth2Needed
	 */
	public void set2ndAuth(Context ctx, Boolean auth2Needed){
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("auth_2dn_factor", auth2Needed);
		edit.commit();
	}
	
	/**
	 * Get AppCenter last version where stuff are updated
	 * @param ctx
	 * @return int
	 */
	public int getAppCenterLastVersion(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getInt("appcenter_last_version", 0);
	}

	/**
	 * Set AppCenter last version where stuff are updated
	 * @param ctx
	 * @param max_revision
	 */
	public void setAppCenterLastVersion(Context ctx, int max_revision){
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("appcenter_last_version", max_revision);
		edit.commit();
	}

	/**
	 * Get default home app ID
	 * @param ctx
	 * @return int
	 */
	public int getDefaultHomeAppID(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getInt("default_home_app_id", 0);
	}

	/**
	 * Set default home app ID
	 * @param ctx
	 * @param default_home_app_id
	 */
	public void setDefaultHomeAppID(Context ctx, int default_home_app_id){
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("default_home_app_id", default_home_app_id);
		edit.commit();
	}

	/**
	 * Get login Session Token
	 * @param ctx
	 * @return String
	 */
	public String getLoginToken(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getString("login_token", "");
	}

	/**
	 * Get last login Session Token
	 * @param ctx
	 * @return String
	 */
	public String getLastLoginToken(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getString("last_login_token", "");
	}

	/**
	 * Get username 
	 * @param ctx
	 * @return String
	 */
	public String getTempUserName(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getString("temp_user_name", "");
	}

	/**
	 * Set user name and login session token from pogoServerResponse
	 * @param ctx
	 * @param userName
	 * @param pogoServletResponse
	 */
	void setLoginTokenAndSettings(Context ctx, String userName, PogoServletResponse pogoServletResponse) {
		if (pogoServletResponse != null) {
			try {
				JSONObject loginRespObj = LoginDAO.getInstance().getLoginResponseObj(pogoServletResponse.getJsonString());
				String token = loginRespObj.getString("token");
				String userFullName = loginRespObj.optString("fullName") != null ? loginRespObj.optString("fullName") : "";
				String customerUserId = loginRespObj.optString("customerUserId") != null ? loginRespObj.optString("customerUserId") : "";
				String supervisorFullName = loginRespObj.optString("supervisorFullName") != null ? loginRespObj.optString("supervisorFullName") : "";
				setLoginToken(ctx, userName, token, userFullName, customerUserId, supervisorFullName);
				setAppSettings(ctx, PogoServletJSONParser.getHashtable(loginRespObj.optString("appSettings")));
			} catch (Exception e) {
				Log.e("LoginDAO", "setLoginTokenAndSettings: " + e);
			}
		}
	}

	/**
	 * Set user name and login session token from a login JSON object
	 * @param ctx
	 * @param loginRespObj
	 */
	public void setLoginTokenAndSettings(Context ctx, JSONObject loginRespObj) {
		if (loginRespObj != null) {
			try {
				int customeruserid =loginRespObj.optInt("customeruserid");
				String token = loginRespObj.optString("token");
				String username = loginRespObj.optString("username") ;
				String userFullName = loginRespObj.optString("userfullname") != null ? loginRespObj.optString("userfullname") : "";
				String supervisorFullName =  "";
				String customerUserId =  customeruserid + "";
				setLoginToken(ctx, username, token, userFullName, customerUserId, supervisorFullName);

			} catch (Exception e) {
				Log.e("LoginDAO", "setLoginTokenAndSettings: " + e);
			}
		}
	}

	/**
	 * Set user name, fullName and login session token
	 * @param ctx
	 * @param userName
	 * @param token
	 * @param fullName
	 * @param supervisorFullName 
	 */
	void setLoginToken(Context ctx, String userName, String token, String fullName, String customeruser_id, String supervisorFullName) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("login_user_name", userName);
		edit.putString("login_token", token);
		edit.putString("full_name", fullName);
		edit.putString("customeruser_id", customeruser_id);
		edit.putString("supervisor_full_name", supervisorFullName);
		edit.commit();
	}

	/**
	 * Set login token
	 * @param ctx
	 * @param token
	 */
	public void setToken(Context ctx, String token) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("login_token", token);
		edit.commit();
	}
	
	/**
	 * Set username
	 * @param ctx
	 * @param userName
	 */
	public void setTempUserName(Context ctx, String userName){
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("temp_user_name", userName);
		edit.commit();
	}

	/**
	 * Set user password: it is not kept in plain text on the device, so any stored one is dropped
	 * @param ctx
	 * @param userPassword
	 */
	public void setUserPassword(Context ctx, String userPassword) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove("login_user_password");
		edit.commit();
	}

	/**
	 * Clear session login
	 * @param ctx
	 * @param logoff
	 */
	public void clearLoginToken(Context ctx, boolean logoff) {
		String lastLoginToken = getLoginToken(ctx);
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		if (logoff) {
			edit.putString("login_user_name", "");
		}
		edit.putString("login_token", "");
		edit.putString("full_name", "");
		edit.putString("customeruser_id", "");
		edit.putString("last_login_token", lastLoginToken);
		edit.putString("supervisor_full_name", "");
		edit.commit();
	}

	/**
	 * Set if user must change password
	 * @param ctx
	 * @param mustChange
	 */
	public void setMustChangePassword(Context ctx, boolean mustChange) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("login_must_change_password", mustChange);
		edit.commit();
	}

	/**
	 * Get if user must change password
	 * @param ctx
	 * @return boolean
	 */
	public boolean mustChangePassword(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return pref.getBoolean("login_must_change_password", false);
	}

	/**
	 * Set app Settings
	 * @param ctx
	 * @param appSettingsTable
	 */
	public void setAppSettings(Context ctx, Hashtable<String, String> appSettingsTable) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.clear();
		if (appSettingsTable != null && appSettingsTable.size() > 0) {
			for(String key : appSettingsTable.keySet()) {
				String value = appSettingsTable.get(key);
				edit.putString("app_settings_" + key, value);
			}
		}
		edit.commit();
	}

	/**
	 * Get app Setting
	 * @param ctx
	 * @param key
	 * @param defaultValue
	 * @return String
	 */
	public String getAppSettings(Context ctx, String key, String defaultValue) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE);
		return pref.getString("app_settings_" + key, defaultValue);
	}

	/**
	 * Get app Setting
	 * @param ctx
	 * @param key
	 * @param defaultValue
	 * @return int
	 */
	public int getAppSettings(Context ctx, String key, int defaultValue) {
		return Integer.parseInt(getAppSettings(ctx, key, Integer.toString(defaultValue)));
	}

}
