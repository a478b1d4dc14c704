/*
 * Stand-in for the old Facebook Android SDK's error type (the SDK is not rebuilt here): an error
 * answer from the Graph service.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
