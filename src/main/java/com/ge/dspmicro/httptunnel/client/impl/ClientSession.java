package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.net.http.HttpResponse;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One tunnel session on the device: starts its socket session, which sends the local bytes, and
 * writes the bytes the server holds for the session to the local socket until destroyed.
 */
public class ClientSession implements Runnable {
	/** Logger implementation. */
	private static Logger _logger = LoggerFactory.getLogger(ClientSession.class);

	/** Internationalization resources. */
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	/** HttpClient instance for http communication. */
	private final IHttpClient httpClient;

	/** The session's local socket. */
	private final SocketSession socketSession;

	/** URI of the session's DEVICE_LISTEN requests. */
	private final String listenUri;

	/** Device identifier. */
	private final String deviceId;

	/** False once destroyed. */
	private volatile boolean active = true;

	/** Creates and starts the session. */
	public ClientSession(IHttpClient httpClient, SocketSession socketSession, String destinationUri, String deviceId, boolean usePredixCloud) {
		this.httpClient = httpClient;
		this.socketSession = socketSession;
		this.listenUri = usePredixCloud ? destinationUri + "/v1/requestListen" : destinationUri;
		this.deviceId = deviceId;
		new Thread(socketSession).start();
		new Thread(this).start();
	}

	@Override
	public void run() {
		TunnelExchange listen = new TunnelExchange(RequestType.DEVICE_LISTEN, socketSession.getSocketSessionUuid(), null, null);
		while (active) {
			try {
				HttpResponse<byte[]> response = PushExchange.post(httpClient, listenUri,
						socketSession.getTunnel().getTunnelName(), deviceId, listen);
				if (response.statusCode() == 200 && active) {
					socketSession.write(response.body());
				}
			} catch (Exception e) {
				_logger.debug(_resources.getString("ServerListener.listen.failed", e));
				LockSupport.parkNanos(ServerListener.RETRY_PAUSE);
			}
		}
	}

	/** Stops the session and closes its local socket. */
	public void destroy() {
		active = false;
		socketSession.close();
	}
}
