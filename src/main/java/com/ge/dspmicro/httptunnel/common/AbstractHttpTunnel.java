package com.ge.dspmicro.httptunnel.common;

import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared part of a tunnel end: the local sockets it opens and listens on. The subclass carries the
 * exchanges to the other end.
 */
public abstract class AbstractHttpTunnel {
	/** Host of the local sockets. */
	private static final String LOCAL_HOST = "localhost";

	/** Listening sessions by lower-cased protocol name; concurrent, as destroy removes while it iterates. */
	protected Map<String, ServerSocketSession> serverSocketSessions = new ConcurrentHashMap<String, ServerSocketSession>();

	/** @return A socket listening on that local port. */
	protected ServerSocket openServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}

	/** @return A running session that accepts the local connections of a device-initiated protocol. */
	protected ServerSocketSession startServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol, String deviceId) {
		ServerSocketSession session = new ServerSocketSession(serverSocket, tunnelingProtocol, this, deviceId);
		new Thread(session).start();
		return session;
	}

	/** Removes the listening session of a protocol from the map and closes it. */
	protected void removeServerSocketSession(Map<String, ServerSocketSession> sessions, String tunnelingProtocol) {
		ServerSocketSession session = sessions.remove(tunnelingProtocol);
		if (session != null) {
			session.close();
		}
	}

	/** @return A socket to that port of this host, or null, after logging why it can't be opened. */
	protected Socket openPort(int port) {
		try {
			return new Socket(LOCAL_HOST, port);
		} catch (UnknownHostException e) {
			logSocketUnknownHostException(LOCAL_HOST);
		} catch (IOException e) {
			logSocketIOException(port, LOCAL_HOST);
		}
		return null;
	}

	/** @return A new, not yet started session of that local socket under that UUID. */
	protected SocketSession getNewSocketSession(Socket socket, String tunnelingProtocol, UUID sessionUuid, String deviceId, int bufferSize) {
		return new SocketSession(socket, tunnelingProtocol, this, deviceId, bufferSize, sessionUuid);
	}

	/** Records that contact with the other end is confirmed now. */
	public abstract void updateServerConnectTime();

	/** Called when a session's local socket reached its end. */
	public abstract void socketClosed(UUID sessionUuid, String deviceId);

	/** Logs a host that could not be resolved. */
	public abstract void logSocketUnknownHostException(String host);

	/** Logs a local port that could not be opened. */
	public abstract void logSocketIOException(int socketPort, String host);

	/** @return Device identifier. */
	public abstract String getDeviceId();

	/** @return Name of the tunnel. */
	public abstract String getTunnelName();

	/** @return Client for the HTTP exchanges. */
	public abstract IHttpClient getHttpClient();

	/** @return URI that exchanges of this type are posted to. */
	public abstract String getListenURI(RequestType requestType);

	/** Sends an exchange; exchanges go out in the order they are given. */
	public abstract void sendExchange(TunnelExchange tunnelExchange, String deviceId);

	/** @return Identification token of a new session made of an accepted local connection. */
	public abstract UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId);

	/** Builds and sends an exchange. */
	public abstract void createExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol, String deviceId);
}
