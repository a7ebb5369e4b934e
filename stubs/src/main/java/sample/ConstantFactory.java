/*
 * Sample service mock factory for the example and tests: the data of a factory mock, computed
 * from the pipeline the mocked service is called with.
 */
package sample;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ps.serviceMock.MockDataFactory;

/**
 * Answers value = num1 and num2 joined as text, so num1 "1" and num2 "2" give "12".
 */
public class ConstantFactory implements MockDataFactory {
	private static final long serialVersionUID = 1L;

	/** @return value = num1 followed by num2 */
	@Override
	public IData getData(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		String value = String.valueOf(IDataUtil.get(cursor, "num1")) + IDataUtil.get(cursor, "num2");
		cursor.destroy();
		return IDataFactory.create(new Object[][] { { "value", value } });
	}
}
