/*
 * Holds a client session whose fields are checked once in the constructor. The token, user ID and
 * Minecraft name must each fully match their pattern, and the expiry and UUID must be non-null;
 * otherwise construction throws NullPointerException or IllegalArgumentException. Instances never
 * change: withWebAccess returns a copy with the flag set.
 */
package dev.sybevex.editor.fabric;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Validated Sybevex client session. The access token is left out of
 * {@link #toString()}.
 */
final class SybevexClientSession {
	/**
	 * 32 to 512 characters from letters, digits and "._~-"; a 31-character token is rejected.
	 */
	private static final Pattern TOKEN = Pattern.compile("[0-9A-Za-z._~-]{32,512}");
	private static final Pattern USER_ID = Pattern.compile("[0-9A-Za-z_-]{1,128}");
	/**
	 * 1 to 16 letters, digits or underscores, so "Steve_1" passes and a 17-character name fails.
	 */
	private static final Pattern MINECRAFT_NAME = Pattern.compile("[0-9A-Za-z_]{1,16}");

	private final String accessToken;
	private final Instant expiresAt;
	private final String userId;
	private final UUID minecraftUuid;
	private final String minecraftName;
	private final boolean webAccess;

	SybevexClientSession(
		String accessToken,
		Instant expiresAt,
		String userId,
		UUID minecraftUuid,
		String minecraftName,
		boolean webAccess
	) {
		this.accessToken = requireMatch(accessToken, TOKEN, "Client Session token");
		this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
		this.userId = requireMatch(userId, USER_ID, "User ID");
		this.minecraftUuid = Objects.requireNonNull(minecraftUuid, "minecraftUuid");
		this.minecraftName = requireMatch(minecraftName, MINECRAFT_NAME, "Minecraft current name");
		this.webAccess = webAccess;
	}

	String accessToken() {
		return accessToken;
	}

	Instant expiresAt() {
		return expiresAt;
	}

	String userId() {
		return userId;
	}

	UUID minecraftUuid() {
		return minecraftUuid;
	}

	String minecraftName() {
		return minecraftName;
	}

	boolean hasWebAccess() {
		return webAccess;
	}

	/**
	 * The comparison is strict, so a session checked at exactly expiresAt is already invalid.
	 */
	boolean isValidAt(Instant now) {
		return now.isBefore(expiresAt);
	}

	/**
	 * When the flag is already set this returns the same instance; otherwise the copy passes
	 * through the constructor, so its values are validated again.
	 */
	SybevexClientSession withWebAccess() {
		return webAccess ? this : new SybevexClientSession(
			accessToken,
			expiresAt,
			userId,
			minecraftUuid,
			minecraftName,
			true
		);
	}

	@Override
	public String toString() {
		return "SybevexClientSession[userId=" + userId + ", expiresAt=" + expiresAt + "]";
	}

	/**
	 * matches() requires the whole string to fit the pattern, not just a substring; a null value
	 * throws NullPointerException with the label as its message.
	 */
	private static String requireMatch(String value, Pattern pattern, String label) {
		Objects.requireNonNull(value, label);
		if (!pattern.matcher(value).matches()) {
			throw new IllegalArgumentException(label + " is invalid");
		}
		return value;
	}
}
