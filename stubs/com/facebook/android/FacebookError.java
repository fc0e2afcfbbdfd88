/*
 * Part of the stand-in Facebook client (see Facebook.java): an error the Graph server answered.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
