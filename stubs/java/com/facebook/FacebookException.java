/* Stand-in for the Facebook SDK (not used from a registry here). */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
