/*
 * Stand-in for the integration server profiler's type wm.bci.stats.InstToken: the keys of an
 * instruction's IData, and the Ghost flow type of a root that stands for no real instruction.
 */
package wm.bci.stats;

/**
 * Keys of an Instruction's fields.
 */
public enum InstToken {
	Ghost, Type, serviceType, visitCount, displayText, childCount, visitedChildCount, mockType,
	NSName, packageName, currentPath, ID
}
