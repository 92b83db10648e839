package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.net.http.HttpHeaders;
import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps asking the server for its requests (DEVICE_LISTEN) and hands them to the tunnel. When the
 * server no longer knows the device, it opens a new device session.
 */
public class ServerListener implements Runnable {
	/** Logger implementation. */
	private static Logger _logger = LoggerFactory.getLogger(ServerListener.class);

	/** Internationalization resources. */
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	/** Pause after a failed request, in nanoseconds. */
	static final long RETRY_PAUSE = 1000000000L;

	/** The tunnel. */
	private final HttpTunnelClientImpl tunnel;

	/** Device identifier. */
	private final String deviceId;

	/** False once stopped. */
	private volatile boolean listening = true;

	/** Listener for the tunnel, whose HTTP client it takes at each request. */
	public ServerListener(HttpTunnelClientImpl tunnel, String deviceId) {
		this.tunnel = tunnel;
		this.deviceId = deviceId;
	}

	@Override
	public void run() {
		TunnelExchange listen = new TunnelExchange(RequestType.DEVICE_LISTEN, null, null, null);
		while (listening) {
			try {
				HttpResponse<byte[]> response = PushExchange.post(tunnel.getHttpClient(),
						tunnel.getListenURI(RequestType.DEVICE_LISTEN), tunnel.getTunnelName(), deviceId, listen);
				if (response.statusCode() == 404 && listening) {
					_logger.info(_resources.getString("ServerListener.device.unknown"));
					tunnel.serverConnect();
				} else if (response.statusCode() / 100 == 2 && listening) {
					tunnel.updateServerConnectTime();
					handle(response.headers());
				}
			} catch (Exception e) {
				_logger.debug(_resources.getString("ServerListener.listen.failed", e));
				LockSupport.parkNanos(RETRY_PAUSE);
			}
		}
	}

	/** Hands one server request, given by its headers, to the tunnel. */
	private void handle(HttpHeaders headers) {
		String requestType = headers.firstValue("requestType").orElse("");
		String sessionUuid = headers.firstValue("sessionUuid").orElse(null);
		if (RequestType.INIT_SESSION.name().equals(requestType)) {
			tunnel.createClientSession(UUID.fromString(sessionUuid), headers.firstValue("tunnelingProtocol").orElse(null));
		} else if (RequestType.CLOSE_SESSION.name().equals(requestType)) {
			tunnel.destroyClientSession(UUID.fromString(sessionUuid));
		}
	}

	/** Stops listening after the current request. */
	public void stopListening() {
		listening = false;
	}
}
