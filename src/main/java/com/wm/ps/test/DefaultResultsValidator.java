/*
 * Checks a test's actual outcome against the expectations in its ServiceData and fails through
 * JUnit Assert when they differ. A thrown exception is matched by class or class name, then by
 * message substring or regex. IData, and web responses of type text/xml, are checked through
 * expression rows when the data lists any, else by whole-value or XML comparison. Other web
 * responses must match an expected file's text exactly. setTest must be called first, since every
 * check reads the data through that test.
 */
package com.wm.ps.test;

import com.meterware.httpunit.WebResponse;
import com.wm.data.IData;
import com.wm.ps.test.expressions.ExpressionEvaluator;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.ServiceData;
import com.wm.ps.test.model.table.ExpressionRow;
import com.wm.ps.test.model.table.TableRow;

import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;

import org.junit.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provide default mechanism for validating test data received from the server.
 * The validation provided handles three basic result types:
 * <ul>
 * <li>Exception results</li>
 * <li>IData results</li>
 * <li>WebResponse results</li>
 * </ul>
 *
 */
public class DefaultResultsValidator extends WmAssert implements ResultsValidator {
  /**
   * Null until setTest is called; each assertValid overload dereferences it to reach the service
   * data.
   */
  private WmTestCase test;

  /**
   * Create a new DefaultResultsValidator.
   */
  public DefaultResultsValidator() {

  }

  public WmTestCase getTest() {
    return test;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.wm.ps.test.ResultsValidator#setTest(com.wm.ps.test .WmTestCase)
   */
  public void setTest(WmTestCase test) {
    this.test = test;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.wm.ps.test.ResultsValidator#assertValid(java.lang. Exception)
   */
  public void assertValid(Exception actual) throws Exception {
    ServiceData serviceData = test.getTestData().getServiceData();
    // The comparison is case-sensitive: for a request method of exactly post or get, no exception
    // check is made, while POST is still checked.
    if ("post".equals(serviceData.getRequestMethod()) || "get".equals(serviceData.getRequestMethod())) { return; }

    Exception expected = null;

    // A failure to build the expected exception is swallowed and leaves expected null, so the
    // classname branch below decides instead.
    try {
      expected = serviceData.getExpectedException();
    } catch (Exception ignored) {
    }

    // With no actual exception, the test fails only when an expected exception object was
    // obtained; an expected classname alone causes no failure here.
    if (actual == null) {
      if (expected != null) {
        Assert.fail(TestSuiteMessages.exceptionExceptionNotRaised);
      }

      return;
    }

    String actualMessage = getMessage(actual);
    String expectedMessage = serviceData.getExpectedExceptionMessage();

    if (expected != null) {
      // Passes when the actual exception is an instance of the expected class, or its text
      // contains the class name, e.g. a wrapper whose text includes java.io.IOException passes for
      // an expected IOException; the message is checked only after this passes.
      if ((!expected.getClass().isAssignableFrom(actual.getClass()) && actualMessage.indexOf(expected.getClass().getName()) < 0)) {
        Assert.fail(MessageFormat.format(TestSuiteMessages.missingClassnameInExceptionMessage, expected.getClass().getName(), actualMessage));
      } else if ((expectedMessage != null && actualMessage.indexOf(expectedMessage) < 0 && !regexMatch(actualMessage, expectedMessage))) {
        Assert.fail(MessageFormat.format(TestSuiteMessages.missingMessageInExceptionMessage, expectedMessage, actualMessage));
      }
    } else {
      if (actualMessage.indexOf(serviceData.getExpectedExceptionClassname()) < 0 && actualMessage.toString().indexOf(serviceData.getExpectedExceptionClassname()) < 0) {
        Assert.fail(MessageFormat.format(TestSuiteMessages.missingClassnameInExceptionMessage, serviceData.getExpectedExceptionClassname(), actualMessage));
      }

      // The expected message passes as a substring of the actual text or through regexMatch; a
      // null expected message skips the check.
      if (expectedMessage != null && actualMessage.indexOf(expectedMessage) < 0 && !regexMatch(actualMessage, expectedMessage)) {
        Assert.fail(MessageFormat.format(TestSuiteMessages.missingMessageInExceptionMessage, expectedMessage, actualMessage));
      }
    }
  }

  private String getMessage(Exception exception) {
    if (exception != null && exception.toString() != null) {
      return exception.toString();
    } else {
      return exception.getMessage();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.wm.ps.test.ResultsValidator#assertValid(com.wm.data .IData)
   */
  public void assertValid(IData actual) throws Exception {
    ServiceData serviceData = test.getTestData().getServiceData();
    IData expected = serviceData.getExpectedIData();
    // When the service data lists rows, per-row expressions evaluated over actual and expected
    // replace whole-IData equality.
    TableRow[] fields = serviceData.getFieldsList().toArray();

    if ((fields != null) && (fields.length > 0)) {
      ExpressionEvaluator eval = new ExpressionEvaluator(actual, expected);
      eval.setExpressionRows((ExpressionRow[]) fields);
      boolean result = ExpressionEvaluator.getBoolean(eval.parse());
      Assert.assertTrue(eval.toString(), result);
    } else {
      assertEquals(expected, actual);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.wm.ps.test.ResultsValidator#assertValid(com.meterware .httpunit.WebResponse)
   */
  public void assertValid(WebResponse actual) throws Exception {
    ServiceData serviceData = test.getTestData().getServiceData();
    String expected = null;
    if (serviceData.getExpectedFilename() != null) expected = getFileContents(serviceData.getExpectedFilename());
    TableRow[] fields = serviceData.getFieldsList().toArray();

    // The content type must equal text/xml exactly; any other value, even one with a charset
    // suffix, falls through to plain text comparison.
    if ((actual.getContentType().equals("text/xml")) && (fields != null) && (fields.length > 0)) {
      ExpressionEvaluator eval = new ExpressionEvaluator(actual.getText(), expected);
      eval.setExpressionRows((ExpressionRow[]) fields);
      boolean result = ExpressionEvaluator.getBoolean(eval.parse());
      Assert.assertTrue(eval.toString(), result);
    } else if (actual.getContentType().equals("text/xml")) {
      assertXMLEqual(expected, actual.getText());
    } else if (expected == null || !expected.equals(actual.getText())) {
      // A null expected text, from a missing filename, always fails here.
      Assert.fail(TestSuiteMessages.actualOutputValueDoesntMatch);
    }
  }

  /**
   * Reads 1024-character chunks until read returns -1, decoding with the default charset that
   * FileReader uses.
   */
  private String getFileContents(String filename) throws IOException {
    FileReader reader = new FileReader(filename);
    StringBuffer expected = new StringBuffer();
    char[] buffer = new char[1024];
    int numRead;

    while ((numRead = reader.read(buffer)) >= 0) {
      expected.append(buffer, 0, numRead);
    }

    reader.close();
    return expected.toString();
  }

  public void getValidatorData(Document document, Element comparatorElement) {

  }
}
