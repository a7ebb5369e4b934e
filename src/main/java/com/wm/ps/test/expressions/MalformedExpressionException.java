/*
 * Checked exception that carries only a message describing a malformed expression.
 */
package com.wm.ps.test.expressions;

public class MalformedExpressionException extends Exception {
	private static final long serialVersionUID = 9022007259495432660L;

	public MalformedExpressionException(String message) {
		super(message);
	}
}
