/*
 * Reads a .bbmodel file, checks that it is a V3 package, and returns its validated contents as a
 * PackageData record. read and readIfV3 both go through readCandidate, which checks the path,
 * size, BOM and retired-container prefix, then parses the JSON under widened limits. The two
 * differ only in whether a missing schema identity throws or returns null. validate then checks
 * the root and sybevex metadata field by field, matches binding keys against node and animation
 * UUIDs, requires embedded media, and walks the whole tree for external paths or URLs. Every
 * rejection is an EditorImportException; on success the bytes and top-level maps are copied.
 */
package dev.sybevex.editor.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Reads and validates BOM-free SYBEVEX V3 Blockbench packages. */
final class SybevexV3Bbmodel {
    /**
     * hasIdentity looks for exactly this string in sybevex.schemaVersion, and validate requires it
     * again.
     */
    static final String SCHEMA = "sybevex.package.v3";
    static final int FORMAT_VERSION = 3;
    static final String COORDINATE_PROFILE = "sybevex.blockbench.v3";
    /**
     * 500 MiB is 524,288,000 bytes, which is below Integer.MAX_VALUE, so the Math.toIntExact call
     * in v3Limits cannot overflow.
     */
    static final long MAXIMUM_PACKAGE_BYTES = 500L * 1024L * 1024L;
    /**
     * Accessory packages are capped at 16 MiB (16,777,216 bytes), checked in validate once the
     * category is known.
     */
    private static final long MAXIMUM_ACCESSORY_BYTES = 16L * 1024L * 1024L;
    private static final long MAXIMUM_CAPE_BYTES = 500L * 1024L * 1024L;
    /**
     * Accepts a lowercase namespace of 1–64 characters, one colon, then a lowercase path of 1–127
     * characters. For example, "studio:hats/top_hat" matches, while "Studio:hat" and ":hat" do
     * not.
     */
    private static final Pattern PROJECT_ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}:[a-z0-9][a-z0-9._/-]{0,126}");
    private static final java.util.Set<String> FORBIDDEN_SCHEMES = java.util.Set.of(
            "file:", "http:", "https:", "ftp:", "javascript:", "data:text/");
    /**
     * Field names, compared lowercased, whose non-blank string values are rejected anywhere,
     * except a plain texture filename under a top-level texture's relative_path.
     */
    private static final java.util.Set<String> PATH_FIELDS = java.util.Set.of(
            "path", "relative_path", "absolute_path", "url", "uri", "script", "expression");

    private SybevexV3Bbmodel() {
    }

    static PackageData read(Path selectedFile, ImportLimits platformLimits) throws EditorImportException {
        // Strict entry point: a well-formed .bbmodel that lacks the V3 identity is an error here
        // rather than a null result.
        ParsedCandidate parsed = readCandidate(selectedFile, platformLimits);
        if (!hasIdentity(parsed.root())) {
            throw new EditorImportException("Core delivered a .bbmodel without the SYBEVEX V3 package identity");
        }
        return validate(parsed.file(), parsed.bytes(), parsed.root());
    }

    /** Validates the package only when its JSON carries the V3 identity; returns null otherwise. */
    static PackageData readIfV3(Path selectedFile, ImportLimits platformLimits) throws EditorImportException {
        // readIfV3 still throws for a bad path, bad size, BOM, retired prefix or non-object JSON;
        // only a missing identity yields null.
        ParsedCandidate parsed = readCandidate(selectedFile, platformLimits);
        if (!hasIdentity(parsed.root())) {
            return null;
        }
        return validate(parsed.file(), parsed.bytes(), parsed.root());
    }

    private static ParsedCandidate readCandidate(Path selectedFile, ImportLimits platformLimits)
            throws EditorImportException {
        // The path and file type are checked before any bytes are read.
        Path file = validateFile(selectedFile);
        final byte[] bytes;
        try {
            long size = Files.size(file);
            // The size is checked before readAllBytes, so an oversized file is never loaded. An
            // empty file is also rejected here.
            if (size <= 0L || size > MAXIMUM_PACKAGE_BYTES) {
                throw new EditorImportException("SYBEVEX V3 .bbmodel must be between 1 and "
                        + MAXIMUM_PACKAGE_BYTES + " bytes");
            }
            bytes = Files.readAllBytes(file);
        } catch (IOException failure) {
            throw new EditorImportException("Could not read the SYBEVEX V3 .bbmodel", failure);
        }
        // EF BB BF is the UTF-8 byte order mark; it is rejected, not skipped.
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb
                && (bytes[2] & 0xff) == 0xbf) {
            throw new EditorImportException("SYBEVEX V3 .bbmodel must not contain a UTF-8 BOM");
        }
        // Compares the first eight bytes against an ASCII magic, so an old container is rejected
        // before JSON parsing is attempted.
        if (startsWithRetiredContainer(bytes)) {
            throw new EditorImportException("SYBEVEX V3 rejects the retired COSMIQCP container");
        }
        ImportLimits bounded = v3Limits(platformLimits);
        final Map<String, Object> root;
        try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) {
            // Parsing uses the widened V3 limits. Any IOException from the reader is reported as
            // invalid UTF-8 JSON.
            Object parsed = new BoundedJsonReader(bounded).read(input);
            if (!(parsed instanceof Map)) {
                throw new EditorImportException("SYBEVEX V3 package root must be a JSON object");
            }
            root = JsonAccess.object(parsed);
        } catch (IOException failure) {
            throw new EditorImportException("SYBEVEX V3 .bbmodel is not valid UTF-8 JSON", failure);
        }
        return new ParsedCandidate(file, bytes, root);
    }

    static boolean hasIdentity(Map<String, Object> root) {
        Map<String, Object> metadata = JsonAccess.object(root.get("sybevex"));
        // Only a String equal to SCHEMA passes the equals check; a number, a missing key or a
        // differently cased value all return false.
        return SCHEMA.equals(metadata.get("schemaVersion"));
    }

    static PackageData validate(Path file, byte[] bytes, Map<String, Object> root)
            throws EditorImportException {
        Map<String, Object> meta = requiredObject(root, "meta", "Blockbench metadata");
        // requireText calls expected.equals(value), so a missing or non-string value fails, and
        // the message echoes what was found.
        requireText(meta, "format_version", "5.0", "Blockbench format version");
        requireText(meta, "model_format", "sybevex_cosmetic", "Blockbench model format");
        String name = boundedText(root.get("name"), 128, "package name");
        String kind = boundedText(root.get("sybevex_project_kind"), 16, "project kind");
        Map<String, Object> sybevex = requiredObject(root, "sybevex", "SYBEVEX metadata");
        requireText(sybevex, "schemaVersion", SCHEMA, "package schema");
        requireInteger(sybevex.get("formatVersion"), FORMAT_VERSION, "package formatVersion");
        // Ties the metadata kind to the root sybevex_project_kind; the two must be identical
        // strings.
        requireText(sybevex, "kind", kind, "metadata project kind");
        requireText(sybevex, "coordinateProfile", COORDINATE_PROFILE, "coordinate profile");
        requireInteger(sybevex.get("unitsPerBlock"), 16, "unitsPerBlock");
        String category = boundedText(sybevex.get("category"), 16, "asset category");
        // Each kind maps to exactly one category; for example, kind "cosmetic" must carry category
        // "accessory". An unknown kind throws from inside the switch.
        String expectedCategory = switch (kind) {
            case "cosmetic" -> "accessory";
            case "emote" -> "emote";
            case "cape" -> "cape";
            default -> throw new EditorImportException("SYBEVEX V3 project kind must be cosmetic, emote, or cape");
        };
        if (!expectedCategory.equals(category)) {
            throw new EditorImportException("SYBEVEX V3 category does not match the project kind");
        }
        // Emote falls to the default branch and gets the same 500 MiB as cape, which equals the
        // package maximum. Only accessory is tightened.
        long maximumKindBytes = switch (category) {
            case "accessory" -> MAXIMUM_ACCESSORY_BYTES;
            case "cape" -> MAXIMUM_CAPE_BYTES;
            default -> MAXIMUM_CAPE_BYTES;
        };
        // A 20 MiB accessory passes readCandidate's size check but fails here.
        if (bytes.length > maximumKindBytes) {
            throw new EditorImportException("SYBEVEX V3 " + category + " exceeds its exact-byte budget");
        }
        // boundedText allows 192 code points, which matches the longest form the regex accepts (64
        // + 1 + 127).
        String projectId = boundedText(sybevex.get("projectId"), 192, "project ID");
        if (!PROJECT_ID.matcher(projectId).matches()) {
            throw new EditorImportException("SYBEVEX V3 projectId must be a normalized namespaced identifier");
        }
        int sourceRevision = positiveInteger(sybevex.get("sourceRevision"), "sourceRevision");
        // These sections are only required to be objects or arrays here. Only resourceReferences
        // is read again later, by validateEmbeddedMedia.
        requiredObject(sybevex, "compatibility", "compatibility");
        Map<String, Object> nodeBindings = requiredObject(sybevex, "nodeBindings", "node bindings");
        validateAnchorTransformPolicies(sybevex, nodeBindings, category);
        Map<String, Object> animationBindings = requiredObject(sybevex, "animationBindings", "animation bindings");
        requiredList(sybevex, "resourceReferences", "resource references");
        requiredObject(sybevex, "effectLocatorBindings", "effect locator bindings");
        requiredList(sybevex, "timelineCues", "timeline cues");
        requiredObject(sybevex, "previewCamera", "preview camera");
        requiredObject(sybevex, "budgets", "budgets");
        requiredObject(root, "resolution", "Blockbench resolution");
        List<Object> elements = requiredList(root, "elements", "Blockbench elements");
        List<Object> groups = requiredList(root, "groups", "Blockbench groups");
        requiredList(root, "outliner", "Blockbench outliner");
        List<Object> textures = requiredList(root, "textures", "Blockbench textures");
        List<Object> animations = requiredList(root, "animations", "Blockbench animations");
        // These counts are separate from v3Limits. For example, 33 textures or 129 animations are
        // rejected here.
        if (elements.size() > 32_768 || groups.size() > 32_768 || textures.size() > 32 || animations.size() > 128) {
            throw new EditorImportException("SYBEVEX V3 project exceeds a client resource budget");
        }
        // Elements and groups share one UUID namespace, so an element and a group with the same
        // uuid fail.
        Set<String> nodeUuids = collectNodeUuids(elements, groups);
        // Every binding key must name an existing node, but nodes without a binding are allowed.
        for (String uuid : nodeBindings.keySet()) {
            if (!nodeUuids.contains(uuid)) {
                throw new EditorImportException("SYBEVEX V3 node binding references an unknown Blockbench UUID");
            }
        }
        Set<String> animationUuids = new HashSet<>();
        for (Object raw : animations) {
            Map<String, Object> animation = JsonAccess.object(raw);
            String uuid = boundedText(animation.get("uuid"), 64, "animation UUID");
            if (!animationUuids.add(uuid)) {
                throw new EditorImportException("SYBEVEX V3 animation UUIDs must be unique");
            }
        }
        for (String uuid : animationBindings.keySet()) {
            if (!animationUuids.contains(uuid)) {
                throw new EditorImportException("SYBEVEX V3 animation binding references an unknown Blockbench UUID");
            }
        }
        // resourceReferences was already proven to be an array by requiredList above.
        validateEmbeddedMedia(textures, JsonAccess.array(sybevex.get("resourceReferences")));
        // The walk covers the whole root, including the sybevex metadata and the media already
        // checked.
        validateNoExternalInputs(root);
        Map<String, Object> cosmetic = JsonAccess.object(sybevex.get("cosmetic"));
        // Only accessories need body slots: 1–8 unique entries, each at most 32 code points. Other
        // categories get an empty list.
        List<String> bodySlots = "accessory".equals(category)
                ? boundedTextList(cosmetic.get("bodySlots"), 8, 32, "body slots")
                : List.of();
        // "universal" is passed as the fallback when cosmetic has no modelVariant; any other text
        // goes through parseModelVariant.
        CosmeticModelVariant modelVariant = "accessory".equals(category)
                ? parseModelVariant(JsonAccess.string(cosmetic, "modelVariant", "universal"))
                : CosmeticModelVariant.UNIVERSAL;
        String template = JsonAccess.string(
                sybevex,
                "template",
                animations.isEmpty() ? "cosmetic_static" : "cosmetic_animated");
        // An unrecognised template is replaced rather than rejected. For example, "foo" with two
        // animations becomes "cosmetic_animated".
        if (!java.util.Set.of("cosmetic_static", "cosmetic_animated").contains(template)) {
            template = animations.isEmpty() ? "cosmetic_static" : "cosmetic_animated";
        }
        // The byte array is cloned. The root and metadata maps are copied at the top level into
        // insertion-ordered maps, then wrapped as unmodifiable.
        return new PackageData(file, bytes.clone(), Collections.unmodifiableMap(new LinkedHashMap<>(root)),
                Collections.unmodifiableMap(new LinkedHashMap<>(sybevex)), kind, category,
                projectId, sourceRevision, name, bodySlots, modelVariant, template);
    }

    /**
     * A transformPolicy may appear only on node bindings, never on anchor bindings. Each
     * policy-bearing node binding must meet every condition below before
     * AnchorTransformPolicy.parse runs on it, and parse's result is discarded.
     */
    private static void validateAnchorTransformPolicies(
            Map<String, Object> sybevex,
            Map<String, Object> nodeBindings,
            String category) throws EditorImportException {
        Map<String, Object> anchorBindings = JsonAccess.object(sybevex.get("anchorBindings"));
        for (Object value : anchorBindings.values()) {
            // Anchor binding values that are not objects are skipped rather than rejected.
            if (value instanceof Map && JsonAccess.object(value).containsKey("transformPolicy")) {
                throw new EditorImportException(
                        "Anchor transform policies belong only to exported root node bindings");
            }
        }
        for (Object value : nodeBindings.values()) {
            // Non-object node bindings and bindings without a policy need no further checks here.
            if (!(value instanceof Map)) {
                continue;
            }
            Map<String, Object> binding = JsonAccess.object(value);
            if (!binding.containsKey("transformPolicy")) {
                continue;
            }
            // Pairing containsKey with a null test means parentNodeId must be present with a JSON
            // null value; a missing key fails. The anchorId must be exactly one of the two player
            // anchors.
            if (!"accessory".equals(category)
                    || !"cosmetic_node".equals(binding.get("role"))
                    || !Boolean.TRUE.equals(binding.get("export"))
                    || !binding.containsKey("parentNodeId")
                    || binding.get("parentNodeId") != null
                    || !(binding.get("anchorId") instanceof String anchorId)
                    || !java.util.Set.of("sybevex:player/root", "sybevex:player/hitbox")
                    .contains(anchorId)) {
                throw new EditorImportException(
                        "Anchor transform policies require an exported Accessory root bound to ROOT or HITBOX");
            }
            AnchorTransformPolicy.parse(binding.get("transformPolicy"));
        }
    }

    private static Path validateFile(Path selectedFile) throws EditorImportException {
        // The extension test ignores case, so "Hat.BBMODEL" is accepted.
        if (selectedFile == null || selectedFile.getFileName() == null
                || !selectedFile.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".bbmodel")) {
            throw new EditorImportException("SYBEVEX V3 packages must use the .bbmodel extension");
        }
        try {
            // Symbolic links are rejected outright, and the regular-file test does not follow
            // links.
            if (Files.isSymbolicLink(selectedFile) || !Files.isRegularFile(selectedFile, LinkOption.NOFOLLOW_LINKS)) {
                throw new EditorImportException("The SYBEVEX V3 package is not a safe regular file");
            }
            // The returned real path is resolved without following links and is carried into
            // PackageData.
            return selectedFile.toRealPath(LinkOption.NOFOLLOW_LINKS);
        } catch (IOException failure) {
            throw new EditorImportException("Could not inspect the SYBEVEX V3 package", failure);
        }
    }

    /**
     * Each limit is the larger of the platform value and a fixed floor, so V3 is never stricter
     * than the floor; for example, a platform depth of 64 becomes 96. The package-byte limit and
     * the fourth argument are fixed at 500 MiB. The animation-millis limit passes through
     * unchanged, and a null base falls back to conservativeDefaults.
     */
    private static ImportLimits v3Limits(ImportLimits base) {
        ImportLimits source = base == null ? ImportLimits.conservativeDefaults() : base;
        return new ImportLimits(
                MAXIMUM_PACKAGE_BYTES,
                Math.max(96, source.maximumJsonDepth()),
                Math.max(1_000_000, source.maximumJsonValues()),
                Math.toIntExact(MAXIMUM_PACKAGE_BYTES),
                Math.max(256, source.maximumElements()),
                Math.max(32, source.maximumTextures()),
                Math.max(16 * 1024 * 1024, source.maximumTextureBytes()),
                Math.max(4096, source.maximumTextureDimension()),
                Math.max(128, source.maximumAnimations()),
                Math.max(512, source.maximumAnimationChannels()),
                Math.max(65_536, source.maximumAnimationKeyframes()),
                source.maximumAnimationMillis());
    }

    private static boolean startsWithRetiredContainer(byte[] bytes) {
        byte[] magic = "COSMIQCP".getBytes(StandardCharsets.US_ASCII);
        // A file shorter than the eight-byte magic cannot carry it.
        if (bytes.length < magic.length) {
            return false;
        }
        for (int index = 0; index < magic.length; index++) {
            if (bytes[index] != magic[index]) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> collectNodeUuids(List<Object> elements, List<Object> groups)
            throws EditorImportException {
        Set<String> output = new LinkedHashSet<>();
        // Elements come first, then groups. Set.copyOf makes the result unmodifiable.
        List<Object> definitions = new ArrayList<>(elements.size() + groups.size());
        definitions.addAll(elements);
        definitions.addAll(groups);
        for (Object raw : definitions) {
            Map<String, Object> node = JsonAccess.object(raw);
            String uuid = boundedText(node.get("uuid"), 64, "node UUID");
            if (!output.add(uuid)) {
                throw new EditorImportException("SYBEVEX V3 node UUIDs must be unique");
            }
        }
        return Set.copyOf(output);
    }

    /**
     * The prefix checks here are case-sensitive, unlike the lowercased walk, so
     * "DATA:image/png;base64,..." fails here. embeddedOgg may be absent or null, but if present it
     * must be an Ogg data URI string.
     */
    private static void validateEmbeddedMedia(List<Object> textures, List<Object> resources)
            throws EditorImportException {
        for (Object raw : textures) {
            Map<String, Object> texture = JsonAccess.object(raw);
            Object source = texture.get("source");
            if (!(source instanceof String text) || !text.startsWith("data:image/png;base64,")) {
                throw new EditorImportException("SYBEVEX V3 textures must be embedded PNG data URIs");
            }
        }
        for (Object raw : resources) {
            Map<String, Object> resource = JsonAccess.object(raw);
            Object embedded = resource.get("embeddedOgg");
            if (embedded != null && (!(embedded instanceof String text)
                    || !text.startsWith("data:audio/ogg;base64,"))) {
                throw new EditorImportException("SYBEVEX V3 audio must be embedded Ogg data URIs");
            }
        }
    }

    /**
     * Walks breadth-first. Each Entry keeps the nearest object key and a slash-joined path, and
     * array items inherit their parent's key; for example, ["a","b"] under "url" yields field
     * "url" at paths "/url/0" and "/url/1". Numbers, booleans, null and blank strings are ignored.
     */
    private static void validateNoExternalInputs(Object root) throws EditorImportException {
        ArrayDeque<Entry> queue = new ArrayDeque<>();
        queue.add(new Entry("", "", root));
        while (!queue.isEmpty()) {
            Entry entry = queue.removeFirst();
            Object value = entry.value();
            if (value instanceof Map) {
                for (Map.Entry<String, Object> child : JsonAccess.object(value).entrySet()) {
                    queue.addLast(new Entry(child.getKey(), entry.path() + "/" + child.getKey(), child.getValue()));
                }
            } else if (value instanceof List) {
                List<Object> values = JsonAccess.array(value);
                for (int index = 0; index < values.size(); index++) {
                    queue.addLast(new Entry(entry.field(), entry.path() + "/" + index, values.get(index)));
                }
            } else if (value instanceof String text && !text.isBlank()) {
                String field = entry.field().toLowerCase(Locale.ROOT);
                String normalized = text.strip().toLowerCase(Locale.ROOT);
                // This check runs first, so a bare texture filename in relative_path escapes the
                // PATH_FIELDS rejection.
                if (isSafeEmbeddedTextureFilename(entry, normalized)) {
                    continue;
                }
                if (PATH_FIELDS.contains(field)) {
                    throw new EditorImportException("SYBEVEX V3 contains a forbidden external-input field at "
                            + entry.path());
                }
                // The exemption covers only a PNG data URI under source or an Ogg data URI under
                // embeddedOgg. Any other data: value still faces the prefix and traversal tests.
                boolean allowedMedia = ("source".equals(field) && normalized.startsWith("data:image/png;base64,"))
                        || ("embeddedogg".equals(field) && normalized.startsWith("data:audio/ogg;base64,"));
                // These tests catch a forbidden scheme prefix, a UNC path starting with two
                // backslashes, a drive path such as "c:\x" or "c:/x", and "../" or "..\" anywhere,
                // as in "a/../b".
                if (!allowedMedia && (FORBIDDEN_SCHEMES.stream().anyMatch(normalized::startsWith)
                        || normalized.startsWith("\\\\")
                        || normalized.matches("^[a-z]:[\\\\/].*")
                        || normalized.contains("../")
                        || normalized.contains("..\\"))) {
                    throw new EditorImportException("SYBEVEX V3 contains a forbidden external path or URL at "
                            + entry.path());
                }
            }
        }
    }

    private static boolean isSafeEmbeddedTextureFilename(Entry entry, String normalized) {
        // Only items of the top-level textures array qualify: "/textures/3/relative_path" matches,
        // while a relative_path nested deeper does not. "skin.png" passes; "img/skin.png" and
        // "c:skin.png" fail.
        return "relative_path".equals(entry.field().toLowerCase(Locale.ROOT))
                && entry.path().matches("^/textures/\\d+/relative_path$")
                && normalized.length() <= 255
                && normalized.endsWith(".png")
                && !normalized.contains("/")
                && !normalized.contains("\\")
                && !normalized.contains(":");
    }

    private static Map<String, Object> requiredObject(Map<String, Object> object, String field, String label)
            throws EditorImportException {
        // A missing key and an explicit null both fail the instanceof test and give the same
        // error.
        Object value = object.get(field);
        if (!(value instanceof Map)) {
            throw new EditorImportException("SYBEVEX V3 " + label + " must be an object");
        }
        return JsonAccess.object(value);
    }

    private static List<Object> requiredList(Map<String, Object> object, String field, String label)
            throws EditorImportException {
        Object value = object.get(field);
        if (!(value instanceof List)) {
            throw new EditorImportException("SYBEVEX V3 " + label + " must be an array");
        }
        return JsonAccess.array(value);
    }

    private static void requireText(Map<String, Object> object, String field, String expected, String label)
            throws EditorImportException {
        Object value = object.get(field);
        if (!expected.equals(value)) {
            throw new EditorImportException("Unsupported SYBEVEX V3 " + label + ": " + value);
        }
    }

    private static void requireInteger(Object value, int expected, String label) throws EditorImportException {
        if (integerValue(value) != expected) {
            throw new EditorImportException("Unsupported SYBEVEX V3 " + label + ": " + value);
        }
    }

    private static int positiveInteger(Object value, String label) throws EditorImportException {
        int parsed = integerValue(value);
        if (parsed < 1) {
            throw new EditorImportException("SYBEVEX V3 " + label + " must be a positive integer");
        }
        return parsed;
    }

    /**
     * Returns Integer.MIN_VALUE as a failure marker for non-numbers, fractions, non-finite values,
     * out-of-range values and inexact big numbers. Every caller expects 3, 16 or at least 1, so
     * the marker always fails. For example, 3.0 gives 3, while 3.5 gives the marker.
     */
    private static int integerValue(Object value) {
        try {
            if (value instanceof BigInteger integer) {
                return integer.intValueExact();
            }
            if (value instanceof BigDecimal decimal) {
                return decimal.intValueExact();
            }
            if (!(value instanceof Number number)) {
                return Integer.MIN_VALUE;
            }
            double parsed = number.doubleValue();
            if (!Double.isFinite(parsed) || parsed != Math.rint(parsed)
                    || parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) {
                return Integer.MIN_VALUE;
            }
            return (int) parsed;
        } catch (ArithmeticException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    private static String boundedText(Object value, int maximum, String label)
            throws EditorImportException {
        // Rejects non-strings, blank text, leading or trailing whitespace, more code points than
        // the maximum, and any ISO control character. " hat" fails and "hat" passes; a
        // surrogate-pair character counts as one code point.
        if (!(value instanceof String text) || text.isBlank() || !text.equals(text.strip())
                || text.codePointCount(0, text.length()) > maximum
                || text.codePoints().anyMatch(Character::isISOControl)) {
            throw new EditorImportException("SYBEVEX V3 " + label + " is invalid");
        }
        return text;
    }

    private static List<String> boundedTextList(Object value, int maximumEntries,
            int maximumLength, String label) throws EditorImportException {
        if (!(value instanceof List)) {
            throw new EditorImportException("SYBEVEX V3 " + label + " must be an array");
        }
        List<Object> values = JsonAccess.array(value);
        // An empty array is rejected as firmly as one over the maximum. Duplicates are detected
        // after each entry has passed boundedText.
        if (values.isEmpty() || values.size() > maximumEntries) {
            throw new EditorImportException("SYBEVEX V3 " + label + " has an invalid size");
        }
        List<String> output = new ArrayList<>(values.size());
        Set<String> unique = new HashSet<>();
        for (Object raw : values) {
            String text = boundedText(raw, maximumLength, label + " entry");
            if (!unique.add(text)) {
                throw new EditorImportException("SYBEVEX V3 " + label + " contains duplicates");
            }
            output.add(text);
        }
        return List.copyOf(output);
    }

    private static CosmeticModelVariant parseModelVariant(String value)
            throws EditorImportException {
        // The IllegalArgumentException is rewrapped with its cause so callers only handle
        // EditorImportException.
        try {
            return CosmeticModelVariant.parse(value);
        } catch (IllegalArgumentException failure) {
            throw new EditorImportException("SYBEVEX V3 model variant is invalid", failure);
        }
    }

    /**
     * field is the nearest object key, lowercased at the point of use; path is the slash-joined
     * location used in error messages.
     */
    private record Entry(String field, String path, Object value) {
    }

    /**
     * displayName holds the root name. The record stores bytes as given, and validate passes a
     * clone.
     */
    record PackageData(Path file, byte[] bytes, Map<String, Object> root,
            Map<String, Object> metadata, String kind, String category, String projectId,
            int sourceRevision, String displayName, List<String> bodySlots,
            CosmeticModelVariant modelVariant, String template) {
        PackageData {
            // List.copyOf makes bodySlots unmodifiable and throws on a null list or null entries.
            bodySlots = List.copyOf(bodySlots);
        }
    }

    /**
     * Carries the resolved path, raw bytes and parsed root from readCandidate into hasIdentity and
     * validate.
     */
    private record ParsedCandidate(Path file, byte[] bytes, Map<String, Object> root) {
    }
}
