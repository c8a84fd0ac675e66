package com.quanolor.android.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's network: every outside http(s) request of the app goes to the stand-in servers in
 * one local server on the loopback address. https URLs open http://<loopback>:<port>/<host>/<path>
 * (a URLStreamHandlerFactory), http URLs go there through the http.proxyHost properties (the
 * request line then carries the whole URL); either way the stand-in for the original host answers.
 */
public class Network {

	private static HttpServer server = null;
	private static final Map<String, StandIn> standIns = new HashMap<String, StandIn>();
	private static final AtomicInteger open = new AtomicInteger();
	private static final AtomicInteger served = new AtomicInteger();
	/** The host and path of each request answered so far, e.g. "social-api.example/user/logout". */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The parameters of the request answered on this thread, as its stand-in read them (query, form, JSON body). */
	static final ThreadLocal<String> params = new ThreadLocal<String>();

	/** Starts the server with the stand-ins (once per run) and routes the app's requests to it. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			// A run in another Robolectric sandbox may have routed to its own server since: route back here.
			System.setProperty("play.port", String.valueOf(server.getAddress().getPort()));
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			return;
		}
		add(new GameApi());
		add(new Analytics());
		add(new Google());
		add(new Twitter());
		add(new Downloads());
		add(new SocialApi(Broker.start()));
		String loopback = InetAddress.getLoopbackAddress().getHostAddress();
		server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		server.createContext("/", Network::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		String port = String.valueOf(server.getAddress().getPort());
		// Read by the https handler on each request, so a later run's server takes over the routing.
		System.setProperty("play.port", port);
		System.setProperty("http.proxyHost", loopback);
		System.setProperty("http.proxyPort", port);
		try {
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Https() : null);
		} catch (Error alreadySet) {
			// An earlier run in this JVM set it; its handler reads play.port too.
		}
	}

	public static synchronized void add(StandIn standIn) {
		for (String host : standIn.hosts())
			standIns.put(host, standIn);
	}

	@SuppressWarnings("unchecked")
	public static <T extends StandIn> T get(Class<T> type) {
		for (StandIn s : standIns.values())
			if (type.isInstance(s))
				return (T) s;
		return null;
	}

	/** True while a request is being answered. */
	public static boolean busy() {
		return open.get() > 0;
	}

	/** How many requests were answered so far. */
	public static int served() {
		return served.get();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		open.incrementAndGet();
		URI uri = exchange.getRequestURI();
		String host, path;
		if (uri.getHost() != null) {
			host = uri.getHost();
			path = uri.getRawPath();
		} else {
			String p = uri.getRawPath();
			int i = p.indexOf('/', 1);
			host = i < 0 ? p.substring(1) : p.substring(1, i);
			path = i < 0 ? "/" : p.substring(i);
			if (host.indexOf(':') >= 0)
				host = host.substring(0, host.indexOf(':'));
		}
		StandIn standIn = standIns.get(host);
		params.set(uri.getRawQuery());
		try {
			if (standIn == null)
				exchange.sendResponseHeaders(404, -1);
			else
				standIn.handle(exchange, host, path, uri.getRawQuery());
			String p = params.get() == null ? "" : params.get();
			System.out.println("net: " + exchange.getRequestMethod() + " " + host + path + " " + exchange.getResponseCode() + (p.isEmpty() ? "" : " " + p.substring(0, Math.min(200, p.length()))));
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
			requests.add(host + path);
			served.incrementAndGet();
			open.decrementAndGet();
		}
	}

	private static class Https extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), Integer.getInteger("play.port"),
					"/" + u.getAuthority() + u.getFile()).openConnection();
		}

		/** The proxy of http.proxyHost that a client (twitter4j) passes is this same server: go direct. */
		@Override
		protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
			return openConnection(u);
		}
	}
}
