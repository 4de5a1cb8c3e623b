// Stand-in for the stats server (android.lannero.mobi, reached through stubs/hosts): records the query
// of each request it gets and answers OK.
package com.prinenor.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer {
	private static StatsServer instance;
	public final List<String> queries = new CopyOnWriteArrayList<String>();

	public static synchronized StatsServer get() throws IOException {
		if (instance == null) {
			instance = new StatsServer();
		}
		return instance;
	}

	private StatsServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("android.lannero.mobi"), 80), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
			byte[] ok = "OK".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		server.start();
	}
}
