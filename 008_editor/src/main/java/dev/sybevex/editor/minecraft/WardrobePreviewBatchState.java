/*
 * Collects entity preview draws for one wardrobe panel into a bounded list and then lays them out
 * as a grid atlas of equal cells. Each subclass fixes the capacity and the column count. Callers
 * attach graphics, then add entries, using submitLast to paint the newest one. freeze then places
 * every entry, sizes the atlas and hands the batch to paint.finish once. After freeze, add refuses
 * new entries, and the atlas bounds run from the origin to the computed width and height.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.EntityRenderState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_8030;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public abstract class WardrobePreviewBatchState {
    /**
     * Padding on every side of each cell, so a cell is the largest entry size plus 8 in each
     * dimension.
     */
    private static final int TILE_GUTTER = 4;

    public static final class Catalogue extends WardrobePreviewBatchState {
        Catalogue(final class_8030 bounds) {
            super(bounds, 32, 4);
        }
    }

    public static final class Equipped extends WardrobePreviewBatchState {
        Equipped(final class_8030 bounds) {
            super(bounds, 8, 8);
        }
    }

    public static final class Emotes extends WardrobePreviewBatchState {
        Emotes(final class_8030 bounds) {
            super(bounds, 1, 1);
        }
    }

    public static final class SkinImport extends WardrobePreviewBatchState {
        SkinImport(final class_8030 bounds) {
            super(bounds, 1, 1);
        }
    }

    /**
     * Snapshots one preview draw, including the artwork owner and capture flag that are current
     * when it is constructed, since field initializers run at construction.
     */
    static final class Entry {
        private final EntityRenderState renderState;
        private final String artworkOwner = MenuUiArtwork.currentOwner();
        private final boolean artworkCapture = MenuUiArtwork.capturingPaint();
        private final float scale;
        private final Vector3f translation;
        private final Quaternionf rotation;
        private final Quaternionf overrideCameraAngle;
        private final class_8030 destination;
        private final class_8030 scissorArea;
        /**
         * These stay zero until freeze places the entry.
         */
        private int tileX;
        private int tileY;

        Entry(
            final EntityRenderState renderState,
            final float scale,
            final Vector3f translation,
            final Quaternionf rotation,
            final Quaternionf overrideCameraAngle,
            final class_8030 destination,
            final class_8030 scissorArea
        ) {
            this.renderState = renderState;
            this.scale = scale;
            this.translation = translation;
            this.rotation = rotation;
            this.overrideCameraAngle = overrideCameraAngle;
            this.destination = destination;
            this.scissorArea = scissorArea;
        }

        String artworkOwner() {
            return artworkOwner;
        }

        boolean artworkCapture() {
            return artworkCapture;
        }

        EntityRenderState renderState() {
            return renderState;
        }

        float scale() {
            return scale;
        }

        Vector3fc translation() {
            return translation;
        }

        Quaternionfc rotation() {
            return rotation;
        }

        Quaternionfc overrideCameraAngle() {
            return overrideCameraAngle;
        }

        class_8030 destination() {
            return destination;
        }

        class_8030 scissorArea() {
            return scissorArea;
        }

        int tileX() {
            return tileX;
        }

        int tileY() {
            return tileY;
        }

        void place(final int x, final int y) {
            tileX = x;
            tileY = y;
        }
    }

    private final class_8030 bounds;
    private final int maximumEntries;
    private final int columns;
    /**
     * Holds entries in add order, and that order decides each entry's grid slot.
     */
    private final List<Entry> entries = new ArrayList<>();
    private int atlasWidth = 1;
    private int atlasHeight = 1;
    private boolean registered;
    private boolean frozen;
    private NativeGuiBatch paint;

    /**
     * Must run before submitLast, and again before each new batch, because freeze discards the
     * paint object.
     */
    public void attach(final class_332 graphics) {
        paint = new NativeGuiBatch(graphics);
    }

    /**
     * Needs a prior attach and at least one added entry; otherwise paint is null or getLast
     * throws.
     */
    void submitLast() {
        paint.preview(entries.getLast());
    }

    WardrobePreviewBatchState(final class_8030 bounds, final int maximumEntries, final int columns) {
        this.bounds = bounds;
        this.maximumEntries = maximumEntries;
        this.columns = columns;
    }

    /**
     * Returns false without storing anything when the batch is frozen or full, when destination
     * has a non-positive value in either dimension freeze uses as width and height, or when
     * method_49701 with a given scissor area returns null.
     */
    boolean add(
        final EntityRenderState renderState,
        final float scale,
        final Vector3fc translation,
        final Quaternionfc rotation,
        final Quaternionfc overrideCameraAngle,
        final class_8030 destination,
        final class_8030 scissorArea
    ) {
        if (frozen || entries.size() >= maximumEntries) {
            return false;
        }
        if (destination.comp_1196() <= 0 || destination.comp_1197() <= 0) {
            return false;
        }
        if (scissorArea != null && destination.method_49701(scissorArea) == null) {
            return false;
        }
        // Translation and rotations are copied, so later changes to the caller's vectors do not
        // alter the queued entry.
        entries.add(new Entry(
            renderState,
            scale,
            new Vector3f(translation),
            new Quaternionf(rotation),
            overrideCameraAngle == null ? null : new Quaternionf(overrideCameraAngle),
            destination,
            scissorArea
        ));
        return true;
    }

    /**
     * One-shot flag: only the first call returns true.
     */
    boolean register() {
        if (registered) {
            return false;
        }
        registered = true;
        return true;
    }

    /**
     * Later calls return at once, so layout and finish happen at most once per batch.
     */
    void freeze() {
        if (frozen) {
            return;
        }
        frozen = true;
        // Every cell is sized to the largest entry; with no entries both maxima fall back to 1,
        // giving a single 9 by 9 cell.
        final int contentWidth = entries.stream()
            .mapToInt(entry -> entry.destination().comp_1196())
            .max()
            .orElse(1);
        final int contentHeight = entries.stream()
            .mapToInt(entry -> entry.destination().comp_1197())
            .max()
            .orElse(1);
        final int cellWidth = contentWidth + TILE_GUTTER * 2;
        final int cellHeight = contentHeight + TILE_GUTTER * 2;
        // Example: 5 entries, 4 columns, largest 20 by 30 gives cells of 28 by 38, 4 used columns
        // and 2 rows, so the atlas is 112 by 76 and entry 4 is placed at (4, 42).
        final int usedColumns = Math.max(1, Math.min(columns, entries.size()));
        final int usedRows = Math.max(1, (entries.size() + usedColumns - 1) / usedColumns);
        atlasWidth = usedColumns * cellWidth;
        atlasHeight = usedRows * cellHeight;
        for (int index = 0; index < entries.size(); index++) {
            entries.get(index).place(
                index % usedColumns * cellWidth + TILE_GUTTER,
                index / usedColumns * cellHeight + TILE_GUTTER
            );
        }
        // The finally block drops paint even when finish throws, and frozen is already set, so a
        // failed finish is never retried.
        if (paint != null) {
            try {
                paint.finish(this);
            } finally {
                paint = null;
            }
        }
    }

    List<Entry> entries() {
        return entries;
    }

    public int x0() {
        return 0;
    }

    public int x1() {
        return atlasWidth;
    }

    public int y0() {
        return 0;
    }

    public int y1() {
        return atlasHeight;
    }

    /**
     * Scale and scissor area are fixed for the atlas as a whole; each entry carries its own
     * values.
     */
    public float scale() {
        return 1.0F;
    }

    public class_8030 scissorArea() {
        return null;
    }

    public class_8030 bounds() {
        return bounds;
    }
}
