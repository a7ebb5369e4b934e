/*
 * Runs a JUnit 3 style test through JUnit 4 and describes each test case by its class, name and
 * uuid. getDescription reads the wrapped test from a private JUnit38ClassRunner field. The
 * adapting listener builds its event descriptions with the same makeDescription, so started,
 * finished and failed events line up with the description tree.
 */
package com.zallador.utf.runner;

import com.wm.ps.test.WmTestCase;
import com.wm.ps.test.WmTestSuite;
import com.wm.ps.test.WmTestSuiteUtils;

import java.lang.annotation.Annotation;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;
import junit.framework.TestSuite;

import org.junit.internal.runners.JUnit38ClassRunner;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;

class JUnit38ClassRunnerL extends JUnit38ClassRunner {

	public JUnit38ClassRunnerL(Test test) {
		super(test);
	}

	@Override
	public void run(RunNotifier notifier) {
		super.run(notifier);
	}

	@Override
	public TestListener createAdaptingListener(RunNotifier notifier) {
		return new OldTestClassAdaptingListener(notifier);
	}

	@Override 
	public Description getDescription() {
		// The wrapped test sits in a private JUnit38ClassRunner field whose name is picked by
		// getTestFieldName. getFieldValue returns a NoSuchFieldException instead of throwing it,
		// so the other name is tried next.
		Object testObj = WmTestSuiteUtils.getFieldValue(this, JUnit38ClassRunner.class, getTestFieldName(false));
		if (testObj instanceof NoSuchFieldException) {
			testObj = WmTestSuiteUtils.getFieldValue(this, JUnit38ClassRunner.class, getTestFieldName(true));
			if (testObj instanceof NoSuchFieldException) {
				((Exception) testObj).printStackTrace();
			}
		}

		// Any other test type falls back to JUnit's own description.
		if ((testObj instanceof WmTestCase || testObj instanceof WmTestSuite)) {
			return makeDescription((Test) testObj);
		}
		return super.getDescription();
	}
	
	/**
	 * Returns test when webMethods.test.source.designer is true and fTest otherwise;
	 * alternateValue swaps the pick.
	 */
	private String getTestFieldName(boolean alternateValue) {
		String field_test = "test";
		String field_ftest = "fTest";

		String fieldName = ("true").equals(UTFSuiteCompositeRunner.getProperty("webMethods.test.source.designer", "false")) ? field_test : field_ftest;

		if (alternateValue) {
			fieldName = fieldName.equals(field_test) ? field_ftest : field_test;
		}
		return fieldName;
	}

	/**
	 * Test cases use their uuid as the description's unique id, so two cases with the same name
	 * stay distinct; suites recurse over their tests in order.
	 */
	private Description makeDescription(Test testObj) {
		if (testObj instanceof WmTestCase) {
			WmTestCase test = (WmTestCase) testObj;
			return Description.createTestDescription(test.getClass().getName(), test.getName(), test.getUuid());
		}

		if (testObj instanceof TestSuite) {
			TestSuite ts = (TestSuite) testObj;
			String name = ts.getName();
			Description description = Description.createSuiteDescription(name, new Annotation[0]);
			int n = ts.testCount();
			for (int i = 0; i < n; i++) {
				Description made = makeDescription(ts.testAt(i));
				description.addChild(made);
			}
			return description;
		}
		// Any other Test is described by its class and text, as the adapting listener reports it.
		return Description.createTestDescription(testObj.getClass(), testObj.toString());
	}

	/**
	 * Passes the events of the JUnit 3 tests on to the notifier, describing each test as
	 * getDescription does, so the events match the description tree.
	 */
	private class OldTestClassAdaptingListener implements TestListener {
		private final RunNotifier notifier;

		private OldTestClassAdaptingListener(RunNotifier notifier) {
			this.notifier = notifier;
		}

		public void startTest(Test test) {
			notifier.fireTestStarted(makeDescription(test));
		}

		public void endTest(Test test) {
			notifier.fireTestFinished(makeDescription(test));
		}

		public void addError(Test test, Throwable e) {
			notifier.fireTestFailure(new Failure(makeDescription(test), e));
		}

		/**
		 * Assertion failures and errors are both reported to the notifier as test failures.
		 */
		public void addFailure(Test test, AssertionFailedError e) {
			addError(test, e);
		}
	}

}
