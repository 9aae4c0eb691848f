/*
 * An immutable registration challenge whose compact constructor throws IllegalArgumentException
 * for any token, Minecraft name or version string that does not fully match its pattern. It throws
 * NullPointerException for a null expiry or UUID. isValidAt compares a given instant with
 * expiresAt, and toString shows only the UUID and expiry.
 */
package dev.sybevex.editor.fabric;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

record SybevexRegistrationChallenge(
		String registrationToken,
		Instant expiresAt,
		UUID minecraftUuid,
		String minecraftName,
		String termsVersion,
		String communityGuidelinesVersion,
		String signupPromptsVersion,
		boolean existingAccount
) {
	/**
	 * The literal prefix must be followed by exactly 43 letters, digits, underscores or hyphens;
	 * matches() needs the whole string, so longer tokens fail.
	 */
	private static final Pattern TOKEN = Pattern.compile("cmq_register_v1_[A-Za-z0-9_-]{43}");
	private static final Pattern MINECRAFT_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
	private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z._-]{1,64}");

	SybevexRegistrationChallenge {
		registrationToken = requireMatch(registrationToken, TOKEN, "registration token");
		Objects.requireNonNull(expiresAt, "expiresAt");
		Objects.requireNonNull(minecraftUuid, "minecraftUuid");
		minecraftName = requireMatch(minecraftName, MINECRAFT_NAME, "Minecraft name");
		signupPromptsVersion = requireMatch(signupPromptsVersion, VERSION, "Signup prompts version");
		termsVersion = requireMatch(termsVersion, VERSION, "Terms version");
		communityGuidelinesVersion = requireMatch(communityGuidelinesVersion, VERSION, "Community Guidelines version");
	}

	boolean isValidAt(Instant now) {
		// Strictly before: at the exact expiry instant the challenge is no longer valid.
		return now.isBefore(expiresAt);
	}

	@Override
	public String toString() {
		// Leaves out the registration token and the other fields, so logging the record never
		// prints the token.
		return "SybevexRegistrationChallenge[minecraftUuid=" + minecraftUuid
				+ ", expiresAt=" + expiresAt + "]";
	}

	private static String requireMatch(String value, Pattern pattern, String label) {
		if (value == null || !pattern.matcher(value).matches()) {
			throw new IllegalArgumentException(label + " is invalid");
		}
		return value;
	}
}
