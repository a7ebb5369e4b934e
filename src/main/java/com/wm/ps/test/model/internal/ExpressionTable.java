/*
 * Table model for the expression rows that drive result validation. Each row has six columns: a
 * logical connector, opening parentheses, a path, an operator, a value and closing parentheses.
 * The order in getColumnNames fixes the column indexes that getRequiredColumns refers to. The
 * per-column methods take one of the string keys below and return null for any other name.
 * createRow builds ExpressionRow instances bound to this table, and toArray hands them back as an
 * ExpressionRow[] that the validators cast.
 */
package com.wm.ps.test.model.internal;

import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.table.ExpressionRow;
import com.wm.ps.test.model.table.TableModel;
import com.wm.ps.test.model.table.TableRow;

public class ExpressionTable extends TableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * These strings are the keys every per-column method compares against, so renaming one changes
	 * each lookup.
	 */
	public static final String LOGICAL = "logical";
	public static final String START_PAREN = "startParen";
	public static final String PATH = "xpath";
	public static final String OPERATOR = "operator";
	public static final String VALUE = "value";
	public static final String END_PAREN = "endParen";

	/**
	 * The new row gets this table as its owner.
	 */
	public TableRow createRow() {
		return new ExpressionRow(this);
	}

	/**
	 * A fresh array is built on each call, and its order defines the column indexes.
	 */
	public String[] getColumnNames() {
		return new String[]{LOGICAL, START_PAREN, PATH, OPERATOR, VALUE, END_PAREN};
	}

	/**
	 * A null columnName throws NullPointerException here, because equals is called on it.
	 */
	public String getColumnLabel(String columnName) {
		if (columnName.equals(PATH)) {
			return TestSuiteMessages.xpathColumnTitle;
		} else if (columnName.equals(VALUE)) {
			return TestSuiteMessages.valueColumnTitle;
		} else if (columnName.equals(LOGICAL)) {
			return TestSuiteMessages.logicalColumnTitle;
		} else if (columnName.equals(START_PAREN)) {
			return TestSuiteMessages.openParenColumnTitle;
		} else if (columnName.equals(END_PAREN)) {
			return TestSuiteMessages.closeParenColumnTitle;
		} else if (columnName.equals(OPERATOR)) {
			return TestSuiteMessages.operatorColumnTitle;
		}
		return null;
	}

	public String getColumnDescription(String columnName) {
		if (columnName.equals(PATH)) {
			return TestSuiteMessages.xpathColumnDescription;
		} else if (columnName.equals(VALUE)) {
			return TestSuiteMessages.valueColumnDescription;
		} else if (columnName.equals(LOGICAL)) {
			return TestSuiteMessages.logicalColumnDescription;
		} else if (columnName.equals(START_PAREN)) {
			return TestSuiteMessages.startParenColumnDescription;
		} else if (columnName.equals(END_PAREN)) {
			return TestSuiteMessages.endParenColumnDescription;
		} else if (columnName.equals(OPERATOR)) {
			return TestSuiteMessages.operatorColumnDescription;
		}
		return null;
	}

	public int[] getRequiredColumns() {
		// Index 2 is PATH in getColumnNames, so reordering those names would make this point at a
		// different column.
		return new int[] {2};  // only the xpath column must be checked for non-empty values
	}

	/**
	 * LOGICAL, OPERATOR, START_PAREN and END_PAREN give 1. PATH, VALUE and unknown names give 0.
	 */
	public int getColumnType(String columnName) {
		if (columnName.equals(LOGICAL) || columnName.equals(OPERATOR)) {
			return 1;
		} else if (columnName.equals(START_PAREN) || columnName.equals(END_PAREN)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * VALUE offers only the single entry "$null", and PATH gets null. The parenthesis lists run
	 * from one to five levels deep.
	 */
	public String[] getColumnValidValues(String columnName) {
		if (columnName.equals(VALUE)) {
			return new String[] {"$null"};
		} else if (columnName.equals(LOGICAL)) {
			return new String[] {"and", "or", "and not", "or not"};
		} else if (columnName.equals(START_PAREN)) {
			return new String[] {"(", "((", "(((", "((((", "((((("};
		} else if (columnName.equals(END_PAREN)) {
			return new String[] {")", "))", ")))", "))))", ")))))"};
		} else if (columnName.equals(OPERATOR)) {
			return new String[] {"==", "!=", ">", ">=", "<", "<="};
		}
		return null;
	}

	public TableRow[] toArray() {
		// The array's runtime type is ExpressionRow[], which lets callers cast the result. A row
		// of any other type in the list makes toArray throw ArrayStoreException.
		ExpressionRow[] items = new ExpressionRow[getRowList().size()];

		getRowList().toArray(items);
		return items;
	}

}
