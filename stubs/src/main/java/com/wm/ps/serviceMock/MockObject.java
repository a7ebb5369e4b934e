/*
 * Stand-in for the service mock package's type com.wm.ps.serviceMock.MockObject: what
 * wm.ps.serviceMock:loadMock receives and the server answers a mocked service with.
 */
package com.wm.ps.serviceMock;

import com.wm.data.IData;

import java.io.Serializable;

/**
 * One mock: fixed data (type 1), an alternate service (type 2), an exception to throw (type 3)
 * or a data factory (type 4).
 */
public class MockObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_DATA = 1;
	public static final int TYPE_SERVICE = 2;
	public static final int TYPE_EXCEPTION = 3;
	public static final int TYPE_FACTORY = 4;

	private final int type;
	private IData data;
	private String serviceName;
	private Exception exception;
	private MockDataFactory factory;

	/** Answers with this data. */
	public MockObject(IData data) {
		this.type = TYPE_DATA;
		this.data = data;
	}

	/** Answers by invoking this service ("folder:node"). */
	public MockObject(String service) {
		this(service, null);
	}

	/** Answers by invoking this service with these parameters added to the pipeline. */
	public MockObject(String service, IData params) {
		this.type = TYPE_SERVICE;
		this.serviceName = service;
		this.data = params;
	}

	/** Answers by throwing this exception. */
	public MockObject(Exception exception) {
		this.type = TYPE_EXCEPTION;
		this.exception = exception;
	}

	/**
	 * Answers with what the factory computes. The host stand-in loads the factory's classes from
	 * its own class path, so no class is pushed to it.
	 */
	public MockObject(MockDataFactory factory, boolean pushRequiredClasses) {
		this.type = TYPE_FACTORY;
		this.factory = factory;
	}

	/** Answers with what the factory computes; the extra classes are on the host's class path. */
	public MockObject(MockDataFactory factory, Class<?>[] extraClasses) {
		this(factory, false);
	}

	public int getType() {
		return type;
	}

	public IData getData() {
		return data;
	}

	public void setData(IData data) {
		this.data = data;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Exception getException() {
		return exception;
	}

	public MockDataFactory getFactory() {
		return factory;
	}
}
