/*
 * Stand-in for the test library's type com.wm.ps.jxpath.IDataJXPathContext: JXPath over IData
 * documents.
 */
package com.wm.ps.jxpath;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import org.apache.commons.jxpath.DynamicPropertyHandler;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathIntrospector;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes JXPath contexts in which path steps are IData keys. Arrays in a document are walked like
 * lists, so "doc/field", "list[2]" (indexes start at 1) and "recs/v" all work.
 */
public class IDataJXPathContext {
	static {
		JXPathIntrospector.registerDynamicClass(IData.class, IDataPropertyHandler.class);
	}

	/**
	 * @param bean the root object, usually an IData
	 * @return a context for evaluating paths against it
	 */
	public static JXPathContext newContext(Object bean) {
		return JXPathContext.newContext(bean);
	}

	/**
	 * Shows the keys of an IData to JXPath as its properties. JXPath makes it by reflection, so
	 * it must be public.
	 */
	public static class IDataPropertyHandler implements DynamicPropertyHandler {
		/** @return the keys of the document, each once, in order */
		@Override
		public String[] getPropertyNames(Object object) {
			Set<String> keys = new LinkedHashSet<>();
			IDataCursor cursor = ((IData) object).getCursor();
			while (cursor.next()) {
				keys.add(cursor.getKey());
			}
			cursor.destroy();
			return keys.toArray(new String[0]);
		}

		/** @return the value of the first entry with this key, or null */
		@Override
		public Object getProperty(Object object, String propertyName) {
			IDataCursor cursor = ((IData) object).getCursor();
			Object value = IDataUtil.get(cursor, propertyName);
			cursor.destroy();
			return value;
		}

		/** Sets the value of this key, adding the key when it is missing. */
		@Override
		public void setProperty(Object object, String propertyName, Object value) {
			IDataCursor cursor = ((IData) object).getCursor();
			IDataUtil.put(cursor, propertyName, value);
			cursor.destroy();
		}
	}
}
