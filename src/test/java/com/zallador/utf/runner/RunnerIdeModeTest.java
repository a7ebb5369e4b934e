/*
 * Covers the IDE-mode path of the runner and the listener that fills in session results. The first
 * test writes the host's password into a temporary password store and puts a wrong one in the
 * runner properties. It then sets the system properties for designer mode, the store location and
 * the result agent port, and listens on a loopback socket for the single object the COVERAGE run
 * sends. The other two tests drive UTFSuiteTestListener directly against a SessionController whose
 * active session holds one test description.
 */
package com.zallador.utf.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zallador.utf.profiler.session.SessionController;
import com.zallador.utf.profiler.session.SessionInfo;
import com.zallador.utf.profiler.session.UTFPassman;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.ps.test.WmTestCase;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Result;

import junit.framework.AssertionFailedError;

import wm.bci.stats.IDataToken;

/**
 * Job 3: in IDE mode the password comes from the password store, and a COVERAGE run sends its
 * session over a socket to the result agent's port.
 */
public class RunnerIdeModeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sendsTheSessionToTheResultAgent() throws Exception {
		RunnerFixture fixture = new RunnerFixture("COVERAGE", folder.newFolder("results"));
		File store = folder.newFolder("passman");
		UTFPassman passman = new UTFPassman();
		// The entry is keyed by the host's actual port, which varies from run to run because the
		// fixture starts the host on port 0.
		passman.encrypt(passman.initPasswordManager(store.getPath(), passman.getFilename()), UTFPassman.USERKEY,
				"localhost", String.valueOf(fixture.host.getPort()), "Administrator", "manage");
		// Only the stored password is right.
		fixture.runnerProperties.setProperty("webMethods.integrationServer.password", "wrong");
		System.setProperty("webMethods.test.source.designer", "true");
		System.setProperty("webMethods.designer.passman.location", store.getPath());

		// Port 0 lets the system pick a free port, which is published through the property below
		// before the run starts; the backlog of 1 fits the single connection expected.
		try (ServerSocket agent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("webMethods.test.result.agent.port", String.valueOf(agent.getLocalPort()));
			// Accept and read run on another thread because fixture.run blocks this one; an
			// exception comes back as the future's value, so the cast after get fails with it.
			CompletableFuture<Object> received = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = agent.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
					return in.readObject();
				} catch (Exception e) {
					return e;
				}
			});
			Result result;
			try {
				result = fixture.run(folder.getRoot());
			} finally {
				// Stops the host even when the run throws, since the fixture's constructor started
				// it.
				fixture.host.stop();
			}
			assertEquals(1, result.getFailureCount());

			// Waits at most 30 seconds; a timeout throws TimeoutException.
			SessionInfo session = (SessionInfo) received.get(30, TimeUnit.SECONDS);
			assertNotNull(session.getCoverageInfo().getElementInstructionCoverageNSCascaded());
			List<IDataToken> statuses = new ArrayList<>();
			for (SessionInfo.TestDescription description : session.getTestDescriptions()) {
				for (SessionInfo.TestResultDetails details : description.getTestResults()) {
					statuses.add(details.status);
				}
			}
			// The example has 17 tests with one result each: 16 successes plus the intended
			// failure.
			assertEquals(17, statuses.size());
			assertEquals(16, statuses.stream().filter(IDataToken.Success::equals).count());
		}
	}

	/** The listener records an assertion failure as Failure and an unexpected exception as Error. */
	@Test
	public void recordsAssertionFailuresAsFailuresAndExceptionsAsErrors() {
		SessionController ctl = new SessionController();
		SessionInfo.TestDescription description = description(ctl, "a", "b");
		UTFSuiteTestListener listener = new UTFSuiteTestListener(ctl);
		listener.addFailure(test("a"), new AssertionFailedError("value{3} == 4"));
		listener.addError(test("b"), new IllegalStateException("broken"));
		assertEquals(IDataToken.Failure, description.getTestResults().get(0).status);
		assertEquals(IDataToken.Error, description.getTestResults().get(1).status);
	}

	/** Each result lands at its test's index, whatever the order the results come in. */
	@Test
	public void keepsEachResultAtItsTestWhenResultsComeOutOfOrder() {
		SessionController ctl = new SessionController();
		SessionInfo.TestDescription description = description(ctl, "a", "b", "c");
		UTFSuiteTestListener listener = new UTFSuiteTestListener(ctl);
		// Results arrive as b, c, a, yet index 1 must get b's error, and indexes 0 and 2 get
		// Success from endTest.
		listener.addError(test("b"), new IllegalStateException("broken"));
		listener.endTest(test("c"));
		listener.endTest(test("a"));
		assertEquals(3, description.getTestResults().size());
		assertEquals(IDataToken.Success, description.getTestResults().get(0).status);
		// Reads the same result through the IData view to check that the error message is kept.
		IData[] results = (IData[]) IDataUtil.get(description.getIData().getCursor(), "testResults");
		assertEquals("broken", IDataUtil.get(results[1].getCursor(), "errorMessage"));
		assertEquals(IDataToken.Success, description.getTestResults().get(2).status);
	}

	/**
	 * Adding with activate set makes this the active session, which is where the listener finds
	 * the description.
	 */
	private static SessionInfo.TestDescription description(SessionController ctl, String... uuids) {
		SessionInfo session = SessionInfo.getEmptyInstance(null);
		SessionInfo.TestDescription description = new SessionInfo.TestDescription("suite");
		description.setTestCaseUuids(Arrays.asList(uuids));
		session.setTestDescriptions(new ArrayList<>(Arrays.asList(description)));
		ctl.addSession(session, true, null);
		return description;
	}

	/**
	 * Only the uuid is set, and it is what places each result at its index.
	 */
	private static WmTestCase test(String uuid) {
		WmTestCase test = new WmTestCase();
		test.setUuid(uuid);
		return test;
	}
}
