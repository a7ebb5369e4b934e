package com.zallador.utf.runner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataJSONCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.manipulation.Filter;

/**
 * Job 2: a COVERAGE run copies the report template and writes the JSON reports under
 * wmcodecoverage/__data with the visits the host recorded.
 */
public class RunnerCoverageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesTheReportsWithTheRecordedCounts() throws Exception {
		File location = folder.newFolder("results");
		// Filter.ALL keeps all 17 tests of the example.
		assertEquals(17, coverageRun(location, Filter.ALL).getRunCount());

		File data = new File(location, "wmcodecoverage/__data");
		assertTrue(new File(location, "wmcodecoverage/index.html").isFile());
		IData services = read(new File(data, "packageServiceCoverageData.json"));
		// assertEquals with an int literal and an Object compares against an Integer, so the
		// counts below must decode as Integer, not Long. A count of 0 still needs an entry,
		// because a missing key gives null.
		IData stats = (IData) IDataUtil.get(services.getCursor(), "Stats");
		// addInts: the three comparator tests and three Math tests; it is mocked in the others.
		assertEquals(6, IDataUtil.get(stats.getCursor(), "sample.math:addInts"));
		assertEquals(3, IDataUtil.get(stats.getCursor(), "sample.math:multiplyInts"));
		assertEquals(1, IDataUtil.get(stats.getCursor(), "sample.math:divideInts"));
		assertEquals(0, IDataUtil.get(stats.getCursor(), "sample.math:subtractInts"));

		Object[] packageMap = (Object[]) IDataUtil.get(read(new File(data, "eic_nsCascaded.json")).getCursor(), "pckmap");
		String[] row = (String[]) packageMap[0];
		// Columns 1 to 3 of the row are compared. Column 0 only names the per-package file checked
		// next.
		assertArrayEquals(new String[] { "sample", "4", "3" }, new String[] { row[1], row[2], row[3] });
		assertTrue(new File(data, "eic_ns_" + row[0] + ".json").isFile());

		IData[] descriptions = (IData[]) IDataUtil.get(read(new File(data, "testDescriptions.json")).getCursor(), "data");
		// Each test UUID of every description must have its own eic_ file. Their total must match
		// the 17 tests run.
		assertEquals(4, descriptions.length);
		int tests = 0;
		for (IData description : descriptions) {
			for (String uuid : (String[]) IDataUtil.get(description.getCursor(), "testCaseUuids")) {
				assertTrue(new File(data, "eic_" + uuid + ".json").isFile());
				tests++;
			}
		}
		assertEquals(17, tests);
		Object[] mocks = (Object[]) IDataUtil.get(read(new File(data, "mockedServicesData.json")).getCursor(), "ServiceMocks");
		assertEquals(5, mocks.length);
	}

	@Test
	public void writesTheReportsOfARunFilteredToOneTest() throws Exception {
		File location = folder.newFolder("results");
		// One test of one suite: the first or the last suite of the run, or both, are filtered out.
		Result result = coverageRun(location, new Filter() {
			public boolean shouldRun(Description description) {
				// isSuite is checked first, so getMethodName is called only on test descriptions.
				// Suites must be kept, or the filter would drop every test under them.
				return description.isSuite() || description.getMethodName().endsWith("use field alias");
			}

			public String describe() {
				return "use field alias";
			}
		});
		assertEquals(1, result.getRunCount());
		IData descriptions = read(new File(location, "wmcodecoverage/__data/testDescriptions.json"));
		// Only the description that still holds the one test that ran is written.
		assertEquals(1, ((IData[]) IDataUtil.get(descriptions.getCursor(), "data")).length);
	}

	/** A COVERAGE run of the example with the tests the filter keeps, reporting to location. */
	private Result coverageRun(File location, Filter filter) throws Exception {
		// The writer copies the template folder codecoverage/ from the working directory.
		System.setProperty("user.dir", RunnerFixture.EXAMPLE.getPath());
		RunnerFixture fixture = new RunnerFixture("COVERAGE", location);
		try {
			return fixture.run(folder.getRoot(), filter);
		} finally {
			// The host is stopped in finally, so a failing run does not leave it running for the
			// next test.
			fixture.host.stop();
		}
	}

	private static IData read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return new IDataJSONCoder().decode(in);
		}
	}
}
