// Stand-in for the tunnel server, which is not part of this project: it answers the device's
// exchanges over HTTPS (the JVM's standard key-store properties) and relays session bytes.
package com.ge.dspmicro.httptunnel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

/**
 * Tunnel server for devices. A server-initiated protocol, once registered, listens on its port for
 * remote users; a device-initiated session connects to its protocol's port on this host.
 */
public class TunnelServer {
	/** The HTTPS server. */
	private final HttpsServer http;

	/** Port of each protocol. */
	private final Map<String, Integer> ports;

	/** Receives one line per request. */
	private final Consumer<String> out;

	/** Server exchanges waiting for each known device. */
	private final Map<String, BlockingQueue<Map<String, String>>> devices = new ConcurrentHashMap<>();

	/** Listening sockets of registered protocols, by "device/protocol". */
	private final Map<String, ServerSocket> listeners = new ConcurrentHashMap<>();

	/** Relayed sessions by session UUID. */
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();

	/** One relayed session. */
	private static final class Session {
		/** Device of the session. */
		final String deviceId;

		/** Bytes read from the socket; an empty array marks its end. */
		final BlockingQueue<byte[]> toDevice = new LinkedBlockingQueue<>();

		/** Bytes from the device that came before the socket. */
		final ByteArrayOutputStream early = new ByteArrayOutputStream();

		/** The socket on this side, once there is one. */
		Socket socket;

		/** @param deviceId - Device of the session. */
		Session(String deviceId) {
			this.deviceId = deviceId;
		}
	}

	/**
	 * Starts the server.
	 * 
	 * @param port - HTTPS port.
	 * @param ports - Port of each protocol.
	 * @param out - Receives one line per request.
	 * @throws Exception when the port or the key store can't be used.
	 */
	public TunnelServer(int port, Map<String, Integer> ports, Consumer<String> out) throws Exception {
		this.ports = ports;
		this.out = out;
		http = HttpsServer.create(new InetSocketAddress(port), 50);
		http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	/** Stops the server and closes its sockets. */
	public void stop() {
		http.stop(0);
		listeners.values().forEach(TunnelServer::close);
		sessions.values().forEach(s -> close(s.socket));
	}

	/** @param ex - One exchange to answer. */
	private void handle(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("requestType");
		String dev = ex.getRequestHeaders().getFirst("deviceId");
		String id = ex.getRequestHeaders().getFirst("sessionUuid");
		String proto = ex.getRequestHeaders().getFirst("tunnelingProtocol");
		out.accept(ex.getRequestURI().getPath() + " " + type + " device=" + dev + " session=" + id + " protocol=" + proto);
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] reply = new byte[0];
		int status = 200;
		try {
			switch (type) {
				case "CREATE_DEVICE_SESSION":
					devices.put(dev, new LinkedBlockingQueue<>());
					break;
				case "DESTROY_DEVICE_SESSION":
					devices.remove(dev);
					listeners.entrySet().removeIf(e -> e.getKey().startsWith(dev + "/") && close(e.getValue()));
					sessions.values().removeIf(s -> s.deviceId.equals(dev) && close(s.socket));
					break;
				case "SERVER_CONFIG_INIT":
					if (!listeners.containsKey(dev + "/" + proto)) {
						listen(dev, proto, new ServerSocket(ports.get(proto)));
					}
					break;
				case "SERVER_CONFIG_CLOSE":
					close(listeners.remove(dev + "/" + proto));
					break;
				case "INIT_SESSION":
					try {
						attach(id, dev, new Socket("localhost", ports.get(proto)));
					} catch (Exception e) {
						sessions.remove(id);
						tell(dev, Map.of("requestType", "CLOSE_SESSION", "sessionUuid", id));
						throw e;
					}
					break;
				case "SESSION_DATA":
					Session session = session(id, dev);
					synchronized (session) {
						if (session.socket == null) {
							session.early.write(body);
						} else {
							session.socket.getOutputStream().write(body);
						}
					}
					break;
				case "CLOSE_SESSION":
					Session closed = sessions.remove(id);
					close(closed == null ? null : closed.socket);
					break;
				case "DEVICE_LISTEN":
					if (id != null) {
						reply = sessionBytes(id, dev);
						status = reply.length > 0 ? 200 : 204;
					} else if (!devices.containsKey(dev)) {
						status = 404;
					} else {
						Map<String, String> next = devices.get(dev).poll(1, TimeUnit.SECONDS);
						status = next == null ? 204 : 200;
						if (next != null) {
							next.forEach(ex.getResponseHeaders()::add);
						}
					}
					break;
				default:
					status = 400;
			}
		} catch (Exception e) {
			out.accept("  failed: " + e);
			status = 500;
		}
		ex.sendResponseHeaders(status, reply.length > 0 ? reply.length : -1);
		ex.getResponseBody().write(reply);
		ex.close();
	}

	/**
	 * Takes what a session's socket read, waiting up to a second. At the socket's end the session
	 * is removed and the device is told to close it.
	 */
	private byte[] sessionBytes(String id, String dev) throws InterruptedException {
		Session session = session(id, dev);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] b = session.toDevice.poll(1, TimeUnit.SECONDS); b != null; b = session.toDevice.poll()) {
			if (b.length == 0 && sessions.remove(id) != null) {
				tell(dev, Map.of("requestType", "CLOSE_SESSION", "sessionUuid", id));
			}
			bytes.write(b, 0, b.length);
		}
		return bytes.toByteArray();
	}

	/** @return The session of that UUID, new when unknown. */
	private Session session(String id, String dev) {
		return sessions.computeIfAbsent(id, k -> new Session(dev));
	}

	/** Accepts remote users of a registered protocol; each becomes a session the device is asked to open. */
	private void listen(String dev, String proto, ServerSocket serverSocket) {
		listeners.put(dev + "/" + proto, serverSocket);
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					String id = UUID.randomUUID().toString();
					attach(id, dev, socket);
					tell(dev, Map.of("requestType", "INIT_SESSION", "sessionUuid", id, "tunnelingProtocol", proto));
				}
			} catch (IOException e) {
				out.accept("  stopped listening for " + proto);
			}
		}).start();
	}

	/** Gives a session its socket, writes what came before it and starts reading it. */
	private void attach(String id, String dev, Socket socket) throws IOException {
		Session session = session(id, dev);
		synchronized (session) {
			session.socket = socket;
			socket.getOutputStream().write(session.early.toByteArray());
		}
		new Thread(() -> {
			byte[] buffer = new byte[8192];
			try (InputStream in = socket.getInputStream()) {
				for (int n; (n = in.read(buffer)) > 0;) {
					session.toDevice.add(Arrays.copyOf(buffer, n));
				}
			} catch (IOException e) {
				out.accept("  session " + id + " ended: " + e.getMessage());
			}
			session.toDevice.add(new byte[0]);
		}).start();
	}

	/** Queues an exchange for the device, if it is known. */
	private void tell(String dev, Map<String, String> exchange) {
		BlockingQueue<Map<String, String>> queue = devices.get(dev);
		if (queue != null) {
			queue.add(exchange);
		}
	}

	/** @return True, after closing what is not null. */
	private static boolean close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// Already closed.
		}
		return true;
	}

	/** @param args - The HTTPS port, then protocol=port pairs. */
	public static void main(String[] args) throws Exception {
		Map<String, Integer> ports = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=");
			ports.put(pair[0], Integer.valueOf(pair[1]));
		}
		new TunnelServer(Integer.parseInt(args[0]), ports, System.out::println);
		System.out.println("Stand-in tunnel server on port " + args[0] + ", protocols " + ports);
	}
}
