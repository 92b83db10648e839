package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import aQute.bnd.annotation.metatype.Meta;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * The start: the component that starts the device's HTTP tunnel from its configuration and
 * destroys it on deactivate.
 */
@Component(name = "com.ge.dspmicro.httptunnel.client", service = HttpTunnelClientService.class, immediate = true,
		configurationPolicy = ConfigurationPolicy.REQUIRE)
public class HttpTunnelClientService {
	/** Metatype view of the tunnel's configuration. */
	public interface Configuration {
		/** @return Name of the tunnel. */
		@Meta.AD(id = HttpTunnelClientConfigs.PROPKEY_TUNNEL_NAME, required = false)
		String tunnelName();

		/** @return Host of the tunnel server, with its port when not 443. */
		@Meta.AD(id = HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, required = false)
		String destinationHost();

		/** @return Connection timeout in seconds. */
		@Meta.AD(id = HttpTunnelClientConfigs.PROPKEY_CONNECT_TIMEOUT, deflt = "30", required = false)
		int connectTimeout();

		/** @return Most bytes sent in one exchange. */
		@Meta.AD(id = HttpTunnelClientConfigs.PROPKEY_BUFFER_SIZE, deflt = "8192", required = false)
		int bufferSize();

		/** @return True for the cloud variant of the server. */
		@Meta.AD(id = HttpTunnelClientConfigs.PROPKEY_USE_PREDIX_CLOUD, required = false)
		boolean usePredixCloud();

		/** @return Device identifier. */
		@Meta.AD(id = HttpTunnelClientConfigs.PROPKEY_DEVICE_ID, required = false)
		String deviceId();
	}

	/** Factory of the plain HTTP clients. */
	@Reference
	IHttpClientFactory httpClientFactory;

	/** Factory of the cloud's HTTP clients. */
	@Reference
	IPredixCloudHttpClientFactory predixHttpClientFactory;

	/** The tunnel. */
	private final HttpTunnelClientImpl tunnel = new HttpTunnelClientImpl();

	/** Starts the tunnel; a bad configuration is refused with a warning. */
	@Activate
	void activate(Map<String, Object> properties) {
		HttpTunnelClientConfigs configs = new HttpTunnelClientConfigs(new Hashtable<String, Object>(properties));
		tunnel.setHttpClientFactory(httpClientFactory);
		tunnel.setPredixHttpClientFactory(predixHttpClientFactory);
		tunnel.setDeviceIdentification(configs.getDeviceId());
		tunnel.init(configs);
	}

	/** Destroys the tunnel. */
	@Deactivate
	void deactivate() {
		tunnel.destroy();
	}

	/** @return The tunnel. */
	HttpTunnelClientImpl getTunnel() {
		return tunnel;
	}
}
