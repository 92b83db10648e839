package com.ge.dspmicro.httptunnel.common;

import java.util.UUID;

/**
 * One message between device and server.
 */
public class TunnelExchange {
	/** Type of the exchange. */
	private final RequestType requestType;

	/** Session it concerns, or null. */
	private final UUID sessionUuid;

	/** Why it is sent, or null. */
	private final String reason;

	/** Tunneling protocol it concerns, or null. */
	private final String tunnelingProtocol;

	/** Bytes of a SESSION_DATA exchange. */
	private byte[] data = new byte[0];

	/** Exchange of that type; the other values may be null. */
	public TunnelExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol) {
		this.requestType = requestType;
		this.sessionUuid = sessionUuid;
		this.reason = reason;
		this.tunnelingProtocol = tunnelingProtocol;
	}

	/** @return Type of the exchange. */
	public RequestType getRequestType() {
		return requestType;
	}

	/** @return Session it concerns, or null. */
	public UUID getSessionUuid() {
		return sessionUuid;
	}

	/** @return Why it is sent, or null. */
	public String getReason() {
		return reason;
	}

	/** @return Tunneling protocol it concerns, or null. */
	public String getTunnelingProtocol() {
		return tunnelingProtocol;
	}

	/** @return Bytes of a SESSION_DATA exchange. */
	public byte[] getData() {
		return data;
	}

	/** @param data - Bytes of a SESSION_DATA exchange. */
	public void setData(byte[] data) {
		this.data = data;
	}
}
