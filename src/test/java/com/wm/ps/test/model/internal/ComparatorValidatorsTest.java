/*
 * Builds validators through DataValidatorFactory from a parsed comparator element, or directly,
 * and checks both their key-renaming step and assertValid. assertValid takes the expected
 * document, the actual document and expression rows. With no rows it compares whole documents;
 * with rows it evaluates each row, taking missing values from the expected document. A mismatch
 * shows as junit.framework.AssertionFailedError, which assertRejected catches as its only passing
 * outcome.
 */
package com.wm.ps.test.model.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.w3c.dom.Element;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.model.DataValidatorFactory;
import com.wm.ps.test.model.DataValidatorType;
import com.wm.ps.test.model.table.ExpressionRow;
import com.wm.ps.test.model.table.TableRow;

import junit.framework.AssertionFailedError;

/**
 * The ignore-namespace-prefix and use-field-alias comparators, made as a suite file's comparator
 * element makes them: keys renamed at any depth (documents, document lists, object lists), then
 * compared in full or through the expression rows.
 */
public class ComparatorValidatorsTest {
	/**
	 * An empty row array makes assertValid compare whole documents.
	 */
	private static final TableRow[] NO_ROWS = new TableRow[0];

	private static IData doc(Object[][] pairs) {
		return IDataFactory.create(pairs);
	}

	/** Keys at each depth the validators walk: a document, a document list and an object list. */
	private static IData nested(String key) {
		return doc(new Object[][] { { key, "1" }, { "doc", doc(new Object[][] { { key, "2" } }) },
				{ "recs", new IData[] { doc(new Object[][] { { key, "3" } }) } },
				{ "objs", new Object[] { doc(new Object[][] { { key, "4" } }), "plain" } } });
	}

	/**
	 * Builds one == row per call on its own ExpressionTable; a null value makes the row compare
	 * with the expected document.
	 */
	private static TableRow[] rows(String path, String value) {
		return new ExpressionRow[] { new ExpressionRow(new ExpressionTable(), null, null, path, "==", value, null) };
	}

	private static Element comparator(String xml) throws Exception {
		return WmTestSuiteUtils.getDocumentFromString(xml).getDocumentElement();
	}

	private interface Check {
		void run() throws Exception;
	}

	/**
	 * Any other exception propagates and fails the test; a normal return fails with "accepted".
	 */
	private static void assertRejected(Check check) throws Exception {
		try {
			check.run();
		} catch (AssertionFailedError e) {
			return;
		}
		fail("accepted");
	}

	@Test
	public void namespacePrefixesAreRemovedAtEveryDepth() throws Exception {
		NamespacePrefixIgnoreValidator validator = (NamespacePrefixIgnoreValidator) DataValidatorFactory.getInstance()
				.getResultsValidator(DataValidatorType.IGNORE_NAMESPACE_PREFIX, comparator("<comparator validatorType=\"ignore-namespace-prefix\"/>"));
		IData source = nested("ns:Id");
		IData stripped = validator.removeNamespacePrefix(source);

		// The prefix is gone at each depth, and the non-document entry plain is kept.
		assertEquals("{Id=1, doc={Id=2}, recs=[{Id=3}], objs=[{Id=4}, plain]}", stripped.toString());
		// The document list stays an IData[] rather than becoming an Object[].
		assertTrue(IDataUtil.get(stripped.getCursor(), "recs") instanceof IData[]);
		assertEquals("the source is left as it was", nested("ns:Id").toString(), source.toString());
	}

	@Test
	public void namespacePrefixValidatorComparesWithAndWithoutRows() throws Exception {
		NamespacePrefixIgnoreValidator validator = new NamespacePrefixIgnoreValidator();
		IData actual = nested("ns:Id");
		validator.assertValid(nested("Id"), actual, NO_ROWS);
		// The row follows doc/Id through the stripped actual document to 2; the expected document
		// is empty.
		validator.assertValid(doc(new Object[][] {}), actual, rows("doc/Id", "2"));
		// Passing shows that the expected x:Id also loses its prefix, so Id 1 matches 1.
		validator.assertValid(doc(new Object[][] { { "x:Id", "1" } }), actual, rows("Id", null));

		// Expected keys named Other do not match Id.
		assertRejected(() -> validator.assertValid(nested("Other"), actual, NO_ROWS));
		assertRejected(() -> validator.assertValid(doc(new Object[][] {}), actual, rows("doc/Id", "3")));
	}

	@Test
	public void fieldAliasesRenameActualKeysAtEveryDepth() throws Exception {
		UseFieldAliasValidator validator = (UseFieldAliasValidator) DataValidatorFactory.getInstance().getResultsValidator(
				DataValidatorType.USE_ALTERNATIVE_KEY, comparator("<comparator validatorType=\"use-field-alias\"><field-aliases>"
						+ "<field-alias name=\"a\" alias=\"b\"/></field-aliases></comparator>"));
		// Key a is renamed to b at every depth, giving the same text as nested("b").
		assertEquals(nested("b").toString(), validator.replaceAlternativeKey(nested("a")).toString());

		// only the actual document is renamed
		validator.assertValid(nested("b"), nested("a"), NO_ROWS);
		// The path through the document list recs reaches the renamed b holding 3.
		validator.assertValid(doc(new Object[][] {}), nested("a"), rows("recs/b", "3"));
		validator.assertValid(doc(new Object[][] { { "b", "1" } }), nested("a"), rows("b", null));
		// The expected document still uses a, while the actual one now has b.
		assertRejected(() -> validator.assertValid(nested("a"), nested("a"), NO_ROWS));
		// Field a no longer exists in the renamed actual document.
		assertRejected(() -> validator.assertValid(doc(new Object[][] {}), nested("a"), rows("a", "1")));
	}
}
