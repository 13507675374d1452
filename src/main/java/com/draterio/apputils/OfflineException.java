package com.draterio.apputils;

/**
 * There is no network, or the server could not be reached.
 */
public class OfflineException extends CloudException {
	public OfflineException(String message) {
		super(message);
	}
}
