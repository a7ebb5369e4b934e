/*
 * Extends SessionInfo with a description, a scope set and the launch details, all fixed at
 * construction and read through getters; the scope set is stored and returned as the same
 * reference, so later changes by the caller show through.
 */
package com.zallador.utf.profiler.session;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionInfoExtn extends SessionInfo {
	private static final long serialVersionUID = 1L;

	private String description;
    private Set<Object> scope;
    private LaunchDetails launchConfiguration;
    

    public SessionInfoExtn(AtomicInteger state, String description,
			Set<Object> scope, LaunchDetails launchConfiguration) {
		// The shared state counter is passed to SessionInfo unchanged.
		super(state);
		this.description = description;
		this.scope = scope;
		this.launchConfiguration = launchConfiguration;
	}

	public String getDescription() {
        return this.description;
    }
	
	public Set<Object> getScope() {
        return this.scope;
    }
	
	public LaunchDetails getLaunchConfiguration() {
        return this.launchConfiguration;
    }
}
