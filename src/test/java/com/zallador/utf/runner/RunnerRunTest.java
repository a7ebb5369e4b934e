package com.zallador.utf.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IDataUtil;
import com.wm.ps.test.WmTestCase;
import com.wm.ps.test.WmTestConnection;
import com.wm.ps.test.WmTestSuite;

import java.io.File;
import java.util.Arrays;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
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
		// Mode "none" runs the tests without writing coverage reports.
		RunnerFixture fixture = new RunnerFixture("none", folder.getRoot());
		try {
			Result result = fixture.run(folder.getRoot());

			assertEquals(17, result.getRunCount());
			assertEquals(1, result.getFailureCount());
			Failure failure = result.getFailures().get(0);
			assertTrue(failure.getDescription().getMethodName().endsWith("intentional failure"));
			// The failure message carries the text of the failing assertion.
			assertTrue(failure.getMessage(), failure.getMessage().contains("value{3} == 4"));
			// The suite-lifetime mock of subtractInts is gone after the suite's last test.
			Object value = IDataUtil.get(fixture.invoke("sample.math:subtractInts", RunnerFixture.numbers("2", "3")).getCursor(), "value");
			// "-1" is 2 - 3 as the real service computes it, so no mock answered.
			assertEquals("-1", value);
		} finally {
			fixture.host.stop();
		}
	}

	/** A plain JUnit test or suite in a suite is described as JUnit38ClassRunnerL reports its events. */
	@Test
	public void describesAPlainTestInASuite() throws Exception {
		WmTestSuite suite = new WmTestSuite(new WmTestConnection("localhost", 5555, "Administrator", "manage", false), true) {
			@Override
			protected String getSetupFilename() {
				// The suite's tests are read from disabled.xml of the example.
				return new File(RunnerFixture.EXAMPLE, "project/suites/disabled.xml").getPath();
			}
		};
		((WmTestCase) suite.testAt(0)).setUuid("uuid");
		TestCase plain = new TestCase("plain") {
		};
		TestSuite nested = new TestSuite("nested");
		nested.addTest(plain);
		// The same plain test is added directly and inside nested, so both places must describe it
		// the same way.
		suite.addTest(plain);
		suite.addTest(nested);
		Description description = new JUnit38ClassRunnerL(suite).getDescription();
		// Matches by the test's class and its toString, which for a TestCase includes its name.
		Description plainDescription = Description.createTestDescription(plain.getClass(), plain.toString());
		// The test from the file, plain, and nested.
		assertEquals(3, description.getChildren().size());
		assertEquals(plainDescription, description.getChildren().get(1));
		assertEquals(Arrays.asList(plainDescription), description.getChildren().get(2).getChildren());
	}
}
