package com.wm.ps.test.model.internal;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ps.test.DefaultResultsValidator;
import com.wm.ps.test.expressions.ExpressionEvaluator;
import com.wm.ps.test.model.ServiceData;
import com.wm.ps.test.model.table.ExpressionRow;
import com.wm.ps.test.model.table.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Results validator that renames <code>Actual</code> document nodes before comparing it with
 * <code>Expected</code> document
 *
 */
public class UseFieldAliasValidator extends DefaultResultsValidator {

	/**
	 * Maps field names to aliases. The mapping is applied only to the actual document.
	 */
	private FieldNameAliases fieldNameAliases;

	public UseFieldAliasValidator() {
		this.fieldNameAliases = new FieldNameAliases();
	}

	/**
	 * Keeps the given instance, so later changes to it affect this validator.
	 */
	public UseFieldAliasValidator(FieldNameAliases alternativeKeys) {
		this.fieldNameAliases = alternativeKeys;
	}

	/**
	 * Reads field-alias elements found anywhere below element.
	 */
	public UseFieldAliasValidator(Element element) {
		this.fieldNameAliases = new FieldNameAliases(element);
	}

	/**
	 * @see com.wm.ps.test.DefaultResultsValidator#assertValid(com.wm.data.IData)
	 */
	public void assertValid(IData actualData) throws Exception {
		ServiceData serviceData = getTest().getTestData().getServiceData();
		IData expected = serviceData.getExpectedIData();
		TableRow[] fields = serviceData.getFieldsList().toArray();
		assertValid(expected, actualData, fields);
	}

	/**
	 * Renames the actual document's keys by their aliases, then evaluates the expression rows
	 * or, without rows, compares the documents directly.
	 *
	 * @param expected
	 *            expected document
	 * @param actual
	 *            actual document
	 * @param fields
	 *            list of fields specified by validation rules in output pipeline validator
	 *
	 */
	public void assertValid(IData expected, IData actual, TableRow[] fields) throws Exception {
		// Only actual is renamed, so expected must already use the alias names. Renaming happens
		// before both branches.
		IData actualData = replaceAlternativeKey(actual);
		if (fields != null && fields.length > 0) {
			ExpressionEvaluator eval = new ExpressionEvaluator(actualData, expected);
			// The rows must be ExpressionRow instances or this cast fails.
			eval.setExpressionRows((ExpressionRow[]) fields);
			boolean result = ExpressionEvaluator.getBoolean(eval.parse());
			assertTrue(eval.toString(), result);
		} else {
			assertEquals(expected, actualData, false);
		}
	}

	/**
	 * Replacing <code>Actual's</code> nodes based on aliases mapping
	 */
	public IData replaceAlternativeKey(IData sourceData) {
		// Returns a new IData. Renaming recurses into IData, IData[] and IData inside Object[], so
		// an alias applies at any depth.
		IData destinationData = IDataFactory.create();
		IDataCursor dataCursor = destinationData.getCursor();
		IDataCursor cursor = sourceData.getCursor();
		if (cursor.first()) {
			do {
				String key = cursor.getKey();
				// Keys without an alias keep their name.
				key = getAlternativeKey(key);
				Object value = cursor.getValue();
				if (value instanceof IData) {
					value = replaceAlternativeKey((IData)value);
				} else if (value instanceof IData[])  {
					// This branch must stay before the Object[] test, since an IData[] also
					// matches Object[] and would lose its array type.
					IData[] iDatas = (IData[]) value;
					List<IData> tmpList = new ArrayList<IData>();
					for (IData iData : iDatas) {
						tmpList.add(replaceAlternativeKey(iData));
					}
					value = tmpList.toArray(new IData[tmpList.size()]);
				} else if (value instanceof Object[])  {
					Object[] iDatas = (Object[]) value;
					List<Object> tmpList = new ArrayList<Object>();
					for (Object iData : iDatas) {
						if(iData instanceof IData) {
							tmpList.add(replaceAlternativeKey((IData)iData));
						} else {
							tmpList.add(iData);
						}
					}
					value = tmpList.toArray(new Object[tmpList.size()]);
				}
				IDataUtil.put(dataCursor, key, value);
			} while (cursor.next());
		}
		cursor.destroy();
		dataCursor.destroy();
		return destinationData;
	}

	/**
	 * Return alias for given key, or the key itself if it has no alias
	 * @param key
	 * @return
	 */
	private String getAlternativeKey(String key) {
		String alternativeKey = this.fieldNameAliases.getAlternativeKey(key);
		return alternativeKey == null ? key : alternativeKey;
	}

	@Override
	public void getValidatorData(Document document, Element comparatorElement) {
		super.getValidatorData(document, comparatorElement);
		// Aliases are appended after the superclass data as a field-aliases element.
		comparatorElement.appendChild(fieldNameAliases.getDOM(document));
	}

	/**
	 * Returns the live instance, so changes affect later validation.
	 */
	public FieldNameAliases getFieldNameAliases() {
		return fieldNameAliases;
	}
}
