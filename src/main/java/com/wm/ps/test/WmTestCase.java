package com.wm.ps.test;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebResponse;
import com.zallador.utf.runner.IMockServiceListener;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.ps.serviceMock.MockDataFactory;
import com.wm.ps.serviceMock.MockObject;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.MockArrayList;
import com.wm.ps.test.model.MockData;
import com.wm.ps.test.model.ServiceData;
import com.wm.ps.test.model.TestData;
import com.wm.ps.test.model.TestSuiteData;
import com.wm.util.Values;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import wm.bci.stats.IDataToken;

/**
 * The Base test case for all Integration Server based tests.
 * 
 */
public class WmTestCase extends TestCase {

    /**
     * To sequentially order TestData in the TestSuite object
     * so JUnit remains in-sync
     */
    private int sequence = -1;

    /**
     * To associate this TestCase to the related TestSuite
     */
    private String uuid;

    /**
     * The server name
     */
    private String servername;

    /**
     * The port
     */
    private int port;

    /**
     * The user id for the connection
     */
    private String username;

    /**
     * The password for the connection to the server
     */
    private String password;

    /**
     * If the tests require https
     */
    private boolean useSSL;

    /**
     * The context for the test case
     */
    private WmTestConnection context;

    /**
     * Flag to indicate whether test case will handle its own connections or
     * not.
     */
    private boolean selfServerConnectionHandler = true;

    /**
     * The listeners that are interested in mock service events.
     */
    private List<IMockServiceListener> mockServiceListeners = new ArrayList<IMockServiceListener>();
    
    /**
     * The list of services currently mocked
     */
    private ArrayList<String> mockedServices = new ArrayList<String>();

    /**
     * The test data in XML
     */
    private TestData testData;
    
    /**
     * The property for general test cases.
     */
    private Properties properties;

    /**
     * Whether tear down is needed
     */
    private boolean tearDownNeeded;

    /**
     * The parent TestSuite
     */
    private TestSuite parent;
    
    /**
     * Whether mocking is disabled.
     */
    private boolean mockingDisabled;

    /**
     * Initializes the connection parameters.
     */
    private void initConnectionParameters() {
       // This must run before any getProperty call, because getProperty reads from this object.
       properties = WmTestSuiteUtils.getProperties();
       servername = getProperty("webMethods.integrationServer.name", "localhost");
       // A non-numeric port value throws NumberFormatException here, which aborts construction of
       // the test case.
       port = Integer.parseInt(getProperty("webMethods.integrationServer.port", "5555"));
       username = getProperty("webMethods.integrationServer.userid", "Administrator");
       password = getProperty("webMethods.integrationServer.password", "manage");
       useSSL = Boolean.parseBoolean(getProperty("webMethods.integrationServer.ssl", "false"));
    }
    
    /**
     * Creates a new instance of this test case.
     */
    public WmTestCase() {
       // Mocking enabled by default
       mockingDisabled = false;

       // Init the connection parameters
       initConnectionParameters();

       // Default, not to tear down connection
       tearDownNeeded = false;
    }

    /**
     * @return the testData
     */
    public TestData getTestData() {
        return testData;
    }

    /**
     * @param testData the testData to set
     */
    public void setTestData(TestData testData) {
        this.testData = testData;
        // The JUnit name is taken from the test data, so reports show the name defined in the test
        // XML. A null testData throws here.
        setName(testData.getName());
    }

    //
    // Constructors to support JUnit's requirements for test cases.
    //
    
    /**
     * Creates a new instance of this test case.
     * @param testData
     *            The test data for this test case.
     */
    public WmTestCase(String serverName, int port, String username, String password, TestData testData) {
    	// This constructor does not call this(), so the properties file is never loaded and useSSL
    	// keeps its field default of false.
    	super();
    	this.servername = serverName;
    	this.port = port;
    	this.username = username;
    	this.password = password;
    	setTestData(testData);
    }
    
    /**
     * Creates a new instance of this test case.
     * @param context
     *            The Integration Server connection context
     * @param testData
     *            The test data for this test case.
     */
    public WmTestCase(WmTestConnection context, TestData testData) {
       super();
       setContext(context);
       setTestData(testData);
    }

    /**
     * Creates a new instance of this test case.
     * @param context
     *            The Integration Server connection context
     * @param testData
     *            The test data for this test case.
     * @param selfServerConnectionHandler
     *            True if this test case creates and closes it own Integration
     *            Server connections and knows about how to create them.
     */
    public WmTestCase(WmTestConnection context, TestData testData, boolean selfServerConnectionHandler) {
        this(context, testData, selfServerConnectionHandler, null);
    }
    
    /**
     * Creates a new instance of this test case.
     * @param context
     *            The Integration Server connection context
     * @param testData
     *            The test data for this test case.
     * @param selfServerConnectionHandler
     *            True if this test case creates and closes it own Integration
     *            Server connections and knows about how to create them.
     * @param parent
     *            The parent TestSuite.
     */
    public WmTestCase(WmTestConnection context, TestData testData, boolean selfServerConnectionHandler, TestSuite parent) {
        super();
        this.parent = parent;
        setContext(context);
        setTestData(testData);
        setSelfServerConnectionHandler(selfServerConnectionHandler);
    }
    
    /**
     * Creates a new instance of this test case.
     * @param context
     *            The Integration Server connection context
     */
    public WmTestCase(WmTestConnection context) {
       super();
       setContext(context);
    }
    
   /**
     * Creates a new instance of this test case.
     */
    public WmTestCase(String serverName, int port, String username, String password) {
       super();
       this.servername = serverName;
       this.port = port;
       this.username = username;
       this.password = password;
    }

    /**
     * Creates a new instance of this test case.
     */
    public WmTestCase(String servername, int port) {
       // this() loads every connection value from properties first, and the lines below then
       // override only the host and port.
       this();
       this.servername = servername;
       this.port = port;
    }

    /**
     * Creates a new instance of this test case.
     */
    public WmTestCase(String username, String password) {
       // Defaults are loaded first, and only the credentials are overridden here.
       this();
       this.username = username;
       this.password = password;
    }

    /**
     * Creates a new instance of this test case.
     * @param serverName the host to connect to 
     * @param port the port number to connect to
     * @param testData The test data for this test case
     */
    public WmTestCase(String serverName, int port, TestData testData) {
       this();
       this.servername = serverName;
       this.port = port;
       setTestData(testData);
    }

    /**
     * Creates a new instance of this test case.
     * @param username the account to connect a to
     * @param password the password of the account
     * @param testData The test data for this test case
     */
    public WmTestCase(String username, String password, String filename, TestData testData) {
       // The filename argument is not stored.
       this();
       this.username = username;
       this.password = password;
       setTestData(testData);
    }

    /**
     * Creates a new instance of this test case.
     * @param testData The test data for this test case
     */
    public WmTestCase(TestData testData) {
       this();
       setTestData(testData);
    }

    /**
     * @return the sequence
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * @param sequence the sequence to set
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the useSSL
     */
    public boolean isUseSSL() {
        return useSSL;
    }

    /**
     * @param ssl the useSSL to set
     */
    public void setUseSSL(boolean ssl) {
        this.useSSL = ssl;
    }

    /**
     * @return the password
     */
    private String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the servername
     */
    public String getServername() {
        return servername;
    }

    /**
     * @param serverName the servername to set
     */
    public void setServername(String serverName) {
        this.servername = serverName;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }
    
    /**
     * @return the context
     */
    public WmTestConnection getContext() {
        return context;
    }

    /**
     * Set the context for the test.
     * @param context The context to set
     */
    public void setContext(WmTestConnection context) {
        this.context = context;
        // The connection fields are copied from the context, so they reflect its values at this
        // moment. The context must not be null.
        this.servername = context.getServer();
        // The context supplies the port as a string, and a non-numeric value throws
        // NumberFormatException.
        this.port = Integer.parseInt(context.getPort());
        this.username = context.getUsername();
        this.password = context.getPassword();
    }

    /**
     * Set the context for the test.
     * @param context The context to set
     */
    public void setContext(WmTestConnection context, boolean selfServerConnectionHandler) {
        this.context = context;
        this.servername = context.getServer();
        this.port = Integer.parseInt(context.getPort());
        this.username = context.getUsername();
        this.password = context.getPassword();
        this.selfServerConnectionHandler = selfServerConnectionHandler;
    }

    /**
     * @return the selfServerConnectionHandler
     */
    public boolean isSelfServerConnectionHandler() {
        return selfServerConnectionHandler;
    }

    /**
     * @param selfServerConnectionHandler the selfServerConnectionHandler to set
     */
    public void setSelfServerConnectionHandler(boolean selfServerConnectionHandler) {
        this.selfServerConnectionHandler = selfServerConnectionHandler;
    }

    /**
     * Mocks a service given a MockObject object.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockObject
     *            The MockObject to use for mocking.
     * @param scope
     *            Only mock when processing this parent service.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, MockObject mockObject, String scope) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        // The folder and service are joined with a colon. tearDown splits on that colon, so the
        // two formats must stay in step.
        IDataUtil.put(inputCursor, "service", serviceFolder + ":" + serviceName);
        IDataUtil.put(inputCursor, "mockObject", mockObject);
        IDataUtil.put(inputCursor, "scope", scope);
        inputCursor.destroy();
        invokeService("wm.ps.serviceMock", "loadMock", input);
        // The service is recorded only after loadMock succeeds, so tearDown never tries to clear a
        // mock that failed to load.
        mockedServices.add(serviceFolder + ":" + serviceName);
    }

    /**
     * Mocks a service given a MockObject object.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockObject
     *            The MockObject to use for mocking.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, MockObject mockObject) throws Exception {
        mockService(serviceFolder, serviceName, mockObject, null);
    }
 
    /**
     * Mocks a service given a data response.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param data
     *            The data response to return from the mock service.
     * @param scope
     *            Only mock when processing this parent service.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, IData data, String scope) throws Exception {
        mockService(serviceFolder, serviceName, new MockObject(data), scope);
    }

    /**
     * Mocks a service given a data response.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param data
     *            The data response to return from the mock service.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, IData data) throws Exception {
        mockService(serviceFolder, serviceName, data, null);
    }

    /**
     * Mocks a service given a service response.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockService
     *            The service to invoke the response.
     * @param scope
     *            Only mock when processing this parent service.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, String mockService, String scope) throws Exception {
        mockService(serviceFolder, serviceName, new MockObject(mockService), scope);
    }

    /**
     * Mocks a service given a service response.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockService
     *            The service to invoke the response.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, String mockService) throws Exception {
        mockService(serviceFolder, serviceName, mockService, (String)null);
    }

    /**
     * Mocks a service given a service response.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockService
     *            The service to invoke the response.
     * @param serviceParms
     *            Input to the mock service.
     * @param scope
     *            Only mock when processing this parent service.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, String mockService, IData serviceParms, String scope) throws Exception {
        mockService(serviceFolder, serviceName, new MockObject(mockService, serviceParms), scope);
    }

    /**
     * Mocks a service given a service response.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockService
     *            The service to invoke the response.
     * @param serviceParms
     *            Input to the mock service.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, String mockService, IData serviceParms) throws Exception {
        mockService(serviceFolder, serviceName, mockService, serviceParms, null);
    }

    /**
     * Mocks a service given a service response.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param exception
     *            The error to causes an exception to be thrown.
     * @param scope
     *            Only mock when processing this parent service.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, Exception exception, String scope) throws Exception {
        mockService(serviceFolder, serviceName, new MockObject(exception), scope);
    }

    /**
     * Mocks a service given a service response.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param exception
     *            The error to causes an exception to be thrown.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, Exception exception) throws Exception {
        mockService(serviceFolder, serviceName, exception, null);
    }

    /**
     * Mocks a service given a MockDataFactory object.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockDataFactory
     *            The MockDataFactory object to invoke the response.
     * @param scope
     *            Only mock when processing this parent service.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory, String scope) throws Exception {
        mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, false), scope);
    }

    /**
     * Mocks a service given a MockDataFactory object.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockDataFactory
     *            The MockDataFactory object to invoke the response.
     * @param pushRequiredClasses
     *            Whether to auto push classes required by the MockDataFactory object.
     * @param scope
     *            Only mock when processing this parent service.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory, boolean pushRequiredClasses, String scope) throws Exception {
        mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, pushRequiredClasses), scope);
    }

    /**
     * Mocks a service given a MockDataFactory object.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockDataFactory
     *            The MockDataFactory object to invoke the response.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory) throws Exception {
        mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, false), (String)null);
    }

    /**
     * Mocks a service given a MockDataFactory object.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockDataFactory
     *            The MockDataFactory object to invoke the response.
     * @param pushRequiredClasses
     *            Whether to auto push classes required by the MockDataFactory object.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory, boolean pushRequiredClasses) throws Exception {
        mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, pushRequiredClasses), (String)null);
    }

    /**
     * Mocks a service given a MockDataFactory object.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockDataFactory
     *            The MockDataFactory object to invoke the response.
     * @param extraClasses
     *            Extra classes to push to server.
     * @param scope
     *            Only mock when processing this parent service.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory, Class<?>[] extraClasses, String scope) throws Exception {
        mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, extraClasses), scope);
    }

    /**
     * Mocks a service given a MockDataFactory object.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to mock.
     * @param mockDataFactory
     *            The MockDataFactory object to invoke the response.
     * @param extraClasses
     *            Extra classes to push to server.
     * @throws Exception on error.
     */
    protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory, Class<?>[] extraClasses) throws Exception {
        mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, extraClasses), null);
    }

    /**
     * Removes a mocked service.
     * @param serviceFolder
     *            The full path for the folder containing the mocked service.
     * @param serviceName
     *            The name of the mocked service.
     * @param scope
     *            Only mock when processing this parent service.
     * @throws Exception on error.
     */
    protected void unmockService(String serviceFolder, String serviceName, String scope) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, "service", serviceFolder + ":" + serviceName);
        IDataUtil.put(inputCursor, "scope", scope);
        inputCursor.destroy();
        invokeService("wm.ps.serviceMock", "clearMock", input);
    }

    /**
     * Removes a mocked service.
     * @param serviceFolder
     *            The full path for the folder containing the mocked service.
     * @param serviceName
     *            The name of the mocked service.
     * @throws Exception on error.
     */
    protected void unmockService(String serviceFolder, String serviceName) throws Exception {
        unmockService(serviceFolder, serviceName, null);
    }

    /**
     * Invokes an Integration Server service
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to invoke.
     * @return The results from invoking the service.
     * @throws Exception on error.
     */
    protected IData invokeService(String serviceFolder, String serviceName, IData input) throws Exception {

        // Every service call requires a connected context. Without one, a SetupException is thrown
        // that reports the host, port and user that were configured.
        if (context == null || !context.isConnected()) {
            throw new SetupException(MessageFormat.format(TestSuiteMessages.missingOrInvalidServerInfo, servername, port, username));
        }
        
        Values output = null;
        try {
            NSName nsName = NSName.create(serviceFolder, serviceName);
            output = context.getContextWrapper().invoke(nsName, input);
        }    
        catch (Exception e) { 
            // An NSRuntimeException is unwrapped, and the ServiceException it holds in se is
            // thrown instead, so callers see the server-side failure.
            if (e instanceof NSRuntimeException) 
                 throw ((NSRuntimeException) e).se;
            else if (e instanceof ServiceException) 
                 throw e;
            else 
                 throw e;
        } finally {
            // The binding keys are stripped from both pipelines even when the call fails. output
            // is still null after a failure, and unbindId tolerates null.
            unbindId(input);
            unbindId(output);
        }
        return output;
   }

    /**
     * Sets two keys in the document that associate the service execution
     * with the UUID.
     * @param input
     *            The input pipeline.
     * @param nsName
     *            The NSName for the service to invoke.
     */
    private IData bindId(IData input, NSName nsName) {
        // A null input is replaced by an empty document, so a service with no input still receives
        // the binding keys.
        input = input != null ? input : IDataFactory.create();
        // The UUID key is added only when a UUID is set, but the service-under-test key is always
        // added.
        if (getUuid() != null) {
            IDataUtil.put(input.getCursor(), IDataToken.__wmTestUUID.name(), getUuid());
        }
        IDataUtil.put( input.getCursor(), IDataToken.__serviceUnderTest.name(), nsName.getFullName()); 
        return input;
    }
    
    /**
     * Removes two keys in the document that associate the service execution
     * with the UUID.
     * @param input
     *            The input pipeline.
     */
    private void unbindId(IData input) {
        // Both keys are removed, with or without a UUID, since bindId always adds the
        // service-under-test key.
        if (input != null) {
            IDataUtil.remove(input.getCursor(), IDataToken.__wmTestUUID.name());
            IDataUtil.remove( input.getCursor(), IDataToken.__serviceUnderTest.name()); 
        }
    }

    /**
     * Invokes an Integration Server service via HTTP POST.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to invoke.
     * @param inputStream
     *            The request body, or null for none.
     * @param contentType
     *            The content type of the request body.
     * @return The web response from invoking the service.
     * @throws Exception on error.
     */
    protected WebResponse httpPost(String serviceFolder, String serviceName, InputStream inputStream, String contentType) throws Exception {
       WebConversation conversation = new WebConversation();
       // The scheme comes from the context's SSL setting, not from this test case's useSSL field.
       String httpProtoType = getContext().isUseSSL() ? "https://" : "http://";
       final PostMethodWebRequest request;
       if (inputStream != null) {
          request = new PostMethodWebRequest(getURL(httpProtoType, serviceFolder, serviceName), inputStream, contentType);
       }
       else {
          request = new PostMethodWebRequest(getURL(httpProtoType, serviceFolder, serviceName));
       }
       // Basic credentials are sent as well as the session cookie.
       conversation.setAuthorization(getUsername(), getPassword());
       // The context's session id is sent as a cookie, so HTTP calls join the session of the
       // connection.
       conversation.setHeaderField("Cookie", "ssnid=" + getContext().getSessionId());
       return conversation.sendRequest(request);
    }

    /**
     * Invokes an Integration Server service via HTTP GET.
     * @param serviceFolder
     *            The full path for the folder containing the service.
     * @param serviceName
     *            The name of the service to invoke.
     * @param input
     *            The input IData object to use as input.
     * @return The web response from invoking the service.
     * @throws Exception on error.
     */
    protected WebResponse httpGet(String serviceFolder, String serviceName, IData input) throws Exception {
        WebConversation conversation = new WebConversation();
        String httpProtoType = getContext().isUseSSL() ? "https://" : "http://"; 
        GetMethodWebRequest request = new GetMethodWebRequest(getURL(httpProtoType, serviceFolder, serviceName));
        if (input != null) {
            IDataCursor inputCursor = input.getCursor();
            // Only String and String[] values become query parameters. Values of any other type
            // are silently left out of the request.
            while(inputCursor.next()) {
               Object object = inputCursor.getValue();
               if(object instanceof String) {
                 request.setParameter(inputCursor.getKey(), (String)object);
               } else if(object instanceof String[]) {
                 request.setParameter(inputCursor.getKey(), (String[])object);
               }
            }
        }
        conversation.setAuthorization(getUsername(), getPassword());
        conversation.setHeaderField("Cookie", "ssnid=" + getContext().getSessionId());
        return conversation.sendRequest(request);
    }
    
    /**
     * The folder and service are placed in the path as given, after "/invoke/".
     */
    private String getURL ( String httpProtoType, String serviceFolder, String serviceName) throws UnsupportedEncodingException {
        return httpProtoType + getServername() + ":" + getPort() + "/invoke/" + serviceFolder + "/" + serviceName + 
                "?" + idAsParam(serviceFolder, serviceName);
    }
    
    private String idAsParam(String serviceFolder, String serviceName)  {
        return IDataToken.__wmTestUUID.name() + "=" + getUuid() + "&&" + IDataToken.__serviceUnderTest.name() + "=" + NSName.create(serviceFolder, serviceName).getFullName();
   }
    
    /**
     * Initializes the test case.
     * @throws Exception on error.
     */
    @Override
    protected void setUp() throws Exception {
       super.setUp();
       // A connection is opened only when none was supplied and this case handles its own
       // connections. tearDownNeeded records that this instance owns the connection and must close
       // it.
       if (context == null) {
          if (selfServerConnectionHandler) {
              tearDownNeeded = true;
              context = new WmTestConnection(getServername(), getPort(), getUsername(), getPassword(), isUseSSL());
              context.connect();
          }
       }
    }
    
    /**
     * Cleans up the test case.
     * @throws Exception on error.
     */
    @Override
    protected void tearDown() throws Exception {
         super.tearDown();
         // Cleanup runs only for connections this instance opened, so a shared context supplied
         // from outside is left connected.
         if (tearDownNeeded) {
             if (selfServerConnectionHandler) {
                // Only mocks created through mockService on this instance are cleared here. Mocks
                // from test data are cleared in runTest.
                for (int i=0; i<mockedServices.size(); i++) {
                    String item = mockedServices.get(i);
                    // The key is split at the first colon, so "a.b:svc" gives folder "a.b" and
                    // service "svc".
                    unmockService(item.substring(0, item.indexOf(':')), item.substring(item.indexOf(':') + 1));
                }
                context.disconnect();
             }
         }
    }

    /**
     * Runs the test based on the test XML
     * @throws Throwable on error.
     */
    @Override
    protected void runTest() throws Throwable {
       // Plain JUnit test methods run normally when no test data is attached.
       if (testData == null) {
          super.runTest();
       }
       else {
            TestSuiteData suiteData = testData.getParent();
            // A test whose own entry or whose suite is disabled ends without running and is
            // reported as passing.
            if (testData.isEnabled() && suiteData.isEnabled()) {
               try {
                  // Mocks from the test data are loaded before the service call, so the call sees
                  // them.
                  if (!mockingDisabled) {
                      MockArrayList mockedServicesList = testData.getMockedServicesList();
                      if (mockedServicesList != null && mockedServicesList.size() > 0) {
                          for (int i=0; i<mockedServicesList.size(); i++) {
                              MockData mockData = mockedServicesList.get(i);
                              if (isMockingEnabled(mockData)) {
                                  MockObject mockObject = mockData.getMockObject();
                                  PipelineFilter pipelineFilter = testData.getParent().getPipelineFilter();
                                  if (pipelineFilter != null && mockObject != null) {
                                     // For type 1, the mock data is passed through the suite's
                                     // pipeline filter, and an empty document is created first if
                                     // it is null.
                                     if (mockObject.getType() == 1) {
                                         if (mockObject.getData() == null) {
                                             mockObject.setData(IDataFactory.create());
                                         }
                                         pipelineFilter.filterMockPipeline(testData.getName(), mockData.getServiceFolder() + ":" + mockData.getServiceName(), mockObject.getData());
                                     }
                                     else if (mockObject.getType() == 2) {
                                         if (mockObject.getData() == null) {
                                             mockObject.setData(IDataFactory.create());
                                         }
                                         pipelineFilter.filterMockServiceParameters(testData.getName(), mockData.getServiceFolder() + ":" + mockData.getServiceName(), mockObject.getServiceName(), mockObject.getData());
                                     }
                                  }
                                  mockService(mockData.getServiceFolder(), mockData.getServiceName(), mockObject, mockData.getScope());
                                  // Cleared below with its scope and lifetime, so not by tearDown.
                                  mockedServices.remove(mockedServices.size() - 1);
                                  // A mock with lifetime "test" is cleared after this test. Any
                                  // other lifetime keeps it until the last test of the suite.
                                  if ("test".equals(mockData.getLifetime())) {
                                      testData.addMockToCleanup(mockData);
                                  } else {
                                      suiteData.addMockToCleanup(mockData);
                                  }
                                  // Listeners are told about a mock only after it has been loaded
                                  // on the server.
                                  notifyMockCreated(mockData, testData);
                              }
                          }
                      }
                  }
                  String requestMethod = testData.getServiceData().getRequestMethod();
                  // A missing request method means a direct invoke. Only "post" and "get" select
                  // HTTP, and any other value is a setup error.
                  if (requestMethod == null || "invoke".equals(requestMethod)) {
                      runInvoke();
                  }
                  else if ("post".equals(requestMethod) || "get".equals(requestMethod)) {
                      runHttp(requestMethod);
                  }
                  else {
                      throw new SetupException(TestSuiteMessages.invalidRequestMethod);
                  }
               }
               catch (Throwable t) {
                   throw t;
               }
               finally {
                  // Cleanup always runs after the test. Any exception during cleanup is dropped,
                  // so the test's own result or error is what gets reported.
                  try {
                      ArrayList<MockData> mockList = testData.getMocksToCleanup();
                      for (int i=0; i<mockList.size(); i++) {
                         MockData mock = mockList.get(i);
                         unmockService(mock.getServiceFolder(), mock.getServiceName(), mock.getScope());
                         notifyMockDestroyed(mock, testData);
                      }
                      
                      // Suite-lifetime mocks and an owned connection are released only after the
                      // suite's final test, which is found by identity against the last element of
                      // the list.
                      ArrayList<TestData> list = suiteData.getTests();
                      TestData lastTest = list.get(list.size()-1);
                      if (lastTest == testData) {
                         mockList = suiteData.getMocksToCleanup();
                         for (int i=0; i<mockList.size(); i++) {
                            MockData mock = mockList.get(i);
                            unmockService(mock.getServiceFolder(), mock.getServiceName(), mock.getScope());
                            notifyMockDestroyed(mock, testData);
                         }
                         // The connection is closed here because tearDown does not run for the
                         // suite as a whole.
                         if (tearDownNeeded) {
                             if (selfServerConnectionHandler) {
                                context.disconnect();
                             }
                         }
                      }
                  }
                  catch (Exception e) {
                  }
               }
            }
         }
    }
    
    /**
     * Runs the test using invoke as the request method.
     * @throws Exception on error.
     */
    protected void runInvoke() throws Exception {
       ServiceData serviceData = testData.getServiceData();
       ResultsValidator validator = serviceData.getValidator();
       // The validator is given this test case before it validates anything.
       validator.setTest(this);
       try {
          NSName nsName = NSName.create(serviceData.getServiceFolder(), serviceData.getServiceName());
          // The UUID and service name are bound into the input so the server can associate this
          // execution with the test.
          IData output = invokeService(serviceData.getServiceFolder(), serviceData.getServiceName(), bindId(serviceData.getInputIData(),nsName));
             PipelineFilter pipelineFilter = testData.getParent().getPipelineFilter();
         if (pipelineFilter != null) {
            pipelineFilter.filterServiceOutput(testData.getName(), output);
         }
         // If an exception was expected but the call returned, the test fails. fail throws an
         // AssertionFailedError, which is not an Exception, so the catch below does not swallow
         // it.
         if ("exception".equals(serviceData.getExpectedType())) {
            String expectedExceptionClassname = serviceData.getExpectedExceptionClassname();
            String expectedExceptionMessage = serviceData.getExpectedExceptionMessage();
            // A non-empty class name takes precedence over a message when choosing which failure
            // to report.
            if (expectedExceptionClassname != null && expectedExceptionClassname.length() > 0) {
                fail(MessageFormat.format(TestSuiteMessages.expectedExceptionNotThrown, expectedExceptionClassname));
            }
            else if (expectedExceptionMessage != null && expectedExceptionMessage.length() > 0) {
                fail(MessageFormat.format(TestSuiteMessages.expectedMessageExceptionNotThrown, expectedExceptionMessage));
            }
            else {
                fail(TestSuiteMessages.expectedGeneralExceptionNotThrown);
            }
         }
         else {
            validator.assertValid(output);
         }
       }
       catch (Exception e) {
          // An unexpected exception propagates unchanged. An expected one is handed to the
          // validator instead.
          if (!"exception".equals(serviceData.getExpectedType())) {
             throw e;
          }
          validator.assertValid(e);
       }
    }
    
    /**
     * Runs the test using either HTTP GET or POST as the request method.
     * @throws Exception on error.
     */
    protected void runHttp(String requestMethod) throws Exception {
       ServiceData serviceData = testData.getServiceData();
       NSName nsName = NSName.create(serviceData.getServiceFolder(), serviceData.getServiceName());
       ResultsValidator validator = serviceData.getValidator();
       validator.setTest(this);
       try {
          WebResponse response = null;
          if ("post".equals(requestMethod)) {
             String inputFilename = serviceData.getInputFilename();
             InputStream inputStream = null;
             // Without an input filename, the POST is sent with no body.
             if (inputFilename != null) {
                inputStream = new FileInputStream(inputFilename);
             }
             // This stream is opened here, handed to the request and closed once it is sent.
             try {
                 response = httpPost(serviceData.getServiceFolder(), serviceData.getServiceName(), inputStream, serviceData.getRequestContentType());
             } finally {
                 if (inputStream != null) {
                     inputStream.close();
                 }
             }
          }
          else {
             // Only the GET path binds the IDs into the parameters. POST carries them in the URL
             // alone.
             response = httpGet(serviceData.getServiceFolder(), serviceData.getServiceName(), bindId(serviceData.getInputIData(),nsName));
          }
          if ("exception".equals(serviceData.getExpectedType())) {
             String expectedExceptionClassname = serviceData.getExpectedExceptionClassname();
             String expectedExceptionMessage = serviceData.getExpectedExceptionMessage();
             if (expectedExceptionClassname != null && expectedExceptionClassname.length() > 0) {
                 fail(MessageFormat.format(TestSuiteMessages.expectedExceptionNotThrown, expectedExceptionClassname));
             }
             else if (expectedExceptionMessage != null && expectedExceptionMessage.length() > 0) {
                 fail(MessageFormat.format(TestSuiteMessages.expectedMessageExceptionNotThrown, expectedExceptionMessage));
             }
             else {
                 fail(TestSuiteMessages.expectedGeneralExceptionNotThrown);
             }
          }
          // This point is reached only when no exception was expected, because fail above always
          // throws.
          validator.assertValid(response);
       }
       catch (Exception e) {
          if (!"exception".equals(serviceData.getExpectedType())) {
             throw e;
          }
          validator.assertValid(e);
       }
    }

    /**
     * Determines if mocking is enabled for the specified MockData object.
     * Every element must have mocking enabled.
     * @param mockData
     *            The MockData object to examine.
     * @return True if enabled.
     */
    private boolean isMockingEnabled(MockData mockData) {
       TestData testData = mockData.getParent();
       TestSuiteData suiteData = testData.getParent();
       // Mocking requires the suite, the test and the mock entry all to be enabled. Any one of
       // them being disabled skips the mock.
       return suiteData.isMockingEnabled() && testData.isMockingEnabled() && mockData.isEnabled();
    }
    
    /**
     * Register to listen for events about mocks being created or destroyed. 
     * Can be used for logging.
     * @param listener The IMockServiceListener
     */
    public void registerMockServiceEvent(IMockServiceListener listener) {
        mockServiceListeners.add(listener);
    }

    /**
     * Remove from listening for events about mocks being created or destroyed. 
     * @param listener The IMockServiceListener
     */
    public void unregisterMockServiceEvent(IMockServiceListener listener) {
        mockServiceListeners.remove(listener);
    }

    
    /**
     * Notifies the listeners about that a mock was created.
     * @param mockData The MockData representing the mock.
     * @param data The TestData object.
     */
    private void notifyMockCreated(MockData mockData, TestData data) {
        // Listeners are notified in the order they registered.
        for(IMockServiceListener mockServiceListener:mockServiceListeners) {
           mockServiceListener.notifyCreateMock(uuid, mockData, data);
        }
    }
 
    /**
     * Notifies the listeners about that a mock was destroyed.
     * @param mockData The MockData representing the mock.
     * @param data The TestData object.
     */
    private void notifyMockDestroyed(MockData mockData, TestData data) {
        for(IMockServiceListener mockServiceListener:mockServiceListeners) {
           mockServiceListener.notifyDestroyMock(uuid, mockData, data);
        }
    }

    /**
     * Gets the value for the property including the system properties.
     * 
     * @param property the key
     * @param defaultValue the default value
     * @return the property string
     */
    private String getProperty(String property, String defaultValue) {
     // A JVM system property overrides the properties file, which overrides the default, so one
     // `-D` setting can retarget a run without editing the file.
     return System.getProperty(property, properties.getProperty(property, defaultValue));
    }
    
    /**
     * Set whether mocking is disabled for all tests in this TestCase.
     * @param mocksDisabled True if mocking is disabled.
     */
    public void setMockingDisabled(boolean mocksDisabled) {
        this.mockingDisabled = mocksDisabled;
    }
}
