package com.draterio.apputils;

/**
 * The cloud knows the app but not the resource (HTTP 404).
 */
public class AppResourceNotFoundException extends CloudException {
	public AppResourceNotFoundException(String message) {
		super(message);
	}
}
