/*
 * Validates an emote package manifest entirely in its canonical constructor, so any instance that
 * exists already meets the v1 limits. Three fields must equal fixed schema strings, and the
 * movement mode must be the stationary string. The text fields go through shared checks for blank,
 * padded, overlong or control-character values. The identifier and the source file name get extra
 * format checks. The constructor then bounds the duration and the counts, and requires both hashes
 * to be non-null.
 */
package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.Identifier;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

/**
 * Deliberately small manifest for the current stationary Emote package.
 */
public record EmotePackageManifest(
        String schemaVersion,
        String kind,
        String payloadSchema,
        String projectId,
        String displayName,
        String sourceFileName,
        String animationName,
        long durationMillis,
        boolean loop,
        String movementMode,
        int actorCount,
        int propCount,
        int targetCount,
        int keyframeCount,
        ContentHash sourceHash,
        ContentHash payloadHash) {
    public static final String PACKAGE_SCHEMA = "sybevex.emote.package.v1";
    public static final String PACKAGE_KIND = "emote";
    public static final String ANIMATION_SCHEMA = "sybevex.emote.animation.v0";
    public static final String STATIONARY_MOVEMENT = "stationary";
    public static final int MAXIMUM_MANIFEST_BYTES = 64 * 1024;
    public static final int MAXIMUM_PAYLOAD_BYTES = 512 * 1024;
    public static final int MAXIMUM_TARGETS = 8;
    public static final int MAXIMUM_KEYFRAMES = 4_096;
    public static final long MAXIMUM_DURATION_MILLIS = 120_000L;

    /**
     * Checks run in source order, and the first failing field stops construction. Invalid values
     * raise IllegalArgumentException. A null text field or hash raises NullPointerException
     * through Objects.requireNonNull, except for the four exact-match fields.
     */
    public EmotePackageManifest {
        requireExact(schemaVersion, PACKAGE_SCHEMA, "schemaVersion");
        requireExact(kind, PACKAGE_KIND, "kind");
        requireExact(payloadSchema, ANIMATION_SCHEMA, "payloadSchema");
        // On success the helper hands back the value it was given, so this reassignment keeps the
        // caller's string.
        projectId = normalizedIdentifier(projectId, "projectId");
        displayName = requireText(displayName, "displayName", 128);
        sourceFileName = requireSourceFileName(sourceFileName);
        animationName = requireText(animationName, "animationName", 128);
        // The range is inclusive of the maximum. For example, 1 and 120_000 pass, while 0 and
        // 120_001 fail.
        if (durationMillis <= 0L || durationMillis > MAXIMUM_DURATION_MILLIS) {
            throw new IllegalArgumentException("durationMillis is outside the package limit");
        }
        requireExact(movementMode, STATIONARY_MOVEMENT, "movementMode");
        // Both counts are fixed: exactly one actor and zero props.
        if (actorCount != 1 || propCount != 0) {
            throw new IllegalArgumentException("Emote package v1 requires one actor and no props");
        }
        if (targetCount < 1 || targetCount > MAXIMUM_TARGETS) {
            throw new IllegalArgumentException("targetCount is outside the package limit");
        }
        if (keyframeCount < 1 || keyframeCount > MAXIMUM_KEYFRAMES) {
            throw new IllegalArgumentException("keyframeCount is outside the package limit");
        }
        Objects.requireNonNull(sourceHash, "sourceHash");
        Objects.requireNonNull(payloadHash, "payloadHash");
    }

    /**
     * Calling equals on the expected constant means a null actual value fails as an unsupported
     * field with IllegalArgumentException rather than as a NullPointerException.
     */
    private static void requireExact(String actual, String expected, String field) {
        if (!expected.equals(actual)) {
            throw new IllegalArgumentException("Unsupported emote package " + field);
        }
    }
    /**
     * Requires a round trip: Identifier.parse followed by toString must give back the exact input,
     * so any spelling the parser accepts but renders differently is rejected. The catch also wraps
     * the "not canonical" error, so both parse failures and non-canonical input surface as the
     * same message with the cause attached. The text check runs outside the try, so its own
     * message passes through unwrapped.
     */
    private static String normalizedIdentifier(String value, String field) {
        String checked = requireText(value, field, 257);
        try {
            Identifier parsed = Identifier.parse(checked);
            if (!checked.equals(parsed.toString())) {
                throw new IllegalArgumentException(field + " is not canonical");
            }
            return checked;
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException(field + " must be a normalized identifier", invalid);
        }
    }
    /**
     * The suffix check ignores case, so "Wave.BBMODEL" passes, while "clips/wave.bbmodel" and
     * "a\b.bbmodel" are rejected before any Path is built.
     */
    private static String requireSourceFileName(String value) {
        String checked = requireText(value, "sourceFileName", 255);
        if (!checked.toLowerCase(Locale.ROOT).endsWith(".bbmodel")
                || checked.indexOf('/') >= 0 || checked.indexOf('\\') >= 0
                || ".".equals(checked) || "..".equals(checked)) {
            throw new IllegalArgumentException("sourceFileName must be one direct .bbmodel name");
        }
        // Path.of may throw a RuntimeException for names the platform cannot represent. That
        // exception, and the rejection thrown inside this block, are both wrapped with the same
        // message.
        try {
            Path parsed = Path.of(checked);
            if (parsed.isAbsolute() || parsed.getNameCount() != 1
                    || parsed.getFileName() == null || !checked.equals(parsed.getFileName().toString())) {
                throw new IllegalArgumentException("sourceFileName must be one direct .bbmodel name");
            }
            return checked;
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("sourceFileName must be one direct .bbmodel name", invalid);
        }
    }
    /**
     * Length is counted in UTF-16 chars. The value must already equal its strip() result, so "
     * Wave" is rejected as padded rather than trimmed.
     */
    private static String requireText(String value, String field, int maximum) {
        String checked = Objects.requireNonNull(value, field);
        if (checked.isBlank() || !checked.equals(checked.strip())
                || checked.length() > maximum) {
            throw new IllegalArgumentException(field + " is blank, padded, or too long");
        }
        // Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tabs and
        // newlines are rejected as well.
        for (int index = 0; index < checked.length(); index++) {
            if (Character.isISOControl(checked.charAt(index))) {
                throw new IllegalArgumentException(field + " contains a control character");
            }
        }
        return checked;
    }
}
