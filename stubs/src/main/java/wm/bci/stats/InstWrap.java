/*
 * Stand-in for the integration server profiler's type wm.bci.stats.InstWrap.
 */
package wm.bci.stats;

/**
 * Turns profiler tokens into the names written in documents.
 */
public class InstWrap {
	/** @return the constant's name */
	public static String ename(Enum<?> token) {
		return token.name();
	}
}
