/*
 * Pipelines are built from arrays of key/value pairs. sample() returns a new three-key tree on
 * each call, so a test can change one copy and compare it with an untouched one. assertFailsWith
 * checks the exact message text of the first failure, and replace() overwrites one top-level key
 * of a fresh sample.
 */
package com.wm.ps.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import junit.framework.AssertionFailedError;

/**
 * WmAssert compares an expected pipeline with an actual one: equal documents pass whatever the
 * key order, each kind of difference fails with a message naming its path, and in namespace
 * prefix mode "ns:Name" matches "Name".
 */
public class WmAssertTest {
	private static IData doc(Object[][] pairs) {
		return IDataFactory.create(pairs);
	}

	private static IData sample() {
		return doc(new Object[][] { { "a", "1" }, { "order", doc(new Object[][] { { "id", "7" }, { "tags", new String[] { "x", "y" } } }) },
				{ "lines", new IData[] { doc(new Object[][] { { "qty", "2" } }) } } });
	}

	/**
	 * WmAssert fails with junit.framework.AssertionFailedError, and the message must match in
	 * full, path included.
	 */
	private static void assertFailsWith(String message, IData expected, IData actual) {
		try {
			WmAssert.assertEquals(expected, actual);
		} catch (AssertionFailedError e) {
			assertEquals(message, e.getMessage());
			return;
		}
		fail("no failure for " + message);
	}

	@Test
	public void equalPipelinesPassWhateverTheKeyOrder() {
		IData reordered = doc(new Object[][] {
				{ "lines", new IData[] { doc(new Object[][] { { "qty", "2" } }) } },
				{ "order", doc(new Object[][] { { "tags", new String[] { "x", "y" } }, { "id", "7" } }) }, { "a", "1" } });
		WmAssert.assertEquals(sample(), reordered);
		WmAssert.assertEquals((IData) null, (IData) null);
	}

	@Test
	public void valueAndKeyDifferencesNameTheirPath() {
		IData actual = sample();
		((IData[]) valueAt(actual, "lines"))[0] = doc(new Object[][] { { "qty", "3" } });
		// The path shows the 1-based index and a slash before the nested key.
		assertFailsWith("lines[1]/qty: expected 2 but found 3", sample(), actual);

		// A key missing from the actual document is reported as found null.
		assertFailsWith("b: expected 1 but found null", doc(new Object[][] { { "b", "1" } }), doc(new Object[][] {}));
		// A key present only in the actual document is reported as expected null.
		assertFailsWith("extra: expected null but found 1", doc(new Object[][] {}), doc(new Object[][] { { "extra", "1" } }));
		// A null root against an empty document hits the top-level check, so the path is "/".
		assertFailsWith("/: expected null but found {}", null, doc(new Object[][] {}));
	}

	@Test
	public void shapeAndTypeDifferencesFail() {
		// The length check fails before any element is compared.
		assertFailsWith("order/tags: array lengths differ, expected 2 but found 1", sample(),
				replace("order", doc(new Object[][] { { "id", "7" }, { "tags", new String[] { "x" } } })));
		assertFailsWith("order: expected a document but found text", sample(), replace("order", "text"));
		assertFailsWith("lines: expected document list [{qty=2}] but found null", sample(), replace("lines", null));
		// The types differ, so equals is never reached and the message names both classes.
		assertFailsWith("n: cannot compare java.lang.Integer with java.lang.String, the types differ",
				doc(new Object[][] { { "n", 1 } }), doc(new Object[][] { { "n", "1" } }));
	}

	@Test
	public void namespacePrefixModeComparesNodeNames() {
		IData expected = doc(new Object[][] { { "ns:Order", doc(new Object[][] { { "ns:Id", "7" } }) } });
		IData actual = doc(new Object[][] { { "Order", doc(new Object[][] { { "Id", "7" } }) } });
		// The flag is passed down the tree, so the nested "ns:Id" also matches "Id".
		WmAssert.assertEquals(expected, actual, true);
		try {
			WmAssert.assertEquals(expected, actual, false);
			fail("prefixes count without the mode");
		} catch (AssertionFailedError e) {
			// Without the mode, the first failure is the missing top-level key "ns:Order".
			assertTrue(e.getMessage(), e.getMessage().startsWith("ns:Order: "));
		}

		assertTrue(WmAssert.isNamespaceKey("ns:Name"));
		assertFalse(WmAssert.isNamespaceKey("Name"));
		assertFalse(WmAssert.isNamespaceKey("a:b:c"));
		assertFalse(WmAssert.isNamespaceKey(null));
	}

	@Test
	public void regexMatchFindsThePattern() {
		assertTrue(WmAssert.regexMatch("error 42 here", "\\d+"));
		assertFalse(WmAssert.regexMatch("no digits", "\\d"));
		// An invalid expression gives false rather than an exception.
		assertFalse(WmAssert.regexMatch("text", "(unclosed"));
	}

	private static Object valueAt(IData data, String key) {
		return IDataUtil.get(data.getCursor(), key);
	}

	private static IData replace(String key, Object value) {
		IData data = sample();
		IDataUtil.put(data.getCursor(), key, value);
		return data;
	}
}
