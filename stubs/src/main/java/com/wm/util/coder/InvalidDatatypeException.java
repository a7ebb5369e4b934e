/*
 * Stand-in for the integration server's client library type
 * com.wm.util.coder.InvalidDatatypeException.
 */
package com.wm.util.coder;

import java.io.IOException;

/**
 * Thrown when a document holds a value a coder cannot write.
 */
public class InvalidDatatypeException extends IOException {
	private static final long serialVersionUID = 1L;

	public InvalidDatatypeException(String message) {
		super(message);
	}
}
