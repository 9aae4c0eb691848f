/*
 * Writes and splits the binary package envelope. frame builds the bytes for a manifest and a
 * payload. read checks the magic, extracts each length-prefixed section through section, refuses
 * trailing bytes, and parses the manifest under bounded JSON limits into Parts. Parts keeps both
 * the raw manifest bytes and the parsed map, so canonical can compare them after reading.
 */
package dev.sybevex.editor.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The byte framing of every {@code .sybevex} package: the 8 ASCII bytes {@code SYBEVEX1}, a
 * big-endian 32-bit manifest length, the manifest (UTF-8 JSON object), a big-endian 32-bit payload
 * length, and the payload, with nothing after it. A package is canonical when its manifest bytes
 * are the compact, key-sorted JSON form of the manifest they hold.
 */
final class SybevexContainer {
    static final byte[] MAGIC = "SYBEVEX1".getBytes(StandardCharsets.US_ASCII);
    static final int MAXIMUM_MANIFEST_BYTES = 64 * 1024;
    private static final ImportLimits MANIFEST_LIMITS =
            new ImportLimits(MAXIMUM_MANIFEST_BYTES, 16, 4_096, 4_096, 1, 1, 1, 1);

    private SybevexContainer() {
    }

    record Parts(byte[] manifestBytes, Map<String, Object> manifest, byte[] payload) {
        /** True when the manifest was written in its canonical JSON form. */
        boolean canonical() {
            // Re-encodes the parsed map and compares the bytes, so any difference in spacing or
            // key order makes the package non-canonical.
            return Arrays.equals(manifestBytes, JsonText.encode(manifest, true));
        }
    }

    static byte[] frame(byte[] manifest, byte[] payload) {
        // The extra 8 bytes are the two length prefixes: a 2-byte manifest and a 1-byte payload
        // frame to 8 + 4 + 2 + 4 + 1 = 19 bytes.
        if (manifest.length < 2 || manifest.length > MAXIMUM_MANIFEST_BYTES || payload.length < 1) {
            throw new IllegalArgumentException("Package manifest or payload is outside the container limits");
        }
        return ByteBuffer.allocate(MAGIC.length + 8 + manifest.length + payload.length)
                .put(MAGIC)
                .putInt(manifest.length).put(manifest)
                .putInt(payload.length).put(payload)
                .array();
    }

    static boolean hasMagic(byte[] bytes) {
        return bytes.length >= MAGIC.length && Arrays.equals(bytes, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
    }

    /** Splits a package, parses its manifest and checks the lengths against {@code maximumPayload}. */
    static Parts read(byte[] bytes, long maximumPayload) throws EditorImportException {
        if (!hasMagic(bytes)) {
            throw new EditorImportException("The file is not a Sybevex package");
        }
        // The view starts after the magic, and its position then advances through both sections in
        // turn.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, MAGIC.length, bytes.length - MAGIC.length);
        byte[] manifest = section(buffer, MAXIMUM_MANIFEST_BYTES, "manifest");
        byte[] payload = section(buffer, maximumPayload, "payload");
        if (buffer.hasRemaining()) {
            throw new EditorImportException("The Sybevex package has bytes after its payload");
        }
        Object root;
        try {
            // A parse failure arrives as an IOException and is rethrown as an import error with
            // the failure as its cause.
            root = new BoundedJsonReader(MANIFEST_LIMITS).read(new ByteArrayInputStream(manifest));
        } catch (IOException failure) {
            throw new EditorImportException("The Sybevex package manifest is not valid JSON", failure);
        }
        return new Parts(manifest, ClosedJson.object(root, "Sybevex package manifest"), payload);
    }

    private static byte[] section(ByteBuffer buffer, long maximum, String label) throws EditorImportException {
        if (buffer.remaining() < 4) {
            throw new EditorImportException("The Sybevex package " + label + " is truncated");
        }
        // The length is read as unsigned, so a prefix of 0xFFFFFFFF is a huge length that fails
        // the checks below rather than a negative one.
        long length = Integer.toUnsignedLong(buffer.getInt());
        if (length < 1L || length > maximum || length > buffer.remaining()) {
            throw new EditorImportException("The Sybevex package " + label + " length is invalid");
        }
        // The cast to int is exact because the length has already been checked to be no more than
        // remaining(), which is an int.
        byte[] section = new byte[(int) length];
        buffer.get(section);
        return section;
    }
}
