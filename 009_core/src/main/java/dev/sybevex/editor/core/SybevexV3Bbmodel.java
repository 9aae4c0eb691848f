/*
 * Loads a .bbmodel from disk and checks it against the SYBEVEX V3 package rules before returning a
 * PackageData record. readCandidate checks the path, the size, the leading bytes and the JSON
 * shape. hasIdentity then decides whether the tree carries the V3 schema marker: read treats its
 * absence as an error, while readIfV3 returns null. validate walks the parsed tree in a fixed
 * order: Blockbench metadata, SYBEVEX metadata, kind and category, byte budget, identifiers, UUID
 * cross-references, embedded media, and finally a breadth-first scan for external paths. Each
 * failed rule throws EditorImportException naming the field, so the first broken rule stops the
 * import.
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
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads and validates the portable SYBEVEX V3 `.bbmodel` package.
 */
final class SybevexV3Bbmodel {
    /**
     * Exact value that sybevex.schemaVersion must hold; hasIdentity and validate both compare with
     * equals, so case and surrounding whitespace must match.
     */
    static final String SCHEMA = "sybevex.package.v3";
    /**
     * Compared through integerValue, so a JSON 3 passes whether the reader yields a BigDecimal 3.0
     * or a double 3.0, while 3.5 becomes Integer.MIN_VALUE and fails.
     */
    static final int FORMAT_VERSION = 3;
    static final String COORDINATE_PROFILE = "sybevex.blockbench.v3";
    /**
     * 500 MiB (524,288,000 bytes). It caps the file size in readCandidate and is also handed to
     * BoundedJsonReader through v3Limits, where toIntExact fits it into an int.
     */
    static final long MAXIMUM_PACKAGE_BYTES = 500L * 1024L * 1024L;
    /**
     * The running total may reach exactly 16,384; the first keyframe beyond it fails.
     */
    static final int MAXIMUM_ACCESSORY_KEYFRAMES = 16_384;

    /**
     * 16 MiB (16,777,216 bytes), checked in validate against the whole file's byte count once the
     * category is known.
     */
    private static final long MAXIMUM_ACCESSORY_BYTES = 16L * 1024L * 1024L;
    /**
     * Equal to MAXIMUM_PACKAGE_BYTES, so for emotes and capes the earlier size check in
     * readCandidate already decides.
     */
    private static final long MAXIMUM_CAPE_BYTES = 500L * 1024L * 1024L;
    /**
     * A namespace of 1–64 and a path of 1–127 lowercase characters. With the colon, the longest
     * match is 192, which is the limit boundedText applies to projectId. Example:
     * "sybevex:hats/top_hat".
     */
    private static final Pattern PROJECT_ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}:[a-z0-9][a-z0-9._/-]{0,126}");
    private static final Set<String> FORBIDDEN_SCHEMES = Set.of(
            "file:", "http:", "https:", "ftp:", "javascript:", "data:text/"
    );
    /**
     * Keys, compared lowercased, whose non-blank string values are rejected anywhere in the tree;
     * the only exception is a texture's relative_path filename.
     */
    private static final Set<String> PATH_FIELDS = Set.of(
            "path", "relative_path", "absolute_path", "url", "uri", "script", "expression"
    );

    /**
     * Holds static helpers only and is never instantiated.
     */
    private SybevexV3Bbmodel() {
    }

    /**
     * Strict entry point: it parses the file and throws instead of returning null when the V3
     * identity is absent. It then passes the real path and raw bytes to validate.
     */
    static PackageData read(Path selectedFile, ImportLimits platformLimits) throws EditorImportException {
        ParsedCandidate candidate = readCandidate(selectedFile, platformLimits);
        if (!hasIdentity(candidate.root())) {
            throw new EditorImportException(
                    "Core delivered a .bbmodel without the SYBEVEX V3 package identity"
            );
        }
        return validate(candidate.file(), candidate.bytes(), candidate.root());
    }

    /**
     * Parses a supplied `.bbmodel` and returns V3 data only when that file also
     * declares the SYBEVEX V3 package identity; otherwise returns `null`.
     */
    static PackageData readIfV3(Path selectedFile, ImportLimits platformLimits)
            throws EditorImportException {
        ParsedCandidate candidate = readCandidate(selectedFile, platformLimits);
        if (!hasIdentity(candidate.root())) {
            // Null means the file parsed as JSON but lacks the V3 schema marker. Extension, size,
            // BOM and retired-container failures have already thrown before this point.
            return null;
        }
        return validate(candidate.file(), candidate.bytes(), candidate.root());
    }

    /**
     * Runs the checks that need no V3 identity: file shape, size range, forbidden leading bytes,
     * then bounded JSON parsing. The result carries the validated real path, not the caller's
     * path.
     */
    private static ParsedCandidate readCandidate(Path selectedFile, ImportLimits platformLimits)
            throws EditorImportException {
        Path file = validateFile(selectedFile);
        final byte[] bytes;
        try {
            // Size is checked before reading, so an empty file (size 0) or one over 500 MiB is
            // rejected without loading it.
            long size = Files.size(file);
            if (size <= 0L || size > MAXIMUM_PACKAGE_BYTES) {
                throw new EditorImportException(
                        "SYBEVEX V3 .bbmodel must be between 1 and " + MAXIMUM_PACKAGE_BYTES
                                + " bytes"
                );
            }
            // Later checks, including the kind byte budget in validate, use this array's length
            // rather than the size reported above.
            bytes = Files.readAllBytes(file);
        } catch (IOException failure) {
            throw new EditorImportException("Could not read the SYBEVEX V3 .bbmodel", failure);
        }
        // EF BB BF is the UTF-8 byte order mark; a file starting with it is rejected, not
        // stripped.
        if (bytes.length >= 3
                && bytes[0] == (byte) 0xef
                && bytes[1] == (byte) 0xbb
                && bytes[2] == (byte) 0xbf) {
            throw new EditorImportException("SYBEVEX V3 .bbmodel must not contain a UTF-8 BOM");
        }
        // Runs on the raw bytes before any JSON parsing is attempted.
        if (startsWithRetiredContainer(bytes)) {
            throw new EditorImportException("SYBEVEX V3 rejects the retired COSMIQCP container");
        }

        // Most limits are raised to at least V3 floors with Math.max, so a package may exceed the
        // platform's conservative defaults.
        ImportLimits bounded = v3Limits(platformLimits);
        final Map<String, Object> root;
        try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) {
            Object parsed = new BoundedJsonReader(bounded).read(input);
            // A top-level array, string or number parses as JSON but is rejected here.
            if (!(parsed instanceof Map<?, ?>)) {
                throw new EditorImportException(
                        "SYBEVEX V3 package root must be a JSON object"
                );
            }
            root = JsonAccess.object(parsed);
        } catch (IOException failure) {
            throw new EditorImportException(
                    "SYBEVEX V3 .bbmodel is not valid UTF-8 JSON",
                    failure
            );
        }
        return new ParsedCandidate(file, bytes, root);
    }

    /**
     * Looks only at sybevex.schemaVersion. A file with the right schema string but broken fields
     * still counts as V3 here and fails later in validate.
     */
    static boolean hasIdentity(Map<String, Object> root) {
        Map<String, Object> metadata = JsonAccess.object(root.get("sybevex"));
        return SCHEMA.equals(metadata.get("schemaVersion"));
    }

    /**
     * Expects root to be the parsed tree of exactly these bytes; bytes is used only for the kind
     * budget and is copied into the result. Checks run in a fixed order and the first failure
     * wins, so the error message names the earliest broken rule.
     */
    static PackageData validate(Path file, byte[] bytes, Map<String, Object> root)
            throws EditorImportException {
        Map<String, Object> meta = requiredObject(root, "meta", "Blockbench metadata");
        // Compared with equals against strings, so format_version must be the string "5.0", not
        // the number 5.0.
        requireText(meta, "format_version", "5.0", "Blockbench format version");
        requireText(meta, "model_format", "sybevex_cosmetic", "Blockbench model format");
        String displayName = boundedText(root.get("name"), 128, "package name");
        // Limited to 16 code points with no surrounding whitespace or control characters; the
        // switch below enforces the allowed values.
        String kind = boundedText(root.get("sybevex_project_kind"), 16, "project kind");

        Map<String, Object> metadata = requiredObject(root, "sybevex", "SYBEVEX metadata");
        requireText(metadata, "schemaVersion", SCHEMA, "package schema");
        // Identity is rechecked here because validate is package-visible and can be called without
        // hasIdentity.
        requireInteger(metadata.get("formatVersion"), FORMAT_VERSION, "package formatVersion");
        // The metadata kind must equal the root sybevex_project_kind exactly.
        requireText(metadata, "kind", kind, "metadata project kind");
        requireText(metadata, "coordinateProfile", COORDINATE_PROFILE, "coordinate profile");
        // Blockbench units per block must be exactly 16.
        requireInteger(metadata.get("unitsPerBlock"), 16, "unitsPerBlock");

        String category = boundedText(metadata.get("category"), 16, "asset category");
        // Mapping is cosmetic→accessory, emote→emote, cape→cape. For example, kind "cosmetic" with
        // category "cosmetic" fails the check below.
        String expectedCategory = switch (kind) {
            case "cosmetic" -> "accessory";
            case "emote" -> "emote";
            case "cape" -> "cape";
            default -> throw new EditorImportException(
                    "SYBEVEX V3 project kind must be cosmetic, emote, or cape"
            );
        };
        if (!expectedCategory.equals(category)) {
            throw new EditorImportException(
                    "SYBEVEX V3 category does not match the project kind"
            );
        }
        long maximumKindBytes = switch (category) {
            case "accessory" -> MAXIMUM_ACCESSORY_BYTES;
            case "emote", "cape" -> MAXIMUM_CAPE_BYTES;
            default -> MAXIMUM_CAPE_BYTES;
        };
        // Example: a 20,000,000-byte accessory passes the 500 MiB read limit but fails here
        // against 16,777,216.
        if (bytes.length > maximumKindBytes) {
            throw new EditorImportException(
                    "SYBEVEX V3 " + category + " exceeds its exact-byte budget"
            );
        }

        // boundedText runs first, so a non-string or padded value gets the generic invalid message
        // instead of the pattern message.
        String projectId = boundedText(metadata.get("projectId"), 192, "project ID");
        if (!PROJECT_ID.matcher(projectId).matches()) {
            throw new EditorImportException(
                    "SYBEVEX V3 projectId must be a normalized namespaced identifier"
            );
        }
        // Accepts 1 up to Integer.MAX_VALUE. Zero, negatives, fractions and non-numbers all fail,
        // because integerValue yields either a value below 1 or MIN_VALUE.
        int sourceRevision = positiveInteger(metadata.get("sourceRevision"), "sourceRevision");
        // These members are checked only for presence and type; their contents are validated only
        // where later steps read them.
        requiredObject(metadata, "compatibility", "compatibility");
        Map<String, Object> nodeBindings = requiredObject(metadata, "nodeBindings", "node bindings");
        validateAnchorTransformPolicies(metadata, nodeBindings, category);
        Map<String, Object> animationBindings = requiredObject(
                metadata,
                "animationBindings",
                "animation bindings"
        );
        requiredList(metadata, "resourceReferences", "resource references");
        requiredObject(metadata, "effectLocatorBindings", "effect locator bindings");
        requiredList(metadata, "timelineCues", "timeline cues");
        requiredObject(metadata, "previewCamera", "preview camera");
        requiredObject(metadata, "budgets", "budgets");

        requiredObject(root, "resolution", "Blockbench resolution");
        List<Object> elements = requiredList(root, "elements", "Blockbench elements");
        List<Object> groups = requiredList(root, "groups", "Blockbench groups");
        requiredList(root, "outliner", "Blockbench outliner");
        List<Object> textures = requiredList(root, "textures", "Blockbench textures");
        List<Object> animations = requiredList(root, "animations", "Blockbench animations");
        // The limits apply to the top-level arrays: at most 32,768 elements, 32,768 groups, 32
        // textures and 128 animations.
        if (elements.size() > 32_768 || groups.size() > 32_768
                || textures.size() > 32 || animations.size() > 128) {
            throw new EditorImportException("SYBEVEX V3 project exceeds a client resource budget");
        }

        // Elements and groups share one UUID namespace. Every node binding key must name one of
        // them, while nodes without bindings are allowed.
        Set<String> nodeUuids = collectNodeUuids(elements, groups);
        for (String uuid : nodeBindings.keySet()) {
            if (!nodeUuids.contains(uuid)) {
                throw new EditorImportException(
                        "SYBEVEX V3 node binding references an unknown Blockbench UUID"
                );
            }
        }

        Set<String> animationUuids = new HashSet<>();
        long accessoryKeyframes = 0;
        // Every animation must be an object with a unique, bounded uuid whatever the category;
        // keyframes are counted only for accessories.
        for (Object rawAnimation : animations) {
            Map<String, Object> animation = JsonAccess.object(rawAnimation);
            String uuid = boundedText(animation.get("uuid"), 64, "animation UUID");
            if (!animationUuids.add(uuid)) {
                throw new EditorImportException("SYBEVEX V3 animation UUIDs must be unique");
            }
            if ("accessory".equals(category)) {
                for (Object animator : JsonAccess.object(animation.get("animators")).values()) {
                    // Each animator must be an object holding a keyframes array. The count
                    // accumulates across all animations, so two animations of 10,000 keyframes
                    // each fail on the second.
                    accessoryKeyframes += JsonAccess.array(JsonAccess.object(animator).get("keyframes")).size();
                    if (accessoryKeyframes > MAXIMUM_ACCESSORY_KEYFRAMES) {
                        throw new EditorImportException(
                                "Accessory animation channel or keyframe count exceeds "
                                        + "the canonical 16384 limit"
                        );
                    }
                }
            }
        }
        // Aliases are resolved only for accessories. Other categories get an empty map, so every
        // binding key there must be a real animation UUID.
        Map<String, String> aliases = "accessory".equals(category)
                ? resolveAccessoryAnimationAliases(animationBindings, animationUuids)
                : Map.of();
        // A key passes if it is an animation UUID or an accessory alias;
        // resolveAccessoryAnimationAliases has already checked that each alias ends at a real
        // animation.
        for (String uuid : animationBindings.keySet()) {
            if (!animationUuids.contains(uuid) && !aliases.containsKey(uuid)) {
                throw new EditorImportException(
                        "SYBEVEX V3 animation binding references an unknown Blockbench UUID"
                );
            }
        }

        // resourceReferences was confirmed to be a list above, so this conversion works on a known
        // array.
        validateEmbeddedMedia(textures, JsonAccess.array(metadata.get("resourceReferences")));
        // The full-tree scan runs after the targeted media check, so texture sources already hold
        // PNG data URIs when the scan reaches them.
        validateNoExternalInputs(root);

        Map<String, Object> cosmetic = JsonAccess.object(metadata.get("cosmetic"));
        // Accessories need 1 to 8 distinct body slots of at most 32 code points each; other
        // categories get an empty list.
        List<String> bodySlots = "accessory".equals(category)
                ? boundedTextList(cosmetic.get("bodySlots"), 8, 32, "body slots")
                : List.of();
        // Only Accessories read a model variant; Emotes and Capes use the
        // universal default.
        CosmeticModelVariant modelVariant = "accessory".equals(category)
                ? parseModelVariant(JsonAccess.string(cosmetic, "modelVariant", "universal"))
                : CosmeticModelVariant.UNIVERSAL;
        String template = JsonAccess.string(metadata, "template",
                animations.isEmpty() ? "cosmetic_static" : "cosmetic_animated");
        // An unknown template is replaced with the same default instead of being rejected. For
        // example, "custom" with two animations becomes cosmetic_animated.
        if (!Set.of("cosmetic_static", "cosmetic_animated").contains(template)) {
            template = animations.isEmpty() ? "cosmetic_static" : "cosmetic_animated";
        }
        // bytes is cloned, and root is copied only at the top level, so nested objects and arrays
        // stay shared with the parsed tree. Both the root and metadata copies keep their key
        // order.
        return new PackageData(
                file,
                bytes.clone(),
                Collections.unmodifiableMap(new LinkedHashMap<>(root)),
                Collections.unmodifiableMap(new LinkedHashMap<>(metadata)),
                kind,
                category,
                projectId,
                sourceRevision,
                displayName,
                bodySlots,
                modelVariant,
                template
        );
    }

    /**
     * Maps each alias binding (one with an aliasOf key) to the canonical animation it finally
     * reaches, following chains such as A→B→C where only C is a real animation. Bindings without
     * aliasOf are skipped, and the result keeps the bindings' iteration order and is unmodifiable.
     */
    static Map<String, String> resolveAccessoryAnimationAliases(
            Map<String, Object> bindings,
            Set<String> animationUuids
    ) throws EditorImportException {
        Map<String, String> targets = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : bindings.entrySet()) {
            Map<String, Object> binding = JsonAccess.object(entry.getValue());
            if (!binding.containsKey("aliasOf")) {
                continue;
            }
            String alias = boundedText(entry.getKey(), 64, "animation alias UUID");
            String target = boundedText(
                    binding.get("aliasOf"),
                    64,
                    "animation alias target"
            );
            // An alias key must not also be an animation UUID, or one key would name both a
            // payload and a redirect.
            if (animationUuids.contains(alias)) {
                throw new EditorImportException(
                        "SYBEVEX V3 animation alias must not retain a separate "
                                + "animation payload"
                );
            }
            targets.put(alias, target);
        }
        // With no aliases the size check below is skipped and an empty immutable map is returned.
        if (targets.isEmpty()) {
            return Map.of();
        }
        // Counts all bindings, aliased or not, once at least one alias exists.
        if (bindings.size() > 128) {
            throw new EditorImportException(
                    "SYBEVEX V3 animation alias bindings exceed the bounded state limit"
            );
        }
        Map<String, String> resolved = new LinkedHashMap<>();
        // Each walk follows targets until it reaches a real animation or an already resolved
        // alias, recording every alias passed in path.
        for (String alias : targets.keySet()) {
            Set<String> path = new LinkedHashSet<>();
            String current = alias;
            while (!animationUuids.contains(current)) {
                // A resolved value is already canonical, so the walk stops. If A→B→C is walked
                // first, a later D→A stops at A and takes C.
                if (resolved.containsKey(current)) {
                    current = resolved.get(current);
                    break;
                }
                // Meeting the same alias twice in one walk is a cycle, for example A→B→A.
                if (!path.add(current)) {
                    throw new EditorImportException("SYBEVEX V3 animation alias cycle");
                }
                String target = targets.get(current);
                // The current UUID is neither a real animation, a resolved alias nor another
                // alias.
                if (target == null) {
                    throw new EditorImportException(
                            "SYBEVEX V3 animation alias references a missing "
                                    + "canonical animation"
                    );
                }
                current = target;
            }
            // Every alias on this walk shares the final target, so later walks that pass through
            // them stop early.
            for (String visited : path) {
                resolved.put(visited, current);
            }
        }
        // Rebuilt from targets to restore binding order; resolved holds the same keys, possibly in
        // walk order.
        Map<String, String> ordered = new LinkedHashMap<>();
        for (String alias : targets.keySet()) {
            ordered.put(alias, resolved.get(alias));
        }
        return Collections.unmodifiableMap(ordered);
    }

    /**
     * transformPolicy may never appear in anchorBindings entries. In node bindings it is allowed
     * only on an exported accessory cosmetic_node root that is anchored to the player root or
     * hitbox. Entries that are not objects, or that lack the key, are skipped.
     */
    private static void validateAnchorTransformPolicies(
            Map<String, Object> metadata,
            Map<String, Object> nodeBindings,
            String category
    ) throws EditorImportException {
        Map<String, Object> anchorBindings = JsonAccess.object(
                metadata.get("anchorBindings")
        );
        for (Object value : anchorBindings.values()) {
            if (value instanceof Map<?, ?>
                    && JsonAccess.object(value).containsKey("transformPolicy")) {
                throw new EditorImportException(
                        "Anchor transform policies belong only to exported root "
                                + "node bindings"
                );
            }
        }
        for (Object value : nodeBindings.values()) {
            if (!(value instanceof Map<?, ?>)) {
                continue;
            }
            Map<String, Object> binding = JsonAccess.object(value);
            if (!binding.containsKey("transformPolicy")) {
                continue;
            }
            // parentNodeId must be present and explicitly JSON null. containsKey is checked first
            // because get would also return null for a missing key.
            if ("accessory".equals(category)
                    && "cosmetic_node".equals(binding.get("role"))
                    && Boolean.TRUE.equals(binding.get("export"))
                    && binding.containsKey("parentNodeId")
                    && binding.get("parentNodeId") == null
                    && binding.get("anchorId") instanceof String anchorId
                    && Set.of("sybevex:player/root", "sybevex:player/hitbox")
                    .contains(anchorId)) {
                // Called so the policy parser can reject a malformed value; the returned policy is
                // not kept.
                AnchorTransformPolicy.parse(binding.get("transformPolicy"));
                continue;
            }
            throw new EditorImportException(
                    "Anchor transform policies require an exported Accessory "
                            + "root bound to ROOT or HITBOX"
            );
        }
    }

    /**
     * Checks the extension case-insensitively, so ".BBMODEL" passes. It refuses symbolic links and
     * anything other than a regular file, then returns the real path.
     */
    private static Path validateFile(Path selectedFile) throws EditorImportException {
        if (selectedFile == null
                || selectedFile.getFileName() == null
                || !selectedFile.getFileName().toString()
                .toLowerCase(java.util.Locale.ROOT).endsWith(".bbmodel")) {
            throw new EditorImportException(
                    "SYBEVEX V3 packages must use the .bbmodel extension"
            );
        }
        try {
            // Both tests run without following links, so a link to a regular file is rejected.
            if (Files.isSymbolicLink(selectedFile)
                    || !Files.isRegularFile(selectedFile, LinkOption.NOFOLLOW_LINKS)) {
                throw new EditorImportException(
                        "The SYBEVEX V3 package is not a safe regular file"
                );
            }
            // With NOFOLLOW_LINKS, links in parent directories are not resolved; the result is an
            // absolute path, and the file must still exist.
            return selectedFile.toRealPath(LinkOption.NOFOLLOW_LINKS);
        } catch (IOException failure) {
            throw new EditorImportException("Could not inspect the SYBEVEX V3 package", failure);
        }
    }

    /**
     * A null base falls back to conservative defaults. The first and fourth arguments are fixed to
     * the 500 MiB package limit, and the last is passed through unchanged. The rest take the
     * larger of the platform value and a V3 floor: a platform depth of 64 becomes 96, while 200
     * stays 200.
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
                Math.max(16_777_216, source.maximumTextureBytes()),
                Math.max(4096, source.maximumTextureDimension()),
                Math.max(128, source.maximumAnimations()),
                Math.max(512, source.maximumAnimationChannels()),
                Math.max(65_536, source.maximumAnimationKeyframes()),
                source.maximumAnimationMillis()
        );
    }

    /**
     * Compares the first eight bytes with ASCII COSMIQCP one by one; a shorter file cannot match.
     */
    private static boolean startsWithRetiredContainer(byte[] bytes) {
        byte[] magic = "COSMIQCP".getBytes(StandardCharsets.US_ASCII);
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

    /**
     * Elements are added before groups, so a UUID shared by an element and a group is reported as
     * a duplicate. The returned set is immutable.
     */
    private static Set<String> collectNodeUuids(List<Object> elements, List<Object> groups)
            throws EditorImportException {
        Set<String> output = new LinkedHashSet<>();
        List<Object> definitions = new ArrayList<>(elements.size() + groups.size());
        definitions.addAll(elements);
        definitions.addAll(groups);
        for (Object rawDefinition : definitions) {
            Map<String, Object> node = JsonAccess.object(rawDefinition);
            String uuid = boundedText(node.get("uuid"), 64, "node UUID");
            if (!output.add(uuid)) {
                throw new EditorImportException("SYBEVEX V3 node UUIDs must be unique");
            }
        }
        return Set.copyOf(output);
    }

    /**
     * Each texture source must start with the PNG base64 prefix, compared case-sensitively. A
     * resource's embeddedOgg may be absent or null, but otherwise needs the Ogg prefix. Only the
     * prefixes are checked, not the encoded payload.
     */
    private static void validateEmbeddedMedia(List<Object> textures, List<Object> resources)
            throws EditorImportException {
        for (Object rawTexture : textures) {
            Map<String, Object> texture = JsonAccess.object(rawTexture);
            Object source = texture.get("source");
            if (!(source instanceof String text) || !text.startsWith("data:image/png;base64,")) {
                throw new EditorImportException(
                        "SYBEVEX V3 textures must be embedded PNG data URIs"
                );
            }
        }
        for (Object rawResource : resources) {
            Map<String, Object> resource = JsonAccess.object(rawResource);
            Object embedded = resource.get("embeddedOgg");
            if (embedded == null) {
                continue;
            }
            if (!(embedded instanceof String text) || !text.startsWith("data:audio/ogg;base64,")) {
                throw new EditorImportException(
                        "SYBEVEX V3 audio must be embedded Ogg data URIs"
                );
            }
        }
    }

    /**
     * Walks the whole tree breadth-first. Each Entry carries the nearest object key and a slash
     * path such as /textures/0/relative_path. Array items inherit the array's key, so strings
     * inside a "url" array are judged as url fields.
     */
    private static void validateNoExternalInputs(Object root) throws EditorImportException {
        ArrayDeque<Entry> queue = new ArrayDeque<>();
        queue.add(new Entry("", "", root));
        while (!queue.isEmpty()) {
            Entry entry = queue.removeFirst();
            Object value = entry.value();
            if (value instanceof Map<?, ?>) {
                for (Map.Entry<String, Object> child : JsonAccess.object(value).entrySet()) {
                    queue.addLast(new Entry(
                            child.getKey(),
                            entry.path() + "/" + child.getKey(),
                            child.getValue()
                    ));
                }
                continue;
            }
            if (value instanceof List<?>) {
                List<Object> values = JsonAccess.array(value);
                for (int index = 0; index < values.size(); index++) {
                    queue.addLast(new Entry(entry.field(), entry.path() + "/" + index, values.get(index)));
                }
                continue;
            }
            // Numbers, booleans, nulls and blank strings cannot carry a path, so they are skipped.
            if (!(value instanceof String text) || text.isBlank()) {
                continue;
            }
            String field = entry.field().toLowerCase(java.util.Locale.ROOT);
            String normalized = text.strip().toLowerCase(java.util.Locale.ROOT);
            // Runs before the PATH_FIELDS test because relative_path is itself one of those
            // fields.
            if (isSafeEmbeddedTextureFilename(entry, normalized)) {
                continue;
            }
            // Any non-blank value under these keys fails, even a plain word.
            if (PATH_FIELDS.contains(field)) {
                throw new EditorImportException(
                        "SYBEVEX V3 contains a forbidden external-input field at " + entry.path()
                );
            }
            // Only a PNG data URI under source, or an Ogg data URI under embeddedOgg, skips the
            // tests below; the same text under another key is still tested.
            boolean allowedMedia = "source".equals(field) && normalized.startsWith("data:image/png;base64,")
                    || "embeddedogg".equals(field) && normalized.startsWith("data:audio/ogg;base64,");
            // Rejects the listed schemes, UNC paths starting with two backslashes, drive paths
            // such as c:\ or c:/, and parent traversal with either separator anywhere in the
            // string.
            if (!allowedMedia && (FORBIDDEN_SCHEMES.stream().anyMatch(normalized::startsWith)
                    || normalized.startsWith("\\\\")
                    || normalized.matches("^[a-z]:[\\\\/].*")
                    || normalized.contains("../")
                    || normalized.contains("..\\"))) {
                throw new EditorImportException(
                        "SYBEVEX V3 contains a forbidden external path or URL at " + entry.path()
                );
            }
        }
    }

    /**
     * Only /textures/<n>/relative_path, a direct key of a top-level texture, qualifies. The value
     * must be a bare .png name of at most 255 characters with no slash, backslash or colon.
     * Because the value is already lowercased, "Hat.PNG" passes, while "skins/hat.png" does not.
     */
    private static boolean isSafeEmbeddedTextureFilename(Entry entry, String normalized) {
        return "relative_path".equals(entry.field().toLowerCase(java.util.Locale.ROOT))
                && entry.path().matches("^/textures/\\d+/relative_path$")
                && normalized.length() <= 255
                && normalized.endsWith(".png")
                && !normalized.contains("/")
                && !normalized.contains("\\")
                && !normalized.contains(":");
    }

    /**
     * A missing key and a value of the wrong type produce the same error.
     */
    private static Map<String, Object> requiredObject(
            Map<String, Object> object,
            String field,
            String label
    ) throws EditorImportException {
        Object value = object.get(field);
        if (!(value instanceof Map<?, ?>)) {
            throw new EditorImportException("SYBEVEX V3 " + label + " must be an object");
        }
        return JsonAccess.object(value);
    }

    private static List<Object> requiredList(
            Map<String, Object> object,
            String field,
            String label
    ) throws EditorImportException {
        Object value = object.get(field);
        if (!(value instanceof List<?>)) {
            throw new EditorImportException("SYBEVEX V3 " + label + " must be an array");
        }
        return JsonAccess.array(value);
    }

    /**
     * Uses expected.equals(value), so a missing field or a non-string value fails, and the message
     * shows the actual value.
     */
    private static void requireText(
            Map<String, Object> object,
            String field,
            String expected,
            String label
    ) throws EditorImportException {
        Object value = object.get(field);
        if (!expected.equals(value)) {
            throw new EditorImportException("Unsupported SYBEVEX V3 " + label + ": " + value);
        }
    }

    /**
     * integerValue signals failure with MIN_VALUE, which none of the expected values here equals.
     */
    private static void requireInteger(Object value, int expected, String label)
            throws EditorImportException {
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
     * Returns Integer.MIN_VALUE for non-numbers, fractions, non-finite values and anything outside
     * int range. For example, a double 3.0 gives 3, while 3.5 gives MIN_VALUE.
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
            // Other Number types go through double. The range check stops the cast from clamping,
            // so 3e10 becomes MIN_VALUE rather than Integer.MAX_VALUE.
            double parsed = number.doubleValue();
            if (!Double.isFinite(parsed) || parsed != Math.rint(parsed)
                    || parsed < -2_147_483_648.0 || parsed > 2_147_483_647.0) {
                return Integer.MIN_VALUE;
            }
            return (int) parsed;
        } catch (ArithmeticException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * The limit counts code points, so a surrogate pair counts once. Leading or trailing
     * whitespace is rejected rather than trimmed, as is any ISO control character such as a tab or
     * newline.
     */
    private static String boundedText(Object value, int maximum, String label)
            throws EditorImportException {
        if (!(value instanceof String text)
                || text.isBlank()
                || !text.equals(text.strip())
                || text.codePointCount(0, text.length()) > maximum
                || text.codePoints().anyMatch(Character::isISOControl)) {
            throw new EditorImportException("SYBEVEX V3 " + label + " is invalid");
        }
        return text;
    }

    /**
     * Requires 1 to maximumEntries entries, each passing boundedText. Exact duplicates are
     * rejected case-sensitively, and an immutable copy is returned in input order.
     */
    private static List<String> boundedTextList(
            Object value,
            int maximumEntries,
            int maximumLength,
            String label
    ) throws EditorImportException {
        if (!(value instanceof List<?>)) {
            throw new EditorImportException("SYBEVEX V3 " + label + " must be an array");
        }
        List<Object> values = JsonAccess.array(value);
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

    /**
     * Turns the enum parser's IllegalArgumentException into an import error, keeping it as the
     * cause.
     */
    private static CosmeticModelVariant parseModelVariant(String value)
            throws EditorImportException {
        try {
            return CosmeticModelVariant.parse(value);
        } catch (IllegalArgumentException failure) {
            throw new EditorImportException("SYBEVEX V3 model variant is invalid", failure);
        }
    }

    /**
     * field is the nearest enclosing object key (empty at the root); path is the slash-joined
     * location used in error messages.
     */
    private record Entry(String field, String path, Object value) {
    }

    /**
     * Carries the real path, the bytes as read, and the parsed root from readCandidate to
     * validate.
     */
    private record ParsedCandidate(
            Path file,
            byte[] bytes,
            Map<String, Object> root
    ) {
    }

    /**
     * Holds a validated package. validate passes a fresh clone of the bytes and top-level copies
     * of root and metadata.
     */
    record PackageData(
            Path file,
            byte[] bytes,
            Map<String, Object> root,
            Map<String, Object> metadata,
            String kind,
            String category,
            String projectId,
            int sourceRevision,
            String displayName,
            List<String> bodySlots,
            CosmeticModelVariant modelVariant,
            String template
    ) {
        PackageData {
            // Copies bodySlots into an immutable list; List.copyOf throws on a null list or a null
            // entry.
            bodySlots = List.copyOf(bodySlots);
        }
    }
}
