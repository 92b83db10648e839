package com.ge.dspmicro.httptunnel.common;

import com.ge.dspmicro.httptunnel.client.impl.HttpTunnelResources;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts local connections of one device-initiated protocol. Run, it makes each a tunnel session
 * and announces it to the server with INIT_SESSION.
 */
public class ServerSocketSession implements Runnable {
	/** Logger implementation. */
	private static Logger _logger = LoggerFactory.getLogger(ServerSocketSession.class);

	/** Internationalization resources. */
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	/** The listening socket. */
	private final ServerSocket serverSocket;

	/** Tunneling Protocol Name. */
	private final String tunnelingProtocol;

	/** Tunnel that carries the sessions. */
	private final AbstractHttpTunnel tunnel;

	/** Device identifier. */
	private final String deviceId;

	/** Session that accepts on the socket for the protocol. */
	public ServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol, AbstractHttpTunnel tunnel, String deviceId) {
		this.serverSocket = serverSocket;
		this.tunnelingProtocol = tunnelingProtocol;
		this.tunnel = tunnel;
		this.deviceId = deviceId;
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				if (serverSocket.isClosed()) {
					// Accepted while closing: the JDK closes a listening socket only once accept returns.
					socket.close();
					break;
				}
				UUID sessionUuid = tunnel.newServerSocketConnection(socket, tunnelingProtocol, deviceId);
				String reason = _resources.getString("ServerSocketSession.connection.accepted", serverSocket.getLocalPort());
				tunnel.createExchange(RequestType.INIT_SESSION, sessionUuid, reason, tunnelingProtocol, deviceId);
			} catch (IOException e) {
				_logger.debug(_resources.getString("ServerSocketSession.accept.ended", tunnelingProtocol, e.getMessage()));
			}
		}
	}

	/** Closes the listening socket, which ends the session. */
	public void close() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			_logger.debug(_resources.getString("ServerSocketSession.accept.ended", tunnelingProtocol, e.getMessage()));
		}
	}
}
