/*
 * Collects the results of a composite test-suite run into one shared session object and publishes
 * them when the last suite runner ends. The static factories build listeners that receive JUnit
 * RunListener events plus the suite callbacks runnerStarted, runnerEnded, firstRunnerStarted and
 * lastRunnerEnded. They share state only through the SessionInfo returned by the session
 * controller's getActiveSession. During the run, mock creation and test starts are recorded there.
 * At the last runner end, JUnit counts, JVM details and, in COVERAGE profile mode, coverage data
 * are added, then written as report files or sent over a socket. Order matters at the end.
 * PublishResult reads the CoverageInfo that CoverageUpdater stores, and mock pruning should
 * precede CoverageUpdater's merge of mock usages. TearDownAction disconnects the context that the
 * other listeners invoke through, so it belongs last.
 */
package com.zallador.utf.runner;

import com.zallador.utf.profiler.session.ProfilerMode;
import com.zallador.utf.profiler.session.ProfilerSessionWriter;
import com.zallador.utf.profiler.session.SessionController;
import com.zallador.utf.profiler.session.SessionInfo;
import com.zallador.utf.profiler.session.SocketClient;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.model.MockData;
import com.wm.ps.test.model.ServiceData;
import com.wm.ps.test.model.TestData;
import com.wm.ps.test.model.TestSuiteData;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

import wm.bci.stats.IDataToken;
import wm.bci.stats.InstWrap;

public class CompositeRunnerWorkers {
	
	public static PublishResult publishResult(UTFSuiteCompositeRunner runner) {
		return new PublishResult(runner);
	}
	
	public static ServerCleanup serverCleanupListener(UTFSuiteCompositeRunner runner) {
		return new ServerCleanup(runner);
	}
	
	public static MockServiceListener mockServiceListener(SessionController ctl){
		return new MockServiceListener(ctl);
	}
	
	public static TearDownAction tearDownActionListener(UTFSuiteCompositeRunner runner){
		return new TearDownAction(runner);
	}
	
	public static GeneralPropUpdater generalPropUpdater(UTFSuiteCompositeRunner runner) {
		return new GeneralPropUpdater(runner);
	}
	
	public static JunitResultUpdater junitResultUpdater(UTFSuiteCompositeRunner runner) {
		return new JunitResultUpdater(runner);
	}
	
	public static CoverageUpdater coverageUpdater(UTFSuiteCompositeRunner runner) {
		return new CoverageUpdater(runner);
	}
	
	/**
	 * Supplies empty defaults for testRunFinished, runnerStarted, runnerEnded and
	 * firstRunnerStarted, so each subclass only has to implement lastRunnerEnded.
	 */
	private static abstract class AbstractUTFRunnerAction extends  RunListener implements UTFSuiteRunnerListener{
		
		public void testRunFinished(Result result) throws Exception {};
		
		public void runnerStarted(Runner junitrunner) throws Exception{};
		public void runnerEnded(Runner junitrunner) throws Exception{};
		public void firstRunnerStarted(Runner junitrunner) throws Exception{};
		
	}
	
	private static class MockServiceListener extends AbstractUTFRunnerAction implements IMockServiceListener{

		private SessionController ctl;
		public MockServiceListener(SessionController ctl)
		{
			this.ctl = ctl;
		}
		
		@Override
		public void notifyCreateMock(String testUUID, MockData mockData, TestData data) {
			SessionInfo session = (SessionInfo) ctl.getActiveSession();
			if(session.getServiceMockUsages() == null)
				session.setServiceMockUsages(new ArrayList<>());
			// The usage key pairs the test name with the tested service's folder:service full
			// name; the test UUID is stored so runtime mock events can later be matched to this
			// test.
			SessionInfo.ServiceMockUsage mock = new  SessionInfo.ServiceMockUsage(data.getName(), NSName.create(data.getServiceData().getServiceFolder(), data.getServiceData().getServiceName()).getFullName())
					.setUniqueName(data.getUniqueName())
					.setUniqueID(testUUID);
			SessionInfo.ServiceMockUsage existingMock = null;
			List<SessionInfo.ServiceMockUsage> serviceMockUsages = session.getServiceMockUsages();
			for (SessionInfo.ServiceMockUsage serviceMockUsage : serviceMockUsages) {
				if(mock.getUniqueName().equals(serviceMockUsage.getUniqueName()))
				{
					existingMock = serviceMockUsage;
					break;
				}
			}
			if(existingMock == null)
			{
				existingMock = mock;
				session.getServiceMockUsages().add(existingMock);
			}
			List<MockData> mockdataItems = existingMock.getMockdataItems();
			// Duplicate notifications for an equal MockData are ignored, which keeps the six lists
			// the same length.
			int indexOf = mockdataItems.indexOf(mockData);
			if(indexOf == -1){
				mockdataItems.add(mockData);
				existingMock.getMockedServices().add(NSName.create(mockData.getServiceFolder(), mockData.getServiceName()).getFullName());
				existingMock.getMockScopes().add(mockData.getScope());
				existingMock.getMockTypes().add(mockData.getMockType());
				existingMock.getMockLifetime().add(mockData.getLifetime());
				// mockServices gets the alternate service only for type "service" and an empty
				// string otherwise, so it stays aligned; e.g. a "service" mock with alternate c:d
				// followed by another type gives ["c:d", ""].
				if(mockData.getMockType().equals("service"))
					existingMock.getMockServices().add(mockData.getAlternateService());
				else
					existingMock.getMockServices().add("");
			}
			
		}

		@Override
		public void notifyDestroyMock(String testUUID, MockData mockData, TestData data) {
			
		}
		
		@Override
		public void lastRunnerEnded(Runner runner) throws Exception {
			String profileMode = UTFSuiteCompositeRunner.getProperty(
					"webMethods.test.setup.profile.mode",
					ProfilerMode.NONE.name());
			if(!ProfilerMode.COVERAGE.name().equalsIgnoreCase(profileMode)) return;
			List<SessionInfo.ServiceMockUsage> serviceMockUsages = ((SessionInfo)ctl.getActiveSession()).getServiceMockUsages();
			IData mockEventData = UTFSuiteCompositeRunner.getContext().invoke(
					NSName.create("wm.bci.redefine:queryServiceMockEvents"),
					IDataFactory.create());
			
			Object serviceMocks = IDataUtil.get(mockEventData.getCursor(),IDataToken.ServiceMocks.name());
			// If the ServiceMocks value is not an Object[], nothing is pruned and the recorded
			// usages stay as they are.
			if(serviceMocks instanceof Object[]){
				Object[] serviceMockInfo = (Object[])serviceMocks;
				// drop service mocks that have no matching runtime mock event
				List<SessionInfo.ServiceMockUsage> actualServiceMockUsage = Optional.ofNullable(serviceMockUsages).orElse(new ArrayList<>()).stream().filter(e->{
					List <Integer> toDelete = new ArrayList<>();
					List<String> mockTypes = e.getMockTypes();
					for (int i = 0; i < mockTypes.size(); i++) {
						// Only "service" mocks are checked; other mock types are always kept.
						if("service".equals(mockTypes.get(i))) {
							final int countOfServiceMockEvents = serviceMockInfo.length;
							// With no runtime events at all, every "service" entry of the usage is
							// deleted.
							if(countOfServiceMockEvents == 0){
								toDelete.add(i);
							}else{
								boolean runtimeRecordFound = false;
								for (int j = 0; j < countOfServiceMockEvents; j++) {
									if(serviceMockInfo[j] instanceof String[]){
										String[] serviceMockEvent = (String[])serviceMockInfo[j];
										// Each event is a String[] of test UUID, mocked service
										// and alternate service; e.g. entry i with UUID u1, mocked
										// a:b and alternate c:d survives only if some event is
										// {"u1","a:b","c:d"}. Elements that are not String[] are
										// skipped.
										if(e.getUniqueID().equals(serviceMockEvent[0]) && e.getMockedServices().get(i).equals(serviceMockEvent[1]) && e.getMockServices().get(i).equals(serviceMockEvent[2]))
											runtimeRecordFound = true;
									}
								}
								if(!runtimeRecordFound)
									toDelete.add(i);
							}
						}
					}
					// remove from the highest index down so earlier removals do not shift later ones
					Collections.reverse(toDelete);
					toDelete.stream().forEach(index->{
						// intValue selects List.remove(int); passing the Integer would call
						// remove(Object) and delete by value instead of by position. The same
						// index goes from all six lists so they stay aligned.
						e.getMockdataItems().remove(index.intValue());
						e.getMockedServices().remove(index.intValue());
						e.getMockLifetime().remove(index.intValue());
						e.getMockScopes().remove(index.intValue());
						e.getMockServices().remove(index.intValue());
						e.getMockTypes().remove(index.intValue());
					});
					return true;
				}).collect(Collectors.toList());
				((SessionInfo)ctl.getActiveSession()).setServiceMockUsages(actualServiceMockUsage);
			}
			
		}
	}
	
	private static class ServerCleanup extends AbstractUTFRunnerAction{

		private UTFSuiteCompositeRunner runner;
		public ServerCleanup(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}
		@Override
		public void lastRunnerEnded(Runner junitrunner) throws Exception{
			String profileMode = UTFSuiteCompositeRunner.getProperty(
					"webMethods.test.setup.profile.mode", ProfilerMode.NONE.name());
			try {
				if (ProfilerMode.COVERAGE.name().equalsIgnoreCase(profileMode)) {
					UTFSuiteCompositeRunner.getContext().configProfileMode(false, profileMode,true);
					UTFSuiteCompositeRunner.getContext().invoke(
							NSName.create("wm.bci.redefine:clear"),
							IDataFactory.create());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static class TearDownAction extends AbstractUTFRunnerAction{

		private UTFSuiteCompositeRunner runner;
		public TearDownAction(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}
		
		@Override
		public void lastRunnerEnded(Runner junitrunner) throws Exception{
			try {
				// Failures are printed and not rethrown, so an unreachable server does not abort
				// the end of the run.
				UTFSuiteCompositeRunner.getContext().disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private static class GeneralPropUpdater extends AbstractUTFRunnerAction{
		
		private UTFSuiteCompositeRunner runner;
		public GeneralPropUpdater(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}
		
		@Override
		public void lastRunnerEnded(Runner junitrunner) throws Exception{
			try {
				SessionInfo activeSession = (SessionInfo)runner.getSessionController().getActiveSession();
				// The chained setters return the session, so pid, properties and JVM arguments are
				// recorded in one expression.
				activeSession.setPid().setProperties().setJvmArguments();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	
	private static class JunitResultUpdater extends RunListener implements UTFSuiteRunnerListener {

		private UTFSuiteCompositeRunner runner;

		public JunitResultUpdater(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}

		@Override
		public void testRunFinished(Result result) throws Exception {
			try {
				SessionInfo activeSession = (SessionInfo) runner
						.getSessionController().getActiveSession();
				SessionInfo.TestResult testResult = new SessionInfo.TestResult().setfCount(result.getRunCount()).setfFCount(result.getFailureCount()).setfIgnoreCount(result.getIgnoreCount()).setfStartTime(0L).setWasSuccessful(result.wasSuccessful()).setfRunTime(result.getRunTime());
				List<Failure> failures = result.getFailures();
				for(Failure failure : failures)
				{
					SessionInfo.TestResult.TestFailure testFailure = new SessionInfo.TestResult.TestFailure().setLocalizedMessage(failure.getException().getLocalizedMessage()).setMessage(failure.getMessage()).setTrace(failure.getTrace()).setTestHeader(failure.getTestHeader()).setStackTrace(failure.getException().getStackTrace());
					testResult.getfFailures().add(testFailure);
				}
				activeSession.setTestResult(testResult);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void runnerStarted(Runner junitrunner) throws Exception {

		}

		@Override
		public void runnerEnded(Runner junitrunner) throws Exception {

		}

		@Override
		public void firstRunnerStarted(Runner junitrunner) throws Exception {

		}

		@Override
		public void lastRunnerEnded(Runner junitrunner) throws Exception {

		}

	}
	
	
	private static class CoverageUpdater extends RunListener implements UTFSuiteRunnerListener {

		private UTFSuiteCompositeRunner runner;

		public CoverageUpdater(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}

		private IData fetchCoverageDataFromContext(final IData querySubject,
				final String querySubjectString, final String elementStruct,
				final String packageFilter) {
			final IDataCursor cursor = querySubject.getCursor();
			IDataUtil.put(cursor, "querySubject", querySubjectString);
			IDataUtil.put(cursor, "elementStruct", elementStruct);
			IDataUtil.put(cursor, "packageFilter", packageFilter.split(
					"\\s*,\\s*"));
			try {
				return UTFSuiteCompositeRunner.getContext().fetchCoverageData(
						UTFSuiteCompositeRunner.getProperty(
								"webMethods.test.setup.profile.mode", InstWrap
								.ename(ProfilerMode.NONE)), querySubject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				cursor.destroy();
			}
			return null;
		}

		@Override
		public void testRunFinished(Result result) throws Exception {

		}

		@Override
		public void runnerStarted(Runner junitrunner) throws Exception {

		}

		@Override
		public void runnerEnded(Runner junitrunner) throws Exception {

		}

		@Override
		public void firstRunnerStarted(Runner junitrunner) throws Exception {

		}

		@Override
		public void lastRunnerEnded(Runner junitrunner) throws Exception{
			String profileMode = UTFSuiteCompositeRunner.getProperty(
					"webMethods.test.setup.profile.mode", ProfilerMode.NONE.name());
			if(!ProfilerMode.COVERAGE.name().equalsIgnoreCase(profileMode)) return;
			SessionInfo.CoverageInfo coverageInfo = new SessionInfo.CoverageInfo();
			SessionInfo sessionInfo = (SessionInfo) runner
					.getSessionController().getActiveSession();
			sessionInfo.setCoverageInfo(coverageInfo);
			try {
				IData packageCoverageQueryData = IDataFactory.create();
				// The include-service-level flag goes into the query as a Boolean;
				// servicesCoverageData reads the same property to decide whether to split out
				// service stats.
				IDataUtil.put(packageCoverageQueryData.getCursor(), IDataToken.includeServiceLevelReport.name() ,Boolean.parseBoolean(UTFSuiteCompositeRunner.getProperty("webMethods.test.profile.result.includeServiceLevelReport", "false")));
				// Asks for package coverage cascaded by namespace, limited to the packages named
				// in the scope property.
				IData elementInstructionCoverageNSCascaded = fetchCoverageDataFromContext(packageCoverageQueryData, "packageCoverageInfo", "cascadedByNamespace", UTFSuiteCompositeRunner.getProperty(
						"webMethods.test.scope.packages",
						InstWrap.ename(ProfilerMode.NONE)));
				
				
				IData packageServiceCoverageData = IDataFactory.create();
				
				servicesCoverageData(elementInstructionCoverageNSCascaded, packageServiceCoverageData);
				
				coverageInfo.setElementInstructionCoverageNSCascaded(elementInstructionCoverageNSCascaded);
				coverageInfo.setPackageServiceCoverageData(packageServiceCoverageData);
				// The execution path report is built only when its property is "true";
				// PublishResult checks the same property to avoid building the HTML layout twice.
				if(Boolean.parseBoolean(UTFSuiteCompositeRunner.getProperty("webMethods.test.profile.result.includeExecutionModelReport", "false")))
					fetchExecutionPathInfo();
				sessionInfo.mergeMockUsagesWithCoverage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void servicesCoverageData(IData elementInstructionCoverageNSCascaded, IData packageServiceCoverageData) {
			// Moves the ServiceStats block out of the cascaded coverage data into a separate IData
			// under Stats, together with a copy of the package filter, so the service stats end up
			// only in the new IData. PublishResult writes the package-services file only when it
			// finds a Stats entry there.
			if(Boolean.parseBoolean(UTFSuiteCompositeRunner.getProperty("webMethods.test.profile.result.includeServiceLevelReport", "false"))){
				IDataUtil.put(packageServiceCoverageData.getCursor(), InstWrap.ename(IDataToken.packageFilter), 
						IDataUtil.getStringArray(elementInstructionCoverageNSCascaded.getCursor(),InstWrap.ename(IDataToken.packageFilter) )
						);
				IDataUtil.put(packageServiceCoverageData.getCursor(), InstWrap.ename(IDataToken.Stats), 
						IDataUtil.getIData(elementInstructionCoverageNSCascaded.getCursor(),InstWrap.ename(IDataToken.ServiceStats) )
						);
				IDataUtil.remove(elementInstructionCoverageNSCascaded.getCursor(),InstWrap.ename(IDataToken.ServiceStats));
			}
		}

		private void fetchExecutionPathInfo() {
			try {
				// The designer flag is on only for the exact string "true", because String.equals
				// is case-sensitive.
				boolean designerInvokeSourceL = Boolean.TRUE.toString().equals(UTFSuiteCompositeRunner.getProperty(
						"webMethods.test.source.designer",
						Boolean.FALSE.toString()));
				final SessionInfo activeSession = (SessionInfo) runner
						.getSessionController().getActiveSession();
				final ProfilerSessionWriter sessionWriter = runner
						.getProfilerSessionWriter();
				
				// The base directory comes from a JVM system property, not from getProperty, and
				// defaults to the working directory. Non-designer runs write under the coverage
				// and data subdirectories.
				String resultDirectory = System.getProperty("webMethods.test.profile.result.location", System.getProperty("user.dir"));
				if(!designerInvokeSourceL)
					resultDirectory = resultDirectory + File.separator + ProfilerSessionWriter.DIR_WMCODECOVERAGE + File.separator + ProfilerSessionWriter.DIR__DATA;
				// Execution paths are persisted only if the report layout could be created.
				if (sessionWriter.createHtmlReportLayout(resultDirectory, !designerInvokeSourceL))
					sessionWriter.splitpersistExecutionPath(activeSession, designerInvokeSourceL, resultDirectory);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
	private static class PublishResult extends RunListener implements UTFSuiteRunnerListener {

		private UTFSuiteCompositeRunner runner;

		public PublishResult(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}

		@Override
		public void testRunStarted(Description description) throws Exception {

		}

		@Override
		public void testRunFinished(Result result) throws Exception {

		}

		@Override
		public void testFinished(Description description) throws Exception {
			UTFSuiteCompositeRunner.LOGGER.info("Test Finished: " + description.getMethodName());
			
		}

		@Override
		public void testStarted(Description description) throws Exception {
			UTFSuiteCompositeRunner.LOGGER.info("Test Started: " + description.getMethodName());
			SessionInfo activeSession = (SessionInfo) runner
					.getSessionController().getActiveSession();
			Runner currentRunner = runner.getCurrentRunner();
			Description suiteDesc = currentRunner.getDescription();
			String suiteLocation = WmTestSuiteUtils
					.getSuiteLocationFromDescription(suiteDesc);
			String testSuiteId = suiteLocation;
			TestSuiteData testSuiteData = null;
			testSuiteData = new TestSuiteData(testSuiteId);
			if (activeSession.getTestDescriptions() == null) {
				activeSession.setTestDescriptions(new ArrayList<>());
			}
			if (testSuiteData != null) {
				testSuiteId = testSuiteData.getSuiteName() == null?testSuiteId:testSuiteData.getSuiteName()+"->"+testSuiteId;
				SessionInfo.TestDescription testDescription = new SessionInfo.TestDescription(
						testSuiteId);
				if (!activeSession.getTestDescriptions().contains(
						testDescription))
					activeSession.getTestDescriptions().add(testDescription);

			}
			List<SessionInfo.TestDescription> testDescriptions = activeSession
					.getTestDescriptions();
			for (SessionInfo.TestDescription testDescription : testDescriptions) {
				// Only the description of this suite's own ID takes the test case.
				if (testDescription.getTestSuiteId().equals(testSuiteId)) {
					if (testDescription.testCaseId == null) {
						testDescription.setTestCaseId(new ArrayList<>());
						testDescription.setTestCaseUuids(new ArrayList<>());
						testDescription.setTestMetadata(new ArrayList<>());
					}
					if (testDescription.testCaseService == null) {
						testDescription.setTestCaseService(new ArrayList<>());
					}
					// Each test start appends one entry to testCaseId, testMetadata and
					// testCaseUuids, so these three lists stay index-aligned; testCaseService
					// grows only when a matching test is found below.
					testDescription.testCaseId.add(description.getMethodName());
					testDescription.testMetadata.add(new ArrayList<>());
					// The fUniqueId field is read reflectively; if the helper returns an
					// Exception, it is printed and an empty string is stored as the UUID.
					Object uuid = WmTestSuiteUtils.getFieldValue(
							description,null,"fUniqueId");
					if(uuid instanceof Exception) {
						((Exception) uuid).printStackTrace();
					}
					testDescription.testCaseUuids
							.add(uuid instanceof String?(String)uuid:"");
					if (testSuiteData != null) {
						ArrayList<TestData> tests = testSuiteData.getTests();
						for (TestData testData : tests) {
							// Rebuilds the method name a test is expected to carry: description
							// index, test index, test name. E.g. description 0, test 2 named
							// checkTotal gives "0.2 checkTotal". MessageFormat groups large
							// numbers by locale, so index 1000 prints as "1,000" in an English
							// locale.
							String testUniqueName = MessageFormat.format(
									"{0}.{1} {2}",
									testDescriptions.indexOf(testDescription),
									tests.indexOf(testData), testData.getName());
							if (description.getMethodName().equals(
									testUniqueName)) {
								ServiceData serviceData = testData
										.getServiceData();
								// Records folder:service of the first matching test, then stops
								// searching.
								testDescription.testCaseService
										.add(serviceData.getServiceFolder()
												+ ":"
												+ serviceData.getServiceName());
								break;
							}
						}
					}
				}
			}
			
		}

		@Override
		public void testFailure(Failure failure) throws Exception {

		}

		@Override
		public void testAssumptionFailure(Failure failure) {

		}

		@Override
		public void testIgnored(Description description) throws Exception {

		}

		@Override
		public void runnerStarted(Runner junitrunner) throws Exception {
			// Logs the description of the composite runner's current runner, not of the argument.
			UTFSuiteCompositeRunner.LOGGER.info("Suite Started : "
					+ runner.getCurrentRunner().getDescription());
		}

		@Override
		public void runnerEnded(Runner junitrunner) throws Exception {
			UTFSuiteCompositeRunner.LOGGER.info("Suite Ended : "
					+ runner.getCurrentRunner().getDescription());

		}

		@Override
		public void firstRunnerStarted(Runner junitrunner) throws Exception {

		}

		@Override
		public void lastRunnerEnded(Runner junitrunner) throws Exception{
			// Designer runs in COVERAGE mode send the whole session over the socket client; other
			// COVERAGE runs write report files; outside COVERAGE mode nothing is published.
			boolean designerInvokeSourceL = Boolean.TRUE
					.toString()
					.equals(UTFSuiteCompositeRunner.getProperty(
							"webMethods.test.source.designer", Boolean.FALSE.toString()));
			boolean coverageProfileMode = ProfilerMode.COVERAGE.name()
					.equalsIgnoreCase(
							UTFSuiteCompositeRunner.getProperty(
									"webMethods.test.setup.profile.mode", InstWrap
											.ename(ProfilerMode.NONE)));
			SessionInfo activeSession = (SessionInfo) runner
					.getSessionController().getActiveSession();
			if (designerInvokeSourceL && coverageProfileMode) {
				try {
					SocketClient.client().communicate(activeSession);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (!designerInvokeSourceL
					&& coverageProfileMode) {
				SessionInfo.CoverageInfo coverageInfo = activeSession.getCoverageInfo();
				IData elementInstructionCoverageNSCascaded =  coverageInfo.getElementInstructionCoverageNSCascaded();
				IData packageServiceCoverageData =  coverageInfo.getPackageServiceCoverageData();
				// The services file is written only if CoverageUpdater stored service stats under
				// Stats.
				boolean servicesReportGenerated = IDataUtil.get(packageServiceCoverageData.getCursor(), IDataToken.Stats.name())!=null;
				ProfilerSessionWriter sessionWriter = runner
						.getProfilerSessionWriter();
				String resultDirectory = System.getProperty("webMethods.test.profile.result.location", System.getProperty("user.dir"));
				resultDirectory = resultDirectory + File.separator + ProfilerSessionWriter.DIR_WMCODECOVERAGE + File.separator + ProfilerSessionWriter.DIR__DATA;
				// When the execution model report was requested, CoverageUpdater has already
				// created the HTML layout, so it is created here only otherwise.
				if(!Boolean.parseBoolean(UTFSuiteCompositeRunner.getProperty("webMethods.test.profile.result.includeExecutionModelReport", "false")))
					sessionWriter.createHtmlReportLayout(resultDirectory, true);
				// Writes the mock usages, already pruned and merged with coverage, as the
				// mocked-services JSON file in the data directory.
				sessionWriter.writeStreamsToJSONFile(activeSession.getServiceMockUsagesInIData(), resultDirectory+File.separator +ProfilerSessionWriter.REPORTFILE_MOCKED_SERVICES
						+ProfilerSessionWriter.FILEEXTENSION_JSON);
				if(servicesReportGenerated)
					sessionWriter.writeStreamsToJSONFile(packageServiceCoverageData, resultDirectory+File.separator +ProfilerSessionWriter.REPORTFILE_COVERAGE_PACKAGE_SERVICES
							+ProfilerSessionWriter.FILEEXTENSION_JSON);
				sessionWriter.splitpersistPackageCoverage(
						elementInstructionCoverageNSCascaded, resultDirectory);
				
				// Persists the per-suite test descriptions built in testStarted next to the
				// coverage files.
				sessionWriter.persistTestDetails(activeSession.getTestDescriptions(), resultDirectory);

			}
		}

	}

}
