/*
 * Callbacks around each child runner of the composite, plus first-start and last-end signals.
 */
package com.zallador.utf.runner;

import org.junit.runner.Runner;

public interface UTFSuiteRunnerListener {
	public void firstRunnerStarted(Runner runner) throws Exception;
	public void lastRunnerEnded(Runner runner) throws Exception;
	public void runnerStarted(Runner runner) throws Exception;
	public void runnerEnded(Runner runner) throws Exception;
}
