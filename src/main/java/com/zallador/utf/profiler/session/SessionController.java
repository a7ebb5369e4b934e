/*
 * Keeps the ordered list of profiler sessions, which one is active, and an index from launch
 * details to the sessions each launch started, and tells registered listeners of every add, remove
 * and activation. Every public method that reads or changes this state does so under the one lock
 * object. Listener callbacks run while that lock is held, on the calling thread. The private
 * removeSessions routine does the removal work for all three public remove methods.
 */
package com.zallador.utf.profiler.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller for profiler sessions
 */
public class
SessionController
	implements IProfilerSessionController
{
	/**
	 * Single monitor for the four state fields below, so a change to the session list and its
	 * launch index happens as one step.
	 */
	private final Object lock = new Object();
	/**
	 * Callbacks are made in registration order; addSessionListener keeps duplicates out.
	 */
	private final List<IProfilerSessionListener> listeners = new ArrayList<IProfilerSessionListener>();
	/**
	 * Null when no session is active; otherwise it is always an element of sessions, because every
	 * path that sets it first checks or ensures membership.
	 */
	private IProfilerSessionInfo activeSession;
	/**
	 * Insertion order matters: when the active session is removed, the last remaining entry
	 * becomes active.
	 */
	private final List<IProfilerSessionInfo> sessions = new ArrayList<IProfilerSessionInfo>();
	/**
	 * Each list holds the same session objects as sessions; removal takes a session out of every
	 * list but leaves the key, so a launch may map to an empty list.
	 */
	private final Map<LaunchDetails,List<IProfilerSessionInfo>> launchmap = new HashMap<LaunchDetails,List<IProfilerSessionInfo>>();

	public SessionController()
	{
		this.activeSession = null;
	}

	/**
	 * Registers a session only once, so a repeat call adds nothing and fires no added event. With
	 * activate true it still makes the session active and fires an activation event, even if it
	 * was already active. A null launch leaves the session out of the launch index.
	 */
	public void
	addSession(
		IProfilerSessionInfo session,
		boolean activate,
		LaunchDetails launch)
	{
		// Rejecting null here keeps null out of the list, which activateSession relies on.
		if( session == null )
			throw new IllegalArgumentException();
		synchronized( this.lock ) {
			if( !this.sessions.contains(session) ) {
				this.sessions.add(session);
				if( launch != null ) {
					List<IProfilerSessionInfo> l = this.launchmap.get(launch);
					if( l == null ) {
						// The first session for a launch creates its list; lookup relies on the
						// equals and hashCode of LaunchDetails.
						l = new ArrayList<IProfilerSessionInfo>();
						this.launchmap.put(launch,l);
					}
					l.add(session);
				}
				this.fireSessionAdded(session);
			}
			if( activate ) {
				this.activeSession = session;
				this.fireSessionActivated(session);
			}
		}
	}

	public void
	removeSession(
		IProfilerSessionInfo session)
	{
		synchronized( this.lock ) {
			this.removeSessions(Collections.singleton(session));
		}
	}

	/**
	 * Callers hold the lock. Each listed session that is registered is taken out of the list and
	 * every launch list. If the active session was listed, the last remaining session becomes
	 * active: sessions [A,B,C] with B active and B removed gives [A,C] with C active, and an empty
	 * result gives null. All removed events fire before the single activation event.
	 */
	private void
	removeSessions(
		Collection<IProfilerSessionInfo> sessionsToRemove)
	{
		// The copy is needed because callers pass this.sessions itself or a list from launchmap,
		// and the loop empties both; iterating them directly would throw
		// ConcurrentModificationException.
		sessionsToRemove = new ArrayList<IProfilerSessionInfo>(sessionsToRemove);
		List<IProfilerSessionInfo> removedSessions = new ArrayList<IProfilerSessionInfo>();
		for( IProfilerSessionInfo s : sessionsToRemove ) {
			if( this.sessions.remove(s) ) {
				removedSessions.add(s);
				for( List<IProfilerSessionInfo> mappedSessions : this.launchmap.values() )
					mappedSessions.remove(s);
			}
		}
		// Checked against the copy, since the active session has already left this.sessions by
		// this point.
		boolean actived = sessionsToRemove.contains(this.activeSession);
		if( actived ) {
			int size = this.sessions.size();
			this.activeSession = ( size == 0 ) ? null : this.sessions.get(size - 1);
		}
		for( IProfilerSessionInfo s : removedSessions )
			this.fireSessionRemoved(s);
		if( actived ) {
			// Fires even when the new active session is null, so listeners learn that nothing is
			// active.
			this.fireSessionActivated(this.activeSession);
		}
	}

	/**
	 * Removes every session recorded under this launch; an unknown launch does nothing.
	 */
	public void
	removeSessionsFor(
		LaunchDetails launch)
	{
		synchronized( this.lock ) {
			List<IProfilerSessionInfo> sessionsToRemove = this.launchmap.get(launch);
			if( sessionsToRemove != null )
				this.removeSessions(sessionsToRemove);
		}
	}

	public void
	removeAllSessions()
	{
		synchronized( this.lock ) {
			// Passing the live list works because removeSessions copies it before removing
			// anything.
			this.removeSessions(this.sessions);
		}
	}

	public List<IProfilerSessionInfo>
	getSessions()
	{
		synchronized( this.lock ) {
			// Returns a copy, so callers can iterate it without the lock and cannot change the
			// registry.
			return new ArrayList<IProfilerSessionInfo>(this.sessions);
		}
	}

	public void
	activateSession(
		IProfilerSessionInfo session)
	{
		synchronized( this.lock ) {
			// contains is false for null, since null is never added, so session.equals is reached
			// only with a non-null session; activating the current session again fires nothing.
			if( this.sessions.contains(session) && !session.equals(this.activeSession) ) {
				this.activeSession = session;
				this.fireSessionActivated(session);
			}
		}
	}

	public IProfilerSessionInfo
	getActiveSession()
	{
		synchronized( this.lock ) {
			return this.activeSession;
		}
	}

	public void
	refreshActiveSession()
	{
		synchronized( this.lock ) {
			// Re-sends the activation event for the current session; nothing fires when no session
			// is active.
			if( this.activeSession != null )
				this.fireSessionActivated(this.activeSession);
		}
	}

	public void
	addSessionListener(
		IProfilerSessionListener listener)
	{
		if( listener == null )
			throw new IllegalArgumentException();
		synchronized( this.lock ) {
			// A second add of the same listener is ignored, so it is called only once per event.
			if( !this.listeners.contains(listener) )
				this.listeners.add(listener);
		}
	}

	public void
	removeSessionListener(
		IProfilerSessionListener listener)
	{
		synchronized( this.lock ) {
			this.listeners.remove(listener);
		}
	}

	private void
	fireSessionAdded(
		IProfilerSessionInfo session)
	{
		// Iterate over a local copy so listeners may modify the listener list while being notified.
		for( IProfilerSessionListener l : new ArrayList<IProfilerSessionListener>(this.listeners) ) {
			l.sessionAdded(session);
		}
	}

	private void
	fireSessionRemoved(
		IProfilerSessionInfo session)
	{
		// Iterate over a local copy so listeners may modify the listener list while being notified.
		for( IProfilerSessionListener l : new ArrayList<IProfilerSessionListener>(this.listeners) ) {
			l.sessionRemoved(session);
		}
	}

	private void
	fireSessionActivated(
		IProfilerSessionInfo session)
	{
		// Iterate over a local copy so listeners may modify the listener list while being notified.
		for( IProfilerSessionListener l : new ArrayList<IProfilerSessionListener>(this.listeners) ) {
			l.sessionActivated(session);
		}
	}
}
