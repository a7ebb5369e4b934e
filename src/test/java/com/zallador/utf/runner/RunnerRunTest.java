package com.zallador.utf.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IDataUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Job 1: the runner runs every suite of the example project against the host stand-in, with
 * every case of a suite file (invoke, HTTP get and post, expected file, fields and exception,
 * the four mock types with test and suite lifetime, the four comparators, a pipeline filter,
 * a disabled test and suite), and each result reaches JUnit.
 */
public class RunnerRunTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsEveryCaseOfTheExampleWithOneIntendedFailure() throws Exception {
		RunnerFixture fixture = new RunnerFixture("none", folder.getRoot());
		try {
			Result result = fixture.run(folder.getRoot());

			assertEquals(17, result.getRunCount());
			assertEquals(1, result.getFailureCount());
			Failure failure = result.getFailures().get(0);
			assertTrue(failure.getDescription().getMethodName().endsWith("intentional failure"));
			assertTrue(failure.getMessage(), failure.getMessage().contains("value{3} == 4"));
			// The suite-lifetime mock of subtractInts is gone after the suite's last test.
			Object value = IDataUtil.get(fixture.invoke("sample.math:subtractInts", RunnerFixture.numbers("2", "3")).getCursor(), "value");
			assertEquals("-1", value);
		} finally {
			fixture.host.stop();
		}
	}
}
