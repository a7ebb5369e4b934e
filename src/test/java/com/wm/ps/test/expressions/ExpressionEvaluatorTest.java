/*
 * Evaluates expression rows against a fixed actual document through a helper. The helper builds an
 * ExpressionEvaluator, gives it the rows, parses them and reduces the parse result to a boolean.
 * Each row carries a logical join, opening parentheses, a path, an operator, a value and closing
 * parentheses; the short helper leaves the join and the parentheses null. Tests that pass an
 * expected document use it as the source of values for rows that have none. Syntax is checked
 * separately through the static syntaxCheck, which throws MalformedExpressionException with a
 * message from TestSuiteMessages.
 */
package com.wm.ps.test.expressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.internal.ExpressionTable;
import com.wm.ps.test.model.table.ExpressionRow;

/**
 * The expression rows of a test's expected output: how values compare (numbers, quoted strings,
 * dates, regular expressions, $null, lexical operators, fields of the expected document), how rows
 * join (parentheses, and, or, and not, or not) and which malformed rows the syntax check rejects.
 */
public class ExpressionEvaluatorTest {
	/**
	 * Shared by every row built in one test instance, including rows built on pool threads.
	 */
	private final ExpressionTable table = new ExpressionTable();
	/**
	 * Every value is text; n is "1.0", so it can equal "1.00" or "1" only through a numeric
	 * comparison.
	 */
	private final IData actual = IDataFactory.create(new Object[][] { { "n", "1.0" }, { "ten", "10" }, { "s", "abc" },
			{ "d", "2024-01-02 10:00:00 UTC" }, { "doc", IDataFactory.create(new Object[][] { { "id", "7" } }) } });

	private ExpressionRow row(String logical, String startParen, String path, String operator, String value, String endParen) {
		return new ExpressionRow(table, logical, startParen, path, operator, value, endParen);
	}

	private ExpressionRow row(String path, String operator, String value) {
		return row(null, null, path, operator, value, null);
	}

	private boolean eval(IData expected, ExpressionRow... rows) throws MalformedExpressionException {
		ExpressionEvaluator evaluator = new ExpressionEvaluator(actual, expected);
		evaluator.setExpressionRows(rows);
		return ExpressionEvaluator.getBoolean(evaluator.parse());
	}

	private boolean eval(ExpressionRow... rows) throws MalformedExpressionException {
		return eval(null, rows);
	}

	@Test
	public void numbersCompareByValue() throws Exception {
		assertTrue(eval(row("n", "==", "1.00")));
		// A null operator acts as equality here: 1.0 matches 1.
		assertTrue(eval(row("n", null, "1")));
		assertTrue(eval(row("ten", ">", "9")));
		assertFalse(eval(row("ten", "<", "9")));
		// A slash path reaches into the nested document doc, whose id of 7 meets >= 7.
		assertTrue(eval(row("doc/id", ">=", "7")));
	}

	@Test
	public void stringsDatesAndPatterns() throws Exception {
		assertTrue(eval(row("s", "==", "'abc'")));
		// Single and double quotes both mark a string literal.
		assertTrue(eval(row("s", "==", "\"abc\"")));
		assertFalse(eval(row("s", "==", "'abd'")));

		// 11:00 CET is 10:00 UTC, the same instant as d.
		assertTrue(eval(row("d", "==", "2024-01-02 11:00:00 CET")));
		assertTrue(eval(row("d", ">", "2024-01-01 23:00:00 UTC")));
		// dates order by instant, not by text: 10:30 CET is 09:30 UTC
		assertTrue(eval(row("d", ">", "2024-01-02 10:30:00 CET")));
		assertFalse(eval(row("d", "<=", "2024-01-02 10:30:00 CET")));

		// a pattern must match the whole value
		assertTrue(eval(row("s", "==", "/a.c/")));
		// The letter b occurs inside abc, but the pattern does not cover the whole value.
		assertFalse(eval(row("s", "==", "/b/")));
	}

	@Test
	public void datesParseOnSeveralThreadsAtOnce() throws Exception {
		// Runs 2000 evaluations of the same CET date on four threads; each one must still find it
		// equal to d.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
			for (int i = 0; i < 2000; i++) {
				results.add(pool.submit(() -> eval(row("d", "==", "2024-01-02 11:00:00 CET"))));
			}
			for (Future<Boolean> result : results) {
				assertTrue(result.get());
			}
		} finally {
			// Shutting down in finally ends the pool threads even when an assertion fails.
			pool.shutdown();
		}
	}

	@Test
	public void nullAndLexicalOperators() throws Exception {
		// $null matches a field that is absent, and not one that holds a value.
		assertTrue(eval(row("missing", "==", "$null")));
		assertFalse(eval(row("s", "==", "$null")));
		// without a value and without an expected document, the row asks for a missing field
		assertTrue(eval(row("missing", null, null)));

		// lexical operators compare text: "10" sorts before "9"
		assertTrue(eval(row("ten", "L_LESS_THAN", "9")));
		// L_EQUALS compares the raw text, so the value needs no quotes.
		assertTrue(eval(row("s", "L_EQUALS", "abc")));
		// An absent field compares lexically equal to empty text.
		assertTrue(eval(row("missing", "L_EQUALS", "")));
	}

	@Test
	public void rowWithoutValueComparesWithTheExpectedDocument() throws Exception {
		IData expected = IDataFactory.create(new Object[][] { { "n", "1" }, { "s", "abc" } });
		// Rows without a value compare with the expected field at the same path: n 1.0 against 1
		// numerically, and s abc against abc.
		assertTrue(eval(expected, row("n", null, null), row("and", null, "s", "==", null, null)));
		// s is abc in the actual document and xyz in the expected one, so the row is false.
		assertFalse(eval(IDataFactory.create(new Object[][] { { "s", "xyz" } }), row("s", null, null)));
	}

	@Test
	public void rowsJoinWithParenthesesAndLogicalOperators() throws Exception {
		ExpressionRow yes = row("s", "==", "'abc'");
		// "and" binds tighter than "or"
		assertTrue(eval(yes, row("or", null, "s", "==", "'x'", null), row("and", null, "n", "==", "2", null)));
		// Parentheses force the left-to-right grouping, (true or false) and false, which gives
		// false.
		assertFalse(eval(row(null, "(", "s", "==", "'abc'", null), row("or", null, "s", "==", "'x'", ")"),
				row("and", null, "n", "==", "2", null)));
		// "not" negates what follows it, here the parenthesised row
		assertFalse(eval(yes, row("and not", "(", "n", "==", "1", ")")));
		// The join is accepted in upper case: n==2 is false, negated it is true, and true and true
		// is true.
		assertTrue(eval(yes, row("AND NOT", "(", "n", "==", "2", ")")));
		// false or not (false) gives true.
		assertTrue(eval(row("n", "==", "2"), row("or not", "(", "s", "==", "'x'", ")")));
		// "((" opens two groups; the first row closes one and the second row closes the outer one,
		// giving ((1==1) and true).
		assertTrue(eval(row(null, "((", "n", "==", "1", ")"), row("and", null, "s", "==", "'abc'", ")")));
	}

	@Test
	public void syntaxCheckRejectsMalformedRows() throws Exception {
		assertMalformed(TestSuiteMessages.unmatchedParenthesis, row(null, "(", "s", "==", "'abc'", null));
		// A closing parenthesis with no opener is reported as too many expression parts.
		assertMalformed(TestSuiteMessages.tooManyExpressionParts, row(null, null, "s", "==", "'abc'", ")"));
		// Operator names are case-sensitive: l_equals is rejected while L_EQUALS is accepted.
		assertMalformed(TestSuiteMessages.notAValidExpression, row("s", "l_equals", "abc"));
		// A balanced row joined by or passes without an exception.
		ExpressionEvaluator.syntaxCheck(new ExpressionRow[] { row(null, "(", "s", "==", "'abc'", ")"), row("or", null, "n", ">", "1", null) });
	}

	/**
	 * Passes only when syntaxCheck throws with exactly the given message.
	 */
	private void assertMalformed(String message, ExpressionRow... rows) {
		try {
			ExpressionEvaluator.syntaxCheck(rows);
			fail("accepted, expected: " + message);
		} catch (MalformedExpressionException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
