/*
 * Stand-in for the IDE's result agent: listens on the loopback address for the sessions the
 * runner sends when it runs for the IDE, and prints each one.
 */
package standin;

import com.zallador.utf.profiler.session.SessionInfo;

import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * Reads one object per connection and prints it: for a session, each suite with its tests and
 * their statuses, and whether coverage came along.
 */
public class ResultAgent {

	/**
	 * Listens until the process ends: {@code ResultAgent [port]}, port 4445 by default.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4445;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Result agent listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort());
			while (true) {
				try (Socket socket = server.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
					print(in.readObject());
				} catch (Exception e) {
					System.out.println("Could not read a result: " + e);
				}
			}
		}
	}

	private static void print(Object result) {
		if (!(result instanceof SessionInfo)) {
			System.out.println("Received " + (result == null ? "null" : result.getClass().getName() + ": " + result));
			return;
		}
		SessionInfo session = (SessionInfo) result;
		System.out.println("Session received");
		if (session.testDescriptions != null) {
			for (SessionInfo.TestDescription description : session.testDescriptions) {
				System.out.println("Suite " + description.testSuiteId);
				List<String> tests = description.testCaseId;
				List<SessionInfo.TestResultDetails> results = description.getTestResults();
				for (int i = 0; tests != null && i < tests.size(); i++) {
					SessionInfo.TestResultDetails details = results != null && i < results.size() ? results.get(i) : null;
					System.out.println("  " + tests.get(i) + ": " + (details == null || details.status == null ? "no result" : details.status.name()));
				}
			}
		}
		System.out.println("Coverage: " + (session.getCoverageInfo() != null ? "included" : "not included"));
	}
}
