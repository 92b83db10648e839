package com.ge.dspmicro.httptunnel.common;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks its sessions about once a second and reports each one whose last connection is older
 * than the timeout. A timeout of 0 never expires.
 */
public class SessionTimeoutManager implements Runnable {
	/** Owner of the sessions. */
	private final ISessionTimeoutManagerCallback callback;

	/** Timeout in milliseconds. */
	private final long timeoutMillis;

	/** Watched sessions. */
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	/** False once stopped. */
	private volatile boolean running = true;

	/** Manager for the callback's sessions, with a timeout in seconds. */
	public SessionTimeoutManager(ISessionTimeoutManagerCallback callback, long timeoutSeconds) {
		this.callback = callback;
		this.timeoutMillis = timeoutSeconds * 1000;
	}

	/** Watches a session. */
	public void addSession(String sessionId) {
		sessions.add(sessionId);
	}

	/** Stops the checks. */
	public void stopSessionTimeoutManager() {
		running = false;
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			for (String sessionId : sessions) {
				Date last = callback.getSessionLastConnectionTime(sessionId);
				if (running && timeoutMillis > 0 && last != null
						&& System.currentTimeMillis() - last.getTime() > timeoutMillis) {
					sessions.remove(sessionId);
					callback.sessionTimeout(sessionId);
				}
			}
		}
	}
}
