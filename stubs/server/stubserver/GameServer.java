/*
 * Stand-in for the word game's server, for local testing only. It is NOT the real server:
 * it answers the few calls the app makes with data read from files under stubs/server/
 * (relative to the current directory, the project root).
 *
 *   POST|GET /words/?api_cat_v2 | api_cat_test     -> "c" + stubs/server/categories.json
 *   POST|GET /words/?api_lev | api_lev_test         -> "l" + stubs/server/levels.json
 *   POST|GET /words/?api_free                       -> "f" + "true" or "false"
 *   POST|GET /words/?api_tri&...                    -> "t" + number of lives
 *   POST|GET /words/?ajax=finish&...                -> logs the query, "p" + categories.json
 *   GET      /words/images/flags/<code>.png         -> stubs/server/flags/<code>.png
 *
 * Run: java stubs/server/stubserver/GameServer.java [free] [lives]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {
	static final Path DATA = Path.of("stubs", "server");
	static final String FLAGS = "/words/images/flags/";

	/** Queries of the "ajax=finish" posts received, oldest first. */
	public final List<String> posted = Collections.synchronizedList(new ArrayList<>());

	private final boolean free;
	private final int lives;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private GameServer(boolean free, int lives) throws IOException {
		this.free = free;
		this.lives = lives;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/words/", this::handle);
		server.setExecutor(executor);
	}

	/** Binds 127.0.0.1:80 and returns the running server. */
	public static GameServer start(boolean free, int lives) throws IOException {
		GameServer s = new GameServer(free, lives);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			ex.getRequestBody().readAllBytes();
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			if (!method.equals("GET") && !method.equals("POST")) {
				send(ex, 405, "text/plain", new byte[0]);
			} else if (path.equals("/words/") && query != null) {
				String answer = api(query);
				if (answer == null) {
					send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith(FLAGS) && path.substring(FLAGS.length()).matches("[A-Za-z0-9_-]+\\.png")) {
				Path file = DATA.resolve("flags").resolve(path.substring(FLAGS.length()));
				if (Files.isRegularFile(file)) {
					send(ex, 200, "image/png", Files.readAllBytes(file));
				} else {
					send(ex, 404, "text/plain", "no such flag\n".getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** The answer body for an API query, or null when the query is not known. */
	private String api(String query) throws IOException {
		String command = query.split("&", 2)[0];
		switch (command) {
			case "api_cat_v2":
			case "api_cat_test":
				return "c" + read("categories.json");
			case "api_lev":
			case "api_lev_test":
				return "l" + read("levels.json");
			case "api_free":
				return "f" + free;
			case "api_tri":
				return "t" + lives;
			case "ajax=finish":
				posted.add(query);
				System.out.println("finish posted: " + query);
				return "p" + read("categories.json");
			default:
				return null;
		}
	}

	private static String read(String name) throws IOException {
		return Files.readString(DATA.resolve(name), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		boolean free = args.length > 0 && Boolean.parseBoolean(args[0]);
		int lives = args.length > 1 ? Integer.parseInt(args[1]) : 5;
		start(free, lives);
		System.out.println("Stand-in game server on http://127.0.0.1:80 (api.example, images.example), free="
				+ free + ", lives=" + lives);
	}
}
