/*
 * Sample pipeline filter for the example and tests: leaves a changing field out of the
 * comparison of a service's output with the expected output.
 */
package sample;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.ps.test.PipelineFilter;

/**
 * Drops the field timestamp from the service output and the expected output; the other
 * pipelines are left as they are.
 */
public class DropFieldFilter implements PipelineFilter {
	/** The field this filter drops. */
	public static final String FIELD = "timestamp";

	/** Drops the field from the service's output. */
	@Override
	public void filterServiceOutput(String fullServiceName, IData pipeline) {
		drop(pipeline);
	}

	/** Drops the field from the expected output. */
	@Override
	public void filterServiceExpectedOutput(String fullServiceName, IData pipeline) {
		drop(pipeline);
	}

	/** Does nothing. */
	@Override
	public void filterServiceInput(String fullServiceName, IData pipeline) {
	}

	/** Does nothing. */
	@Override
	public void filterMockServiceParameters(String fullServiceName, String mockName, String partyName, IData pipeline) {
	}

	/** Does nothing. */
	@Override
	public void filterMockPipeline(String fullServiceName, String mockName, IData pipeline) {
	}

	private static void drop(IData pipeline) {
		if (pipeline != null) {
			IDataUtil.remove(pipeline.getCursor(), FIELD);
		}
	}
}
