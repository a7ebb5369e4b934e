/*
 * Records each JUnit 3 test's outcome into the active session of a shared SessionController. Tests
 * are matched by WmTestCase uuid to a slot in a test description's result list. startTest stores
 * the start time and endTest records success with the elapsed duration. addError and addFailure
 * record a failure with duration 0.0; they come before endTest, so the failure keeps its slot.
 */
package com.zallador.utf.runner;

import com.zallador.utf.profiler.session.SessionController;
import com.zallador.utf.profiler.session.SessionInfo;
import com.wm.ps.test.WmTestCase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;

import wm.bci.stats.IDataToken;
import wm.bci.stats.InstWrap;

public class UTFSuiteTestListener implements TestListener {

	private SessionController ctl;
	/**
	 * A single field, so correct durations assume one test runs at a time between startTest and
	 * endTest.
	 */
	long startTime;
	/**
	 * Up to four fraction digits and no grouping separator, so the formatted text parses back as a
	 * double.
	 */
	public final static String pattern = "#.####";

	public UTFSuiteTestListener(SessionController ctl) {
		this.ctl = ctl;
	}

	@Override
	public void addError(Test test, Throwable e) {
		updateSessionInfo(test, e, 0.0);
	}

	private void updateSessionInfo(Test test, Throwable error, double duration) {
		List<SessionInfo.TestDescription> testDescriptions = ((SessionInfo) ctl.getActiveSession()).getTestDescriptions();

		if (testDescriptions == null || testDescriptions.isEmpty()) {
			return;
		}
		String uuid = null;
		// Tests that are not WmTestCase, or have no uuid, are never recorded.
		if (test instanceof WmTestCase) {
			WmTestCase wmtest = (WmTestCase) test;
			uuid = wmtest.getUuid();
		}
		if (uuid == null) {
			return;
		}
		for (SessionInfo.TestDescription testDescription : testDescriptions) {
			List<String> testCaseUuids = testDescription.testCaseUuids;
			for (String testUUID : testCaseUuids) {
				if (uuid.equals(testUUID)) {
					// indexOf gives the first occurrence, so duplicate uuids in one description
					// share the first slot.
					int testindex = testCaseUuids.indexOf(testUUID);
					// A result that already has a status is not overwritten
					if (testindex < testDescription.getTestResults().size() && testDescription.getTestResults().get(testindex) != null && testDescription.getTestResults().get(testindex).status != null) {
						return;
					}
					SessionInfo.TestResultDetails testResultDetails = new SessionInfo.TestResultDetails();
					testResultDetails.setTestDuration(duration);
					// A result that comes before those of earlier tests leaves empty places for them,
					// and each result replaces the place at its index, so none shifts another.
					while (testDescription.getTestResults().size() <= testindex) {
						testDescription.getTestResults().add(new SessionInfo.TestResultDetails());
					}
					testDescription.getTestResults().set(testindex, testResultDetails);
					if (error == null) {
						testResultDetails.setStatus(IDataToken.Success);
						UTFSuiteCompositeRunner.LOGGER.info("Result: " + InstWrap.ename(IDataToken.Success));
						return;
					} else if (error instanceof AssertionError) {
						testResultDetails.setStatus(IDataToken.Failure);
						UTFSuiteCompositeRunner.LOGGER.log(Level.SEVERE, "Result: " + InstWrap.ename(IDataToken.Failure));
					} else {
						testResultDetails.setStatus(IDataToken.Error);
						UTFSuiteCompositeRunner.LOGGER.log(Level.SEVERE, "Result: " + InstWrap.ename(IDataToken.Error));
					}
					Writer buffer = new StringWriter();
					PrintWriter pw = new PrintWriter(buffer);
					error.printStackTrace(pw);
					UTFSuiteCompositeRunner.LOGGER.log(Level.SEVERE, buffer.toString());
					SessionInfo.TestFailureDetails testFailureDetails = new SessionInfo.TestFailureDetails();
					testFailureDetails.setErrorMessage(error.getMessage());
					testFailureDetails.setLocalizedErrorMessage(error.getLocalizedMessage());
					testFailureDetails.setStackTrace(error.getStackTrace());
					testResultDetails.setFailureDetails(testFailureDetails);
				}
			}
		}
		return;
	}

	@Override
	public void addFailure(Test test, AssertionFailedError e) {
		updateSessionInfo(test, e, 0.0);
	}

	@Override
	public void endTest(Test test) {
		// Elapsed nanoseconds since startTest, held as a double for the division below.
		double duration = System.nanoTime() - this.startTime;
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		DecimalFormat formatter = (DecimalFormat) nf;
		formatter.applyPattern(pattern);
		// For example, 1,234,567,890 ns gives 1.23456789 s, formatted as 1.2346.
		String formattedDuration = formatter.format(duration / 1000000000.0);
		UTFSuiteCompositeRunner.LOGGER.info("Duration : " + formattedDuration + " seconds");
		// Locale.US guarantees a dot as the decimal separator, which Double.parseDouble requires.
		updateSessionInfo(test, null, Double.parseDouble(formattedDuration));
	}

	@Override
	public void startTest(Test test) {
		this.startTime = System.nanoTime();
	}
}
