package com.ge.dspmicro.httptunnel.common;

/**
 * The side that initiates a tunneling protocol's sessions.
 */
public enum SocketType {
	/** Sessions start at a local client of the device. */
	Client,

	/** Sessions start at the server. */
	Server;

	/** @return The socket type whose name matches, ignoring case, or null. */
	public static SocketType getSocketType(String name) {
		for (SocketType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
