/*
 * Turns the update server's JSON reply into an Offer, or into null when no update is available,
 * and accepts only an exact shape. The key set must equal either {available} or all six offer
 * fields, so a missing or extra key fails. Each value is then checked for type, length and
 * pattern. The offered version must be strictly newer than the current one, and the download URI
 * must keep the origin's scheme, host and port. Every rejection is the same
 * IllegalArgumentException from invalid().
 */
package dev.sybevex.bootstrap;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class BootstrapProtocol {
	private static final Set<String> OFFER_FIELDS = Set.of(
		"available", "downloadPath", "fileBytes", "fileName", "latestVersion", "sha256"
	);
	private static final Pattern VERSION = Pattern.compile("[0-9]+(?:\\.[0-9]+){3}");
	private static final Pattern FILE_NAME = Pattern.compile("[0-9A-Za-z._-]+\\.jar");
	private static final Pattern SHA_256 = Pattern.compile("[0-9a-f]{64}");
	private static final long MAXIMUM_FILE_BYTES = 64L * 1024L * 1024L;

	private BootstrapProtocol() {
	}

	static Offer offer(String json, URI origin, String currentVersion) {
		Map<String, Object> root = BootstrapJson.object(BootstrapJson.parse(json), "Update");
		Object availability = root.get("available");
		if (!(availability instanceof Boolean available)) throw invalid();
		if (!available) {
			if (!root.keySet().equals(Set.of("available"))) throw invalid();
			return null;
		}
		if (!root.keySet().equals(OFFER_FIELDS)) throw invalid();
		String version = text(root.get("latestVersion"), 48);
		String fileName = text(root.get("fileName"), 128);
		String path = text(root.get("downloadPath"), 256);
		String sha256 = text(root.get("sha256"), 64);
		long fileBytes = integer(root.get("fileBytes"), 1, MAXIMUM_FILE_BYTES);
		// compare <= 0 refuses both equal and older versions. downloadPath must be exactly
		// /downloads/ followed by fileName.
		if (!VERSION.matcher(version).matches() || !VERSION.matcher(currentVersion).matches()
			|| compare(version, currentVersion) <= 0 || !FILE_NAME.matcher(fileName).matches()
			|| !path.equals("/downloads/" + fileName) || !SHA_256.matcher(sha256).matches()) {
			throw invalid();
		}
		URI download = origin.resolve(path.substring(1));
		if (!sameOrigin(origin, download) || download.getUserInfo() != null
			|| download.getQuery() != null || download.getFragment() != null) {
			throw invalid();
		}
		return new Offer(version, fileName, fileBytes, sha256, download);
	}

	static int compare(String left, String right) {
		long[] leftParts = version(left);
		long[] rightParts = version(right);
		for (int index = 0; index < leftParts.length; index++) {
			int comparison = Long.compare(leftParts[index], rightParts[index]);
			if (comparison != 0) return comparison;
		}
		return 0;
	}

	/**
	 * A part can match the pattern and still be too large for a long, for example twenty nines;
	 * parseLong then fails and this is mapped to invalid().
	 */
	private static long[] version(String value) {
		if (value == null || !VERSION.matcher(value).matches()) throw invalid();
		String[] parts = value.split("\\.");
		long[] result = new long[4];
		try {
			for (int index = 0; index < result.length; index++) {
				result[index] = Long.parseLong(parts[index]);
			}
		}
		catch (NumberFormatException failure) {
			throw invalid();
		}
		return result;
	}

	private static String text(Object value, int maximumLength) {
		// isBlank rejects whitespace-only strings, and the length limit counts UTF-16 chars.
		if (!(value instanceof String text) || text.isBlank() || text.length() > maximumLength) {
			throw invalid();
		}
		return text;
	}

	private static long integer(Object value, long minimum, long maximum) {
		// Only BigDecimal values are accepted. longValueExact accepts 1.0, but throws for 1.5 or
		// for values beyond the long range, and both cases become invalid().
		if (!(value instanceof BigDecimal number)) throw invalid();
		try {
			long parsed = number.longValueExact();
			if (parsed < minimum || parsed > maximum) throw invalid();
			return parsed;
		}
		catch (ArithmeticException failure) {
			throw invalid();
		}
	}

	private static boolean sameOrigin(URI left, URI right) {
		return left.getScheme().equalsIgnoreCase(right.getScheme())
			&& left.getHost().equalsIgnoreCase(right.getHost())
			&& normalizedPort(left) == normalizedPort(right);
	}

	private static int normalizedPort(URI uri) {
		if (uri.getPort() >= 0) return uri.getPort();
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw invalid() and the
	 * compiler sees the branch end.
	 */
	private static IllegalArgumentException invalid() {
		return new IllegalArgumentException("Core update response is invalid");
	}

	record Offer(String version, String fileName, long fileBytes, String sha256, URI downloadUri) {
	}
}
