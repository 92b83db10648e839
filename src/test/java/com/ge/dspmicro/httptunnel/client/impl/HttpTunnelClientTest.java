/*
 * Runs the device's tunnel end to end: each test starts a TunnelServer on a fresh port with a
 * "behind" service and a "remote" port, activates the start component with tunnel "t" and device
 * "dev", and adds protocols through protocol components. Results are checked through the lines the
 * server prints, which awaitLine polls, through bytes passed between real sockets, and through
 * what was written to standard error. The fields hold state shared within one test, and stop
 * deactivates the service before stopping the server.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import static com.ge.dspmicro.httptunnel.client.impl.ClientTunnelProtocolConfig.*;
import static org.junit.Assert.*;

import com.ge.dspmicro.httpclient.impl.HttpClientFactoryService;
import com.ge.dspmicro.httptunnel.common.SocketType;
import com.ge.dspmicro.httptunnel.server.TunnelServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tunnel's jobs, through its two components as the program joins them, against the stand-in
 * tunnel server over HTTPS.
 */
public class HttpTunnelClientTest {
	/** Lines the server printed. */
	private final List<String> lines = new CopyOnWriteArrayList<>();

	/** Ports of the server's protocols: "remote" users connect to it, "behind" is reached from it. */
	private final Map<String, Integer> ports = new HashMap<>();

	/** Service behind the server. */
	private ServerSocket behind;

	/** The server and its port. */
	private TunnelServer server;
	/**
	 * Kept so that the restart test can open a new server on the same port that the tunnel's
	 * destination host names.
	 */
	private int serverPort;

	/** The start component. */
	private HttpTunnelClientService service;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick any free port.
		behind = new ServerSocket(0);
		ports.put("behind", behind.getLocalPort());
		ports.put("remote", freePort());
		serverPort = freePort();
		server = new TunnelServer(serverPort, ports, lines::add);
	}

	@After
	public void stop() throws Exception {
		// Tests that never call start, such as protocolSettingsFromADictionary, leave service
		// null.
		if (service != null) {
			service.deactivate();
		}
		server.stop();
		behind.close();
	}

	@Test
	public void startsAndListens() throws Exception {
		start();
		awaitLine("CREATE_DEVICE_SESSION device=dev");
		awaitLine("DEVICE_LISTEN device=dev");
		assertTrue(service.getTunnel().isActive());
	}

	@Test
	public void serverInitiatedSessionCarriesBytesBothWays() throws Exception {
		start();
		serverInitiatedSession();
	}

	@Test
	public void deviceInitiatedSessionCarriesBytesBothWays() throws Exception {
		start();
		deviceInitiatedSession();
		awaitLine("INIT_SESSION device=dev");
	}

	@Test
	public void removingAProtocolUnregistersIt() throws Exception {
		start();
		ClientTunnelProtocolService remote = protocol("remote", 7, "Server");
		int port = freePort();
		ClientTunnelProtocolService local = protocol("behind", port, "Client");
		remote.deactivate();
		local.deactivate();
		// The server-initiated protocol is unregistered with the server, while the
		// device-initiated one must close its own listening port, which refuses then checks.
		awaitLine("SERVER_CONFIG_CLOSE device=dev session=null protocol=remote");
		await("port closed", () -> refuses(port));
	}

	@Test
	public void closingEitherEndClosesTheOther() throws Exception {
		start();
		Socket[] remote = serverInitiatedSession();
		remote[0].close();
		// A read of -1 shows that the close at one end reached the far socket as end of stream.
		assertEquals(-1, remote[1].getInputStream().read());
		Socket[] local = deviceInitiatedSession();
		local[0].close();
		assertEquals(-1, local[1].getInputStream().read());
		awaitLine("CLOSE_SESSION device=dev");
	}

	@Test
	public void unknownProtocolOrClosedPortIsAnsweredWithCloseSession() throws Exception {
		start();
		UUID unknown = UUID.randomUUID();
		// A protocol that was never configured gives no session (null), and the tunnel answers
		// with CLOSE_SESSION under that UUID.
		assertNull(service.getTunnel().createClientSession(unknown, "nothing"));
		awaitLine("CLOSE_SESSION device=dev session=" + unknown);

		// Nothing listens on the fresh port, so the session the server asks for cannot reach its
		// target and the user's connection is closed.
		protocol("remote", freePort(), "Server");
		Socket user = connect(ports.get("remote"));
		assertEquals(-1, user.getInputStream().read());
	}

	@Test
	public void serverRestartReopensTheDeviceSessionAndServerStopTimesOut() throws Exception {
		start();
		protocol("remote", 7, "Server");
		awaitLine("SERVER_CONFIG_INIT");
		server.stop();
		// Cleared so that the waits below match only lines from the new server.
		lines.clear();
		server = new TunnelServer(serverPort, ports, lines::add);
		// The new server does not know the device, so a listen request gets 404 and the tunnel
		// opens a new device session and registers the protocol again.
		awaitLine("CREATE_DEVICE_SESSION device=dev");
		awaitLine("SERVER_CONFIG_INIT device=dev session=null protocol=remote");
		server.stop();
		// With no server left, the test expects the tunnel to give up within the 10 s wait, given
		// the 3 s connect timeout set in start.
		await("tunnel destroyed", () -> !service.getTunnel().isActive());
	}

	@Test
	public void shutdownEndsTheDeviceSessionAndClosesSockets() throws Exception {
		start();
		Socket[] remote = serverInitiatedSession();
		Socket[] local = deviceInitiatedSession();
		service.deactivate();
		awaitLine("DESTROY_DEVICE_SESSION device=dev");
		assertEquals(-1, remote[1].getInputStream().read());
		assertEquals(-1, local[0].getInputStream().read());
		// local[0] is connected to the device's listening port, so its remote port is the one that
		// must close.
		await("port closed", () -> refuses(local[0].getPort()));
	}

	@Test
	public void cloudVariantPostsEachRequestTypeToItsPath() throws Exception {
		// With the cloud flag set, each request type goes to its own path under the destination
		// host.
		start(HttpTunnelClientConfigs.PROPKEY_USE_PREDIX_CLOUD, "true");
		protocol("remote", 7, "Server");
		awaitLine("/v1/newDeviceSession CREATE_DEVICE_SESSION");
		awaitLine("/v1/registerProtocol SERVER_CONFIG_INIT");
		awaitLine("/v1/requestListen DEVICE_LISTEN");
	}

	@Test
	public void protocolSettingsFromADictionary() {
		ClientTunnelProtocolConfig config = config("ssh", "22", "server");
		assertTrue(config.areConfigsSatisfied());
		assertEquals("ssh", config.getProtocol());
		assertEquals(22, config.getSocketPort());
		assertEquals(SocketType.Server, config.getTunnelingInitiator());
		// The empty result shows that port 80 raises no warning for a server-initiated protocol;
		// only a client-initiated one warns.
		assertEquals("", warningsOf(() -> config("ssh", "80", "Server")));
		assertTrue(warningsOf(() -> config("ssh", "80", "Client")).contains("Port 80 is a privileged port"));
	}

	@Test
	public void badConfigurationsAreRefusedWithAWarning() throws Exception {
		assertTrue(warningsOf(() -> assertFalse(config(null, "22", "Server").areConfigsSatisfied())).contains(PROPKEY_PROTOCOL));
		assertTrue(warningsOf(() -> assertFalse(config("ssh", "22", "Device").areConfigsSatisfied()))
				.contains(PROPKEY_TUNNELING_INITIATOR));
		String key = HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST;
		// A null value removes the destination host, so the configuration is unsatisfied and the
		// tunnel stays inactive.
		assertTrue(warningsOf(() -> start(key, null)).contains(key));
		assertFalse(service.getTunnel().isActive());
		// A protocol offered to an inactive tunnel is not added.
		protocol("behind", 7, "Server");
		assertTrue(service.getTunnel().getProtocolConfigs().isEmpty());
		// Its factory references are never set, and the test expects its tunnel to stay inactive.
		HttpTunnelClientService noFactory = new HttpTunnelClientService();
		noFactory.activate(Map.of(HttpTunnelClientConfigs.PROPKEY_TUNNEL_NAME, "t", key, "localhost:" + serverPort,
				HttpTunnelClientConfigs.PROPKEY_DEVICE_ID, "dev"));
		assertFalse(noFactory.getTunnel().isActive());
		noFactory.deactivate();
	}

	/** Activates the start component as SCR would, with settings changed or removed (null). */
	private void start(String... changes) {
		Map<String, Object> cfg = new HashMap<>(Map.of(HttpTunnelClientConfigs.PROPKEY_TUNNEL_NAME, "t",
				HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "localhost:" + serverPort,
				HttpTunnelClientConfigs.PROPKEY_DEVICE_ID, "dev", HttpTunnelClientConfigs.PROPKEY_CONNECT_TIMEOUT, "3"));
		// The changes are taken as key/value pairs, for example start(key, null).
		for (int i = 0; i < changes.length; i += 2) {
			cfg.put(changes[i], changes[i + 1]);
			// HashMap allows a null value, and removing null from the values view drops that
			// entry, so a null change deletes the key.
			cfg.values().remove(null);
		}
		HttpClientFactoryService factory = new HttpClientFactoryService();
		service = new HttpTunnelClientService();
		// One factory object fills both references.
		service.httpClientFactory = factory;
		service.predixHttpClientFactory = factory;
		service.activate(cfg);
	}

	/** @return A protocol component activated as SCR would. */
	private ClientTunnelProtocolService protocol(String name, int port, String initiator) {
		ClientTunnelProtocolService protocol = new ClientTunnelProtocolService();
		protocol.tunnelService = service;
		protocol.activate(Map.of(PROPKEY_TUNNEL_NAME, "t", PROPKEY_PROTOCOL, name, PROPKEY_SOCKET_PORT, port,
				PROPKEY_TUNNELING_INITIATOR, initiator));
		return protocol;
	}

	/** @return Protocol settings from a dictionary; a null name is left out. */
	private static ClientTunnelProtocolConfig config(String name, String port, String initiator) {
		Hashtable<String, Object> dictionary = new Hashtable<>(Map.of(PROPKEY_TUNNEL_NAME, "t",
				PROPKEY_SOCKET_PORT, port, PROPKEY_TUNNELING_INITIATOR, initiator));
		if (name != null) {
			dictionary.put(PROPKEY_PROTOCOL, name);
		}
		return new ClientTunnelProtocolConfig(dictionary);
	}

	/** @return What the action logged to standard error. */
	private static String warningsOf(Runnable action) {
		PrintStream err = System.err;
		ByteArrayOutputStream warnings = new ByteArrayOutputStream();
		// Autoflush pushes each print into the buffer at once.
		System.setErr(new PrintStream(warnings, true));
		try {
			action.run();
		} finally {
			// Restored in finally, so an assertion failing inside the action still leaves standard
			// error as it was.
			System.setErr(err);
		}
		return warnings.toString();
	}

	/** @return The remote user's and the device's target's ends of a new server-initiated session. */
	private Socket[] serverInitiatedSession() throws Exception {
		// This socket plays the device's local target, and its port becomes the protocol's port.
		ServerSocket target = new ServerSocket(0);
		protocol("remote", target.getLocalPort(), "Server");
		return session(connect(ports.get("remote")), target);
	}

	/** @return The local client's and the server's target's ends of a new device-initiated session. */
	private Socket[] deviceInitiatedSession() throws Exception {
		int port = freePort();
		protocol("behind", port, "Client");
		return session(connect(port), behind);
	}

	/** @return Both ends of a session, once bytes went each way. */
	private static Socket[] session(Socket from, ServerSocket target) throws Exception {
		// Bounds the wait for the tunnel's connection to 10 s instead of blocking forever.
		target.setSoTimeout(10000);
		Socket to = target.accept();
		to.setSoTimeout(10000);
		// Sending ping one way and pong the other proves that bytes cross in both directions.
		relay(from, to, "ping");
		relay(to, from, "pong");
		return new Socket[] { from, to };
	}

	/** Writes text on one socket and reads it from the other. */
	private static void relay(Socket from, Socket to, String text) throws Exception {
		from.getOutputStream().write(text.getBytes());
		// readNBytes blocks until all the bytes arrive, within the socket's 10 s timeout, and the
		// texts are ASCII, so the character count equals the byte count.
		assertEquals(text, new String(to.getInputStream().readNBytes(text.length())));
	}

	/** @return A socket to the port, once it listens. */
	private static Socket connect(int port) throws Exception {
		// The port may be opened by another thread a little later, so a refused connection is
		// retried: 51 tries, 100 ms apart, about 5 s.
		for (int i = 0;; i++) {
			try {
				Socket socket = new Socket("localhost", port);
				socket.setSoTimeout(10000);
				return socket;
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** @return True when nothing listens on the port. */
	private static boolean refuses(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("localhost", port), 200);
			return false;
		} catch (ConnectException e) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** @return A port nothing listens on. */
	private static int freePort() throws Exception {
		// The socket is closed on return, so the port is released for the caller.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Waits up to 10 s for a line of the server that holds the text. */
	private void awaitLine(String text) throws Exception {
		await(text, () -> lines.stream().anyMatch(line -> line.contains(text)));
	}

	/** Waits up to 10 s for the condition. */
	private static void await(String what, BooleanSupplier condition) throws Exception {
		// 100 tries at 100 ms make the 10 s limit, and the check after the loop gives the failure
		// message.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue("waited for " + what, condition.getAsBoolean());
	}
}
