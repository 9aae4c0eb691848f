/*
 * Loads and checks the single preview request that Creator writes into the development folder,
 * then locates the package it names. read resolves the development layout and reads the request
 * through a bounded JSON reader. It requires exactly the five expected keys and the known schema,
 * and picks the content directory from the asset kind. It then confirms the package is a plain
 * file directly inside that directory and compares its SHA-256 with the one in the request. The
 * compact constructor repeats the kind, name, hash and timestamp checks, so a record built
 * elsewhere is held to the same rules.
 */
package dev.sybevex.editor.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** One validated request from Sybevex Creator for immediate development preview. */
public record DevelopmentPreviewRequest(String assetKind, String fileName, String packageSha256,
    long requestedAtEpochMillis, Path packagePath) {
    /**
     * schemaVersion must equal this exactly; any other string, or a non-string, rejects the
     * request in read.
     */
    public static final String SCHEMA = "sybevex.dev-preview.v1";
    public static final String FILE_NAME = "preview-request.json";
    /**
     * Upper bound in bytes for the request file; read also rejects files under 2 bytes, the size
     * of the smallest JSON object, {}.
     */
    public static final int MAXIMUM_REQUEST_BYTES = 4_096;

    /**
     * The exact key set a request must have: a missing or extra key fails the equality check in
     * read, so unknown fields are never ignored.
     */
    private static final Set<String> FIELDS
        = Set.of("assetKind", "fileName", "packageSha256", "requestedAtEpochMillis", "schemaVersion");
    /**
     * Each kind maps to one content directory in the switch in read.
     */
    private static final Set<String> KINDS = Set.of("accessory", "emote", "cape");
    /**
     * A lowercase letter or digit, then up to 190 more name characters, then ".sybevex": at most
     * 199 characters, within the 200 allowed by read. Slashes cannot match, so the name cannot
     * leave its content directory.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("[a-z0-9][a-z0-9._-]{0,190}\\.sybevex");
    /**
     * Lowercase hex only, so an uppercase digest fails even for the same bytes; the sha256 method
     * below produces lowercase through HexFormat.of().
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final ImportLimits REQUEST_LIMITS = new ImportLimits(MAXIMUM_REQUEST_BYTES, 8, 16, 256, 1, 1,
        1, 1, 1, 1, 1, 1L);

    public DevelopmentPreviewRequest {
        assetKind = Objects.requireNonNull(assetKind, "assetKind");
        fileName = Objects.requireNonNull(fileName, "fileName");
        packageSha256 = Objects.requireNonNull(packageSha256, "packageSha256");
        // Absolute, normalized paths make two records naming the same file through different
        // relative forms compare equal.
        packagePath = Objects.requireNonNull(packagePath, "packagePath").toAbsolutePath().normalize();
        // A timestamp of zero or below fails here as well as in read.
        if (!KINDS.contains(assetKind) || !PACKAGE_NAME.matcher(fileName).matches()
            || !SHA256.matcher(packageSha256).matches() || requestedAtEpochMillis <= 0L) {
            throw new IllegalArgumentException("Invalid development preview request");
        }
    }

    /**
     * Reads Creator's current request. Absence is successful; corrupt requests and changed files are rejected.
     */
    public static Optional<DevelopmentPreviewRequest> read(Path gameDirectory)
        throws IOException, EditorImportException {
        final LocalDevContentDirectories.Layout layout = LocalDevContentDirectories.ensure(gameDirectory);
        final Path requestFile = layout.dev().resolve(FILE_NAME);
        // With NOFOLLOW_LINKS a dangling symbolic link still counts as present, so it is rejected
        // by requireDirectRegularFile rather than read as absence.
        if (!Files.exists(requestFile, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        requireDirectRegularFile(layout.dev(), requestFile, "preview request");
        final long size = Files.size(requestFile);
        // Checking the size before reading keeps readAllBytes bounded; a 5,000-byte file fails
        // here without being loaded.
        if (size < 2L || size > MAXIMUM_REQUEST_BYTES) {
            throw new EditorImportException("The development preview request exceeds its limit");
        }
        final byte[] bytes = Files.readAllBytes(requestFile);
        final Map<String, Object> root;
        try {
            root = JsonAccess.object(new BoundedJsonReader(REQUEST_LIMITS).read(new ByteArrayInputStream(bytes)));
        } catch (IOException | IllegalArgumentException failure) {
            throw new EditorImportException("The development preview request is invalid", failure);
        }
        if (!root.keySet().equals(FIELDS) || !SCHEMA.equals(root.get("schemaVersion"))) {
            throw new EditorImportException("The development preview request schema is invalid");
        }
        // These lengths are loose caps and also reject surrounding whitespace; the kind is fully
        // checked by the switch, and the name and hash by the patterns afterwards.
        final String assetKind = text(root.get("assetKind"), "asset kind", 16);
        final String fileName = text(root.get("fileName"), "package filename", 200);
        final String sha256 = text(root.get("packageSha256"), "package SHA-256", 64);
        final long requestedAt = positiveLong(root.get("requestedAtEpochMillis"), "request timestamp");
        // The default branch catches any string outside the three kinds, since KINDS is otherwise
        // enforced only by the constructor.
        final Path contentDirectory = switch (assetKind) {
            case "accessory" -> layout.cosmetics();
            case "emote" -> layout.emotes();
            case "cape" -> layout.capes();
            default -> throw new EditorImportException("The development preview asset kind is unsupported");
        };
        if (!PACKAGE_NAME.matcher(fileName).matches() || !SHA256.matcher(sha256).matches()) {
            throw new EditorImportException("The development preview identity is invalid");
        }
        // The name cannot contain a separator, so resolve stays one level inside the content
        // directory.
        final Path packagePath = contentDirectory.resolve(fileName);
        requireDirectRegularFile(contentDirectory, packagePath, "preview package");
        // Packages must be from 1 byte through 32 MiB, that is 33,554,432 bytes, inclusive.
        if (Files.size(packagePath) < 1L || Files.size(packagePath) > 32L * 1024L * 1024L) {
            throw new EditorImportException("The development preview package exceeds its limit");
        }
        // Hashing the bytes on disk ties the request to the exact package content; any edit after
        // the request changes the digest and fails the comparison.
        final String actual = sha256(packagePath);
        if (!sha256.equals(actual)) {
            throw new EditorImportException("The development preview package changed after Creator requested it");
        }
        return Optional.of(new DevelopmentPreviewRequest(assetKind, fileName, sha256, requestedAt,
            packagePath.toRealPath()));
    }

    /**
     * Rejects links and non-regular files, then requires the resolved file's parent to equal the
     * directory as given, so the file must sit directly in it and the directory must already be in
     * the form toRealPath yields.
     */
    private static void requireDirectRegularFile(Path directory, Path file, String label)
        throws IOException, EditorImportException {
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new EditorImportException("The development " + label + " is not a safe file");
        }
        final Path realFile = file.toRealPath();
        if (Files.isSymbolicLink(file) || !directory.equals(realFile.getParent())) {
            throw new EditorImportException("The development " + label + " escaped its directory");
        }
    }

    private static String sha256(Path file) throws IOException, EditorImportException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException failure) {
            throw new EditorImportException("SHA-256 is unavailable", failure);
        }
        // Streams in 16 KiB chunks, so a package of up to 32 MiB is never held in memory at once.
        final byte[] buffer = new byte[16_384];
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            // read returns -1 at end of stream; zero-length reads are skipped rather than passed
            // to the digest.
            for (int read; (read = input.read(buffer)) >= 0;) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String text(Object value, String label, int maximum) throws EditorImportException {
        // Rejects non-strings, blank text, text with surrounding whitespace such as " cape", and
        // text longer than maximum.
        if (!(value instanceof String text) || text.isBlank() || !text.equals(text.strip()) || text.length() > maximum) {
            throw new EditorImportException("Development preview " + label + " is invalid");
        }
        return text;
    }

    private static long positiveLong(Object value, String label) throws EditorImportException {
        if (!(value instanceof Number number)) {
            throw new EditorImportException("Development preview " + label + " is invalid");
        }
        // The JSON number may be integral or fractional, so it is checked as a double: finite, at
        // least 1, within long range and whole; 1.5 fails while 1700.0 passes.
        final double numeric = number.doubleValue();
        if (!Double.isFinite(numeric) || numeric < 1D || numeric > Long.MAX_VALUE || numeric != Math.rint(numeric)) {
            throw new EditorImportException("Development preview " + label + " is invalid");
        }
        // longValue of the original Number keeps full precision for integer types, which
        // doubleValue can round above 2^53.
        return number.longValue();
    }
}
