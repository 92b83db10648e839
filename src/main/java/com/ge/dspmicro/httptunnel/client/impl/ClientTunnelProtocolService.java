package com.ge.dspmicro.httptunnel.client.impl;

import aQute.bnd.annotation.metatype.Meta;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * The component for one tunneling protocol's factory configuration: adds a satisfied protocol to
 * the active tunnel and removes it on deactivate.
 */
@Component(name = "com.ge.dspmicro.httptunnel.client.protocol", configurationPolicy = ConfigurationPolicy.REQUIRE)
public class ClientTunnelProtocolService {
	/** Metatype view of a protocol's configuration. */
	public interface Configuration {
		/** @return Name of the Configuration Used for Http Tunneling. */
		@Meta.AD(id = ClientTunnelProtocolConfig.PROPKEY_TUNNEL_NAME, required = false)
		String tunnelName();

		/** @return Tunneling Protocol Name. */
		@Meta.AD(id = ClientTunnelProtocolConfig.PROPKEY_PROTOCOL, required = false)
		String protocol();

		/** @return Protocol Port. */
		@Meta.AD(id = ClientTunnelProtocolConfig.PROPKEY_SOCKET_PORT, required = false)
		int socketPort();

		/** @return Tunneling Protocol Initiator: Client (the device) or Server. */
		@Meta.AD(id = ClientTunnelProtocolConfig.PROPKEY_TUNNELING_INITIATOR, required = false)
		String tunnelingInitiator();
	}

	/** The start component, whose tunnel takes the protocol. */
	@Reference
	HttpTunnelClientService tunnelService;

	/** The protocol's settings. */
	private ClientTunnelProtocolConfig config;

	/** Adds the configured protocol to the active tunnel. */
	@Activate
	void activate(Map<String, Object> properties) {
		config = new ClientTunnelProtocolConfig(new Hashtable<String, Object>(properties));
		HttpTunnelClientImpl tunnel = tunnelService.getTunnel();
		if (config.areConfigsSatisfied() && tunnel.isActive()) {
			tunnel.addTunnelProtocolConfig(config);
		}
	}

	/** Removes the protocol from the tunnel. */
	@Deactivate
	void deactivate() {
		if (config.areConfigsSatisfied()) {
			tunnelService.getTunnel().removeTunnelProtocolConfig(config);
		}
	}
}
