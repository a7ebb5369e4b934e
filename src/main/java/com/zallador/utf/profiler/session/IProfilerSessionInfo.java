/*
 * Describes a profiler session by its scope set, description and launch details.
 */
package com.zallador.utf.profiler.session;

import java.util.Set;

public interface IProfilerSessionInfo {
	Set<Object> getScope();
	String getDescription();
	LaunchDetails getLaunchConfiguration();
}
