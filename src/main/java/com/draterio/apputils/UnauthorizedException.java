package com.draterio.apputils;

/**
 * The account's user or password was refused (HTTP 401).
 */
public class UnauthorizedException extends CloudException {
	public UnauthorizedException(String message) {
		super(message);
	}
}
