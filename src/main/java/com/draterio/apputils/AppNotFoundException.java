package com.draterio.apputils;

/**
 * The cloud does not know the app (HTTP 410).
 */
public class AppNotFoundException extends CloudException {
	public AppNotFoundException(String message) {
		super(message);
	}
}
