package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Replacement for the app's own backend, which can't be had: serves what its content folder
 * holds by path (/api/music/0 is content/api/music/0.json, /images/a.png is content/images/a.png),
 * 404 for anything else, an ICY live stream for each content/stream/NAME.mp3 (its StreamTitle
 * from NAME.title), and keeps favorites, likes and comments in memory, per item and per device.
 * Run: java backend.BackendServer [port] [content folder], 8518 and stubs/content by default.
 */
public class BackendServer {
	public static final int PORT = 8518;
	/** Bytes of audio between two ICY metadata blocks. */
	public static final int ICY_METAINT = 16000;
	/** A live stream ends after this many bytes of audio, so no request runs forever. */
	public static final int STREAM_LIMIT = 4000000;

	private final File content;
	private final HttpServer server;
	private final Map<String, Set<String>> favorites = new HashMap<>();
	private final Map<String, Set<String>> likes = new HashMap<>();
	private final Map<String, JsonArray> comments = new HashMap<>();

	public BackendServer(int port, File content) throws IOException {
		this.content = content;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File dir = new File(args.length > 1 ? args[1] : "stubs/content");
		new BackendServer(port, dir).start();
		System.out.println("Backend replacement on http://127.0.0.1:" + port + "/ serving " + dir);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Tests override this to see or fail requests. */
	protected void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex);
		String[] parts = path.split("/");
		if (path.startsWith("/api/favorites/")) {
			json(ex, favorite(parts[3], q.get("device"), q.get("guid")));
		} else if (path.startsWith("/api/likes/")) {
			json(ex, like(parts[3], q.get("device"), q.get("guid")));
		} else if (path.startsWith("/api/comments/")) {
			json(ex, comment(parts[3], q));
		} else if (path.startsWith("/stream/")) {
			stream(ex, new File(content, path.substring(1)));
		} else if (path.contains("..")) {
			ex.sendResponseHeaders(404, -1);
		} else if (new File(content, path).isFile()) {
			send(ex, Files.readAllBytes(new File(content, path).toPath()), type(path));
		} else if (new File(content, path + ".json").isFile()) {
			send(ex, Files.readAllBytes(new File(content, path + ".json").toPath()), "application/json");
		} else {
			ex.sendResponseHeaders(404, -1);
		}
	}

	/** index lists the rows of the device's favorite items; add and remove change them. */
	private synchronized JsonObject favorite(String action, String device, String guid) {
		Set<String> set = favorites.computeIfAbsent(device, k -> new LinkedHashSet<>());
		if ("add".equals(action)) set.add(guid);
		else if ("remove".equals(action)) set.remove(guid);
		JsonArray rows = new JsonArray();
		for (String g : set) rows.add(findRow(g));
		JsonObject o = new JsonObject();
		o.add("data", rows);
		o.addProperty("favorite", guid != null && set.contains(guid));
		return o;
	}

	/** count reads; like and unlike change. Each answers the item's count and the device's like. */
	private synchronized JsonObject like(String action, String device, String guid) {
		Set<String> devices = likes.computeIfAbsent(guid, k -> new LinkedHashSet<>());
		if ("like".equals(action)) devices.add(device);
		else if ("unlike".equals(action)) devices.remove(device);
		JsonObject o = new JsonObject();
		o.addProperty("count", devices.size());
		o.addProperty("liked", devices.contains(device));
		return o;
	}

	/** list gives the item's comments, post adds one (device, text). */
	private synchronized JsonObject comment(String action, Map<String, String> q) {
		JsonArray list = comments.computeIfAbsent(q.get("guid"), k -> new JsonArray());
		if ("post".equals(action)) {
			JsonObject c = new JsonObject();
			c.addProperty("device_id", q.get("device"));
			c.addProperty("text", q.get("text"));
			list.add(c);
		}
		JsonObject o = new JsonObject();
		o.add("data", list);
		o.addProperty("count", list.size());
		return o;
	}

	/** The first row with this guid in the content's feeds, or a row with the guid alone. */
	private JsonObject findRow(String guid) {
		List<File> files = new ArrayList<>();
		collect(new File(content, "api"), files);
		for (File f : files) {
			try (Reader r = Files.newBufferedReader(f.toPath())) {
				JsonElement feed = new JsonParser().parse(r);
				if (!feed.isJsonObject() || !feed.getAsJsonObject().has("data")) continue;
				for (JsonElement row : feed.getAsJsonObject().getAsJsonArray("data")) {
					JsonElement g = row.getAsJsonObject().get("guid");
					if (g != null && g.getAsString().equals(guid)) return row.getAsJsonObject();
				}
			} catch (Exception e) {
				// not a feed
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("guid", guid);
		return o;
	}

	private static void collect(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) collect(f, out);
			else if (f.getName().endsWith(".json")) out.add(f);
		}
	}

	/** Plays the file in a loop, with "StreamTitle='...';" every ICY_METAINT bytes when asked. */
	private void stream(HttpExchange ex, File mp3) throws IOException {
		if (!mp3.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] audio = Files.readAllBytes(mp3.toPath());
		File titleFile = new File(mp3.getPath().replaceAll("\\.mp3$", ".title"));
		String title = titleFile.isFile() ? new String(Files.readAllBytes(titleFile.toPath()), StandardCharsets.UTF_8).trim() : "";
		boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		if (meta) ex.getResponseHeaders().set("icy-metaint", String.valueOf(ICY_METAINT));
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		int sent = 0;
		try {
			while (sent < STREAM_LIMIT) {
				byte[] chunk = new byte[meta ? ICY_METAINT : audio.length];
				for (int i = 0; i < chunk.length; i++) chunk[i] = audio[(sent + i) % audio.length];
				out.write(chunk);
				sent += chunk.length;
				if (meta) out.write(icyBlock(title));
			}
			out.close();
		} catch (IOException e) {
			// the listener went away
		}
	}

	static byte[] icyBlock(String title) {
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		int blocks = (text.length + 15) / 16;
		byte[] b = new byte[1 + blocks * 16];
		b[0] = (byte) blocks;
		System.arraycopy(text, 0, b, 1, text.length);
		return b;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new LinkedHashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static String type(String path) {
		if (path.endsWith(".png")) return "image/png";
		if (path.endsWith(".jpg")) return "image/jpeg";
		if (path.endsWith(".mp3")) return "audio/mpeg";
		return "application/octet-stream";
	}

	private static void json(HttpExchange ex, JsonObject o) throws IOException {
		send(ex, new Gson().toJson(o).getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static void send(HttpExchange ex, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}
}
