/*
 * Validates a service's actual output against its expected IData. assertValid(actual) pulls the
 * expected data and the expression rows from the current test's ServiceData, then delegates to the
 * three-argument overload. When rows are present, both documents are first copied with
 * namespace-qualified keys reduced to their node names, and the rows are evaluated against the
 * copies. When there are no rows, the original documents are compared directly, so no prefixes are
 * stripped on that path.
 */
package com.wm.ps.test.model.internal;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.ps.test.DefaultResultsValidator;
import com.wm.ps.test.expressions.ExpressionEvaluator;
import com.wm.ps.test.model.ServiceData;
import com.wm.ps.test.model.table.ExpressionRow;
import com.wm.ps.test.model.table.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to remove namespace prefixes before Expected and Actual documents are compared
 *
 */
public class NamespacePrefixIgnoreValidator extends DefaultResultsValidator {

	/**
	 * @see com.wm.ps.test.DefaultResultsValidator#assertValid(com.wm.data.IData)
	 */
	public void assertValid(IData actual) throws Exception {
		// This requires the test and its test data to be set before validation runs.
		ServiceData serviceData = getTest().getTestData().getServiceData();
		IData expected = serviceData.getExpectedIData();
		TableRow[] fields = serviceData.getFieldsList().toArray();
		assertValid(expected, actual, fields);

	}
	
	/**
	 * Evaluates the expression rows against the documents with namespace prefixes removed.
	 * Without expression rows the documents are compared directly.
	 * 
	 * @param expected
	 * @param actual
	 * @param fields
	 * @throws Exception
	 */
	public void assertValid(IData expected, IData actual, TableRow[] fields) throws Exception {
		if (fields != null && fields.length > 0) {
			// Remove namespace prefix
			IData actualTmpData = removeNamespacePrefix(actual);
			IData expectedTmpData = removeNamespacePrefix(expected);
			ExpressionEvaluator eval = new ExpressionEvaluator(actualTmpData, expectedTmpData);
			// The cast relies on the array's runtime type being ExpressionRow[], as
			// ExpressionTable.toArray produces.
			eval.setExpressionRows((ExpressionRow[]) fields);
			// The evaluator's text becomes the failure message, so a failed assertion shows the
			// expression that was evaluated.
			boolean result = ExpressionEvaluator.getBoolean(eval.parse());
			assertTrue(eval.toString(), result);
		} else {
			assertEquals(expected, actual, true);
		}
	}
	
	/**
	 * Builds a new IData and leaves the source unchanged. Nested IData values, IData[] values and
	 * IData elements inside Object[] are rebuilt recursively; all other values are copied by
	 * reference.
	 */
	public IData removeNamespacePrefix(IData sourcedata) {

		IData destinationData = IDataFactory.create();
		IDataCursor dataCursor = destinationData.getCursor();

		IDataCursor cursor = sourcedata.getCursor();
		if (cursor.first()) {
			do {
				String key = cursor.getKey();
				// Only keys accepted by isNamespaceKey are renamed, to the node name of the NSName
				// parsed from the key.
				if(isNamespaceKey(key)) {
					NSName ns = NSName.create(key);
					key = ns.getNodeName().toString();
				}
				Object value = cursor.getValue();
				if (value instanceof IData) {
					value = removeNamespacePrefix((IData)value);
					
				} else if (value instanceof IData[])  {
					IData[] iDatas = (IData[]) value;
					List<IData> tmpList = new ArrayList<IData>();
					for (IData iData : iDatas) {
						tmpList.add(removeNamespacePrefix(iData));
					}
					value = tmpList.toArray(new IData[tmpList.size()]);
				} else if (value instanceof Object[])  {
					Object[] iDatas = (Object[]) value;
					List<Object> tmpList = new ArrayList<Object>();
					for (Object iData : iDatas) {
						if(iData instanceof IData) {
							tmpList.add(removeNamespacePrefix((IData)iData));
						} else {
							tmpList.add(iData);
						}
					}
					value = tmpList.toArray(new Object[tmpList.size()]);
				}
				// IDataUtil.put replaces an existing key, so two keys that reduce to the same node
				// name collapse into one, and the later value wins.
				IDataUtil.put(dataCursor, key, value);
			} while (cursor.next());
		}

		// Both cursors are released once copying ends.
		cursor.destroy();
		dataCursor.destroy();

		return destinationData;
	}

}
