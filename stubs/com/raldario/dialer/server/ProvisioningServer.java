/*
 * Stand-in for the two servers that registration talks to and that can't be had here:
 * - the link look-up, HTTPS on port 443 (a self-signed key in stubs/lookup.p12): a POST of
 *   "name=value" is answered with the provisioning link, XORed with the key name + value;
 * - the provisioning server, HTTP on a free local port: a POST of brandpin, username, password
 *   and network is answered with <opxml><status>…</status>…</opxml> from stubs/brandpins.properties.
 * Tests and the start example start it in-process; `main` starts it alone.
 */
package com.raldario.dialer.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProvisioningServer {

	private static final char[] KEY_STORE_PASSWORD = "stubpass".toCharArray();

	private static HttpServer provisioning;
	private static HttpsServer lookup;

	/** How many requests the look-up and the provisioning server have answered. */
	public static int lookups, requests;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("link look-up on https://link-lookup.example (port 443), provisioning at " + link());
	}

	/** Starts both servers, unless they run already. */
	public static synchronized void start() throws Exception {
		if (provisioning == null) {
			provisioning = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			provisioning.createContext("/opxml", ProvisioningServer::provision);
			provisioning.start();
		}
		if (lookup == null) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream("stubs/lookup.p12")) {
				keys.load(in, KEY_STORE_PASSWORD);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, KEY_STORE_PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			lookup = HttpsServer.create(new InetSocketAddress(443), 0);
			lookup.setHttpsConfigurator(new HttpsConfigurator(tls));
			lookup.createContext("/", ProvisioningServer::lookUp);
			lookup.start();
		}
	}

	/** Stops the link look-up, so that it can't be reached until start() runs again. */
	public static synchronized void stopLookup() {
		lookup.stop(0);
		lookup = null;
	}

	/** The provisioning server's link, as the look-up hands it out. */
	public static String link() {
		return "http://localhost:" + provisioning.getAddress().getPort() + "/opxml";
	}

	private static void lookUp(HttpExchange exchange) throws IOException {
		String[] form = read(exchange).split("=", 2);
		String key = form[0] + form[1];
		String link = link();
		byte[] answer = new byte[link.length()];
		for (int i = 0; i < answer.length; i++) {
			answer[i] = (byte) (link.charAt(i) ^ key.charAt(i % key.length()));
		}
		synchronized (ProvisioningServer.class) {
			lookups++;
		}
		reply(exchange, answer);
	}

	private static void provision(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : read(exchange).split("&")) {
			String[] pair = field.split("=", 2);
			form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
					pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		Properties pins = new Properties();
		try (InputStream in = new FileInputStream("stubs/brandpins.properties")) {
			pins.load(in);
		}
		String prefix = form.get("brandpin") + ".";
		StringBuilder xml = new StringBuilder("<opxml>");
		if (!pins.containsKey(prefix + "status")) {
			xml.append("<status>0</status>");
		}
		for (String name : pins.stringPropertyNames()) {
			if (name.startsWith(prefix)) {
				String element = name.substring(prefix.length());
				xml.append('<').append(element).append('>').append(pins.getProperty(name))
						.append("</").append(element).append('>');
			}
		}
		synchronized (ProvisioningServer.class) {
			requests++;
		}
		reply(exchange, xml.append("</opxml>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String read(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
