/*
 * Represents a SHA-256 digest as 64 lowercase hex characters, built either by hashing bytes or by
 * parsing text of the form sha256: followed by the hex. The private constructor lowercases and
 * checks the pattern, so every instance holds a normalized value. Equality, ordering and hashing
 * all use that string, and toString gives back the prefixed form that parse accepts.
 */
package dev.sybevex.asset;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** Lowercase hexadecimal SHA-256 content hash. */
public final class ContentHash implements Comparable<ContentHash> {
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private final String hex;

    /**
     * Uppercase hex is accepted because it is lowercased before matching; Locale.ROOT keeps the
     * case rules independent of the default locale.
     */
    private ContentHash(String hex) {
        String normalized = Objects.requireNonNull(hex, "hex").toLowerCase(Locale.ROOT);
        if (!SHA256.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Expected 64 lowercase hexadecimal SHA-256 characters");
        }
        this.hex = normalized;
    }

    /**
     * The prefix match is case-sensitive, so "SHA256:" is rejected even though uppercase hex after
     * the prefix is accepted.
     */
    public static ContentHash parse(String value) {
        Objects.requireNonNull(value, "value");
        String prefix = "sha256:";
        if (!value.startsWith(prefix)) {
            throw new IllegalArgumentException("Only sha256 content hashes are supported");
        }
        return new ContentHash(value.substring(prefix.length()));
    }

    public static ContentHash sha256(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder value = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                // Each byte is masked to 0-255 and written as two hex digits, giving 32 * 2 = 64
                // characters.
                value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return new ContentHash(value.toString());
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("The Java runtime does not provide SHA-256", error);
        }
    }

    public String hex() { return hex; }

    /**
     * Lexicographic order on equal-length lowercase hex matches the numeric order of the digest
     * bytes, because digits sort before a-f.
     */
    @Override
    public int compareTo(ContentHash other) {
        return hex.compareTo(other.hex);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContentHash && hex.equals(((ContentHash) other).hex);
    }

    @Override
    public int hashCode() { return hex.hashCode(); }

    @Override
    public String toString() { return "sha256:" + hex; }
}
