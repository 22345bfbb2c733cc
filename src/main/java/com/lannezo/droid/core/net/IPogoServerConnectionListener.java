/*
 * Callbacks a caller hands to the connection task to hear about each stage of a server call:
 * start, success with or without an app update, timeout, transport error and servlet error.
 */
package com.lannezo.droid.core.net;

/**
 * Interface de tratamento de comunicaçao com o servidor Pogo
 *
 */
public interface IPogoServerConnectionListener {

	void onPogoServletExecuted(PogoServletResponse pogoResponse);
	void onPogoServletExecutedWithAppUpdate(PogoServletResponse pogoResponse);

	void onHTTPRequestTimeOut(Exception e);

	void onHTTPRequestError(Exception e);

	void onPreExecute();

	void onError(PogoServletResponse pogoResponse, Exception e);
	
	void onPogoServletError(PogoServletResponse pogoResponse, Exception e);
}
