/*
 * Sample service for the example and tests: integer arithmetic as Java services of the host
 * stand-in. The folder is this class's name, so the services are sample.math:addInts and so on.
 */
package sample;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.function.IntBinaryOperator;

/**
 * Services that read the strings num1 and num2 from the pipeline and write the result as the
 * string value.
 */
public class math {

	/** value = num1 + num2 */
	public static void addInts(IData pipeline) {
		compute(pipeline, (a, b) -> a + b);
	}

	/** value = num1 - num2 */
	public static void subtractInts(IData pipeline) {
		compute(pipeline, (a, b) -> a - b);
	}

	/** value = num1 * num2 */
	public static void multiplyInts(IData pipeline) {
		compute(pipeline, (a, b) -> a * b);
	}

	/** value = num1 / num2; a zero num2 throws an ArithmeticException. */
	public static void divideInts(IData pipeline) {
		compute(pipeline, (a, b) -> a / b);
	}

	private static void compute(IData pipeline, IntBinaryOperator operation) {
		IDataCursor cursor = pipeline.getCursor();
		int num1 = Integer.parseInt(String.valueOf(IDataUtil.get(cursor, "num1")).trim());
		int num2 = Integer.parseInt(String.valueOf(IDataUtil.get(cursor, "num2")).trim());
		IDataUtil.put(cursor, "value", String.valueOf(operation.applyAsInt(num1, num2)));
		cursor.destroy();
	}
}
