/*
 * Holds one clause of a table-edited expression: a logical connector, an opening parenthesis, a
 * path, an operator, a value and a closing parenthesis, plus the TableModel that owns the row.
 * Generic table code reads and writes these fields by string column ID through getColumnValue and
 * setColumnValue, which route each ID to the matching getter or setter.
 */
package com.wm.ps.test.model.table;

import com.wm.ps.test.WmTestSuiteUtils;

import java.io.Serializable;

public class ExpressionRow implements TableRow, Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String logical;
	private String startParen;
	private String path;
	private String operator;
	private String value;
	private String endParen;
	private TableModel model;
	
	/**
	 * Leaves all six expression fields null until they are set.
	 */
	public ExpressionRow(TableModel model)
	{
		this.model = model;
	}
	
	public ExpressionRow(TableModel model, String logical, String startParen, String pathValue, String operatorValue, String value, String endParen)
	{
		this.model = model;
		this.logical = logical;
		this.startParen = startParen;
		this.path = pathValue;
		this.operator = operatorValue;
		this.value = value;
		this.endParen = endParen;
	}
	
	public TableModel getModel() {
		return model;
	}

	public void setModel(TableModel model) {
		this.model = model;
	}

	public String getEndParen()
	{
		return this.endParen;
	}
	
	public void setEndParen(String endParen)
	{
		this.endParen = endParen;
	}
	
	public String getLogical()
	{
		return this.logical;
	}
	
	public void setLogical(String logical)
	{
		this.logical = logical;
	}
	
	public String getOperator()
	{
		return this.operator;
	}
	
	public void setOperator(String operator)
	{
		this.operator = operator;
	}
	
	public String getStartParen()
	{
		return this.startParen;
	}
	
	public void setStartParen(String startParen)
	{
		this.startParen = startParen;
	}

	public String getPath()
	{
		return this.path;
	}
	
	public void setPath(String value)
	{
		// Only path and value go through isValueChanged before assignment; the other setters
		// assign unconditionally.
		if (WmTestSuiteUtils.isValueChanged(this.path, value))
		{
			this.path = value;
		}
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public void setValue(String value)
	{
		if (WmTestSuiteUtils.isValueChanged(this.value, value))
		{
			this.value = value;
		}
	}

	/**
	 * The column ID "xpath" maps to the path field. An unrecognised ID yields null, and a null ID
	 * throws NullPointerException because equals is called on it.
	 */
	public Object getColumnValue(String columnId)
	{
		if (columnId.equals("xpath"))
		{
			return getPath();
		}
		if (columnId.equals("value"))
		{
			return getValue();
		}
		if (columnId.equals("logical"))
		{
			return getLogical();
		}
		if (columnId.equals("startParen"))
		{
			return getStartParen();
		}
		if (columnId.equals("endParen"))
		{
			return getEndParen();
		}
		if (columnId.equals("operator"))
		{
			return getOperator();
		}
		return null;
	}
	
	/**
	 * The value is cast to String, so a non-String throws ClassCastException, while null passes
	 * through. An unrecognised ID is silently ignored.
	 */
	public void setColumnValue(String columnId, Object value)
	{
		if (columnId.equals("xpath"))
		{
			setPath((String)value);
			return;
		}
		if (columnId.equals("value"))
		{
			setValue((String)value);
			return;
		}
		if (columnId.equals("logical"))
		{
			setLogical((String)value);
			return;
		}
		if (columnId.equals("startParen"))
		{
			setStartParen((String)value);
			return;
		}
		if (columnId.equals("endParen"))
		{
			setEndParen((String)value);
			return;
		}
		if (columnId.equals("operator"))
		{
			setOperator((String)value);
			return;
		}
	}
	
}
