/*
 * Pairs a field name with its alias, and converts the pair to and from a field-alias DOM element
 * that carries name and alias attributes.
 */
package com.wm.ps.test.model.internal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Hold information about field name and its alias
 *
 */
public class FieldNameAlias {

	public static final String FIELD_ALIAS = "field-alias";
	public static final String NAME = "name";
	public static final String ALIAS = "alias";

	public String fieldAlias;
	public String fieldName;

	public FieldNameAlias(String fieldName, String fieldAlias) {
		this.fieldAlias = fieldAlias;
		this.fieldName = fieldName;
	}

	/**
	 * An attribute missing from the element reads back as an empty string.
	 */
	public FieldNameAlias(Element item) {
		this.fieldAlias = item.getAttribute(ALIAS);
		this.fieldName = item.getAttribute(NAME);
	}

	/**
	 * The element is only created here; the caller appends it.
	 */
	public Element getDOM(Document document) {
		Element element = document.createElement(FIELD_ALIAS);
		element.setAttribute(NAME, this.fieldName);
		element.setAttribute(ALIAS, this.fieldAlias);

		return element;
	}

}
