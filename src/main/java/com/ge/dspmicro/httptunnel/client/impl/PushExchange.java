package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httptunnel.common.AbstractHttpTunnel;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts one exchange to the server. A success confirms contact with the server.
 */
public class PushExchange implements Runnable {
	/** Logger implementation. */
	private static Logger _logger = LoggerFactory.getLogger(PushExchange.class);

	/** Internationalization resources. */
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	/** HttpClient instance for http communication. */
	private final IHttpClient httpClient;

	/** The exchange. */
	private final TunnelExchange exchange;

	/** URI it is posted to. */
	private final String uri;

	/** Name of the tunnel. */
	private final String tunnelName;

	/** Device identifier. */
	private final String deviceId;

	/** Tunnel told of the success. */
	private final AbstractHttpTunnel tunnel;

	/** True once the server accepted the exchange. */
	private volatile boolean requestOk;

	/** Exchange to post; the tunnel is told of its success. */
	public PushExchange(IHttpClient httpClient, TunnelExchange exchange, String uri, String tunnelName, String deviceId, AbstractHttpTunnel tunnel) {
		this.httpClient = httpClient;
		this.exchange = exchange;
		this.uri = uri;
		this.tunnelName = tunnelName;
		this.deviceId = deviceId;
		this.tunnel = tunnel;
	}

	@Override
	public void run() {
		Object problem;
		try {
			int status = post(httpClient, uri, tunnelName, deviceId, exchange).statusCode();
			requestOk = status / 100 == 2;
			problem = status;
		} catch (IOException | InterruptedException e) {
			problem = e;
		}
		if (requestOk) {
			tunnel.updateServerConnectTime();
		} else {
			_logger.warn(_resources.getString("PushExchange.request.failed", exchange.getRequestType(), problem));
		}
	}

	/** @return True once the server accepted the exchange. */
	public boolean isRequestOk() {
		return requestOk;
	}

	/** @return The server's reply to the exchange, posted with its headers and data. */
	static HttpResponse<byte[]> post(IHttpClient httpClient, String uri, String tunnelName, String deviceId, TunnelExchange exchange)
			throws IOException, InterruptedException {
		String[] pairs = { "requestType", exchange.getRequestType().name(), "tunnelName", tunnelName, "deviceId", deviceId,
				"sessionUuid", Objects.toString(exchange.getSessionUuid(), null),
				"tunnelingProtocol", exchange.getTunnelingProtocol(), "reason", exchange.getReason() };
		Map<String, String> headers = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				headers.put(pairs[i], pairs[i + 1]);
			}
		}
		return httpClient.post(uri, headers, exchange.getData());
	}
}
