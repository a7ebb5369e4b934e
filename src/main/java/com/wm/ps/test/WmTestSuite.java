package com.wm.ps.test;

import com.wm.ps.test.model.TestData;
import com.wm.ps.test.model.TestSuiteData;

import java.nio.file.Path;
import java.util.ArrayList;

import junit.framework.TestSuite;

/**
 * The JUnit suite of one test suite file: one WmTestCase per test of the file, in file order.
 * Subclasses name the file by overriding getSetupFilename.
 *
 */
public class WmTestSuite extends TestSuite {

    /**
     * Loads the suite file and adds its tests. The suite is named after the file's suite name,
     * followed by " file=" and the file's path.
     * @param context
     *            The Integration Server connection shared by the tests.
     * @param selfServerConnectionHandler
     *            True if the tests create and close their own connections.
     * @throws SetupException if the suite file cannot be read
     */
    public WmTestSuite(WmTestConnection context, boolean selfServerConnectionHandler) throws SetupException {
        // Called from the constructor, so an override of getSetupFilename or getProjectDirectory
        // runs before the subclass's own fields are set. Overrides must not read them.
        TestSuiteData suiteData = new TestSuiteData(getSetupFilename(), getProjectDirectory());
        setName(suiteData.getSuiteName());
        ArrayList<TestData> tests = suiteData.getTests();
        for (int i = 0; i < tests.size(); i++) {
            // Sequences are zero-based positions in the file, in file order.
            WmTestCase testCase = new WmTestCase(context, tests.get(i), selfServerConnectionHandler, this);
            // The sequence is set first, because addTest may read it.
            testCase.setSequence(i);
            addTest(testCase);
        }
    }

    /**
     * @return the path of the suite file; null unless a subclass names one
     */
    protected String getSetupFilename() {
        return null;
    }

    /**
     * @return the project directory the suite's data file names are relative to, or null
     */
    public Path getProjectDirectory() {
        return null;
    }

    /**
     * @return the position of this suite in the run
     */
    public int getSequence() {
        return 0;
    }
}
