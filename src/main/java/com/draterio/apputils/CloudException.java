package com.draterio.apputils;

/**
 * A call to the cloud failed; its subclasses tell the known kinds of failure apart.
 */
public class CloudException extends Exception {
	public CloudException(String message) {
		super(message);
	}
}
