package com.ge.dspmicro.httptunnel.client.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Internationalized messages of the tunnel, from the messages properties bundle.
 */
public final class HttpTunnelResources {
	/** The one instance. */
	private static final HttpTunnelResources INSTANCE = new HttpTunnelResources();

	/** The messages. */
	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.httptunnel.client.impl.messages");

	/** Use getInstance. */
	private HttpTunnelResources() {
	}

	/** @return The one instance. */
	public static HttpTunnelResources getInstance() {
		return INSTANCE;
	}

	/** @return The message of that key, formatted with the values. */
	public String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
