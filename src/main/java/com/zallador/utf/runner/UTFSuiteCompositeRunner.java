/*
 * Runs a fixed list of child runners as a JUnit ParentRunner, wrapping each run with callbacks to
 * registered UTFSuiteRunnerListeners. When the first child starts, worker listeners are attached
 * both to the JUnit notifier and to this runner. finishedRunners then serves three uses: it marks
 * that first child, the last one, and the point after which no further registration happens. The
 * builder, the session controller, the suite properties and the logger are static, so every
 * instance shares them.
 */
package com.zallador.utf.runner;

import com.zallador.utf.profiler.session.ProfilerSessionWriter;
import com.zallador.utf.profiler.session.SessionController;
import com.zallador.utf.profiler.session.SessionInfo;
import com.zallador.utf.profiler.session.UTFPassman;
import com.wm.ps.test.WmTestConnection;
import com.wm.ps.test.WmTestSuiteUtils;

import java.io.PrintStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.ParentRunner;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.RunnerBuilder;

import wm.bci.internal.Jurno;

/**
 * Runs a list of suite runners one after another and notifies the registered suite listeners when each runner starts
 * and ends.
 */
public class UTFSuiteCompositeRunner extends ParentRunner<Runner> {
	public final static String FAILURE_SELECTED_ACTION_MAY_NOT_BE_SUPPORTED_BY_THE_SERVER =
			"Failure, Selected action may not be supported by the Server.";

	protected static final String DUPLICATE_TEST_SUITE_SPECIFIED =
			"Duplicate TestSuite specified. Ignoring duplicate declration for TestSuite '%s' from Project '%s'."; //$NON-NLS-1$
	private final List<Runner> runners;
	/**
	 * Grows by one per completed child and is never cleared, so it drives the first-child and
	 * last-child tests and the one-time listener registration.
	 */
	private final List<Runner> finishedRunners;
	/**
	 * Set just before the started callbacks and cleared after the ended ones, so it is non-null
	 * only while a child is in progress.
	 */
	private Runner currentRunner;

	/**
	 * Kept at runtime and inherited by subclasses, so it can be read by reflection from a test
	 * class or its subclasses.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@Inherited
	public static @interface SuiteLocation {
		String value();
	}

	/**
	 * Gives JUnit a class to launch; running it builds this runner through the public constructor
	 * with init.class.
	 */
	@RunWith(UTFSuiteCompositeRunner.class)
	public static class init {}

	private static RunnerTree runnerTree = RunnerTree.instance();
	private static SessionController ctl = new SessionController();
	private static Properties properties = WmTestSuiteUtils.getProperties();
	private ProfilerSessionWriter writer = new ProfilerSessionWriter();
	private static UTFPassman utfPassman = new UTFPassman();
	private static CompositeSuiteBuilder builder = new CompositeSuiteBuilder(ctl, utfPassman);
	public static PrintStream stream = System.out;
	/**
	 * Log output goes to stream, which is System.out unless reassigned before this initializer
	 * runs.
	 */
	public static Logger LOGGER = Jurno.getStreamHandler(stream, new Jurno.TestRunLogFormatter());

	public static WmTestConnection getContext() {
		return builder.getContext();
	}

	public SessionController getSessionController() {
		return ctl;
	}

	public Runner getCurrentRunner() {
		return currentRunner;
	}

	protected List<Runner> getFinishedRunners() {
		return finishedRunners;
	}

	protected ProfilerSessionWriter getProfilerSessionWriter() {
		return writer;
	}

	public UTFSuiteCompositeRunner(Class<?> klass) throws InitializationError {
		this(klass, builder.load().buildRunners(klass));
		// The empty session is added only after the children are built, since the this(...) call
		// must come first in a constructor.
		ctl.addSession(SessionInfo.getEmptyInstance(null), true, null);
	}

	/**
	 * The builder parameter shadows the static builder field, so the children come from the
	 * caller's RunnerBuilder.
	 */
	protected UTFSuiteCompositeRunner(RunnerBuilder builder, Class<?> klass, Class<?>[] suiteClasses) throws InitializationError {
		this(klass, builder.runners(klass, suiteClasses));
	}

	protected UTFSuiteCompositeRunner(Class<?> testClass, List<Runner> runners) throws InitializationError {
		super(testClass);
		this.runners = Collections.unmodifiableList(runners);
		finishedRunners = new ArrayList<>();
	}

	private List<UTFSuiteRunnerListener> listeners = new ArrayList<UTFSuiteRunnerListener>();

	/**
	 * No duplicate check: a listener added twice receives every callback twice.
	 */
	public void registerListener(UTFSuiteRunnerListener subscriber) {
		listeners.add(subscriber);
	}

	/**
	 * A runner counts as first when no runner has finished yet, so it is the first child that
	 * runs even when a filter removed runners.get(0).
	 */
	private void fireSuiteStarted(Runner runner) {
		// Set before any callback runs, so listeners can read getCurrentRunner during
		// runnerStarted.
		this.currentRunner = runner;
		boolean isFirstRunner = false;
		if (finishedRunners.isEmpty()) {
			isFirstRunner = true;
		}
		// Each callback has its own try, so a throwing listener is only printed and neither skips
		// the remaining listeners nor stops the run.
		for (UTFSuiteRunnerListener listener : listeners) {
			try {
				listener.runnerStarted(runner);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (isFirstRunner) {
					listener.firstRunnerStarted(runner);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * lastRunnerEnded fires only for the last child that runs: every other child the filter kept
	 * has finished. The runner is recorded as finished and currentRunner cleared only after every
	 * listener has been told.
	 */
	private void fireSuiteEnded(Runner runner) {
		boolean isFinalRunner = false;
		// With three children, the third child's end is final because two runners have already
		// finished.
		if (finishedRunners.size() == getDescription().getChildren().size() - 1) {
			isFinalRunner = true;
		}
		for (UTFSuiteRunnerListener listener : listeners) {
			try {
				listener.runnerEnded(runner);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (isFinalRunner) {
					listener.lastRunnerEnded(runner);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Listeners therefore still see this runner as current and absent from getFinishedRunners
		// during lastRunnerEnded.
		finishedRunners.add(runner);
		this.currentRunner = null;
	}

	@Override
	protected List<Runner> getChildren() {
		return runners;
	}

	@Override
	protected Description describeChild(Runner child) {
		return child.getDescription();
	}

	@Override
	protected void runChild(Runner runner, final RunNotifier notifier) {
		// Registration must come before fireSuiteStarted and runner.run, so the workers get
		// firstRunnerStarted and every JUnit event of the first child.
		registerListeners(runner, notifier);
		fireSuiteStarted(runner);
		runner.run(notifier);
		fireSuiteEnded(runner);
	}

	// Listeners are registered only once, before the first runner is run.
	private void registerListeners(Runner runner, final RunNotifier notifier) {
		if (finishedRunners.isEmpty()) {
			registerWorker(runner, notifier, CompositeRunnerWorkers.mockServiceListener(ctl));
			registerWorker(runner, notifier, CompositeRunnerWorkers.generalPropUpdater(this));
			registerWorker(runner, notifier, CompositeRunnerWorkers.junitResultUpdater(this));
			registerWorker(runner, notifier, CompositeRunnerWorkers.coverageUpdater(this));
			registerWorker(runner, notifier, CompositeRunnerWorkers.publishResult(this));
			registerWorker(runner, notifier, CompositeRunnerWorkers.serverCleanupListener(this));
			registerWorker(runner, notifier, CompositeRunnerWorkers.tearDownActionListener(this));
		}
	}

	private void registerWorker(Runner runner, final RunNotifier notifier, Object listener) {
		// Every worker object must implement both RunListener and UTFSuiteRunnerListener,
		// otherwise one of these casts throws ClassCastException.
		notifier.addListener((RunListener) listener);
		registerListener((UTFSuiteRunnerListener) listener);
	}

	public static String getProperty(String property, String defaultValue) {
		// System properties take priority over the suite properties
		return System.getProperty(property, properties.getProperty(property, defaultValue));
	}

	/**
	 * Returns null when the property is set neither as a system property nor in the suite
	 * properties.
	 */
	public static String getProperty(String property) {
		return getProperty(property, null);
	}

}
