/*
 * Writes an expected text file and a one-test suite file into a temporary folder, builds a
 * WmTestCase from the suite's only test, and gives it to a DefaultResultsValidator. A local
 * PseudoServer first serves a body equal to the file, then a different one, and the validator is
 * run against each response in turn.
 */
package com.wm.ps.test;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meterware.httpunit.WebConversation;
import com.meterware.pseudoserver.PseudoServer;
import com.wm.ps.test.model.TestSuiteData;

/**
 * An HTTP response that is not XML is checked against the expected file: its body must equal the
 * file's contents.
 */
public class DefaultResultsValidatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void plainTextBodyIsComparedWithTheExpectedFile() throws Exception {
		Files.write(tmp.newFile("hello.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		File suite = tmp.newFile("suite.xml");
		// The file name "hello.txt" is resolved against the project directory, which the
		// TestSuiteData constructor below receives as the temporary folder root.
		Files.write(suite.toPath(), ("<webMethodsTestSuite name=\"Text\"><webMethodsTestCase name=\"hello\">"
				+ "<service folder=\"sample.text\" name=\"hello\" requestMethod=\"get\"><expected><file filename=\"hello.txt\"/></expected>"
				+ "</service></webMethodsTestCase></webMethodsTestSuite>").getBytes(StandardCharsets.UTF_8));
		DefaultResultsValidator validator = new DefaultResultsValidator();
		validator.setTest(new WmTestCase("localhost", 5555, "Administrator", "manage",
				new TestSuiteData(suite.getPath(), tmp.getRoot().toPath()).getTests().get(0)));

		PseudoServer server = new PseudoServer();
		try {
			String url = "http://localhost:" + server.getConnectedPort() + "/hello";
			server.setResource("hello", "hello", "text/plain");
			validator.assertValid(new WebConversation().getResponse(url));
			// Only the body changes; the path and content type stay the same, so the second check
			// differs from the first in content alone.
			server.setResource("hello", "goodbye", "text/plain");
			try {
				validator.assertValid(new WebConversation().getResponse(url));
				fail("a different body passed");
			} catch (AssertionError expected) {
			}
		} finally {
			// The server is shut down in finally, so it stops even when an assertion throws.
			server.shutDown();
		}
	}
}
