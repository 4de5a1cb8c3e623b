// Stand-in for Facebook (a sign-in service; graph.facebook.com reached through stubs/hosts): the Graph
// API over HTTPS for the SDK (with the certificate that the build makes and the run trusts) and the
// profile pictures over HTTP. Users, friends, scores, app requests, feed posts and graph objects are
// held in memory, seeded by the run. Its tokens stand in for the SDK's sign-in: the run gets one for a
// user, as the login dialog would give it, and its dialogs (login, requests) are completed by the run as
// the user would complete them. Anything else it is asked answers an empty object.
package com.prinenor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookServer {
	public static final String HOST = "graph.facebook.com";
	private static FacebookServer instance;

	public static class User {
		public final String id, name, username;
		public final List<String> friends = new CopyOnWriteArrayList<String>();
		public volatile Integer score;
		public volatile byte[] picture;

		User(String id, String name, String username) {
			this.id = id;
			this.name = name;
			this.username = username;
		}
	}

	private final AtomicLong ids = new AtomicLong(1000);
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	/** token -> user id; user id -> the permissions that the user granted the app (all of its tokens have them) */
	private final Map<String, String> tokenUsers = new ConcurrentHashMap<String, String>();
	private final Map<String, Set<String>> grants = new ConcurrentHashMap<String, Set<String>>();
	/** app request id -> id, from, to, message, data; in the order they were made */
	public final Map<String, Map<String, String>> appRequests = new ConcurrentSkipListMap<String, Map<String, String>>(Comparator.comparingLong(Long::parseLong));
	/** feed posts, graph objects and actions, each with its fields and the id of who made it */
	public final List<Map<String, String>> feed = new CopyOnWriteArrayList<Map<String, String>>();
	public final Map<String, Map<String, String>> objects = new ConcurrentHashMap<String, Map<String, String>>();
	public final List<Map<String, String>> actions = new CopyOnWriteArrayList<Map<String, String>>();

	public static synchronized FacebookServer get() throws Exception {
		if (instance == null) {
			instance = new FacebookServer();
		}
		return instance;
	}

	private FacebookServer() throws Exception {
		InetAddress address = InetAddress.getByName(HOST);
		HttpsServer graph = PhoneHost.httpsServer(address);
		graph.createContext("/", this::answer);
		graph.start();
		HttpServer pictures = HttpServer.create(new InetSocketAddress(address, 80), 0);
		pictures.createContext("/", this::answer);
		pictures.start();
	}

	/** Forgets every user, token and what they made. */
	public void clear() {
		users.clear();
		tokenUsers.clear();
		grants.clear();
		appRequests.clear();
		feed.clear();
		objects.clear();
		actions.clear();
	}

	public User addUser(String id, String name, String username) {
		User user = new User(id, name, username);
		users.put(id, user);
		return user;
	}

	public User getUser(String id) {
		return users.get(id);
	}

	public void befriend(String a, String b) {
		users.get(a).friends.add(b);
		users.get(b).friends.add(a);
	}

	/** An app request waiting for a user. */
	public String addAppRequest(String from, String to, String message, String data) {
		String id = String.valueOf(ids.incrementAndGet());
		Map<String, String> request = new HashMap<String, String>();
		request.put("id", id);
		request.put("from", from); // null: sent by the app itself
		request.put("to", to);
		request.put("message", message);
		if (data != null) {
			request.put("data", data);
		}
		appRequests.put(id, request);
		return id;
	}

	/** A token for the user, who grants the app these permissions, as the sign-in gives it. */
	public String issueToken(String userId, String... permissions) {
		// These tokens never expire, whatever expires_in the login redirect gives.
		String token = "EAA" + Long.toHexString(ids.incrementAndGet()) + Long.toHexString(System.nanoTime());
		tokenUsers.put(token, userId);
		grants.computeIfAbsent(userId, id -> new TreeSet<String>()).addAll(Arrays.asList(permissions));
		return token;
	}

	/** The user signs in through the login dialog and grants what it asks: its address asks for the scope. */
	public String completeLogin(String dialogUrl, String userId) {
		Map<String, String> params = query(URI.create(dialogUrl).getRawQuery());
		List<String> scope = new ArrayList<String>(Arrays.asList(params.getOrDefault("scope", "").split(",")));
		scope.removeIf(String::isEmpty);
		scope.add("public_profile");
		String token = issueToken(userId, scope.toArray(new String[0]));
		return params.getOrDefault("redirect_uri", "fbconnect://success") + "#access_token=" + token + "&expires_in=5183999&granted_scopes="
				+ String.join(",", grants.get(userId));
	}

	/** The user sends the request that the requests dialog shows (its address holds the fields). */
	public String completeRequestsDialog(String dialogUrl) {
		Map<String, String> params = query(URI.create(dialogUrl).getRawQuery());
		String from = tokenUsers.get(params.get("access_token"));
		String id = addAppRequest(from, params.get("to"), params.get("message"), params.get("data"));
		return "fbconnect://success?request=" + id + "&to%5B0%5D=" + params.get("to");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
		}
		return values;
	}

	/** The fields of a multipart/form-data or form-urlencoded body. */
	private static Map<String, String> form(String contentType, byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8);
		if (contentType == null || !contentType.startsWith("multipart/form-data")) {
			return query(text);
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher("");
		for (String part : text.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split > 0 && name.reset(part.substring(0, split)).find()) {
				String value = part.substring(split + 4);
				values.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			}
		}
		return values;
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		params.putAll(form(exchange.getRequestHeaders().getFirst("Content-Type"), body));
		String path = exchange.getRequestURI().getPath();
		String method = params.containsKey("method") ? params.get("method").toUpperCase() : exchange.getRequestMethod();
		Object[] answer;
		try {
			answer = route(method, path, params);
		} catch (JSONException | RuntimeException e) {
			answer = error(500, 1, e.toString());
		}
		byte[] bytes = answer[1] instanceof byte[] ? (byte[]) answer[1] : answer[1].toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer[1] instanceof byte[] ? "image/jpeg" : "application/json");
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static Object[] error(int status, int code, String message) {
		return new Object[] { status, "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"OAuthException\",\"code\":" + code + "}}" };
	}

	private static Object[] ok(Object body) {
		return new Object[] { 200, body };
	}

	private JSONObject userJson(String id) throws JSONException {
		return new JSONObject().put("id", id).put("name", users.get(id).name);
	}

	/** Answers one Graph API call: [status, body]. */
	private Object[] route(String method, String path, Map<String, String> params) throws JSONException {
		path = path.replaceFirst("^/v\\d+\\.\\d+", "").replaceFirst("^/", "");
		Matcher picture = Pattern.compile("(\\w+)/picture").matcher(path);
		if (picture.matches()) {
			User user = users.get(picture.group(1));
			// The picture's bytes come back directly with 200, where Facebook answers /picture
			// with a redirect to the image unless redirect=false is asked.
			return user == null || user.picture == null ? error(404, 803, "Unknown user") : ok(user.picture);
		}
		if (path.isEmpty() && params.containsKey("batch")) {
			JSONArray batch = new JSONArray(params.get("batch"));
			JSONArray results = new JSONArray();
			// Batches of any size are run here, where Facebook refuses more than 50 calls in one
			// batch.
			for (int i = 0; i < batch.length(); i++) {
				JSONObject entry = batch.getJSONObject(i);
				URI relative = URI.create("/" + entry.getString("relative_url"));
				Map<String, String> entryParams = query(relative.getRawQuery());
				entryParams.putAll(query(entry.optString("body", null)));
				entryParams.putIfAbsent("access_token", params.get("access_token"));
				Object[] result = route(entry.optString("method", "GET").toUpperCase(), relative.getPath(), entryParams);
				// Each result's headers are always empty here, unlike Facebook, which gives each
				// call's own headers.
				results.put(new JSONObject().put("code", result[0]).put("headers", new JSONArray()).put("body", result[1].toString()));
			}
			return ok(results);
		}
		String token = params.get("access_token");
		String me = token == null ? null : tokenUsers.get(token);
		if (me == null) {
			return path.matches("\\d+") && !appRequests.containsKey(path) || path.contains("activities") || path.isEmpty()
					? ok(new JSONObject()) : error(400, 190, "Invalid OAuth access token.");
		}
		path = path.replaceFirst("^me(/|$)", me + "$1");
		Set<String> granted = grants.get(me);
		boolean publish = granted.contains("publish_actions");
		String[] parts = path.split("/");
		User user = users.get(parts[0]);
		if (parts.length == 1 && user != null && method.equals("GET")) {
			return ok(new JSONObject().put("id", user.id).put("name", user.name).put("username", user.username));
		}
		if (parts.length == 1 && method.equals("DELETE")) {
			return ok(appRequests.remove(parts[0]) != null ? "true" : "false");
		}
		if (user != null && parts.length >= 2) {
			switch (parts[1]) {
			case "permissions": {
				JSONArray data = new JSONArray();
				for (String permission : granted) {
					data.put(new JSONObject().put("permission", permission).put("status", "granted"));
				}
				return ok(new JSONObject().put("data", data));
			}
			case "friends": {
				JSONArray data = new JSONArray();
				for (String friend : user.friends) {
					data.put(userJson(friend));
				}
				return ok(new JSONObject().put("data", data));
			}
			case "scores":
				if (method.equals("POST")) {
					if (!publish) {
						return error(403, 200, "(#200) Requires extended permission: publish_actions");
					}
					user.score = Integer.valueOf(params.get("score"));
					return ok(new JSONObject().put("success", true));
				}
				return ok(new JSONObject().put("data", user.score == null ? new JSONArray()
						: new JSONArray().put(new JSONObject().put("user", userJson(user.id)).put("score", user.score))));
			case "apprequests": {
				JSONArray data = new JSONArray();
				for (Map<String, String> request : appRequests.values()) {
					if (user.id.equals(request.get("to"))) {
						JSONObject r = new JSONObject().put("id", request.get("id")).put("message", request.get("message"));
						if (request.get("from") != null) {
							r.put("from", userJson(request.get("from")));
						}
						if (request.containsKey("data")) {
							r.put("data", request.get("data"));
						}
						data.put(r);
					}
				}
				return ok(new JSONObject().put("data", data));
			}
			default:
				if (!method.equals("POST")) {
					break;
				}
				if (!publish) {
					return error(403, 200, "(#200) Requires extended permission: publish_actions");
				}
				Map<String, String> made = new HashMap<String, String>(params);
				made.remove("access_token");
				made.put("from", user.id);
				String id = user.id + "_" + ids.incrementAndGet();
				made.put("id", id);
				if (parts[1].equals("feed")) {
					feed.add(made);
				} else if (parts[1].equals("objects")) {
					made.put("type", parts[2]);
					objects.put(id, made);
				} else {
					made.put("action", parts[1]);
					actions.add(made);
				}
				return ok(new JSONObject().put("id", id));
			}
		}
		if (parts.length == 2 && parts[1].equals("scores") && method.equals("GET")) {
			// the app's scores: the user's and the friends'
			JSONArray data = new JSONArray();
			User self = users.get(me);
			List<String> players = new ArrayList<String>(self.friends);
			players.add(0, me);
			for (String id : players) {
				if (users.get(id).score != null) {
					data.put(new JSONObject().put("user", userJson(id)).put("score", users.get(id).score));
				}
			}
			return ok(new JSONObject().put("data", data));
		}
		// This answers with 200, where Facebook answers an unknown call with an error.
		return ok(new JSONObject());
	}
}
