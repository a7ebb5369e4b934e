/*
 * Receives TableModel row events: added, removed, updated, or inserted at an index.
 */
package com.wm.ps.test.model.table;

public interface ModelListener
{

	public void itemAdded(Object item);
	
	public void itemRemoved(Object item);
	
	public void itemUpdated(Object item);
	
	public void itemInserted(Object item, int location);
}
