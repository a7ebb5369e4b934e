/*
 * Exercises TestSuiteData through three constructors: from a file path, from a file path with a
 * project root that relative file names resolve against, and from a suite name with XML text. The
 * round-trip test edits a loaded model, validates it, saves it with saveToFile, loads the saved
 * file and reads back each edited and untouched value. Validation errors come from validate as a
 * SetupException with no cause. Structure errors found while loading arrive as the cause of the
 * SetupException the constructor throws. Both kinds are matched against TestSuiteMessages text.
 */
package com.wm.ps.test.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.wm.ps.test.SetupException;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.internal.UseFieldAliasValidator;
import com.wm.ps.test.model.table.ExpressionRow;

/**
 * The suite model as an editor uses it: a suite file loaded, edited, validated, saved and loaded
 * back with the edits kept; and the validation and structure errors of the model, each with its
 * message.
 */
public class TestSuiteModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds two tests. The add test has a user-scoped, suite-lifetime pipeline mock, input and
	 * expected files, one expression row (with > escaped as &gt;) and a use-field-alias comparator
	 * mapping sum to value. The divide test is disabled and expects an exception.
	 */
	private static final String SUITE = "<webMethodsTestSuite name=\"Math\" description=\"sums\"><webMethodsTestCase name=\"add\">"
			+ "<mock folder=\"sample.math\" name=\"multiplyInts\" scope=\"user\" lifetime=\"suite\"><pipeline filename=\"m.xml\"/></mock>"
			+ "<service folder=\"sample.math\" name=\"addInts\"><input><file filename=\"in.xml\"/></input>"
			+ "<expected><file filename=\"out.xml\"/><field path=\"value\" operator=\"&gt;\" value=\"2\"/></expected>"
			+ "<comparator validatorType=\"use-field-alias\"><field-aliases><field-alias name=\"sum\" alias=\"value\"/></field-aliases></comparator>"
			+ "</service></webMethodsTestCase><webMethodsTestCase name=\"divide\" enabled=\"false\"><service folder=\"sample.math\" name=\"divideInts\">"
			+ "<expected><exception class=\"java.lang.Exception\" message=\"zero\"/></expected></service></webMethodsTestCase></webMethodsTestSuite>";

	private File write(String name, String xml) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void suiteIsLoadedEditedSavedAndLoadedBack() throws Exception {
		// With the path-only constructor, file names stay as written, as the later checks on m.xml
		// and in.xml show.
		TestSuiteData suite = new TestSuiteData(write("suite.xml", SUITE).getPath());
		TestData add = suite.getTests().get(0);
		add.setName("addition");
		// A server-scoped exception mock; it is appended after the existing pipeline mock, so it
		// is at index 1 after the reload.
		MockData mock = new MockData("sample.math", "divideInts", MockData.scopeServer);
		mock.setMockType(MockData.typesException);
		mock.setExceptionClassname("java.lang.IllegalStateException");
		mock.setExceptionMessage("mocked");
		add.addMockedService(mock);
		ServiceData divide = suite.getTests().get(1).getServiceData();
		divide.setExpectedExceptionClassname("java.lang.ArithmeticException");
		divide.setExpectedExceptionMessage("/ by zero");
		// The edited model must be valid before it is saved; validate throws a SetupException
		// otherwise.
		suite.validate();

		File saved = new File(tmp.getRoot(), "saved.xml");
		suite.saveToFile(saved.getPath());
		TestSuiteData loaded = new TestSuiteData(saved.getPath());

		assertEquals("Math", loaded.getSuiteName());
		assertEquals(2, loaded.getTests().size());
		TestData first = loaded.getTests().get(0);
		assertEquals("addition", first.getName());
		MockData kept = first.getMockedServicesList().get(0);
		// Joining several values into one string lets one assertion check them all and show them
		// all when it fails.
		assertEquals("m.xml user suite", kept.getPipelineFilename() + " " + kept.getScope() + " " + kept.getLifetime());
		MockData added = first.getMockedServicesList().get(1);
		assertEquals("divideInts exception java.lang.IllegalStateException mocked server", added.getServiceName() + " "
				+ added.getMockType() + " " + added.getExceptionClassname() + " " + added.getExceptionMessage() + " " + added.getScope());
		ServiceData service = first.getServiceData();
		// getRow returns a table row; the row from the expected element is the first one.
		ExpressionRow row = (ExpressionRow) service.getFieldsList().getRow(0);
		assertEquals("in.xml out.xml value > 2", service.getInputFilename() + " " + service.getExpectedFilename() + " "
				+ row.getPath() + " " + row.getOperator() + " " + row.getValue());
		// The alias table maps the field name sum to the alias value.
		assertEquals("value", ((UseFieldAliasValidator) service.getValidator()).getFieldNameAliases().getAlternativeKey("sum"));

		TestData second = loaded.getTests().get(1);
		ServiceData divideLoaded = second.getServiceData();
		// enabled="false" survives the save, as does the replaced expected exception.
		assertEquals("false exception java.lang.ArithmeticException / by zero", second.isEnabled() + " " + divideLoaded.getExpectedType()
				+ " " + divideLoaded.getExpectedExceptionClassname() + " " + divideLoaded.getExpectedExceptionMessage());
		// The reloaded model must still pass validation.
		loaded.validate();
	}

	/** As the runner loads a suite: the file keeps its name and relative paths through a save. */
	@Test
	public void suiteOfAProjectKeepsItsNameAndRelativePathsWhenSaved() throws Exception {
		// Adds a second mock whose alternate service reads its parameters from the relative file
		// p.xml.
		File file = write("suite.xml", SUITE.replace("</mock>", "</mock><mock folder=\"sample.math\" name=\"divideInts\">"
				+ "<service folder=\"sample.math\" name=\"addInts\"><pipeline filename=\"p.xml\"/></service></mock>"));
		// Loads with the temporary root and saves over the same file, then loads again; the saved
		// names must resolve to the same paths.
		new TestSuiteData(file.getPath(), tmp.getRoot().toPath()).saveToFile(file.getPath());
		TestSuiteData loaded = new TestSuiteData(file.getPath(), tmp.getRoot().toPath());

		// With a project root, the suite name gets the separator and the file path appended.
		assertEquals("Math" + TestSuiteData.SEPARATOR_SUITE_FILE + file.getPath(), loaded.getSuiteName());
		String dir = tmp.getRoot().getPath() + File.separator;
		TestData test = loaded.getTests().get(0);
		ServiceData service = test.getServiceData();
		// Relative names resolve against the root, so in.xml becomes dir/in.xml.
		assertEquals(dir + "in.xml " + dir + "out.xml", service.getInputFilename() + " " + service.getExpectedFilename());
		MockArrayList mocks = test.getMockedServicesList();
		assertEquals(dir + "m.xml " + dir + "p.xml", mocks.get(0).getPipelineFilename() + " " + mocks.get(1).getServiceParmsFilename());
	}

	@Test
	public void validationNamesWhatIsWrong() throws Exception {
		TestSuiteData suite = new TestSuiteData("suite.xml", SUITE);
		TestData test = suite.getTests().get(0);

		// A name made only of whitespace counts as missing.
		test.setName(" ");
		assertInvalid(TestSuiteMessages.testCaseMustHaveName, suite);
		test.setName("add");

		// Validation rejects global as a scope.
		MockData mock = new MockData("sample.math", "multiplyInts", "global");
		test.addMockedService(mock);
		assertInvalid(TestSuiteMessages.invalidScope, suite);
		mock.setScope(MockData.scopeSession);
		mock.setMockType(MockData.typesService);
		// The scope is now fixed, so only the alternate service, a text that is not a service
		// name, is wrong.
		mock.setAlternateService("not a service");
		assertInvalid(TestSuiteMessages.missingOrInvalidAlternateService, suite);
		// The mock is removed so the next check sees only the service folder error.
		test.removeMockService(mock);

		// An empty segment between the dots makes the service name invalid.
		test.getServiceData().setServiceFolder("sample..math");
		assertInvalid(TestSuiteMessages.missingOrInvalidServiceName, suite);
	}

	@Test
	public void malformedSuiteFilesAreRejected() throws Exception {
		// Puts a second service inside the divide test, so the message is formatted with divide.
		String twoServices = SUITE.replace("<service folder=\"sample.math\" name=\"divideInts\">",
				"<service folder=\"a\" name=\"b\"/><service folder=\"sample.math\" name=\"divideInts\">");
		assertRejected(MessageFormat.format(TestSuiteMessages.testMustHaveOnlyOneService, "divide"), twoServices);
		// An unknown element inside a mock; its name appears in the message.
		assertRejected(MessageFormat.format(TestSuiteMessages.unrecognizedElement, "bogus"),
				SUITE.replace("<pipeline filename=\"m.xml\"/>", "<bogus/>"));
		// A root element other than webMethodsTestSuite.
		assertRejected(TestSuiteMessages.fileMustHaveOnlyOneSuite, "<suite/>");
	}

	/**
	 * validate reports directly: the message is exact and there is no cause.
	 */
	private static void assertInvalid(String message, TestSuiteData suite) {
		try {
			suite.validate();
			fail("valid, expected: " + message);
		} catch (SetupException e) {
			assertEquals(message, e.getMessage());
			assertNull(e.getCause());
		}
	}

	private static void assertRejected(String message, String xml) {
		try {
			new TestSuiteData("suite.xml", xml);
			fail("loaded, expected: " + message);
		} catch (SetupException e) {
			// structure errors arrive wrapped by the loading constructor
			assertTrue(e.getCause() instanceof SetupException);
			assertEquals(message, e.getCause().getMessage());
		}
	}
}
