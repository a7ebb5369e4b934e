package com.wm.ps.test.expressions;

import javax.xml.transform.TransformerException;

import org.custommonkey.xmlunit.SimpleXpathEngine;
import org.w3c.dom.Document;

/**
 * XPathEngine
 */
public class XpathEngine extends SimpleXpathEngine {

	public XpathEngine() {
		super();
	}

	/**
	 * Extracts from current xml document the part defined by given XPath
	 * expression.
	 * 
	 * @param select
	 *            xpath expression
	 * @param document
	 *            the document to evaluate the expression on
	 * @return xml extracted from current using given xpath expression
	 * @throws TransformerException
	 *             if fails
	 */
	public Document getXPathDocument(String select, Document document) throws TransformerException {
		// Evaluates the XPath expression against document and returns the result as a Document; a
		// failed evaluation throws TransformerException.
		return getXPathResultAsDocument(select, document);
	}
}
