package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.common.SocketType;
import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.util.Dictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one tunneling protocol's settings, read from a metatype configuration dictionary.
 * areConfigsSatisfied() is true only when the tunnel name, protocol and initiator are all valid.
 */
public class ClientTunnelProtocolConfig {
    /** Key of the system properties Tunnel Name. */
    public static final String PROPKEY_TUNNEL_NAME = "com.ge.dspmicro.httptunnel.client.protocol.tunnel.name";
    
    /** Key of the system properties Tunneling Protocol Name. */
    public static final String PROPKEY_PROTOCOL = "com.ge.dspmicro.httptunnel.client.protocol.name";
    
    /** Key of the system properties Protocol Port. */
    public static final String PROPKEY_SOCKET_PORT = "com.ge.dspmicro.httptunnel.client.protocol.port";
    
    /**
     * Key of the system properties Tunneling Protocol Initiator (i.e Server / Device).
     * 
     * <p>
     * A Protocol can be initiated at either a Device or Server.
     */
    public static final String PROPKEY_TUNNELING_INITIATOR = "com.ge.dspmicro.httptunnel.client.protocol.tunneling.initiator";
    
    /** Logger implementation. */
    private static Logger _logger = LoggerFactory.getLogger(ClientTunnelProtocolConfig.class);
    
    /** Internationalization resources. */
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
	
	/** Name of the Configuration Used for Http Tunneling. */
	private String tunnelName;
	
	/** Tunneling Protocol Name. */
	private String protocol;
	
	/** Protocol Port. */
	private int socketPort;
	
	/** Type of the Socket: Client or Server */
	private SocketType tunnelingInitiator;
	
	/** Boolean flag if Configurations are satisfied. */
	private boolean areConfigsSatisfied;
	
	/***
	 * Holder for Tunnel Configuration information.
	 * 
	 * @param configs Dictionary containing the properties and its values.
	 */
	public ClientTunnelProtocolConfig(Dictionary<String, Object> configs) {
	    // Get Resource Keys from Metatype
        ClientTunnelProtocolService.Configuration cfg = MetaConfigurable
                .createConfigurable(ClientTunnelProtocolService.Configuration.class, configs, true);
        
        // Set Defaults
        areConfigsSatisfied = false;
        
        boolean isTunnelNameSet = setTunnelName(cfg.tunnelName());
        boolean isProtocolSet = setProtocol(cfg.protocol());
        // The initiator must be set before the port, because setSocketPort reads
        // tunnelingInitiator to decide on the privileged-port warning. Swapping these two lines
        // would suppress that warning.
        boolean isTypeSet = setSocketType(cfg.tunnelingInitiator());
        boolean isPortSet = setSocketPort(cfg.socketPort());
        
        
        // True if All Configurations are Satisfied
        if(isTunnelNameSet && isProtocolSet && isPortSet && isTypeSet) {
            // The port never blocks this flag, since setSocketPort always returns true.
            areConfigsSatisfied = true;
        }
        
        // The guard skips building the toString text when debug logging is off.
        if (_logger.isDebugEnabled()) {
            _logger.debug(this.toString());
        }
       
    }

	/**
	 * Setter for tunnelName.
	 * 
	 * @param tunnelName - The Configuration name that hold the tunneling information.
	 * @return boolean - True if the property was set, otherwise False.
	 */
	private boolean setTunnelName(String tunnelName) {
		// A null or empty name leaves the field null, logs the missing key and fails the config.
		if (tunnelName != null && tunnelName.length() != 0) {
            this.tunnelName = tunnelName;
        } else {
            // Mark Configurations Satisfied as False
            _logger.warn(_resources.getString("ClientTunnelProtocolConfig.no.config", PROPKEY_TUNNEL_NAME));
            return false;
        }        
        return true;
	}

	/**
	 * Setter for tunnelingInitiator.
	 * 
	 * @param tunnelingInitiator - The Type who initiates the tunneling.
	 * @return boolean - True if the property was set, otherwise False.
	 */
	private boolean setSocketType(String tunnelingInitiator) {
		SocketType tInitiator = SocketType.getSocketType(tunnelingInitiator);
        
        // A null result means the initiator value was not accepted, so the field stays null and
        // the config fails.
        if (tInitiator == null) {
            // Mark Configurations Satisfied as False
            _logger.warn(_resources.getString("ClientTunnelProtocolConfig.no.config", PROPKEY_TUNNELING_INITIATOR));
            return false;
        }
        
        // Set Values
        this.tunnelingInitiator = tInitiator;
        
        return true;
	}

	/**
	 * Setter for socketPort.
	 * 
	 * @param socketPort - Protocol Port.
	 * @return boolean - Always True.
	 */
	private boolean setSocketPort(int socketPort) {
		// Set Values
	    this.socketPort = socketPort;

        // Logging Privileged Port
        if (this.socketPort < 1024) {
            // Privileged Port if it is initiates and if it is a client
            if ((tunnelingInitiator != null) && tunnelingInitiator.equals(SocketType.Client)) {
                // This is reached only for a port below 1024 with a Client initiator. For example,
                // port 80 as Client warns, but port 80 as Server does not.
                String warnMsg = _resources.getString("ClientTunnelProtocolConfig.privileged.port", this.socketPort);
                _logger.warn(warnMsg);
            }
        }
        // Any int is stored, including 0 or a negative value, so the port never fails validation.
        return true;
	
	}

	/**
	 * Setter for protocol.
	 * 
	 * @param protocol - Tunneling Protocol Name.
	 * @return boolean - True if the property was set, otherwise False.
	 */
	private boolean setProtocol(String protocol) {
		// Check for Possible Error Conditions and Set Values
        if (protocol != null && protocol.length() != 0) {
            // A null or empty protocol name fails the config, just as the tunnel name does.
            this.protocol = protocol;
        } else {
            // Mark Configurations Satisfied as False
            _logger.warn(_resources.getString("ClientTunnelProtocolConfig.no.config", PROPKEY_PROTOCOL));
            return false;
        }
		return true;
	}

	public String getTunnelName() {
		return tunnelName;
	}

	public String getProtocol() {
		return protocol;
	}

	public int getSocketPort() {
		return socketPort;
	}

	public SocketType getTunnelingInitiator() {
		return tunnelingInitiator;
	}

	
	/**
	 * @return The boolean flag if Configurations are satisfied.
	 */
	public boolean areConfigsSatisfied () {
	    return areConfigsSatisfied;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString() {
        // Used by the debug log in the constructor, so it must work with unset (null) fields.
        return "HttpTunnel Configuratios: \n\t Tunnel Name: " + tunnelName + "\n\t Protocol: "
                + protocol + "\n\t Socket Port: " + socketPort + "\n\t Tunneling Initiator: " + tunnelingInitiator;
    }

}
