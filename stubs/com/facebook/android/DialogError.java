/*
 * Part of the stand-in Facebook client (see Facebook.java): a sign-in that could not reach the
 * server.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
