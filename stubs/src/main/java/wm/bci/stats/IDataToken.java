/*
 * Stand-in for the integration server profiler's type wm.bci.stats.IDataToken: the keys and
 * values of the profiler's IData documents.
 */
package wm.bci.stats;

/**
 * Names used as keys and values in profiler documents.
 */
public enum IDataToken {
	Success, Failure, Error, TestCase, PACKAGES,
	Stats, ServiceStats, ServiceMocks, SubInstruction, instruction, packageFilter, pckmap, data,
	includeServiceLevelReport, includeExecutionPathReport,
	__wmTestUUID, __serviceUnderTest
}
