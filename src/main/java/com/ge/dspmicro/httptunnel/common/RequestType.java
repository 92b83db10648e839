package com.ge.dspmicro.httptunnel.common;

/**
 * Types of the exchanges between device and server.
 */
public enum RequestType {
	/** Opens the device's session on the server. */
	CREATE_DEVICE_SESSION,

	/** Ends the device's session on the server. */
	DESTROY_DEVICE_SESSION,

	/** Opens a tunnel session. */
	INIT_SESSION,

	/** Closes a tunnel session. */
	CLOSE_SESSION,

	/** Asks the server for its requests, or for a session's bytes. */
	DEVICE_LISTEN,

	/** Unregisters a server-initiated protocol. */
	SERVER_CONFIG_CLOSE,

	/** Registers a server-initiated protocol. */
	SERVER_CONFIG_INIT,

	/** Carries a session's bytes. */
	SESSION_DATA
}
