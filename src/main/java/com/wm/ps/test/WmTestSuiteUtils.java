package com.wm.ps.test;

import com.wm.data.IData;
import com.wm.ps.test.model.TestData;
import com.wm.ps.test.model.TestSuiteData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.junit.runner.Description;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WmTestSuiteUtils {
	/**
	 * Read by getProperties (system property first, then the loaded files) to choose the profile
	 * file name.
	 */
	public final static String resourcesFolderPropertyName = "resources.folder";
	public final static String profileNamePropertyName = "profile.name";

	public final static String buildPropertiesFileName = "build.properties";

	/**
	 * When non-null, getProperties returns this object as is and reads no files.
	 */
	static Properties properties;

	/**
	 * Gives path or relative path to <code>filename</code> and returns it as an
	 * IData document.
	 * 
	 * @param filename
	 *            the path of the file
	 * @return IData document which resulted after parsing
	 * @throws IOException
	 *             if file does not exist or has wrong XML design
	 */
	public static IData getIDataFromFile(String filename) throws IOException {
		// Backslashes become forward slashes, so Windows-style paths also resolve on other
		// platforms.
		filename = filename.replace('\\', '/');
		File file = null;
		// Any failure to build the path is reported as an IOException that names the path.
		try {
			file = Paths.get(filename).toFile();
		} catch (Throwable e) {
			if (file == null || !file.exists())
				throw new IOException("Invalid or non-existent file path: " + filename);
			else
				throw e;
		}

		if (file == null || !file.exists())
			throw new IOException("Invalid or non-existent file path: " + filename);

		IData idata;
		try (FileInputStream fis = new FileInputStream(filename)) {
			idata = getIDataFromInputStream(fis);
		}

		return idata;
	}

	/**
	 * Decodes <code>inputStream</code> and returns it as an IData document.
	 * 
	 * @param inputStream
	 * @return IData document which resulted after parsing
	 * @throws IOException
	 */
	public static IData getIDataFromInputStream(InputStream inputStream) throws IOException {
		return new IDataXMLCoder().decode(inputStream);
	}

	public static IData getIDataFromString(String xmlString) throws IOException {
		// getBytes() uses the platform default charset; use the overload with a charset when the
		// XML's encoding must match.
		return getIDataFromInputStream(new ByteArrayInputStream(xmlString.getBytes()));
	}

	/**
	 * @param charsetName
	 *            - encoding charset ex. UTF8
	 */
	public static IData getIDataFromString(String xmlString, String charsetName) throws IOException {
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		return getIDataFromInputStream(new ByteArrayInputStream(xmlString.getBytes(charsetName)));
	}

	/**
	 * Gets merged properties from build.properties and the profile properties
	 * file. The most significant (last loaded) are used in case there is more of
	 * one specified in both files.
	 * 
	 * @return all properties from build.properties and the profile properties file
	 */
	public static Properties getProperties() {
		if (properties != null)
			return properties;

		final String userHome = System.getProperty("user.home");
		Properties properties = new Properties();

		try (FileInputStream in = new FileInputStream(new File(userHome, buildPropertiesFileName))) {
			// A missing or unreadable build.properties is ignored; the profile file is still
			// loaded.
			properties.load(in);
			System.out.println("Loaded " + buildPropertiesFileName + " from " + userHome + ".");
		} catch (IOException ioe) {
		}

		// Loaded second, so its keys replace same-named keys from build.properties.
		loadUserPropertiesFile(properties);
		return properties;
	}

	/**
	 * Loads &lt;profile&gt;.properties file from resources directory. If does not
	 * exist then loads default.properties.
	 * 
	 * @param properties
	 */
	private static void loadUserPropertiesFile(Properties properties) {

		// Precedence is system property, then build.properties, then the OS user name; for example
		// -Dprofile.name=ci loads ci.properties.
		final String profileName = System.getProperty(profileNamePropertyName,
				properties.getProperty(profileNamePropertyName, System.getProperty("user.name")));

		// Without a setting, the resources folder is the working directory.
		final String resourcesFolderName = System.getProperty(resourcesFolderPropertyName,
				properties.getProperty(resourcesFolderPropertyName, "."));

		try (FileInputStream in = new FileInputStream(new File(resourcesFolderName, profileName + ".properties"))) {
			properties.load(in);
			System.out.println("Loaded " + profileName + ".properties.");
		} catch (IOException ioe1) {
			// default.properties is tried only when the profile file cannot be opened or read.
			try (FileInputStream in = new FileInputStream(new File(resourcesFolderName, "default.properties"))) {
				properties.load(in);
				System.out.println("Loaded default.properties.");
			} catch (IOException ioe2) {
			}
		}
	}

	public static Document getDocumentFromFile(String filename) throws IOException, ParserConfigurationException,
			SAXException {
		filename = filename.replace('\\', '/');
		return getDocumentFromInputStream(new FileInputStream(filename));
	}

	public static Document getDocumentFromInputStream(InputStream inputStream) throws IOException,
			ParserConfigurationException, SAXException {
		Document resultDoc;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		resultDoc = docBuilder.parse(inputStream);
		// Merges adjacent text nodes, so each element's text can be read as a single node.
		resultDoc.getDocumentElement().normalize();
		return resultDoc;
	}

	public static Document getDocumentFromString(String xmlString) throws IOException, ParserConfigurationException,
			SAXException {
		return getDocumentFromInputStream(new ByteArrayInputStream(xmlString.getBytes()));
	}

	public static Document getDocumentFromString(String xmlString, String charsetName) throws IOException,
			ParserConfigurationException, SAXException {
		return getDocumentFromInputStream(new ByteArrayInputStream(xmlString.getBytes(charsetName)));
	}

	/**
	 * @param value
	 * @return <code>null</code> if the string is empty, otherwise trims the string
	 */
	public static String trim(String value) {
		if (value == null)
			return null;
		// Empty and whitespace-only input both give null, so callers need only a null check.
		String trimmedValue = value.trim();
		if (trimmedValue.length() == 0)
			return null;
		else
			return trimmedValue;
	}

	/**
	 * @param oldValue
	 * @param newValue
	 * @return true if value changed. Otherwise false.
	 */
	public static boolean isValueChanged(boolean oldValue, boolean newValue) {
		if (oldValue != newValue)
			return true;
		else
			return false;
	}

	/**
	 * @param oldValue
	 * @param newValue
	 * @return true if value changed. Otherwise false.
	 */
	public static boolean isValueChanged(Object oldValue, Object newValue) {
		// The identity check covers both null. A null new value with a non-null old one counts as
		// a change. Otherwise equals decides, so "a" against new String("a") gives false.
		if (oldValue != newValue && (newValue == null || !newValue.equals(oldValue)))
			return true;
		else
			return false;
	}

	public static void writeIDataToFile(String filePath, IData idata) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(filePath)) {
			writeIDataToOutputStream(fos, idata);
		}
	}

	public static void writeIDataToOutputStream(OutputStream outputStream, IData idata) throws IOException {
		new IDataXMLCoder().encode(outputStream, idata);
	}

	/**
	 * Walks the given objects, descending into directories, and adds the
	 * canonical path of every XML test suite file that contains at least one
	 * enabled test to the lookup set. Objects that are not files are ignored.
	 * 
	 * @param tsLookup
	 *            the set receiving the test suite paths
	 * @param objects
	 *            the objects
	 * @param verbose
	 *            run with verbosity or not
	 */
	public static void searchTestSuitesInProject(HashSet<String> tsLookup, Object[] objects, boolean verbose) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof File) {
				File fo = (File) objects[i];
				if (fo.isDirectory()) {
					try {
						// A failure inside a subdirectory is printed and skipped, and the walk
						// goes on with the remaining entries.
						searchTestSuitesInProject(tsLookup, fo.listFiles(), verbose);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						// Only files for which emptyTestSuite returns true are added, that is,
						// valid XML suites with at least one enabled test.
						if (emptyTestSuite(fo))
							tsLookup.add(fo.getCanonicalPath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static boolean isValidTestSuite(File file) {
		try {
			// The extension check is case-sensitive: "suite.XML" is rejected.
			if (!"xml".equals(getFileExtension(file)))
				return false;

			InputStream inputStream = new FileInputStream(file);
			TestSuiteData testSuiteData = new TestSuiteData(file.getCanonicalPath(), inputStream);
			// A SetupException or IOException from parsing or validation makes the file count as
			// not a suite.
			testSuiteData.validate();

			return true;
		} catch (SetupException | IOException e) {
			return false;
		}
	}

	/**
	 * @return true if the file is a valid XML test suite with at least one
	 *         enabled test
	 */
	public static boolean emptyTestSuite(File file) {
		try {
			if (!"xml".equals(getFileExtension(file)))
				return false;

			InputStream inputStream = new FileInputStream(file);
			TestSuiteData testSuiteData = new TestSuiteData(file.getCanonicalPath(), inputStream);
			testSuiteData.validate();

			ArrayList<TestData> tests = testSuiteData.getTests();
			// A suite with no tests gives false, the same as one whose tests are all disabled.
			if (tests == null || tests.size() == 0)
				return false;

			for (TestData test : tests)
				if (test.isEnabled())
					return true;

			return false;
		} catch (SetupException | IOException e) {
			return false;
		}
	}

	/**
	 * Return the file extension for the input java.io.File
	 * 
	 * @param file
	 *            the file
	 * @return target's suffix
	 */
	private static String getFileExtension(File file) {
		String fileName = file.getName();
		// A dot at index 0 is not an extension: ".xml" gives "", "a.tar.gz" gives "gz", and
		// "name." gives "".
		if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
			return fileName.substring(fileName.lastIndexOf(".") + 1);
		else
			return "";
	}

	/**
	 * Returns path of Test Suite based on its Description. Null if error.
	 * 
	 * @param suiteDescription
	 * @return ~/IS/packages/myPackage/ts/test-suite.xml
	 */
	public static String getSuiteLocationFromDescription(Description suiteDescription) {
		String suiteName = suiteDescription.getDisplayName();
		// The display name is expected as "name file=path"; "MySuite file=/ts/a.xml" gives
		// "/ts/a.xml". With no marker, two markers, or an empty path after it, the result is null.
		String[] suiteNameSplit = suiteName.split(" file=");
		return (suiteNameSplit.length == 2) ? suiteNameSplit[1] : null;
	}

	/**
	 * Returns name of Test Suite based on its Description. Null if error.
	 * 
	 * @param suiteDescription
	 * @return nsName
	 */
	public static String getSuiteNameFromDescription(Description suiteDescription) {
		String suiteName = suiteDescription.getDisplayName();
		String[] suiteNameSplit = suiteName.split(" file=");
		// split always returns at least one element, so without " file=" the whole display name is
		// returned.
		return (suiteNameSplit.length >= 1) ? suiteNameSplit[0] : null;
	}

	/**
	 * attempt to use reflection to get the field
	 * 
	 * @param instance
	 *            the object to read the field from
	 * @param objectClass
	 *            should be the class of the object - if not known - send null and
	 *            pass only the instance, but the method will get the object class
	 *            from the instance
	 * @param fieldname
	 *            the field name of the field to return
	 * @return the value of the field, or the caught exception if it could not be
	 *         read
	 */
	public static Object getFieldValue(Object instance, Class objectClass, String fieldname) {
		Object val = null;
		// A null objectClass means the runtime class is used. getDeclaredField sees only fields
		// declared on that exact class, so pass the declaring class to read an inherited field.
		final Class desclass = objectClass == null ? instance.getClass() : objectClass;

		try {
			Field field = desclass.getDeclaredField(fieldname);
			field.setAccessible(true);
			val = field.get(instance);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException nsfe) {
			// The exception is returned instead of thrown; callers must test the result with
			// instanceof to tell a failure from a field value.
			return nsfe;
		}

		return val;
	}

	public static String sanitizeFilename(String name) {
		// Every character except ASCII letters, digits, dot and hyphen becomes '_'; "a b:c.txt"
		// gives "a_b_c.txt".
		return name.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
	}

	public static void main(String[] args) throws Exception {
		String test = "invalid : file ? name.txt";
		// Prints "invalid___file___name.txt".
		System.out.println(test + " -> " + sanitizeFilename(test));
	}

	/**
	 * Copies folder {@code src} to {@code dest}. {@code dest} does not have to
	 * exist. If {@code src} is not a directory then does nothing. Existing files
	 * in {@code dest} are not overwritten.
	 * 
	 * @param src
	 * @param dest
	 */
	public static void copyFolder(File src, File dest) {
		if (src == null || dest == null)
			return;

		if (!src.isDirectory())
			return;

		if (dest.exists()) {
			if (!dest.isDirectory())
				return;
		} else {
			// mkdir creates only the last path element, so dest's parent must already exist.
			dest.mkdir();
		}

		if (src.listFiles() == null || src.listFiles().length == 0)
			return;

		for (File file : src.listFiles()) {
			File fileDest = new File(dest, file.getName());

			if (file.isDirectory())
				copyFolder(file, fileDest);
			else {
				// Existing destination files are kept, and copy failures are skipped without
				// notice.
				if (!fileDest.exists()) {
					try {
						Files.copy(file.toPath(), fileDest.toPath());
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Goes to system vars and then to build.properties or the profile properties
	 * file to find a property.
	 * 
	 * @param property
	 * @param defaultValue
	 * @return the property value, or defaultValue if not found
	 */
	public static String getProperty(String property, String defaultValue) {
		// A system property wins over the files, and the files win over defaultValue;
		// getProperties runs even when the system property is set.
		return System.getProperty(property, getProperties().getProperty(property, defaultValue));
	}

}
