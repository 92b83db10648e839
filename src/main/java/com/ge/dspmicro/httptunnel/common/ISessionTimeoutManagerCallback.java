package com.ge.dspmicro.httptunnel.common;

import java.util.Date;

/**
 * What a SessionTimeoutManager asks of and tells the owner of its sessions.
 */
public interface ISessionTimeoutManagerCallback {
	/** Called once when a session timed out. */
	void sessionTimeout(String sessionId);

	/** @return When the session last had a connection, or null when unknown. */
	Date getSessionLastConnectionTime(String sessionId);
}
