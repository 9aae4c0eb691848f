package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexBuildProfile;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

/**
 * Explicit Sybevex Core origin configuration. Only local development defaults to
 * the dedicated development origin; release builds always target production.
 */
final class SybevexCoreSettings {
	static final URI OFFICIAL_ORIGIN = URI.create("https://core.example/");
	static final URI DEVELOPMENT_ORIGIN = URI.create("https://dev.core.example/");
	private static final String URL_PROPERTY = "sybevex.coreUrl";
	private static final String URL_ENVIRONMENT = "SYBEVEX_CORE_URL";

	private final URI origin;

	private SybevexCoreSettings(URI origin) {
		this.origin = validate(origin);
	}

	static SybevexCoreSettings load() {
		return resolveRuntime(
			SybevexBuildProfile.development(),
			System.getProperty(URL_PROPERTY),
			System.getenv(URL_ENVIRONMENT)
		);
	}

	static SybevexCoreSettings resolveRuntime(
		boolean developmentEnvironment,
		String propertyValue,
		String environmentValue
	) {
		return developmentEnvironment
			? resolve(propertyValue, environmentValue)
			: new SybevexCoreSettings(OFFICIAL_ORIGIN);
	}

	static SybevexCoreSettings resolve(String propertyValue, String environmentValue) {
		final String configured = first(propertyValue, environmentValue);
		// URI.create throws IllegalArgumentException for a malformed configured value; a
		// well-formed but unacceptable one is rejected by validate.
		return new SybevexCoreSettings(configured == null ? DEVELOPMENT_ORIGIN : URI.create(configured));
	}

	URI endpoint(String relativePath) {
		Objects.requireNonNull(relativePath, "relativePath");
		if (relativePath.startsWith("/") || relativePath.contains("..")) {
			throw new IllegalArgumentException("Core endpoint path is invalid");
		}
		return origin.resolve(relativePath);
	}

	URI socialManager() {
		return endpoint("social");
	}

	static URI officialLegalHub() {
		return OFFICIAL_ORIGIN.resolve("legal");
	}

	URI profileDescriptionEditor() {
		return endpoint("account?tab=personalize#profile-description");
	}

	URI requireBrowserUri(String rawValue) {
		final URI candidate = URI.create(Objects.requireNonNull(rawValue, "rawValue"));
		// A query string is allowed here, but user info or a fragment is rejected, as is any
		// difference in scheme, host or effective port.
		if (!sameOrigin(origin, candidate) || candidate.getUserInfo() != null || candidate.getFragment() != null) {
			throw new IllegalArgumentException("Web Access URL is not on the Core origin");
		}
		return candidate;
	}

	URI requireMfaAuthorityUri(String rawValue) {
		final URI candidate = URI.create(Objects.requireNonNull(rawValue, "rawValue"));
		final boolean official = sameOrigin(OFFICIAL_ORIGIN, candidate);
		// A loopback URL counts only when the configured origin is itself loopback and the URL
		// matches it; the official origin is accepted regardless of configuration.
		final boolean local = isLoopback(lower(origin.getHost())) && sameOrigin(origin, candidate);
		if ((!official && !local)
			|| candidate.getUserInfo() != null
			|| candidate.getQuery() != null
			|| candidate.getFragment() != null
			|| !"/api/client/auth/mfa/authority".equals(candidate.getPath())) {
			throw new IllegalArgumentException("MFA authority URL is invalid");
		}
		return candidate;
	}

	URI origin() {
		return origin;
	}

	boolean localBackend() {
		return isLoopback(lower(origin.getHost()));
	}

	private static URI validate(URI candidate) {
		Objects.requireNonNull(candidate, "candidate");
		final String scheme = lower(candidate.getScheme());
		final String host = lower(candidate.getHost());
		// Plain http is accepted only for a loopback host; any other scheme besides https fails
		// the check below.
		final boolean localHttp = "http".equals(scheme) && isLoopback(host);
		if ((!"https".equals(scheme) && !localHttp)
			|| host == null
			|| candidate.getUserInfo() != null
			|| candidate.getQuery() != null
			|| candidate.getFragment() != null
			|| (!candidate.getPath().isEmpty() && !"/".equals(candidate.getPath()))) {
			throw new IllegalArgumentException("Core URL must be an HTTPS origin");
		}
		final int port = candidate.getPort();
		final String authorityHost = host.indexOf(':') >= 0 ? '[' + host + ']' : host;
		final String authority = port < 0 ? authorityHost : authorityHost + ':' + port;
		return URI.create(scheme + "://" + authority + "/");
	}

	private static boolean sameOrigin(URI expected, URI candidate) {
		return lower(expected.getScheme()).equals(lower(candidate.getScheme()))
			&& lower(expected.getHost()).equals(lower(candidate.getHost()))
			&& normalizedPort(expected) == normalizedPort(candidate);
	}

	private static int normalizedPort(URI value) {
		if (value.getPort() >= 0) return value.getPort();
		return "https".equals(lower(value.getScheme())) ? 443 : 80;
	}

	private static boolean isLoopback(String host) {
		return "localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host);
	}

	private static String lower(String value) {
		return value == null ? null : value.toLowerCase(Locale.ROOT);
	}

	/**
	 * A blank value counts as absent, and the chosen value has surrounding whitespace stripped;
	 * null is returned when neither value is usable.
	 */
	private static String first(String preferred, String fallback) {
		if (preferred != null && !preferred.isBlank()) return preferred.strip();
		if (fallback != null && !fallback.isBlank()) return fallback.strip();
		return null;
	}
}
