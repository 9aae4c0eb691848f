/*
 * Tests BootstrapProtocol.offer, which checks an update-server response against an origin and the
 * installed version. It returns null when no update is available, an Offer for a newer jar, or
 * throws IllegalArgumentException; responses are built as JSON text by offer().
 */
package dev.sybevex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class BootstrapProtocolTest {
	/**
	 * Loopback origin against which relative download paths are resolved, as the expected URI
	 * shows.
	 */
	private static final URI ORIGIN = URI.create("http://127.0.0.1:8787/");
	/**
	 * 64 lower-case hex digits, the length of a SHA-256 digest.
	 */
	private static final String SHA = "0123456789abcdef".repeat(4);

	@Test
	void readsOfferAndNoUpdate() {
		// Surrounding whitespace and spaces around the colon are accepted.
		assertNull(BootstrapProtocol.offer(" {\"available\" : false} ", ORIGIN, "1.0.0.9"));
		// 10 is newer than 9 as a number, though not as text.
		BootstrapProtocol.Offer offer = BootstrapProtocol.offer(
			offer("1.0.0.10", "sybevex-1.0.0.10.jar", "/downloads/sybevex-1.0.0.10.jar", "1024", SHA), ORIGIN, "1.0.0.9");
		assertEquals(new BootstrapProtocol.Offer("1.0.0.10", "sybevex-1.0.0.10.jar", 1024L, SHA,
			URI.create("http://127.0.0.1:8787/downloads/sybevex-1.0.0.10.jar")), offer);
	}

	@ParameterizedTest
	@MethodSource("invalid")
	void refusesInvalidResponse(String json) {
		assertThrows(IllegalArgumentException.class, () -> BootstrapProtocol.offer(json, ORIGIN, "1.0.0.9"));
	}

	static Stream<String> invalid() {
		String good = offer("1.0.0.10", "s.jar", "/downloads/s.jar", "1024", SHA);
		// In order, the refused cases are: an extra key beside available false, a string instead
		// of a boolean, trailing content, a trailing comma, a repeated key, an unknown field, a
		// version equal to the installed one, a three-part version, a non-jar file name, a path
		// naming a different file, a fractional size, a size one byte over 64 MiB, a zero size and
		// an upper-case digest.
		return Stream.of(
			"{\"available\":false,\"latestVersion\":\"1.0.0.10\"}",
			"{\"available\":\"false\"}",
			"{\"available\":false}x",
			"{\"available\":false,}",
			"{\"available\":false,\"available\":false}",
			good.replace("}", ",\"changelog\":\"\"}"),
			offer("1.0.0.9", "s.jar", "/downloads/s.jar", "1024", SHA),
			offer("1.0.10", "s.jar", "/downloads/s.jar", "1024", SHA),
			offer("1.0.0.10", "s.zip", "/downloads/s.zip", "1024", SHA),
			offer("1.0.0.10", "s.jar", "/downloads/t.jar", "1024", SHA),
			offer("1.0.0.10", "s.jar", "/downloads/s.jar", "1.5", SHA),
			offer("1.0.0.10", "s.jar", "/downloads/s.jar", "67108865", SHA),
			offer("1.0.0.10", "s.jar", "/downloads/s.jar", "0", SHA),
			offer("1.0.0.10", "s.jar", "/downloads/s.jar", "1024", SHA.toUpperCase())
		);
	}

	/**
	 * bytes is pasted in unquoted, so callers can pass fractions or out-of-range numbers as JSON
	 * numbers.
	 */
	private static String offer(String version, String fileName, String path, String bytes, String sha256) {
		return "{\"available\":true,\"latestVersion\":\"" + version + "\",\"fileName\":\"" + fileName
			+ "\",\"downloadPath\":\"" + path + "\",\"fileBytes\":" + bytes + ",\"sha256\":\"" + sha256 + "\"}";
	}
}
