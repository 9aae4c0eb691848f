/*
 * Parses and holds the texture variants a package manifest declares. parse walks the manifest's
 * textureVariants array and checks each entry's id, display name, replacement map and preview
 * colours, then builds immutable records. An absent array yields the single default variant, which
 * has no replacements.
 */
package dev.sybevex.editor.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A texture variant as a package manifest names it: replacements map a base texture UUID of the
 * embedded model to a replacement texture UUID. The importer turns them into content hashes.
 */
public record TextureVariantMetadata(
        String id,
        String displayName,
        Map<String, String> replacements,
        List<Integer> previewColors
) {
    private static final int MAXIMUM_VARIANTS = 16;
    private static final int MAXIMUM_PREVIEW_COLORS = 4;
    /**
     * Ids are 1 to 32 characters of lowercase letters, digits, dot, underscore or hyphen, and must
     * start with a letter or digit. "gold_v2" matches, while "Gold" and "-gold" do not.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,31}");

    public TextureVariantMetadata {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        // Map.copyOf and List.copyOf make immutable copies and throw on a null collection or a
        // null element.
        replacements = Map.copyOf(replacements);
        previewColors = List.copyOf(previewColors);
    }

    public static TextureVariantMetadata defaultVariant() {
        return new TextureVariantMetadata("default", "Default", Map.of(), List.of());
    }

    /**
     * Reads the manifest's {@code textureVariants} array of {@code {id, displayName, replacements?,
     * previewColors?}}. An absent field means the default variant alone.
     */
    static List<TextureVariantMetadata> parse(Object json) throws EditorImportException {
        if (json == null) {
            return List.of(defaultVariant());
        }
        List<?> array = ClosedJson.array(json, "Package textureVariants");
        // An explicit empty array is rejected rather than read as the default, and at most 16
        // entries are allowed.
        if (array.isEmpty() || array.size() > MAXIMUM_VARIANTS) {
            throw new EditorImportException("Package textureVariants has an invalid entry count");
        }
        List<TextureVariantMetadata> output = new ArrayList<>(array.size());
        Set<String> ids = new LinkedHashSet<>();
        for (Object entry : array) {
            Map<String, Object> object = ClosedJson.object(entry, "Texture variant");
            String id = ClosedJson.string(object, "id", "Texture variant");
            // ids.add returns false for a repeat, so a second "default" fails here just as a
            // malformed id does.
            if (!ID.matcher(id).matches() || !ids.add(id)) {
                throw new EditorImportException("Texture variant ids must be unique lowercase tokens");
            }
            String displayName = ClosedJson.string(object, "displayName", "Texture variant");
            // A display name must contain some non-space text and be at most 64 chars.
            if (displayName.isBlank() || displayName.length() > 64) {
                throw new EditorImportException("Texture variant " + id + " needs a display name");
            }
            Map<String, String> replacements = new LinkedHashMap<>();
            Object rawReplacements = object.get("replacements");
            if (rawReplacements != null) {
                for (Map.Entry<String, Object> replacement
                        : ClosedJson.object(rawReplacements, "Texture variant replacements").entrySet()) {
                    // Only the value's type is checked here; keys and values are stored as given.
                    if (!(replacement.getValue() instanceof String target)) {
                        throw new EditorImportException("Texture variant " + id + " replacements must be UUIDs");
                    }
                    replacements.put(replacement.getKey(), target);
                }
            }
            List<Integer> colors = new ArrayList<>();
            Object rawColors = object.get("previewColors");
            if (rawColors != null) {
                List<?> values = ClosedJson.array(rawColors, "Texture variant previewColors");
                if (values.size() > MAXIMUM_PREVIEW_COLORS) {
                    throw new EditorImportException("Texture variant " + id + " has too many preview colors");
                }
                for (Object value : values) {
                    // A colour must be a whole number from 0 to 0xFFFFFF. 1.5 fails because its
                    // double and long values differ, 16777215 passes and 16777216 fails, so
                    // intValue below is lossless.
                    if (!(value instanceof Number number) || number.doubleValue() != number.longValue()
                            || number.longValue() < 0L || number.longValue() > 0xFFFFFFL) {
                        throw new EditorImportException("Texture variant preview colors must be RGB integers");
                    }
                    colors.add(number.intValue());
                }
            }
            output.add(new TextureVariantMetadata(id, displayName, replacements, colors));
        }
        // The list is copied so callers get an immutable result.
        return List.copyOf(output);
    }
}
