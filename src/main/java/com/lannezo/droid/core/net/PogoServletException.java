/*
 * Checked exception that the connection task routes to onPogoServletError instead of the
 * transport-error callbacks.
 */
package com.lannezo.droid.core.net;

public class PogoServletException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public PogoServletException(String eMessage) {
		super(eMessage);
	}
	
	public PogoServletException(String eMessage, Throwable thr) {
		super(eMessage, thr);
   }
}
