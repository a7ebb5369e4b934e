/*
 * Declares how profiler sessions are added, removed singly, by LaunchDetails or all at once,
 * listed, and activated. It also declares a way to refresh the active session and to register or
 * unregister session listeners.
 */
package com.zallador.utf.profiler.session;

import java.util.List;

public interface IProfilerSessionController {
	void addSession(IProfilerSessionInfo sessionInfo, boolean activate, LaunchDetails launchDetails);
	void removeSession(IProfilerSessionInfo sessionInfo);
	void removeSessionsFor(LaunchDetails launchDetails);
	void removeAllSessions();
	List<IProfilerSessionInfo> getSessions();
	void activateSession(IProfilerSessionInfo sessionInfo);
	IProfilerSessionInfo getActiveSession();
	void refreshActiveSession();
	void addSessionListener(IProfilerSessionListener sessionListener);
	void removeSessionListener(IProfilerSessionListener sessionListener);
}
