/*
 * Stand-in for the integration server's client library type
 * com.wm.app.b2b.client.ns.NSRuntimeException.
 */
package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.ServiceException;

/**
 * An unchecked namespace failure, carrying the ServiceException that describes it.
 */
public class NSRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ServiceException se;

	public NSRuntimeException(ServiceException se) {
		super(se.getMessage(), se);
		this.se = se;
	}
}
