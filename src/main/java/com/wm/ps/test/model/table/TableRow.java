/*
 * Row contract: column values read and written by ID, plus owning model.
 */
package com.wm.ps.test.model.table;

public interface TableRow
{
	
	Object getColumnValue(String columnId);

	void setColumnValue(String columnId, Object value);
	
	TableModel getModel();
}
