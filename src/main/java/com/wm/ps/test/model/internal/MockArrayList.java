/*
 * List that holds a parent TestData reference and can switch the enabled flag of all its MockData
 * elements in one call.
 */
package com.wm.ps.test.model.internal;

import com.wm.ps.test.model.MockData;
import com.wm.ps.test.model.TestData;

import java.util.ArrayList;

/**
 *	ArrayList used for sychronizing enabled status between parent/child.  
 * 
 */

public class MockArrayList extends ArrayList {

	private static final long serialVersionUID = -8928284625500998442L;
	private TestData parent;
	
	
	/**
	 * Returns the parent.
	 * @return TestData
	 */
	public TestData getParent() {
		return parent;
	}

	public void setParent(TestData parent) {
		this.parent = parent;
	}

	public void setEnabled(boolean b) {
		
		
		for (int i = 0; i < this.size(); i++) {
			// Any element that is not MockData causes a ClassCastException.
			MockData mockData = (MockData) this.get(i);
			mockData.setEnabled(b);
		}


	}
}
