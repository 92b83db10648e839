package com.ge.dspmicro.httptunnel.common;

import com.ge.dspmicro.httptunnel.client.impl.HttpTunnelResources;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One local socket carried through the tunnel under a session UUID. Run, it sends what the socket
 * reads as SESSION_DATA exchanges and reports the end of the stream to the tunnel.
 */
public class SocketSession implements Runnable {
	/** Logger implementation. */
	private static Logger _logger = LoggerFactory.getLogger(SocketSession.class);

	/** Internationalization resources. */
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	/** The local socket. */
	private final Socket socket;

	/** Tunneling Protocol Name. */
	private final String tunnelingProtocol;

	/** Tunnel that carries the bytes. */
	private final AbstractHttpTunnel tunnel;

	/** Device identifier. */
	private final String deviceId;

	/** Most bytes sent in one exchange. */
	private final int bufferSize;

	/** Identification token of the session. */
	private final UUID socketSessionUuid;

	/** True once closed from this side, whose end is then not reported. */
	private volatile boolean closed;

	/** Session under a new UUID. */
	public SocketSession(Socket socket, String tunnelingProtocol, AbstractHttpTunnel tunnel, String deviceId, int bufferSize) {
		this(socket, tunnelingProtocol, tunnel, deviceId, bufferSize, UUID.randomUUID());
	}

	/** Session under a given UUID. */
	public SocketSession(Socket socket, String tunnelingProtocol, AbstractHttpTunnel tunnel, String deviceId, int bufferSize, UUID sessionUuid) {
		this.socket = socket;
		this.tunnelingProtocol = tunnelingProtocol;
		this.tunnel = tunnel;
		this.deviceId = deviceId;
		this.bufferSize = bufferSize;
		this.socketSessionUuid = sessionUuid;
	}

	/** @return Identification token of the session. */
	public UUID getSocketSessionUuid() {
		return socketSessionUuid;
	}

	/** @return Tunnel that carries the bytes. */
	public AbstractHttpTunnel getTunnel() {
		return tunnel;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[bufferSize];
		try {
			InputStream in = socket.getInputStream();
			for (int n; (n = in.read(buffer)) > 0;) {
				TunnelExchange exchange = new TunnelExchange(RequestType.SESSION_DATA, socketSessionUuid, null, tunnelingProtocol);
				exchange.setData(Arrays.copyOf(buffer, n));
				tunnel.sendExchange(exchange, deviceId);
			}
		} catch (IOException e) {
			_logger.debug(_resources.getString("SocketSession.read.ended", socketSessionUuid, e.getMessage()));
		}
		if (!closed) {
			tunnel.socketClosed(socketSessionUuid, deviceId);
		}
	}

	/** Writes bytes to the local socket. */
	public void write(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
	}

	/** Closes the local socket. */
	public void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			_logger.debug(_resources.getString("SocketSession.read.ended", socketSessionUuid, e.getMessage()));
		}
	}
}
