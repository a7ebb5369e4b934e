/*
 * Stand-in for the integration server's client library type com.wm.util.Values: the one
 * in-memory IData of these stand-ins, keeping its entries in insertion order.
 */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered in-memory IData.
 */
public class Values implements IData {
	private static final long serialVersionUID = 1L;

	private final List<String> keys = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	@Override
	public IDataCursor getCursor() {
		return new Cursor();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) {
			Object value = values.get(i);
			text.append(i > 0 ? ", " : "").append(keys.get(i)).append('=')
					.append(value instanceof Object[] ? java.util.Arrays.deepToString((Object[]) value) : value);
		}
		return text.append('}').toString();
	}

	private class Cursor implements IDataCursor {
		private int index = -1;

		public boolean first() {
			index = 0;
			return index < keys.size();
		}

		public boolean first(String key) {
			index = keys.indexOf(key);
			return index >= 0;
		}

		public boolean next() {
			if (index < keys.size()) {
				index++;
			}
			return index < keys.size();
		}

		private boolean onEntry() {
			return index >= 0 && index < keys.size();
		}

		public String getKey() {
			return onEntry() ? keys.get(index) : null;
		}

		public Object getValue() {
			return onEntry() ? values.get(index) : null;
		}

		public void setValue(Object value) {
			if (onEntry()) {
				values.set(index, value);
			}
		}

		public boolean delete() {
			if (!onEntry()) {
				return false;
			}
			keys.remove(index);
			values.remove(index);
			index--;
			return true;
		}

		public void insertAfter(String key, Object value) {
			index = Math.min(index + 1, keys.size());
			keys.add(index, key);
			values.add(index, value);
		}

		public void destroy() {
			index = -1;
		}
	}
}
