/*
 * Draws a live player doll beside supported menu screens (the title screen and the pause screen
 * type class_433), and plays an emote on it from time to time. A static identity map links each
 * screen to one display; the screen calls attach, then extractAttached on every frame, and detach
 * when it goes away. Each extract call first unbinds the render state from the previous frame. It
 * then samples a fresh idle pose and binds it to the cosmetic and animation runtimes. It draws the
 * doll inside a padded scissor and adds particles, a fading label and optional local controls.
 * Mouse events turn the body by dragging. Outside a drag, the head smooths toward the cursor or
 * toward random idle glances, and every 50 seconds a 30% roll may start an emote from the equipped
 * wheel or from favorites.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.EmoteMirror;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders the player doll on the title screen and the pause menu. */
public final class TitleScreenPlayerDisplay implements AutoCloseable {
    /**
     * Keyed by screen identity rather than equals. Every read and write holds the class lock,
     * through synchronized static methods or synchronized blocks.
     */
    private static final Map<class_437, TitleScreenPlayerDisplay> ATTACHED = new IdentityHashMap<>();
    private static final System.Logger LOGGER = System.getLogger("Sybevex/TitleScreenPlayerDisplay");
    /**
     * Five seconds between repeated warning logs when extraction keeps failing.
     */
    private static final long FAILURE_LOG_INTERVAL_NANOS = 5_000_000_000L;
    /**
     * Idle cycle lengths are drawn uniformly from this value up to MAX_IDLE_CYCLE_NANOS inclusive,
     * so from 7 to 11 seconds.
     */
    private static final long MIN_IDLE_CYCLE_NANOS = 7_000_000_000L;
    private static final long MAX_IDLE_CYCLE_NANOS = 11_000_000_000L;
    /**
     * Fifty seconds between emote rolls; a failed roll also waits the full interval.
     */
    private static final long EMOTE_ROLL_INTERVAL_NANOS = 50_000_000_000L;
    private static final long MIN_EMOTE_PLAYBACK_MILLIS = 5_000L;
    private static final long EMOTE_LABEL_VISIBLE_MILLIS = 2_000L;
    private static final long EMOTE_LABEL_FADE_IN_MILLIS = 250L;
    private static final long EMOTE_LABEL_FADE_OUT_MILLIS = 400L;
    /**
     * Pixel height of the local "Play emote" button, also used to centre its caption vertically.
     */
    private static final int LOCAL_CONTROL_HEIGHT = 18;
    private static final float EMOTE_SOUND_VOLUME = 0.10F;
    /**
     * Vertical centre offset in doll units. It is passed to the entity preview and reused as the
     * particle origin offset so that particles line up with the model.
     */
    private static final float CENTER_Y = 0.90F;
    private static final float MAX_DOLL_SCALE = 1.5F;

    private final class_310 minecraft;
    private final boolean localControls;
    /**
     * Captured once per instance; the animation tick age counts from here and is not reset by
     * close.
     */
    private final long animationStartedNanos = System.nanoTime();
    /**
     * Created lazily on the first extraction and dropped by close, so a new account gets a fresh
     * sampler.
     */
    private VanillaPlayerPoseSampler poseSampler;
    /**
     * Account UUID the current sampler and emote state belong to; a different UUID triggers close
     * and a new roll schedule.
     */
    private UUID sampledAccount;
    /**
     * State bound to the preview and animation runtimes during the last extraction. releaseState
     * must unbind it before a new state is bound or the display is closed.
     */
    private PlayerRenderState boundState;
    /**
     * Zero at start; compared against System.nanoTime to throttle warnings.
     */
    private long lastFailureLogNanos;
    private boolean dragging;
    /**
     * INITIAL_BODY_ROTATION is static, so it is set during class initialisation, before any
     * instance runs this initialiser; draggedBody with zero drag yields yaw 0 and pitch 0.
     */
    private float bodyYawDegrees = INITIAL_BODY_ROTATION.yawDegrees();
    private float bodyPitchDegrees = INITIAL_BODY_ROTATION.pitchDegrees();
    private float headYawDegrees;
    private float headPitchDegrees;
    /**
     * Idle gaze state machine: idleActive is cleared while the cursor is tracked; idleGlancing
     * says whether the current phase is a glance or looking straight.
     */
    private boolean idleActive;
    private boolean idleGlancing;
    /**
     * Absolute nanoTime at which the current idle phase ends.
     */
    private long nextIdlePhaseNanos;
    private long idleGlanceDurationNanos;
    private Gaze idleGaze = Gaze.STRAIGHT;
    /**
     * Zero means no roll has been scheduled yet; the first sample or control draw schedules one 50
     * seconds out instead of rolling at once.
     */
    private long nextEmoteRollNanos;
    /**
     * The emote now playing, or null; its playbackId keys the menu emote sounds that must be
     * cleared when it is replaced or ends.
     */
    private TitleEmotePlayback emotePlayback;

    public TitleScreenPlayerDisplay(class_310 minecraft) {
        this(minecraft, false);
    }

    public TitleScreenPlayerDisplay(class_310 minecraft, boolean localControls) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        this.localControls = localControls;
    }

    /**
     * Replacing a different display closes the old one so its bound state and sounds are released;
     * attaching the same instance again leaves it open.
     */
    public static synchronized void attach(class_437 screen, TitleScreenPlayerDisplay display) {
        TitleScreenPlayerDisplay previous = ATTACHED.put(
                Objects.requireNonNull(screen, "screen"),
                Objects.requireNonNull(display, "display"));
        if (previous != null && previous != display) {
            previous.close();
        }
    }

    /**
     * The lookup holds the class lock, but rendering runs after the lock is released, so a slow
     * frame does not block attach or detach on other threads.
     */
    public static void extractAttached(
            class_437 screen, class_332 graphics, int mouseX, int mouseY, float partialTick) {
        TitleScreenPlayerDisplay display;
        synchronized (TitleScreenPlayerDisplay.class) {
            display = ATTACHED.get(screen);
        }
        if (display != null) {
            display.extract(screen, graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Removes whatever display is mapped to the screen and closes it; nothing happens when none is
     * attached.
     */
    public static void detach(class_437 screen) {
        TitleScreenPlayerDisplay display;
        synchronized (TitleScreenPlayerDisplay.class) {
            display = ATTACHED.remove(screen);
        }
        if (display != null) {
            display.close();
        }
    }

    /**
     * Removes the mapping only while it still points to this display, so a newer attachment
     * survives; the given display is closed in either case.
     */
    public static void detach(class_437 screen, TitleScreenPlayerDisplay display) {
        synchronized (TitleScreenPlayerDisplay.class) {
            ATTACHED.remove(screen, display);
        }
        display.close();
    }

    /**
     * Runs once per frame. The order is release, guard, sample, set head and body angles, bind,
     * emote, scissored render, then the unclipped label and controls; any runtime failure is
     * caught so the menu keeps drawing.
     */
    public void extract(
            class_437 screen, class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Releasing first limits each bound state to a single frame, even if this call returns
        // early or fails.
        releaseState();
        // Screens smaller than 360 by 120, unsupported screens and a disabled preference close the
        // display, which also stops any emote and its sounds.
        if (!supports(screen)
                || !appearanceEnabled(screen)
                || screen.field_22789 < 360
                || screen.field_22790 < 120) {
            close();
            return;
        }
        try {
            long nowNanos = System.nanoTime();
            UUID account = minecraft.method_1548().method_44717();
            // On an account change, close drops the sampler and emote. The zero roll time makes
            // the next emote sample schedule a fresh 50 second wait.
            if (!Objects.equals(sampledAccount, account)) {
                close();
                sampledAccount = account;
                nextEmoteRollNanos = 0L;
            }
            if (poseSampler == null) {
                poseSampler = new VanillaPlayerPoseSampler(minecraft);
            }

            // The idle preview is sampled, then walk and attack fields are zeroed so that only
            // idle motion driven by ageInTicks remains.
            PlayerRenderState state = poseSampler.samplePlayerSkinRenderState(
                    VanillaPlayerPreviewState.IDLE, 0.0F);
            state.ageInTicks = animationAge(animationStartedNanos, nowNanos);
            state.walkAnimationPos = 0.0F;
            state.walkAnimationSpeed = 0.0F;
            state.attackTime = 0.0F;
            // For example, a dragged body yaw of 30 degrees becomes a render body rotation of 150.
            state.bodyRot = bodyRotationForRender(bodyYawDegrees);

            Layout layout = authoredLayout(screen, mouseX, mouseY);
            // Cursor tracking needs an active window and a cursor within the screen; otherwise the
            // idle glance cycle drives the head.
            boolean trackMouse = shouldTrackMouse(
                    minecraft.method_1569(), screen.field_22789, screen.field_22790, mouseX, mouseY);
            // A drag does not continue while the window is inactive.
            if (!minecraft.method_1569()) {
                dragging = false;
            }
            Gaze target = trackMouse ? trackedGaze(layout) : idleGaze(nowNanos);
            // Clearing idleActive makes the next idle frame start a new cycle looking straight,
            // instead of resuming an old glance.
            if (trackMouse) {
                idleActive = false;
            }
            // The renderer contributes a 180-degree body base; screen-forward is zero body yaw.
            float limitedYaw = headYawForBody(bodyYawDegrees, target.yawDegrees());
            // Pitch is taken relative to the dragged body pitch. For example, target 30 with body
            // pitch -20 gives 50, which is clamped to 45.
            float limitedPitch = clamp(target.pitchDegrees() - bodyPitchDegrees, -45.0F, 45.0F);
            // Moves 18% of the remaining gap each frame. From 0 toward 40 the head reaches 7.2,
            // then 13.1, and so on, so the speed depends on the frame rate.
            headYawDegrees = approach(headYawDegrees, limitedYaw, 0.18F);
            headPitchDegrees = approach(headPitchDegrees, limitedPitch, 0.18F);
            state.yRot = headYawDegrees;
            state.xRot = headPitchDegrees;
            // Bind before the cape texture is applied. The doll state is only valid for this
            // extraction and is released again on the next extraction or on close.
            WardrobeActorCosmeticPreviewRuntime.bindDollState(state);
            boundState = state;
            PlayerCapeTextureRuntime.applyTo(state);
            // The emote pose is bound only while an emote plays; releaseState unbinds it through
            // PlayerAnimationRenderRegistry.unbind.
            EmoteActorPose emotePose = sampleTitleEmote(nowNanos);
            if (emotePose != null) {
                PlayerAnimationRenderRegistry.bindEmoteActor(state, emotePose);
            }
            // Sound observation runs every frame with the playback age so timed emote sounds fire
            // at volume 0.10.
            observeEmoteSounds(nowNanos);
            // Camera pitch comes from the dragged body pitch. The entity rotation is a half turn
            // about Z followed by that same pitch.
            Quaternionf cameraRotation = new Quaternionf()
                    .rotateX((float) Math.toRadians(bodyPitchDegrees));
            Quaternionf entityRotation = entityRotationForRender(cameraRotation);
            // The scissor is padded beyond the layout so that limbs and particles near the edge
            // are not cut off.
            Layout viewport = renderViewport(layout);
            NativeScissor.enable(graphics,
                    viewport.left(), viewport.top(), viewport.right(), viewport.bottom());
            try {
                NativeGuiEntityPreview.render(
                        graphics,
                        state,
                        layout.scale(),
                        new Vector3f(0.0F, CENTER_Y, 0.0F),
                        entityRotation,
                        cameraRotation,
                        viewport.left(),
                        viewport.top(),
                        viewport.right(),
                        viewport.bottom());
                extractEmoteParticles(graphics, layout, nowNanos);
            } finally {
                // Runs even when rendering throws, so the scissor set above does not leak into
                // later drawing.
                graphics.method_44380();
            }
            // The label and controls are drawn after the scissor ends, so they are not clipped to
            // the doll viewport.
            extractEmoteLabel(graphics, screen, layout, nowNanos);
            extractLocalEmoteControls(graphics, layout, nowNanos, mouseX, mouseY);
        } catch (RuntimeException failure) {
            // The state bound earlier in this frame is unbound before logging. At most one warning
            // per five seconds is written.
            releaseState();
            long now = System.nanoTime();
            if (now - lastFailureLogNanos >= FAILURE_LOG_INTERVAL_NANOS) {
                lastFailureLogNanos = now;
                LOGGER.log(System.Logger.Level.WARNING,
                        "The menu player display failed safely", failure);
            }
        }
    }

    /**
     * Only the left button (0) reacts, under the same screen and size guards as extract. A press
     * on the local play button forces an emote instead of starting a drag.
     */
    public void mouseClicked(class_437 screen, NativeInput.MouseButtonEvent event) {
        if (event.button() != 0
                || !supports(screen)
                || !appearanceEnabled(screen)
                || screen.field_22789 < 360
                || screen.field_22790 < 120) {
            return;
        }
        Layout layout = authoredLayout(screen, (int) event.x(), (int) event.y());
        // field_2000 of the font is used as the font height, as in the control layout.
        if (localControls && localControlLayout(layout, minecraft.field_1772.field_2000)
                .playContains(event.x(), event.y())) {
            dragging = false;
            forceTitleEmote(System.nanoTime());
            return;
        }
        // A drag starts only when the press lands inside the authored layout rectangle.
        dragging = layout.contains(event.x(), event.y());
    }

    /**
     * Each dragged pixel turns yaw by 1.5 degrees and pitch by 0.75 degrees through draggedBody;
     * drags that did not start on the doll are ignored.
     */
    public void mouseDragged(class_437 screen, NativeInput.MouseButtonEvent event,
                             double dragX, double dragY) {
        if (dragging && event.button() == 0 && supports(screen) && appearanceEnabled(screen)) {
            BodyRotation rotation = draggedBody(bodyYawDegrees, bodyPitchDegrees, dragX, dragY);
            bodyYawDegrees = rotation.yawDegrees();
            bodyPitchDegrees = rotation.pitchDegrees();
        }
    }

    public void mouseReleased(class_437 screen, NativeInput.MouseButtonEvent event) {
        if (event.button() == 0) {
            dragging = false;
        }
    }

    /** Returns true only for the vanilla title screen. */
    public static boolean replacesEssentialDisplay(class_437 screen) {
        return screen instanceof class_442;
    }

    /**
     * The pause screen type reads a separate preference key from every other screen.
     */
    public static boolean appearanceEnabled(class_437 screen) {
        return LocalClientSettingsRuntime.preferenceEnabled(
                screen instanceof class_433
                        ? "appearance.pause_menu_player_doll"
                        : "appearance.menu_player_doll");
    }

    /**
     * The pause screen qualifies only when its method_53558 returns true.
     */
    public static boolean supports(class_437 screen) {
        return screen instanceof class_442
                || screen instanceof class_433 pause && pause.method_53558();
    }

    /**
     * One tick is 50 ms, so 1 second after start gives 20.0 ticks; a time before the start gives
     * 0.
     */
    public static float animationAge(long startedNanos, long nowNanos) {
        return Math.max(0L, nowNanos - startedNanos) / 50_000_000.0F;
    }

    public static String page(class_437 screen) {
        return screen instanceof class_433 ? "pause-screen" : "home-screen";
    }

    public static Layout layout(int screenWidth, int screenHeight, int mouseX, int mouseY) {
        return layout(screenWidth, screenHeight, mouseX, mouseY, false);
    }

    /**
     * For example, an 854 by 480 screen with an anchor x 40, right 100, y 300 gives left 30, right
     * min(319, 110) = 110, bottom 296, top 126, scale min(80.95, 52) = 52, head at (70, 166.8). A
     * mouse at x 270 then yields yaw -36.
     */
    public static Layout layout(
            int screenWidth, int screenHeight, int mouseX, int mouseY, boolean pauseMenu) {
        if (screenWidth < 1 || screenHeight < 1) {
            throw new IllegalArgumentException("Title-screen dimensions must be positive");
        }
        UiRect wardrobe = SybevexEditorScreens.titlePlayerAnchorBounds(screenWidth, screenHeight);
        int left = Math.max(0, (int) wardrobe.x() - 10);
        // Keeping right at least one past left satisfies the Layout constructor even when the
        // anchor lies at the far right.
        int right = Math.max(left + 1,
                Math.min(screenWidth / 2 - 108, (int) wardrobe.right() + 10));
        // On the pause menu, the right edge also stays 26 pixels left of the value from
        // pauseSideRight.
        if (pauseMenu) {
            right = Math.max(left + 1,
                    Math.min(right, SybevexEditorScreens.pauseSideRight(screenWidth) - 26));
        }
        int bottom = Math.max(2, (int) wardrobe.y() - 4);
        int top = Math.max(0, bottom - Math.min(170, screenHeight / 2));
        float scale = Math.max(1.0F, Math.min((bottom - top) / 2.10F, (right - left) * 0.65F));
        int buttonCenterY = (top + bottom) / 2;
        float headX = (left + right) * 0.5F;
        float headY = buttonCenterY - scale * 0.85F;
        // Yaw turns toward the cursor at 0.18 degrees per pixel, capped at 45. Pitch uses 0.12
        // degrees per pixel, capped between -25 and 30.
        float yaw = clamp((headX - mouseX) * 0.18F, -45.0F, 45.0F);
        float pitch = clamp((mouseY - headY) * 0.12F, -25.0F, 30.0F);
        return new Layout(left, top, right, bottom, scale, yaw, pitch);
    }

    /**
     * Fits the natural layout into the authored "player-display" menu region, scaling the doll
     * by the smaller of the two axis ratios.
     */
    public static Layout authoredLayout(class_437 screen, int mouseX, int mouseY) {
        int width = screen.field_22789;
        int height = screen.field_22790;
        Layout natural = layout(width, height, mouseX, mouseY,
                screen instanceof class_433);
        UiRect bounds = MenuUiRuntime.region(page(screen), "player-display",
                new UiRect(natural.left(), natural.top(),
                        natural.right() - natural.left(), natural.bottom() - natural.top()),
                width, height);
        float scale = natural.scale()
                * (float) Math.min(
                        bounds.width() / (natural.right() - natural.left()),
                        bounds.height() / (natural.bottom() - natural.top()));
        // Width and height are rounded and kept at least 1 so the resulting Layout stays valid.
        int left = (int) Math.round(bounds.x());
        int top = (int) Math.round(bounds.y());
        return new Layout(left, top,
                left + Math.max(1, (int) Math.round(bounds.width())),
                top + Math.max(1, (int) Math.round(bounds.height())),
                scale, natural.yawDegrees(), natural.pitchDegrees());
    }

    /**
     * Returns an expanded scissor for the entity preview, padded on every side by the doll scale
     * (between 1 and 128 pixels).
     */
    public static Layout renderViewport(Layout layout) {
        // A scale of 52 pads 52 pixels on every side; a scale of 0.4 still pads 1, and a scale of
        // 300 pads 128.
        int padding = Math.max(1, Math.min(128, (int) Math.ceil(layout.scale())));
        return new Layout(
                layout.left() - padding,
                layout.top() - padding,
                layout.right() + padding,
                layout.bottom() + padding,
                layout.scale(),
                layout.yawDegrees(),
                layout.pitchDegrees());
    }

    /** The head follows the cursor only while the window is active and the cursor is on screen. */
    public static boolean shouldTrackMouse(
            boolean windowActive, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        return windowActive
                && mouseX >= 0
                && mouseX < screenWidth
                && mouseY >= 0
                && mouseY < screenHeight;
    }

    /**
     * Yaw wraps into [-180, 180) and pitch is clamped to ±20. For example, yaw 170 with a 20 pixel
     * drag becomes 200, which wraps to -160.
     */
    public static BodyRotation draggedBody(
            float yawDegrees, float pitchDegrees, double dragX, double dragY) {
        return new BodyRotation(
                wrapDegrees(yawDegrees + (float) dragX * 1.5F),
                clamp(pitchDegrees - (float) dragY * 0.75F, -20.0F, 20.0F));
    }

    /**
     * Screen yaw is turned into yaw relative to the body, then limited to ±90. For example, body
     * 30 and screen 40 give 70, while body 100 and screen 20 give 120, clamped to 90.
     */
    public static float headYawForBody(float bodyYawDegrees, float screenYawDegrees) {
        return clamp(wrapDegrees(screenYawDegrees + bodyYawDegrees), -90.0F, 90.0F);
    }

    /**
     * Converts Sybevex's body-axis rotation into vanilla entity-renderer space, which contributes
     * a 180-degree base.
     */
    public static float bodyRotationForRender(float bodyYawDegrees) {
        return 180.0F - bodyYawDegrees;
    }

    /** Turns the entity half a revolution around Z, then appends the camera pitch. */
    static Quaternionf entityRotationForRender(Quaternionf cameraRotation) {
        // A null camera rotation is rejected before the new quaternion is built; the input
        // quaternion is only read.
        Quaternionf checkedRotation = Objects.requireNonNull(cameraRotation, "cameraRotation");
        return new Quaternionf().rotateZ((float) Math.PI).mul(checkedRotation);
    }

    /**
     * Accepts rolls from 0 to 99; values 0 to 29 pass, which is 30 of the 100 outcomes.
     */
    public static boolean thirtyPercentEmoteRoll(int roll) {
        if (roll < 0 || roll >= 100) {
            throw new IllegalArgumentException("Title emote roll must be between 0 and 99");
        }
        return roll < 30;
    }

    /** Prefers the equipped wheel and falls back to favorites only when it is empty. */
    public static <T> List<T> preferredEmotePool(List<T> equippedWheel, List<T> favorites) {
        // List.copyOf returns unmodifiable copies and rejects null elements, so later changes to
        // the caller's lists do not affect the result.
        List<T> wheel = List.copyOf(Objects.requireNonNull(equippedWheel, "equippedWheel"));
        List<T> favorite = List.copyOf(Objects.requireNonNull(favorites, "favorites"));
        return wheel.isEmpty() ? favorite : wheel;
    }

    /**
     * Splits a cycle 4:1 into a straight phase and a glance phase. For example, 10 s gives 8 s
     * straight and 2 s glancing, and the minimum of 5 ns gives 4 and 1, which keeps both phases
     * positive.
     */
    public static IdleCycle idleCycle(long durationNanos) {
        if (durationNanos < 5L) {
            throw new IllegalArgumentException("Idle gaze cycle must be at least five nanoseconds");
        }
        long straight = durationNanos * 4L / 5L;
        return new IdleCycle(straight, durationNanos - straight);
    }

    /** Keeps a five-second playback floor while allowing longer source clips. */
    public static long titleEmotePlaybackMillis(long durationMillis) {
        if (durationMillis < 1L) {
            throw new IllegalArgumentException("Title emote duration must be positive");
        }
        return Math.max(MIN_EMOTE_PLAYBACK_MILLIS, durationMillis);
    }

    /**
     * Wraps the timeline only for a looping clip shorter than the playback floor; other clips
     * remain clamped to their end.
     */
    public static long titleEmoteTimelineMillis(
            long elapsedMillis, long durationMillis, boolean loop) {
        if (elapsedMillis < 0L || durationMillis < 1L) {
            throw new IllegalArgumentException("Title emote timing must be non-negative");
        }
        if (!loop || titleEmotePlaybackMillis(durationMillis) <= durationMillis) {
            return Math.min(elapsedMillis, durationMillis);
        }
        return elapsedMillis % durationMillis;
    }

    /** Eases the transient label in, holds it briefly, then fades it completely. */
    public static double titleEmoteLabelOpacity(long elapsedMillis) {
        if (elapsedMillis < 0L) {
            throw new IllegalArgumentException("Title emote label time must be non-negative");
        }
        if (elapsedMillis < EMOTE_LABEL_FADE_IN_MILLIS) {
            return elapsedMillis / (double) EMOTE_LABEL_FADE_IN_MILLIS;
        }
        if (elapsedMillis <= EMOTE_LABEL_VISIBLE_MILLIS) {
            return 1.0D;
        }
        long fadeOutElapsed = elapsedMillis - EMOTE_LABEL_VISIBLE_MILLIS;
        if (fadeOutElapsed >= EMOTE_LABEL_FADE_OUT_MILLIS) {
            return 0.0D;
        }
        return 1.0D - fadeOutElapsed / (double) EMOTE_LABEL_FADE_OUT_MILLIS;
    }

    /** Milliseconds until the next roll, never negative. */
    public static long emoteRollCountdownMillis(long nowNanos, long nextRollNanos) {
        // Integer division rounds down, so 1.9 ms left shows as 1.
        return Math.max(0L, nextRollNanos - nowNanos) / 1_000_000L;
    }

    /** One tenth of the maximum event volume. */
    public static float emoteSoundVolume() {
        return EMOTE_SOUND_VOLUME;
    }

    /** Places the label below the doll while keeping it on screen. */
    public static int emoteLabelY(Layout layout, int fontHeight, int screenHeight) {
        if (fontHeight < 1 || screenHeight < 1) {
            throw new IllegalArgumentException("Title emote label bounds must be positive");
        }
        int dollBottom = Math.round(
                layout.top() + (layout.bottom() - layout.top()) * 0.5F + layout.scale());
        return Math.min(dollBottom + 4, Math.max(0, screenHeight - fontHeight - 4));
    }

    /**
     * The timing text occupies the first line, 5 pixels in from the layout corner. The 68 pixel
     * wide play button starts fontHeight + 4 below that and is LOCAL_CONTROL_HEIGHT tall.
     */
    public static LocalControlLayout localControlLayout(Layout layout, int fontHeight) {
        int left = layout.left() + 5;
        int top = layout.top() + 5;
        return new LocalControlLayout(left, top, left + 68,
                top + fontHeight + 4, LOCAL_CONTROL_HEIGHT);
    }

    private static Gaze trackedGaze(Layout layout) {
        return new Gaze(layout.yawDegrees(), layout.pitchDegrees());
    }

    /**
     * Starts a cycle when idle was inactive, then alternates a straight phase and one random
     * glance; each glance ending begins a new cycle with a freshly drawn length.
     */
    private Gaze idleGaze(long nowNanos) {
        if (!idleActive) {
            beginIdleCycle(nowNanos);
        }
        if (nowNanos >= nextIdlePhaseNanos) {
            if (idleGlancing) {
                beginIdleCycle(nowNanos);
            } else {
                idleGlancing = true;
                idleGaze = randomGlance();
                nextIdlePhaseNanos = nowNanos + idleGlanceDurationNanos;
            }
        }
        return idleGaze;
    }

    /**
     * Draws a length between 7 and 11 seconds and starts with the straight 80% of it; the glance
     * duration is stored for when that phase ends.
     */
    private void beginIdleCycle(long nowNanos) {
        long duration = ThreadLocalRandom.current()
                .nextLong(MIN_IDLE_CYCLE_NANOS, MAX_IDLE_CYCLE_NANOS + 1L);
        IdleCycle cycle = idleCycle(duration);
        idleActive = true;
        idleGlancing = false;
        idleGaze = Gaze.STRAIGHT;
        idleGlanceDurationNanos = cycle.glanceNanos();
        nextIdlePhaseNanos = nowNanos + cycle.straightNanos();
    }

    /**
     * Glance yaw is 12 to 35 degrees to either side; pitch ranges from -12 to 18 degrees.
     */
    private static Gaze randomGlance() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float magnitude = random.nextFloat(12.0F, 35.0F);
        float yaw = random.nextBoolean() ? magnitude : -magnitude;
        return new Gaze(yaw, random.nextFloat(-12.0F, 18.0F));
    }

    /**
     * An unfinished playback keeps being sampled. A finished one has its sounds cleared before a
     * new roll is considered. The roll is rescheduled before the 30% check, so a miss or an empty
     * pool still waits 50 seconds.
     */
    private EmoteActorPose sampleTitleEmote(long nowNanos) {
        TitleEmotePlayback current = emotePlayback;
        if (current != null) {
            if (nowNanos <= current.finishedNanos()) {
                return current.sample(nowNanos);
            }
            CosmeticEffectRuntime.clearMenuEmoteSounds(current.playbackId());
            emotePlayback = null;
        }
        if (nextEmoteRollNanos == 0L) {
            scheduleNextEmoteRoll(nowNanos);
            return null;
        }
        if (nowNanos < nextEmoteRollNanos) {
            return null;
        }
        scheduleNextEmoteRoll(nowNanos);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (!thirtyPercentEmoteRoll(random.nextInt(100))) {
            return null;
        }
        List<ImportedEmote> candidates = titleEmoteCandidates();
        if (candidates.isEmpty()) {
            return null;
        }
        ImportedEmote selected = candidates.get(random.nextInt(candidates.size()));
        boolean mirrored = titleEmoteMirrored(selected);
        // Starting playback at this frame's time means the first sample is at timeline 0.
        emotePlayback = new TitleEmotePlayback(selected, nowNanos, mirrored);
        return emotePlayback.sample(nowNanos);
    }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing when nowNanos is within 50 seconds of the
     * maximum.
     */
    private void scheduleNextEmoteRoll(long nowNanos) {
        long delay = EMOTE_ROLL_INTERVAL_NANOS;
        nextEmoteRollNanos = nowNanos > Long.MAX_VALUE - delay
                ? Long.MAX_VALUE : nowNanos + delay;
    }

    /**
     * With no candidates nothing changes. Otherwise the current emote's sounds are cleared, a
     * random candidate replaces it, and the roll timer restarts so an automatic roll does not
     * follow right after.
     */
    private boolean forceTitleEmote(long nowNanos) {
        List<ImportedEmote> candidates = titleEmoteCandidates();
        if (candidates.isEmpty()) {
            return false;
        }
        if (emotePlayback != null) {
            CosmeticEffectRuntime.clearMenuEmoteSounds(emotePlayback.playbackId());
        }
        ImportedEmote selected = candidates.get(
                ThreadLocalRandom.current().nextInt(candidates.size()));
        emotePlayback = new TitleEmotePlayback(selected, nowNanos, titleEmoteMirrored(selected));
        scheduleNextEmoteRoll(nowNanos);
        return true;
    }

    private void observeEmoteSounds(long nowNanos) {
        TitleEmotePlayback playback = emotePlayback;
        if (playback == null) {
            return;
        }
        // The age in milliseconds drives both the timeline position and the elapsed time passed to
        // the sound runtime.
        long ageMillis = Math.max(0L, nowNanos - playback.startedNanos()) / 1_000_000L;
        long timelineMillis = titleEmoteTimelineMillis(
                ageMillis, playback.emote().durationMillis(), playback.emote().loop());
        CosmeticEffectRuntime.observeMenuEmoteSounds(playback.emote(), playback.playbackId(),
                timelineMillis, ageMillis, EMOTE_SOUND_VOLUME);
    }

    /**
     * Scheduling here makes the countdown show a real value even before the first emote sample has
     * run.
     */
    private void extractLocalEmoteControls(
            class_332 graphics, Layout layout, long nowNanos, int mouseX, int mouseY) {
        if (!localControls) {
            return;
        }
        if (nextEmoteRollNanos == 0L) {
            scheduleNextEmoteRoll(nowNanos);
        }
        LocalControlLayout controls = localControlLayout(
                layout, minecraft.field_1772.field_2000);
        TitleEmotePlayback playback = emotePlayback;
        // Shows either the seconds until the next roll or the elapsed time over the floored
        // playback length, always with a dot decimal because of Locale.ROOT.
        String timing = playback == null
                ? String.format(java.util.Locale.ROOT, "next roll %.1fs",
                        emoteRollCountdownMillis(nowNanos, nextEmoteRollNanos) / 1_000.0D)
                : String.format(java.util.Locale.ROOT, "playing %.1f / %.1fs",
                        Math.max(0L, nowNanos - playback.startedNanos()) / 1_000_000_000.0D,
                        titleEmotePlaybackMillis(playback.emote().durationMillis()) / 1_000.0D);
        // Timing text comes first, then the button rectangle, which is brighter while hovered,
        // then its caption centred horizontally and vertically within the button.
        graphics.method_25303(minecraft.field_1772, timing,
                controls.left(), controls.top(), 0xFFB8C0CC);
        boolean hovered = controls.playContains(mouseX, mouseY);
        graphics.method_25294(controls.left(), controls.buttonTop(),
                controls.right(), controls.buttonBottom(),
                hovered ? 0xCC5262A8 : 0xB8323A58);
        graphics.method_25300(minecraft.field_1772, "Play emote",
                (controls.left() + controls.right()) / 2,
                controls.buttonTop() + (LOCAL_CONTROL_HEIGHT - minecraft.field_1772.field_2000) / 2,
                0xFFFFFFFF);
    }

    private void extractEmoteLabel(class_332 graphics, class_437 screen, Layout layout, long nowNanos) {
        // The label fades in and out over the first 2.4 seconds of each playback; after that this
        // method draws nothing.
        TitleEmotePlayback playback = emotePlayback;
        if (playback == null) {
            return;
        }
        long elapsedMillis = Math.max(0L, nowNanos - playback.startedNanos()) / 1_000_000L;
        double opacity = titleEmoteLabelOpacity(elapsedMillis);
        if (opacity <= 0.0D) {
            return;
        }
        String label = "playing " + playback.emote().displayName();
        // The label is limited to the layout width minus 8 pixels, with a minimum of 1.
        int maximumWidth = Math.max(1, layout.right() - layout.left() - 8);
        label = minecraft.field_1772.method_27523(label, maximumWidth);
        int y = emoteLabelY(layout, minecraft.field_1772.field_2000, screen.field_22790);
        // Opacity goes into the top byte of the colour. For example, 0.5 rounds to 128 and gives
        // 0x80E6EDF3.
        int alpha = (int) Math.round(255.0D * opacity);
        graphics.method_25300(minecraft.field_1772, label,
                (layout.left() + layout.right()) / 2, y, (alpha << 24) | 0xE6EDF3);
    }

    /**
     * Particles follow the same clamped or wrapped timeline as the pose. They are drawn while the
     * doll scissor is still active.
     */
    private void extractEmoteParticles(class_332 graphics, Layout layout, long nowNanos) {
        TitleEmotePlayback playback = emotePlayback;
        if (playback == null) {
            return;
        }
        long elapsedMillis = Math.max(0L, nowNanos - playback.startedNanos()) / 1_000_000L;
        long timelineMillis = titleEmoteTimelineMillis(
                elapsedMillis, playback.emote().durationMillis(), playback.emote().loop());
        java.util.List<CosmeticEffectRuntime.WardrobeParticleFrame> particles =
                CosmeticEffectRuntime.sampleWardrobeParticles(
                        playback.emote(), timelineMillis, playback.mirrored());
        // The body yaw rotates each particle about the vertical axis, so particles turn with a
        // dragged doll. Doll y points up, so it is subtracted from the screen origin.
        double radians = Math.toRadians(bodyYawDegrees);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double originX = (layout.left() + layout.right()) * 0.5D;
        double originY = (layout.top() + layout.bottom()) * 0.5D + CENTER_Y * layout.scale();
        for (CosmeticEffectRuntime.WardrobeParticleFrame particle : particles) {
            Vector3 position = particle.position();
            double screenX = position.x() * cosine + position.z() * sine;
            // Particle size is scaled by the doll scale and kept between 2 pixels and half the
            // layout width.
            int size = clamp((int) Math.round(particle.size() * layout.scale()), 2,
                    Math.max(2, (layout.right() - layout.left()) / 2));
            int x = (int) Math.round(originX + screenX * layout.scale() - size / 2.0D);
            int y = (int) Math.round(originY - position.y() * layout.scale() - size / 2.0D);
            int color = WardrobeQuickMenuScreen.particleColor(particle.rgba());
            // Particles whose colour has zero alpha are skipped; the rest are drawn as a filled
            // square or, when they carry an appearance, as a textured blit.
            if (color >>> 24 == 0) {
                continue;
            }
            if (particle.appearance() == null) {
                graphics.method_25294(x, y, x + size, y + size, color);
            } else {
                SybevexParticleTextureRuntime.GuiBinding texture = SybevexParticleTextureRuntime
                        .guiBinding(particle.appearance(), particle.ordinal());
                NativeBlit.blit(graphics, NativePipeline.GUI_TEXTURED, texture.texture(),
                        x, y, texture.u(), texture.v(), size, size, texture.width(), texture.height(),
                        texture.textureWidth(), texture.textureHeight(), color);
            }
        }
    }

    /**
     * The wheel list collects only slots with an assignment, in slot order. Favorites must be both
     * owned and listed by id. preferredEmotePool uses favorites only when the wheel is empty.
     */
    private static List<ImportedEmote> titleEmoteCandidates() {
        LocalEmoteWheelRuntime wheelRuntime = LocalEmoteWheelRuntime.instance();
        wheelRuntime.ensureLoaded();
        List<ImportedEmote> wheel = wheelRuntime.snapshot()
                .map(snapshot -> snapshot.slots().stream()
                        .flatMap(slot -> slot.assignment().stream())
                        .map(LocalEmoteWheelStore.Assignment::emote)
                        .toList())
                .orElseGet(List::of);
        Set<String> favoriteIds = LocalWardrobeFavoritesRuntime.instance().favorites();
        List<ImportedEmote> favorites = new ArrayList<>();
        for (SybevexWardrobeRuntime.EmoteItem item
                : SybevexWardrobeRuntime.snapshot().emotes()) {
            if (item.owned() && favoriteIds.contains(item.cosmeticId())) {
                favorites.add(item.packageData().emote());
            }
        }
        return preferredEmotePool(wheel, favorites);
    }

    /**
     * The wardrobe item is matched by normalised absolute source path and animation name; the
     * first match supplies the mirror request, and no match means not mirrored. The request then
     * goes through EmoteMirror.requireAllowed.
     */
    private static boolean titleEmoteMirrored(ImportedEmote emote) {
        boolean requested = SybevexWardrobeRuntime.snapshot().emotes().stream()
                .filter(item -> item.packageData().emote().source().toAbsolutePath().normalize()
                        .equals(emote.source().toAbsolutePath().normalize()))
                .filter(item -> item.packageData().emote().animationName()
                        .equals(emote.animationName()))
                .findFirst()
                .map(item -> SybevexWardrobeRuntime.emoteMirrored(item.cosmeticId()))
                .orElse(false);
        return EmoteMirror.requireAllowed(emote, requested);
    }

    /**
     * Linear step toward target: amount 0.18 closes 18% of the gap per call.
     */
    private static float approach(float current, float target, float amount) {
        return current + (target - current) * amount;
    }

    /**
     * The result lies in [-180, 180). For example, 190 becomes -170, -190 becomes 170, and 540
     * becomes 180 and then -180.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Calling it again does nothing, because boundState is cleared after both runtimes unbind it.
     */
    private void releaseState() {
        if (boundState == null) {
            return;
        }
        WardrobeActorCosmeticPreviewRuntime.unbindDollState(boundState);
        PlayerAnimationRenderRegistry.unbind(boundState);
        boundState = null;
    }

    /**
     * Leaves the account, body rotation and attachment as they are. A later extract builds a new
     * sampler, so a closed display can render again.
     */
    @Override
    public void close() {
        releaseState();
        dragging = false;
        if (emotePlayback != null) {
            CosmeticEffectRuntime.clearMenuEmoteSounds(emotePlayback.playbackId());
        }
        emotePlayback = null;
        poseSampler = null;
    }

    /**
     * Clears all cosmetic previews, then closes every attached display while holding the class
     * lock. Mappings remain, so each display restarts on its next frame.
     */
    public static synchronized void accountChanged() {
        WardrobeActorCosmeticPreviewRuntime.clearAll();
        ATTACHED.values().forEach(TitleScreenPlayerDisplay::close);
    }

    public record Layout(
            int left, int top, int right, int bottom, float scale, float yawDegrees, float pitchDegrees) {
        /**
         * Rejects empty or inverted rectangles and non-positive scales; every layout builder keeps
         * at least one pixel of width.
         */
        public Layout {
            if (right <= left || bottom <= top || scale <= 0.0F) {
                throw new IllegalArgumentException("Title player layout must have positive bounds");
            }
        }

        public boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    public record BodyRotation(float yawDegrees, float pitchDegrees) { }

    /**
     * Both phases must be positive, which idleCycle guarantees for durations of at least 5 ns.
     */
    public record IdleCycle(long straightNanos, long glanceNanos) {
        public IdleCycle {
            if (straightNanos < 1L || glanceNanos < 1L) {
                throw new IllegalArgumentException("Idle gaze phases must be positive");
            }
        }
    }

    public record LocalControlLayout(
            int left, int top, int right, int buttonTop, int buttonHeight) {
        public int buttonBottom() {
            return buttonTop + buttonHeight;
        }

        /**
         * The hit area spans the control width from buttonTop to buttonBottom, excluding the right
         * and bottom edges.
         */
        public boolean playContains(double x, double y) {
            return x >= left && x < right && y >= buttonTop && y < buttonBottom();
        }
    }

    private static final BodyRotation INITIAL_BODY_ROTATION = draggedBody(0.0F, 0.0F, 0.0D, 0.0D);

    private record Gaze(float yawDegrees, float pitchDegrees) {
        private static final Gaze STRAIGHT = new Gaze(0.0F, 0.0F);
    }

    /**
     * Holds an immutable playback whose finish time uses the floored playback length and whose
     * random playbackId keys its menu sounds.
     */
    private record TitleEmotePlayback(
            ImportedEmote emote, long startedNanos, long finishedNanos,
            UUID playbackId, boolean mirrored) {
        /**
         * The mirror flag passes through EmoteMirror.requireAllowed again, so a disallowed request
         * cannot reach sample.
         */
        private TitleEmotePlayback(ImportedEmote emote, long startedNanos, boolean mirrored) {
            this(Objects.requireNonNull(emote, "emote"),
                    startedNanos,
                    finishAt(startedNanos,
                            titleEmotePlaybackMillis(emote.durationMillis())),
                    UUID.randomUUID(),
                    EmoteMirror.requireAllowed(emote, mirrored));
        }

        /**
         * Samples actor 1 at the shared timeline and mirrors the pose only when the playback was
         * created mirrored.
         */
        private EmoteActorPose sample(long nowNanos) {
            long timelineMillis = titleEmoteTimelineMillis(Math.max(0L, nowNanos - startedNanos)
                    / 1_000_000L, emote.durationMillis(), emote.loop());
            EmoteActorPose pose = emote.sampleActor(1, timelineMillis);
            return mirrored ? EmoteMirror.actor(pose) : pose;
        }

        /**
         * Saturating conversion: 5000 ms becomes 5,000,000,000 ns. Results that would overflow are
         * capped at Long.MAX_VALUE, so the playback does not finish early.
         */
        private static long finishAt(long startedNanos, long durationMillis) {
            long durationNanos = durationMillis > Long.MAX_VALUE / 1_000_000L
                    ? Long.MAX_VALUE : durationMillis * 1_000_000L;
            return startedNanos > Long.MAX_VALUE - durationNanos
                    ? Long.MAX_VALUE : startedNanos + durationNanos;
        }
    }
}
