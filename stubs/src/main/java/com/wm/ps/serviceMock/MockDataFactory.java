/*
 * Stand-in for the service mock package's type com.wm.ps.serviceMock.MockDataFactory.
 */
package com.wm.ps.serviceMock;

import com.wm.data.IData;

import java.io.Serializable;

/**
 * Computes a mocked service's answer from the pipeline it is called with. Implementations are
 * sent to the server inside a MockObject.
 */
public interface MockDataFactory extends Serializable {
	/**
	 * @param pipeline the pipeline the mocked service was called with
	 * @return the values to merge into the pipeline
	 */
	IData getData(IData pipeline);
}
