package com.ge.dspmicro.httptunnel.client.api;

/**
 * Unchecked failure of the HTTP tunnel.
 */
public class HttpTunnelException extends RuntimeException {
	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** @param message - What failed. */
	public HttpTunnelException(String message) {
		super(message);
	}
}
