package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httptunnel.client.api.HttpTunnelException;
import com.ge.dspmicro.httptunnel.common.AbstractHttpTunnel;
import com.ge.dspmicro.httptunnel.common.ISessionTimeoutManagerCallback;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.ServerSocketSession;
import com.ge.dspmicro.httptunnel.common.SessionTimeoutManager;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.SocketType;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Device HTTP Tunnel.
 */
public class HttpTunnelClientImpl extends AbstractHttpTunnel implements ISessionTimeoutManagerCallback {
    /** Logger implementation. */
    private static Logger _logger = LoggerFactory.getLogger(HttpTunnelClientImpl.class);

    /** Internationalization resources. */
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

    /** Lock for waiting for configs. */
    private final Object lock = new Object();

    /** Lock on the executor service. */
    private final Object executorLock = new Object();

    /** Map of all current client sessions. */
    private Map<UUID, ClientSession> clientSessionMap;

    /** Map of all protocol responders. */
    private Map<String, ClientTunnelProtocolConfig> protocolConfigSockets;
    
    /** Map of all server socket protocol responders. */
    private Map<String, ClientTunnelProtocolConfig> protocolConfigServerSockets;

    /** HttpClient instance for http communication. */
    private IHttpClient httpClient;

    /** Url to the remote server. */
    private String destinationUri;

    /** HttpTunnel Configurations. */
    private HttpTunnelClientConfigs httpTunnelConfigs;

    /** ServerListener. */
    private ServerListener serverListener;

    /** Exchange executor. */
    private ExecutorService tunnelExchangeExecutor;

    /** Date and time server was last checked. */
    private Date serverLastCheck;

    /** Is the httpTunnel Active. */
    private boolean active;

    /** Session Timeout Manager. */
    private SessionTimeoutManager sessionTimeoutManager;

	/** Connection timeout in seconds. */
	private long timeout;

    /** Device identifier. */
    private String deviceId;
    
    /**
     * Used only when the configs ask for the Predix cloud; otherwise httpClientFactory is used.
     */
    private IPredixCloudHttpClientFactory predixHttpClientFactory;
    
    private IHttpClientFactory httpClientFactory;

    /**
     * Constructor for the httpTunnel.
     * 
     */
    public HttpTunnelClientImpl() {
        // Concurrent maps let clearClientSessions and destroyClientSession remove entries while
        // iterating keySet without a ConcurrentModificationException.
        clientSessionMap = new ConcurrentHashMap<UUID, ClientSession>();
        protocolConfigSockets = new ConcurrentHashMap<String, ClientTunnelProtocolConfig>();
        protocolConfigServerSockets = new ConcurrentHashMap<String, ClientTunnelProtocolConfig>();
    }

    /**
     * Start up of the HTTP Tunnel.
     * 
     * @param configs httpTunnel configurations.
     * @return boolean if successfully started.
     */
    public boolean init(HttpTunnelClientConfigs configs) {
        // active must be true before serverConnect, because its wait loop exits as soon as active
        // turns false.
        active = true;
        httpTunnelConfigs = configs;

        // verify config information
        if (!httpTunnelConfigs.areConfigsSatisfied()) {
            String warnMsg = _resources.getString("HttpTunnelClientImpl.client.start.failed");
            _logger.warn(warnMsg);
            active = false;
            return false;
        }

        // This value is in seconds. A value of 0 disables the counting in serverConnect's wait
        // loop, so the wait ends only when the connect task finishes or the tunnel goes inactive.
        timeout = httpTunnelConfigs.getConnectTimeout();

        // set Destination Host
        destinationUri = "https://" + httpTunnelConfigs.getDestinationHost();

        // set ServerListener
        serverListener = getNewServerListener();

        // Setup Http Client
        try {
        	// HttpTunnelException is thrown unchecked from createHttpClient when neither factory
        	// has been set.
        	httpClient = createHttpClient();
        } catch (ConfigurationException e) {
            _logger.error(_resources.getString("HttpTunnelClientImpl.predixcloudcreate.error", e.getMessage()));
            active = false;
            return false;
        } catch (HttpTunnelException e) {
        	active = false;
        	return false;
        }

        // Try to connect to server
        synchronized (lock) {
            // serverConnect waits on this same lock. lock.wait releases the monitor held here
            // during each 100 ms pause.
            if (!serverConnect()) {
                String warnMsg = _resources.getString("HttpTunnelClientImpl.error.server.connect");
                _logger.warn(warnMsg);
                // active is still true here, so destroy sends DESTROY_DEVICE_SESSION and shuts
                // down the executor created by serverConnect.
                destroy();
                return false;
            }
            // The session timeout manager measures from this time through
            // getSessionLastConnectionTime.
            updateServerConnectTime();
            String infoMsg = _resources.getString("HttpTunnelClientImpl.server.connect", httpTunnelConfigs.getDestinationHost());
            _logger.info(infoMsg);
        }

        // start listening for server requests
        new Thread(serverListener).start(); 

        // Start Session Timeout Manager, add current device.
        sessionTimeoutManager = new SessionTimeoutManager(this, timeout);
        // On expiry the manager calls sessionTimeout, which calls destroy.
        sessionTimeoutManager.addSession(deviceId);
        new Thread(sessionTimeoutManager).start();

        // everything is good at this point return true.
        return true;
    }

    /**
     * Creates a http client based on a configuration property
     * @return instance of the http client
     * @throws ConfigurationException 
     */
    public IHttpClient createHttpClient() throws ConfigurationException {
    	// The Predix factory takes precedence only when both the flag and the factory are present.
    	// With no usable factory, no client is created and an exception is thrown.
    	if(this.httpTunnelConfigs.usePredixCloud() && this.predixHttpClientFactory != null) {
    		return this.predixHttpClientFactory.createPredixCloudHttpClient();
    	} else if (this.httpClientFactory != null) {
    		return this.httpClientFactory.createHttpClient();
    	} else {
    		String errMsg = _resources.getString("HttpTunnelClientImpl.no.client.created");
            _logger.error(errMsg);
            throw new HttpTunnelException(errMsg);
    	}    	
    }
        
    
    public void setPredixHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) {
		this.predixHttpClientFactory = predixHttpClientFactory;
	}
    
    public void setHttpClientFactory(IHttpClientFactory httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

    /**
     * Attempt to Connect to the Server.
     * 
     * @return boolean if successfully connected.
     */
    public boolean serverConnect() {
        // Send a create device session request to the server
        String reason = _resources.getString("HttpTunnelClientImpl.device.starting");
        TunnelExchange serverExchange = new TunnelExchange(RequestType.CREATE_DEVICE_SESSION, null, reason, null);
        PushExchange pushExchange = new PushExchange(httpClient, serverExchange,
                getListenURI(RequestType.CREATE_DEVICE_SESSION), httpTunnelConfigs.getTunnelName(), deviceId, this);
        Future<?> connectToServerTask;

        // start the PushExchange thread.
        synchronized (executorLock) {
            // Replacing the executor drops any exchanges still queued on the old one. The single
            // thread keeps exchanges sent in submission order.
            if (tunnelExchangeExecutor != null) {
                tunnelExchangeExecutor.shutdownNow();
            }
            tunnelExchangeExecutor = Executors.newSingleThreadExecutor();
            connectToServerTask = tunnelExchangeExecutor.submit(pushExchange);
        }

        // wait to make sure it has a connection
        connectToServerTask.isDone();
        int count = 0;
        // Each check waits 100 ms. For example, a connect timeout of 5 gives 51 checks, about 5.1
        // s.
        int checkTimes = (httpTunnelConfigs.getConnectTimeout() * 10) + 1;
        while ((count < checkTimes) && active && !connectToServerTask.isDone()) {
            try {
                synchronized (lock) {
                    lock.wait(100);
                }
            } catch (InterruptedException iex) {
                // log information about interruption
                String errMsg = _resources.getString("HttpTunnelClientImpl.error.on.server.connect.retry");
                _logger.debug(errMsg, iex);
            }
            // With a timeout of 0, count never advances, so the loop has no upper bound.
            if (timeout != 0) {
            	count++;
            }
        }

        // Make Sure it was successful.
        if (pushExchange.isRequestOk()) {
        	if (timeout != 0) {
        		// count * 100 approximates the elapsed milliseconds, e.g. 12 checks gives 1200.
        		_logger.info(_resources.getString("HttpTunnelClientImpl.connection.made", count * 100));
        	}
            // Still Need to Send Configurations
            for (String protocolName : protocolConfigSockets.keySet()) {
                // Every server-initiated protocol is registered again on each successful connect,
                // so configs added before this device session reach the server.
                reason = _resources.getString("HttpTunnelClientImpl.device.configuration.added");
                createExchange(RequestType.SERVER_CONFIG_INIT, null, reason, protocolName, deviceId);
            }

            // All Done
            return true;
        } else {
        	if (timeout != 0) {
        		_logger.info(_resources.getString("HttpTunnelClientImpl.connection.not-made", count * 100));
        	}
            return false;
        }
    }

    /**
     * Called whenever contact with the server is confirmed. It resets the timeout manager's
     * reference time.
     */
    @Override
    public synchronized void updateServerConnectTime() {
        serverLastCheck = new Date();
    }

    /**
     * return last date the server was checked.
     * 
     * @return Date of last server check.
     */
    public Date getServerLastCheck() {
        return serverLastCheck;
    }

    /**
     * @return if HttpTunnel is active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Clean up, Destroys all connection and closes down HttpTunnel.
     */
    public void destroy() {
        // This guard and its turning active false are one step under the monitor, so destroy runs
        // once, even though init failure, sessionTimeout and shutdown can each call it.
        synchronized (this) {
            if (!active) {
                return;
            }
            active = false;
        }

        // Stop Timeout Manager, so that it does not attempt to destroy the session again
        if (sessionTimeoutManager != null) {
            sessionTimeoutManager.stopSessionTimeoutManager();
            sessionTimeoutManager = null;
        }

        // Stop the listener first, so that the server forgetting the device does not make it open
        // a new device session.
        if (serverListener != null) {
            serverListener.stopListening();
            serverListener = null;
        }

        // Send Exit message to the Server
        synchronized (lock) {
            String reason = _resources.getString("HttpTunnelClientImpl.device.shutdown");
            // The exit message is queued on the exchange executor. The one-second wait gives it
            // time to go out before shutdownNow interrupts the thread.
            createExchange(RequestType.DESTROY_DEVICE_SESSION, null, reason, null, deviceId);
            try {
                lock.wait(1000);
            } catch (InterruptedException iex) {
                _logger.error("Wait Interrupted.", iex);
            }            

            // stop executor
            synchronized (executorLock) {
                tunnelExchangeExecutor.shutdownNow();
            }
        }

        // Start Cleanup
        
        // Close Server Sockets
        for(String protocolName: serverSocketSessions.keySet()) {
        	removeServerSocketSession(serverSocketSessions, protocolName);
        }

        // Cleanup Map of current Sessions
        clearClientSessions();

        // Close Connection
        if (httpClient != null) {
        	// The client is returned to the same factory that createHttpClient picked under the
        	// same conditions.
        	if(this.httpTunnelConfigs.usePredixCloud() && this.predixHttpClientFactory != null) {
        		this.predixHttpClientFactory.deleteHttpClient(httpClient);
        	} else if (this.httpClientFactory != null) {
        		this.httpClientFactory.deleteHttpClient(httpClient);
        	}        	
            httpClient = null;
        }

        // Clear Config Options
        httpTunnelConfigs = null;

        // Clean up protocol configurations
        protocolConfigSockets.clear();
        protocolConfigServerSockets.clear();
    }

    /**
     * Clean out all current sessions.
     * 
     * <p>
     * Destroys every current client session.
     * 
     */
    public void clearClientSessions() {
        // Iterating the keys while destroyClientSession removes them is allowed on a
        // ConcurrentHashMap.
        for (UUID sessionUuid : clientSessionMap.keySet()) {
            destroyClientSession(sessionUuid);
        }
    }

    @Override
    public void sessionTimeout(String deviceId) {
        String errMsg = _resources.getString("HttpTunnelClientImpl.error.on.server.connect.retry", serverLastCheck);
        _logger.error(errMsg);
        destroy();
    }

    @Override
    public Date getSessionLastConnectionTime(String deviceId) {
        return serverLastCheck;
    }

    /**
     * Method to Tell Client session to Clean up itself by closing all spawned tunnels.
     * 
     * @param sessionUuid - Identification token for this current session.
     */
    public void destroyClientSession(UUID sessionUuid) {
        // Removing before destroying means a second call with the same UUID, for example from
        // socketClosed, finds nothing and does nothing.
        ClientSession clientSession = clientSessionMap.remove(sessionUuid);
        if (clientSession != null) {
            clientSession.destroy();
        }
    }

    /**
     * Creates Socket Session for a tunnel connection.
     * 
     * @param sessionUuid - Identification token for this current session.
     * @param tunnelingProtocol - The Tunneling protocol.
     * @return SocketSession - New Socket Session.
     */
    public SocketSession createSocketSession(UUID sessionUuid, String tunnelingProtocol) {
        // Check if protocol config exists
        ClientTunnelProtocolConfig protocolConfig = protocolConfigSockets.get(tunnelingProtocol.toLowerCase());

        // Keys are stored lower-cased in addTunnelProtocolConfig, so lookups ignore case.
        // tunnelingProtocol must not be null.
        if (protocolConfig == null) {
            // Server sent an init message for a protocol the client does not provide
            RequestType requestType = RequestType.CLOSE_SESSION;
            String reason = _resources.getString("HttpTunnelClientImpl.client.request.configproblem", tunnelingProtocol);
            // The server is told to close its side, and null signals the caller that no session
            // exists.
            createExchange(requestType, sessionUuid, reason, null, deviceId);
            return null;
        }

        // Open the Socket on the Device's Node
        int socketPort = protocolConfig.getSocketPort();
        Socket socket = openPort(socketPort);

        // A null socket means the local port could not be opened. The port number goes into the
        // close reason.
        if (socket == null) {
            RequestType requestType = RequestType.CLOSE_SESSION;
            String reason = _resources.getString("HttpTunnelClientImpl.client.request.socketproblem", socketPort);
            createExchange(requestType, sessionUuid, reason, null, deviceId);
        
            return null;
        }

        // Return New Socket Session Object
        return getNewSocketSession(socket, tunnelingProtocol, sessionUuid, deviceId, httpTunnelConfigs.getBufferSize());
    }

    /**
     * Create New Client Session.
     * 
     * <p>
     * Creates A socket on Port given the Tunneling Port in the Tunneling Protocol Port.
     * 
     * @param sessionUuid - Identification token.
     * @param tunnelingProtocol - Tunneling Protocol Name.
     * @return sessionUuid - Identification token.
     */
    public UUID createClientSession(UUID sessionUuid, String tunnelingProtocol) {
        SocketSession socketSession = createSocketSession(sessionUuid, tunnelingProtocol);
        // for socket errors: not as an exception because the error condition is created normally at runtime
        if (socketSession == null) {
            return null;
        }
        
        return createClientSession(socketSession);
    }

    /**
     * Create New Client Session.
     * 
     * <p>
     * Uses the socket from the ServerSocket spawned session.
     * 
     * @param socket - New client socket.
     * @param tunnelingProtocol - Tunneling Protocol Name.
     * @return sessionUuid - Identification token.
     */
    public UUID createClientSession(Socket socket, String tunnelingProtocol) {
        // This path builds the SocketSession directly from an accepted socket. The session UUID
        // comes from that SocketSession.
        SocketSession socketSession = new SocketSession(socket, tunnelingProtocol, this, deviceId, httpTunnelConfigs.getBufferSize());

        return createClientSession(socketSession);
    }

    /**
     * Create New Client Session.
     * 
     * <p>
     * Registers a client session for the given socket session.
     * 
     * @param socketSession - current socketSession object.
     * @return sessionUuid - Identification token.
     */
    public UUID createClientSession(SocketSession socketSession) {
        // Creates the client session
        ClientSession client = new ClientSession(
        									httpClient, 
        									socketSession, 
        									destinationUri, 
        									deviceId,
        									this.httpTunnelConfigs.usePredixCloud());
        // Keyed by the socket session UUID, the same key destroyClientSession and socketClosed
        // use.
        clientSessionMap.put(socketSession.getSocketSessionUuid(), client);
        return socketSession.getSocketSessionUuid();        
    }

    public void addTunnelProtocolConfig(ClientTunnelProtocolConfig tunnelProtocolConfig) {
        // A Server initiator opens an outgoing socket on demand through protocolConfigSockets. Any
        // other initiator listens locally through a ServerSocket on the configured port.
        if (tunnelProtocolConfig.getTunnelingInitiator() == SocketType.Server) { //Protocol initiated at server side, meaning server sockets
            protocolConfigSockets.put(tunnelProtocolConfig.getProtocol().toLowerCase(), tunnelProtocolConfig);

            // Now Send a Server Configuration Message to Server
            String reason = _resources.getString("HttpTunnelClientImpl.device.configuration.added");
            String tunnelingProtocol = tunnelProtocolConfig.getProtocol();
            createExchange(RequestType.SERVER_CONFIG_INIT, null, reason, tunnelingProtocol, deviceId);
        } else { //Protocol initiated at client
        	try {
	        	// The config is recorded before the port opens, so it stays in the map even when
	        	// opening the port fails.
	        	protocolConfigServerSockets.put(tunnelProtocolConfig.getProtocol().toLowerCase(), tunnelProtocolConfig);
	            ServerSocket serverSocket = openServerSocket(tunnelProtocolConfig.getSocketPort());
	            ServerSocketSession ssSession = startServerSocketSession(serverSocket, tunnelProtocolConfig.getProtocol(), deviceId);
	            this.serverSocketSessions.put(tunnelProtocolConfig.getProtocol().toLowerCase(),
	            		ssSession);
	        } catch (IOException e) {
	            String errMsg = _resources.getString("HttpTunnelClientImpl.error.port.open", 
	            		Integer.toString(tunnelProtocolConfig.getSocketPort()));
	            _logger.error(errMsg);
	        }
        }
    }

    /**
     * Removes a tunnel from the Configuration Map.
     * 
     * @param tunnelProtocolConfig - Configuration profile for node.
     */
    public void removeTunnelProtocolConfig(ClientTunnelProtocolConfig tunnelProtocolConfig) {
    	// Ignored while inactive, because destroy has already cleared both maps and closed the
    	// server sockets.
    	if(!this.active) {
    		return;
    	}
        // Remove Map
        if (tunnelProtocolConfig.getTunnelingInitiator() == SocketType.Server) {
            protocolConfigSockets.remove(tunnelProtocolConfig.getProtocol().toLowerCase());

            // Now Send a Server Configuration Shutdown Message to Server
            String reason = _resources.getString("HttpTunnelClientImpl.device.configuration.added");
            String tunnelingProtocol = tunnelProtocolConfig.getProtocol();
            createExchange(RequestType.SERVER_CONFIG_CLOSE, null, reason, tunnelingProtocol, deviceId);
        } else {
            protocolConfigServerSockets.remove(tunnelProtocolConfig.getProtocol().toLowerCase());
            // Lower-cased to match the key used when the session was added.
            removeServerSocketSession(serverSocketSessions, tunnelProtocolConfig.getProtocol().toLowerCase());
        }
    }

    /**
     * Called to set the identification token for device and accept server requests.
     * 
     * @param deviceId Unique identifier for the device
     */
    public void setDeviceIdentification(String deviceId) {
        // This must be set before init, because the connect request and the ServerListener capture
        // deviceId when they are created.
        this.deviceId = deviceId;
    }

    @Override
    public void socketClosed(UUID sessionUuid, String theDeviceId) {
        // The local session is destroyed before the server is told to close its side.
        destroyClientSession(sessionUuid);

        // send a Close Session Exchange
        RequestType requestType = RequestType.CLOSE_SESSION;
        String reason = _resources.getString("HttpTunnelClientImpl.socket.closed");
        createExchange(requestType, sessionUuid, reason, null, deviceId);
    }

    @Override
    public void logSocketUnknownHostException(String host) {
        String errMsg = _resources.getString("HttpTunnelClientImpl.error.unknownhost", host);
        _logger.error(errMsg);
    }

    @Override
    public void logSocketIOException(int socketPort, String host) {
        String errMsg = _resources.getString("HttpTunnelClientImpl.error.opening.socket", socketPort, host);
        _logger.error(errMsg);
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getTunnelName() {
        return httpTunnelConfigs.getTunnelName();
    }

    @Override
    public IHttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public String getListenURI(RequestType requestType) {
    	// Non-Predix servers receive every exchange at the bare destination URI. On the Predix
    	// cloud each request type gets its own path, e.g. CREATE_DEVICE_SESSION posts to
    	// destinationUri + "/v1/newDeviceSession".
    	if(!httpTunnelConfigs.usePredixCloud()) {
    		return destinationUri;
    	} 
    	
        String destUri = destinationUri;
        
        switch (requestType) {
        	case CREATE_DEVICE_SESSION:
        		destUri += "/v1/newDeviceSession";
        		break;
        	case DESTROY_DEVICE_SESSION:
        		destUri += "/v1/endDeviceSession";
        		break;
        	case INIT_SESSION:
        		destUri += "/v1/startSession";
        		break;
        	case CLOSE_SESSION:
        		destUri += "/v1/endSession";
        		break;
        	case DEVICE_LISTEN:
        		destUri += "/v1/requestListen";
        		break;
        	case SERVER_CONFIG_CLOSE:
        		destUri += "/v1/unregisterProtocol";
        		break;
        	case SERVER_CONFIG_INIT:
        		destUri += "/v1/registerProtocol";
        		break;	
        	// Unmapped request types fall back to the bare destination URI.
        	default:        		
        		break;        	
        }

        return destUri;
    }

    public Map<UUID, ClientSession> getClientSessionMap() {
        return clientSessionMap;
    }

    public Map<String, ClientTunnelProtocolConfig> getProtocolConfigs() {
        // Returns the live map of server-initiated configs only; client-initiated ones live in
        // protocolConfigServerSockets.
        return protocolConfigSockets;
    }

    public ServerListener getServerListener() {
        return serverListener;
    }

    public HttpTunnelClientConfigs getHttpTunnelConfigs() {
        return httpTunnelConfigs;
    }

    @Override
    public void sendExchange(TunnelExchange tunnelExchange, String theDeviceId) {
        PushExchange pushExchange = new PushExchange(httpClient, tunnelExchange,
                getListenURI(tunnelExchange.getRequestType()), httpTunnelConfigs.getTunnelName(), theDeviceId, this);

        synchronized (executorLock) {
            // This requires the executor created by serverConnect. After destroy's shutdownNow,
            // further submissions are rejected by the executor.
            tunnelExchangeExecutor.execute(pushExchange);
        }
    }

    @Override
    public UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String theDeviceId) {
        return createClientSession(socket, tunnelingProtocol);
    }

    @Override
    public void createExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol, String theDeviceId) {
        TunnelExchange serverExchange = new TunnelExchange(requestType, sessionUuid, reason, tunnelingProtocol);
        sendExchange(serverExchange, theDeviceId);
    }

    public ServerListener getNewServerListener() {
        // The listener keeps the deviceId current at creation, so later changes to deviceId do not
        // reach it.
        return new ServerListener(this, deviceId);
    }
}
