/*
 * Checks a declared realtime cosmetic package and returns its decoded bytes only when the file
 * name, declared size, expected SHA-256 and Base64 payload all agree. verify runs its checks in
 * order: name, declaration bounds, Base64 decoding, then length and digest. Any failure surfaces
 * as an IllegalArgumentException.
 */
package dev.sybevex.editor.fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Pattern;

final class SybevexRealtimePackage {
    static final int MAXIMUM_BYTES = 500_000;
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private SybevexRealtimePackage() {
    }

    static byte[] verify(String fileName, int declaredSize, String expectedHash, String encoded) {
        // The name must be one path component of at most 128 characters ending in ".sybevex", in
        // any letter case.
        if (fileName == null || fileName.isBlank() || fileName.length() > 128
                || !fileName.toLowerCase(Locale.ROOT).endsWith(".sybevex")
                || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Realtime cosmetic file name is invalid");
        }
        // The hash must be lowercase hex because digest formats with HexFormat.of(), which emits
        // lowercase, and the two strings are compared exactly. The encoded length is capped before
        // decoding, a little above the 666,668 characters that 500,000 bytes need in padded
        // Base64.
        if (declaredSize < 18 || declaredSize > MAXIMUM_BYTES || expectedHash == null
                || !SHA256.matcher(expectedHash).matches() || encoded == null
                || encoded.length() > 666_672) {
            throw new IllegalArgumentException("Realtime cosmetic declaration is invalid");
        }
        final byte[] bytes;
        try {
            // The basic decoder rejects line breaks and characters outside the standard alphabet,
            // and that error is rethrown with a clearer message.
            bytes = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException failure) {
            throw new IllegalArgumentException("Realtime cosmetic Base-64 is invalid", failure);
        }
        if (bytes.length != declaredSize || !digest(bytes).equals(expectedHash)) {
            throw new IllegalArgumentException("Realtime cosmetic integrity check failed");
        }
        return bytes;
    }

    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
