package com.wm.ps.test.model;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.ps.test.DefaultResultsValidator;
import com.wm.ps.test.PipelineFilter;
import com.wm.ps.test.ResultsValidator;
import com.wm.ps.test.SetupException;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.internal.DataChangeListener;
import com.wm.ps.test.model.internal.ExpressionTable;
import com.wm.ps.test.model.internal.Utils;
import com.wm.ps.test.model.table.ExpressionRow;
import com.wm.ps.test.model.table.TableModel;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Model for one service call in a test case: what to invoke and how, which input file to send, and
 * what result to expect (an output file with field expressions, or an exception). Setters trim
 * their value and fire a data-changed event only when the stored value actually changes. The
 * parent and listeners are transient and must be restored after deserialization.
 */
public class ServiceData implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static final String invokeTypesInvoke = "invoke";
	public static final String invokeTypesPost = "post";
	public static final String invokeTypesGet = "get";
	public static final String expectedTypesFile = "file";
	public static final String expectedTypesException = "exception";
	
	private String serviceFolder;
	private String serviceName;
	private String requestMethod = invokeTypesInvoke;
	private String expectedType = expectedTypesFile;
	private String requestContentType = "text/xml";
	private String inputFilename;
	private String expectedFilename;
	private String expectedExceptionClassname;
	private String expectedExceptionMessage;
	private String validatorClassname;
	private DataValidatorType validatorType;
	private ResultsValidator resultsValidator;
	private ExpressionTable fieldsList = new ExpressionTable();
	private transient TestData parent;
	private transient Set<DataChangeListener> changeListeners = new HashSet<DataChangeListener>();
	private transient Path projectlocation; //Service test project location

	public ServiceData() {
	}

	/**
	 * Performs validation on the current service.
	 */
	void validate() throws SetupException {
		// Folder and name must be non-blank before the combined "folder:name" is checked. A
		// non-null result from NSName.validateName means the name is invalid.
		if (serviceFolder == null || serviceFolder.trim().length() == 0) {
			throw new SetupException(TestSuiteMessages.missingServiceFolder);
		} else if (serviceName == null || serviceName.trim().length() == 0) {
			throw new SetupException(TestSuiteMessages.missingServiceName);
		}

		if (NSName.validateName(serviceFolder + ":" + serviceName) != null) {
			throw new SetupException(TestSuiteMessages.missingOrInvalidServiceName);
		}
	}

	/**
	 * Creates an instance of {@code ServiceData} from the specified service element.
	 * <p>
	 * 
	 * @param serviceElement A DOM element containing the service data for one service. See the DTD for the format of this element.
	 */
	ServiceData(Element serviceElement) throws SetupException {
		this(serviceElement, null);
	}
	
	ServiceData(Element serviceElement, Path projectlocation) throws SetupException {

		// get the service name, folder and type from the element
		String serviceFolder = serviceElement.getAttribute("folder");
		String serviceName = serviceElement.getAttribute("name");

		if (serviceFolder == null || serviceName == null) {
			throw new SetupException(TestSuiteMessages.missingServiceNameOrFolder);
		}

		// set these attributes
		setServiceFolder(serviceFolder);
		setServiceName(serviceName);

		// An empty or missing requestMethod passes this check. setRequestMethod then ignores the
		// empty value, so the default "invoke" remains.
		if (!validateRequestMethod(serviceElement.getAttribute("requestMethod").trim())) {
			throw new SetupException(TestSuiteMessages.invalidRequestMethod);
		}

		setRequestMethod(serviceElement.getAttribute("requestMethod"));
		setRequestContentType(serviceElement.getAttribute("requestContentType"));
		setProjectlocation(projectlocation);
		getServiceInputs(serviceElement);
		getExpectedOutput(serviceElement);

		// Add a validator if one exists.
		NodeList comparatorList = serviceElement.getElementsByTagName("comparator");

		// getElementsByTagName searches all descendants, so the first comparator anywhere under
		// the service element is used, and later ones are ignored.
		if (comparatorList.getLength() != 0) {
			Element comparatorElement = (Element) comparatorList.item(0);
			String className = comparatorElement.getAttribute("class");
			String type = comparatorElement.getAttribute("validatorType");

			// A class attribute takes precedence over validatorType. For CUSTOM no validator
			// instance is built here; getValidator instantiates it from the class name.
			if (className != null && !className.isEmpty()) {
				setValidatorType(DataValidatorType.CUSTOM);
				setValidatorClassname(className);
			} else if (type != null && !type.isEmpty()) {
				setValidatorType(DataValidatorType.getDataValidator(type));
				resultsValidator = DataValidatorFactory.getInstance().getResultsValidator(validatorType,
						comparatorElement);
			} else {
				// A comparator with neither attribute still gets a DEFAULT validator built from
				// its element.
				setValidatorType(DataValidatorType.DEFAULT);
				resultsValidator = DataValidatorFactory.getInstance().getResultsValidator(validatorType,
						comparatorElement);
			}
		}
	}

	/**
	 * Parses and sets the service inputs (i.e. the input pipeline).
	 */
	private void getServiceInputs(Element serviceElement) throws SetupException {
		NodeList inputsList = serviceElement.getElementsByTagName("input");

		if (inputsList.getLength() == 0) {
			return;
		}

		// Only the first input element and its first file element are read.
		Element inputElement = (Element) inputsList.item(0);

		// there should be only one file element, but use a list anyway
		NodeList fileList = inputElement.getElementsByTagName("file");

		if (fileList.getLength() == 0) {
			// An input element without a file element is a setup error, whereas having no input
			// element at all is allowed.
			throw new SetupException(TestSuiteMessages.missingFileElementForService);
		}

		Element fileElement = (Element) fileList.item(0);
		setInputFilename(fileElement.getAttribute("filename"));
	}

	/**
	 * Parses and sets the expected output pipeline from the given service element.
	 */
	private void getExpectedOutput(Element serviceElement) throws SetupException {
		NodeList expectedList = serviceElement.getElementsByTagName("expected");

		if (expectedList.getLength() == 0) {
			return;
		}

		Element expectedElement = (Element) expectedList.item(0);

		// get the expected exception, if any
		NodeList exceptionList = expectedElement.getElementsByTagName("exception");

		// An expected exception takes precedence: file and field elements are then not read at
		// all.
		if (exceptionList.getLength() != 0) {
			setExpectedType(ServiceData.expectedTypesException);
			Element exceptionElement = (Element) exceptionList.item(0);
			setExpectedExceptionClassname(exceptionElement.getAttribute("class"));
			setExpectedExceptionMessage(exceptionElement.getAttribute("message"));
		} else {
			// get the expected file that has expected output, if any
			NodeList fileList = expectedElement.getElementsByTagName("file");

			if (fileList.getLength() != 0) {
				setExpectedType(ServiceData.expectedTypesFile);
				Element fileElement = (Element) fileList.item(0);
				String filename = fileElement.getAttribute("filename");
				setExpectedFilename(filename);
			}

			// get the expected fields, if any
			NodeList fieldsList = expectedElement.getElementsByTagName("field");

			for (int i = 0; i < fieldsList.getLength(); i++) {
				Element fieldElement = (Element) fieldsList.item(i);

				TableModel dataFieldsList = getFieldsList();
				ExpressionRow field = new ExpressionRow(dataFieldsList);

				// get the path and make sure it exists
				if (fieldElement.getAttributes().getNamedItem("path") == null) {
					throw new SetupException(TestSuiteMessages.missingPathForFieldElement);
				}

				field.setPath(fieldElement.getAttribute("path"));

				// get the other values if they exist
				if (fieldElement.getAttributes().getNamedItem("value") != null) {
					field.setValue(fieldElement.getAttribute("value"));
				}

				if (fieldElement.getAttributes().getNamedItem("logical") != null) {
					field.setLogical(fieldElement.getAttribute("logical"));
				}

				if (fieldElement.getAttributes().getNamedItem("operator") != null) {
					field.setOperator(fieldElement.getAttribute("operator"));
				}

				if (fieldElement.getAttributes().getNamedItem("startParen") != null) {
					field.setStartParen(fieldElement.getAttribute("startParen"));
				}

				if (fieldElement.getAttributes().getNamedItem("endParen") != null) {
					field.setEndParen(fieldElement.getAttribute("endParen"));
				}

				// Rows are appended in document order, which keeps the sequence of logical
				// operators and parentheses in the expression.
				dataFieldsList.addRow(field);
			}
		}
	}

	/**
	 * Needed since {@code TestData} is a transient (non-serializable). Should be set after an instance of {@code ServiceData} is read from XML.
	 */
	public TestData getParent() {
		return parent;
	}

	/**
	 * Needed since {@code TestData} is a transient (non-serializable). Should be set after an instance of {@code ServiceData} is read from XML. The
	 * supplied {@code parent} is also registered as a change listener.
	 */
	public void setParent(TestData parent) {
		// The parent is also a listener. addChangeListener skips duplicates, so calling this again
		// with the same parent does not cause double notification.
		this.parent = parent;
		addChangeListener(parent);
	}

	public void removeChangeListener(DataChangeListener listener) {
		changeListeners.remove(listener);
	}

	private void addChangeListener(DataChangeListener listener) {
		if (changeListeners.contains(listener)) {
			return;
		}

		changeListeners.add(listener);
	}

	/**
	 * Call this method to fire a data changed event.
	 */
	public void fireDataChanged() {
		// Listeners are notified in HashSet order, which is unspecified. A listener that adds or
		// removes listeners from dataChanged would break this iteration with
		// ConcurrentModificationException.
		for (Iterator<DataChangeListener> iterator = changeListeners.iterator(); iterator.hasNext();) {
			iterator.next().dataChanged(this);
		}
	}

	/**
	 * Get an IData that contains the expected output for this test case.
	 * 
	 * @throws SetupException if an error occurs trying to create the expected output.
	 */
	public IData getExpectedIData() throws SetupException {
		// A null filename gives an empty IData rather than null, so the filter and callers always
		// get an object.
		IData expectedData = createIDataFromFilename(getExpectedFilename());

		if (expectedData == null) {
			expectedData = IDataFactory.create();
		}

		// Precondition: setParent must have been called and the parent must itself have a parent.
		// Otherwise this throws NullPointerException, for instance right after deserialization.
		PipelineFilter pipelineFilter = parent.getParent().getPipelineFilter();

		if (pipelineFilter != null) { // for filtering expected IData
			pipelineFilter.filterServiceExpectedOutput(parent.getName(), expectedData);
		}

		return expectedData;
	}

	/**
	 * Get an IData that contains the input for this test case.
	 * 
	 * @throws SetupException if an error occurs trying to create the input IData object.
	 */
	public IData getInputIData() throws SetupException {
		IData inputData = createIDataFromFilename(getInputFilename());

		if (inputData == null) {
			inputData = IDataFactory.create();
		}

		// Same precondition as getExpectedIData: the parent chain must be set before input is
		// built.
		PipelineFilter pipelineFilter = parent.getParent().getPipelineFilter();

		if (pipelineFilter != null) {
			pipelineFilter.filterServiceInput(parent.getName(), inputData);
		}

		return inputData;
	}

	/**
	 * Gets the {@code IData} object represented by the specified filename. Any {@code Exception}s thrown in the process will be embedded in a
	 * {@code SetupException}.
	 */
	private IData createIDataFromFilename(String filename) throws SetupException {
		try {

			if (filename == null) {
				return null;
			}
			
			return WmTestSuiteUtils.getIDataFromFile(filename);
		} catch (Exception e) {
			throw new SetupException(e);
		}
	}

	/**
	 * Get the name of the class to be used to validate the results of this test case.
	 */
	public String getValidatorClassname() {
		return validatorClassname;
	}

	/**
	 * Set the name of the class to be used to validate the results of this test case.
	 */
	public void setValidatorClassname(String validatorClassname) {
		if (WmTestSuiteUtils.isValueChanged(this.validatorClassname, WmTestSuiteUtils.trim(validatorClassname))) {
			this.validatorClassname = WmTestSuiteUtils.trim(validatorClassname);
			fireDataChanged();
		}
	}

	/**
	 * Set validator type
	 */
	public void setValidatorType(DataValidatorType dataValidator) {
		this.validatorType = dataValidator;
	}

	public DataValidatorType getValidatorType() {
		return validatorType;
	}

	/**
	 * Returns a {@code TableModel} containing the list of expressions used to validate the results of this test case.
	 */
	public TableModel getFieldsList() {
		return fieldsList;
	}

	public String getRequestContentType() {
		return requestContentType;
	}

	public void setRequestContentType(String requestContentType) {
		String contentType = WmTestSuiteUtils.trim(requestContentType);

		if (contentType != null && WmTestSuiteUtils.isValueChanged(this.requestContentType, contentType)) {
			this.requestContentType = contentType;
			fireDataChanged();
		}
	}

	/**
	 * Get the classname of an exception expected from this test case or {@code null} if no such exception is expected.
	 */
	public String getExpectedExceptionClassname() {
		return expectedExceptionClassname;
	}

	/**
	 * Set the classname of an exception expected from this test case.
	 */
	public void setExpectedExceptionClassname(String expectedExceptionClassname) {
		if (WmTestSuiteUtils.isValueChanged(this.expectedExceptionClassname, WmTestSuiteUtils.trim(expectedExceptionClassname))) {
			this.expectedExceptionClassname = WmTestSuiteUtils.trim(expectedExceptionClassname);
			fireDataChanged();
		}
	}

	/**
	 * Get the message of an exception expected from this test case or {@code null} if no such exception is expected.
	 */
	public String getExpectedExceptionMessage() {
		return expectedExceptionMessage;
	}

	/**
	 * Set the message of an exception expected from this test case.
	 */

	public void setExpectedExceptionMessage(String expectedExceptionMessage) {
		if (WmTestSuiteUtils.isValueChanged(this.expectedExceptionMessage, WmTestSuiteUtils.trim(expectedExceptionMessage))) {
			this.expectedExceptionMessage = WmTestSuiteUtils.trim(expectedExceptionMessage);
			fireDataChanged();
		}
	}

	/**
	 * Get the name of the file containing the expected output for this test case; {@code null} if no expected output file exists.
	 */
	public String getExpectedFilename() {
		// When the property is absent it defaults to "true", so the stored relative name is
		// prefixed with the project location. For example, location "/proj" and "out.xml" give
		// "/proj" + File.separator + "out.xml". The field itself keeps the unprefixed name.
		boolean relativeFile = Boolean.parseBoolean(WmTestSuiteUtils.getProperty("webMethods.test.data.relativeFilePath", "true")) ? true : false;
		if (!relativeFile) {
			return expectedFilename;
		}
		return expectedFilename != null ? getProjectAbsolutePath() + expectedFilename : expectedFilename;
	}

	/**
	 * Set the name of the file with the expected output for this test case.
	 */
	public void setExpectedFilename(String expectedFilename) {
		if (WmTestSuiteUtils.isValueChanged(this.expectedFilename, WmTestSuiteUtils.trim(expectedFilename))) {
			this.expectedFilename = WmTestSuiteUtils.trim(expectedFilename);
			fireDataChanged();
		}
	}

	public void setProjectlocation(Path projectlocation) {
		this.projectlocation = projectlocation;
	}

	public Path getProjectlocation() {
		return this.projectlocation;
	}
	
	public String getProjectAbsolutePath() {
		Path projloc = getProjectlocation();
		// The separator is appended here so callers can concatenate a bare filename. Null gives
		// "", leaving the filename unchanged.
		return projloc != null ? projloc.toString() + File.separator : "";
	}
	
	/**
	 * Get the name of the file containing input data for this test case; {@code null} if no input data file exists.
	 */
	public String getInputFilename() {
		// Same rule as getExpectedFilename: the relative name is prefixed unless the property is
		// set to something other than "true". Without a project location the prefix is "", so the
		// plain name is returned.
		boolean relativeFile = Boolean.parseBoolean(WmTestSuiteUtils.getProperty("webMethods.test.data.relativeFilePath", "true")) ? true : false;
		if (! relativeFile) {
			return inputFilename;
		}
		return inputFilename != null ? getProjectAbsolutePath() + inputFilename : inputFilename;
	}

	/**
	 * Sets the name of the file containing input data for this test case.
	 */
	public void setInputFilename(String inputFilename) {
		if (WmTestSuiteUtils.isValueChanged(this.inputFilename, WmTestSuiteUtils.trim(inputFilename))) {
			this.inputFilename = WmTestSuiteUtils.trim(inputFilename);
			fireDataChanged();
		}
	}

	/**
	 * gets the invoke type we want to use
	 */
	public String getRequestMethod() {
		return requestMethod;
	}

	/**
	 * sets the invoke type we want to invoke with
	 */
	public void setRequestMethod(String requestMethod) {
		String method = WmTestSuiteUtils.trim(requestMethod);

		// Values other than invoke, post or get are silently ignored, and the previous method is
		// kept.
		if ((invokeTypesInvoke.equals(method) || invokeTypesPost.equals(method) || invokeTypesGet.equals(method))
				&& WmTestSuiteUtils.isValueChanged(this.requestMethod, method)) {
			this.requestMethod = method;
			fireDataChanged();
		}
	}

	private boolean validateRequestMethod(String method) {
		return (method == null || method.length() == 0) || invokeTypesInvoke.equals(method) || invokeTypesPost.equals(method)
				|| invokeTypesGet.equals(method);
	}

	/**
	 * Gets the folder name in which the service can be found.
	 */
	public String getServiceFolder() {
		return serviceFolder;
	}

	/**
	 * Sets the folder name where the service can be found.
	 */
	public void setServiceFolder(String serviceFolder) {
		if (WmTestSuiteUtils.isValueChanged(this.serviceFolder, WmTestSuiteUtils.trim(serviceFolder))) {
			this.serviceFolder = WmTestSuiteUtils.trim(serviceFolder);
			fireDataChanged();
		}
	}

	/**
	 * Gets the service name.
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Sets the service name.
	 */
	public void setServiceName(String serviceName) {
		if (WmTestSuiteUtils.isValueChanged(this.serviceName, WmTestSuiteUtils.trim(serviceName))) {
			this.serviceName = WmTestSuiteUtils.trim(serviceName);
			fireDataChanged();
		}
	}

	/**
	 * Gets the type specified for the expected data (file or Exception).
	 */
	public String getExpectedType() {
		return expectedType;
	}

	/**
	 * Sets the type specified for the expected data (file or Exception).
	 */
	public void setExpectedType(String expectedType) {
		String type = WmTestSuiteUtils.trim(expectedType);

		// Only "file" or "exception" is accepted; anything else leaves the current type unchanged.
		if ((expectedTypesException.equals(type) || expectedTypesFile.equals(type)) && WmTestSuiteUtils.isValueChanged(this.expectedType, type)) {
			this.expectedType = type;
			fireDataChanged();
		}
	}

	/**
	 * Converts this {@code ServiceData} object to a DOM {@code Element}.
	 * <p>
	 * 
	 * @param document The DOM document to get a new element from.
	 * @return A DOM {@code Element} containing data from this {@code ServiceData} object.
	 */
	Element convertToDomElement(Document document) {
		Element element = document.createElement("service");
		Utils.setAttribute(element, "folder", getServiceFolder(), "", true);
		Utils.setAttribute(element, "name", getServiceName(), "", true);
		Utils.setAttribute(element, "requestMethod", requestMethod, "invoke", false);
		Utils.setAttribute(element, "requestContentType", requestContentType, "text/xml", false);

		Element inputElement = document.createElement("input");
		element.appendChild(inputElement);

		Element fileElement = document.createElement("file");
		inputElement.appendChild(fileElement);
		Utils.setAttribute(fileElement, "filename", inputFilename, "", false);

		Element expectedElement = document.createElement("expected");
		element.appendChild(expectedElement);

		// Exception-type tests write only the exception element. Expected file and field rows are
		// written only for file-type tests, matching how they are parsed.
		if (getExpectedType().equals(expectedTypesException)) {
			Element expectedTypeElement = document.createElement("exception");
			Utils.setAttribute(expectedTypeElement, "class", expectedExceptionClassname, "", false);
			Utils.setAttribute(expectedTypeElement, "message", expectedExceptionMessage, "", false);
			expectedElement.appendChild(expectedTypeElement);
		} else {
			Element expectedTypeElement = document.createElement("file");
			Utils.setAttribute(expectedTypeElement, "filename", expectedFilename, "", false);
			expectedElement.appendChild(expectedTypeElement);

			ExpressionTable fieldsList = (ExpressionTable) getFieldsList();

			if (fieldsList != null) {
				for (int i = 0; i < fieldsList.getListSize(); i++) {
					ExpressionRow row = (ExpressionRow) fieldsList.getRow(i);
					Element fieldElement = document.createElement("field");
					Utils.setAttribute(fieldElement, "logical", row.getLogical(), "", false);
					Utils.setAttribute(fieldElement, "startParen", row.getStartParen(), "", false);
					Utils.setAttribute(fieldElement, "path", row.getPath(), "", true);
					Utils.setAttribute(fieldElement, "operator", row.getOperator(), "", false);
					Utils.setAttribute(fieldElement, "value", row.getValue(), "", false);
					Utils.setAttribute(fieldElement, "endParen", row.getEndParen(), "", false);
					expectedElement.appendChild(fieldElement);
				}
			}
		}

		// A validator class name is written in preference to a typed validator. A DEFAULT
		// validator writes no comparator element, so reading it back leaves the validator type
		// unset.
		if (validatorClassname != null) {
			Element comparatorElement = document.createElement("comparator");
			Utils.setAttribute(comparatorElement, "class", validatorClassname, null, false);
			element.appendChild(comparatorElement);
		} else if (resultsValidator != null && validatorType != DataValidatorType.DEFAULT) {

			Element comparatorElement = document.createElement("comparator");

			if (resultsValidator != null && validatorType != DataValidatorType.CUSTOM) {
				// Only DefaultResultsValidator instances can write their settings. Other
				// validators produce an empty comparator element without a validatorType
				// attribute.
				if (resultsValidator instanceof DefaultResultsValidator) {
					DefaultResultsValidator defaultResultsValidator = (DefaultResultsValidator) resultsValidator;
					defaultResultsValidator.getValidatorData(document, comparatorElement);
					Utils.setAttribute(comparatorElement, "validatorType", validatorType.toString(), null, false);
				}
			}
			element.appendChild(comparatorElement);
		}

		return element;
	}

	public ResultsValidator getValidator() throws SetupException {
		// CUSTOM validators, or a missing instance, are created from the class name on every call,
		// so each call may return a new object.
		if (validatorType == DataValidatorType.CUSTOM || resultsValidator == null) {
			return Utils.createValidator(validatorClassname);
		} else {
			return resultsValidator;
		}
	}

	public void setResultsValidator(ResultsValidator resultsValidator) {
		this.resultsValidator = resultsValidator;
	}
	
	/**
	 * Returns the exception expected from this test case.
	 */
	public Exception getExpectedException() throws SetupException {
		// The exception is built from the stored class name and message each time it is requested.
		return Utils.createException(expectedExceptionClassname, expectedExceptionMessage);
	}

	/**
	 * Invoked during Java deserialization; recreates the transient set of change listeners.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		// changeListeners is transient and would be null after deserialization. It is recreated
		// empty, so the parent must be re-registered through setParent.
		in.defaultReadObject();
		changeListeners = new HashSet<DataChangeListener>();

	}
}
