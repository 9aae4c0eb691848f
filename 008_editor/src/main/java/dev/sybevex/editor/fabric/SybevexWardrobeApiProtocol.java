/*
 * Core response text becomes wardrobe records in two stages. parse builds a plain tree of maps,
 * lists, strings, Long, Double, Boolean and null under Jackson size limits. Each record reader
 * then takes one level of that tree, closes its keys with fields, and converts each value with a
 * typed reader that throws on the first mismatch, so one bad nested value fails the whole
 * response. Optional values fall back through optionalString, optionalBool and the null checks in
 * previewCamera, hideWith and placement. error is the one lenient reader and keeps whatever it
 * read before a failure.
 */
package dev.sybevex.editor.fabric;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.StreamReadConstraints;

import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.minecraft.SybevexSkinRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Strict reading of Sybevex Core wardrobe JSON. Every object is closed: a key outside the named
 * ones, a missing required key, a wrong type or an out-of-range value throws
 * IllegalArgumentException. JSON null is kept as a null map value.
 */
final class SybevexWardrobeApiProtocol {
    /**
     * 2^53 − 1, the largest integer a JSON number read as a double still holds exactly; counts and
     * revisions above it are refused.
     */
    private static final long MAXIMUM_SAFE_INTEGER = 9_007_199_254_740_991L;
    /**
     * A document over 1 MiB, a string over 65 536 characters, nesting deeper than 16 or a number
     * over 32 characters fails while parsing and ends as the "not valid JSON" error.
     */
    private static final JsonFactory JSON = JsonFactory.builder()
            .streamReadConstraints(StreamReadConstraints.builder()
                    .maxDocumentLength(1_048_576)
                    .maxStringLength(65_536)
                    .maxNestingDepth(16)
                    .maxNumberLength(32)
                    .build())
            .build();
    /**
     * Keys a catalogue entry may carry besides the required ones that remoteCosmetic passes to
     * fields.
     */
    private static final Set<String> REMOTE_COSMETIC_OPTIONAL = Set.of(
            "creatorId", "priceStars", "variantDefaultId", "variantGroupId", "defaultVariant", "previewCamera",
            "bodyGroup", "accessoryType", "promoExclusive", "nsfw", "publishedAtEpochMillis", "thumbnailUrl",
            "morphPackageThumbnailUrl", "morphPackageId", "morphSlot", "premiumDiscountApplied");
    /**
     * The same, for an equipped cosmetic in equipmentCosmetic.
     */
    private static final Set<String> EQUIPMENT_COSMETIC_OPTIONAL = Set.of(
            "category", "nsfw", "side", "hideWith", "hideWithOverridden", "placement", "placementOverridden",
            "emoteMirrored", "emoteMirrorOverridden", "morphSlot");

    private SybevexWardrobeApiProtocol() {
    }

    // ---- generic strict helpers ----

    /**
     * Objects become insertion-ordered maps, arrays lists, integers Long, other numbers Double.
     * Duplicate keys and trailing content are refused.
     */
    static Object parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Core response is empty");
        }
        // try-with-resources closes the parser on every path, including the paths that throw.
        try (JsonParser parser = JSON.createParser(text)) {
            JsonToken first = parser.nextToken();
            // Text that is empty or only whitespace yields no first token.
            if (first == null) {
                throw new IllegalArgumentException("Core response is empty");
            }
            Object value = read(parser, first);
            // Example: "{} {}" reads the first object, then finds another token, so it is refused.
            if (parser.nextToken() != null) {
                throw new IllegalArgumentException("Core response has trailing content");
            }
            return value;
        } catch (IOException | RuntimeException failure) {
            // IllegalArgumentException is itself a RuntimeException, so the readers' own messages
            // are rethrown unchanged and only other failures are wrapped.
            if (failure instanceof IllegalArgumentException invalid) {
                throw invalid;
            }
            throw new IllegalArgumentException("Core response is not valid JSON", failure);
        }
    }

    /**
     * Each call consumes exactly the tokens of one value, starting from a token already read, so
     * the caller can continue with nextToken afterwards; maxNestingDepth bounds the recursion.
     */
    private static Object read(JsonParser parser, JsonToken token) throws IOException {
        return switch (token) {
            case START_OBJECT -> {
                Map<String, Object> object = new LinkedHashMap<>();
                // Inside an object each iteration lands on a field name, and the second nextToken
                // moves on to that field's value.
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String name = parser.currentName();
                    // containsKey catches a repeated key even when its first value was null;
                    // {"a":null,"a":1} throws.
                    if (object.containsKey(name)) {
                        throw new IllegalArgumentException("Duplicate JSON key " + name);
                    }
                    object.put(name, read(parser, parser.nextToken()));
                }
                yield object;
            }
            case START_ARRAY -> {
                List<Object> array = new ArrayList<>();
                JsonToken next;
                while ((next = parser.nextToken()) != JsonToken.END_ARRAY) {
                    array.add(read(parser, next));
                }
                yield array;
            }
            case VALUE_STRING -> parser.getText();
            // An integer beyond the long range makes getLongValue throw, which parse reports as
            // invalid JSON. 1.0 is a float token and becomes a Double, which integer refuses.
            case VALUE_NUMBER_INT -> parser.getLongValue();
            case VALUE_NUMBER_FLOAT -> parser.getDoubleValue();
            case VALUE_TRUE -> Boolean.TRUE;
            case VALUE_FALSE -> Boolean.FALSE;
            // A JSON null becomes a Java null, which a later get cannot tell apart from an absent
            // key.
            case VALUE_NULL -> null;
            default -> throw new IllegalArgumentException("Unexpected JSON token");
        };
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value, String label) {
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException(label + " must be an object");
        }
        // Unchecked, but parse output only ever holds String keys.
        return (Map<String, Object>) map;
    }

    /**
     * Closed keys: no key outside the named ones may appear. A named key may be absent; the value
     * readers refuse a missing value where one is needed.
     */
    static void fields(Map<String, Object> object, String... allowed) {
        // Set.of refuses repeated names, so each allowed name must appear only once. Presence is
        // left to the value readers; for example, a missing "cosmetics" fails in array.
        Set<String> names = Set.of(allowed);
        for (String name : object.keySet()) {
            if (!names.contains(name)) {
                throw new IllegalArgumentException("Unknown field " + name);
            }
        }
    }

    /**
     * Closed keys, and every required key present (its value may be null); the optional ones may
     * also be absent.
     */
    static void fields(Map<String, Object> object, Set<String> optional, String... required) {
        // A name that is both optional and required is simply required.
        Set<String> allowed = new HashSet<>(optional);
        for (String name : required) {
            allowed.add(name);
            // containsKey is used, not get, so a required key holding JSON null passes here and is
            // judged by its reader.
            if (!object.containsKey(name)) {
                throw new IllegalArgumentException("Missing field " + name);
            }
        }
        for (String name : object.keySet()) {
            if (!allowed.contains(name)) {
                throw new IllegalArgumentException("Unknown field " + name);
            }
        }
    }

    static String string(Object value, String field, int maximum) {
        // A null value fails the instanceof test, so string also refuses a missing value; maximum
        // counts UTF-16 units.
        if (!(value instanceof String text) || text.length() > maximum) {
            throw new IllegalArgumentException(field + " is invalid");
        }
        return text;
    }

    static String optionalString(Object value, String field, int maximum, String fallback) {
        // An absent key and JSON null both give fallback; any other value must pass string.
        return value == null ? fallback : string(value, field, maximum);
    }

    /**
     * A non-blank string without control characters.
     */
    static String plainString(Object value, String field, int maximum) {
        String text = string(value, field, maximum);
        // isISOControl covers U+0000 to U+001F and U+007F to U+009F, so a tab or newline inside
        // the text is refused.
        if (text.isBlank() || text.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(field + " is invalid");
        }
        return text;
    }

    static long integer(Object value, String field, long minimum, long maximum) {
        // Only a Long passes, so 5.0 is refused; both bounds are inclusive.
        if (!(value instanceof Long number) || number < minimum || number > maximum) {
            throw new IllegalArgumentException(field + " is invalid");
        }
        return number;
    }

    static boolean bool(Object value, String field) {
        if (!(value instanceof Boolean flag)) {
            throw new IllegalArgumentException(field + " is invalid");
        }
        return flag;
    }

    @SuppressWarnings("unchecked")
    static List<Object> array(Object value, String field, int maximum) {
        if (!(value instanceof List<?> list) || list.size() > maximum) {
            throw new IllegalArgumentException(field + " is invalid");
        }
        return (List<Object>) list;
    }

    private static double number(Object value, String field) {
        // Accepts Long or Double and refuses NaN and infinities.
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
            throw new IllegalArgumentException(field + " is invalid");
        }
        return number.doubleValue();
    }

    private static boolean optionalBool(Map<String, Object> object, String field, boolean fallback) {
        // A present value that is not a boolean still throws; only an absent key or null falls
        // back.
        return object.get(field) == null ? fallback : bool(object.get(field), field);
    }

    private static String uuid(Object value, String field) {
        String text = string(value, field, 36);
        // The round trip requires canonical lowercase text. "1-2-3-4-5" parses but prints back
        // zero-padded, and uppercase hex prints back lowercase, so both are refused; malformed
        // text makes fromString throw IllegalArgumentException.
        if (!UUID.fromString(text).toString().equals(text)) {
            throw new IllegalArgumentException(field + " is invalid");
        }
        return text;
    }

    private static String rootPath(Object value, String field) {
        String path = optionalString(value, field, 512, null);
        if (path != null && (!path.startsWith("/") || path.startsWith("//") || path.contains(".."))) {
            throw new IllegalArgumentException(field + " is invalid");
        }
        return path;
    }

    // ---- wardrobe records ----

    static Catalogue catalogue(String json) {
        Map<String, Object> root = object(parse(json), "Catalogue");
        // Both keys are optional to fields, but array refuses a missing cosmetics list; nextCursor
        // may be absent or null.
        fields(root, "cosmetics", "nextCursor");
        List<RemoteCosmetic> cosmetics = new ArrayList<>();
        // Up to 512 entries; each goes through remoteCosmetic, so one bad entry fails the whole
        // catalogue.
        for (Object value : array(root.get("cosmetics"), "cosmetics", 512)) {
            cosmetics.add(remoteCosmetic(value));
        }
        return new Catalogue(cosmetics, optionalString(root.get("nextCursor"), "nextCursor", 512, null));
    }

    /**
     * All four keys are in fact required by their readers, and equipment must be an object for the
     * shared equipment reader.
     */
    static WardrobeState wardrobe(String json) {
        Map<String, Object> root = object(parse(json), "Wardrobe");
        fields(root, "balanceStars", "cosmeticLimit", "equipment", "ownedCosmetics");
        List<RemoteCosmetic> owned = new ArrayList<>();
        for (Object value : array(root.get("ownedCosmetics"), "ownedCosmetics", 512)) {
            owned.add(remoteCosmetic(value));
        }
        return new WardrobeState(
                integer(root.get("balanceStars"), "balanceStars", 0, MAXIMUM_SAFE_INTEGER),
                equipment(root.get("equipment")),
                owned,
                Math.toIntExact(integer(root.get("cosmeticLimit"), "cosmeticLimit", 1, 64)));
    }

    static RemoteCosmetic remoteCosmetic(Object value) {
        Map<String, Object> raw = object(value, "Cosmetic");
        // Ten keys must be present and the others may come only from REMOTE_COSMETIC_OPTIONAL;
        // description is listed as required but may hold null.
        fields(raw, REMOTE_COSMETIC_OPTIONAL, "assetBytes", "assetKind", "assetSha256", "assetUrl", "creatorKind",
                "creatorName", "description", "id", "owned", "title");
        String assetSha256 = string(raw.get("assetSha256"), "assetSha256", 64);
        // Lowercase hexadecimal only, so an uppercase digest fails.
        if (!assetSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("assetSha256 is invalid");
        }
        String creatorKind = string(raw.get("creatorKind"), "creatorKind", 16);
        if (!"user".equals(creatorKind) && !"group".equals(creatorKind)) {
            throw new IllegalArgumentException("creatorKind is invalid");
        }
        // A price that is absent or null stays null instead of becoming 0.
        Object price = raw.get("priceStars");
        // Arguments follow the component order of RemoteCosmetic. defaultVariant falls back to
        // true, the other optional flags fall back to false, and a missing publish time becomes 0.
        return new RemoteCosmetic(
                plainString(raw.get("id"), "id", 128),
                plainString(raw.get("title"), "title", 128),
                optionalString(raw.get("description"), "description", 2048, ""),
                plainString(raw.get("creatorName"), "creatorName", 64),
                creatorKind,
                optionalString(raw.get("creatorId"), "creatorId", 128, null),
                plainString(raw.get("assetKind"), "assetKind", 32),
                integer(raw.get("assetBytes"), "assetBytes", 1, 33_554_432L),
                assetSha256,
                rootPath(raw.get("assetUrl"), "assetUrl"),
                price == null ? null : integer(price, "priceStars", 0, MAXIMUM_SAFE_INTEGER),
                bool(raw.get("owned"), "owned"),
                optionalString(raw.get("variantDefaultId"), "variantDefaultId", 128, null),
                optionalString(raw.get("variantGroupId"), "variantGroupId", 128, null),
                optionalBool(raw, "defaultVariant", true),
                previewCamera(raw.get("previewCamera")),
                optionalString(raw.get("bodyGroup"), "bodyGroup", 32, null),
                optionalString(raw.get("accessoryType"), "accessoryType", 32, null),
                optionalBool(raw, "promoExclusive", false),
                optionalBool(raw, "nsfw", false),
                raw.get("publishedAtEpochMillis") == null ? 0L
                        : integer(raw.get("publishedAtEpochMillis"), "publishedAtEpochMillis", 0, MAXIMUM_SAFE_INTEGER),
                rootPath(raw.get("thumbnailUrl"), "thumbnailUrl"),
                rootPath(raw.get("morphPackageThumbnailUrl"), "morphPackageThumbnailUrl"),
                optionalString(raw.get("morphPackageId"), "morphPackageId", 128, null),
                optionalString(raw.get("morphSlot"), "morphSlot", 32, null),
                optionalBool(raw, "premiumDiscountApplied", false));
    }

    private static CosmeticPreviewCamera previewCamera(Object value) {
        if (value == null) {
            // A missing camera gives DEFAULT, but a present one must carry all four numbers,
            // because number refuses null.
            return CosmeticPreviewCamera.DEFAULT;
        }
        Map<String, Object> raw = object(value, "previewCamera");
        fields(raw, "pitchDegrees", "targetYBlocks", "yawDegrees", "zoom");
        return CosmeticPreviewCamera.fromPackage(
                number(raw.get("yawDegrees"), "yawDegrees"),
                number(raw.get("pitchDegrees"), "pitchDegrees"),
                number(raw.get("zoom"), "zoom"),
                number(raw.get("targetYBlocks"), "targetYBlocks"));
    }

    static Equipment equipment(String json) {
        // Reads a standalone equipment document; the Object overload serves equipment nested in
        // other responses.
        return equipment(parse(json));
    }

    static Equipment equipment(Object value) {
        Map<String, Object> raw = object(value, "Equipment");
        fields(raw, Set.of("minecraftName", "tags", "skin", "friend"), "cosmetics", "minecraftUuid", "revision");
        List<EquipmentCosmetic> cosmetics = new ArrayList<>();
        // At most 64 equipped cosmetics, each of which must pass equipmentCosmetic.
        for (Object cosmetic : array(raw.get("cosmetics"), "cosmetics", 64)) {
            cosmetics.add(equipmentCosmetic(cosmetic));
        }
        List<Tag> tags = new ArrayList<>();
        // Absent or null tags give an empty list; a present list holds at most 16 tags.
        if (raw.get("tags") != null) {
            for (Object tag : array(raw.get("tags"), "tags", 16)) {
                tags.add(tag(tag));
            }
        }
        // minecraftName is only checked for length, not with plainString, so it may be blank.
        String minecraftName = optionalString(raw.get("minecraftName"), "minecraftName", 16, null);
        return new Equipment(
                integer(raw.get("revision"), "revision", 0, MAXIMUM_SAFE_INTEGER),
                uuid(raw.get("minecraftUuid"), "minecraftUuid"),
                minecraftName,
                tags,
                cosmetics,
                SybevexSkinProtocol.descriptor(raw.get("skin")),
                optionalBool(raw, "friend", false));
    }

    private static Tag tag(Object value) {
        Map<String, Object> raw = object(value, "Tag");
        fields(raw, Set.of("image"), "color", "id", "label");
        String color = string(raw.get("color"), "color", 7);
        // Hex digits of either case pass; Integer.parseInt then reads the six digits, so "#FF8800"
        // gives 16746496.
        if (!color.matches("#[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("color is invalid");
        }
        TagImage image = null;
        if (raw.get("image") != null) {
            Map<String, Object> rawImage = object(raw.get("image"), "Tag image");
            // All five image keys are in fact required, because each of their readers refuses
            // null.
            fields(rawImage, "byteCount", "downloadPath", "frameCount", "sha256", "ticksPerFrame");
            String sha256 = string(rawImage.get("sha256"), "sha256", 64);
            if (!sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("sha256 is invalid");
            }
            image = new TagImage(
                    sha256,
                    rootPath(rawImage.get("downloadPath"), "downloadPath"),
                    integer(rawImage.get("byteCount"), "byteCount", 1, 4_194_304L),
                    integer(rawImage.get("frameCount"), "frameCount", 1, 120),
                    integer(rawImage.get("ticksPerFrame"), "ticksPerFrame", 1, 40));
        }
        return new Tag(
                plainString(raw.get("id"), "id", 128),
                plainString(raw.get("label"), "label", 64),
                Integer.parseInt(color.substring(1), 16),
                image);
    }

    private static EquipmentCosmetic equipmentCosmetic(Object value) {
        Map<String, Object> raw = object(value, "Equipped cosmetic");
        fields(raw, EQUIPMENT_COSMETIC_OPTIONAL, "cosmeticType", "creatorName", "downloadPath", "id",
                "packageBytes", "packageSha256");
        String sha256 = string(raw.get("packageSha256"), "packageSha256", 64);
        if (!sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("packageSha256 is invalid");
        }
        // side is read with at most 8 characters and handed to CosmeticSettings.Side.parse, which
        // decides which names are accepted.
        String side = optionalString(raw.get("side"), "side", 8, null);
        return new EquipmentCosmetic(
                plainString(raw.get("id"), "id", 128),
                plainString(raw.get("cosmeticType"), "cosmeticType", 32),
                plainString(raw.get("creatorName"), "creatorName", 64),
                integer(raw.get("packageBytes"), "packageBytes", 1, 33_554_432L),
                sha256,
                rootPath(raw.get("downloadPath"), "downloadPath"),
                optionalString(raw.get("category"), "category", 32, null),
                optionalBool(raw, "nsfw", false),
                side == null ? null : CosmeticSettings.Side.parse(side),
                hideWith(raw.get("hideWith")),
                optionalBool(raw, "hideWithOverridden", false),
                placement(raw.get("placement")),
                optionalBool(raw, "placementOverridden", false),
                optionalBool(raw, "emoteMirrored", false),
                optionalBool(raw, "emoteMirrorOverridden", false),
                optionalString(raw.get("morphSlot"), "morphSlot", 32, null));
    }

    private static CosmeticSettings.HideWith hideWith(Object value) {
        if (value == null) {
            // Absent or null means NONE; a present object must give all eight flags.
            return CosmeticSettings.HideWith.NONE;
        }
        Map<String, Object> raw = object(value, "hideWith");
        fields(raw, "backSlot", "boots", "chestplate", "cloak", "elytra", "helmet", "leggings", "parrot");
        return new CosmeticSettings.HideWith(
                bool(raw.get("helmet"), "helmet"), bool(raw.get("chestplate"), "chestplate"),
                bool(raw.get("leggings"), "leggings"), bool(raw.get("boots"), "boots"),
                bool(raw.get("cloak"), "cloak"), bool(raw.get("elytra"), "elytra"),
                bool(raw.get("parrot"), "parrot"), bool(raw.get("backSlot"), "backSlot"));
    }

    private static CosmeticSettings.Placement placement(Object value) {
        if (value == null) {
            // Absent or null means IDENTITY; a present object needs all three vectors and
            // mirrored.
            return CosmeticSettings.Placement.IDENTITY;
        }
        Map<String, Object> raw = object(value, "placement");
        fields(raw, "mirrored", "rotationDegrees", "scale", "translation");
        return new CosmeticSettings.Placement(
                vector(raw.get("translation"), "translation"),
                vector(raw.get("rotationDegrees"), "rotationDegrees"),
                vector(raw.get("scale"), "scale"),
                bool(raw.get("mirrored"), "mirrored"));
    }

    private static Vector3 vector(Object value, String field) {
        Map<String, Object> raw = object(value, field);
        fields(raw, "x", "y", "z");
        // A bad axis is reported under the vector's field name, so a missing scale.z gives "scale
        // is invalid".
        return new Vector3(number(raw.get("x"), field), number(raw.get("y"), field), number(raw.get("z"), field));
    }

    static ClientSettings clientSettings(String json) {
        return clientSettings(object(parse(json), "Client settings"));
    }

    /**
     * Revision 0 means Core holds no settings yet; its settings are then the local defaults. The
     * two compatibility flags may also stand beside the settings, where they win.
     */
    static ClientSettings clientSettings(Map<String, Object> root) {
        fields(root, Set.of("emfOverrideEnabled", "wfgPhysicsFixEnabled"), "minecraftUuid", "revision", "settings");
        long revision = integer(root.get("revision"), "revision", 0, MAXIMUM_SAFE_INTEGER);
        String minecraftUuid = uuid(root.get("minecraftUuid"), "minecraftUuid");
        // defaults is read once and serves both the fallback path and the few values that Core
        // does not send.
        LocalClientSettingsStore.Snapshot defaults = LocalClientSettingsStore.Snapshot.defaults();
        // Only revision 0 together with absent or null settings takes the defaults path. Revision
        // 0 with settings present, or any later revision without them, continues below and is read
        // or refused there.
        if (revision == 0L && root.get("settings") == null) {
            return new ClientSettings(0L, minecraftUuid, defaults, optionalBool(root, "emfOverrideEnabled", false),
                    optionalBool(root, "wfgPhysicsFixEnabled", false));
        }
        Map<String, Object> settings = object(root.get("settings"), "settings");
        fields(settings, "animation", "camera", "compatibility", "emotes", "preview");
        Map<String, Object> animation = object(settings.get("animation"), "animation");
        fields(animation, "fadeMillis", "fallDelayMillis", "stateDelayMillis");
        Map<String, Object> camera = object(settings.get("camera"), "camera");
        fields(camera, "defaultDistanceBlocks", "maximumPitchDegrees", "minimumPitchDegrees",
                "targetOffsetXBlocks", "targetOffsetYBlocks", "targetOffsetZBlocks");
        Map<String, Object> compatibility = object(settings.get("compatibility"), "compatibility");
        fields(compatibility, "emfOverrideEnabled", "femaleGenderEmotePhysicsIntensity",
                "flashbackCacheMaximumMiB", "flashbackCacheWarningMiB", "wfgPhysicsFixEnabled");
        Map<String, Object> emotes = object(settings.get("emotes"), "emotes");
        fields(emotes, "accessoryVisibility", "accessoryWarpingEnabled", "accessoryWarpingMultiplier",
                "actionbarDurationSeconds", "broadcastMyEmotes", "cosmiqVisibility", "emoteVisibility",
                "morphWarpingMultiplier", "perspective", "playerWarpingMultiplier");
        Map<String, Object> preview = object(settings.get("preview"), "preview");
        fields(preview, "invertX", "invertY");
        // Every group and every key inside it is required, since each reader refuses null; the
        // arguments follow the order of the Snapshot components.
        LocalClientSettingsStore.Snapshot snapshot = new LocalClientSettingsStore.Snapshot(
                number(compatibility.get("femaleGenderEmotePhysicsIntensity"), "femaleGenderEmotePhysicsIntensity"),
                new LocalClientSettingsStore.CameraSettings(
                        number(camera.get("defaultDistanceBlocks"), "defaultDistanceBlocks"),
                        number(camera.get("minimumPitchDegrees"), "minimumPitchDegrees"),
                        number(camera.get("maximumPitchDegrees"), "maximumPitchDegrees"),
                        number(camera.get("targetOffsetXBlocks"), "targetOffsetXBlocks"),
                        number(camera.get("targetOffsetYBlocks"), "targetOffsetYBlocks"),
                        number(camera.get("targetOffsetZBlocks"), "targetOffsetZBlocks")),
                integer(animation.get("fadeMillis"), "fadeMillis", 0, 5_000),
                integer(animation.get("stateDelayMillis"), "stateDelayMillis", 0, 1_000),
                integer(animation.get("fallDelayMillis"), "fallDelayMillis", 0, 10_000),
                new LocalClientSettingsStore.PlayerPreviewTurnSettings(
                        bool(preview.get("invertX"), "invertX"),
                        bool(preview.get("invertY"), "invertY"),
                        defaults.playerPreviewTurnSettings().emoteRotateSpeedMultiplier()),
                new LocalClientSettingsStore.EmoteActionbarSettings(Math.toIntExact(integer(
                        emotes.get("actionbarDurationSeconds"), "actionbarDurationSeconds", 0, 61))),
                new LocalClientSettingsStore.SybevexVisibilitySettings(
                        audience(emotes.get("cosmiqVisibility"), "cosmiqVisibility"),
                        audience(emotes.get("emoteVisibility"), "emoteVisibility"),
                        audience(emotes.get("accessoryVisibility"), "accessoryVisibility"),
                        bool(emotes.get("broadcastMyEmotes"), "broadcastMyEmotes")),
                perspective(emotes.get("perspective")),
                bool(emotes.get("accessoryWarpingEnabled"), "accessoryWarpingEnabled"),
                warping(emotes.get("playerWarpingMultiplier"), "playerWarpingMultiplier"),
                warping(emotes.get("accessoryWarpingMultiplier"), "accessoryWarpingMultiplier"),
                warping(emotes.get("morphWarpingMultiplier"), "morphWarpingMultiplier"),
                defaults.flashbackSybevexRenderingEnabled(),
                defaults.showOwnNameTagEnabled(),
                Math.toIntExact(integer(compatibility.get("flashbackCacheWarningMiB"), "flashbackCacheWarningMiB", 1, 1024)),
                Math.toIntExact(integer(compatibility.get("flashbackCacheMaximumMiB"), "flashbackCacheMaximumMiB", 1, 1024)),
                LocalClientSettingsStore.Migration.NONE,
                LocalClientSettingsStore.Recovery.NONE);
        return new ClientSettings(
                revision,
                minecraftUuid,
                snapshot,
                optionalBool(root, "emfOverrideEnabled", bool(compatibility.get("emfOverrideEnabled"), "emfOverrideEnabled")),
                optionalBool(root, "wfgPhysicsFixEnabled",
                        bool(compatibility.get("wfgPhysicsFixEnabled"), "wfgPhysicsFixEnabled")));
    }

    private static LocalClientSettingsStore.AudienceMode audience(Object value, String field) {
        // fromKey decides which keys are known; this only limits the length to 32.
        return LocalClientSettingsStore.AudienceMode.fromKey(string(value, field, 32));
    }

    private static LocalClientSettingsStore.EmotePerspective perspective(Object value) {
        return LocalClientSettingsStore.EmotePerspective.fromKey(string(value, "perspective", 32));
    }

    private static int warping(Object value, String field) {
        return Math.toIntExact(integer(value, field, 1, 16));
    }

    static SecurityState securityState(String json) {
        Map<String, Object> root = object(parse(json), "Security");
        fields(root, "locked", "preferences", "preferencesMutable", "unlockDurationSeconds", "unlockExpiresAt");
        Map<String, Object> preferences = object(root.get("preferences"), "preferences");
        fields(preferences, "paidPurchases", "sensitiveActions", "settingsChanges");
        // When present, the expiry must be in the instant form that Instant.parse reads; absent or
        // null gives a null Instant.
        String expiresAt = optionalString(root.get("unlockExpiresAt"), "unlockExpiresAt", 64, null);
        return new SecurityState(
                bool(root.get("locked"), "locked"),
                new SecurityPreferences(
                        bool(preferences.get("paidPurchases"), "paidPurchases"),
                        bool(preferences.get("sensitiveActions"), "sensitiveActions"),
                        bool(preferences.get("settingsChanges"), "settingsChanges")),
                bool(root.get("preferencesMutable"), "preferencesMutable"),
                integer(root.get("unlockDurationSeconds"), "unlockDurationSeconds", 0, 86_400),
                expiresAt == null ? null : java.time.Instant.parse(expiresAt));
    }

    static List<WardrobeActor> wardrobeActors(String json) {
        Map<String, Object> root = object(parse(json), "Wardrobe actors");
        fields(root, "actors");
        List<WardrobeActor> actors = new ArrayList<>();
        for (Object value : array(root.get("actors"), "actors", 16)) {
            Map<String, Object> raw = object(value, "Wardrobe actor");
            fields(raw, Set.of("skinUrl"), "actorIndex", "equipment", "minecraftName", "minecraftUuid", "skinModel",
                    "source");
            actors.add(new WardrobeActor(
                    Math.toIntExact(integer(raw.get("actorIndex"), "actorIndex", 0, 15)),
                    UUID.fromString(uuid(raw.get("minecraftUuid"), "minecraftUuid")),
                    plainString(raw.get("minecraftName"), "minecraftName", 16),
                    plainString(raw.get("source"), "source", 32),
                    plainString(raw.get("skinModel"), "skinModel", 8),
                    rootPath(raw.get("skinUrl"), "skinUrl"),
                    equipment(raw.get("equipment"))));
        }
        // Returned as an unmodifiable list, like the other record lists.
        return List.copyOf(actors);
    }

    static PromoCodePreview promoCodePreview(String json) {
        Map<String, Object> root = object(parse(json), "Promo code");
        // cosmetic may be absent or null; when present it must pass the full remoteCosmetic rules.
        fields(root, Set.of("cosmetic"), "code", "redeemable", "redeemed", "stars");
        return new PromoCodePreview(
                plainString(root.get("code"), "code", 64),
                bool(root.get("redeemed"), "redeemed"),
                bool(root.get("redeemable"), "redeemable"),
                integer(root.get("stars"), "stars", 0, MAXIMUM_SAFE_INTEGER),
                root.get("cosmetic") == null ? null : remoteCosmetic(root.get("cosmetic")));
    }

    /**
     * Error bodies are read leniently: an unreadable body still gives an error carrying the
     * status. Without a retryable flag from Core, only 408, 429 and 5xx statuses are worth
     * retrying.
     */
    static CoreError error(String body, int status) {
        // Example: a 503 with an unreadable body gives code http_503, the message "Sybevex Core
        // answered 503." and retryable true.
        String code = "http_" + status;
        String message = "Sybevex Core answered " + status + ".";
        Equipment equipment = null;
        boolean retryable = status == 408 || status == 429 || status >= 500;
        // Fields are read one after another, and a failure keeps what was set before it: a bad
        // message after a good code keeps that code, and retryable and equipment stay at their
        // fallbacks.
        try {
            // Keys are not closed here, so unknown keys in an error body are ignored.
            Map<String, Object> root = object(parse(body), "Error");
            // A present "code" key wins even when it is null; then "error" is not consulted and
            // the http_ code stays.
            Object rawCode = root.containsKey("code") ? root.get("code") : root.get("error");
            if (rawCode != null) {
                // Codes are lowercased: "Rate_Limited" becomes "rate_limited".
                code = plainString(rawCode, "code", 128).toLowerCase(Locale.ROOT);
            }
            if (root.get("message") != null) {
                message = plainString(root.get("message"), "message", 512);
            }
            if (root.get("retryable") != null) {
                retryable = bool(root.get("retryable"), "retryable");
            }
            if (root.get("equipment") != null) {
                equipment = equipment(root.get("equipment"));
            }
        } catch (RuntimeException ignored) {
            // What was read so far, or the status alone, describes the failure.
        }
        return new CoreError(status, code, message, retryable, equipment);
    }

    record Catalogue(List<RemoteCosmetic> cosmetics, String nextCursor) {
        Catalogue {
            // List.copyOf also refuses null entries.
            cosmetics = List.copyOf(cosmetics);
        }
    }

    /**
     * priceStars is boxed so that null stays distinct from a price of 0.
     */
    record RemoteCosmetic(
            String id,
            String title,
            String description,
            String creatorName,
            String creatorKind,
            String creatorId,
            String assetKind,
            long assetBytes,
            String assetSha256,
            String assetUrl,
            Long priceStars,
            boolean owned,
            String variantDefaultId,
            String variantGroupId,
            boolean defaultVariant,
            CosmeticPreviewCamera previewCamera,
            String bodyGroup,
            String accessoryType,
            boolean promoExclusive,
            boolean nsfw,
            long publishedAtEpochMillis,
            String thumbnailUrl,
            String morphPackageThumbnailUrl,
            String morphPackageId,
            String morphSlot,
            boolean premiumDiscountApplied) {
        /**
         * For entries built locally (equipment, replay, realtime): no publish time, thumbnails,
         * morph package or discount.
         */
        RemoteCosmetic(
                String id, String title, String description, String creatorName, String creatorKind,
                String creatorId, String assetKind, long assetBytes, String assetSha256, String assetUrl,
                Long priceStars, boolean owned, String variantDefaultId, String variantGroupId,
                boolean defaultVariant, CosmeticPreviewCamera previewCamera, String bodyGroup,
                String accessoryType, boolean promoExclusive, boolean nsfw) {
            this(id, title, description, creatorName, creatorKind, creatorId, assetKind, assetBytes, assetSha256,
                    assetUrl, priceStars, owned, variantDefaultId, variantGroupId, defaultVariant, previewCamera,
                    bodyGroup, accessoryType, promoExclusive, nsfw, 0L, null, null, null, null, false);
        }
    }

    record WardrobeState(long balanceStars, Equipment equipment, List<RemoteCosmetic> ownedCosmetics, int cosmeticLimit) {
        WardrobeState {
            ownedCosmetics = List.copyOf(ownedCosmetics);
        }
    }

    record Equipment(
            long revision,
            String minecraftUuid,
            String minecraftName,
            List<Tag> tags,
            List<EquipmentCosmetic> cosmetics,
            SybevexSkinRuntime.Descriptor skin,
            boolean friend) {
        Equipment {
            tags = List.copyOf(tags);
            // Cosmetics get an unmodifiable copy that, unlike List.copyOf on tags, accepts null
            // elements.
            cosmetics = Collections.unmodifiableList(new ArrayList<>(cosmetics));
        }

        Equipment(long revision, String minecraftUuid, List<EquipmentCosmetic> cosmetics) {
            // Builds equipment without a name, tags, skin or friend flag, which become null,
            // empty, null and false.
            this(revision, minecraftUuid, null, List.of(), cosmetics, null, false);
        }
    }

    /**
     * color holds the six hex digits as an int from 0 to 0xFFFFFF.
     */
    record Tag(String id, String label, int color, TagImage image) {
    }

    /**
     * The counts are long because integer returns long, and they stay within the ranges that tag
     * checked.
     */
    record TagImage(String sha256, String downloadPath, long byteCount, long frameCount, long ticksPerFrame) {
    }

    record EquipmentCosmetic(
            String id,
            String cosmeticType,
            String creatorName,
            long packageBytes,
            String packageSha256,
            String downloadPath,
            String category,
            boolean nsfw,
            CosmeticSettings.Side side,
            CosmeticSettings.HideWith hideWith,
            boolean hideWithOverridden,
            CosmeticSettings.Placement placement,
            boolean placementOverridden,
            boolean emoteMirrored,
            boolean emoteMirrorOverridden,
            String morphSlot) {
    }

    /**
     * The two flags hold the resolved values, with any top-level override already applied.
     */
    record ClientSettings(
            long revision,
            String minecraftUuid,
            LocalClientSettingsStore.Snapshot settings,
            boolean emfOverrideEnabled,
            boolean wfgPhysicsFixEnabled) {
    }

    record SecurityPreferences(boolean paidPurchases, boolean sensitiveActions, boolean settingsChanges) {
    }

    /**
     * unlockExpiresAt is null when the response carried no expiry.
     */
    record SecurityState(
            boolean locked,
            SecurityPreferences preferences,
            boolean preferencesMutable,
            long unlockDurationSeconds,
            java.time.Instant unlockExpiresAt) {
    }

    /**
     * actorIndex runs from 0 to 15, and skinUrl may be null.
     */
    record WardrobeActor(
            int actorIndex,
            UUID minecraftUuid,
            String minecraftName,
            String source,
            String skinModel,
            String skinUrl,
            Equipment equipment) {
    }

    record PromoCodePreview(String code, boolean redeemed, boolean redeemable, long stars, RemoteCosmetic cosmetic) {
    }

    /**
     * equipment is set only when the error body carried a valid one, and is null otherwise.
     */
    record CoreError(int status, String code, String message, boolean retryable, Equipment equipment) {
    }
}
