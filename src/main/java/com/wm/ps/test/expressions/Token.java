/*
 * Defines expression tokens: each token pairs an int type code with a value, and shared constants
 * cover keywords, comparison operators, parentheses and the comma. Built-in tokens compare by
 * identity, so a new built-in token with the same text never equals the shared constant.
 */
package com.wm.ps.test.expressions;

public class Token {
	protected static final int TYPE_STRING = 0;
	protected static final int TYPE_FIELD = 1;
	protected static final int TYPE_REGEXP = 2;
	protected static final int TYPE_UNQUOTED = 3;
	protected static final int TYPE_COMPARATOR = 4;
	protected static final int TYPE_BUILTIN = 5;

	protected static final Token TOKEN_AND = new Token(TYPE_BUILTIN, "and");
	protected static final Token TOKEN_OR = new Token(TYPE_BUILTIN, "or");
	protected static final Token TOKEN_EQUALS = new Token(TYPE_COMPARATOR, "==");
	protected static final Token TOKEN_NOT_EQUALS = new Token(TYPE_COMPARATOR, "!=");
	protected static final Token TOKEN_GREATER_THAN = new Token(TYPE_COMPARATOR, ">");
	protected static final Token TOKEN_GREATER_OR_EQUAL = new Token(TYPE_COMPARATOR, ">=");
	protected static final Token TOKEN_LESS_THAN = new Token(TYPE_COMPARATOR, "<");
	protected static final Token TOKEN_LESS_OR_EQUAL = new Token(TYPE_COMPARATOR, "<=");
	protected static final Token TOKEN_NOT = new Token(TYPE_BUILTIN, "not");
	protected static final Token TOKEN_NULL = new Token(TYPE_BUILTIN, "$null");
	protected static final Token TOKEN_OPEN_PAREN = new Token(TYPE_BUILTIN, "(");
	protected static final Token TOKEN_CLOSE_PAREN = new Token(TYPE_BUILTIN, ")");
	protected static final Token TOKEN_COMMA = new Token(TYPE_BUILTIN, ",");

	/**
	 * These comparator constants have a null value, so toString returns null for each of them.
	 */
	protected static final Token TOKEN_L_EQUALS = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_L_NOT_EQUALS = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_L_GREATER_THAN = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_L_GREATER_OR_EQUAL = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_L_LESS_THAN = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_L_LESS_OR_EQUAL = new Token(TYPE_COMPARATOR, null);

	protected int type;
	protected Object value;

	public Token(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		if (value == null)
			return null;

		// String values are wrapped in single quotes and regular expressions in slashes, so a
		// string token abc prints 'abc'; every other type prints the bare value.
		switch (type) {
		case TYPE_STRING:
			return "'" + value.toString() + "'";
		case TYPE_REGEXP:
			return "/" + value.toString() + "/";
		default:
			return value.toString();
		}
	}

	/**
	 * Takes a Token parameter, so it overloads Object.equals rather than overriding it; calls
	 * through equals(Object) still compare by identity.
	 */
	public boolean equals(Token other) {
		if (type != other.type)
			return false;

		if (type == TYPE_BUILTIN)
			return this == other;

		// Non-built-in tokens of the same type match on value; two null values match, but a null
		// and a non-null value do not.
		if (value != null && other.value != null)
			return value.equals(other.value);
		else
			return value == other.value;
	}
}
