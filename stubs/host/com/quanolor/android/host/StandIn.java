package com.quanolor.android.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One stand-in server: answers the requests that {@link Network} routes to it by the original
 * host name. A subclass names its hosts and answers each request; a null answer is a 404.
 */
public abstract class StandIn {

	/** One request as the app sent it, with the original host. */
	public static class Request {
		public String method, host, path, body;
		/** Query parameters and, for a form body, its fields. */
		public Map<String, String> params = new LinkedHashMap<String, String>();
		public Map<String, String> headers = new LinkedHashMap<String, String>();
	}

	/** The host names this stand-in answers for. */
	public abstract String[] hosts();

	/** The reply body (JSON unless the stand-in says otherwise), or null for "not found". */
	protected abstract String answer(Request request) throws Exception;

	protected String contentType() {
		return "application/json; charset=utf-8";
	}

	void handle(HttpExchange exchange, String host, String path, String query) throws Exception {
		Request r = new Request();
		r.method = exchange.getRequestMethod();
		r.host = host;
		r.path = path;
		for (String name : exchange.getRequestHeaders().keySet())
			r.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
		r.body = read(exchange.getRequestBody());
		parse(query, r.params);
		String type = r.headers.get("content-type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parse(r.body, r.params);
		Network.params.set(((r.params.isEmpty() ? "" : r.params.toString()) + (r.body.startsWith("{") || r.body.startsWith("[") ? " " + r.body : "")).trim());
		String reply = answer(r);
		byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType());
		exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}
}
