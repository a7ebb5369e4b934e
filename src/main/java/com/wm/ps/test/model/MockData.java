package com.wm.ps.test.model;

import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.ps.serviceMock.MockDataFactory;
import com.wm.ps.serviceMock.MockObject;
import com.wm.ps.test.SetupException;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.internal.DataChangeListener;
import com.wm.ps.test.model.internal.Utils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class that contains information for setting
 * up a mock for a service.
 */
public class MockData	implements Serializable {
	/**
	 * The serialVersionUID for Java serialization.
	 */
	private static final long serialVersionUID = 1L;
	public static final String scopeSession = "session";  //$NON-NLS-1$
	public static final String scopeUser = "user";  //$NON-NLS-1$
	public static final String scopeServer = "server";  //$NON-NLS-1$

	private String scope = scopeSession;
	private String mockType = typesPipeline;

	public static final String typesPipeline = "pipeline";  //$NON-NLS-1$
	public static final String typesException = "exception";  //$NON-NLS-1$
	public static final String typesService = "service";  //$NON-NLS-1$
	public static final String typesFactory = "factory";  //$NON-NLS-1$
	public static final String lifetimeTest = "test";  //$NON-NLS-1$
	public static final String lifetimeSuite = "suite";  //$NON-NLS-1$
	
	private String exceptionClassname;
	private String exceptionMessage;
	private String pipelineFilename;
	private String alternateService;
	private String serviceParmsFilename;
	private String factoryClassname;
	private String factoryExtraClasses;
	private String pushRequiredClasses = "false";
	private String serviceFolder;
	private String serviceName;
	private boolean enabled = true;
	
	/**
	 * The mock's lifetime.
	 * valid values are:
	 * <ul>
	 * <li><code>MockData.lifetimeTest</code></li>
	 * <li><code>MockData.lifetimeSuite</code></li>
	 * </ul>
	 */
	private String lifetime = MockData.lifetimeTest;
	
	private transient TestData parent;
	private transient Set<DataChangeListener> changeListeners = new HashSet<DataChangeListener>();
	private transient Path projectlocation;

	/**
	 * No-argument constructor.
	 */
	public MockData() {
		// Intentionally empty
	}
	
	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		if (WmTestSuiteUtils.isValueChanged(this.enabled, enabled)) {
			this.enabled = enabled;
			fireDataChanged();
		}
	}
	
	/**
	 * Validate the contents of this object.
	 */
	public void validate() throws SetupException {
		if (serviceFolder == null || serviceFolder.trim().length() == 0) {
			throw new SetupException(TestSuiteMessages.missingServiceFolder);
		} else if (serviceName == null || serviceName.trim().length() == 0) {
			throw new SetupException(TestSuiteMessages.missingServiceName);
		} else if (NSName.validateName(serviceFolder + ":" + serviceName) != null) { //$NON-NLS-1$
			throw new SetupException(TestSuiteMessages.missingOrInvalidServiceName);
		} else if (scope != null && !scopeSession.equals(scope) && !scopeUser.equals(scope) && !scopeServer.equals(scope)) {
			throw new SetupException(TestSuiteMessages.invalidScope);
		} else if (!typesException.equals(mockType) && !typesPipeline.equals(mockType)) {
			if (typesService.equals(mockType)) {
				// Validates the combined folder:name value; a service read from XML with missing
				// attributes fails here.
				if (NSName.validateName(alternateService) != null) {
					throw new SetupException(TestSuiteMessages.missingOrInvalidAlternateService);
				}
			} else if (!typesFactory.equals(mockType)) {
				throw new SetupException(TestSuiteMessages.invalidMockDefinition);
			}
		}
	}
	
	/**
	 * Internal constructor for reading a mock data definition from an XML file.
	 */
	MockData(Element mockElement) throws SetupException {
		this(mockElement, null);
	}
	
	/**
	 * Internal constructor for reading a mock data definition from an XML file.
	 */
	MockData(Element mockElement, Path projectlocation) throws SetupException {
		setServiceFolder(mockElement.getAttribute("folder"));
		setServiceName(mockElement.getAttribute("name"));
		// Invalid or empty scope and lifetime values are ignored by their setters, keeping the
		// defaults session and test.
		setScope(mockElement.getAttribute("scope"));
		setLifetime(mockElement.getAttribute("lifetime"));
		// Set after the setters above so that no listeners exist yet; no change events fire during
		// construction because no parent has been attached.
		setProjectlocation(projectlocation);
		String enabled = mockElement.getAttribute("enabled");
		// Only the exact text "false" disables; a missing attribute, "FALSE" or any other text
		// leaves the mock enabled.
		if (enabled != null && "false".equals(enabled)) {
			this.enabled = false;
		} else {
			this.enabled = true;
		}
		
		// Loop to find the mock's child node; only the first element child is used
		NodeList mockChildrenList = mockElement.getChildNodes();
	    // Stops after the first element child; text and comment nodes are skipped. With no element
	    // child the mock type stays at its default of pipeline.
	    for (int i=0; i<mockChildrenList.getLength(); ++i) {
	      Node mockChild = mockChildrenList.item(i);
	      
	      if (mockChild.getNodeType() != Node.ELEMENT_NODE) continue; 
	      String nodeName = mockChild.getNodeName();

	      if(nodeName.equals(typesException)) {
	    	  setMockType(typesException);
	    	  setExceptionClassname(((Element) mockChild).getAttribute("class")); //$NON-NLS-1$
	    	  setExceptionMessage(((Element) mockChild).getAttribute("message")); //$NON-NLS-1$
	      } else if(nodeName.equals(typesPipeline)) {
	    	  setMockType(typesPipeline);
	    	  setPipelineFilename(((Element) mockChild).getAttribute("filename"));
	      } else if(nodeName.equals(typesService)) {
	    	  setMockType(typesService);
			  // Attributes missing from the element come back as empty strings, so this can
			  // produce just ":".
			  setAlternateService(((Element) mockChild).getAttribute("folder") + ":" + ((Element) mockChild).getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
			  
			  NodeList idataElements = ((Element) mockChild).getElementsByTagName("pipeline"); //$NON-NLS-1$
			  if (idataElements.getLength() > 0) {
				  Element idataElement = (Element) idataElements.item(0);
				  this.setServiceParmsFilename(idataElement.getAttribute("filename")); //$NON-NLS-1$				  
			  }
	      } else if(nodeName.equals(typesFactory)) {
	    	  setMockType(typesFactory);
	    	  setFactoryClassname(((Element) mockChild).getAttribute("class")); //$NON-NLS-1$
	    	  setFactoryExtraClasses(((Element) mockChild).getAttribute("extraClasses")); //$NON-NLS-1$
	    	  setPushRequiredClasses(((Element) mockChild).getAttribute("pushRequiredClasses")); //$NON-NLS-1$
	      } else {
	    	  // An unknown first element aborts construction instead of being ignored.
	    	  throw(new SetupException(MessageFormat.format(TestSuiteMessages.unrecognizedElement, nodeName))); 
	      }
	      
	      break;
	    }
	}
	
	/**
	 * Public constructor for a mock data definition.
	 */
	public MockData(String folder, String service, String scope) {
		serviceFolder = WmTestSuiteUtils.trim(folder);
		serviceName = WmTestSuiteUtils.trim(service);
		// The public constructor sets fields directly without validating scope, so any trimmed
		// value, including null, can be stored and is only caught by validate.
		this.scope = WmTestSuiteUtils.trim(scope);
	}
	
	/**
	 * @return the mockType
	 */
	public String getMockType() {
		return mockType;
	}

	/**
	 * @param mockType the mockType to set
	 */
	public void setMockType(String mockType) {
		// The type is compared untrimmed, so a value with spaces is ignored rather than trimmed. A
		// null argument throws NullPointerException.
		if ((mockType.equals(typesPipeline) || mockType.equals(typesService) || mockType.equals(typesException) || mockType.equals(typesFactory)) && WmTestSuiteUtils.isValueChanged(this.mockType, WmTestSuiteUtils.trim(mockType))) {
			this.mockType = mockType;
			fireDataChanged();
		}
	}

	/**
	 * @return the parent
	 */
	public TestData getParent() {
		return parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(TestData parent) {
		this.parent = parent;
		// The parent is added as a listener only once; a previous parent stays registered, because
		// setting a new parent never removes the old one.
		addChangeListener(parent);
	}

	public void removeChangeListener(DataChangeListener listener) {
		changeListeners.remove(listener);
	}

	private void addChangeListener(DataChangeListener listener) {
		if (changeListeners.contains(listener)) return;
		changeListeners.add(listener);
	}

	/**
	 * Fire the data changed event to all listeners.
	 */
	public void fireDataChanged() {
		// Listeners are notified in HashSet order, which is not defined. A listener that adds or
		// removes listeners during this loop will cause a ConcurrentModificationException.
		Iterator<DataChangeListener> i = changeListeners.iterator();
		while (i.hasNext()) {
			(i.next()).dataChanged(this);
		}		
	}

	/**
	 * @return the factoryExtraClasses
	 */
	public String getFactoryExtraClasses() {
		return factoryExtraClasses;
	}

	/**
	 * @param factoryExtraClasses the factoryExtraClasses to set
	 */
	public void setFactoryExtraClasses(String factoryExtraClasses) {
		if (WmTestSuiteUtils.isValueChanged(this.factoryExtraClasses, WmTestSuiteUtils.trim(factoryExtraClasses))) {
			this.factoryExtraClasses = WmTestSuiteUtils.trim(factoryExtraClasses);
			fireDataChanged();
		}
	}

	/**
	 * @return the alternateService
	 */
	public String getAlternateService() {
		return alternateService;
	}

	/**
	 * @return the exceptionClassname
	 */
	public String getExceptionClassname() {
		return exceptionClassname;
	}

	/**
	 * @return the exceptionMessage
	 */
	public String getExceptionMessage() {
		return exceptionMessage;
	}

	/**
	 * @return the factoryClassname
	 */
	public String getFactoryClassname() {
		return factoryClassname;
	}

	/**
	 * @param projectlocation the projectlocation to set
	 */
	public void setProjectlocation(Path projectlocation) {
		this.projectlocation = projectlocation;
	}

	/**
	 * @return the projectlocation
	 */
	public Path getProjectlocation() {
		return projectlocation;
	}
	
	/**
	 * @return the projectlocation followed by a file separator, or an empty string if not set
	 */
	public String getProjectAbsolutePath() {
		Path projloc = getProjectlocation();
		return (projloc != null) ? projloc.toString() + File.separator : "";
	}

	/**
	 * @return the pipelineFilename
	 */
	public String getPipelineFilename() {
		String relative = WmTestSuiteUtils.getProperty("webMethods.test.data.relativeFilePath", "true");
		if (!Boolean.parseBoolean(relative)) return pipelineFilename;
		// A relative filename is prefixed with the project path plus separator; with no project
		// location the prefix is empty, e.g. "data/p.xml" stays "data/p.xml". The property
		// defaults to "true", so prefixing is on unless set otherwise.
		return (pipelineFilename != null) ? getProjectAbsolutePath()	+ pipelineFilename : pipelineFilename;
	}

	/**
	 * @return the pushRequiredClasses
	 */
	public String getPushRequiredClasses() {
		return pushRequiredClasses;
	}

	/**
	 * @return the serviceParmsFilename
	 */
	public String getServiceParmsFilename() {
		// Unlike the pipeline filename, this is always prefixed, regardless of the relative-path
		// property.
		return (serviceParmsFilename != null) ? getProjectAbsolutePath() + serviceParmsFilename : serviceParmsFilename;
	}

	/**
	 * This method takes the mock data definition and builds a mock object.
	 * 
	 * @return the mock object
	 * @throws SetupException
	 */
	public MockObject getMockObject() throws SetupException {
		try {
			if (mockType.equals(MockData.typesPipeline)) {
				if (getPipelineFilename() != null) {
					return new MockObject(WmTestSuiteUtils.getIDataFromFile(getPipelineFilename()));
				} else {
					return new MockObject(IDataFactory.create());
				}
			} else if (mockType.equals(MockData.typesService)) {
				// A blank or ":" alternate service is non-null and still builds a mock; only null
				// reaches the error.
				if (alternateService != null) {
					if (getServiceParmsFilename() != null) {
						return new MockObject(alternateService, WmTestSuiteUtils.getIDataFromFile(getServiceParmsFilename())); 
					} else {
						return new MockObject(alternateService);
					}
				} else {
					throw new SetupException(MessageFormat.format(TestSuiteMessages.missingAlternateServiceForMock, serviceFolder, serviceName));
				} 
			} else if (mockType.equals(MockData.typesException)) {
				return new MockObject(Utils.createException(exceptionClassname, exceptionMessage));
			} else if (mockType.equals(MockData.typesFactory)) {
				if (factoryClassname != null) {
					return createFactoryMockObject();
				}
				throw new SetupException(MessageFormat.format(TestSuiteMessages.missingFactoryClassForMock, serviceFolder, serviceName));
			} 
			throw new SetupException(MessageFormat.format(TestSuiteMessages.mockTypeNotSpecified, serviceFolder, serviceName));
		} catch (Exception e) {
			throw new SetupException(e);
		}
	}

	/**
	 * @param pushRequiredClasses the pushRequiredClasses to set
	 */
	public void setPushRequiredClasses(String pushRequiredClasses) {
		if (WmTestSuiteUtils.isValueChanged(this.pushRequiredClasses, WmTestSuiteUtils.trim(pushRequiredClasses))) {
			this.pushRequiredClasses = WmTestSuiteUtils.trim(pushRequiredClasses);
			fireDataChanged();
		}
	}

	/**
	 * Return the service folder.
	 * 
	 * @return the serviceFolder
	 */
	public String getServiceFolder() {
		return serviceFolder;
	}

	/**
	 * Set the service folder.
	 * 
	 * @param folder
	 */
	public void setServiceFolder(String folder) {
		if (WmTestSuiteUtils.isValueChanged(serviceFolder, WmTestSuiteUtils.trim(folder))) {
			this.serviceFolder = WmTestSuiteUtils.trim(folder);
			fireDataChanged();
		}
	}

	/**
	 * @return the lifetime
	 */
	public String getLifetime() {
		return lifetime;
	}

	/**
	 * @param lifetime the lifetime to set
	 */
	public void setLifetime(String lifetime) {
		String lifetimeString = WmTestSuiteUtils.trim(lifetime);
		if ((lifetimeTest.equals(lifetimeString) || lifetimeSuite.equals(lifetimeString)) && WmTestSuiteUtils.isValueChanged(this.lifetime, lifetimeString)) {
			this.lifetime = lifetimeString;
			fireDataChanged();
		}
	}

	/**
	 * @return the scope
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * @param scope the scope to set
	 */
	public void setScope(String scope) {
		String scopeString = WmTestSuiteUtils.trim(scope);
		if ((scopeSession.equals(scopeString) || scopeUser.equals(scopeString) || scopeServer.equals(scopeString)) && WmTestSuiteUtils.isValueChanged(this.scope, scopeString)) {
			this.scope = scopeString;
			fireDataChanged();
		}
	}

	/**
	 * Return the name of the service being mocked.
	 * 
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Set the name of the service being mocked.
	 * 
	 * @param service
	 */
	public void setServiceName(String service) {
		if (WmTestSuiteUtils.isValueChanged(serviceName, WmTestSuiteUtils.trim(service))) {
			this.serviceName = WmTestSuiteUtils.trim(service);
			fireDataChanged();
		}
	}

	/**
	 * Set the alternate service to run when service mocking this service.
	 * 
	 * @param alternateService the alternateService to set
	 */
	public void setAlternateService(String alternateService) {
		if (WmTestSuiteUtils.isValueChanged(this.alternateService, WmTestSuiteUtils.trim(alternateService))) {
			this.alternateService = WmTestSuiteUtils.trim(alternateService);
			fireDataChanged();
		}
	}

	/**
	 * Set the name of the IData file containing the parameters for the alternate service.
	 * 
	 * @param serviceParmsFilename the serviceParmsFilename to set
	 */
	public void setServiceParmsFilename(String serviceParmsFilename) {
		String filename = WmTestSuiteUtils.trim(serviceParmsFilename);
		if (WmTestSuiteUtils.isValueChanged(this.serviceParmsFilename, filename)) {
			this.serviceParmsFilename = filename;
			fireDataChanged();
		}
	}

	/**
	 * Set the exception class to use for the thrown exception.
	 * 
	 * @param exceptionClass the exceptionClassname to set
	 */
	public void setExceptionClassname(String exceptionClass) {
		String classname = WmTestSuiteUtils.trim(exceptionClass);
		if (WmTestSuiteUtils.isValueChanged(exceptionClassname, classname)) {
			this.exceptionClassname = classname;
			this.fireDataChanged();
		}
	}

	/**
	 * Set the exception message to use for the thrown exception.
	 * 
	 * @param exceptionMessage the exceptionMessage to set
	 */
	public void setExceptionMessage(String exceptionMessage) {
		if (WmTestSuiteUtils.isValueChanged(this.exceptionMessage, exceptionMessage)) {
			this.exceptionMessage = exceptionMessage;
			this.fireDataChanged();
		}
	}

	/**
	 * Set the class name of the factory that will supply the mock data for this
	 * service.
	 * <p>
	 * The factory class must implement the <code>{@link MockDataFactory}</code>
	 * interface.
	 * 
	 * @param factoryClassname the factoryClassname to set
	 * @see {@link MockDataFactory}
	 */
	public void setFactoryClassname(String factoryClassname) {
		if (WmTestSuiteUtils.isValueChanged(this.factoryClassname, WmTestSuiteUtils.trim(factoryClassname))) {
			this.factoryClassname = WmTestSuiteUtils.trim(factoryClassname);
			fireDataChanged();
		}
	}

	/**
	 * Set the name of the file containing the iData pipeline for this mock
	 * record.
	 * 
	 * @param idataFilename
	 */
	public void setPipelineFilename(String idataFilename) {
		String filename = WmTestSuiteUtils.trim(idataFilename);
		if (WmTestSuiteUtils.isValueChanged(this.pipelineFilename, filename)) {
			this.pipelineFilename = filename;
			fireDataChanged();
		}
	}

	/**
	 * Create a mock object from a factory.
	 * 
	 * @return the mock object
	 * @throws SetupException 
	 */
	private MockObject createFactoryMockObject() throws SetupException {
		try {
			Class<?> factoryClass = Class.forName(factoryClassname);
			if (!MockDataFactory.class.isAssignableFrom(factoryClass)) {
				throw new SetupException(TestSuiteMessages.factoryMustImplementMockDataFactory);
			}
			
			// Requires a public no-argument constructor; its absence surfaces as a wrapped
			// exception.
			MockDataFactory factory = (MockDataFactory) factoryClass.newInstance();
			
			// When extra classes are given, pushRequiredClasses is ignored entirely; the two
			// MockObject factory forms are exclusive.
			if (WmTestSuiteUtils.trim(factoryExtraClasses) != null) {
				String[] classNames = { factoryExtraClasses };
				// Without a comma the whole trimmed-or-not string is used as a single class name.
				if (factoryExtraClasses.indexOf(',') > 0) {
					// Splits on commas with any surrounding whitespace, e.g. "a.B , c.D" gives
					// ["a.B", "c.D"]. A comma at index 0 is not split, so ",a.B" is treated as one
					// class name.
					classNames = factoryExtraClasses.split("[\\s]*+,[\\s]*"); //$NON-NLS-1$
				}

				Class<?>[] classes = new Class[classNames.length];
				for (int i = 0; i < classNames.length; i++) {
					classes[i] = Class.forName(classNames[i]);
				}

				return new MockObject(factory, (Class[]) classes);
			} else {
				boolean pushClasses = false;
				if (pushRequiredClasses != null) {
					pushClasses = Boolean.valueOf(pushRequiredClasses);
					// Boolean.valueOf accepts only "true" (case-insensitive); "1" is accepted here
					// as a second true value. Any other text, including an empty attribute, means
					// false.
					if ("1".equals(pushRequiredClasses)) { //$NON-NLS-1$
						pushClasses = true;
					}
				}
				
				return new MockObject(factory, pushClasses);
			}
		} catch (Exception e) {
			throw new SetupException(e);
		}
	}

	/**
	 * Internal method to convert this object into an XML DOM element for writing to a file.
	 * 
	 * @param document
	 * @return the mock element
	 */
	Element convertToDomElement(Document document) {
		Element element = document.createElement("mock"); //$NON-NLS-1$
		Utils.setAttribute(element, "folder", serviceFolder, "", true); //$NON-NLS-1$ //$NON-NLS-2$
		Utils.setAttribute(element, "name", serviceName, "", true); //$NON-NLS-1$ //$NON-NLS-2$
		// Attributes equal to their default are presumably left out when the last flag is false,
		// which keeps the file small and matches the defaults used when reading.
		Utils.setAttribute(element, "scope", scope, MockData.scopeSession, false); //$NON-NLS-1$
		Utils.setAttribute(element, "lifetime", lifetime, MockData.lifetimeTest, false); //$NON-NLS-1$
		Utils.setAttribute(element, "enabled", enabled, true, false); //$NON-NLS-1$

		Element mockTypeElement = document.createElement(mockType);
		
		if (typesPipeline.equals(mockType)) {
			// Writes the stored field, not the prefixed getter value, so the file keeps the name as read.
			Utils.setAttribute(mockTypeElement, "filename", pipelineFilename, "", false); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (typesService.equals(mockType)) {
			// Only a name with a folder before the first colon is written; a null value or one
			// starting with ":" produces an empty service element.
			if (alternateService != null && alternateService.indexOf(':') > 0) {
				int index = alternateService.indexOf(':');
				Utils.setAttribute(mockTypeElement, "folder", alternateService.substring(0, index), "", true); //$NON-NLS-1$ //$NON-NLS-2$
				Utils.setAttribute(mockTypeElement, "name", alternateService.substring(index + 1), "", true); //$NON-NLS-1$ //$NON-NLS-2$

				// Also writes the stored field, not the prefixed getter value.
				if (serviceParmsFilename != null && WmTestSuiteUtils.trim(serviceParmsFilename).length() > 0) {
					Element idataElement = document.createElement("pipeline"); //$NON-NLS-1$
					Utils.setAttribute(idataElement, "filename", serviceParmsFilename, "", false); //$NON-NLS-1$ //$NON-NLS-2$
					mockTypeElement.appendChild(idataElement);
				}
			}
		} else if (typesException.equals(mockType)) {
			Utils.setAttribute(mockTypeElement, "class", this.getExceptionClassname(), "", false); //$NON-NLS-1$ //$NON-NLS-2$
			Utils.setAttribute(mockTypeElement, "message", this.getExceptionMessage(), "", false); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (typesFactory.equals(mockType)) {
			Utils.setAttribute(mockTypeElement, "class", this.getFactoryClassname(), "", true); //$NON-NLS-1$ //$NON-NLS-2$
			Utils.setAttribute(mockTypeElement, "extraClasses", this.getFactoryExtraClasses(), "", false); //$NON-NLS-1$ //$NON-NLS-2$
			Utils.setAttribute(mockTypeElement, "pushRequiredClasses", this.getPushRequiredClasses(), "false", false); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		element.appendChild(mockTypeElement);
		return element;
	}
	
	/**
	 * Internal method for reconstructing the mock after serialization.
	 * 
	 * @param stream Input stream for the serializable object
	 * @throws IOException          I/O errors.
	 * @throws ClassNotFoundException Dependent class not found.
	 */
	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
		// Listener set is transient, so after deserialization it is null until recreated here;
		// without this, the first setter call would fail in fireDataChanged. The parent is also
		// transient and is not restored, so setParent must be called again to re-register it.
		stream.defaultReadObject();
		changeListeners = new HashSet<DataChangeListener>();
	}
}
