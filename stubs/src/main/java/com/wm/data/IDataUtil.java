/*
 * Stand-in for the integration server's client library type com.wm.data.IDataUtil.
 */
package com.wm.data;

import java.util.Objects;

/**
 * Helpers that read and write keys through a cursor.
 */
public class IDataUtil {
	/** @return the value of the first entry with this key, or null */
	public static Object get(IDataCursor cursor, String key) {
		return cursor.first(key) ? cursor.getValue() : null;
	}

	/** Replaces the value of an existing key, or adds the key at the end. */
	public static void put(IDataCursor cursor, String key, Object value) {
		if (cursor.first(key)) {
			cursor.setValue(value);
		} else {
			while (cursor.next()) {
			}
			cursor.insertAfter(key, value);
		}
	}

	/** Removes the first entry with this key. */
	public static void remove(IDataCursor cursor, String key) {
		if (cursor.first(key)) {
			cursor.delete();
		}
	}

	/** @return the value of this key when it is an IData, else null */
	public static IData getIData(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		return value instanceof IData ? (IData) value : null;
	}

	/** @return the value of this key when it is a String[], else null */
	public static String[] getStringArray(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		return value instanceof String[] ? (String[]) value : null;
	}

	/**
	 * Deep comparison: the same keys with equal values, whatever their order; nested documents
	 * and arrays are compared element by element.
	 */
	public static boolean equals(IData first, IData second) {
		if (first == null || second == null) {
			return first == second;
		}
		IDataCursor a = first.getCursor();
		IDataCursor b = second.getCursor();
		int count = 0;
		while (a.next()) {
			count++;
			String key = a.getKey();
			if (!b.first(key) || !valueEquals(a.getValue(), b.getValue())) {
				return false;
			}
		}
		int otherCount = 0;
		for (boolean more = b.first(); more; more = b.next()) {
			otherCount++;
		}
		return count == otherCount;
	}

	private static boolean valueEquals(Object first, Object second) {
		if (first instanceof IData && second instanceof IData) {
			return equals((IData) first, (IData) second);
		}
		if (first instanceof Object[] && second instanceof Object[]) {
			Object[] a = (Object[]) first;
			Object[] b = (Object[]) second;
			if (a.length != b.length) {
				return false;
			}
			for (int i = 0; i < a.length; i++) {
				if (!valueEquals(a[i], b[i])) {
					return false;
				}
			}
			return true;
		}
		return Objects.equals(first, second);
	}
}
