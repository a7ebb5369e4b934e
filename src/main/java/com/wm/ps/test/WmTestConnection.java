package com.wm.ps.test;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.zallador.utf.profiler.session.ProfilerMode;
import com.zallador.utf.profiler.session.UTFPassman;

/**
 * A connection to an Integration Server, shared by the test cases of a run.
 *
 */
public class WmTestConnection {

    /**
     * The folder of the server's profiler services.
     */
    private static final String PROFILER_FOLDER = "wm.bci.redefine";

    private String server;
    private String port;
    private String username;
    private String password;
    private boolean useSSL;
    private String profileMode;
    private UTFPassman utfPassman;
    /**
     * One Context for the object's life. connect and disconnect reuse it, and getSessionId reads
     * from it.
     */
    private final Context context = new Context();

    /**
     * Creates a connection with no server details; it is not connected.
     */
    public WmTestConnection() {
    }

    /**
     * Creates a connection to the given server.
     * @param profileMode the profiler mode of the run, such as COVERAGE or none
     */
    public WmTestConnection(String server, String port, String username, String password, boolean useSSL, String profileMode) {
        this.server = server;
        this.port = port;
        this.username = username;
        this.password = password;
        this.useSSL = useSSL;
        this.profileMode = profileMode;
    }

    /**
     * Creates a connection to the given server, without profiling.
     */
    public WmTestConnection(String server, int port, String username, String password, boolean useSSL) {
        // The int port is kept as text, as the other constructor stores it. Profiling is NONE.
        this(server, String.valueOf(port), username, password, useSSL, ProfilerMode.NONE.name());
    }

    public String getServer() {
        return server;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    /**
     * @return the server's session id, or null when not connected
     */
    public String getSessionId() {
        return context.getSessionId();
    }

    /**
     * @param utfPassman the password store the password of this connection was read from
     */
    public void setUtfPassman(UTFPassman utfPassman) {
        this.utfPassman = utfPassman;
    }

    /**
     * Opens a session on the server.
     * @throws ServiceException if the server cannot be reached or refuses the user
     */
    public void connect() throws ServiceException {
        // Must come before connect, which opens the session with this setting.
        context.setSecure(useSSL);
        // The address is "host:port", e.g. "localhost:5555".
        context.connect(server + ":" + port, username, password);
    }

    public void disconnect() {
        context.disconnect();
    }

    public boolean isConnected() {
        return context.isConnected();
    }

    /**
     * @return the client context the services are invoked through
     */
    public Context getContextWrapper() {
        return context;
    }

    /**
     * Invokes a service on the server.
     * @return the service's output
     * @throws ServiceException if the service fails
     */
    public Values invoke(NSName service, IData input) throws ServiceException {
        return context.invoke(service, input);
    }

    /**
     * Turns the server's profiler on or off for this run.
     * @param enable true to start profiling, false to stop it
     * @param mode the profiler mode, such as COVERAGE
     * @param fromIde true when the run was started from the IDE
     * @throws ServiceException if the server cannot configure its profiler
     */
    public void configProfileMode(boolean enable, String mode, boolean fromIde) throws ServiceException {
        IData input = IDataFactory.create();
        IDataCursor cursor = input.getCursor();
        IDataUtil.put(cursor, "enable", Boolean.valueOf(enable));
        IDataUtil.put(cursor, "mode", mode);
        IDataUtil.put(cursor, "fromIde", Boolean.valueOf(fromIde));
        // The cursor is released before the call. The values stay in input.
        cursor.destroy();
        invoke(NSName.create(PROFILER_FOLDER, "configProfileMode"), input);
    }

    /**
     * Asks the server's profiler for the data it recorded.
     * @param mode the profiler mode of the run
     * @param query the querySubject and its parameters
     * @return the profiler's answer
     * @throws ServiceException if the query fails
     */
    public IData fetchCoverageData(String mode, IData query) throws ServiceException {
        // This writes into the caller's query. Any "mode" it already held is replaced, and the
        // caller sees the change after the call.
        IDataUtil.put(query.getCursor(), "mode", mode);
        return invoke(NSName.create(PROFILER_FOLDER, "fetchCoverageData"), query);
    }
}
