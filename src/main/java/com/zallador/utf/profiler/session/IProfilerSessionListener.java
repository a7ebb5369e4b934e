/*
 * Callbacks for a session being added, removed or activated, each receiving that session's info.
 */
package com.zallador.utf.profiler.session;

public interface IProfilerSessionListener {
	void sessionAdded(IProfilerSessionInfo sessionInfo);
	void sessionRemoved(IProfilerSessionInfo sessionInfo);
	void sessionActivated(IProfilerSessionInfo sessionInfo);
}
