package com.zallador.utf.profiler.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The session controller keeps the profiler sessions of the IDE mode: adding, activating and
 * removing sessions (one by one or per launch), the fallback of the active session, and the
 * events its listeners get, in order.
 */
public class SessionControllerTest {
	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty controller and
	 * an empty event list.
	 */
	private final SessionController controller = new SessionController();
	private final List<String> events = new ArrayList<String>();
	private final LaunchDetails launch1 = new LaunchDetails();
	private final LaunchDetails launch2 = new LaunchDetails();
	private IProfilerSessionInfo s1;
	private IProfilerSessionInfo s2;
	private IProfilerSessionInfo s3;

	@Before
	public void setUp() {
		// s1 and s2 share launch1 so that removeSessionsFor(launch1) removes two sessions, and s3
		// alone belongs to launch2.
		s1 = SessionInfo.getEmptyInstance(launch1);
		s2 = SessionInfo.getEmptyInstance(launch1);
		s3 = SessionInfo.getEmptyInstance(launch2);
		controller.addSessionListener(new IProfilerSessionListener() {
			public void sessionAdded(IProfilerSessionInfo session) {
				events.add("added " + name(session));
			}

			public void sessionRemoved(IProfilerSessionInfo session) {
				events.add("removed " + name(session));
			}

			public void sessionActivated(IProfilerSessionInfo session) {
				events.add("activated " + name(session));
			}
		});
	}

	/**
	 * Sessions are matched by identity, not equals. Anything else, including null, goes through
	 * String.valueOf, which gives the "activated null" expected at the end of the fallback test.
	 */
	private String name(IProfilerSessionInfo session) {
		return session == s1 ? "s1" : session == s2 ? "s2" : session == s3 ? "s3" : String.valueOf(session);
	}

	@Test
	public void sessionsAreAddedActivatedAndRemovedPerLaunch() {
		controller.addSession(s1, true, launch1);
		controller.addSession(s2, false, launch1);
		controller.addSession(s3, true, launch2);
		controller.activateSession(s1);
		controller.removeSessionsFor(launch1);

		// Activating s1 while it is already known fires only "activated". A launch removal fires
		// one "removed" per session, in the order they were added, and then a single activation of
		// what remains.
		assertEquals(Arrays.asList("added s1", "activated s1", "added s2", "added s3", "activated s3", "activated s1",
				"removed s1", "removed s2", "activated s3"), events);
		assertEquals(Arrays.asList(s3), controller.getSessions());
		assertSame(s3, controller.getActiveSession());
	}

	@Test
	public void duplicatesAndNoOpActivationsFireNothing() {
		controller.addSession(s1, true, launch1);
		// Clear the events so that only the calls below, which should all do nothing, are checked.
		events.clear();
		controller.addSession(s1, false, launch1);
		controller.activateSession(s1);
		// s2 was never added, so activating it fires nothing and leaves s1 active.
		controller.activateSession(s2);
		// launch2 has no sessions here.
		controller.removeSessionsFor(launch2);
		assertEquals(new ArrayList<String>(), events);
		assertEquals(Arrays.asList(s1), controller.getSessions());

		// adding an existing session with activate set announces activation again, not the add
		controller.addSession(s1, true, launch1);
		assertEquals(Arrays.asList("activated s1"), events);
	}

	@Test
	public void removingTheActiveSessionFallsBackToTheLastRemaining() {
		controller.addSession(s1, false, null);
		controller.addSession(s2, true, launch1);
		controller.addSession(s3, false, launch2);
		events.clear();

		// s1 was added without a launch, so only s2 goes with launch1
		controller.removeSessionsFor(launch1);
		assertEquals(Arrays.asList(s1, s3), controller.getSessions());
		// Of the remaining s1 and s3, the later one, s3, becomes active.
		assertSame(s3, controller.getActiveSession());
		// removing a session that is not active keeps the active one
		controller.removeSession(s1);
		assertSame(s3, controller.getActiveSession());
		controller.removeSession(s3);
		assertNull(controller.getActiveSession());
		assertEquals(Arrays.asList("removed s2", "activated s3", "removed s1", "removed s3", "activated null"), events);
	}

}
