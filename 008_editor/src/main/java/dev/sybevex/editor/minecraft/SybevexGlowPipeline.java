/*
 * Collects glow geometry submitted during a frame into the innermost open Scope. On flush it draws
 * that geometry into a Surface's mask, runs the post chain from shaders/post/cosmetic_glow.json on
 * the mask, and composites the result onto the destination. Scopes form a stack through their
 * parent links and the static current field: begin pushes, close pops, and submit and flush act
 * only on the top scope. Surfaces own the mask and chain and are tracked weakly. beginFrame closes
 * surfaces left unused for more than two frames. A resource reload closes all surfaces and bumps
 * shaderGeneration, so a surface that failed can try again.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.compat.NativeFramebuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1921;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_8030;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.slf4j.LoggerFactory;

public final class SybevexGlowPipeline {
    public static final class_2960 EFFECT =
            class_2960.method_60655("sybevex", "cosmetic_glow");
    public static final class_2960 MASK =
            class_2960.method_60655("sybevex", "glow_mask");
    /**
     * Per-scope cap: submissions past 4096 are dropped until a flush or close empties the list.
     */
    private static final int MAX_DRAWS = 4096;
    /**
     * Weak keys mean this set tracks surfaces without keeping them alive.
     */
    private static final Set<Surface> SURFACES =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Shared surface used by beginWorld, finishWorld and releaseWorld.
     */
    private static final Surface WORLD = new Surface();
    private static Scope current;
    private static long frameNumber;
    /**
     * Incremented on each reload; a surface whose failedGeneration matches it skips flushing.
     */
    private static long shaderGeneration;

    static {
        // On resource reload, drop all surfaces and allow failed shaders to be retried.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return EFFECT;
                    }

                    @Override
                    public void method_14491(class_3300 resourceManager) {
                        shaderGeneration++;
                        for (Surface surface : SURFACES) {
                            surface.close();
                        }
                    }
                });
    }

    private SybevexGlowPipeline() {
    }

    public static void beginFrame() {
        frameNumber++;
        for (Surface surface : SURFACES) {
            // Only surfaces holding a mask are checked: one last used at frame 10 is closed when
            // frameNumber reaches 13, since 13 - 10 > 2.
            if (surface.mask != null && frameNumber - surface.lastUsed > 2) {
                surface.close();
            }
        }
    }

    public static Scope beginWorld() {
        return begin(WORLD);
    }

    public static Scope begin(Surface surface) {
        // The new scope remembers the previous current, so closing it restores the outer scope.
        Scope scope = new Scope(surface, current);
        current = scope;
        return scope;
    }

    static void submit(class_4587 matrices,
                       class_2960 texture,
                       NativeGeometry geometry) {
        // Outside any scope, or once the cap is hit, submissions are ignored silently.
        if (current == null || current.draws.size() >= MAX_DRAWS) {
            return;
        }
        // The model-view matrix is captured on the first submission of a batch and used for every
        // draw at flush.
        if (current.draws.isEmpty()) {
            current.modelView.set(RenderSystem.getModelViewMatrix());
        }
        current.draws.add(new Draw(matrices.method_23760().method_56822(),
                SybevexGlowGpu.maskType(texture), geometry));
    }

    @FunctionalInterface
    public interface NativeGeometry {
        void render(class_4587.class_4665 pose, class_4588 consumer);
    }

    public static void finishWorld() {
        flush(class_310.method_1551().method_1522(), null);
    }

    public static void flush(class_276 destination, class_8030 clip) {
        // These returns come before the try, so the batch is kept; with a null destination its
        // draws survive until a later flush or close.
        if (current == null || current.draws.isEmpty() || destination == null) {
            return;
        }
        Scope scope = current;
        Surface surface = scope.surface;
        class_279 glow = null;
        try {
            // Returns inside the try, so the finally still throws away this batch while the
            // surface is disabled.
            if (surface.failedGeneration == shaderGeneration) {
                return;
            }
            int width = destination.field_1482;
            int height = destination.field_1481;
            // Rejects empty targets and any over 16,777,216 pixels: 4096x4096 is just allowed,
            // 4097x4096 is not; the long cast keeps the product from overflowing int.
            if (width < 1 || height < 1 || (long) width * height > 16_777_216L) {
                return;
            }
            // Registers the surface and rebuilds its mask on a size change; that change closes the
            // chain too, so it is rebuilt below.
            surface.resize(width, height);
            // The chain is built lazily against the current mask and sized to the target; loading
            // can throw IOException, which marks the surface failed.
            if (surface.chain == null) {
                class_310 client = class_310.method_1551();
                surface.chain = new class_279(client.method_1531(), client.method_1478(),
                        surface.mask,
                        class_2960.method_60655("sybevex", "shaders/post/cosmetic_glow.json"));
                surface.chain.method_1259(width, height);
            }
            glow = surface.chain;
            // Marks the surface as used this frame, so beginFrame keeps it.
            surface.lastUsed = frameNumber;

            Matrix4fStack modelView = RenderSystem.getModelViewStack();
            Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            class_8251 sorting = RenderSystem.getVertexSorting();
            modelView.pushMatrix();
            try (NativeFramebuffer ignored = new NativeFramebuffer()) {
                // Draws use the model-view saved at the first submit, not the one current at flush
                // time.
                modelView.set(scope.modelView);
                RenderSystem.applyModelViewMatrix();
                SybevexGlowGpu.drawMask(surface.mask, scope.draws, clip);
                // Scissor is off while the post chain runs on the mask; composite applies the clip
                // again afterwards.
                RenderSystem.disableScissor();
                glow.method_1258(0.0F);
                SybevexGlowGpu.composite(surface.mask, destination, clip);
            } finally {
                modelView.popMatrix();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(projection, sorting);
            }
        } catch (IOException | RuntimeException exception) {
            // Records the current generation, so later flushes on this surface return early until
            // failedGeneration or shaderGeneration changes.
            surface.failedGeneration = shaderGeneration;
            LoggerFactory.getLogger(SybevexGlowPipeline.class)
                    .warn("Sybevex glow disabled until shader reload", exception);
        } finally {
            // Past the initial check, the batch is always discarded, whether the flush succeeded,
            // was skipped or failed.
            scope.draws.clear();
        }
    }

    public static void releaseWorld() {
        WORLD.close();
    }

    record Draw(class_4587.class_4665 pose, class_1921 type,
                NativeGeometry geometry) {
    }

    public static final class Surface implements AutoCloseable {
        private class_276 mask;
        private class_279 chain;
        private long failedGeneration = -1L;
        private long lastUsed;

        private void resize(int width, int height) {
            // Adding again on each resize is harmless because the set ignores duplicates.
            SURFACES.add(this);
            if (mask != null
                    && (mask.field_1482 != width || mask.field_1481 != height)) {
                close();
            }
            if (mask == null) {
                mask = SybevexGlowGpu.createMask(width, height);
            }
        }

        @Override
        public void close() {
            if (chain != null) {
                chain.close();
            }
            chain = null;
            if (mask != null) {
                mask.method_1238();
            }
            mask = null;
            // Closing also clears the failure mark, so a closed surface retries the shader on its
            // next flush.
            failedGeneration = -1L;
        }

    }

    public static final class Scope implements AutoCloseable {
        private final Surface surface;
        private final Scope parent;
        /**
         * Pending draws for this scope, emptied by flush and by close.
         */
        private final List<Draw> draws = new ArrayList<Draw>();
        private final Matrix4f modelView = new Matrix4f();
        private boolean closed;

        private Scope(Surface surface, Scope parent) {
            this.surface = surface;
            this.parent = parent;
        }

        @Override
        public void close() {
            // Closing twice does nothing, so current is not popped a second time.
            if (closed) {
                return;
            }
            closed = true;
            draws.clear();
            current = parent;
        }
    }
}
