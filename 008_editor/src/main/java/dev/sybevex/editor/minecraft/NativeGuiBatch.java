/*
 * Holds back GUI paints in a list while a batch is open and replays them later in the same order.
 * The constructor makes a batch the single static `active` one. The static `defer` and `boundary`
 * calls record into it only while `NativeGui.output()` is null; `preview` records atlas entries.
 * Each record keeps the shader color and artwork attribution from the moment it was recorded.
 * `finish` clears `active`, draws the atlas, and submits every record to the GUI render state;
 * `cancel` drops the records without drawing.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.compat.GuiElementRenderState;
import dev.sybevex.editor.minecraft.compat.GuiGraphicsAccessor;
import dev.sybevex.editor.minecraft.compat.GuiRenderState;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeGuiMesh;
import dev.sybevex.editor.minecraft.compat.TextureSetup;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;

public final class NativeGuiBatch {
    /**
     * Total mesh bytes allowed in one batch: 16 × 1024 × 1024 = 16,777,216.
     */
    private static final long MAXIMUM_BYTES = 16L * 1024 * 1024;
    /**
     * Caps the record count. `reserve` refuses once 20,000 records exist, so the 20,001st append
     * throws.
     */
    private static final int MAXIMUM_PAINT = 20_000;
    /**
     * The one open batch. The constructor throws while it is set, and `finish`/`cancel` clear it.
     */
    private static NativeGuiBatch active;
    /**
     * Marker records kept in the paint list: on replay, BLUR calls `NativeGui.blur()` and STRATUM
     * calls `NativeGui.clearDepth()`, at exactly their recorded position among the paints.
     */
    private enum Boundary { STRATUM, BLUR }
    /**
     * The color is snapshotted at record time, so replay restores each paint's own tint rather
     * than whatever color is current during `finish`.
     */
    private record Paint(Object value, boolean capture, String owner, float red, float green, float blue, float alpha) {
    }

    /**
     * Returns false when nothing is recorded, so the caller applies the boundary itself. A marker
     * costs no bytes but still counts toward the 20,000-record cap.
     */
    public static boolean boundary(boolean blur) {
        if (active == null || NativeGui.output() != null) {
            return false;
        }
        active.reserve(0);
        active.append(blur ? Boundary.BLUR : Boundary.STRATUM, false, null);
        return true;
    }

    private final class_332 graphics;
    private final List<Paint> paints = new ArrayList<>();
    private long bytes;

    NativeGuiBatch(class_332 graphics) {
        if (active != null) {
            throw new IllegalStateException("Native preview batches cannot be nested");
        }
        // `method_51452` is called before the batch registers itself as active.
        graphics.method_51452();
        this.graphics = graphics;
        active = this;
    }

    /**
     * Unlike deferred paints, an entry takes its capture flag and owner from the entry, not from
     * the `MenuUiArtwork` state current now.
     */
    void preview(WardrobePreviewBatchState.Entry entry) {
        graphics.method_51452();
        reserve(0);
        append(entry, entry.artworkCapture(), entry.artworkOwner());
    }

    /**
     * A true result means the paint was recorded and must not also be drawn by the caller. Only
     * `NativeGuiMesh` paints add their byte size to the budget.
     */
    public static boolean defer(GuiElementRenderState paint) {
        if (active == null || NativeGui.output() != null) {
            return false;
        }
        active.reserve(paint instanceof NativeGuiMesh mesh ? mesh.byteSize() : 0);
        active.append(paint);
        return true;
    }

    public static boolean defer(net.minecraft.class_1921 type, net.minecraft.class_9801 mesh) {
        if (active == null || NativeGui.output() != null) {
            return false;
        }
        // Once past the guard, the mesh is closed on every path, including when `reserve` throws.
        // When false is returned, the mesh is left to the caller.
        try {
            active.reserve(NativeGuiMesh.byteSize(mesh));
            active.append(new NativeGuiMesh(type, mesh));
            return true;
        } finally {
            mesh.close();
        }
    }

    private void append(GuiElementRenderState paint) {
        append(paint, MenuUiArtwork.capturingPaint(), MenuUiArtwork.currentOwner());
    }

    private void append(Object paint, boolean capture, String owner) {
        float[] color = RenderSystem.getShaderColor();
        paints.add(new Paint(paint, capture, owner, color[0], color[1], color[2], color[3]));
    }

    private void reserve(long size) {
        // Comparing `size` against the remaining budget avoids overflowing `bytes + size`. With
        // 16,000,000 bytes used, 777,216 remain, so a 800,000-byte mesh throws.
        if (paints.size() >= MAXIMUM_PAINT || size > MAXIMUM_BYTES - bytes) {
            throw new IllegalStateException("Native preview paint exceeds the frame budget");
        }
        bytes += size;
    }

    void finish(WardrobePreviewBatchState batch) {
        // Cloned so the later `setShaderColor` calls during replay cannot change the saved values.
        float[] previousColor = RenderSystem.getShaderColor().clone();
        try {
            graphics.method_51452();
            if (active != this) {
                throw new IllegalStateException("Native preview paint lost its frame scope");
            }
            // Cleared before replay, so any `defer` reached while submitting sees no active batch
            // and returns false instead of re-recording into this list.
            active = null;
            // The atlas is drawn once, and its texture is shared by every entry blit below.
            TextureSetup texture = WardrobePreviewBatchRenderers.drawAtlas(graphics, batch);
            GuiRenderState gui = ((GuiGraphicsAccessor) graphics).sybevex$renderState();
            for (Paint paint : paints) {
                if (paint.value() instanceof Boundary boundary) {
                    if (boundary == Boundary.BLUR) {
                        NativeGui.blur();
                    } else {
                        NativeGui.clearDepth();
                    }
                    continue;
                }
                // The attribution scope wraps only one paint, so each submission carries its own
                // recorded owner.
                try (MenuUiArtwork.Scope attribution =
                             MenuUiArtwork.attribution(paint.capture(), paint.owner())) {
                    RenderSystem.setShaderColor(paint.red(), paint.green(), paint.blue(), paint.alpha());
                    GuiElementRenderState element = paint.value() instanceof WardrobePreviewBatchState.Entry entry
                            ? WardrobePreviewBatchRenderers.blit(batch, entry, texture)
                            : (GuiElementRenderState) paint.value();
                    gui.submitGuiElement(element);
                }
            }
        } finally {
            // Whether replay succeeds or throws, the batch is reset and the shader color restored.
            // This includes the lost-scope case, for example `finish` after `cancel`.
            if (active == this) {
                active = null;
            }
            paints.clear();
            bytes = 0;
            RenderSystem.setShaderColor(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
        }
    }

    /**
     * Discards the recorded paints without drawing them. Does nothing when no batch is open.
     */
    public static void cancel() {
        if (active == null) {
            return;
        }
        active.paints.clear();
        active.bytes = 0;
        active = null;
    }
}
