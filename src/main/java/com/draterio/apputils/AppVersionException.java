package com.draterio.apputils;

/**
 * The cloud no longer serves this version of the app (HTTP 426).
 */
public class AppVersionException extends CloudException {
	public AppVersionException(String message) {
		super(message);
	}
}
