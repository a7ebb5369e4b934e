/*
 * Builds mock definitions in two ways, by parsing suite XML through TestSuiteData and by setting
 * up a MockData by hand, then asks each one for its MockObject. Pipeline files are written to a
 * temporary folder with WmTestSuiteUtils, and the XML refers to them by absolute path. Valid mocks
 * are checked by type and content. Invalid ones must throw a SetupException whose innermost cause
 * is a SetupException carrying the exact TestSuiteMessages text, formatted with MessageFormat
 * where the message takes arguments.
 */
package com.wm.ps.test.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.text.MessageFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.ps.serviceMock.MockObject;
import com.wm.ps.test.SetupException;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.messages.TestSuiteMessages;

/**
 * The mocks of a suite file become the mock objects sent to the integration server: pipeline,
 * service (with and without parameters), exception and factory mocks, and the errors of mocks
 * that cannot be built.
 */
public class MockDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the absolute path so the filename in the XML resolves whatever the working directory
	 * is.
	 */
	private String dataFile(String name, IData data) throws Exception {
		File file = new File(tmp.getRoot(), name);
		WmTestSuiteUtils.writeIDataToFile(file.getPath(), data);
		return file.getAbsolutePath();
	}

	@Test
	public void eachMockOfASuiteFileBecomesItsMockObject() throws Exception {
		String pipeline = dataFile("pipeline.xml", IDataFactory.create(new Object[][] { { "value", "42" } }));
		String params = dataFile("params.xml", IDataFactory.create(new Object[][] { { "num2", "5" } }));
		// Five mocks of addInts in this order, read back by index 0 to 4; the single service
		// element is the call the test makes.
		String xml = "<webMethodsTestSuite name=\"S\"><webMethodsTestCase name=\"t\">"
				+ "<mock folder=\"sample.math\" name=\"addInts\"><pipeline filename=\"" + pipeline + "\"/></mock>"
				+ "<mock folder=\"sample.math\" name=\"addInts\"><pipeline/></mock>"
				+ "<mock folder=\"sample.math\" name=\"addInts\"><service folder=\"sample.math\" name=\"multiplyInts\"><pipeline filename=\"" + params + "\"/></service></mock>"
				+ "<mock folder=\"sample.math\" name=\"addInts\"><exception class=\"java.lang.IllegalStateException\" message=\"down\"/></mock>"
				+ "<mock folder=\"sample.math\" name=\"addInts\"><factory class=\"sample.ConstantFactory\"/></mock>"
				+ "<service folder=\"sample.math\" name=\"addInts\"/></webMethodsTestCase></webMethodsTestSuite>";
		// This constructor takes a name and the XML text; the mocks of the first test come back in
		// document order.
		MockArrayList mocks = new TestSuiteData("suite.xml", xml).getTests().get(0).getMockedServicesList();

		MockObject data = mocks.get(0).getMockObject();
		assertEquals(MockObject.TYPE_DATA, data.getType());
		assertEquals("{value=42}", data.getData().toString());
		// A pipeline element without a filename gives empty data.
		assertEquals("{}", mocks.get(1).getMockObject().getData().toString());

		MockObject service = mocks.get(2).getMockObject();
		assertEquals(MockObject.TYPE_SERVICE, service.getType());
		assertEquals("sample.math:multiplyInts", service.getServiceName());
		// A service mock names its alternate service as folder:name and carries the parameters
		// read from its own file.
		assertEquals("{num2=5}", service.getData().toString());

		MockObject exception = mocks.get(3).getMockObject();
		assertEquals(MockObject.TYPE_EXCEPTION, exception.getType());
		// The exception is built from its class name and carries the message attribute.
		assertEquals(IllegalStateException.class, exception.getException().getClass());
		assertEquals("down", exception.getException().getMessage());

		MockObject factory = mocks.get(4).getMockObject();
		assertEquals(MockObject.TYPE_FACTORY, factory.getType());
		// The factory class is instantiated and asked for data with a sample pipeline, and its
		// answer is compared in full.
		assertEquals("{value=12}", factory.getFactory().getData(IDataFactory.create(new Object[][] { { "num1", "1" }, { "num2", "2" } })).toString());
	}

	@Test
	public void mocksThatCannotBeBuiltFailWithTheirReason() {
		MockData factory = mock(MockData.typesFactory);
		// String does not implement MockDataFactory.
		factory.setFactoryClassname("java.lang.String");
		assertFailure(TestSuiteMessages.factoryMustImplementMockDataFactory, factory);

		MockData exception = mock(MockData.typesException);
		exception.setExceptionClassname("sample.NoSuchException");
		// The message is formatted with the class name that was not found.
		assertFailure(MessageFormat.format(TestSuiteMessages.classCannotBeFoundInClasspath, "sample.NoSuchException"), exception);

		// A service mock with no alternate service set; the message names the folder and the
		// service.
		assertFailure(MessageFormat.format(TestSuiteMessages.missingAlternateServiceForMock, "sample.math", "addInts"), mock(MockData.typesService));
	}

	private static MockData mock(String type) {
		// Uses session scope; each caller sets only the type and the field under test.
		MockData mock = new MockData("sample.math", "addInts", MockData.scopeSession);
		mock.setMockType(type);
		return mock;
	}

	/** The reason sits at the bottom of the chain of wrapping SetupExceptions. */
	private static void assertFailure(String message, MockData mock) {
		try {
			mock.getMockObject();
			fail("built, expected: " + message);
		} catch (SetupException e) {
			// Walks to the innermost cause, since the reason can be wrapped by several
			// SetupExceptions.
			Throwable root = e;
			while (root.getCause() != null) {
				root = root.getCause();
			}
			assertTrue(root.getClass().getName(), root instanceof SetupException);
			assertEquals(message, root.getMessage());
		}
	}
}
