/*
 * Keeps the list of worn developer cosmetics in memory and in a JSON file of source paths and
 * texture-variant ids. load() re-imports each saved source with BbModelImporter and rebuilds its
 * catalogue entry. equip(), selectTextureVariant() and both unequip() forms build a new list from
 * the in-memory one and hand it to write(), which saves the file before replacing the list. Calls
 * synchronize on the store, and equippedCosmetics() returns the last loaded or written list, which
 * is empty until load() or a change.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The developer cosmetics equipped locally, kept as source path and texture variant in
 * config/sybevex/equipped_cosmetics.json under the game directory. Each saved cosmetic is imported
 * again on load; one that no longer imports is left out, and a damaged file reads as nothing
 * equipped.
 */
public final class LocalEquippedCosmeticStore {
    private final Path file;
    /**
     * Always an immutable copy, so the list handed out by equippedCosmetics() never changes under
     * the caller.
     */
    private List<EquippedCosmetic> equipped = List.of();

    public LocalEquippedCosmeticStore(Path gameDirectory) {
        this.file = Objects.requireNonNull(gameDirectory, "gameDirectory").toAbsolutePath().normalize()
                .resolve("config").resolve("sybevex").resolve("equipped_cosmetics.json");
    }

    /** Reads the file again and returns this store, whose equippedCosmetics() then hold the result. */
    public synchronized LocalEquippedCosmeticStore load() throws IOException {
        byte[] bytes = LocalStoreFiles.readIfPresent(file);
        List<EquippedCosmetic> loaded = new ArrayList<>();
        if (bytes != null) {
            try {
                var root = ClosedJson.object(LocalStoreFiles.readJson(bytes), "Equipped cosmetics");
                // A missing or non-array "equipped" value fails here, outside the per-cosmetic
                // catch, and clears everything.
                for (Object raw : ClosedJson.array(root.get("equipped"), "Equipped cosmetics")) {
                    // An element that is not an object also fails outside the inner catch, so one
                    // malformed element empties the whole list, while a well-formed entry that no
                    // longer imports drops only itself.
                    Map<String, Object> saved = ClosedJson.object(raw, "Equipped cosmetic");
                    try {
                        loaded.add(selection(Path.of(ClosedJson.string(saved, "source", "Equipped cosmetic")),
                                ClosedJson.string(saved, "textureVariant", "Equipped cosmetic")));
                    } catch (EditorImportException | RuntimeException unavailable) {
                        // A cosmetic that was removed or no longer imports is simply not worn.
                    }
                }
            } catch (EditorImportException | RuntimeException invalid) {
                // A damaged file yields nothing equipped but is not rewritten; it stays until the
                // next change saves.
                loaded.clear();
            }
        }
        equipped = List.copyOf(loaded);
        return this;
    }

    public synchronized List<EquippedCosmetic> equippedCosmetics() {
        return equipped;
    }

    /**
     * Imports and equips the entry with the variant. It replaces an equipped cosmetic of the same
     * source or the same project.
     */
    public synchronized EquippedCosmetic equip(LocalCosmeticCatalogue.Entry entry, String textureVariantId)
            throws IOException, EditorImportException {
        // Metadata is checked before the import so an invalid entry fails with its own diagnostic.
        if (!Objects.requireNonNull(entry, "entry").validMetadata()) {
            throw new EditorImportException(entry.diagnostic());
        }
        ImportedCosmetic imported = new BbModelImporter().importFile(entry.source());
        EquippedCosmetic selection = new EquippedCosmetic(entry, imported, requireVariant(imported, textureVariantId));
        List<EquippedCosmetic> updated = new ArrayList<>();
        for (EquippedCosmetic current : equipped) {
            // A blank project id never counts as the same project, so two cosmetics with blank ids
            // replace each other only when their sources match.
            boolean sameProject = !entry.metadata().projectId().isBlank()
                    && current.metadata().projectId().equals(entry.metadata().projectId());
            if (!current.source().equals(selection.source()) && !sameProject) {
                updated.add(current);
            }
        }
        // The new selection always goes last: equipping C over [A, B], where B shares C's project,
        // gives [A, C].
        updated.add(selection);
        write(updated);
        return selection;
    }

    public synchronized EquippedCosmetic selectTextureVariant(Path source, String textureVariantId)
            throws IOException, EditorImportException {
        // The path is normalized before comparing, so a relative path to a worn cosmetic still
        // matches.
        Path checked = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
        List<EquippedCosmetic> updated = new ArrayList<>(equipped);
        for (int index = 0; index < updated.size(); index++) {
            EquippedCosmetic current = updated.get(index);
            if (current.source().equals(checked)) {
                // Only the variant changes here; side, hideWith, placement and type are rebuilt
                // from the cosmetic's settings by the three-argument constructor.
                EquippedCosmetic selection = new EquippedCosmetic(current.entry(), current.imported(),
                        requireVariant(current.imported(), textureVariantId));
                updated.set(index, selection);
                write(updated);
                return selection;
            }
        }
        // Reached only when no worn cosmetic has this source, and nothing is written.
        throw new EditorImportException("That cosmetic is not equipped");
    }

    public synchronized void unequip(Path source) throws IOException {
        Path checked = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
        // Unequipping a source that is not worn still rewrites the file with the same list.
        write(equipped.stream().filter(current -> !current.source().equals(checked)).toList());
    }

    public synchronized void unequip() throws IOException {
        write(List.of());
    }

    private void write(List<EquippedCosmetic> updated) throws IOException {
        List<Object> encoded = new ArrayList<>();
        for (EquippedCosmetic cosmetic : updated) {
            encoded.add(ClosedJson.map("source", cosmetic.source().toString(),
                    "textureVariant", cosmetic.textureVariantId()));
        }
        LocalStoreFiles.writeJson(file, ClosedJson.map("equipped", encoded));
        // Memory is updated only after writeJson returns, so a failed write keeps the old list.
        equipped = List.copyOf(updated);
    }

    private static EquippedCosmetic selection(Path source, String textureVariantId) throws EditorImportException {
        ImportedCosmetic imported = new BbModelImporter().importFile(source);
        String fileName = source.getFileName().toString();
        // Rebuilds a catalogue entry from the saved path alone: the file name is the path's last
        // part, the format comes from that name, and the metadata comes from the fresh import.
        LocalCosmeticCatalogue.Entry entry = new LocalCosmeticCatalogue.Entry(source, fileName,
                CosmeticSourceFormat.fromFileName(fileName), imported.metadata(), "");
        return new EquippedCosmetic(entry, imported, requireVariant(imported, textureVariantId));
    }

    private static String requireVariant(ImportedCosmetic imported, String textureVariantId)
            throws EditorImportException {
        // The id must match a variant of the imported model exactly, including case; a null id
        // matches nothing and is rejected.
        boolean known = imported.textureVariants().stream().anyMatch(variant -> variant.id().equals(textureVariantId));
        if (!known) {
            throw new EditorImportException("Unknown texture variant: " + textureVariantId);
        }
        return textureVariantId;
    }

    /**
     * One worn cosmetic: its catalogue entry, the imported model, the chosen texture variant, and
     * how it is worn (side, armour it hides with, placement, cosmetic type).
     */
    public record EquippedCosmetic(
            LocalCosmeticCatalogue.Entry entry,
            ImportedCosmetic imported,
            String textureVariantId,
            CosmeticSettings.Side side,
            CosmeticSettings.HideWith hideWith,
            CosmeticSettings.Placement placement,
            String cosmeticType) {
        public EquippedCosmetic {
            Objects.requireNonNull(entry, "entry");
            Objects.requireNonNull(imported, "imported");
            Objects.requireNonNull(textureVariantId, "textureVariantId");
            Objects.requireNonNull(side, "side");
            Objects.requireNonNull(hideWith, "hideWith");
            Objects.requireNonNull(placement, "placement");
            Objects.requireNonNull(cosmeticType, "cosmeticType");
        }

        /**
         * Worn as the cosmetic's own settings say, unplaced. A cosmetic in a "capes" folder is a
         * cape; otherwise a back body slot makes it "back", and anything else is "accessory".
         */
        public EquippedCosmetic(LocalCosmeticCatalogue.Entry entry, ImportedCosmetic imported, String textureVariantId) {
            // For example, a source ".../capes/wings.bbmodel" gives "cape" whatever its body
            // slots, and ".../hats/bag.bbmodel" with body slot "sybevex:slot/back" gives "back";
            // the folder check is tried first.
            this(entry, imported, textureVariantId, imported.settings().resolve(null), imported.settings().hideWith(),
                    CosmeticSettings.Placement.IDENTITY,
                    entry.source().getParent() != null
                            && "capes".equals(String.valueOf(entry.source().getParent().getFileName()))
                            ? "cape"
                            : entry.metadata().bodySlots().contains("sybevex:slot/back") ? "back" : "accessory");
        }

        public Path source() {
            return entry.source();
        }

        public CosmeticMetadata metadata() {
            return entry.metadata();
        }

        public List<CosmeticAnimationOption> animationOptions() {
            return imported.animationOptions();
        }

        public ImportedTextureVariant textureVariant() {
            return imported.textureVariant(textureVariantId);
        }

        public boolean supportsPlayerModel(boolean wearerHasSlimArms) {
            return imported.supportsPlayerModel(wearerHasSlimArms);
        }
    }
}
