/*
 * Callback interface that receives the source object when data changes.
 */
package com.wm.ps.test.model.internal;

public interface DataChangeListener {
	
	void dataChanged(Object source);

}
