package com.elsarex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the carrier's web service at fee.portal.example, HTTPS port 443, with a
 * certificate made for that name (keystore from the build, trusted by the run through
 * javax.net.ssl.trustStore). POST /service/recharge (name, pin, password) credits a prepaid card
 * that the run gave it to an account that the run gave it, once; POST /service/transfer (e164,
 * password, enableCfnr, callforwardingNoreply) sets an account's forwarding number. It answers
 * 200 when it accepts, 403 when it refuses, and accepts nothing the run did not set up.
 */
public class WebService {
	private static WebService instance;

	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private final Map<String, String> cards = new ConcurrentHashMap<String, String>();
	/** Cards used, pin to the account credited. */
	public final Map<String, String> recharged = new ConcurrentHashMap<String, String>();
	/** Forwarding number of each account, "" when off. */
	public final Map<String, String> forwarding = new ConcurrentHashMap<String, String>();

	public static synchronized WebService start(File keystore) throws Exception {
		if (instance == null) {
			instance = new WebService(keystore);
		}
		return instance;
	}

	public void addAccount(String e164, String password) {
		accounts.put(e164, password);
	}

	public void addCard(String pin, String password) {
		cards.put(pin, password);
	}

	private WebService(File keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		ks.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("fee.portal.example"),
				443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/service/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
				boolean ok = "POST".equals(ex.getRequestMethod())
						&& answer(ex.getRequestURI().getPath().substring("/service/".length()), p);
				ex.sendResponseHeaders(ok ? 200 : 403, -1);
				ex.close();
			}
		});
		server.start();
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private synchronized boolean answer(String method, Map<String, String> p) {
		if ("recharge".equals(method)) {
			String pin = p.get("pin");
			if (!accounts.containsKey(String.valueOf(p.get("name"))) || pin == null
					|| !String.valueOf(p.get("password")).equals(cards.get(pin))) {
				return false;
			}
			cards.remove(pin);
			recharged.put(pin, p.get("name"));
			return true;
		}
		if ("transfer".equals(method)) {
			String e164 = String.valueOf(p.get("e164"));
			if (!String.valueOf(p.get("password")).equals(accounts.get(e164))) {
				return false;
			}
			forwarding.put(e164, "1".equals(p.get("enableCfnr")) ? String.valueOf(p.get("callforwardingNoreply")) : "");
			return true;
		}
		return false;
	}
}
