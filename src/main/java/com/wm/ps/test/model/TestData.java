/*
 * Models one test case of a suite. The package-private constructors read it from a test element
 * (its name, description, enabled and mocksEnabled flags, its mock elements and exactly one
 * service element), and convertToDomElement writes the same shape back. Setters change a field
 * only when WmTestSuiteUtils.isValueChanged reports a difference, and then call fireDataChanged,
 * which calls dataChanged on every registered listener. Mocks and the service data get this test
 * as parent, and setParent registers the parent suite as a listener, so an edit anywhere is
 * relayed upward through dataChanged. Listeners, cleanup mocks, parent and unique name are
 * transient and come back empty after deserialization.
 */
package com.wm.ps.test.model;

import com.wm.ps.test.SetupException;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.internal.DataChangeListener;
import com.wm.ps.test.model.internal.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestData implements DataChangeListener, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Not persisted and never set by the constructors; only setUniqueName fills it, and that
     * setter fires no change.
     */
    private transient String uniqueName;
    private String description;
    private MockArrayList mockedServicesList = new MockArrayList();
    private ServiceData serviceData = new ServiceData();
    private boolean mockingEnabled = true;
    private boolean enabled = true;
    /**
     * Transient, so null after deserialization until setParent is called again.
     */
    private transient TestSuiteData parent;
    /**
     * Field initializers run before any constructor body, so the setters called while parsing fire
     * into this still-empty set and notify nobody.
     */
    private transient Set<DataChangeListener> changeListeners = new HashSet<DataChangeListener>();
    private transient ArrayList<MockData> mocksToCleanup = new ArrayList<MockData>();

    TestData(Element testElement) throws SetupException {
        this(testElement, null);
    }
    
    /**
     * Steps run in order: attributes, then mocks, then the service check, so a missing or
     * duplicated service fails only after the mocks were built. The project location is only
     * passed on to MockData and ServiceData.
     */
    TestData(Element testElement, Path projectlocation) throws SetupException {
        setName(testElement.getAttribute("name"));
        setDescription(testElement.getAttribute("description"));
        
        // Only the exact text "false" disables mocking; an absent attribute, "False" or "no" all
        // leave it enabled.
        String mockingEnabled = testElement.getAttribute("mocksEnabled");
        if (mockingEnabled != null && "false".equals(mockingEnabled)) {
            this.mockingEnabled = false;
        } else {
            this.mockingEnabled = true;
        }    
        String enabled = testElement.getAttribute("enabled");
        if (enabled != null && "false".equals(enabled)) {
            this.enabled = false;
        } else {
            this.enabled = true;
        }    

        //mocked services
        getMockedServices(testElement, projectlocation);
        
        //get service
        Node[] serviceNodes = Utils.getFilteredChildElements(testElement, "service");

        // Zero service children and two service children both fail, with the test name in the
        // message.
        if (serviceNodes == null || serviceNodes.length != 1) 
            throw new SetupException(MessageFormat.format(TestSuiteMessages.testMustHaveOnlyOneService, name));

        Element serviceElement = (Element)serviceNodes[0];
        // getAttribute returns an empty string rather than null for a missing attribute, so the
        // element is asked whether it has them.
        if(!serviceElement.hasAttribute("folder") || !serviceElement.hasAttribute("name"))  {
            throw new SetupException(TestSuiteMessages.serviceMustHaveFolderAndServiceName);
        }

        setServiceData(new ServiceData(serviceElement, projectlocation));        
    }
    
    /**
     * The default service data and mock list need this test as parent so that their later changes
     * reach this test's listeners.
     */
    public TestData() {
        this.serviceData.setParent(this);
        mockedServicesList.setParent(this);
    }
    
    private void getMockedServices(Element testElement, Path projectlocation) throws SetupException {
        mockedServicesList.setParent(this);
        // getElementsByTagName returns matching descendants at any depth in document order, so
        // mocks are added in the order they appear in the file.
        NodeList mockList = testElement.getElementsByTagName("mock");
        for(int j = 0; j < mockList.getLength(); j++) {
            Element mockElement = (Element)mockList.item(j);
            addMockedService(new MockData(mockElement, projectlocation));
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

    public TestSuiteData getParent() {
        return parent;
    }

    /**
     * The parent suite becomes a listener, so every fireDataChanged here also reaches the suite's
     * dataChanged.
     */
    public void setParent(TestSuiteData parent) {
        this.parent = parent;
        this.addChangeListener(parent);
    }

    public void removeChangeListener(DataChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Registering the same listener again is ignored, so each listener gets one call per change.
     */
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
     * Both indices must lie in 0..size-1; otherwise nothing changes and no event fires. Example:
     * swapping 0 and 2 in [a, b, c] gives [c, b, a].
     */
    public void swapMockServices(int index1, int index2) {
        if( index1 < 0 || index1 >= mockedServicesList.size() || 
            index2 < 0 || index2 >= mockedServicesList.size() ) {
            return; //do nothing.
        }

        MockData mockData1 = mockedServicesList.get(index1);
        mockedServicesList.set(index1, mockedServicesList.get(index2));
        mockedServicesList.set(index2, mockData1);
        
        fireDataChanged();
    }
    
    public void addMockedService(MockData mockData) {
        mockedServicesList.add(mockData);
        mockedServicesList.setParent(this);
        mockData.setParent(this);
        fireDataChanged();
    }

    public void insertMockedService(int index, MockData mockData) {
        mockedServicesList.add(index, mockData);
        mockData.setParent(this);
        fireDataChanged();
    }

    /**
     * The index is read before removal, so the caller gets the mock's former position; the change
     * event fires whether or not the mock was found.
     */
    public int removeMockService(MockData mockData) {
        int index = mockedServicesList.indexOf(mockData);
        mockedServicesList.remove(mockData);
        mockData.removeChangeListener(this);
        fireDataChanged();
        return index;
    }

    public ServiceData getServiceData() {
        return serviceData;
    }

    /**
     * The parent is set on the incoming service data even when it equals the current one and
     * nothing fires.
     */
    public void setServiceData(ServiceData serviceData) {
        serviceData.setParent(this);
        if (WmTestSuiteUtils.isValueChanged(this.serviceData, serviceData)) {
            this.serviceData = serviceData;
            fireDataChanged();
        }
    }

    public MockArrayList getMockedServicesList() {
        return mockedServicesList;
    }

    /**
     * A null array clears the list without firing an event; a non-null one, even empty, replaces
     * the contents and fires once.
     */
    public void setMockedServices(MockData[] mockedServices) {
        mockedServicesList.clear();
        if (mockedServices != null) {
            for (int i=0; i < mockedServices.length; i++) {
                mockedServicesList.add(mockedServices[i]);
                mockedServices[i].setParent(this);
            }
            fireDataChanged();
        } 
    }
 
    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (WmTestSuiteUtils.isValueChanged(this.name, name)) {
            this.name = WmTestSuiteUtils.trim(name);
            fireDataChanged();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (WmTestSuiteUtils.isValueChanged(this.description, description)) {
            this.description = description;
            fireDataChanged();
        }
    }
    
    /**
     * Mock elements precede the service element, in list order, which the constructor reads back
     * in the same order. enabled and mocksEnabled pass true as the default, matching the
     * constructor, which reads any value other than "false" as true.
     */
    Element convertToDomElement(Document document) {
        Element element = document.createElement("webMethodsTestCase");
        
        setAttribute(element, "description", getDescription(), "", false);
        setAttribute(element, "name", getName(), "", true);
        Utils.setAttribute(element, "enabled", enabled, true, false);
        Utils.setAttribute(element, "mocksEnabled", mockingEnabled, true, false);

        MockArrayList mockList = this.getMockedServicesList();
        for (int i=0; i < mockList.size(); i++) {
            MockData mockData = mockList.get(i);
            Element mockElement = mockData.convertToDomElement(document);
            element.appendChild(mockElement);   
        }

        element.appendChild (serviceData.convertToDomElement(document));
        
        return element;
    }
    
    /**
     * Required attributes are always written, falling back to the default when the value is null
     * or blank, e.g. "  " writes the default "". Optional ones are written only when non-empty and
     * different from the default, so a null or empty description produces no attribute.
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
     * Relays a child's change to this test's listeners, passing this test rather than the child as
     * the source.
     */
    public void dataChanged(Object object) {
        fireDataChanged();
    }

    /**
     * A null or blank name fails first; otherwise each mock is validated in list order, then the
     * service, and the first SetupException stops the check.
     */
    public void validate() throws SetupException {
        if(name != null && name.trim().length() != 0) {
            for (int i=0; i < mockedServicesList.size(); i++) {
                MockData mockService = mockedServicesList.get(i);
                mockService.validate();
            }
            serviceData.validate();                
        } else {
            throw new SetupException(TestSuiteMessages.testCaseMustHaveName);
        }
    }

    /**
     * The list is transient and getMocksToCleanup returns it live, so callers add to and read the
     * same list.
     */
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
     * Deserialization does not run the field initializers of a Serializable class, which would
     * leave the transient collections null, so they are recreated empty here; parent stays null
     * until setParent.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        changeListeners = new HashSet<DataChangeListener>();
        mocksToCleanup = new ArrayList<MockData>();
    }

}
