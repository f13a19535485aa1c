package com.hj.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the files, apps and accounts hosts that the app names, which cannot be had here.
 * One HttpServer on 127.0.0.1 port 80 serves the files and apps hosts, their paths being distinct,
 * and an HttpsServer on port 443 the accounts host, with the JVM's default key store (the build's
 * target/stubhosts.p12, whose certificate the tests also trust); the hosts file stubs/hosts,
 * handed to the JVM as -Djdk.net.hosts.file, points the host names at it.
 */
public class StubHosts {
	private final HttpServer server;
	private final HttpsServer secure;
	public final FilesStandIn files;
	public final AppsStandIn apps;
	public final AccountsStandIn accounts;

	public StubHosts(FilesStandIn files, AppsStandIn apps, AccountsStandIn accounts) throws IOException {
		this.files = files;
		this.apps = apps;
		this.accounts = accounts;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
		server.createContext("/resource/enzcbd/android/", files);
		server.createContext("/app/", apps);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
		try {
			secure.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		secure.createContext("/api/UserHandler.ashx", accounts);
		secure.start();
	}

	public void stop() {
		server.stop(0);
		secure.stop(0);
	}

	static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		return out.toByteArray();
	}

	/** The query's and the form body's fields together. */
	static Map<String, String> form(HttpExchange exchange, byte[] body) throws UnsupportedEncodingException {
		Map<String, String> fields = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String part : ((query == null ? "" : query) + "&" + new String(body, "UTF-8")).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
						URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
