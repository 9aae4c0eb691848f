/*
 * Stand-in for the Sybevex update service (a local replacement, not the real server). It runs on
 * loopback and answers from a folder of mod jars: the newest jar whose fabric.mod.json has the id
 * "sybevex" and a release version (four numbers) is offered to any client older than it, with its
 * size and SHA-256 computed from the file. Only the production channel of the fabric loader is
 * served; the Minecraft version is not matched. The folder is read again on every request.
 *
 *   GET /api/client/update?channel=production&loader=fabric&minecraftVersion=..&version=..
 *   GET /downloads/<fileName>
 *
 * Start: UpdateService <folder> [port]   (port 8787 unless given; 0 picks a free one)
 */
package dev.sybevex.stubs.update;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public final class UpdateService implements AutoCloseable {
	private static final Pattern VERSION = Pattern.compile("[0-9]+(?:\\.[0-9]+){3}");
	private static final Pattern FILE_NAME = Pattern.compile("[0-9A-Za-z._-]+\\.jar");
	private static final JsonFactory JSON = new JsonFactory();

	private final Path folder;
	private final HttpServer server;

	public UpdateService(Path folder, int port) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		if (!Files.isDirectory(this.folder)) throw new IOException("Not a folder: " + this.folder);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/api/client/update", this::update);
		server.createContext("/downloads/", this::download);
		server.start();
	}

	public static void main(String[] arguments) throws IOException {
		if (arguments.length < 1 || arguments.length > 2) {
			System.err.println("Usage: UpdateService <folder of mod jars> [port]");
			System.exit(64);
		}
		UpdateService service = new UpdateService(Path.of(arguments[0]),
			arguments.length == 2 ? Integer.parseInt(arguments[1]) : 8787);
		System.out.println("Update service stand-in on " + service.origin() + " serving " + service.folder);
	}

	public URI origin() {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void update(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"GET".equals(exchange.getRequestMethod()) || !"/api/client/update".equals(exchange.getRequestURI().getPath())) {
				send(exchange, 404, "{}");
				return;
			}
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String current = query.get("version");
			if (current == null || !VERSION.matcher(current).matches()) {
				send(exchange, 400, "{\"error\":\"version\"}");
				return;
			}
			Release newest = "production".equals(query.get("channel")) && "fabric".equals(query.get("loader"))
				? newest() : null;
			if (newest == null || compare(newest.version(), current) <= 0) {
				send(exchange, 200, "{\"available\":false}");
				return;
			}
			send(exchange, 200, "{\"available\":true,\"latestVersion\":\"" + newest.version()
				+ "\",\"fileName\":\"" + newest.fileName() + "\",\"downloadPath\":\"/downloads/" + newest.fileName()
				+ "\",\"fileBytes\":" + newest.fileBytes() + ",\"sha256\":\"" + newest.sha256() + "\"}");
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		try (exchange) {
			String name = exchange.getRequestURI().getPath().substring("/downloads/".length());
			Path file = folder.resolve(FILE_NAME.matcher(name).matches() ? name : "-");
			if (!"GET".equals(exchange.getRequestMethod()) || !FILE_NAME.matcher(name).matches()
				|| !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
				send(exchange, 404, "{}");
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream output = exchange.getResponseBody()) {
				Files.copy(file, output);
			}
		}
	}

	/**
	 * The jar with the highest release version among those that name themselves "sybevex"; jars
	 * that cannot be read are passed over.
	 */
	private Release newest() throws IOException {
		Path best = null;
		String bestVersion = null;
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder, "*.jar")) {
			for (Path jar : jars) {
				if (!FILE_NAME.matcher(jar.getFileName().toString()).matches()
					|| !Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) continue;
				String[] identity = identity(jar);
				if (identity == null || !"sybevex".equals(identity[0]) || identity[1] == null
					|| !VERSION.matcher(identity[1]).matches()) continue;
				if (bestVersion == null || compare(identity[1], bestVersion) > 0) {
					best = jar;
					bestVersion = identity[1];
				}
			}
		}
		if (best == null) return null;
		return new Release(bestVersion, best.getFileName().toString(), Files.size(best), sha256(best));
	}

	/**
	 * Top-level "id" and "version" of the jar's fabric.mod.json, or null when it has none.
	 */
	private static String[] identity(Path jar) {
		try (JarFile file = new JarFile(jar.toFile(), false)) {
			JarEntry metadata = file.getJarEntry("fabric.mod.json");
			if (metadata == null) return null;
			try (InputStream input = file.getInputStream(metadata); JsonParser parser = JSON.createParser(input)) {
				if (parser.nextToken() != JsonToken.START_OBJECT) return null;
				String[] identity = new String[2];
				while (parser.nextToken() == JsonToken.FIELD_NAME) {
					String field = parser.currentName();
					JsonToken value = parser.nextToken();
					if (value == JsonToken.VALUE_STRING && "id".equals(field)) identity[0] = parser.getText();
					else if (value == JsonToken.VALUE_STRING && "version".equals(field)) identity[1] = parser.getText();
					else parser.skipChildren();
				}
				return identity;
			}
		}
		catch (IOException | RuntimeException unreadable) {
			return null;
		}
	}

	private static int compare(String left, String right) {
		String[] leftParts = left.split("\\.");
		String[] rightParts = right.split("\\.");
		for (int index = 0; index < 4; index++) {
			int comparison = new BigInteger(leftParts[index]).compareTo(new BigInteger(rightParts[index]));
			if (comparison != 0) return comparison;
		}
		return 0;
	}

	private static String sha256(Path file) throws IOException {
		try (InputStream input = Files.newInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[65536];
			for (int read; (read = input.read(buffer)) >= 0; ) {
				digest.update(buffer, 0, read);
			}
			return HexFormat.of().formatHex(digest.digest());
		}
		catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<>();
		if (raw == null) return result;
		for (String pair : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals < 0) continue;
			result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
				URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}

	private record Release(String version, String fileName, long fileBytes, String sha256) {
	}
}
