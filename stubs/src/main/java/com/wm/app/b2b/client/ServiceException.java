/*
 * Stand-in for the integration server's client library type
 * com.wm.app.b2b.client.ServiceException.
 */
package com.wm.app.b2b.client;

/**
 * A failure reported by the server, with the server's error type.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorType;

	public ServiceException(String message) {
		this(message, null);
	}

	public ServiceException(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	/** @return the class name of the server-side error, or null */
	public String getErrorType() {
		return errorType;
	}
}
