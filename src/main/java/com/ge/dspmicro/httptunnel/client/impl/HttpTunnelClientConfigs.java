package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.util.Dictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the tunnel's settings, read from a metatype configuration dictionary.
 * areConfigsSatisfied() is true only when the tunnel name, destination host and device id are set.
 */
public class HttpTunnelClientConfigs {
	/** Key of the Tunnel Name. */
	public static final String PROPKEY_TUNNEL_NAME = "com.ge.dspmicro.httptunnel.client.tunnel.name";

	/** Key of the Destination Host, with its port when not 443. */
	public static final String PROPKEY_DESTINATION_HOST = "com.ge.dspmicro.httptunnel.client.destination.host";

	/** Key of the Connect Timeout in seconds; 0 never times out. */
	public static final String PROPKEY_CONNECT_TIMEOUT = "com.ge.dspmicro.httptunnel.client.connect.timeout";

	/** Key of the Buffer Size: most bytes sent in one exchange. */
	public static final String PROPKEY_BUFFER_SIZE = "com.ge.dspmicro.httptunnel.client.buffer.size";

	/** Key of the flag for the cloud variant of the server. */
	public static final String PROPKEY_USE_PREDIX_CLOUD = "com.ge.dspmicro.httptunnel.client.use.cloud";

	/** Key of the Device Identifier. */
	public static final String PROPKEY_DEVICE_ID = "com.ge.dspmicro.httptunnel.client.device.id";

	/** Logger implementation. */
	private static Logger _logger = LoggerFactory.getLogger(HttpTunnelClientConfigs.class);

	/** Internationalization resources. */
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	/** The settings. */
	private final HttpTunnelClientService.Configuration cfg;

	/** Boolean flag if Configurations are satisfied. */
	private final boolean areConfigsSatisfied;

	/** Reads the settings from a dictionary containing the properties and their values. */
	public HttpTunnelClientConfigs(Dictionary<String, Object> configs) {
		cfg = MetaConfigurable
				.createConfigurable(HttpTunnelClientService.Configuration.class, configs, true);
		// & rather than && so that every missing value is warned about.
		areConfigsSatisfied = isSet(cfg.tunnelName(), PROPKEY_TUNNEL_NAME)
				& isSet(cfg.destinationHost(), PROPKEY_DESTINATION_HOST) & isSet(cfg.deviceId(), PROPKEY_DEVICE_ID);
	}

	/** @return True when the value is not empty; else warns of the missing key. */
	private static boolean isSet(String value, String key) {
		if (value != null && value.length() != 0) {
			return true;
		}
		_logger.warn(_resources.getString("HttpTunnelClientConfigs.no.config", key));
		return false;
	}

	/** @return The Tunnel Name. */
	public String getTunnelName() {
		return cfg.tunnelName();
	}

	/** @return The Destination Host. */
	public String getDestinationHost() {
		return cfg.destinationHost();
	}

	/** @return The Connect Timeout in seconds. */
	public int getConnectTimeout() {
		return cfg.connectTimeout();
	}

	/** @return Most bytes sent in one exchange. */
	public int getBufferSize() {
		return cfg.bufferSize();
	}

	/** @return True for the cloud variant of the server. */
	public boolean usePredixCloud() {
		return cfg.usePredixCloud();
	}

	/** @return The Device Identifier. */
	public String getDeviceId() {
		return cfg.deviceId();
	}

	/** @return The boolean flag if Configurations are satisfied. */
	public boolean areConfigsSatisfied() {
		return areConfigsSatisfied;
	}
}
