/*
 * Listener that records the outcome of one server call in a Bundle instead of acting on it, so the
 * caller can read a result code, exception text and response afterwards. Each outcome callback
 * replaces the whole Bundle, so only the latest result is kept. onPreExecute and onError only log.
 */
package com.lannezo.droid.core.net;

import android.os.Bundle;
import android.util.Log;

/**
 * Trata a conexão com o servidor Pogo através da implementação de um Bundle
 */
public class PogoServerConnectionListenerBundle implements IPogoServerConnectionListener
{
	
	private static final String TAG = "PogoServerConnectionListenerBundle";
	/**
	 * These codes are stored under "resultCode"; isHttpError treats the first two as transport
	 * failures.
	 */
	public static final int HTTP_REQUEST_TIMEOUT = 991;
	public static final int HTTP_REQUEST_ERROR = 992;
	public static final int POGO_SERVLET_ERROR = 993;
	public static final int POGO_SERVLET_EXECUTED = 994;
	public static final int POGO_SERVLET_EXECUTED_WITH_APPUPDATE = 995;

	private final Bundle mBundle = new Bundle();

	public void onPreExecute() {
		Log.i(TAG, "onPreExecute");
	}

	public void onHTTPRequestTimeOut(Exception e) {
		Log.e(TAG, "onHTTPRequestTimeOut: " + e);
		addResult(HTTP_REQUEST_TIMEOUT, e, null);
	}

	public void onHTTPRequestError(Exception e) {
		Log.e(TAG, "onHTTPRequestError: " + e);
		addResult(HTTP_REQUEST_ERROR, e, null);
	}

	public void onPogoServletError(PogoServletResponse response, Exception e) {
		Log.e(TAG, "onPogoServletError: " + e);
		addResult(POGO_SERVLET_ERROR, e, response);
	}

	/**
	 * The task calls this right after the specific error callback, so leaving the Bundle untouched
	 * keeps that callback's result code.
	 */
	public void onError(PogoServletResponse pogoResponse, Exception e) {
		Log.e(TAG, "onError: " + e);
	}

	public void onPogoServletExecuted(PogoServletResponse pogoResponse) {
		Log.i(TAG, "onPogoServletExecuted: " + pogoResponse);
		addResult(POGO_SERVLET_EXECUTED, null, pogoResponse);
	}
	
	public void onPogoServletExecutedWithAppUpdate(PogoServletResponse pogoResponse) {
		Log.i(TAG, "onPogoServletExecutedWithAppUpdate: " + pogoResponse);
		addResult(POGO_SERVLET_EXECUTED_WITH_APPUPDATE, null, pogoResponse);
	}

	private void addResult(int resultCode, Exception e, PogoServletResponse pogoResponse) {
		// Clearing first drops the exception keys of an earlier failure, so a later success does
		// not keep stale messages.
		mBundle.clear();
		mBundle.putInt("resultCode", resultCode);
		
		if(e != null){
			mBundle.putString("exception_message", e.getMessage());
			mBundle.putString("exception", e.toString());
		}
		
		mBundle.putSerializable("response", pogoResponse);
	}

	public Bundle getResult() {
		// Sets the stored response's JSON string to null and puts it back before handing out the
		// Bundle, so the Bundle carries the response without that string.
		PogoServletResponse response = (PogoServletResponse) mBundle.getSerializable("response");
		if(response != null)
			response.setJsonString(null);
		mBundle.putSerializable("response", response);
		return mBundle;
	}

	public PogoServletResponse getResponse() {
		return (PogoServletResponse) mBundle.getSerializable("response");
	}

	public int getResultCode() {
		// Returns 0 until some outcome callback has run, and 0 matches none of the result codes.
		return mBundle.getInt("resultCode");
	}

	public boolean isHttpError() {
		int result = getResultCode();
		return result == HTTP_REQUEST_ERROR || result == HTTP_REQUEST_TIMEOUT;
	}
}
