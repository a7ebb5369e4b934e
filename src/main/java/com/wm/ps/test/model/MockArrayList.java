package com.wm.ps.test.model;

import java.util.ArrayList;

/***************************************************************************
 *	File:			MockArrayList.java
 *	Purpose:		Extension of default ArrayList, adding some methods to handle 
 *				behavior when mocks are enabled or disabled.
 ***************************************************************************/
public class MockArrayList extends ArrayList<MockData>
{
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so the parent is not serialized and is null after deserialization until setParent
	 * is called again.
	 */
	private transient TestData parent;

	/**********************************************************************
	 * Parent Property Accessor
	 **********************************************************************/
	public TestData getParent()
	{
		return this.parent;
	}

	/**********************************************************************
	 * Parent Property Accessor
	 **********************************************************************/
	public void setParent( 
			TestData parent)
	{
		this.parent = parent;
	}

	/**********************************************************************
	 * Marks all the mocks in the given list enabled or disabled depending
	 * on the boolean passed in.
	 * @param enabled - enable (true) or disable (false)
	 **********************************************************************/
	public void setEnabled(
			boolean enabled)
	{
		// Every element must be non-null; a null entry throws NullPointerException partway
		// through, leaving earlier mocks already changed.
		for ( int i = 0; i < this.size(); i++ )
		{
			MockData mockData = this.get(i);
			mockData.setEnabled(enabled);
		}
	}

	/**********************************************************************
	 * Compares by identity only, not by list contents.
	 **********************************************************************/
	public boolean equals(Object o)
	{
		// Two lists holding the same mocks are not equal, so lookups such as indexOf or remove on
		// a list of these lists match only the same instance. hashCode is still inherited from
		// ArrayList, which stays consistent because identical instances share contents.
		return o == this;
	}
}
