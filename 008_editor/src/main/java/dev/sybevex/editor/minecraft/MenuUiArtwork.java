/*
 * Records GUI render states submitted while a screen draws, tags each with an owner id, and
 * replays them into offscreen targets. beginFrame resets the per-frame capture and remembers the
 * screen. Scope objects from screenPaint, element, scope and attribution switch recording or the
 * owner and restore the old values on close, calling flushNative both times. submitted and
 * captureMesh store states within item and byte budgets and set a sticky overflow flag once those
 * are exceeded. render groups captured paint by owner, packs the groups into one target and
 * returns fractional coordinates; titleBackground draws title-reference paint over a copied
 * backdrop. All state is static and unsynchronized, and atlasRenderer stops the replay from being
 * captured again.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.GuiElementRenderState;
import dev.sybevex.editor.minecraft.compat.GuiRenderState;
import dev.sybevex.editor.minecraft.compat.NativeFramebuffer;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeGuiMesh;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeTarget;
import dev.sybevex.editor.minecraft.compat.NativeTargets;
import dev.sybevex.editor.minecraft.compat.TextureSetup;
import dev.sybevex.ui.api.UiRect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1041;
import net.minecraft.class_1921;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4588;
import net.minecraft.class_8030;
import net.minecraft.class_8251;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

public final class MenuUiArtwork {
    /**
     * pack rejects node maps larger than this.
     */
    static final int MAXIMUM_LAYERS = 256;
    /**
     * Captured-state cap per frame; reaching it sets overflow, which makes render and
     * titleBackground throw until the next beginFrame.
     */
    static final int MAXIMUM_PAINT = 20_000;
    /**
     * Owner id given to paint recorded under titleReference(), looked up by titleReference(Object)
     * and titleBackground.
     */
    private static final String TITLE_REFERENCE = "$minecraft-title-reference";
    /**
     * Identity-based, so two equal but distinct states are both recorded and matched by reference
     * only.
     */
    private static final Set<Object> PAINT = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Object, String> OWNERS = new IdentityHashMap<>();
    /**
     * Bounds from the enclosing prepared() call, used by render when a state reports no bounds of
     * its own.
     */
    private static final Map<Object, class_8030> PREPARED_BOUNDS = new IdentityHashMap<>();
    private static final Scope NO_SCOPE = () -> {
    };
    private static String element;
    private static class_8030 preparedBounds;
    /**
     * Only paint for this exact screen object is recorded; null also turns flushNative and
     * captureBackdrop into no-ops.
     */
    private static class_437 frameScreen;
    private static boolean recording;
    private static boolean overflow;
    private static boolean atlasRenderer;
    private static final List<GuiElementRenderState> NATIVE_PAINT = new ArrayList<>();
    /**
     * Running mesh byte total, capped at 16 MiB by the checks in submitted and captureMesh, so the
     * int cannot overflow.
     */
    private static int nativeBytes;
    private static class_276 cleanBackground;
    private static class_276 atlasTarget;

    private MenuUiArtwork() {
    }

    public static void beginFrame(class_437 screen) {
        PAINT.clear();
        OWNERS.clear();
        PREPARED_BOUNDS.clear();
        preparedBounds = null;
        NATIVE_PAINT.clear();
        nativeBytes = 0;
        element = null;
        recording = false;
        overflow = false;
        frameScreen = screen;
        // method_1238 is called on last frame's backdrop before the reference is dropped, as
        // renderTarget does with a failed target.
        if (cleanBackground != null) cleanBackground.method_1238();
        cleanBackground = null;
    }

    public static Scope screenPaint(class_437 screen) {
        return scope(screen != null && screen == frameScreen);
    }

    public static Scope pause() {
        return scope(false);
    }

    public static Scope titleReference() {
        // Exact class match, so subclasses of class_442 get no title reference scope.
        return frameScreen != null && frameScreen.getClass() == class_442.class
                ? element(TITLE_REFERENCE) : NO_SCOPE;
    }

    static boolean titleReference(Object state) {
        return TITLE_REFERENCE.equals(OWNERS.get(state));
    }

    public static String currentOwner() {
        return recording ? element : null;
    }

    static boolean capturingPaint() {
        return recording && !renderingAtlas() && SybevexDevMode.enabled();
    }

    /**
     * Sets recording and owner together and restores both on close; prepared() uses this to replay
     * a state under the owner it was captured with.
     */
    static Scope attribution(boolean active, String owner) {
        flushNative();
        boolean previous = recording;
        String previousOwner = element;
        recording = active && !renderingAtlas();
        element = owner;
        return () -> {
            flushNative();
            recording = previous;
            element = previousOwner;
        };
    }

    public static Scope element(Identifier id) {
        // Outside recording, or with a null id, the shared no-op scope is returned, so callers can
        // use try-with-resources unconditionally.
        return recording && id != null ? element(id.toString()) : NO_SCOPE;
    }

    public static Scope element(String id) {
        if (!recording || id == null) return NO_SCOPE;
        flushNative();
        String previous = element;
        element = id;
        return () -> {
            flushNative();
            element = previous;
        };
    }

    /**
     * Each scope restores the value it saw, so nested scopes must close in reverse order of
     * opening.
     */
    static Scope scope(boolean active) {
        flushNative();
        boolean previous = recording;
        recording = active && !renderingAtlas();
        return () -> {
            flushNative();
            recording = previous;
        };
    }

    public static void submitted(Object state) {
        if (!recording || renderingAtlas() || !SybevexDevMode.enabled()) return;
        // Only NativeGuiMesh states carry bytes; others count only toward the item cap.
        long bytes = state instanceof NativeGuiMesh mesh ? mesh.byteSize() : 0L;
        // Written as bytes > limit - nativeBytes so the sum is never formed; with 16,000,000 used,
        // a mesh above 16,777,216 - 16,000,000 = 777,216 bytes sets overflow.
        if (PAINT.size() >= MAXIMUM_PAINT || bytes > 16L * 1024 * 1024 - nativeBytes) {
            overflow = true;
            return;
        }
        nativeBytes += (int) bytes;
        PAINT.add(state);
        // Only GuiElementRenderState entries are replayed by render and titleBackground; other
        // states are kept just for captured() and prepared().
        if (state instanceof GuiElementRenderState paint) NATIVE_PAINT.add(paint);
        if (element != null) OWNERS.put(state, element);
        if (preparedBounds != null) PREPARED_BOUNDS.put(state, preparedBounds);
    }

    static boolean captured(Object state) {
        return PAINT.contains(state);
    }

    public static <T> Consumer<T> prepared(Consumer<T> consumer) {
        // With nothing captured this frame the consumer is returned unwrapped.
        if (PAINT.isEmpty()) return consumer;
        return state -> {
            class_8030 previous = preparedBounds;
            preparedBounds = state instanceof GuiElementRenderState area ? area.bounds() : null;
            // Recording is on only for states that were captured, and the finally block restores
            // preparedBounds after the scope has already closed, even if the consumer throws.
            try (Scope ignored = attribution(PAINT.contains(state), OWNERS.get(state))) {
                consumer.accept(state);
            } finally {
                preparedBounds = previous;
            }
        };
    }

    public static boolean renderingAtlas() {
        return atlasRenderer;
    }

    private static void flushNative() {
        if (frameScreen != null && !renderingAtlas()) class_310.method_1551().method_22940().method_23000().method_22993();
    }

    public static void captureMesh(class_1921 type, class_9801 mesh) {
        if (!recording || renderingAtlas() || !SybevexDevMode.enabled()) return;
        long bytes = NativeGuiMesh.byteSize(mesh);
        // Checked before a NativeGuiMesh is built; submitted repeats the same limits.
        if (bytes > 16L * 1024 * 1024 - nativeBytes || PAINT.size() >= MAXIMUM_PAINT) {
            overflow = true;
            return;
        }
        submitted(new NativeGuiMesh(type, mesh));
    }

    public static void captureBackdrop() {
        // Captured at most once per frame, since an existing backdrop blocks a second copy.
        if (frameScreen == null || cleanBackground != null || renderingAtlas()) return;
        flushNative();
        class_310 game = class_310.method_1551();
        class_276 source = game.method_1522();
        cleanBackground = new NativeTarget("Sybevex clean scene", source.field_1482, source.field_1481, true);
        NativeTargets.copy(source, cleanBackground);
    }

    static class_276 cleanBackground() {
        return cleanBackground;
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    public record Layer(String id, UiRect bounds, UiRect sprite, double scale) {
    }

    public record Atlas(class_276 target, List<Layer> layers) {
    }

    static String owner(class_8030 paint, Map<String, UiRect> nodes) {
        // Paint with no bounds, or with a non-positive comp_1196() or comp_1197(), has no owner.
        if (paint == null || paint.comp_1196() <= 0 || paint.comp_1197() <= 0) return null;
        String chosen = null;
        double area = Double.POSITIVE_INFINITY;
        for (Map.Entry<String, UiRect> entry : nodes.entrySet()) {
            UiRect rect = entry.getValue();
            double candidate = rect.width() * rect.height();
            // A node owns the paint when it covers it after flooring its left and top and ceiling
            // its right and bottom; the smallest area wins, and on equal area a descendant key
            // wins, so "menu" and "menu/button" of the same size both resolve to "menu/button" in
            // either order.
            if (Math.floor(rect.x()) <= paint.method_49620() && Math.floor(rect.y()) <= paint.method_49618()
                    && Math.ceil(rect.x() + rect.width()) >= paint.method_49621()
                    && Math.ceil(rect.y() + rect.height()) >= paint.method_49619()
                    && (candidate < area || candidate == area && chosen != null
                    && entry.getKey().startsWith(chosen + "/"))) {
                chosen = entry.getKey();
                area = candidate;
            }
        }
        return chosen;
    }

    static List<Layer> pack(Map<String, UiRect> nodes, double width, double height) {
        if (nodes.size() > MAXIMUM_LAYERS || width <= 0 || height <= 0) throw new IllegalArgumentException("Artwork exceeds the layer budget");
        ArrayList<Map.Entry<String, UiRect>> ordered = new ArrayList<>(nodes.entrySet());
        // Tallest first, so each row height is set by its first sprite.
        ordered.sort((left, right) -> Double.compare(right.getValue().height(), left.getValue().height()));
        // Scales are tried from largest down; the first at which every node fits is used.
        for (double scale : new double[]{1, .75, .5, .375, .25, .125}) {
            List<Layer> result = new ArrayList<>();
            // One unit of margin from the edge and two between sprites and rows.
            double x = 1;
            double y = 1;
            double row = 0;
            for (Map.Entry<String, UiRect> entry : ordered) {
                UiRect rect = entry.getValue();
                double w = Math.max(1, Math.ceil(rect.width() * scale));
                double h = Math.max(1, Math.ceil(rect.height() * scale));
                // With width 100, a 60-wide sprite ends at x 63; a following 40-wide one would
                // need 63 + 40 + 1 = 104, so it wraps to x 1 below the row.
                if (x + w + 1 > width) {
                    x = 1;
                    y += row + 2;
                    row = 0;
                }
                // One sprite that cannot fit ends this scale early, and the size check below moves
                // on to the next scale.
                if (w + 2 > width || y + h + 1 > height) break;
                result.add(new Layer(entry.getKey(), rect, new UiRect(x, y, w, h), scale));
                x += w + 2;
                row = Math.max(row, h);
            }
            if (result.size() == nodes.size()) return result;
        }
        throw new IllegalArgumentException("Artwork does not fit the bounded atlas");
    }

    static Atlas render(class_310 minecraft, GuiRenderState source, Map<String, UiRect> bounds) {
        // Throws before any cleanup, so the captured frame stays in place until beginFrame.
        if (overflow) throw new IllegalArgumentException("Artwork exceeds the paint budget");
        Map<String, List<GuiElementRenderState>> paint = new LinkedHashMap<>();
        Consumer<GuiElementRenderState> collect = painted -> {
            if (!PAINT.contains(painted)) return;
            // States without their own bounds fall back to the bounds recorded by prepared().
            class_8030 paintBounds = painted.bounds() != null ? painted.bounds() : PREPARED_BOUNDS.get(painted);
            String id = OWNERS.get(painted);
            // Paint whose recorded owner is not among the requested nodes is dropped, not
            // reassigned by geometry.
            if (id != null && !bounds.containsKey(id)) return;
            if (id == null) id = owner(paintBounds, bounds);
            if (id != null) paint.computeIfAbsent(id, key -> new ArrayList<>()).add(painted);
        };
        NATIVE_PAINT.forEach(collect);
        // Only nodes that received paint are packed, in the order of the bounds map.
        Map<String, UiRect> visible = new LinkedHashMap<>();
        bounds.forEach((id, rect) -> {
            if (paint.containsKey(id)) visible.put(id, rect);
        });
        class_1041 window = minecraft.method_22683();
        // Packing space is method_4489() and method_4506() each divided by method_4495().
        double width = window.method_4489() / window.method_4495();
        double height = window.method_4506() / window.method_4495();
        List<Layer> layers = pack(visible, width, height);
        GuiRenderState state = new GuiRenderState();
        // Each element gets its own stratum after being wrapped so it draws into its layer's
        // sprite area.
        for (Layer layer : layers) for (GuiElementRenderState element : paint.get(layer.id())) {
            state.submitGuiElement(new TilePaint(element, layer));
            state.nextStratum();
        }
        class_276 target;
        try {
            target = renderTarget(minecraft, state, null);
        } finally {
            PAINT.clear();
            OWNERS.clear();
            PREPARED_BOUNDS.clear();
            preparedBounds = null;
            NATIVE_PAINT.clear();
            nativeBytes = 0;
            MenuUiArtwork.element = null;
            frameScreen = null;
            recording = false;
        }
        // Layers are returned in the order their owners first painted, with coordinates as
        // fractions of the space, so bounds x 50 in width 200 becomes 0.25.
        List<String> order = new ArrayList<>(paint.keySet());
        return new Atlas(target, layers.stream().sorted(Comparator.comparingInt(placed -> order.indexOf(placed.id()))).map(placed -> new Layer(placed.id(),
                new UiRect(placed.bounds().x() / width, placed.bounds().y() / height, placed.bounds().width() / width, placed.bounds().height() / height),
                new UiRect(placed.sprite().x() / width, placed.sprite().y() / height, placed.sprite().width() / width, placed.sprite().height() / height),
                placed.scale())).toList());
    }

    static class_276 titleBackground(class_310 minecraft, GuiRenderState source) {
        if (overflow) {
            throw new IllegalArgumentException("Title reference exceeds the paint budget");
        }
        class_1041 window = minecraft.method_22683();
        UiRect viewport = new UiRect(0, 0, window.method_4489() / window.method_4495(),
                window.method_4506() / window.method_4495());
        // Bounds and sprite are both the full viewport at scale 1, so TilePaint leaves positions
        // unchanged.
        Layer layer = new Layer(TITLE_REFERENCE, viewport, viewport, 1);
        GuiRenderState state = new GuiRenderState();
        Consumer<GuiElementRenderState> collect = paint -> {
            if (PAINT.contains(paint) && titleReference(paint)) {
                state.submitGuiElement(new TilePaint(paint, layer));
                state.nextStratum();
            }
        };
        NATIVE_PAINT.forEach(collect);
        // Unlike render, this leaves the captured frame in place.
        return renderTarget(minecraft, state, cleanBackground);
    }

    private static class_276 renderTarget(class_310 minecraft, GuiRenderState state, class_276 background) {
        class_1041 window = minecraft.method_22683();
        // Sized by method_4489() and method_4506() rather than the divided sizes used for packing.
        class_276 target = new NativeTarget("Sybevex UI capture", window.method_4489(), window.method_4506(), true);
        // Projection and vertex sorting are saved here and put back in the finally block.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        class_8251 projectionType = RenderSystem.getVertexSorting();
        NativeFramebuffer framebuffer = new NativeFramebuffer();
        class_276 previousTarget = NativeGui.output(target);
        try {
            RenderSystem.disableScissor();
            NativeTargets.clear(target);
            if (background != null) NativeTargets.copy(background, target);
            // Set during the replay so states submitted while drawing are not captured again.
            atlasRenderer = true;
            atlasTarget = target;
            state.render();
        } catch (RuntimeException failure) {
            // A failed target is released and the exception rethrown; on success the caller owns
            // the returned target.
            target.method_1238();
            throw failure;
        } finally {
            atlasRenderer = false;
            atlasTarget = null;
            NativeGui.output(previousTarget);
            RenderSystem.setProjectionMatrix(projection, projectionType);
            framebuffer.close();
        }
        return target;
    }

    record TilePaint(GuiElementRenderState source, Layer layer) implements GuiElementRenderState {
        @Override
        public NativePipeline pipeline() {
            return source.pipeline();
        }

        @Override
        public TextureSetup textureSetup() {
            return source.textureSetup();
        }

        @Override
        public class_8030 bounds() {
            // Without source bounds the whole sprite rectangle is used; otherwise the source
            // bounds are moved into the sprite and then combined with scissorArea() through
            // method_49701.
            class_8030 bounds = source.bounds() == null ? rectangle(layer.sprite()) : transform(source.bounds());
            return bounds.method_49701(scissorArea());
        }

        @Override
        public class_8030 scissorArea() {
            class_8030 tile = rectangle(layer.sprite());
            class_8030 clip = source.scissorArea() == null ? tile
                    : tile.method_49701(transform(source.scissorArea()));
            // A null result from method_49701 is replaced by class_8030.method_48248().
            return clip == null ? class_8030.method_48248() : clip;
        }

        private class_8030 transform(class_8030 rect) {
            double scale = layer.scale();
            // Maps a point as (value - bounds origin) * scale + sprite origin, flooring left and
            // top and ceiling right and bottom; with bounds x 100, scale 0.5 and sprite x 10, 121
            // maps to 20.5 and floors to 20, while 141 maps to 30.5 and ceils to 31.
            int left = (int) Math.floor((rect.method_49620() - layer.bounds().x()) * scale + layer.sprite().x());
            int top = (int) Math.floor((rect.method_49618() - layer.bounds().y()) * scale + layer.sprite().y());
            int right = (int) Math.ceil((rect.method_49621() - layer.bounds().x()) * scale + layer.sprite().x());
            int bottom = (int) Math.ceil((rect.method_49619() - layer.bounds().y()) * scale + layer.sprite().y());
            return new class_8030(left, top, right - left, bottom - top);
        }

        @Override
        public void buildVertices(class_4588 consumer) {
            this.source.buildVertices(new MovedVertices(consumer, this.layer));
        }
    }

    private static class_8030 rectangle(UiRect rect) {
        // Int casts truncate toward zero, so fractional sprite edges are cut off.
        return new class_8030((int) rect.x(), (int) rect.y(), (int) rect.width(), (int) rect.height());
    }

    private record MovedVertices(class_4588 output, Layer layer) implements class_4588 {
        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // Positions use the same mapping as transform without rounding; z passes through.
            this.output.method_22912((float) ((x - this.layer.bounds().x()) * this.layer.scale() + this.layer.sprite().x()),
                    (float) ((y - this.layer.bounds().y()) * this.layer.scale() + this.layer.sprite().y()), z);
            return this;
        }

        /**
         * The remaining calls forward unchanged and return this wrapper, so chained calls keep
         * passing through the position mapping.
         */
        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            this.output.method_1336(r, g, b, a);
            return this;
        }

        @Override
        public class_4588 method_39415(int color) {
            this.output.method_39415(color);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.output.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.output.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.output.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.output.method_22914(x, y, z);
            return this;
        }

    }
}
