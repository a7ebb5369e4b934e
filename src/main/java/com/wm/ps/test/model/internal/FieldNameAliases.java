/*
 * Ordered list of field-name/alias pairs used to look up an alias by field name. The pairs are
 * read from and written back to a field-aliases DOM element. addFieldNameAlias and insertRow
 * ignore a pair whose field name is already present, but the DOM constructor adds every element it
 * finds. Lookups compare field names exactly and stop at the first match.
 */
package com.wm.ps.test.model.internal;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Field name aliases. Used by UseFieldAliasValidator
 *
 */
public class FieldNameAliases {

	public static final String FILED_ALIASES = "field-aliases";
	private List<FieldNameAlias> fieldAliases = new ArrayList<FieldNameAlias>();

	public FieldNameAliases(Element element) {

		// getElementsByTagName searches all descendants, not only direct children, in document
		// order.
		NodeList elements = element.getElementsByTagName(FieldNameAlias.FIELD_ALIAS);

		if(elements != null && elements.getLength() > 0) {
			for (int i = 0; i < elements.getLength(); i++) {
				Node item = elements.item(i);
				if(item instanceof Element) {
					this.fieldAliases.add(new FieldNameAlias((Element)item));
				}
			}
		}
	}

	public FieldNameAliases() {
		// do nothing
	}

	public void addFieldNameAlias(FieldNameAlias key) {
		boolean found = false;
		for (FieldNameAlias nameAlias : this.fieldAliases) {
			if(nameAlias.fieldName.equals(key.fieldName)) {
				found = true;
				break;
			}
		}
		if(!found) {
			this.fieldAliases.add(key);
		}
	}

	public void removeFieldNameAlias(FieldNameAlias key) {
		FieldNameAlias tmp = null;
		// The loop does not break, so the last matching entry is removed, and at most one entry
		// goes per call.
		for (FieldNameAlias nameAlias : this.fieldAliases) {
			if(nameAlias.fieldName.equals(key.fieldName)) {
				tmp = nameAlias;
			}
		}
		if(tmp != null) {
			this.fieldAliases.remove(tmp);
		}
	}

	public FieldNameAlias[] getFieldNameAliases() {
		// The returned array is a new snapshot, so changing it leaves the list untouched.
		return this.fieldAliases.toArray(new FieldNameAlias[this.fieldAliases.size()]);
	}

	public Element getDOM(Document document) {
		Element element = document.createElement(FILED_ALIASES);
		for (FieldNameAlias fieldNameAlias : this.fieldAliases) {
			element.appendChild(fieldNameAlias.getDOM(document));
		}

		return element;
	}

	public void removeRow(int index) {
		// An out-of-range index is silently ignored.
		if(index >= 0 && index < this.fieldAliases.size())
		this.fieldAliases.remove(index);
	}

	public void insertRow(int index, FieldNameAlias key) {
		boolean found = false;
		for (FieldNameAlias nameAlias : this.fieldAliases) {
			if(nameAlias.fieldName.equals(key.fieldName)) {
				found = true;
				break;
			}
		}
		if(!found) {
			// The index must lie between 0 and size inclusive, or List.add throws
			// IndexOutOfBoundsException.
			this.fieldAliases.add(index, key);
		}
	}

	/**
	 * Returns null when the name has no alias, and UseFieldAliasValidator then keeps the original
	 * key.
	 */
	public String getAlternativeKey(String key) {
		for (FieldNameAlias nameAlias : this.fieldAliases) {
			if(nameAlias.fieldName.equals(key)) {
				return nameAlias.fieldAlias;
			}
		}
		return null;
	}

	public boolean contains(String text) {
		for (FieldNameAlias nameAlias : this.fieldAliases) {
			if(nameAlias.fieldName.equals(text)) {
				return true;
			}
		}
		return false;
	}

	public FieldNameAlias getRow(int index) {
		// Unlike removeRow, there is no range check, so a bad index throws.
		return this.fieldAliases.get(index);
	}

}
