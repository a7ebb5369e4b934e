/*
 * Stand-in for the integration server's client library type com.wm.data.IData:
 * an ordered list of key/value pairs, read and written through a cursor.
 */
package com.wm.data;

import java.io.Serializable;

/**
 * An ordered document of key/value pairs.
 */
public interface IData extends Serializable {
	/**
	 * @return a new cursor, positioned before the first entry
	 */
	IDataCursor getCursor();
}
