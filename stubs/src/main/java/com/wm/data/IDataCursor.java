/*
 * Stand-in for the integration server's client library type com.wm.data.IDataCursor.
 */
package com.wm.data;

/**
 * Walks the entries of an IData. A new cursor stands before the first entry, so the first
 * next() moves onto it.
 */
public interface IDataCursor {
	/** Moves to the first entry; false when there is none. */
	boolean first();

	/** Moves to the first entry with this key; false when there is none. */
	boolean first(String key);

	/** Moves to the next entry; false at the end. */
	boolean next();

	String getKey();

	Object getValue();

	/** Replaces the value of the current entry. */
	void setValue(Object value);

	/** Removes the current entry; the cursor then stands before the entry that followed it. */
	boolean delete();

	/** Adds an entry after the current one (at the end when the cursor is past the end) and moves onto it. */
	void insertAfter(String key, Object value);

	void destroy();
}
