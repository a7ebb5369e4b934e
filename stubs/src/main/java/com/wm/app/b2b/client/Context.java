/*
 * Stand-in for the integration server's client library type com.wm.app.b2b.client.Context.
 * It talks to the host stand-in (standin.HostServer): each invoke is an HTTP POST of the
 * Java-serialized input to /invoke/<folder>/<node> with basic credentials and, once connected,
 * the ssnid session cookie; the answer is the serialized output, or a serialized
 * ServiceException or NSRuntimeException that invoke rethrows.
 */
package com.wm.app.b2b.client;

import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A client connection to the integration server.
 */
public class Context {
	private String hostAndPort;
	private String authorization;
	private String sessionId;
	private boolean secure;

	/** Use https instead of http for the following connect. */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/**
	 * Opens a session on the server.
	 *
	 * @param hostAndPort "host:port"
	 * @throws ServiceException when the server refuses the credentials or cannot be reached
	 */
	public void connect(String hostAndPort, String user, String password) throws ServiceException {
		this.hostAndPort = hostAndPort;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.sessionId = null;
		try {
			call(NSName.create("wm.server", "ping"), IDataFactory.create());
		} catch (ServiceException e) {
			this.authorization = null;
			throw e;
		}
	}

	public void disconnect() {
		authorization = null;
		sessionId = null;
	}

	public boolean isConnected() {
		return sessionId != null;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Runs a service on the server.
	 *
	 * @return the service's output pipeline
	 * @throws ServiceException when the service fails
	 */
	public Values invoke(NSName name, IData input) throws ServiceException {
		if (!isConnected()) {
			throw new ServiceException("Not connected to a server");
		}
		// Every IData of these stand-ins is a Values.
		return (Values) call(name, input);
	}

	private IData call(NSName name, IData input) throws ServiceException {
		Object answer;
		int status;
		try {
			URL url = new URL((secure ? "https://" : "http://") + hostAndPort + "/invoke/" + name.getFullName().replace(':', '/'));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
			connection.setRequestProperty("Authorization", authorization);
			if (sessionId != null) {
				connection.setRequestProperty("Cookie", "ssnid=" + sessionId);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(body)) {
				out.writeObject(input == null ? IDataFactory.create() : input);
			}
			try (OutputStream out = connection.getOutputStream()) {
				body.writeTo(out);
			}
			status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new ServiceException("Access denied: the server refused the user or password");
			}
			String cookie = connection.getHeaderField("Set-Cookie");
			if (cookie != null && cookie.startsWith("ssnid=")) {
				sessionId = cookie.substring("ssnid=".length()).split(";")[0];
			}
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					ObjectInputStream objects = new ObjectInputStream(in)) {
				answer = objects.readObject();
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e.toString());
		}
		if (answer instanceof NSRuntimeException) {
			throw (NSRuntimeException) answer;
		} else if (answer instanceof ServiceException) {
			throw (ServiceException) answer;
		} else if (answer instanceof IData) {
			return (IData) answer;
		}
		throw new ServiceException("Unexpected answer from the server, HTTP status " + status);
	}
}
