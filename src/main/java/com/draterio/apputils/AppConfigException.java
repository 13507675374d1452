package com.draterio.apputils;

/**
 * The app is not set up for the account in the cloud (HTTP 403).
 */
public class AppConfigException extends CloudException {
	public AppConfigException(String message) {
		super(message);
	}
}
