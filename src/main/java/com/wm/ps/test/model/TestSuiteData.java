/*
 * Holds a test suite and its tests, loaded from XML and saved back to it. Constructors and update
 * parse a DOM document from a file, string or stream. parseSuite reads the root's name,
 * description, pipelineFilter, mocksEnabled and enabled attributes, then createTests builds a
 * TestData from each webMethodsTestCase child and adds it through addTest, which makes this suite
 * the test's parent and listener. Edits in any test therefore arrive at dataChanged and are
 * relayed to this suite's own listeners. serializeToXml reverses the path, building a fresh
 * document from the suite element and each test's element and printing it as indented UTF-8.
 */
package com.wm.ps.test.model;

import com.wm.ps.test.PipelineFilter;
import com.wm.ps.test.SetupException;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.internal.DataChangeListener;
import com.wm.ps.test.model.internal.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that stores and loads test suite XML and holds the test suite model.
 *
 */
public class TestSuiteData implements DataChangeListener, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the plain name; getSuiteName may append the file suffix.
     */
    private String suiteName;
    private String suiteDescription;
    private String pipelineFilterName;
    /**
     * Set only by update, to the document last parsed from a stream; the file constructors parse
     * into a local document instead.
     */
    private Document document;
    private boolean mockingEnabled = true;
    private boolean enabled = true;
    /**
     * Persisted with the suite, unlike the listeners and cleanup mocks; the order here is the
     * order in which tests are written back.
     */
    private ArrayList<TestData> testsList = new ArrayList<TestData>();

    /**
     * Cached by getPipelineFilter and, being transient, rebuilt on first use after
     * deserialization.
     */
    private transient PipelineFilter pipelineFilter;
    private transient Set<DataChangeListener> changeListeners = new HashSet<DataChangeListener>();
    private transient ArrayList<MockData> mocksToCleanup = new ArrayList<MockData>();
    /**
     * Both this and fileName are set only by the constructor that takes a project location.
     */
    private transient Path projectLocation;
    private transient String fileName;

    public static final transient String SEPARATOR_SUITE_FILE = " file=";

    /**
     * Only suites loaded with a project location report a suffixed name. Example: suite "Orders"
     * from "suites/orders.xml" yields "Orders file=suites/orders.xml".
     */
    public String getSuiteName() {
    	if (fileName == null) {
    		return suiteName;
    	} else {
    		// Only for the runner; convertToDomElement writes the plain name.
    		return suiteName + SEPARATOR_SUITE_FILE + fileName;
    	}
    }

    public void setSuiteName(String suiteName) {
        if (WmTestSuiteUtils.isValueChanged(this.suiteName, suiteName)) {
            this.suiteName = suiteName;
            fireDataChanged();
        }
    }

    public String getPipelineFilterName() {
        return pipelineFilterName;
    }

    public void setPipelineFilterName(String pipelineFilterName) {
        if (WmTestSuiteUtils.isValueChanged(this.pipelineFilterName, pipelineFilterName)) {
            this.pipelineFilterName = pipelineFilterName;
            fireDataChanged();
        }
    }

    public boolean isMockingEnabled() {
        return mockingEnabled;
    }

    public void setMockingEnabled(boolean mockingEnabled) {
        if (WmTestSuiteUtils.isValueChanged(this.mockingEnabled, mockingEnabled)) {
            this.mockingEnabled = mockingEnabled;
            fireDataChanged();
        }
    }

    public String getSuiteDescription() {
        return suiteDescription;
    }

    public void setSuiteDescription(String suiteDescription) {
        if (WmTestSuiteUtils.isValueChanged(this.suiteDescription, suiteDescription)) {
            this.suiteDescription = suiteDescription;
            fireDataChanged();
        }

    }

    public void removeChangeListener(DataChangeListener listener) {
        changeListeners.remove(listener);
    }

    public void addChangeListener(DataChangeListener listener) {
        if (changeListeners.contains(listener)) return;
        changeListeners.add(listener);
    }

    public void fireDataChanged() {
        Iterator<DataChangeListener> iterator = changeListeners.iterator();
        while(iterator.hasNext()) {
            iterator.next().dataChanged(this);
        }
    }

    /**
     * Out-of-range indices leave the list untouched and fire nothing; valid ones exchange the two
     * tests and fire once.
     */
    public void swapTests(int index1, int index2) {
        if( index1 < 0 || index1 >= testsList.size() || 
            index2 < 0 || index2 >= testsList.size() ) {
            return; //do nothing.
        }

        TestData testData1 = testsList.get(index1);
        testsList.set(index1, testsList.get(index2));
        testsList.set(index2, testData1);
        
        fireDataChanged();
    }

    /**
     * Making this suite the parent also registers it as the test's listener, so the test's later
     * changes come back through dataChanged.
     */
    public void addTest(TestData testData) {
        testsList.add(testData);
        testData.setParent(this);
        fireDataChanged();
    }

    public void insertTest(int index, TestData testData) {
        testsList.add(index, testData);
        testData.setParent(this);
        fireDataChanged();
    }

    /**
     * The index is taken before removal, so the caller gets the former position; afterwards the
     * removed test no longer notifies this suite.
     */
    public int removeTest(TestData testData) {
        int index = testsList.indexOf(testData);
        testsList.remove(testData);
        fireDataChanged();
        testData.removeChangeListener(this);
        return index;
    }

    public ArrayList<TestData> getTests() {
        return testsList;
    }

    public TestSuiteData() {
    }
    
    /**
     * Any failure, including a SetupException from parsing, is wrapped in a new SetupException.
     * fileName stays null, so getSuiteName returns the plain name.
     */
    public TestSuiteData(String filename) throws SetupException {
    	try {
            Document document = WmTestSuiteUtils.getDocumentFromFile(filename);
            parseSuite(filename, document);
        } catch (Exception e) {
            throw new SetupException(e);
        }
    }
    
    /**
     * Stores the file name and project location, and passes the location on to every TestData
     * built while parsing.
     */
    public TestSuiteData(String filename, Path projectLocation) throws SetupException {
    	try {
            Document document = WmTestSuiteUtils.getDocumentFromFile(filename);
            this.fileName = filename;
            this.projectLocation = projectLocation;
            parseSuite(filename, document, projectLocation);
        } catch (Exception e) {
            throw new SetupException(e);
        }
    }
    
    /**
     * The text is encoded as UTF-8 bytes, and the parser then reads the suite from those bytes.
     */
    public TestSuiteData(String filename, String content) throws SetupException {
        this.update(filename, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    public TestSuiteData(String filename, InputStream stream) throws SetupException {
        this.update(filename, stream);
    }
    
    /**
     * Also reusable on an existing suite: parseSuite clears the current tests first, so the
     * content is replaced rather than appended. One extra event fires after parsing ends, on top
     * of the one addTest fires per test.
     */
    public void update(String filename, InputStream stream) throws SetupException {
        try {
            this.document = WmTestSuiteUtils.getDocumentFromInputStream(stream);
            parseSuite(filename, document);
            fireDataChanged();
        } catch (Exception e) {
            throw new SetupException(e);
        }
    }

    public void update(String filename, String content) throws SetupException {
        update(filename, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }
    
    private void parseSuite(String filename, Document document) throws SetupException {
    	parseSuite(filename, document, null);
    }
	
    private void parseSuite(String filename, Document document, Path projectlocation) throws SetupException {
        Element suiteElement = document.getDocumentElement();
        suiteName = suiteElement.getAttribute("name");
        
        // A blank or missing name falls back to the file's last path element, e.g.
        // "suites/orders.xml" gives "orders.xml".
        if (suiteName == null || suiteName.trim().length() == 0) {
            suiteName = Paths.get(filename).toFile().getName();
        }

        // An absent description is read as an empty string, since that is what DOM getAttribute
        // returns.
        suiteDescription = suiteElement.getAttribute("description");
        
        pipelineFilterName = suiteElement.getAttribute("pipelineFilter");
        // A blank filter name becomes null, so getPipelineFilter creates no filter and
        // convertToDomElement omits the attribute.
        if (pipelineFilterName != null && pipelineFilterName.trim().length() == 0) {
            pipelineFilterName = null;
        }

        String mocksEnabled = suiteElement.getAttribute("mocksEnabled");
        // As for tests, only the exact text "false" disables mocking.
        if (mocksEnabled != null && "false".equals(mocksEnabled)) {
            mockingEnabled = false;
        } else {
            mockingEnabled = true;
        }
        // Read back as convertToDomElement writes it; only "false" disables the suite.
        enabled = !"false".equals(suiteElement.getAttribute("enabled"));

        try {
            // Clearing first lets update replace the tests of an existing suite.
            testsList.clear();
            createTests(document, projectlocation);
        } catch (SetupException se) {
            throw se;
        } 
    }
    
    private void createTests(Document document) throws SetupException {
        createTests(document, null);
    }
    
    /**
     * The root element must be named webMethodsTestSuite. Tests are added one by one through
     * addTest, so if one test element fails to parse, the tests before it stay in the list.
     */
    private void createTests(Document document, Path projectlocation) throws SetupException {
        Node suiteNode = document.getDocumentElement();
        if (!suiteNode.getNodeName().equals("webMethodsTestSuite")) {
            throw new SetupException(TestSuiteMessages.fileMustHaveOnlyOneSuite);
        }

        Node[] testNodes = Utils.getFilteredChildElements(suiteNode, "webMethodsTestCase");

        if (testNodes != null) {
            if (testNodes.length == 0) {
                return;
            }
            for (int i = 0; i < testNodes.length; i++) {
                Element testElement = (Element) testNodes[i];
                addTest(new TestData(testElement, projectlocation));
            }
        }
    }
    
    /**
     * Writes only the suite's own attributes; serializeToXml appends the test elements. enabled
     * and mocksEnabled use the same default of true that parseSuite applies when reading them
     * back.
     */
    Element convertToDomElement(Document document) {
        Element element = document.createElement("webMethodsTestSuite");
        element.setAttribute("name", suiteName);
        element.setAttribute("description", getSuiteDescription());
        setAttribute(element, "pipelineFilter", getPipelineFilterName(), "", false);
        Utils.setAttribute(element, "enabled", enabled, true, false);
        Utils.setAttribute(element, "mocksEnabled", mockingEnabled, true, false);

        return element;
    }

    /**
     * Same rules as the helper in TestData: a required attribute always gets the value or the
     * default; an optional one is written only when non-empty and unlike the default, so a null
     * filter name writes nothing.
     */
    private void setAttribute(Element element, String name, String value, String defaultValue, boolean required) {
        if (required) {
            element.setAttribute(name, (value == null || WmTestSuiteUtils.trim(value).length() == 0) ? defaultValue : value);
        } else {
            if (value != null && value.length() > 0 && !value.equals(defaultValue))
                element.setAttribute(name, value);
        }
    } 
    
    /**
     * The XML is built before the file is opened, so a serialization failure leaves the file
     * untouched; write failures are wrapped in SetupException.
     */
    public void saveToFile(String filename) throws SetupException {
    	String xml = serializeToXml();
    	try {
            // Written as UTF-8, the encoding the XML declares.
            try (FileWriter writer = new FileWriter(filename, StandardCharsets.UTF_8)) {
                writer.write(xml);
            }
        } catch (Exception e) {
            throw new SetupException(e);
        }
    }

    /**
     * The output document is built fresh from the model, not from the document field, so edits
     * made through setters are included.
     */
    public String serializeToXml() throws SetupException {
        StringWriter stringOut = new StringWriter();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            
            Element suiteElement = convertToDomElement(doc);           
            doc.appendChild(suiteElement);
            
            ArrayList<TestData> testsList = getTests();
            // Tests are appended in list order, which becomes their order in the file and on the
            // next load.
            for (int i=0; i < testsList.size(); i++) {
                TestData testData = testsList.get(i);
                Element testElement = testData.convertToDomElement(doc);           
                suiteElement.appendChild(testElement);
            }
            // Indented UTF-8 output, with lines wrapped at 150 characters.
            OutputFormat format = new OutputFormat(doc, "UTF-8", true);
            format.setLineWidth(150);
            XMLSerializer serializer = new XMLSerializer(stringOut, format);
            serializer.asDOMSerializer();
            serializer.serialize(doc.getDocumentElement());
        } catch (Throwable t) {
            throw new SetupException(TestSuiteMessages.serializationError); 
        }
        
        return stringOut.toString();
    }

    /**
     * Relays a test's change to this suite's listeners, with the suite as the source.
     */
    public void dataChanged(Object object) {
        fireDataChanged();
    }

    /**
     * Tests are validated in list order and the first SetupException stops the check; an empty
     * suite passes.
     */
    public void validate() throws SetupException {
        for (int i=0; i < testsList.size(); i++) {
            TestData testData = testsList.get(i);
            testData.validate();
        }
    }

    public void addMockToCleanup(MockData mockData) {
        mocksToCleanup.add(mockData);
    }

    public ArrayList<MockData> getMocksToCleanup() {
        return mocksToCleanup;
    }
    
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (WmTestSuiteUtils.isValueChanged(this.enabled, enabled)) {
            this.enabled = enabled;
            fireDataChanged();
        }
    }

    /**
     * Creates the filter lazily on the first call and returns the cached one afterwards; with no
     * filter name and nothing cached it returns null. If creation throws, nothing is cached and
     * the next call tries again.
     */
    public PipelineFilter getPipelineFilter() throws SetupException {
        if (pipelineFilterName != null && pipelineFilter == null) {
            pipelineFilter =  Utils.createPipelineFilter(pipelineFilterName);
        }
        return pipelineFilter;
    }

    /**
     * As in TestData, deserialization skips field initializers, so the transient collections are
     * recreated empty; pipelineFilter, projectLocation and fileName stay null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        changeListeners = new HashSet<DataChangeListener>();
        mocksToCleanup = new ArrayList<MockData>();
    }

}
