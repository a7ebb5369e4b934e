/*
 * Builds the JUnit runners for a composite test run. load reads the runner properties file named
 * by webMethods.test.runner.property.watcher into the system properties, expands reference:file:
 * entries in three keys, and writes all system properties back to that file. buildRunners then
 * takes the comma-separated suite locations, connects to the Integration Server, finds the test
 * suites under each project, and wraps each one in a JUnit38ClassRunnerL. Every suite shares the
 * one WmTestConnection held in context, and the runner list and project names are also handed to
 * RunnerTree.
 */
package com.zallador.utf.runner;

import com.zallador.utf.profiler.session.ProfilerMode;
import com.zallador.utf.profiler.session.SessionController;
import com.zallador.utf.profiler.session.UTFPassman;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.ps.test.SetupException;
import com.wm.ps.test.WmTestCase;
import com.wm.ps.test.WmTestConnection;
import com.wm.ps.test.WmTestSuite;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.model.TestData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import junit.framework.Test;
import junit.framework.TestResult;

import org.junit.runner.Runner;
import org.junit.runners.model.InitializationError;

public class CompositeSuiteBuilder {

	/**
	 * Splits one location entry into a project directory and a suite path, written as
	 * project;suite.
	 */
	public static final String SEPARATOR_SEMICOLON = ";";
	/**
	 * Marks a comma-separated entry whose real value lies in a properties file; the text after the
	 * prefix is that file's path.
	 */
	public static final String PREFIX_REFERENCE_FILE = "reference:file:";
	public static final String SEPARATOR_COMMA = ","; 
	/**
	 * Starts as a default-constructed connection and is replaced by establishServerconnection,
	 * which must run before any suite is built because each suite is given getContext().
	 */
	private WmTestConnection context = new WmTestConnection();
	private UTFPassman utfPassman;
	/**
	 * Passed to each suite's test listener and to the mock service listener of every test case.
	 */
	private SessionController ctl;
	public static final String externalClassPathLayout = "webMethods.test.setup.external.classpath.layout";
	public static final String testSuiteLocation = "webMethods.test.setup.location";

	public CompositeSuiteBuilder(SessionController ctl, UTFPassman utfPassman) {
		this.ctl = ctl;
		this.utfPassman = utfPassman;
	}

	/**
	 * Returns the value of webMethods.test.setup.location. When the property is unset, it first
	 * instantiates klass and then copies the SuiteLocation annotation value into the system
	 * property, so later calls read the same value. A class without the annotation fails with
	 * InitializationError.
	 */
	private String getWmTestSuites(Class<?> klass) throws InitializationError {

		if (UTFSuiteCompositeRunner.getProperty(testSuiteLocation, null) == null) {
			try {
				klass.getDeclaredConstructor().newInstance();
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				// A failure to instantiate klass is only printed, and the annotation lookup still
				// runs.
				e.printStackTrace();
			}
			UTFSuiteCompositeRunner.SuiteLocation annotation = klass.getAnnotation(UTFSuiteCompositeRunner.SuiteLocation.class);
			if (annotation == null) {
				System.err.printf(String.format("class '%s' does not have SuiteLocation annotation", klass.getName()));
				throw new InitializationError(String.format(
						"SuiteLocation must be defined through SuiteLocation annotation in class '%s' or '%s' system property ",
						klass.getName(), testSuiteLocation));
			} else {
				if (annotation.value() != null) {
					System.setProperty(testSuiteLocation, annotation.value());
				} else {
					System.err.printf(String.format("Runtime does not have SuiteLocation property", klass.getName()));
				}
			}
		}
		return UTFSuiteCompositeRunner.getProperty(testSuiteLocation, null);
	}

	public WmTestConnection getContext() {
		return context;
	}

	/**
	 * Order matters: the file must be loaded first because the basePath and the keys expanded next
	 * may come from it, and the store at the end writes the expanded values back to that same
	 * file.
	 */
	protected CompositeSuiteBuilder load() throws InitializationError {

		loadSystemProperties();

		expandFileReferenceProperties(testSuiteLocation);

		expandFileReferenceProperties("webMethods.test.scope.packages");

		expandFileReferenceProperties(externalClassPathLayout);

		// Stores every system property, not only those read from the file, and overwrites the
		// file; a failure here is printed and load still returns.
		try (final FileOutputStream fileOutputStream = new FileOutputStream(Paths.get(UTFSuiteCompositeRunner.getProperty("webMethods.test.runner.property.watcher")).toFile())) {
			System.getProperties().store(fileOutputStream, null);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return this;
	}

	/**
	 * Merges the file into System.getProperties, so its entries override same-named properties. A
	 * missing watcher property, an unreadable file or a load error each end in
	 * InitializationError.
	 */
	private void loadSystemProperties() throws InitializationError {
		String tempPropFileLocation = UTFSuiteCompositeRunner.getProperty("webMethods.test.runner.property.watcher");
		if (tempPropFileLocation == null) {
			throw new InitializationError(MessageFormat.format("Fatal error. Property {0} value is not set, no test properties file found.", "webMethods.test.runner.property.watcher"));
		}
		File tempPropFile = Paths.get(tempPropFileLocation).toFile();
		if (!(tempPropFile.exists() && tempPropFile.canRead())) {
			throw new InitializationError(MessageFormat.format("Fatal error. Invalid location is defined {0}. Required Test runner property load failed.", tempPropFileLocation));
		}
		// The file is removed when the JVM exits, after load has rewritten it.
		tempPropFile.deleteOnExit();
		Properties systemProp = System.getProperties();
		try (FileInputStream fileInputStream = new FileInputStream(tempPropFile)) {
			systemProp.load(fileInputStream);
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	/**
	 * Replaces each reference:file:path entry in propKey's comma-separated value with the value of
	 * the same key in that properties file. For example, with
	 * webMethods.test.scope.packages=a,reference:file:conf/s.properties and s.properties holding
	 * webMethods.test.scope.packages=b,c, the property becomes a,b,c. An unset or empty value is
	 * left alone.
	 */
	private void expandFileReferenceProperties(String propKey) {

		String basePath = UTFSuiteCompositeRunner.getProperty("webMethods.test.runner.basePath");

		boolean referredFileIsValid;

		String initialPropValue = UTFSuiteCompositeRunner.getProperty(propKey);

		if(initialPropValue == null || initialPropValue.isEmpty())
			return;
		
		String[] valueArr = initialPropValue.split(SEPARATOR_COMMA);
		for ( int i = 0; i < valueArr.length; i++ ) {
			if( valueArr[i].startsWith(PREFIX_REFERENCE_FILE)) {
				String actualPathDetails = valueArr[i].split(PREFIX_REFERENCE_FILE)[1];
				// The path is tried under basePath first and then as given, so a relative path
				// resolves against the base path before the working directory.
				File referredFile = Paths.get(basePath,actualPathDetails).toFile();
				referredFileIsValid = (referredFile.exists() && referredFile.isFile() && referredFile.canRead());
				if(!referredFileIsValid) {
					referredFile = Paths.get(actualPathDetails).toFile();
					referredFileIsValid = (referredFile.exists() && referredFile.isFile() && referredFile.canRead());
				}

				if(referredFileIsValid) {
					try (InputStream inputStream  = new FileInputStream(referredFile)){
						Properties refProperty  = new Properties();
						refProperty.load(inputStream);
						String refPropertyValue = refProperty.getProperty(propKey) ;
						// String.replace swaps every occurrence of the entry text, and the
						// property is updated after each entry, so later entries build on the
						// earlier result.
						initialPropValue = initialPropValue.replace(valueArr[i], refPropertyValue);
						System.setProperty(propKey, initialPropValue);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				else {
					// A file that cannot be used leaves the entry text unchanged in the property.
					System.err.println(MessageFormat.format("Invalid or non-existent file reference detected, {0}", valueArr[i]));
				}
			}
		}
	}
	/**
	 * Connects to the server before building suites, because each suite takes getContext(). Each
	 * comma-separated location is either project;suite, which is searched at project/suite, or a
	 * bare project directory, which is searched whole. A suite path that was already taken is
	 * reported and skipped, so each suite runs once. Returns null when the location string is
	 * empty or no runner was built.
	 */
	protected List<Runner> buildRunners(Class<?> klass) throws InitializationError {

		String dclLocations = getWmTestSuites(klass);

		establishServerconnection();

		List<Runner> runnerItems = new ArrayList<Runner>();
		List<String> projectNames = new ArrayList<String>();
		List<String> absoluteSuiteLocations = new ArrayList<String>();

		if (dclLocations.length() > 0) {
			String[] locations = dclLocations.split(SEPARATOR_COMMA);

			for (String location : locations) {
				Path suitePath;
				// Any exception for one location, including the InitializationError for a bad
				// project directory, is caught at the end of this try and printed, and then the
				// next location is tried.
				try {
					String[] proj_suite = location.split(SEPARATOR_SEMICOLON);

					HashSet<String> tsLookup = new HashSet<String>();
					String suiteLoc;
					List<File> files = new ArrayList<>();

					if (proj_suite.length == 2) {
						suitePath = Paths.get(proj_suite[0] + File.separator + proj_suite[1]);

						files.add(suitePath.toFile());

						// Fills tsLookup with the suite paths found; as a HashSet it drops repeats
						// within one location and iterates in no fixed order.
						WmTestSuiteUtils.searchTestSuitesInProject(tsLookup, files.toArray(), true);

						Iterator<String> tsSetIt = tsLookup.iterator();
						while (tsSetIt.hasNext()) {
							suiteLoc = tsSetIt.next();
							WmTestSuite wmTestSuite = null;
							try {

								wmTestSuite = buildWmTestSuite(runnerItems, proj_suite, suiteLoc);

							} catch (SetupException e) {
								e.printStackTrace();
							}

							// absoluteSuiteLocations catches a suite named by more than one
							// location entry; only its first occurrence gets a runner.
							if (absoluteSuiteLocations.contains(suiteLoc)) {
								System.err
										.format(UTFSuiteCompositeRunner.DUPLICATE_TEST_SUITE_SPECIFIED,
												suiteLoc, Paths.get(proj_suite[0]).toFile().getName())
										.println();
								continue;
							}
							absoluteSuiteLocations.add(suiteLoc);
							runnerItems.add(new JUnit38ClassRunnerL(wmTestSuite));
							// projectNames grows together with runnerItems, so index i of each
							// list belongs to the same suite.
							projectNames.add(proj_suite[0]);
						}
					}

					else if (proj_suite.length == 1) {

						Path projDirPath = Paths.get(proj_suite[0]);
						// A bare entry must name an existing directory.
						if (!projDirPath.toFile().isDirectory()) {
							String errormsg = MessageFormat.format("Project location ''{0}'' could not be parsed. ",
									proj_suite[0]);
							System.err.println(errormsg);
							throw new InitializationError(errormsg);

						}
						files.add(Paths.get(proj_suite[0]).toFile());

						WmTestSuiteUtils.searchTestSuitesInProject(tsLookup, files.toArray(), true);

						Iterator<String> tsSetIt = tsLookup.iterator();
						while (tsSetIt.hasNext()) {
							suiteLoc = tsSetIt.next();
							WmTestSuite wmTestSuite = null;
							try {

								wmTestSuite = buildWmTestSuite(runnerItems, proj_suite, suiteLoc);

							} catch (SetupException e) {
								e.printStackTrace();
							}

							if (absoluteSuiteLocations.contains(suiteLoc)) {
								System.err
										.format(UTFSuiteCompositeRunner.DUPLICATE_TEST_SUITE_SPECIFIED,
												suiteLoc, projDirPath.toFile().getName())
										.println();
								continue;
							}
							absoluteSuiteLocations.add(suiteLoc);
							runnerItems.add(new JUnit38ClassRunnerL(wmTestSuite));
							projectNames.add(proj_suite[0]);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (runnerItems.isEmpty()) {
				return null;
			}

			// RunnerTree receives these same list objects, not copies.
			RunnerTree.instance().setRunnerItems(runnerItems).setProjectNames(projectNames);

			return runnerItems;
		} else {
			return null;
		}

	}

	/**
	 * Builds a suite bound to the shared connection, whose setup file is suiteLoc and whose
	 * project directory is the first part of the location entry.
	 */
	private WmTestSuite buildWmTestSuite(List<Runner> runnerItems, String[] proj_suite, String suiteLoc)
			throws SetupException {
		return new WmTestSuite(getContext(), true) {

			@Override
			protected String getSetupFilename() {
				return suiteLoc;
			}

			@Override
			public Path getProjectDirectory() {
				return Paths.get(proj_suite[0]);
			}

			@Override
			public int getSequence() {
				// Read from runnerItems at each call, so it equals the number of runners in the
				// list at that moment; with two runners already added it returns 2.
				return runnerItems.size();
			}

			@Override
			public void runTest(Test test, TestResult result) {
				super.runTest(test, result);
			}

			@Override
			public void run(TestResult result) {
				// Adds a fresh listener on each run so that test events reach ctl.
				result.addListener(new UTFSuiteTestListener(ctl));
				super.run(result);
			}

			@Override
			public void addTest(Test test) {

				// Each test case gets a random uuid and a name built from the suite and case
				// sequences; a suite sequence of 2, a case sequence of 5 and the test name login
				// give 2.5 login. The name is set on both the case and its test data, and the case
				// reports mock events to ctl.
				if (test instanceof WmTestCase) {
					WmTestCase wmTestCase = (WmTestCase) test;
					wmTestCase.setUuid(UUID.randomUUID().toString());
					TestData testData = wmTestCase.getTestData();

					String uniqueName = MessageFormat.format("{0}.{1} {2}", getSequence(), wmTestCase.getSequence(),
							testData.getName());

					wmTestCase.setName(uniqueName);
					testData.setUniqueName(uniqueName);
					wmTestCase.registerMockServiceEvent(CompositeRunnerWorkers.mockServiceListener(ctl));
				}
				super.addTest(test);
			}

		};
	}

	/**
	 * Reads host, port, user and SSL flag with the defaults localhost, 5555, Administrator and
	 * false, connects, and then sets the profile mode. The new connection replaces the context
	 * field. Any throwable, including a failed connect, becomes InitializationError; a profile
	 * mode failure stops the run only when the server reports an unknown service.
	 */
	private WmTestConnection establishServerconnection() throws InitializationError {
		WmTestConnection context;
		try {
			String isHost = UTFSuiteCompositeRunner.getProperty("webMethods.integrationServer.name", "localhost");
			String isPort = UTFSuiteCompositeRunner.getProperty("webMethods.integrationServer.port", "5555");
			String isUname = UTFSuiteCompositeRunner.getProperty("webMethods.integrationServer.userid", "Administrator");
			boolean isSSL = Boolean
					.parseBoolean(UTFSuiteCompositeRunner.getProperty("webMethods.integrationServer.ssl", "false"));
			String isPswd = getDecryptedPassword(UTFPassman.USERKEY, isHost, isPort, isUname);
			context = this.context = new WmTestConnection(isHost, isPort, isUname, isPswd, isSSL, UTFSuiteCompositeRunner.getProperty("webMethods.test.setup.profile.mode",
					"none"));
			context.setUtfPassman(this.utfPassman);
			context.connect();
			try {
				context.configProfileMode(true, UTFSuiteCompositeRunner.getProperty("webMethods.test.setup.profile.mode", ProfilerMode.NONE.name()),
						("true").equals(UTFSuiteCompositeRunner.getProperty("webMethods.test.source.designer", "false")));
			} catch (final Exception e) {
				// An unknown service means the server cannot configure the profile mode
				if (e instanceof NSRuntimeException) {
					if ("com.wm.app.b2b.server.UnknownServiceException"
							.equals(((NSRuntimeException) e).se.getErrorType())) {
						throw new InitializationError(UTFSuiteCompositeRunner.FAILURE_SELECTED_ACTION_MAY_NOT_BE_SUPPORTED_BY_THE_SERVER);
					}
				}
				// Any other failure is printed and the run goes on.
				e.printStackTrace();
			}
		} catch (Throwable t) {
			throw new InitializationError(t);
		}

		return context;
	}

	/**
	 * Returns webMethods.integrationServer.password (default manage) unless
	 * webMethods.test.source.designer is true. In that case it asks the password manager at
	 * webMethods.designer.passman.location for the password stored under key, host, port and user,
	 * and falls back to the property value if that throws.
	 */
	private String getDecryptedPassword(String key, String host, String port, String userName) {
		String isPwd = UTFSuiteCompositeRunner.getProperty("webMethods.integrationServer.password", "manage");
		boolean designerInvokeSourceL = ("true")
				.equals(UTFSuiteCompositeRunner.getProperty("webMethods.test.source.designer", "false"));

		if (!designerInvokeSourceL) {
			return isPwd;
		}

		String scConfigRoot = UTFSuiteCompositeRunner.getProperty("webMethods.designer.passman.location", "");
		PasswordManager passwordManager;
		try {
			passwordManager = utfPassman.initPasswordManager(scConfigRoot, utfPassman.getFilename());
			return utfPassman.decrypt(passwordManager, key, host, port, userName);
		} catch (Exception e) {
			e.printStackTrace();
			return isPwd;
		}
	}
}
