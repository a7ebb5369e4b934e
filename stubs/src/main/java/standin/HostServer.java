/*
 * Stand-in for the integration server: an HTTP host on the loopback address that runs the Java
 * services of the classes it hosts. It answers the client Context's serialized invokes and plain
 * HTTP GET/POST on /invoke/<folder>/<node>, holds service mocks (wm.ps.serviceMock) and keeps the
 * profiler's records of invocations (wm.bci.redefine).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ps.serviceMock.MockObject;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import wm.bci.stats.ExecPathItem;
import wm.bci.stats.IDataToken;
import wm.bci.stats.InstWrap;
import wm.bci.stats.Instruction;

/**
 * The host. A hosted class is a folder; each of its {@code public static void node(IData)}
 * methods is the service "folder:node", which reads and writes the pipeline it is given.
 */
public class HostServer {
	private static final String SERIALIZED = "application/x-java-serialized-object";
	private static final String UNKNOWN_SERVICE = "com.wm.app.b2b.server.UnknownServiceException";
	private static final String UUID_KEY = IDataToken.__wmTestUUID.name();

	private final HttpServer server;
	private final ExecutorService executor;
	private final String user;
	private final String password;
	/** "folder:node" of every hosted service, sorted, to its method. */
	private final Map<String, Method> services = new TreeMap<>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, MockObject> mocks = new ConcurrentHashMap<>();
	/** While profiling: {uuid, service} per hosted-service invocation. */
	private final List<String[]> invocations = new ArrayList<>();
	/** While profiling: {uuid, mocked service, alternate service} per service-mock answer. */
	private final List<String[]> serviceMockEvents = new ArrayList<>();
	private volatile boolean profiling;

	private HostServer(int port, String[] hostedClasses) throws IOException, ClassNotFoundException {
		// One login only, read from the system properties standin.user and standin.password and
		// defaulting to Administrator and manage; the server checks its own user accounts instead.
		user = System.getProperty("standin.user", "Administrator");
		password = System.getProperty("standin.password", "manage");
		for (String className : hostedClasses) {
			Class<?> hosted = Class.forName(className, true, HostServer.class.getClassLoader());
			// Unlike the server, where Java services are declared inside packages, every public
			// static void method with one IData parameter becomes a service here, and its folder
			// is the class's full name, so sample.math gives sample.math:addInts.
			for (Method method : hosted.getMethods()) {
				int modifiers = method.getModifiers();
				if (Modifier.isStatic(modifiers) && method.getReturnType() == void.class
						&& Arrays.equals(method.getParameterTypes(), new Class<?>[] { IData.class })) {
					services.put(hosted.getName() + ":" + method.getName(), method);
				}
			}
		}
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "host-stand-in");
			thread.setDaemon(true);
			return thread;
		});
		// Binding to the loopback address means only clients on the same machine can connect.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/**
	 * Starts a host on the loopback address.
	 *
	 * @param port the port, or 0 for any free one (see getPort)
	 * @param hostedClasses the fully-qualified names of the classes whose services it runs
	 * @return the running host
	 * @throws ClassNotFoundException when a hosted class is not on the class path
	 */
	public static HostServer start(int port, String... hostedClasses) throws IOException, ClassNotFoundException {
		return new HostServer(port, hostedClasses);
	}

	/** @return the port the host listens on */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops listening and ends the host's threads. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Runs a host until the process ends: {@code HostServer <port> <hosted class>...}.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java standin.HostServer <port> <hosted class>...");
			System.exit(2);
		}
		HostServer host = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Host listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + host.getPort()
				+ ", services " + host.services.keySet());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authenticate(exchange)) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"host\"");
				send(exchange, 401, "text/plain", "Access denied".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String path = exchange.getRequestURI().getPath();
			int slash = path.lastIndexOf('/');
			if (!path.startsWith("/invoke/") || slash < "/invoke/".length()) {
				send(exchange, 404, "text/plain", ("No service at " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String name = path.substring("/invoke/".length(), slash) + ":" + path.substring(slash + 1);
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith(SERIALIZED)) {
				invokeSerialized(exchange, name, body);
			} else {
				invokeHttp(exchange, name, body, type);
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * Accepts good basic credentials or the cookie of a session; good credentials without such a
	 * cookie open a new session.
	 */
	private boolean authenticate(HttpExchange exchange) {
		boolean knownSession = false;
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				cookie = cookie.trim();
				knownSession |= cookie.startsWith("ssnid=") && sessions.contains(cookie.substring("ssnid=".length()));
			}
		}
		boolean goodCredentials = false;
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
				goodCredentials = pair.equals(user + ":" + password);
			} catch (IllegalArgumentException e) {
				goodCredentials = false;
			}
		}
		if (goodCredentials && !knownSession) {
			// Session ids are added and never removed, so a session cookie stays valid for as long
			// as the host runs; the server ends idle sessions after a timeout.
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.add(id);
			exchange.getResponseHeaders().set("Set-Cookie", "ssnid=" + id);
		}
		return goodCredentials || knownSession;
	}

	/** The client Context's call: a serialized IData in, a serialized IData or failure out. */
	private void invokeSerialized(HttpExchange exchange, String name, byte[] body) throws IOException {
		Object answer;
		int status = 200;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
			answer = invoke(name, (IData) in.readObject());
		} catch (ServiceException | NSRuntimeException e) {
			answer = e;
			status = 500;
		} catch (Exception e) {
			answer = new ServiceException(e.toString(), e.getClass().getName());
			status = 500;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(answer);
		}
		send(exchange, status, SERIALIZED, bytes.toByteArray());
	}

	/**
	 * A plain GET or POST: the pipeline is the query parameters, plus the IData of a text/xml
	 * body; the answer is the output as IDataXMLCoder XML.
	 */
	private void invokeHttp(HttpExchange exchange, String name, byte[] body, String type) throws IOException {
		try {
			IData pipeline = queryPipeline(exchange.getRequestURI().getRawQuery());
			if (body.length > 0 && type != null && type.startsWith("text/xml")) {
				merge(pipeline, new IDataXMLCoder().decodeFromBytes(body));
			}
			IData output = invoke(name, pipeline);
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			new IDataXMLCoder().encode(xml, output);
			send(exchange, 200, "text/xml", xml.toByteArray());
		} catch (ServiceException | NSRuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Splits the query on '&' and '?'; a repeated parameter becomes a String[]. */
	private static IData queryPipeline(String rawQuery) {
		Map<String, List<String>> parameters = new LinkedHashMap<>();
		for (String piece : rawQuery == null ? new String[0] : rawQuery.split("[&?]")) {
			if (piece.isEmpty()) {
				continue;
			}
			int equals = piece.indexOf('=');
			String key = decode(equals < 0 ? piece : piece.substring(0, equals));
			String value = equals < 0 ? "" : decode(piece.substring(equals + 1));
			parameters.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
		IData pipeline = IDataFactory.create();
		IDataCursor cursor = pipeline.getCursor();
		parameters.forEach((key, values) -> IDataUtil.put(cursor, key, values.size() == 1 ? values.get(0) : values.toArray(new String[0])));
		return pipeline;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	/**
	 * Runs a service: a built-in one, else the loaded mock of the name, else a hosted service.
	 *
	 * @return the output pipeline
	 */
	private IData invoke(String name, IData pipeline) throws ServiceException {
		// These are the only built-in services here, and each does just what the client needs:
		// ping answers an empty document, and the mock and profiler services work on this host's
		// own maps and lists.
		switch (name) {
		case "wm.server:ping":
			return IDataFactory.create();
		case "wm.ps.serviceMock:loadMock":
			return loadMock(pipeline);
		case "wm.ps.serviceMock:clearMock":
			mocks.remove(String.valueOf(IDataUtil.get(pipeline.getCursor(), "service")));
			return IDataFactory.create();
		case "wm.bci.redefine:configProfileMode":
			IDataCursor cursor = pipeline.getCursor();
			// Profiling turns on only when enable is true and mode is COVERAGE; any other mode
			// turns it off.
			profiling = Boolean.parseBoolean(String.valueOf(IDataUtil.get(cursor, "enable")))
					&& "COVERAGE".equalsIgnoreCase(String.valueOf(IDataUtil.get(cursor, "mode")));
			return IDataFactory.create();
		case "wm.bci.redefine:queryServiceMockEvents":
			synchronized (invocations) {
				return IDataFactory.create(new Object[][] { { IDataToken.ServiceMocks.name(), serviceMockEvents.toArray(new String[0][]) } });
			}
		case "wm.bci.redefine:clear":
			synchronized (invocations) {
				invocations.clear();
				serviceMockEvents.clear();
			}
			return IDataFactory.create();
		case "wm.bci.redefine:fetchCoverageData":
			return fetchCoverageData(pipeline);
		default:
		}
		MockObject mock = mocks.get(name);
		if (mock != null) {
			return answerMock(name, mock, pipeline);
		}
		Method service = services.get(name);
		if (service == null) {
			throw new NSRuntimeException(new ServiceException(UNKNOWN_SERVICE + ": no service " + name, UNKNOWN_SERVICE));
		}
		if (profiling) {
			record(invocations, uuid(pipeline), name);
		}
		try {
			service.invoke(null, pipeline);
		} catch (InvocationTargetException e) {
			throw failure(e.getCause());
		} catch (IllegalAccessException e) {
			throw failure(e);
		}
		return pipeline;
	}

	private IData loadMock(IData pipeline) throws ServiceException {
		IDataCursor cursor = pipeline.getCursor();
		Object service = IDataUtil.get(cursor, "service");
		Object mock = IDataUtil.get(cursor, "mockObject");
		if (!(service instanceof String) || !(mock instanceof MockObject)) {
			throw new ServiceException("loadMock needs a service name and a MockObject");
		}
		mocks.put((String) service, (MockObject) mock);
		return IDataFactory.create();
	}

	private IData answerMock(String name, MockObject mock, IData pipeline) throws ServiceException {
		switch (mock.getType()) {
		case MockObject.TYPE_DATA:
			merge(pipeline, mock.getData());
			return pipeline;
		case MockObject.TYPE_SERVICE:
			if (profiling) {
				record(serviceMockEvents, uuid(pipeline), name, mock.getServiceName());
			}
			merge(pipeline, mock.getData());
			return invoke(mock.getServiceName(), pipeline);
		case MockObject.TYPE_EXCEPTION:
			throw failure(mock.getException());
		case MockObject.TYPE_FACTORY:
			try {
				merge(pipeline, mock.getFactory().getData(pipeline));
			} catch (RuntimeException e) {
				throw failure(e);
			}
			return pipeline;
		default:
			throw new ServiceException("Unknown mock type " + mock.getType() + " for " + name);
		}
	}

	private IData fetchCoverageData(IData query) throws ServiceException {
		IDataCursor cursor = query.getCursor();
		Object subject = IDataUtil.get(cursor, "querySubject");
		if ("packageCoverageInfo".equals(subject)) {
			Object filter = IDataUtil.get(cursor, IDataToken.packageFilter.name());
			String[] packages = filter instanceof String[] ? (String[]) filter : filter == null ? new String[0] : new String[] { filter.toString() };
			boolean serviceLevel = Boolean.parseBoolean(String.valueOf(IDataUtil.get(cursor, IDataToken.includeServiceLevelReport.name())));
			return packageCoverage(packages, serviceLevel);
		} else if ("executionPath".equals(subject)) {
			Object testId = IDataUtil.get(cursor, "testId");
			return executionPath(testId == null ? null : testId.toString());
		}
		throw new ServiceException("Unknown querySubject " + subject);
	}

	/** A Ghost root, a PACKAGES child per filtered package and a child per hosted service in it. */
	private IData packageCoverage(String[] packages, boolean serviceLevel) {
		ExecPathItem<Instruction> root = new ExecPathItem<>(Instruction.ghostPlaceHolder());
		IData serviceStats = IDataFactory.create();
		IDataCursor statsCursor = serviceStats.getCursor();
		for (String packageName : packages) {
			Instruction pack = new Instruction();
			pack.setFlowType(InstWrap.ename(IDataToken.PACKAGES));
			pack.packageName = packageName;
			pack.setDisplayText(packageName);
			pack.childCount = 0;
			pack.visitedChildCount = 0;
			pack.visitCount = 0;
			ExecPathItem<Instruction> packItem = new ExecPathItem<>(pack);
			for (String service : services.keySet()) {
				String folder = service.substring(0, service.indexOf(':'));
				// The package of a hosted service is the first dot-separated part of its folder,
				// so sample.math:addInts counts under package sample; the server keeps packages
				// apart from folder names.
				if (!folder.split("\\.")[0].equals(packageName)) {
					continue;
				}
				int visits = visitCount(service);
				Instruction serviceInstruction = new Instruction();
				serviceInstruction.setServiceName(service);
				serviceInstruction.setServiceType("java");
				serviceInstruction.setDisplayText(service);
				serviceInstruction.visitCount = visits;
				packItem.addChild(serviceInstruction);
				pack.childCount++;
				pack.visitedChildCount += visits > 0 ? 1 : 0;
				pack.visitCount += visits;
				IDataUtil.put(statsCursor, service, visits);
			}
			root.sub_instructions.add(packItem);
			root.element.childCount += pack.childCount;
			root.element.visitedChildCount += pack.visitedChildCount;
			root.element.visitCount += pack.visitCount;
		}
		IData output = IDataFactory.create();
		IDataCursor cursor = output.getCursor();
		IDataUtil.put(cursor, IDataToken.Stats.name(), root.getIData());
		IDataUtil.put(cursor, IDataToken.packageFilter.name(), packages);
		if (serviceLevel) {
			IDataUtil.put(cursor, IDataToken.ServiceStats.name(), serviceStats);
		}
		return output;
	}

	/** A zip with one JSON execution path per recorded invocation of the test. */
	private IData executionPath(String testId) throws ServiceException {
		List<String> invoked = new ArrayList<>();
		synchronized (invocations) {
			for (String[] invocation : invocations) {
				if (Objects.equals(testId, invocation[0])) {
					invoked.add(invocation[1]);
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < invoked.size(); i++) {
				// Each path holds only a root and one service node visited once, because a hosted
				// service is a single Java method with no steps to trace.
				ExecPathItem<Instruction> root = new ExecPathItem<>(Instruction.ghostPlaceHolder());
				root.element.setCurrentPath(testId);
				root.element.visitCount = 1;
				root.element.childCount = 1;
				root.element.visitedChildCount = 1;
				Instruction service = new Instruction();
				service.setServiceName(invoked.get(i));
				service.setServiceType("java");
				service.visitCount = 1;
				root.addChild(service);
				zip.putNextEntry(new ZipEntry(i + ".json"));
				new IDataJSONCoder().encode(zip, root.getIData());
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw failure(e);
		}
		return IDataFactory.create(new Object[][] { { IDataToken.Stats.name(), bytes.toByteArray() } });
	}

	private int visitCount(String service) {
		int count = 0;
		synchronized (invocations) {
			for (String[] invocation : invocations) {
				count += service.equals(invocation[1]) ? 1 : 0;
			}
		}
		return count;
	}

	private void record(List<String[]> records, String... record) {
		synchronized (invocations) {
			records.add(record);
		}
	}

	/** @return the pipeline's test id; of a repeated query parameter, the first */
	private static String uuid(IData pipeline) {
		Object uuid = IDataUtil.get(pipeline.getCursor(), UUID_KEY);
		if (uuid instanceof Object[]) {
			uuid = ((Object[]) uuid).length > 0 ? ((Object[]) uuid)[0] : null;
		}
		return uuid == null ? null : uuid.toString();
	}

	/** Puts every entry of the addition into the pipeline, replacing values of the same key. */
	private static void merge(IData pipeline, IData addition) {
		if (addition == null) {
			return;
		}
		IDataCursor from = addition.getCursor();
		IDataCursor to = pipeline.getCursor();
		while (from.next()) {
			IDataUtil.put(to, from.getKey(), from.getValue());
		}
	}

	/** A service failure: the message is the thrown exception's toString(). */
	private static ServiceException failure(Throwable thrown) {
		return new ServiceException(String.valueOf(thrown), thrown == null ? null : thrown.getClass().getName());
	}
}
