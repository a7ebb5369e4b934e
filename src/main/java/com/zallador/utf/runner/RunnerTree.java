/*
 * Keeps one lazily created shared instance holding the runner list and matching project names set
 * by the suite builder, so index i of both lists refers to the same suite.
 */
package com.zallador.utf.runner;

import java.util.List;

import org.junit.runner.Runner;

public class RunnerTree {

	private List<Runner> runnerItems;
	private List<String> projectNames;
	private static RunnerTree instance ;

	private RunnerTree() {
		
	}
	
	public RunnerTree setProjectNames(List<String> projectNames) {
		this.projectNames = projectNames;
		return this;
	}
	
	public List<String> getProjectNames() {
		return projectNames;
	}
	
	public static RunnerTree instance() {
		if(instance == null) {
			instance = new RunnerTree();
			return instance;
		} else {
			return instance;
		}
	}
	
	public List<Runner> getRunnerItems() {
		return runnerItems;
	}
	
	public RunnerTree setRunnerItems(List<Runner> runnerItems) {
		this.runnerItems = runnerItems;
		return this;
	}
	
}
