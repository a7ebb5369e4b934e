/*
 * Starts a HostServer for the sample.math services, runs tests against the port it reports, and
 * stops the server in a finally block. The first test runs a WmTestCase subclass through
 * JUnitCore, which builds the subclass with its no-argument constructor, so the port reaches it
 * through a static field. The second test builds one WmTestCase for each test of a suite file and
 * runs them all in one TestSuite, so a mock loaded by one test case is still in place for the
 * later ones.
 */
package com.wm.ps.test;

import static org.junit.Assert.assertEquals;

import com.meterware.httpunit.WebResponse;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ps.test.model.TestData;
import com.wm.ps.test.model.TestSuiteData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.util.Collections;

import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import sample.ConstantFactory;
import standin.HostServer;

/**
 * Job 7: a hand-written JUnit test extends WmTestCase, opens its own connection and calls the
 * services, mocks them in each form, and calls them over HTTP; the test cases of a suite file, each
 * with its own connection, keep a suite-lifetime mock until the last of them.
 */
public class WmTestCaseSubclassTest {
	/**
	 * Set by the test method before JUnitCore creates MathServicesTest, whose constructor reads
	 * it.
	 */
	static int port;

	/** The hand-written test, as a user of the framework writes it. */
	public static class MathServicesTest extends WmTestCase {
		public MathServicesTest() {
			super("localhost", port);
		}

		private String value(IData output) {
			return (String) IDataUtil.get(output.getCursor(), "value");
		}

		/**
		 * With num1=6 and num2=3, the real services give 9 for add, 18 for multiply and 2 for
		 * divide.
		 */
		private IData numbers() {
			return IDataFactory.create(new Object[][] { { "num1", "6" }, { "num2", "3" } });
		}

		public void testInvokeMockAndHttp() throws Exception {
			assertEquals("9", value(invokeService("sample.math", "addInts", numbers())));

			// Each mockService call replaces the previous mock of addInts, so each assertion sees
			// only the latest form.
			mockService("sample.math", "addInts", IDataFactory.create(new Object[][] { { "value", "mocked" } }));
			assertEquals("mocked", value(invokeService("sample.math", "addInts", numbers())));
			mockService("sample.math", "addInts", "sample.math:multiplyInts");
			assertEquals("18", value(invokeService("sample.math", "addInts", numbers())));
			// The value 2 from the mock's own pipeline replaces the caller's num2, so divideInts
			// returns 6/2=3.
			mockService("sample.math", "addInts", "sample.math:divideInts", IDataFactory.create(new Object[][] { { "num2", "2" } }));
			assertEquals("3", value(invokeService("sample.math", "addInts", numbers())));
			mockService("sample.math", "addInts", new ConstantFactory());
			assertEquals("63", value(invokeService("sample.math", "addInts", numbers())));
			// An exception mock reaches the caller as a ServiceException whose message carries the
			// mocked message.
			mockService("sample.math", "addInts", new IllegalStateException("mocked failure"));
			try {
				invokeService("sample.math", "addInts", numbers());
				fail("the exception mock did not fail the call");
			} catch (ServiceException e) {
				assertTrue(e.getMessage().contains("mocked failure"));
			}
			// Removing the mock restores the real addInts, and the result goes back to 6+3=9.
			unmockService("sample.math", "addInts");
			assertEquals("9", value(invokeService("sample.math", "addInts", numbers())));

			// The answer comes back as XML text and is parsed into IData to read the value.
			WebResponse get = httpGet("sample.math", "multiplyInts", numbers());
			assertEquals("text/xml", get.getContentType());
			assertEquals("18", value(WmTestSuiteUtils.getIDataFromString(get.getText())));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The POST body is the same pipeline written as XML, so divideInts computes 6/3=2.
			WmTestSuiteUtils.writeIDataToOutputStream(body, numbers());
			WebResponse post = httpPost("sample.math", "divideInts", new ByteArrayInputStream(body.toByteArray()), "text/xml");
			assertEquals("2", value(WmTestSuiteUtils.getIDataFromString(post.getText())));
		}
	}

	@Test
	public void subclassCallsTheServicesDirectly() throws Exception {
		HostServer host = HostServer.start(0, "sample.math");
		try {
			port = host.getPort();
			Result result = JUnitCore.runClasses(MathServicesTest.class);
			// Exactly one test method runs. The failures text is the assertion message, so a
			// failing run shows its causes.
			assertEquals(result.getFailures().toString(), 1, result.getRunCount());
			assertEquals(result.getFailures().toString(), 0, result.getFailureCount());
		} finally {
			host.stop();
		}
	}

	@Test
	public void suiteMockOutlivesTheTestThatLoadedIt() throws Exception {
		HostServer host = HostServer.start(0, "sample.math");
		try {
			TestSuite suite = new TestSuite();
			for (TestData test : new TestSuiteData("example/project/suites/mocks.xml", Paths.get("example/project")).getTests()) {
				// Each test case gets its own WmTestCase and so its own connection to the server.
				suite.addTest(new WmTestCase("localhost", host.getPort(), test));
			}
			TestResult result = new TestResult();
			suite.run(result);
			// Errors and failures together must be zero; the message lists both kinds.
			assertEquals(Collections.list(result.errors()) + " " + Collections.list(result.failures()), 0, result.errorCount() + result.failureCount());
		} finally {
			host.stop();
		}
	}
}
