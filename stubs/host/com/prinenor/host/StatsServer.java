// Stand-in for the stats server (android.lannero.mobi, reached through stubs/hosts), over HTTPS only
// (with the certificate that the build makes and the run trusts): records the query of each request it
// gets and answers OK.
package com.prinenor.host;

import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer {
	private static StatsServer instance;
	public final List<String> queries = new CopyOnWriteArrayList<String>();

	public static synchronized StatsServer get() throws Exception {
		if (instance == null) {
			instance = new StatsServer();
		}
		return instance;
	}

	private StatsServer() throws Exception {
		HttpsServer server = PhoneHost.httpsServer(InetAddress.getByName("android.lannero.mobi"));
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
