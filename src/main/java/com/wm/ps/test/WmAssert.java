/*
 * Compares two IData trees recursively and fails with a JUnit assertion whose message names the
 * path of the first difference. assertEquals handles null roots, then compareData walks the
 * expected keys, finds each one in the actual document with findKey, and hands the pair to
 * compareValue. compareValue recurses into nested documents and arrays, adding "/" or a 1-based
 * "[n]" to the path. A second pass reports keys found only in the actual document. failAt formats
 * the message from the path, expected and actual values, and because fail throws, nothing after a
 * failed check runs.
 */
package com.wm.ps.test;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.ps.test.messages.TestSuiteMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.XMLAssert;
import org.w3c.dom.Document;

/**
 * Assertions for IData documents. A failure names the path of the first difference, such as
 * "order/items[2]/price".
 *
 */
public class WmAssert extends XMLAssert {

  /**
   * Asserts that two documents hold the same keys with equal values, whatever their order.
   *
   * @param expected - the expected document
   * @param actual - the document to check
   */
  public static void assertEquals(IData expected, IData actual) {
    assertEquals(expected, actual, false);
  }

  /**
   * Asserts that two documents hold the same keys with equal values, whatever their order.
   *
   * @param expected - the expected document
   * @param actual - the document to check
   * @param ignoreNamespacePrefix - when true, keys are compared by their node name, so
   *          "ns:Name" matches "Name"
   */
  public static void assertEquals(IData expected, IData actual, boolean ignoreNamespacePrefix) {
    // Two nulls pass, and a single null fails at path "/". The raw values are formatted here
    // without going through text().
    if (expected == null || actual == null) {
      if (expected != actual) {
        fail(MessageFormat.format(TestSuiteMessages.expectedAndActualMismatchFormat, "/", expected, actual));
      }
      return;
    }
    // The root path is empty, so top-level keys print bare, e.g. "a" rather than "/a".
    compareData("", expected, actual, ignoreNamespacePrefix);
  }

  /**
   * @return true when the key has the form "prefix:name"
   */
  public static boolean isNamespaceKey(String key) {
    // The key needs exactly one colon with non-empty, whitespace-free text on both sides:
    // "ns:Name" matches, but "a:b:c" and "Name" do not.
    return key != null && key.matches("[^:\\s]+:[^:\\s]+");
  }

  /**
   * @return true when the regular expression is found in the text; an invalid expression gives
   *         false
   */
  public static boolean regexMatch(String text, String regex) {
    try {
      // find() looks for the pattern anywhere in the text, so "\d+" matches "error 42 here". A
      // null text or regex gives false.
      return text != null && regex != null && Pattern.compile(regex).matcher(text).find();
    } catch (PatternSyntaxException e) {
      return false;
    }
  }

  private static void compareData(String path, IData expected, IData actual, boolean ignoreNamespacePrefix) {
    // Holds the actual keys already compared, so the second loop reports only the keys the
    // expected document lacks. A null from findKey is added too, but it never equals a real key.
    List<String> matchedKeys = new ArrayList<String>();
    IDataCursor cursor = expected.getCursor();
    while (cursor.next()) {
      String key = cursor.getKey();
      String actualKey = findKey(actual, key, ignoreNamespacePrefix);
      matchedKeys.add(actualKey);
      // A missing key passes null as the actual value, which compareValue reports as "expected X
      // but found null".
      compareValue(path + key, cursor.getValue(), actualKey == null ? null : IDataUtil.get(actual.getCursor(), actualKey), ignoreNamespacePrefix);
    }
    // Each unmatched actual key is compared against null, so it fails as "expected null but found"
    // its value.
    cursor = actual.getCursor();
    while (cursor.next()) {
      if (!matchedKeys.contains(cursor.getKey())) {
        compareValue(path + cursor.getKey(), null, cursor.getValue(), ignoreNamespacePrefix);
      }
    }
  }

  private static String findKey(IData data, String key, boolean ignoreNamespacePrefix) {
    IDataCursor cursor = data.getCursor();
    while (cursor.next()) {
      String candidate = cursor.getKey();
      // Returns the first key in the actual document's order that equals the key or, in prefix
      // mode, has the same node name. An exact match later in the order does not win over an
      // earlier node-name match.
      if (candidate.equals(key) || (ignoreNamespacePrefix && nodeName(candidate).equals(nodeName(key)))) {
        return candidate;
      }
    }
    return null;
  }

  private static String nodeName(String key) {
    // Only "prefix:name" keys go through NSName, so plain keys compare unchanged; "ns:Order"
    // yields "Order".
    return isNamespaceKey(key) ? NSName.create(key).getNodeName() : key;
  }

  private static void compareValue(String path, Object expected, Object actual, boolean ignoreNamespacePrefix) {
    // A null expected value accepts only null, and array values get their own messages before the
    // general case.
    if (expected == null) {
      if (actual instanceof IData[]) {
        failAt(TestSuiteMessages.expectedNullButFoundIDataArray, path, null, actual);
      } else if (actual instanceof Object[]) {
        failAt(TestSuiteMessages.expectedNullButFoundObjectArray, path, null, actual);
      } else if (actual != null) {
        failAt(TestSuiteMessages.expectedNullButFoundObject, path, null, actual);
      }
    } else if (expected instanceof IData) {
      if (actual == null) {
        failAt(TestSuiteMessages.expectedIDataObjectNotFound, path, expected, null);
      } else if (!(actual instanceof IData)) {
        failAt(TestSuiteMessages.incorrectObjectFoundForIData, path, expected, actual);
      }
      // failAt throws, so the cast and recursion run only when the actual value is an IData. The
      // path gains "/" before the child keys.
      compareData(path + "/", (IData) expected, (IData) actual, ignoreNamespacePrefix);
    } else if (expected instanceof Object[]) {
      // IData[] and other arrays share these checks but pick different messages.
      boolean records = expected instanceof IData[];
      if (actual == null) {
        failAt(records ? TestSuiteMessages.expectedIDataArrayButFoundNull : TestSuiteMessages.expectedObjectArrayButFoundNull, path, expected, null);
      } else if (!(actual instanceof Object[])) {
        failAt(records ? TestSuiteMessages.expectedIDataArrayNotFound : TestSuiteMessages.expectedObjectArrayNotFound, path, expected, actual);
      }
      Object[] expectedArray = (Object[]) expected;
      Object[] actualArray = (Object[]) actual;
      // Lengths are checked before the loop, so actualArray[i] is never read past its end. For
      // example, tags ["x","y"] against ["x"] fails here.
      if (expectedArray.length != actualArray.length) {
        failAt(TestSuiteMessages.expectedAndActualArrayLengthsDontMatch, path, expectedArray.length, actualArray.length);
      }
      for (int i = 0; i < expectedArray.length; i++) {
        // Positions in the path are 1-based: element 0 of "lines" becomes "lines[1]".
        compareValue(path + "[" + (i + 1) + "]", expectedArray[i], actualArray[i], ignoreNamespacePrefix);
      }
    } else if (actual == null) {
      failAt(TestSuiteMessages.expectedObjectButFoundNull, path, expected, null);
    } else if (expected instanceof Document && actual instanceof Document) {
      // XMLUnit's similar() is used rather than identical(), so differences it counts as
      // recoverable do not fail.
      if (!new Diff((Document) expected, (Document) actual).similar()) {
        failAt(TestSuiteMessages.xpathObjectDontMatch, path, expected, actual);
      }
    } else if (!expected.getClass().equals(actual.getClass())) {
      failAt(TestSuiteMessages.incorrectDatatypeToCompare, path, expected.getClass().getName(), actual.getClass().getName());
    } else if (!expected.equals(actual)) {
      failAt(TestSuiteMessages.expectedAndActualObjectsDontMatch, path, expected, actual);
    }
  }

  private static void failAt(String message, String path, Object expected, Object actual) {
    fail(MessageFormat.format(message, path, text(expected), text(actual)));
  }

  private static String text(Object value) {
    // Arrays are printed with deepToString, so a String[] shows as [x, y] and an IData[] as
    // [{qty=2}].
    return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
  }
}
