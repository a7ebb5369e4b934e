/*
 * Wraps a field reference as a TYPE_FIELD token that keeps a source object and, once set, a
 * resolved value.
 */
package com.wm.ps.test.expressions;

public class FieldToken extends Token {
	protected Object source;
	protected Object resolvedValue;

	public FieldToken(Object value, Object source) {
		super(TYPE_FIELD, value);
		this.source = source;
	}

	public Object getResolvedValue() {
		return resolvedValue;
	}

	public void setResolvedValue(Object resolvedValue) {
		this.resolvedValue = resolvedValue;
	}

	public Object getSource() {
		return source;
	}

	/**
	 * With source null and value x resolved to 5, this prints x{5}; with a source set, it prints
	 * only {5}.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		if (source == null)
			buffer.append(super.toString());

		if (resolvedValue != null) {
			buffer.append("{");
			buffer.append(resolvedValue.toString());
			buffer.append("}");
		}

		return buffer.toString();
	}
}
