package com.zallador.utf.profiler.session;

/**
 * The mode in which the profiler may run:
 * 
 * COVERAGE: The purpose is to show results in the coverage perspective. <br/>
 * NONE: No profiling.
 */
public enum ProfilerMode {
	/**
	 * NONE turns profiling off entirely.
	 */
	COVERAGE, NONE
}
