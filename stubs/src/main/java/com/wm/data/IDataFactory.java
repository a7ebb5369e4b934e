/*
 * Stand-in for the integration server's client library type com.wm.data.IDataFactory.
 */
package com.wm.data;

import com.wm.util.Values;

/**
 * Creates IData documents.
 */
public class IDataFactory {
	/** @return an empty document */
	public static IData create() {
		return new Values();
	}

	/**
	 * @param pairs rows of {key, value}
	 * @return a document holding the pairs in order
	 */
	public static IData create(Object[][] pairs) {
		Values values = new Values();
		IDataCursor cursor = values.getCursor();
		for (Object[] pair : pairs) {
			IDataUtil.put(cursor, (String) pair[0], pair[1]);
		}
		return values;
	}
}
