// Stand-in for the expansion CDN (cdn.publisher.example, reached through stubs/hosts), over HTTPS only
// (with the certificate that the build makes and the run trusts). It serves
// download_android.xml describing the expansion file that the run hands it (version code, MD5, size
// and URL, computed from the file) and the file itself; a run may hand it another manifest instead,
// or none (404), a file may be withdrawn (404), and the network may be slow.
package com.prinenor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CdnServer {
	public static final String HOST = "cdn.publisher.example";
	public static final String MANIFEST_PATH = "/game/android/download_android.xml";
	private static CdnServer instance;

	private volatile String manifest;
	private volatile String filePath;
	private volatile byte[] file;
	private volatile long delayMillis;

	public static synchronized CdnServer get() throws Exception {
		if (instance == null) {
			instance = new CdnServer();
		}
		return instance;
	}

	private CdnServer() throws Exception {
		HttpsServer server = PhoneHost.httpsServer(InetAddress.getByName(HOST));
		server.createContext("/", this::answer);
		server.start();
	}

	/** Serves this expansion file for the given version code, and the manifest that describes it. */
	public void serve(byte[] expansion, int versionCode) throws NoSuchAlgorithmException {
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(expansion)));
		filePath = "/game/android/main." + versionCode + ".obb";
		file = expansion;
		manifest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<dlcs>\n"
				+ "  <dlc versioncode=\"" + versionCode + "\" md5=\"" + md5 + "\" size=\"" + expansion.length + "\">\n"
				+ "    <url>https://" + HOST + filePath + "</url>\n  </dlc>\n</dlcs>\n";
	}

	/** Serves this manifest instead (null: none). */
	public void setManifest(String xml) {
		manifest = xml;
	}

	/** The expansion file is no longer served. */
	public void withdrawFile() {
		file = null;
	}

	/** The file's answer waits this long first, as on a slow network. */
	public void setDelay(long millis) {
		delayMillis = millis;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals(MANIFEST_PATH) && manifest != null) {
			body = manifest.getBytes("UTF-8");
		} else if (path.equals(filePath)) {
			body = file;
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
