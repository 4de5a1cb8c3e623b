// Stand-in for Twitter (a sign-in service, api.twitter.com reached through stubs/hosts, and twitter4j's
// own URL settings in twitter4j.properties): OAuth request token, the authorize page (approved by the
// run as the user would), access token, and statuses/update, which keeps each tweet's text. A run may
// make it refuse posts.
package com.prinenor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {
	private static TwitterServer instance;

	/** request token -> callback URL, then verifier once approved */
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	public final List<String> tweets = new CopyOnWriteArrayList<String>();
	private volatile boolean refusing;

	public static synchronized TwitterServer get() throws IOException {
		if (instance == null) {
			instance = new TwitterServer();
		}
		return instance;
	}

	private TwitterServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.twitter.com"), 80), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** Posts are refused (or accepted again). */
	public void setRefusing(boolean refuse) {
		refusing = refuse;
	}

	/** The user approves the app on the authorize page: gives the callback URL that the browser then opens. */
	public String approve(String authorizePageUrl) {
		String token = query(URI.create(authorizePageUrl).getRawQuery()).get("oauth_token");
		String callback = callbacks.get(token);
		if (callback == null) {
			throw new IllegalArgumentException("Unknown request token: " + token);
		}
		String verifier = UUID.randomUUID().toString();
		verifiers.put(token, verifier);
		return callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	/** The OAuth parameters of the Authorization header. */
	private static Map<String, String> oauth(HttpExchange exchange) {
		Map<String, String> values = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				values.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> oauth = oauth(exchange);
		Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		form.forEach(oauth::putIfAbsent);
		int status = 401;
		String body = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
		if (oauth.get("oauth_consumer_key") == null) {
			body = "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}";
		} else if (path.equals("/oauth/request_token") && oauth.get("oauth_callback") != null) {
			String token = UUID.randomUUID().toString();
			callbacks.put(token, oauth.get("oauth_callback"));
			status = 200;
			body = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
		} else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
			status = 200;
			body = "<html><body><form>Authorize the app? <button>Allow</button></form></body></html>";
		} else if (path.equals("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			String verifier = oauth.get("oauth_verifier");
			if (token != null && verifier != null && verifier.equals(verifiers.remove(token))) {
				String access = UUID.randomUUID().toString();
				accessTokens.put(access, "player");
				status = 200;
				body = "oauth_token=" + access + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=42&screen_name=player";
			}
		} else if (path.equals("/1.1/statuses/update.json") && accessTokens.containsKey(String.valueOf(oauth.get("oauth_token")))) {
			if (refusing) {
				status = 403;
				body = "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}";
			} else {
				String text = form.get("status");
				tweets.add(text);
				status = 200;
				body = "{\"id\":" + tweets.size() + ",\"id_str\":\"" + tweets.size() + "\",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
						+ "\",\"created_at\":\"Sat Dec 12 22:00:00 +0000 2026\",\"user\":{\"id\":42,\"screen_name\":\"player\",\"name\":\"player\","
						+ "\"created_at\":\"Sat Dec 12 22:00:00 +0000 2026\"}}";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
