package com.zallador.utf.profiler.session;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ps.test.model.MockData;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import wm.bci.stats.ExecPathItem;
import wm.bci.stats.IDataToken;
import wm.bci.stats.InstWrap;
import wm.bci.stats.Instruction;

/**
 * What one run records for the profiler: the suites and test cases with their results, the mocks
 * they set up, the coverage fetched from the integration server and details of this JVM. In IDE
 * mode the whole object is sent to the IDE, so every field is serializable.
 */
public abstract class SessionInfo implements IProfilerSessionInfo, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Supplied by the caller and may be shared with other objects. getEmptyInstance starts it at
	 * 0.
	 */
	private final AtomicInteger state;
	/**
	 * One description per suite, in the order the suites started; null until the first test
	 * starts.
	 */
	public List<TestDescription> testDescriptions;
	/**
	 * Null until the first mock is reported.
	 */
	private List<ServiceMockUsage> serviceMockUsages;
	private long pid;
	private Map<String, String> properties;
	private List<String> jvmArguments;
	private TestResult testResult;
	private CoverageInfo coverageInfo;

	public SessionInfo(AtomicInteger state) {
		this.state = state;
	}

	/**
	 * Returns a session with an empty description and scope for the given launch.
	 */
	public static SessionInfo getEmptyInstance(LaunchDetails launch) {
		return new SessionInfoExtn(new AtomicInteger(), "", new HashSet<>(), launch);
	}

	public List<TestDescription> getTestDescriptions() {
		return this.testDescriptions;
	}

	public void setTestDescriptions(List<TestDescription> testDescriptions) {
		this.testDescriptions = testDescriptions;
	}

	public List<ServiceMockUsage> getServiceMockUsages() {
		return this.serviceMockUsages;
	}

	public void setServiceMockUsages(List<ServiceMockUsage> serviceMockUsages) {
		this.serviceMockUsages = serviceMockUsages;
	}

	/**
	 * Returns the mock usages under the key ServiceMocks, one IData per usage; the array is empty
	 * when no mock was reported.
	 */
	public IData getServiceMockUsagesInIData() {
		// A null list counts as empty, so ServiceMocks always holds an array, never null.
		List<ServiceMockUsage> usages = this.serviceMockUsages == null ? new ArrayList<>() : this.serviceMockUsages;
		IData[] mocks = new IData[usages.size()];
		for (int i = 0; i < mocks.length; i++) {
			ServiceMockUsage usage = usages.get(i);
			// Each list becomes a String[]. A null list becomes a null value, not an empty array.
			mocks[i] = IDataFactory.create(new Object[][] {
				{ "testName", usage.testName },
				{ "service", usage.service },
				{ "uniqueName", usage.uniqueName },
				{ "uniqueID", usage.uniqueID },
				{ "mockedServices", toArray(usage.mockedServices) },
				{ "mockScopes", toArray(usage.mockScopes) },
				{ "mockTypes", toArray(usage.mockTypes) },
				{ "mockLifetime", toArray(usage.mockLifetime) },
				{ "mockServices", toArray(usage.mockServices) } });
		}
		return IDataFactory.create(new Object[][] { { InstWrap.ename(IDataToken.ServiceMocks), mocks } });
	}

	/**
	 * Records the process ID of this JVM.
	 */
	public SessionInfo setPid() {
		// RuntimeMXBean.getPid needs Java 10 or later.
		this.pid = ManagementFactory.getRuntimeMXBean().getPid();
		return this;
	}

	/**
	 * Records the system properties of this JVM.
	 */
	public SessionInfo setProperties() {
		// Copied into a HashMap so the field holds a Serializable snapshot that later property
		// changes do not alter.
		this.properties = new HashMap<>(ManagementFactory.getRuntimeMXBean().getSystemProperties());
		return this;
	}

	/**
	 * Records the arguments this JVM was started with.
	 */
	public SessionInfo setJvmArguments() {
		// Copied for the same reason: a serializable list fixed at the time of the call.
		this.jvmArguments = new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
		return this;
	}

	public void setTestResult(TestResult testResult) {
		this.testResult = testResult;
	}

	public CoverageInfo getCoverageInfo() {
		return this.coverageInfo;
	}

	public void setCoverageInfo(CoverageInfo coverageInfo) {
		this.coverageInfo = coverageInfo;
	}

	/**
	 * Sets mockType on each instruction of the cascaded coverage tree whose NSName is a service
	 * mocked in this session, and stores the rewritten tree back under Stats. When a service was
	 * mocked more than once, the first mock's type is used. Does nothing when there is no
	 * coverage tree.
	 */
	public void mergeMockUsagesWithCoverage() {
		// With no coverage tree, or no Stats under it, nothing is changed.
		if (this.coverageInfo == null || this.coverageInfo.elementInstructionCoverageNSCascaded == null) return;
		IDataCursor cursor = this.coverageInfo.elementInstructionCoverageNSCascaded.getCursor();
		IData stats = IDataUtil.getIData(cursor, InstWrap.ename(IDataToken.Stats));
		if (stats == null) return;
		// putIfAbsent keeps the first mock's type for a service mocked more than once.
		Map<String, String> mockTypes = new HashMap<>();
		if (this.serviceMockUsages != null) {
			for (ServiceMockUsage usage : this.serviceMockUsages) {
				// Relies on the parallel lists: mockTypes must have an entry for every index of
				// mockedServices, or get(i) throws.
				for (int i = 0; i < usage.mockedServices.size(); i++) {
					mockTypes.putIfAbsent(usage.mockedServices.get(i), usage.mockTypes.get(i));
				}
			}
		}
		// The tree is rebuilt from Stats, marked, and written back under the same key, replacing
		// the old value in the coverage IData.
		ExecPathItem<Instruction> root = new ExecPathItem<>();
		root.setTypeArgumentClass(Instruction.class);
		root.setIData(stats);
		markMocks(root, mockTypes);
		IDataUtil.put(cursor, InstWrap.ename(IDataToken.Stats), root.getIData());
		cursor.destroy();
	}

	private static void markMocks(ExecPathItem<Instruction> item, Map<String, String> mockTypes) {
		// Instructions whose NSName was not mocked, including a null NSName, keep their mockType.
		String mockType = mockTypes.get(item.element.NSName);
		if (mockType != null) item.element.mockType = mockType;
		// Recursion depth equals the depth of the coverage tree.
		for (ExecPathItem<Instruction> child : item.sub_instructions) {
			markMocks(child, mockTypes);
		}
	}

	private static String[] toArray(List<String> list) {
		// Null stays null rather than becoming an empty array.
		return list == null ? null : list.toArray(new String[0]);
	}

	/**
	 * The mocks one test set up. The six lists run in parallel: entry i of each describes the
	 * same mock.
	 */
	public static class ServiceMockUsage implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String testName;
		private final String service;
		private String uniqueName;
		private String uniqueID;
		private final List<MockData> mockdataItems = new ArrayList<>();
		private final List<String> mockedServices = new ArrayList<>();
		private final List<String> mockScopes = new ArrayList<>();
		private final List<String> mockTypes = new ArrayList<>();
		private final List<String> mockLifetime = new ArrayList<>();
		/**
		 * The lists are final and filled through the getters, which return the live lists. Adding
		 * to one list without the others breaks the parallel order.
		 */
		private final List<String> mockServices = new ArrayList<>();

		/**
		 * Takes the test's name and the full name of the service it tests.
		 */
		public ServiceMockUsage(String testName, String service) {
			this.testName = testName;
			this.service = service;
		}

		public ServiceMockUsage setUniqueName(String uniqueName) {
			this.uniqueName = uniqueName;
			return this;
		}

		public String getUniqueName() {
			return this.uniqueName;
		}

		/**
		 * Sets the UUID of the test.
		 */
		public ServiceMockUsage setUniqueID(String uniqueID) {
			this.uniqueID = uniqueID;
			return this;
		}

		public String getUniqueID() {
			return this.uniqueID;
		}

		public List<MockData> getMockdataItems() {
			return this.mockdataItems;
		}

		/**
		 * Returns the full names of the services that were mocked.
		 */
		public List<String> getMockedServices() {
			return this.mockedServices;
		}

		public List<String> getMockScopes() {
			return this.mockScopes;
		}

		public List<String> getMockTypes() {
			return this.mockTypes;
		}

		public List<String> getMockLifetime() {
			return this.mockLifetime;
		}

		/**
		 * Returns the alternate service of each service mock, and an empty string for other mocks.
		 */
		public List<String> getMockServices() {
			return this.mockServices;
		}
	}

	/**
	 * The JUnit result of the whole run.
	 */
	public static class TestResult implements Serializable {
		private static final long serialVersionUID = 1L;

		private int fCount;
		private int fFCount;
		private int fIgnoreCount;
		private long fStartTime;
		private boolean wasSuccessful;
		private long fRunTime;
		/**
		 * Filled through getfFailures, which returns the live list.
		 */
		private final List<TestFailure> fFailures = new ArrayList<>();

		public TestResult setfCount(int fCount) {
			this.fCount = fCount;
			return this;
		}

		public TestResult setfFCount(int fFCount) {
			this.fFCount = fFCount;
			return this;
		}

		public TestResult setfIgnoreCount(int fIgnoreCount) {
			this.fIgnoreCount = fIgnoreCount;
			return this;
		}

		public TestResult setfStartTime(long fStartTime) {
			this.fStartTime = fStartTime;
			return this;
		}

		public TestResult setWasSuccessful(boolean wasSuccessful) {
			this.wasSuccessful = wasSuccessful;
			return this;
		}

		public TestResult setfRunTime(long fRunTime) {
			this.fRunTime = fRunTime;
			return this;
		}

		public List<TestFailure> getfFailures() {
			return this.fFailures;
		}

		/**
		 * One failure of the run.
		 */
		public static class TestFailure implements Serializable {
			private static final long serialVersionUID = 1L;

			private String localizedMessage;
			private String message;
			private String trace;
			private String testHeader;
			private StackTraceElement[] stackTrace;

			public TestFailure setLocalizedMessage(String localizedMessage) {
				this.localizedMessage = localizedMessage;
				return this;
			}

			public TestFailure setMessage(String message) {
				this.message = message;
				return this;
			}

			public TestFailure setTrace(String trace) {
				this.trace = trace;
				return this;
			}

			public TestFailure setTestHeader(String testHeader) {
				this.testHeader = testHeader;
				return this;
			}

			public TestFailure setStackTrace(StackTraceElement[] stackTrace) {
				this.stackTrace = stackTrace;
				return this;
			}
		}
	}

	/**
	 * One suite and its test cases. The test case lists run in parallel: entry i of each describes
	 * the same test case. Two descriptions are equal when their suite IDs are.
	 */
	public static class TestDescription implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Public and mutable, but equals and hashCode read it. Do not change it while the
		 * description is in a hash-based set or map.
		 */
		public String testSuiteId;
		public List<String> testCaseId;
		public List<String> testCaseUuids;
		public List<String> testCaseService;
		/**
		 * For each test case: child count, visited child count, flow type and service type of its
		 * execution model.
		 */
		public List<List<String>> testMetadata;
		private final List<TestResultDetails> testResults = new ArrayList<>();

		public TestDescription(String testSuiteId) {
			this.testSuiteId = testSuiteId;
		}

		public String getTestSuiteId() {
			return this.testSuiteId;
		}

		public void setTestCaseId(List<String> testCaseId) {
			this.testCaseId = testCaseId;
		}

		public void setTestCaseUuids(List<String> testCaseUuids) {
			this.testCaseUuids = testCaseUuids;
		}

		public void setTestCaseService(List<String> testCaseService) {
			this.testCaseService = testCaseService;
		}

		public List<List<String>> getTestMetadata() {
			return this.testMetadata;
		}

		public void setTestMetadata(List<List<String>> testMetadata) {
			this.testMetadata = testMetadata;
		}

		public List<TestResultDetails> getTestResults() {
			return this.testResults;
		}

		/**
		 * Returns the suite ID, the test case lists and the results; each result gives its
		 * status name, its duration and, for a failed test, the error messages.
		 */
		public IData getIData() {
			// metadata stays null when testMetadata is null. Each row becomes a String[].
			String[][] metadata = null;
			if (this.testMetadata != null) {
				metadata = new String[this.testMetadata.size()][];
				for (int i = 0; i < metadata.length; i++) {
					metadata[i] = toArray(this.testMetadata.get(i));
				}
			}
			IData[] results = new IData[this.testResults.size()];
			for (int i = 0; i < results.length; i++) {
				TestResultDetails result = this.testResults.get(i);
				results[i] = IDataFactory.create(new Object[][] {
					{ "status", result.status == null ? null : InstWrap.ename(result.status) },
					{ "testDuration", result.testDuration } });
				// The error keys are only added for results that carry failure details.
				if (result.failureDetails != null) {
					IDataCursor cursor = results[i].getCursor();
					IDataUtil.put(cursor, "errorMessage", result.failureDetails.errorMessage);
					IDataUtil.put(cursor, "localizedErrorMessage", result.failureDetails.localizedErrorMessage);
					cursor.destroy();
				}
			}
			return IDataFactory.create(new Object[][] {
				{ "testSuiteId", this.testSuiteId },
				{ "testCaseId", toArray(this.testCaseId) },
				{ "testCaseUuids", toArray(this.testCaseUuids) },
				{ "testCaseService", toArray(this.testCaseService) },
				{ "testMetadata", metadata },
				{ "testResults", results } });
		}

		@Override
		public boolean equals(Object other) {
			// Two descriptions with null suite IDs are equal.
			return other instanceof TestDescription && Objects.equals(this.testSuiteId, ((TestDescription) other).testSuiteId);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(this.testSuiteId);
		}
	}

	/**
	 * The result of one test case.
	 */
	public static class TestResultDetails implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Success, Failure or Error; null until the result is known.
		 */
		public IDataToken status;
		/**
		 * In seconds. It is 0 until set.
		 */
		private double testDuration;
		private TestFailureDetails failureDetails;

		public void setStatus(IDataToken status) {
			this.status = status;
		}

		/**
		 * Sets the duration in seconds.
		 */
		public void setTestDuration(double testDuration) {
			this.testDuration = testDuration;
		}

		public void setFailureDetails(TestFailureDetails failureDetails) {
			this.failureDetails = failureDetails;
		}
	}

	/**
	 * The error that made one test case fail.
	 */
	public static class TestFailureDetails implements Serializable {
		private static final long serialVersionUID = 1L;

		private String errorMessage;
		private String localizedErrorMessage;
		/**
		 * Only serialized. getIData sends the two messages but not the stack trace.
		 */
		private StackTraceElement[] stackTrace;

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public void setLocalizedErrorMessage(String localizedErrorMessage) {
			this.localizedErrorMessage = localizedErrorMessage;
		}

		public void setStackTrace(StackTraceElement[] stackTrace) {
			this.stackTrace = stackTrace;
		}
	}

	/**
	 * The coverage fetched from the integration server at the end of the run.
	 */
	public static class CoverageInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * mergeMockUsagesWithCoverage rewrites the Stats value inside this IData in place.
		 */
		private IData elementInstructionCoverageNSCascaded;
		private IData packageServiceCoverageData;

		public IData getElementInstructionCoverageNSCascaded() {
			return this.elementInstructionCoverageNSCascaded;
		}

		public void setElementInstructionCoverageNSCascaded(IData elementInstructionCoverageNSCascaded) {
			this.elementInstructionCoverageNSCascaded = elementInstructionCoverageNSCascaded;
		}

		public IData getPackageServiceCoverageData() {
			return this.packageServiceCoverageData;
		}

		public void setPackageServiceCoverageData(IData packageServiceCoverageData) {
			this.packageServiceCoverageData = packageServiceCoverageData;
		}
	}
}
