/*
 * Runs SybevexBootstrap.main end to end against a temporary instance folder and a local HTTP
 * server, then inspects the mods folder and .sybevex-updates. instance() gives every test the same
 * start: user.home points into the temp folder, mods holds sybevex-1.0.0.0.jar and auto-update is
 * "On". restore() resets user.home and clears the URL property so state does not leak between
 * tests. The server is either the UpdateService stub serving a releases folder or, for mismatching
 * offers, a hand-built HttpServer.
 */
package dev.sybevex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import dev.sybevex.stubs.update.UpdateService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SybevexBootstrapTest {
	/**
	 * System property from which SybevexBootstrap.origin() reads the update server address.
	 */
	private static final String URL = "sybevex.updateUrl";

	@TempDir
	Path temp;
	private String savedHome;
	private Path instance;
	private byte[] installed;

	@BeforeEach
	void instance() throws IOException {
		// The log goes under the application directory, which follows user.home off Windows.
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", temp.resolve("home").toString());
		instance = temp.resolve("instance");
		// The installed jar's bytes are kept so later checks can prove it was left untouched or
		// backed up exactly.
		installed = jar(Files.createDirectories(instance.resolve("mods")).resolve("sybevex-1.0.0.0.jar"), "sybevex", "1.0.0.0");
		autoUpdate("On");
	}

	@AfterEach
	void restore() {
		System.setProperty("user.home", savedHome);
		System.clearProperty(URL);
	}

	@Test
	void replacesOlderJarWithOfferedOne() throws Exception {
		Path releases = Files.createDirectories(temp.resolve("releases"));
		jar(releases.resolve("sybevex-1.0.0.1.jar"), "sybevex", "1.0.0.1");
		byte[] newest = jar(releases.resolve("sybevex-1.0.0.2.jar"), "sybevex", "1.0.0.2");
		jar(releases.resolve("other-9.0.0.0.jar"), "other", "9.0.0.0");
		// Port 0 lets the stub pick a free port, and origin() gives the address to pass to the
		// bootstrap through the property.
		try (UpdateService service = new UpdateService(releases, 0)) {
			System.setProperty(URL, service.origin().toString());
			SybevexBootstrap.main(new String[] {instance.toString()});
		}
		assertEquals(List.of("sybevex-1.0.0.2.jar"), names(instance.resolve("mods")));
		assertArrayEquals(newest, Files.readAllBytes(instance.resolve("mods/sybevex-1.0.0.2.jar")));
		// The replaced jar is kept byte for byte in the backups folder.
		try (Stream<Path> backups = Files.list(instance.resolve(".sybevex-updates/backups"))) {
			assertArrayEquals(installed, Files.readAllBytes(backups.findFirst().orElseThrow()));
		}
	}

	@Test
	void leavesJarAloneWithoutOfferOrWhenTurnedOff() throws Exception {
		Path releases = Files.createDirectories(temp.resolve("releases"));
		// A release equal to the installed version is not treated as an update.
		jar(releases.resolve("sybevex-1.0.0.0.jar"), "sybevex", "1.0.0.0");
		try (UpdateService service = new UpdateService(releases, 0)) {
			System.setProperty(URL, service.origin().toString());
			SybevexBootstrap.main(new String[] {instance.toString()});
			assertUnchanged();
			jar(releases.resolve("sybevex-1.0.0.5.jar"), "sybevex", "1.0.0.5");
			// A newer release is now present, so only the flag being off keeps the second run from
			// updating.
			autoUpdate("Off");
			SybevexBootstrap.main(new String[] {instance.toString()});
			assertUnchanged();
		}
	}

	@ParameterizedTest
	@ValueSource(strings = {"sha256", "id", "version"})
	void refusesDownloadThatDoesNotMatchOffer(String wrong) throws Exception {
		// Depending on the parameter, the served jar has a digest not matching the offer, a
		// different mod id, or an inner version different from the offered 1.0.0.1.
		byte[] file = jar(temp.resolve("offered.jar"),
			wrong.equals("id") ? "other" : "sybevex", wrong.equals("version") ? "1.0.0.2" : "1.0.0.1");
		String sha256 = wrong.equals("sha256") ? "0".repeat(64)
			: HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file));
		String offer = "{\"available\":true,\"latestVersion\":\"1.0.0.1\",\"fileName\":\"sybevex-1.0.0.1.jar\","
			+ "\"downloadPath\":\"/downloads/sybevex-1.0.0.1.jar\",\"fileBytes\":" + file.length
			+ ",\"sha256\":\"" + sha256 + "\"}";
		// A server whose offer does not describe the file it serves.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			// Paths under /downloads/ get the jar, and every other path, including the update
			// check, gets the offer.
			byte[] body = exchange.getRequestURI().getPath().startsWith("/downloads/")
				? file : offer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			// Listing the exchange as a resource closes it after the body is written, which ends
			// the response.
			try (exchange; OutputStream output = exchange.getResponseBody()) {
				output.write(body);
			}
		});
		server.start();
		try {
			System.setProperty(URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			SybevexBootstrap.main(new String[] {instance.toString()});
		}
		finally {
			server.stop(0);
		}
		assertUnchanged();
		// A refused download makes no backup and leaves nothing in the update folder but the lock
		// file.
		assertFalse(Files.exists(instance.resolve(".sybevex-updates/backups")));
		assertEquals(List.of("bootstrap.lock"), names(instance.resolve(".sybevex-updates")));
	}

	@Test
	void updateUrlTakesPlainHttpOnlyOnLoopback() {
		System.setProperty(URL, "http://127.0.0.1:8787");
		// The origin gains a trailing slash.
		assertEquals(URI.create("http://127.0.0.1:8787/"), SybevexBootstrap.origin());
		System.setProperty(URL, "http://updates.example/");
		// Plain http to a non-loopback host is refused.
		assertThrows(IllegalArgumentException.class, SybevexBootstrap::origin);
	}

	private void assertUnchanged() throws IOException {
		assertEquals(List.of("sybevex-1.0.0.0.jar"), names(instance.resolve("mods")));
		assertArrayEquals(installed, Files.readAllBytes(instance.resolve("mods/sybevex-1.0.0.0.jar")));
	}

	private void autoUpdate(String value) throws IOException {
		Path config = Files.createDirectories(instance.resolve("config/sybevex"));
		Files.writeString(config.resolve("settings-preferences.json"), "{\"preferences.auto_update\":\"" + value + "\"}");
	}

	private static List<String> names(Path folder) throws IOException {
		try (Stream<Path> files = Files.list(folder)) {
			return files.map(file -> file.getFileName().toString()).sorted().toList();
		}
	}

	/**
	 * Writes a jar holding only fabric.mod.json with the given id and version, and returns the
	 * file's bytes for later comparison.
	 */
	private static byte[] jar(Path file, String id, String version) throws IOException {
		try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(file))) {
			output.putNextEntry(new JarEntry("fabric.mod.json"));
			output.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"version\":\"" + version + "\"}")
				.getBytes(StandardCharsets.UTF_8));
			output.closeEntry();
		}
		return Files.readAllBytes(file);
	}
}
