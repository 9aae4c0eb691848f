/*
 * Tracks the wardrobe's variant choice for each source file: one committed variant id per path,
 * plus at most one hovered preview. Paths are made absolute and normalized before every lookup, so
 * "skins/../cape.png" and "cape.png" share an entry. previewed shows the hover only when it names
 * that same file, and otherwise falls back to the committed id or the caller's default.
 */
package dev.sybevex.editor.minecraft;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

final class WardrobeVariantSelection {
    private final Map<Path, String> committed = new LinkedHashMap<>();
    private Hovered hovered;

    /**
     * The fallback is validated before the map lookup runs, so a null or blank fallback throws
     * even when a committed id exists.
     */
    String committed(Path source, String fallback) {
        return committed.getOrDefault(normalize(source), validId(fallback));
    }

    String previewed(Path source, String fallback) {
        Path normalized = normalize(source);
        return hovered != null && hovered.source().equals(normalized)
                ? hovered.variantId()
                : committed(normalized, fallback);
    }

    /**
     * Committing does not clear the hover, so previewed keeps showing the hovered id for that file
     * until clearHover is called.
     */
    void commit(Path source, String variantId) {
        committed.put(normalize(source), validId(variantId));
    }

    /**
     * Returns false when the same file and id are already hovered, by record equality, so callers
     * can skip a redundant refresh; a change returns true.
     */
    boolean hover(Path source, String variantId) {
        Hovered next = new Hovered(normalize(source), validId(variantId));
        if (next.equals(hovered)) {
            return false;
        }
        hovered = next;
        return true;
    }

    boolean clearHover() {
        if (hovered == null) {
            return false;
        }
        hovered = null;
        return true;
    }

    Optional<Hovered> hovered() {
        return Optional.ofNullable(hovered);
    }

    private static Path normalize(Path source) {
        return Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
    }

    private static String validId(String variantId) {
        String required = Objects.requireNonNull(variantId, "variantId");
        if (required.isBlank()) {
            throw new IllegalArgumentException("variantId must not be blank");
        }
        return required;
    }

    record Hovered(Path source, String variantId) {
    }
}
