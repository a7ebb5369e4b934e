/*
 * Receives create and destroy notices for a mock, keyed by uuid, with its mock and test data.
 */
package com.zallador.utf.runner;

import com.wm.ps.test.model.MockData;
import com.wm.ps.test.model.TestData;

public interface IMockServiceListener {
	public void notifyCreateMock(String uuid, MockData mockData, TestData testData);
	public void notifyDestroyMock(String uuid, MockData mockData, TestData testData);
}
