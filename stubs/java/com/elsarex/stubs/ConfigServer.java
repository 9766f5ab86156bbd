package com.elsarex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STAND-IN for the config server at config-host.example, HTTP port 80: serves the card config
 * (/config/android_card_config.xml) and the card pictures it names, from stubs/config.
 */
public class ConfigServer {
	private static HttpServer server;

	public static synchronized void start(File root) throws IOException {
		if (server != null) {
			return;
		}
		final File dir = new File(root, "config");
		// Binds port 80 on whatever address config-host.example resolves to on the machine running
		// it, so requests never leave that machine; a second start returns at once and nothing
		// stops the server.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("config-host.example"), 80), 0);
		server.createContext("/config/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				File f = new File(dir, ex.getRequestURI().getPath().substring("/config/".length()));
				boolean found = f.isFile() && f.getCanonicalPath().startsWith(dir.getCanonicalPath());
				byte[] body = found ? Files.readAllBytes(f.toPath()) : new byte[0];
				ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}
}
