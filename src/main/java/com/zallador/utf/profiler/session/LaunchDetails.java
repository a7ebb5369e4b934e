package com.zallador.utf.profiler.session;

import java.io.Serializable;

/**
 * The launch a profiler session comes from; sessions are grouped by it.
 */
public class LaunchDetails implements Serializable {
	/**
	 * Kept fixed so that serialized sessions stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
}
