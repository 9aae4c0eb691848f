/*
 * Reads an emote's animation bindings from Sybevex metadata into an ordered map of clip
 * descriptors keyed by clip ID. fromMetadata checks the count and each binding's ID pattern,
 * keyframe count, scope and actor index, and throws on the first bad entry. Clips with zero
 * keyframes are validated but left out. The map is unmodifiable once built, and find and require
 * only read it, so a catalog never changes after creation.
 */
package dev.sybevex.editor.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/** Stable, bounded view of the Blockbench animation clips available to the logic editor. */
public final class EmoteClipCatalog {
    /**
     * Counted over all bindings, before zero-keyframe entries are dropped.
     */
    public static final int MAXIMUM_CLIPS = 32;
    /**
     * Namespace and path split by one colon, such as demo:wave_01; the namespace is 1 to 64
     * characters and the path 1 to 127, and slashes are allowed only in the path.
     */
    private static final Pattern CLIP_ID = Pattern.compile(
        "^[a-z0-9][a-z0-9._-]{0,63}:[a-z0-9][a-z0-9._/-]{0,126}$");
    private final Map<String, EmoteClipDescriptor> clips;

    private EmoteClipCatalog(Map<String, EmoteClipDescriptor> clips) {
        // Copying into a LinkedHashMap keeps binding order for clips().
        this.clips = Collections.unmodifiableMap(new LinkedHashMap<>(clips));
    }

    public static EmoteClipCatalog fromBbmodelRoot(Map<String, Object> root) throws EditorImportException {
        // Takes the sybevex object from the model root, then applies the same checks as
        // fromMetadata.
        return fromMetadata(object(Objects.requireNonNull(root, "root").get("sybevex"), "Sybevex metadata"));
    }

    public static EmoteClipCatalog fromMetadata(Map<String, Object> metadata) throws EditorImportException {
        final Map<String, Object> bindings = object(Objects.requireNonNull(metadata, "metadata").get(
            "animationBindings"), "emote animation bindings");
        if (bindings.size() > MAXIMUM_CLIPS) {
            throw new EditorImportException("Emote clip count exceeds " + MAXIMUM_CLIPS);
        }
        final Map<String, EmoteClipDescriptor> clips = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : bindings.entrySet()) {
            final Map<String, Object> binding = object(entry.getValue(), "animation binding");
            // 192 is only a length cap; the pattern below already limits IDs to 64 + 1 + 127 = 192
            // characters.
            final String id = text(binding.get("id"), "animation clip ID", 192);
            final int keyframes = integer(binding.get("keyframeCount"), "animation keyframe count");
            if (!CLIP_ID.matcher(id).matches() || keyframes < 0 || keyframes > 4096) {
                throw new EditorImportException("Animation clip ID or keyframe count is invalid");
            }
            // The binding's map key becomes the source UUID, checked as text of up to 64
            // characters.
            final EmoteClipDescriptor clip = new EmoteClipDescriptor(
                text(entry.getKey(), "animation source UUID", 64), id,
                text(binding.get("sourceName"), "animation source name", 128),
                EmoteClipDescriptor.Scope.parse(text(binding.get("scope"), "animation scope", 16)),
                actorIndex(binding), keyframes);
            // Only clips with keyframes are stored and checked for duplicates; two empty bindings
            // sharing an ID are both accepted and both dropped.
            if (keyframes > 0 && clips.putIfAbsent(id, clip) != null) {
                throw new EditorImportException("Duplicate animation clip ID: " + id);
            }
        }
        return new EmoteClipCatalog(clips);
    }

    public List<EmoteClipDescriptor> clips() {
        // Returns an immutable snapshot in binding order.
        return List.copyOf(new ArrayList<>(clips.values()));
    }

    public Optional<EmoteClipDescriptor> find(String clipId) {
        return Optional.ofNullable(clips.get(clipId));
    }

    public EmoteClipDescriptor require(String clipId) {
        // Unknown IDs throw the unchecked IllegalArgumentException, unlike the checked import
        // errors above.
        return find(clipId).orElseThrow(() -> new IllegalArgumentException(
            "Unknown authored emote clip: " + clipId));
    }

    private static int actorIndex(Map<String, Object> binding) throws EditorImportException {
        // Scene clips get index 0 and any actorIndex field is ignored; actor clips need 1 through
        // 4.
        if ("scene".equals(binding.get("scope"))) {
            return 0;
        }
        final int index = integer(binding.get("actorIndex"), "animation actor index");
        if (index < 1 || index > 4) {
            throw new EditorImportException("Animation actor index must be from one through four");
        }
        return index;
    }

    private static Map<String, Object> object(Object value, String label) throws EditorImportException {
        if (!(value instanceof Map<?, ?>)) {
            throw new EditorImportException(label + " must be an object");
        }
        return JsonAccess.object(value);
    }

    private static String text(Object value, String label, int maximum) throws EditorImportException {
        // Unlike the preview request's text check, surrounding whitespace is allowed here.
        if (!(value instanceof String text) || text.isBlank() || text.length() > maximum) {
            throw new EditorImportException(label + " is missing or outside its limit");
        }
        return text;
    }

    private static int integer(Object value, String label) throws EditorImportException {
        if (!(value instanceof Number number)) {
            throw new EditorImportException(label + " must be an integer");
        }
        try {
            // Arbitrary-precision values are checked exactly: BigDecimal 3.0 gives 3, while 3.5
            // throws.
            if (number instanceof BigDecimal decimal) {
                return decimal.intValueExact();
            }
            if (number instanceof BigInteger integer) {
                return integer.intValueExact();
            }
        } catch (ArithmeticException exception) {
            throw new EditorImportException(label + " must be an integer", exception);
        }
        // Other numbers must round-trip through int: 2.5 becomes 2 and fails, and the long
        // 5,000,000,000 wraps to a different int and fails.
        final int result = number.intValue();
        if (!Double.isFinite(number.doubleValue()) || number.doubleValue() != result) {
            throw new EditorImportException(label + " must be an integer");
        }
        return result;
    }
}
