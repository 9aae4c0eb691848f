package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.NativeInput;
import dev.sybevex.editor.minecraft.WardrobeSounds;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.engine.PreviewLifecycleManager;
import dev.sybevex.ui.engine.UiFrame;
import dev.sybevex.ui.engine.UiLayoutEngine;
import dev.sybevex.ui.engine.UiLayoutEntry;
import dev.sybevex.ui.engine.UiRuntime;
import dev.sybevex.ui.engine.UiStateStore;

import java.util.Objects;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Owns one Pulse runtime and its Fabric graphics backend with an explicit lifecycle.
 *
 * <p>Screen adapters supply the {@link FabricUiBackend backend} they use for native
 * drawing, then call {@link #render(UiNode, UiRect, UiTheme, class_332, class_327)}
 * once each frame. Layout, scrolling, hit-testing and activation are delegated to
 * the runtime; the host keeps its own monotonic clock and plays hover and click
 * sounds.</p>
 *
 * <p>Calling {@link #open()}, or any render, starts the runtime and initializes its
 * monotonic clock. {@link #deactivate()} closes the runtime, clears the last frame and
 * releases backend resources; {@link #close()} deactivates and then shuts the backend
 * down for good. Ticks while the runtime is not active are ignored.</p>
 */
public final class FabricUiHost implements AutoCloseable {

    /** Default preview retention window in milliseconds. */
    public static final long DEFAULT_PREVIEW_RETENTION_MILLIS = 1500L;

    /** Default symmetric prefetch distance around the clipped preview surface. */
    public static final double DEFAULT_PREVIEW_PREFETCH_MARGIN = 96.0;

    private final FabricUiBackend backend;
    private final UiRuntime runtime;
    /**
     * Origin for monotonicMillis(), taken at construction, so host times start near zero.
     * Subtracting nanoTime values keeps differences correct across wraparound.
     */
    private final long monotonicOriginNanos = System.nanoTime();
    /**
     * -1 means there is no tick baseline yet, and tick() then treats the elapsed time as zero.
     */
    private long previousTickMillis = -1L;
    private UiFrame lastFrame;
    /**
     * Set only by close() and never cleared; after that, open() and every render throw
     * IllegalStateException.
     */
    private boolean shutdown;
    /**
     * Id of the activatable node under the cursor at the last render. Hover sounds are compared
     * against it.
     */
    private dev.sybevex.core.Identifier hoveredSoundId;

    /** Creates a host around an already configured backend. */
    public FabricUiHost(FabricUiBackend backend) {
        this(backend, DEFAULT_PREVIEW_PREFETCH_MARGIN, DEFAULT_PREVIEW_RETENTION_MILLIS);
    }

    /** Creates a host with explicit preview prefetch and retention policy. */
    public FabricUiHost(FabricUiBackend backend,
                        double previewPrefetchMargin,
                        long previewRetentionMillis) {
        // The same backend is handed to the runtime, so the host and runtime draw through one
        // shared instance.
        this.backend = Objects.requireNonNull(backend, "backend");
        this.runtime = new UiRuntime(
                new UiLayoutEngine(previewPrefetchMargin),
                new UiStateStore(),
                new PreviewLifecycleManager(previewRetentionMillis),
                backend
        );
    }

    /** Creates a host with a backend for the given client, image resolver, and preview delegate. */
    public static FabricUiHost create(class_310 minecraft,
                                      FabricUiImageResolver imageResolver,
                                      FabricUiPreviewDelegate previewDelegate) {
        return new FabricUiHost(new FabricUiBackend(minecraft, imageResolver, previewDelegate));
    }

    /** Starts or resumes the runtime. */
    public void open() {
        if (shutdown) {
            throw new IllegalStateException("A shut down Fabric UI host cannot be reopened");
        }
        // The clock baseline is reset only when the runtime actually starts. Rendering each frame
        // therefore never zeroes the time that tick() measures.
        if (!runtime.active()) {
            runtime.open();
            previousTickMillis = monotonicMillis();
        }
    }

    /**
     * Sets the backend frame and renders the Pulse layout.
     */
    public UiFrame render(UiNode root,
                          UiRect viewport,
                          UiTheme theme,
                          class_332 graphics,
                          class_327 font) {
        return render(root, viewport, theme, graphics, font, null);
    }

    /** Renders into a clipped, physically scaled wardrobe viewport. */
    public UiFrame render(UiNode root,
                          UiRect viewport,
                          UiTheme theme,
                          class_332 graphics,
                          class_327 font,
                          WardrobeUiScale.Viewport scaledViewport) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(viewport, "viewport");
        Objects.requireNonNull(theme, "theme");
        // Rendering opens the runtime implicitly, so callers need not call open() first.
        open();
        // Binding happens outside the try, so if bindFrame throws, unbindFrame is not called.
        backend.bindFrame(graphics, font);
        try {
            class_310 client = class_310.method_1551();
            // Without a scaled viewport, the full viewport is the window size from method_22683();
            // otherwise it is the scaled canvas size.
            UiRect fullViewport = scaledViewport == null ? new UiRect(0, 0,
                    client.method_22683().method_4486(),
                    client.method_22683().method_4502()) : new UiRect(0, 0,
                    scaledViewport.canvasWidth(), scaledViewport.canvasHeight());
            lastFrame = runtime.render(root, viewport, theme, monotonicMillis(),
                    MenuUiRuntime.layout(root.id()), fullViewport);
            MenuUiRuntime.capture(runtime.sourceFrame(), fullViewport);
            MenuUiRuntime.rememberFrame(lastFrame, scaledViewport);
            // The raw cursor position is multiplied by one window dimension and divided by
            // another. For example, 800 * 960 / 1920 gives 400.
            double virtualMouseX = client.field_1729.method_1603()
                    * client.method_22683().method_4486()
                    / client.method_22683().method_4480();
            double virtualMouseY = client.field_1729.method_1604()
                    * client.method_22683().method_4502()
                    / client.method_22683().method_4507();
            // When scaled, the cursor is mapped into canvas coordinates so it matches the layout
            // bounds in lastFrame.
            double canvasMouseX = scaledViewport == null ? virtualMouseX
                    : scaledViewport.canvasXCoordinate(virtualMouseX);
            double canvasMouseY = scaledViewport == null ? virtualMouseY
                    : scaledViewport.canvasYCoordinate(virtualMouseY);
            UiLayoutEntry hovered =
                    lastFrame.activatableAt(canvasMouseX, canvasMouseY);
            dev.sybevex.core.Identifier hoveredId = hovered == null ? null : hovered.node().id();
            // The hover sound plays only when the cursor enters a different activatable node, not
            // on every frame over the same one.
            if (hoveredId != null && !hoveredId.equals(hoveredSoundId)) {
                dev.sybevex.editor.minecraft.WardrobeSounds.hover(client);
            }
            // This is stored even when null, so leaving a node and coming back to it plays the
            // sound again.
            hoveredSoundId = hoveredId;
            return lastFrame;
        } finally {
            // Runs even when rendering throws, so the backend is never left bound to this frame's
            // graphics.
            backend.unbindFrame();
        }
    }

    /** Tells the backend whether the backdrop is already composed for this frame. */
    public void markBackdropPrecomposed(boolean precomposed) {
        backend.markBackdropPrecomposed(precomposed);
    }

    /** Activates the node under a left click and plays the click sound when one was hit. */
    public boolean mouseClicked(NativeInput.MouseButtonEvent event) {
        Objects.requireNonNull(event, "event");
        // Only button 0 can activate. Because of short-circuiting, other buttons return false
        // without consulting the runtime.
        boolean activated = event.button() == 0 && runtime.activateAt(event.x(), event.y());
        if (activated) {
            dev.sybevex.editor.minecraft.WardrobeSounds.click(class_310.method_1551());
        }
        return activated;
    }

    /** Forwards the dominant scroll axis, inverted, to the runtime. */
    public boolean mouseScrolled(double x,
                                 double y,
                                 double horizontalDelta,
                                 double verticalDelta) {
        // Ties go to the vertical axis, and the sign is flipped. For example, vertical 1.0 with
        // horizontal 0.5 gives -1.0.
        double delta = Math.abs(verticalDelta) >= Math.abs(horizontalDelta)
                ? -verticalDelta : -horizontalDelta;
        // A zero delta returns false without reaching the runtime.
        return delta != 0.0 && runtime.scrollAt(x, y, delta);
    }

    /** Scrolls a node to the given offset, optionally animated. */
    public boolean scrollTo(
            dev.sybevex.core.Identifier nodeId,
            double viewportOffset,
            boolean animated
    ) {
        return runtime.scrollTo(Objects.requireNonNull(nodeId, "nodeId"), viewportOffset, animated);
    }

    /** Keys are not consumed. */
    public boolean keyPressed(NativeInput.KeyEvent event) {
        // The event is still required to be non-null even though it is ignored.
        Objects.requireNonNull(event, "event");
        return false;
    }

    /** Key releases are not consumed. */
    public boolean keyReleased(NativeInput.KeyEvent event) {
        Objects.requireNonNull(event, "event");
        return false;
    }

    /** Characters are not consumed. */
    public boolean charTyped(NativeInput.CharacterEvent event) {
        Objects.requireNonNull(event, "event");
        return false;
    }

    /** Advances scroll animation using a host-owned monotonic clock, capping each step at 250 ms. */
    public boolean tick() {
        if (!runtime.active()) {
            return false;
        }
        long now = monotonicMillis();
        // A missing baseline or a backwards step counts as 0 ms. The 250 ms cap below means a 2000
        // ms stall advances animations by only 250 ms.
        long elapsed = previousTickMillis < 0L ? 0L
                : Math.max(0L, now - previousTickMillis);
        previousTickMillis = now;
        return runtime.advanceScrollAnimations(Math.min(250L, elapsed));
    }

    /** Returns {@code true} when the runtime is open. */
    public boolean active() {
        return runtime.active();
    }

    /** Returns the most recently rendered immutable frame. */
    public UiFrame lastFrame() {
        return lastFrame;
    }

    /** Measures one retained node from the most recently rendered immutable frame. */
    public UiRect bounds(dev.sybevex.core.Identifier nodeId) {
        Objects.requireNonNull(nodeId, "nodeId");
        // This is null before the first render and after deactivate().
        if (lastFrame == null) {
            return null;
        }
        // A linear scan that returns the first entry whose id matches.
        for (UiLayoutEntry entry : lastFrame.entries()) {
            if (nodeId.equals(entry.node().id())) {
                return entry.bounds();
            }
        }
        return null;
    }

    /** Returns the backend this host renders with. */
    FabricUiBackend backend() {
        return backend;
    }

    /**
     * Whole milliseconds, truncated. For example, 2,500,000 ns elapsed gives 2.
     */
    long monotonicMillis() {
        return Math.max(0L, (System.nanoTime() - monotonicOriginNanos) / 1_000_000L);
    }

    /** Closes the runtime and releases backend resources without shutting the backend down. */
    public void deactivate() {
        // The finally block clears per-session state and releases resources even if closing the
        // runtime throws.
        try {
            runtime.close();
        } finally {
            previousTickMillis = -1L;
            lastFrame = null;
            hoveredSoundId = null;
            backend.releaseResources();
        }
    }

    @Override
    public void close() {
        // Idempotent, so a second close does nothing.
        if (shutdown) {
            return;
        }
        try {
            deactivate();
        } finally {
            // Marked shut down even if deactivate() throws, so the host can never be reopened.
            shutdown = true;
            backend.shutdown();
        }
    }
}
