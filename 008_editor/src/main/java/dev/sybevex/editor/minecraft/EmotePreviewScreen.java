/*
 * Previews an imported emote: a dropped .bbmodel becomes the current emote, and a dropped or
 * staged PNG becomes an actor skin. Each tick call moves one shared timeline, and each render
 * samples every actor and visible prop at the same instant, binds them to fresh player render
 * states, and draws them in a viewport with orbit, zoom and an orientation gizmo. A retained UI
 * tree is laid out on every render, and the widgets are then moved into its named slots, so the
 * slot conditions in the tree and the widget builder must match. Scene bounds are computed once
 * per import or scale toggle by sampling the whole clip, and they centre and size every later
 * frame. Render-state bindings last one frame: they are released before each new bind and on
 * close.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.animation.api.ScaleChannelPolicy;
import dev.sybevex.animation.engine.BlendWeights;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.EmoteEditorSession;
import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.PreviewBounds;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiImageResolver;
import dev.sybevex.editor.minecraft.ui.FabricUiPreviewDelegate;
import dev.sybevex.editor.minecraft.ui.FabricUiTheme;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.ScrollSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7919;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Minecraft screen for the emote preview. It imports a dropped emote and
 * local PNG skins, binds one synchronized timeline to vanilla player
 * renderers, and draws the emote's model props alongside them.
 */
public final class EmotePreviewScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * Colour arguments for the immediate-mode fills, text and gizmo drawing below. The retained UI
     * tree uses theme token names instead of these values.
     */
    private static final int BACKGROUND = -15657961;
    private static final int HEADER = -15065051;
    private static final int PANEL = -14670036;
    private static final int VIEWPORT = -16052720;
    private static final int BORDER = -12168100;
    private static final int TEXT = -1577745;
    private static final int MUTED_TEXT = -5786951;
    private static final int ERROR = -1016712;
    private static final int ACCENT = -8210216;
    private static final int WARNING = -867219;
    private static final int GIZMO_BACKGROUND = -652731103;
    private static final int GIZMO_BORDER = -10193795;
    private static final int GIZMO_X = -48026;
    private static final int GIZMO_Y = -7798972;
    private static final int GIZMO_Z = -12285697;

    /**
     * Used for the provisional widget positions in method_25426 and for the fallback panel and
     * viewport geometry when the retained layout has not yet produced bounds.
     */
    private static final int HEADER_HEIGHT = 36;
    private static final int MARGIN = 10;
    private static final int GAP = 8;
    private static final int FOOTER_HEIGHT = 24;
    private static final int PANEL_CONTROL_HEIGHT = 18;
    private static final int PANEL_CONTROL_STEP = 20;
    private static final int PLAYBACK_CONTROL_WIDTH = 154;
    private static final int PLAYBACK_CONTROL_HEIGHT = 20;
    /**
     * MAXIMUM_STAGED_ENTRIES caps how many directory entries newestSkin may visit.
     * MAXIMUM_FRAMING_INTERVALS caps the uniform lattice that framingSampleTimes adds, so long
     * clips cost at most 4095 extra samples.
     */
    private static final int MAXIMUM_STAGED_ENTRIES = 512;
    private static final int MAXIMUM_FRAMING_INTERVALS = 4096;

    /**
     * Each tick call moves the timeline by this amount, and sampleTime adds at most this much for
     * the partial tick between calls.
     */
    private static final long MILLIS_PER_TICK = 50L;
    /**
     * Converts authored block coordinates to rendered size in framing, formation offsets and the
     * prop scene. For example, a formation offset of 2 blocks renders at -1.875.
     */
    private static final double VANILLA_PLAYER_RENDER_SCALE = 0.9375;
    /**
     * Sphere radius per player part before any scaling. Unscaled, it frames as 0.5 * 0.9375 =
     * 0.46875.
     */
    private static final double PART_BOUND_RADIUS = 0.5;
    private static final double NORTH_YAW_RADIANS = 0.0;
    private static final double LEVEL_PITCH_RADIANS = 0.0;
    /**
     * A drag already mapped by the turn settings is multiplied by this rate. For example, 100
     * units of drag turn the camera by 1.2 radians.
     */
    private static final double ORBIT_RADIANS_PER_PIXEL = 0.012;
    private static final double MAXIMUM_PITCH_RADIANS = 1.5079644737231006;
    /**
     * The gizmo box is 48 px, so its centre sits 24 px in from the box edges. Projected axis
     * endpoints reach at most 12 px from that centre. A click hits an endpoint within 6 px, which
     * gizmoViewAt compares as a squared distance of 36.
     */
    private static final int GIZMO_BOX_SIZE = 48;
    private static final int GIZMO_RADIUS = 20;
    private static final int GIZMO_AXIS_LENGTH = 12;
    private static final int GIZMO_HIT_RADIUS = 6;

    /**
     * Per-part pivot and sphere centre in authored block units. bodyChild is true only for the
     * head and arms, which includeActor moves with the body or upper-body bone. For example, the
     * left arm's centre (0.375, 1.125, 0) turns about its pivot (0.3125, 1.375, 0).
     */
    private static final List<PartGeometry> PLAYER_PARTS = List.of(
            new PartGeometry(CosmeticAnchors.HEAD, new Vector3(0.0, 1.50, 0.0), new Vector3(0.0, 1.75, 0.0), true),
            new PartGeometry(CosmeticAnchors.BODY, new Vector3(0.0, 1.50, 0.0), new Vector3(0.0, 1.125, 0.0), false),
            new PartGeometry(CosmeticAnchors.LEFT_ARM, new Vector3(0.3125, 1.375, 0.0), new Vector3(0.375, 1.125, 0.0), true),
            new PartGeometry(CosmeticAnchors.RIGHT_ARM, new Vector3(-0.3125, 1.375, 0.0), new Vector3(-0.375, 1.125, 0.0), true),
            new PartGeometry(CosmeticAnchors.LEFT_LEG, new Vector3(0.125, 0.75, 0.0), new Vector3(0.125, 0.375, 0.0), false),
            new PartGeometry(CosmeticAnchors.RIGHT_LEG, new Vector3(-0.125, 0.75, 0.0), new Vector3(-0.125, 0.375, 0.0), false));

    private final class_437 parent;
    private final EmoteEditorSession session;
    /**
     * Plans prop geometry mirrored on model X for rendering. propLocalBounds uses its own planner
     * without the mirror for framing.
     */
    private final CosmeticPreviewPlanner propPreviewPlanner = new CosmeticPreviewPlanner();
    private final ActorSkinTextureRegistry skins;
    private final Path skinDirectory;
    /**
     * One model slot per actor, read as actorModels[actorIndex - 1], so the shown code serves
     * actor indices 1 to 4. The constructor overwrites every slot with the account's model type.
     */
    private final class_8685.class_7920[] actorModels = {
            class_8685.class_7920.field_41123,
            class_8685.class_7920.field_41123,
            class_8685.class_7920.field_41123,
            class_8685.class_7920.field_41123
    };

    private ImportedEmote emote;
    private Path editorSource;
    /**
     * One-based index of the actor whose skin and model the side controls edit.
     */
    private int selectedActor = 1;
    private final FabricUiHost retainedUi;
    /**
     * Insertion-ordered map from slot id to the widget placed in that slot. It is cleared on each
     * widget rebuild, and synchronizeRetainedWidgets reads it after every layout.
     */
    private final Map<Identifier, class_339> retainedWidgets = new LinkedHashMap<>();
    /**
     * Framing for the whole clip under the current scale policy. acceptEmote and
     * toggleExperimentalScale set it, extractActors requires it to be non-null, and close clears
     * it.
     */
    private SceneBounds stableBounds;
    /**
     * States registered with the render registries during the current frame. releaseBoundStates
     * unregisters them at the start of every render and on close, so a registration never outlives
     * the frame that made it.
     */
    private final List<PlayerRenderState> boundStates = new ArrayList<>();
    private PlayerRenderState boundPrimary;
    private final List<class_4185> actorButtons = new ArrayList<>();
    private class_4185 playButton;
    private class_5676<PreviewPlaybackMode> playbackModeButton;
    private class_4185 scaleButton;
    private class_4185 skinButton;
    private final List<NativeCosmeticRenderData> propRenderData = new ArrayList<>();
    private NativeCosmeticTextureRegistry propTextures;
    /**
     * timelineMillis stays within 0 to the clip duration. playbackAgeMillis counts elapsed
     * playback since the last import or restart, never wraps, and drives the fade envelope in
     * sampleWeight.
     */
    private long timelineMillis;
    private long playbackAgeMillis;
    private boolean playing = true;
    private PreviewPlaybackMode playbackMode = PreviewPlaybackMode.PLAY_ONCE;
    private boolean orbiting;
    /**
     * Set just before switching to a sub screen. The close handler then keeps skins, prop
     * resources and bounds for when this same instance is shown again.
     */
    private boolean openingSubScreen;
    /**
     * The preset view picked on the gizmo, or null while the camera is free. Any orbit drag clears
     * it.
     */
    private CameraView orthographicView;
    private double yaw;
    private double pitch;
    private double zoom = 1.0;
    private boolean statusError;
    /**
     * Reset to ALLOW on every import, so it matches the bounds computed there.
     */
    private ScaleChannelPolicy playerScalePolicy = ScaleChannelPolicy.ALLOW;
    private String status = "Drop one Sybevex emote .bbmodel here to preview it.";

    public EmotePreviewScreen(class_437 parent) {
        this(parent, new EmoteEditorSession());
    }

    /**
     * Requires a non-null parent and session. It creates the skin registry and the retained UI
     * host, and places the staged-skin folder under sybevex/dev/skins inside client.field_1697.
     */
    EmotePreviewScreen(class_437 parent, EmoteEditorSession session) {
        super(class_2561.method_43470("Sybevex Emote Preview"));
        this.parent = Objects.requireNonNull(parent, "parent");
        this.session = Objects.requireNonNull(session, "session");
        class_310 client = class_310.method_1551();
        this.skins = new ActorSkinTextureRegistry(client);
        this.retainedUi = FabricUiHost.create(
                client,
                dev.sybevex.editor.minecraft.ui.FabricUiImageResolver.NONE,
                FabricUiPreviewDelegate.NO_OP);
        this.skinDirectory = client.field_1697.toPath().resolve("sybevex").resolve("dev").resolve("skins");
        // Every actor starts with the model type reported for the account. This replaces the
        // placeholder values in the field initialiser.
        class_8685.class_7920 accountModel = skins.accountModelType();
        for (int index = 0; index < actorModels.length; index++) {
            actorModels[index] = accountModel;
        }
    }

    @Override
    protected void method_25426() {
        // Widgets are rebuilt from scratch, so both tracking collections are emptied first. Stale
        // entries would otherwise still be moved or relabelled later.
        retainedWidgets.clear();
        actorButtons.clear();
        int tinyButtonWidth = 48;
        int actionWidth = 58;
        int gap = 4;
        // Header buttons are placed right to left with 4 px gaps. For example, with field_22789 at
        // 400: Done at 342, Restart at 280, Play at 218. These positions only hold until
        // synchronizeRetainedWidgets moves each widget to its slot bounds.
        int doneX = field_22789 - MARGIN - tinyButtonWidth;
        int restartX = doneX - gap - actionWidth;
        int playX = restartX - gap - actionWidth;
        class_4185 play = addRetainedWidget(PLAY_SLOT_ID, class_4185.method_46430(playLabel(), button -> togglePlayback())
                .method_46434(playX, 8, actionWidth, 20)
                .method_46431());
        this.playButton = play;
        addRetainedWidget(RESTART_SLOT_ID, class_4185.method_46430(class_2561.method_43470("Restart"), button -> restart())
                .method_46434(restartX, 8, actionWidth, 20)
                .method_46431());
        addRetainedWidget(DONE_SLOT_ID, class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(doneX, 8, tinyButtonWidth, 20)
                .method_46431());
        // Uses the retained preview bounds from the last layout when present, otherwise the
        // fallback geometry. modeWidth is 154 px, shrunk to fit narrow viewports.
        Rect viewport = viewport(panelWidth());
        int modeWidth = playbackControlWidth(viewport);
        PreviewPlaybackMode[] modes = PreviewPlaybackMode.values();
        this.playbackModeButton = addRetainedWidget(
                PLAYBACK_MODE_SLOT_ID,
                class_5676.method_32606(PreviewPlaybackMode::label)
                .method_32619(playbackMode)
                .method_32620(List.of(modes))
                .method_32617(
                        viewport.right() - modeWidth - GAP,
                        viewport.bottom() - PLAYBACK_CONTROL_HEIGHT - 4,
                        modeWidth,
                        PLAYBACK_CONTROL_HEIGHT,
                        class_2561.method_43470("Playback"),
                        (button, mode) -> selectPlaybackMode(mode)));

        int left = MARGIN;
        int width = Math.max(1, panelWidth() - MARGIN * 2);
        int y = HEADER_HEIGHT + 8;
        // The two animation buttons exist only while editorSource is set. Their callbacks capture
        // that path at build time.
        if (editorSource != null) {
            addRetainedWidget(
                    ANIMATION_SETTINGS_SLOT_ID,
                    class_4185.method_46430(
                            class_2561.method_43470("Animation settings"),
                            button -> openSubScreen(new EmoteAnimationSettingsScreen(this, editorSource)))
                            .method_46434(left, y, width, PANEL_CONTROL_HEIGHT)
                            .method_46431());
            y += PANEL_CONTROL_STEP;
            addRetainedWidget(
                    ANIMATION_LOGIC_SLOT_ID,
                    class_4185.method_46430(
                            class_2561.method_43470("Animation logic"),
                            button -> openSubScreen(new EmoteAnimationLogicScreen(this, editorSource)))
                            .method_46434(left, y, width, PANEL_CONTROL_HEIGHT)
                            .method_46431());
            y += PANEL_CONTROL_STEP;
        }
        // The scale toggle appears only for emotes with detected player scaling. Setting the field
        // to null otherwise keeps updateControls from touching a widget from an earlier build.
        if (hasExperimentalPlayerScale()) {
            scaleButton = addRetainedWidget(
                    SCALE_SLOT_ID,
                    class_4185.method_46430(scaleLabel(), button -> toggleExperimentalScale())
                            .method_46434(left, y, width, PANEL_CONTROL_HEIGHT)
                            .method_46436(class_7919.method_47407(class_2561.method_43470(
                                    "Experimental player scaling stretches body parts and attached cosmetics. Turn it off to preview the moderation-safe version; source keyframes remain.")))
                            .method_46431());
            y += PANEL_CONTROL_STEP;
        } else {
            scaleButton = null;
        }
        int actorCount = emote == null ? 0 : emote.actors().size();
        for (int actor = 1; actor <= actorCount; actor++) {
            // Copies the loop counter into a fresh local so each button's callback selects its own
            // actor.
            int actorIndex = actor;
            class_4185 button = class_4185.method_46430(actorLabel(actorIndex), pressed -> selectActor(actorIndex))
                    .method_46434(left, y, width, PANEL_CONTROL_HEIGHT)
                    .method_46436(class_7919.method_47407(class_2561.method_43470("Actor " + actorIndex + " skin: " + skins.label(actorIndex))))
                    .method_46431();
            actorButtons.add(button);
            addRetainedWidget(actorSlotId(actorIndex), button);
            y += PANEL_CONTROL_STEP;
        }
        // Skin and model controls need a loaded emote, because assignSkin refuses to run without
        // one.
        if (emote != null) {
            y += 2;
            skinButton = addRetainedWidget(
                    SKIN_SLOT_ID,
                    class_4185.method_46430(selectedSkinLabel(), button -> assignNewestSkin())
                            .method_46434(left, y, width, PANEL_CONTROL_HEIGHT)
                            .method_46436(class_7919.method_47407(class_2561.method_43470(
                                    "Assign the newest 64x64 PNG in " + skinDirectory)))
                            .method_46431());
            y += PANEL_CONTROL_STEP;
            addRetainedWidget(
                    ACCOUNT_SKIN_SLOT_ID,
                    class_4185.method_46430(class_2561.method_43470("Use account skin"), button -> useAccountSkin())
                            .method_46434(left, y, width, PANEL_CONTROL_HEIGHT)
                            .method_46431());
            y += PANEL_CONTROL_STEP;
            addRetainedWidget(
                    MODEL_SLOT_ID,
                    class_5676.method_32606(EmotePreviewScreen::modelLabel)
                            .method_32619(actorModels[selectedActor - 1])
                            .method_32624(class_8685.class_7920.field_41123, class_8685.class_7920.field_41122)
                            .method_32617(
                                    left,
                                    y,
                                    width,
                                    PANEL_CONTROL_HEIGHT,
                                    class_2561.method_43470("Player model"),
                                    (button, model) -> selectModel(model)));
        } else {
            this.skinButton = null;
        }
        // Creating the skin folder can set an error status, but it never stops the build.
        ensureDirectories();
        // Brings labels and field_22763 flags in line with the playback and scale state just
        // restored.
        updateControls();
    }

    @Override
    public void method_49589() {
        super.method_49589();
        // Runs the superclass handling first, then opens the retained host so it is live before
        // rendering.
        retainedUi.open();
    }

    @Override
    public void method_25393() {
        // The retained host ticks even while playback is stopped.
        super.method_25393();
        retainedUi.tick();
        if (!playing || emote == null) {
            return;
        }
        // Age saturates instead of overflowing, so a very long-running preview keeps a valid fade
        // input.
        playbackAgeMillis = saturatedAdd(playbackAgeMillis, MILLIS_PER_TICK);
        // Looping wraps modulo the duration. For example, with a 1000 ms clip at 980 ms, the next
        // tick gives 1030 % 1000 = 30.
        if (playbackMode.loops()) {
            timelineMillis = (timelineMillis + MILLIS_PER_TICK) % emote.durationMillis();
        } else {
            // Non-looping modes clamp to the end. At 980 ms of 1000, the next tick lands on 1000,
            // playback stops, and the Play label returns.
            timelineMillis = Math.min(emote.durationMillis(), timelineMillis + MILLIS_PER_TICK);
            if (timelineMillis >= emote.durationMillis()) {
                playing = false;
                updateControls();
            }
        }
    }

    void acceptBackgroundScene(ImportedEmote imported) throws EditorImportException {
        // acceptEmote picks the mode from the authored loop flag, so the override below must come
        // after it. A background scene always plays on loop.
        acceptEmote(imported);
        playing = true;
        playbackMode = PreviewPlaybackMode.LOOP;
    }

    void extractBackgroundScene(class_332 graphics, int width, int height, float partialTick) {
        if (emote == null) {
            return;
        }
        // Bindings from the previous frame are dropped before new ones are made. The scene fills
        // the whole given area, with each size at least 1 px.
        releaseBoundStates();
        extractActors(graphics, new Rect(0, 0, Math.max(1, width), Math.max(1, height)), partialTick);
    }

    void closeBackgroundScene() {
        // Same teardown as the full close path, without deactivating the retained host.
        releaseBoundStates();
        closePropRenderResources();
        stableBounds = null;
        skins.close();
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
        graphics.method_25294(0, 0, field_22789, field_22790, BACKGROUND);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
        // Each frame binds fresh states, so the last frame's registrations are released before
        // anything is drawn.
        releaseBoundStates();
        // Lays out and draws the retained tree for the full screen. This produces the slot bounds
        // that panelWidth, viewport and the widget sync read right after.
        retainedUi.render(
                retainedRoot(),
                new UiRect(0.0, 0.0, field_22789, field_22790),
                FabricUiTheme.defaultTheme(),
                graphics,
                field_22793);
        // Widgets move to this frame's slot bounds before the superclass call at the end draws
        // them.
        synchronizeRetainedWidgets();
        int panelWidth = panelWidth();
        Rect viewport = viewport(panelWidth);
        extractViewportText(graphics, viewport);
        if (emote != null) {
            // A runtime failure while building the actor scene is caught. Bindings are released
            // and the message goes to the status line, and the progress bar and gizmo are still
            // drawn.
            try {
                extractActors(graphics, viewport, deltaTicks);
            } catch (RuntimeException exception) {
                releaseBoundStates();
                setError("Emote preview failed safely", exception);
            }
            extractProgress(graphics, viewport, deltaTicks);
        }
        // Drawn after the actors so the gizmo sits on top of them in the viewport.
        extractOrientationGizmo(graphics, viewport);
        super.method_25394(graphics, mouseX, mouseY, deltaTicks);
    }

    private UiNode retainedRoot() {
        // The header's fixed slot sizes equal the sizes method_25426 gives the Play, Restart and
        // Done buttons. The title's growing layout takes the rest of the row.
        UiNode header = UiComponents.panel(
                id("emote-preview/header"),
                LayoutSpec.builder(LayoutDirection.ROW)
                        .preferredSize(-1.0, HEADER_HEIGHT)
                        .padding(new Insets(8.0, 10.0, 8.0, 10.0))
                        .gap(4.0)
                        .build(),
                PANEL_STYLE,
                new UiNode[] {
                        UiComponents.text(
                                id("emote-preview/title"),
                                "EMOTE PREVIEW",
                                growingLayout(20.0),
                                HEADING_STYLE),
                        fixedSlot(PLAY_SLOT_ID, 58.0, 20.0),
                        fixedSlot(RESTART_SLOT_ID, 58.0, 20.0),
                        fixedSlot(DONE_SLOT_ID, 48.0, 20.0)
                });

        // Slot conditions must mirror the widget conditions in method_25426. A widget whose slot
        // is missing gets null bounds and keeps its provisional position.
        List<UiNode> controls = new ArrayList<>();
        if (editorSource != null) {
            controls.add(fullSlot(ANIMATION_SETTINGS_SLOT_ID, PANEL_CONTROL_HEIGHT));
            controls.add(fullSlot(ANIMATION_LOGIC_SLOT_ID, PANEL_CONTROL_HEIGHT));
        }
        if (hasExperimentalPlayerScale()) {
            controls.add(fullSlot(SCALE_SLOT_ID, PANEL_CONTROL_HEIGHT));
        }
        int actorCount = emote == null ? 0 : emote.actors().size();
        for (int actor = 1; actor <= actorCount; actor++) {
            controls.add(fullSlot(actorSlotId(actor), PANEL_CONTROL_HEIGHT));
        }
        if (emote != null) {
            controls.add(fullSlot(SKIN_SLOT_ID, PANEL_CONTROL_HEIGHT));
            controls.add(fullSlot(ACCOUNT_SKIN_SLOT_ID, PANEL_CONTROL_HEIGHT));
            controls.add(fullSlot(MODEL_SLOT_ID, PANEL_CONTROL_HEIGHT));
        }
        controls.add(retainedDraftDetails());
        // The side panel is 30 % of the body width, kept between 150 and 236 px. panelWidth reads
        // its laid-out width back through LEFT_PANEL_ID.
        UiNode leftPanel = UiComponents.panel(
                LEFT_PANEL_ID,
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .percentSize(0.30, 1.0)
                        .minimumSize(150.0, 1.0)
                        .maximumSize(236.0, -1.0)
                        .padding(Insets.all(8.0))
                        .gap(2.0)
                        .build(),
                PANEL_STYLE,
                controls.toArray(UiNode[]::new));

        // The viewport overlay takes all remaining width. Its one child is an empty 154 x 20 slot
        // aligned to the end on both axes, and the playback mode button moves into it.
        UiNode preview = UiComponents.overlay(
                PREVIEW_ID,
                LayoutSpec.builder(LayoutDirection.OVERLAY)
                        .preferredSize(0.0, -1.0)
                        .minimumSize(1.0, 1.0)
                        .grow(1.0)
                        .padding(Insets.all(8.0))
                        .build(),
                RAISED_STYLE,
                new UiNode[] {
                        UiComponents.panel(
                                PLAYBACK_MODE_SLOT_ID,
                                LayoutSpec.builder(LayoutDirection.COLUMN)
                                        .preferredSize(154.0, 20.0)
                                        .alignment(
                                                LayoutAlignment.END,
                                                LayoutAlignment.END)
                                        .build(),
                                UiStyle.none(),
                                new UiNode[0])
                });
        UiNode body = UiComponents.panel(
                id("emote-preview/body"),
                LayoutSpec.builder(LayoutDirection.ROW)
                        .preferredSize(-1.0, 0.0)
                        .grow(1.0)
                        .padding(new Insets(8.0, MARGIN, 0.0, MARGIN))
                        .gap(8.0)
                        .build(),
                UiStyle.none(),
                new UiNode[] {leftPanel, preview});
        // The footer shows the status line. It uses body text colour for errors and the muted
        // colour otherwise.
        UiNode footer = UiComponents.text(
                id("emote-preview/status"),
                status,
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(-1.0, FOOTER_HEIGHT)
                        .build(),
                statusError ? TEXT_STYLE : MUTED_STYLE);
        return UiComponents.panel(
                ROOT_ID,
                LayoutSpec.fill(LayoutDirection.COLUMN),
                ROOT_STYLE,
                new UiNode[] {header, body, footer});
    }

    /** Put the scrollable summary in retained space left vacant by controls. */
    private UiNode retainedDraftDetails() {
        // Shows a prompt when nothing is loaded. Otherwise it lists the name, animation name and
        // duration, actor count, scale state and at most one warning, all inside a vertical scroll
        // view.
        List<UiNode> details = new ArrayList<>();
        if (emote == null) {
            details.add(retainedText(
                    "draft-empty",
                    "Drop one .bbmodel to begin",
                    MUTED_STYLE));
        } else {
            details.add(retainedText("draft-heading", "DRAFT SOURCE", MUTED_STYLE));
            details.add(retainedText("draft-name", emote.displayName(), TEXT_STYLE));
            details.add(retainedText(
                    "draft-duration",
                    emote.animationName() + " | " + formatTime(emote.durationMillis()),
                    MUTED_STYLE));
            details.add(retainedText(
                    "draft-actors",
                    emote.actors().size() + " player actor(s) | shared timeline",
                    MUTED_STYLE));
            // The two scale lines only appear when scaling was detected. firstOrdinaryWarning then
            // skips the import's scale warning, so the same point is not shown twice.
            if (hasExperimentalPlayerScale()) {
                details.add(retainedText(
                        "draft-scale-warning",
                        "EXPERIMENTAL PLAYER SCALING",
                        TEXT_STYLE));
                details.add(retainedText(
                        "draft-scale-state",
                        playerScalePolicy.allowsScale()
                                ? "On: body and attachments stretch"
                                : "Off: source scale keys are retained",
                        MUTED_STYLE));
            }
            String warning = firstOrdinaryWarning();
            if (warning != null) {
                details.add(retainedText("draft-warning", warning, MUTED_STYLE));
            }
        }
        return UiComponents.scrollView(
                id("emote-preview/draft-scroll"),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(-1.0, 0.0)
                        .grow(1.0)
                        .padding(new Insets(8.0, 0.0, 0.0, 0.0))
                        .gap(3.0)
                        .build(),
                UiStyle.none(),
                ScrollSpec.vertical(),
                details.toArray(UiNode[]::new));
    }

    private <T extends class_339> T addRetainedWidget(Identifier slotId, T widget) {
        // Records the widget under its slot id so its position follows that slot's layout. It then
        // passes the widget to method_37063 and returns that call's result.
        retainedWidgets.put(slotId, widget);
        return method_37063(widget);
    }

    private void synchronizeRetainedWidgets() {
        // For every tracked widget, the slot bounds are rounded to whole pixels, with width and
        // height at least 1. For example, a slot at x 10.4 and width 0.3 becomes x 10, width 1.
        // Slots without bounds are skipped.
        for (Map.Entry<Identifier, class_339> entry : retainedWidgets.entrySet()) {
            UiRect bounds = retainedUi.bounds(entry.getKey());
            if (bounds == null) {
                continue;
            }
            class_339 widget = entry.getValue();
            widget.method_46421((int) Math.round(bounds.x()));
            widget.method_46419((int) Math.round(bounds.y()));
            widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
            widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
            MenuUiRuntime.bindWidget(widget, bounds);
        }
    }

    private static UiNode retainedText(String suffix, String value, UiStyle style) {
        // Each text row is 16 px tall and has an id under the emote-preview path.
        return UiComponents.text(
                id("emote-preview/" + suffix),
                value,
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(-1.0, 16.0)
                        .build(),
                style);
    }

    private static LayoutSpec growingLayout(double height) {
        // A zero preferred width plus grow 1 makes the node take whatever space is left in its
        // row.
        return LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(0.0, height)
                .grow(1.0)
                .build();
    }

    private static UiNode fullSlot(Identifier slotId, double height) {
        // Empty placeholder panels whose laid-out bounds position a widget. A full slot spans the
        // panel width at the given height, and a fixed slot keeps an exact size.
        return UiComponents.panel(
                slotId,
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(-1.0, height)
                        .build(),
                UiStyle.none(),
                new UiNode[0]);
    }

    private static UiNode fixedSlot(Identifier slotId, double width, double height) {
        return UiComponents.panel(slotId, LayoutSpec.fixed(width, height), UiStyle.none(), new UiNode[0]);
    }

    private static Identifier actorSlotId(int actorIndex) {
        return id("emote-preview/actor-slot-" + actorIndex);
    }

    private static UiStyle surfaceStyle(String background, String radius) {
        return new UiStyle(background, "color.text", "typography.body", radius, null, true, 1.0);
    }

    private static UiStyle textStyle(String text, String typography) {
        return new UiStyle(null, text, typography, null, null, false, 1.0);
    }

    private static Identifier id(String path) {
        // Every UI id lives in the sybevex namespace.
        return Identifier.of("sybevex", path);
    }

    /**
     * Statics are initialised in textual order. These depend only on the static helper methods, so
     * their place after the methods is fine.
     */
    private static final Identifier ROOT_ID = id("emote-preview/root");
    private static final Identifier LEFT_PANEL_ID = id("emote-preview/left-panel");
    private static final Identifier PREVIEW_ID = id("emote-preview/preview");
    private static final Identifier PLAY_SLOT_ID = id("emote-preview/play-slot");
    private static final Identifier RESTART_SLOT_ID = id("emote-preview/restart-slot");
    private static final Identifier DONE_SLOT_ID = id("emote-preview/done-slot");
    private static final Identifier PLAYBACK_MODE_SLOT_ID = id("emote-preview/playback-mode-slot");
    private static final Identifier ANIMATION_SETTINGS_SLOT_ID = id("emote-preview/animation-settings-slot");
    private static final Identifier ANIMATION_LOGIC_SLOT_ID = id("emote-preview/animation-logic-slot");
    private static final Identifier SCALE_SLOT_ID = id("emote-preview/scale-slot");
    private static final Identifier SKIN_SLOT_ID = id("emote-preview/skin-slot");
    private static final Identifier ACCOUNT_SKIN_SLOT_ID = id("emote-preview/account-skin-slot");
    private static final Identifier MODEL_SLOT_ID = id("emote-preview/model-slot");
    private static final UiStyle ROOT_STYLE = surfaceStyle("color.background", null);
    private static final UiStyle PANEL_STYLE = surfaceStyle("color.surface", "metric.radius.medium");
    private static final UiStyle RAISED_STYLE = surfaceStyle("color.surface.raised", "metric.radius.medium");
    private static final UiStyle HEADING_STYLE = textStyle("color.text", "typography.heading");
    private static final UiStyle TEXT_STYLE = textStyle("color.text", "typography.body");
    private static final UiStyle MUTED_STYLE = textStyle("color.text.muted", "typography.body");

    private void extractActors(class_332 graphics, Rect viewport, float partialTick) {
        // Time and blend weight are computed once, so every actor and prop in the frame shares one
        // instant.
        long sampleTime = sampleTime(partialTick);
        double sampleWeight = sampleWeight(partialTick);
        List<PlayerRenderState> states = new ArrayList<>(emote.actors().size());
        // Age in ticks at 50 ms per tick. For example, 1250 ms gives 25.
        float ageInTicks = sampleTime / 50.0F;
        for (ImportedEmote.Actor actor : emote.actors()) {
            int actorIndex = actor.index();
            // A fresh idle preset is made per actor per frame. The skin comes from that actor's
            // model slot.
            PlayerRenderState state = VanillaPlayerPreviewState.IDLE.createPreset(ageInTicks);
            state.skin = skins.skin(actorIndex, actorModels[actorIndex - 1]);
            preparePreviewState(state);
            // Samples under the current scale policy, then blends by the fade weight before
            // binding.
            EmoteActorPose sampled = emote.sampleActor(actorIndex, sampleTime, playerScalePolicy);
            PlayerAnimationRenderRegistry.bindEmoteActor(state, sampled.blended(sampleWeight));
            states.add(state);
            boundStates.add(state);
        }
        // The first actor is the primary state. states.get(0) needs at least one actor in the
        // emote.
        PlayerRenderState primary = states.get(0);
        // Secondaries are placed relative to the primary. For example, formation offsets of 1 and
        // -1 blocks give render offsets -0.9375 and 0.9375, so the secondary is submitted 1.875 to
        // the side.
        double primaryOffset = renderFormationOffset(emote.actors().get(0));
        List<EmotePreviewRenderRegistry.Submission> secondaries = new ArrayList<>();
        for (int index = 1; index < states.size(); index++) {
            secondaries.add(new EmotePreviewRenderRegistry.Submission(
                    states.get(index),
                    renderFormationOffset(emote.actors().get(index)) - primaryOffset,
                    0.0,
                    0.0));
        }
        EmotePreviewRenderRegistry.SceneSubmission propScene = propScene(sampleTime, sampleWeight, primaryOffset);
        // The preview registry is only bound when there is something beyond the primary.
        // boundPrimary is then set so releaseBoundStates can unbind it.
        if (!secondaries.isEmpty() || propScene != null) {
            EmotePreviewRenderRegistry.bind(primary, secondaries, propScene);
            boundPrimary = primary;
        }
        // Bounds come from import time, not this frame, so the framing stays steady while the
        // actors move.
        SceneBounds bounds = Objects.requireNonNull(stableBounds, "stableBounds");
        Quaternionf cameraRotation = cameraRotation(yaw, pitch);
        Quaternionf entityRotation = sceneEntityRotation(cameraRotation);
        // The primary is drawn at its own formation offset, while the bounds hold
        // formation-shifted coordinates. This vector moves the bounds centre to the origin in the
        // rotated basis.
        Vector3f sceneTranslation = entityRotation.transform(new Vector3f(
                (float) (primaryOffset - bounds.centerX()),
                (float) -bounds.centerY(),
                (float) -bounds.centerZ()));
        // The scale is negated and multiplied by zoom. Drawing is inset 1 px from each viewport
        // edge.
        NativeGuiEntityPreview.render(
                graphics,
                primary,
                -sceneScale(viewport, bounds) * (float) zoom,
                sceneTranslation,
                entityRotation,
                cameraRotation,
                viewport.left() + 1,
                viewport.top() + 1,
                viewport.right() - 1,
                viewport.bottom() - 1);
    }

    private void extractPanelText(class_332 graphics, int panelWidth) {
        int actorCount = emote == null ? 0 : emote.actors().size();
        int y = 106 + (hasExperimentalPlayerScale() ? PANEL_CONTROL_STEP : 0) + actorCount * PANEL_CONTROL_STEP + 2 + 60 + 8;
        int textWidth = Math.max(1, panelWidth - MARGIN * 2);
        int bottom = field_22790 - FOOTER_HEIGHT;
        if (emote == null || y + field_22793.field_2000 >= bottom) {
            return;
        }
        graphics.method_51433(field_22793, "DRAFT SOURCE", MARGIN, y, MUTED_TEXT, false);
        y += 14;
        if (y + field_22793.field_2000 >= bottom) {
            return;
        }
        graphics.method_51433(field_22793, fit(emote.displayName(), textWidth), MARGIN, y, TEXT, false);
        y += 12;
        if (y + field_22793.field_2000 >= bottom) {
            return;
        }
        graphics.method_51433(
                field_22793,
                fit(emote.animationName() + " | " + formatTime(emote.durationMillis()), textWidth),
                MARGIN,
                y,
                MUTED_TEXT,
                false);
        y += 12;
        if (y + field_22793.field_2000 >= bottom) {
            return;
        }
        graphics.method_51433(
                field_22793,
                fit(emote.actors().size() + " player actor(s) | shared timeline", textWidth),
                MARGIN,
                y,
                MUTED_TEXT,
                false);
        y += 12;
        if (hasExperimentalPlayerScale() && y + field_22793.field_2000 < bottom) {
            graphics.method_51433(field_22793, fit("EXPERIMENTAL PLAYER SCALING", textWidth), MARGIN, y, WARNING, false);
            y += 12;
        }
        if (hasExperimentalPlayerScale() && y + field_22793.field_2000 < bottom) {
            String scaleState = playerScalePolicy.allowsScale()
                    ? "On: player and attached cosmetics stretch"
                    : "Off: original scale keys are retained";
            graphics.method_51433(field_22793, fit(scaleState, textWidth), MARGIN, y, WARNING, false);
            y += 12;
        }
        String ordinaryWarning = firstOrdinaryWarning();
        if (ordinaryWarning != null && y + field_22793.field_2000 < bottom) {
            graphics.method_51433(field_22793, fit(ordinaryWarning, textWidth), MARGIN, y, MUTED_TEXT, false);
        }
    }

    private void extractViewportText(class_332 graphics, Rect viewport) {
        // The top line shows name, current time and duration. For example: "Wave | 0.50s / 2.00s".
        String label = emote == null
                ? "NO EMOTE LOADED"
                : emote.displayName() + " | " + formatTime(timelineMillis) + " / " + formatTime(emote.durationMillis());
        graphics.method_51433(
                field_22793,
                fit(label, Math.max(1, viewport.width() - 16)),
                viewport.left() + 8,
                viewport.top() + 8,
                TEXT,
                false);
        // The hint line ends with zoom as a percentage, so zoom 1.25 shows "125%". Its width
        // leaves room for the playback mode button and its gaps on the same row.
        graphics.method_51433(
                field_22793,
                fit((orthographicView == null ? "ORBIT" : "ORTHOGRAPHIC " + orthographicView.label())
                                + "   Drag: orbit   Wheel: zoom   " + Math.round(zoom * 100.0) + "%",
                        Math.max(1, viewport.width() - playbackControlWidth(viewport) - 24)),
                viewport.left() + 8,
                viewport.bottom() - 16,
                MUTED_TEXT,
                false);
    }

    private void extractProgress(class_332 graphics, Rect viewport, float partialTick) {
        // The bar sits 27 px above the viewport bottom and is 3 px tall. It is skipped when there
        // is no room.
        int left = viewport.left() + 8;
        int right = viewport.right() - 8;
        int top = viewport.bottom() - 27;
        if (right <= left || top <= viewport.top()) {
            return;
        }
        graphics.method_25294(left, top, right, top + 3, -13617091);
        // The fill follows the interpolated time. For example, with left 100, right 300 and
        // progress 0.25, the fill ends at 150. It is clamped to the track.
        double progress = (double) sampleTime(partialTick) / emote.durationMillis();
        int filled = left + (int) Math.round((right - left) * progress);
        graphics.method_25294(left, top, Math.max(left, Math.min(right, filled)), top + 3, ACCENT);
    }

    private void extractOrientationGizmo(class_332 graphics, Rect viewport) {
        // The gizmo needs a viewport of at least 64 x 104 px.
        if (viewport.width() < 64 || viewport.height() < 104) {
            return;
        }
        // The centre is computed here and again in method_25402 from the same constants. Both must
        // change together, or clicks will miss the drawn endpoints.
        int boxRight = viewport.right() - GAP;
        int boxBottom = viewport.bottom() - 36;
        int boxLeft = boxRight - GIZMO_BOX_SIZE;
        int boxTop = boxBottom - GIZMO_BOX_SIZE;
        int centerX = boxLeft + GIZMO_BOX_SIZE / 2;
        int centerY = boxTop + GIZMO_BOX_SIZE / 2;
        fillCircle(graphics, centerX, centerY, GIZMO_RADIUS, GIZMO_BACKGROUND);
        drawCircle(graphics, centerX, centerY, GIZMO_RADIUS, GIZMO_BORDER);
        // Positive axes are drawn as labelled lines. Negative X and Y get bare dots, and negative
        // Z gets a dot labelled N.
        drawOrientationAxis(graphics, boxLeft, boxTop, boxRight, boxBottom, centerX, centerY, "X", GIZMO_X,
                new Vector3f(1.0F, 0.0F, 0.0F));
        drawOrientationAxis(graphics, boxLeft, boxTop, boxRight, boxBottom, centerX, centerY, "Y", GIZMO_Y,
                new Vector3f(0.0F, 1.0F, 0.0F));
        drawOrientationAxis(graphics, boxLeft, boxTop, boxRight, boxBottom, centerX, centerY, "Z", GIZMO_Z,
                new Vector3f(0.0F, 0.0F, 1.0F));
        drawOrientationPoint(graphics, centerX, centerY, null, GIZMO_BORDER, new Vector3f(-1.0F, 0.0F, 0.0F));
        drawOrientationPoint(graphics, centerX, centerY, null, GIZMO_BORDER, new Vector3f(0.0F, -1.0F, 0.0F));
        drawOrientationPoint(graphics, centerX, centerY, "N", GIZMO_Z, new Vector3f(0.0F, 0.0F, -1.0F));
    }

    private void drawOrientationPoint(
            class_332 graphics,
            int centerX,
            int centerY,
            String label,
            int color,
            Vector3f authoredAxis) {
        // Endpoints are the projected axis times 12 px from the centre. Only the label text is
        // offset.
        Vector3f projected = displayOrientationAxis(authoredAxis, yaw, pitch);
        int endX = centerX + Math.round(projected.x() * GIZMO_AXIS_LENGTH);
        int endY = centerY + Math.round(projected.y() * GIZMO_AXIS_LENGTH);
        fillCircle(graphics, endX, endY, 2, color);
        if (label != null) {
            graphics.method_51433(field_22793, label, endX + 3, endY - field_22793.field_2000 / 2, color, false);
        }
    }

    private void drawOrientationAxis(
            class_332 graphics,
            int boxLeft,
            int boxTop,
            int boxRight,
            int boxBottom,
            int centerX,
            int centerY,
            String label,
            int color,
            Vector3f authoredAxis) {
        // At yaw 0 and pitch 0, +X projects to the left and +Y straight up. +Z projects to the
        // centre with a negative depth, so it gets the square marker.
        Vector3f projected = displayOrientationAxis(authoredAxis, yaw, pitch);
        int endX = centerX + Math.round(projected.x() * GIZMO_AXIS_LENGTH);
        int endY = centerY + Math.round(projected.y() * GIZMO_AXIS_LENGTH);
        drawPixelLine(graphics, centerX, centerY, endX, endY, color);
        // An axis pointing straight away from the viewer collapses to the center; mark it with a square.
        if (endX == centerX && endY == centerY && projected.z() < 0.0F) {
            graphics.method_49601(centerX - 2, centerY - 2, 5, 5, color);
        } else {
            fillCircle(graphics, endX, endY, 2, color);
        }
        int labelWidth = field_22793.method_1727(label);
        // The label is pushed away from the centre on each axis, then clamped 2 px inside the
        // gizmo box.
        int labelX = endX + (projected.x() < 0.0F ? -labelWidth - 3 : 3);
        int labelY = endY + (projected.y() < 0.0F ? -field_22793.field_2000 - 2 : 2);
        labelX = Math.max(boxLeft + 2, Math.min(boxRight - labelWidth - 2, labelX));
        labelY = Math.max(boxTop + 2, Math.min(boxBottom - field_22793.field_2000 - 2, labelY));
        graphics.method_51433(field_22793, label, labelX, labelY, color, false);
    }

    private static void fillCircle(class_332 graphics, int centerX, int centerY, int radius, int color) {
        // Draws one horizontal line per row, with half-width floor(sqrt(r² - dy²)). For example, r
        // 20 and dy 12 give 16.
        for (int offsetY = -radius; offsetY <= radius; offsetY++) {
            int halfWidth = (int) Math.floor(Math.sqrt(radius * radius - offsetY * offsetY));
            graphics.method_25292(centerX - halfWidth, centerX + halfWidth, centerY + offsetY, color);
        }
    }

    /** Midpoint circle outline, one pixel wide. */
    private static void drawCircle(class_332 graphics, int centerX, int centerY, int radius, int color) {
        // The decision value tracks which side of the true circle the next pixel falls on. Each
        // step plots eight mirrored pixels, and the loop stops after one octant, once offsetY
        // passes offsetX.
        int offsetX = radius;
        int offsetY = 0;
        int decision = 1 - radius;
        while (offsetY <= offsetX) {
            drawCirclePixels(graphics, centerX, centerY, offsetX, offsetY, color);
            offsetY++;
            if (decision <= 0) {
                decision += offsetY * 2 + 1;
            } else {
                offsetX--;
                decision += (offsetY - offsetX) * 2 + 1;
            }
        }
    }

    private static void drawCirclePixels(
            class_332 graphics,
            int centerX,
            int centerY,
            int offsetX,
            int offsetY,
            int color) {
        // The eight sign and swap combinations of one octant point cover the full circle.
        drawPixel(graphics, centerX + offsetX, centerY + offsetY, color);
        drawPixel(graphics, centerX + offsetY, centerY + offsetX, color);
        drawPixel(graphics, centerX - offsetY, centerY + offsetX, color);
        drawPixel(graphics, centerX - offsetX, centerY + offsetY, color);
        drawPixel(graphics, centerX - offsetX, centerY - offsetY, color);
        drawPixel(graphics, centerX - offsetY, centerY - offsetX, color);
        drawPixel(graphics, centerX + offsetY, centerY - offsetX, color);
        drawPixel(graphics, centerX + offsetX, centerY - offsetY, color);
    }

    private static void drawPixel(class_332 graphics, int x, int y, int color) {
        // A one-pixel fill.
        graphics.method_25294(x, y, x + 1, y + 1, color);
    }

    /** Bresenham line between two pixels, both ends included. */
    private static void drawPixelLine(class_332 graphics, int startX, int startY, int endX, int endY, int color) {
        // deltaY is kept negative, so a single error term handles both axes. A step can move x, y
        // or both.
        int x = startX;
        int y = startY;
        int deltaX = Math.abs(endX - startX);
        int stepX = startX < endX ? 1 : -1;
        int deltaY = -Math.abs(endY - startY);
        int stepY = startY < endY ? 1 : -1;
        int error = deltaX + deltaY;
        while (true) {
            graphics.method_25294(x, y, x + 1, y + 1, color);
            // The end check comes after plotting, so both end pixels are drawn. For example, (0,0)
            // to (3,1) plots four pixels.
            if (x == endX && y == endY) {
                return;
            }
            int doubledError = error * 2;
            if (doubledError >= deltaY) {
                error += deltaY;
                x += stepX;
            }
            if (doubledError <= deltaX) {
                error += deltaX;
                y += stepY;
            }
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Converts the raw arguments through NativeInput and reports a possible double click
        // before any routing.
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        NativeInput.doubleClick(this, event);
        // The playback mode button sits inside the viewport, so its clicks go to the default
        // handling before the viewport can start orbiting.
        if (playbackModeButton != null && playbackModeButton.method_25405(event.x(), event.y())) {
            return super.method_25402(event.x(), event.y(), event.button());
        }
        if (event.button() == 0 && isInsideViewport(event.x(), event.y())) {
            Rect viewport = viewport(panelWidth());
            int centerX = viewport.right() - GAP - GIZMO_BOX_SIZE / 2;
            int centerY = viewport.bottom() - 36 - GIZMO_BOX_SIZE / 2;
            // A hit snaps the camera to that preset's yaw and pitch and marks the view as
            // orthographic. A miss with the left button inside the viewport starts an orbit.
            CameraView view = gizmoViewAt(centerX, centerY, event.x(), event.y(), yaw, pitch);
            if (view != null) {
                yaw = view.yaw();
                pitch = view.pitch();
                orthographicView = view;
                orbiting = false;
                return true;
            }
            orbiting = true;
            return true;
        }
        return super.method_25402(event.x(), event.y(), event.button());
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        // Any orbit drag leaves the preset view. The turn settings are read again for each drag
        // event.
        if (orbiting && event.button() == 0) {
            orthographicView = null;
            LocalClientSettingsStore.PlayerPreviewTurnSettings previewTurn =
                    LocalClientSettingsRuntime.playerPreviewTurnSettings();
            yaw = orbitYawAfterDrag(yaw, dragX, previewTurn);
            pitch = orbitPitchAfterDrag(pitch, dragY, previewTurn);
            return true;
        }
        return super.method_25403(event.x(), event.y(), event.button(), dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        // Releasing the left button only ends an orbit that a viewport press started.
        if (event.button() == 0 && orbiting) {
            orbiting = false;
            return true;
        }
        return super.method_25406(event.x(), event.y(), event.button());
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        // Zoom changes exponentially. For example, a scroll of 1 multiplies it by e^0.12, about
        // 1.13. It is clamped to 0.35 to 4. Scrolls outside the viewport go to the retained UI,
        // for example the draft scroll view.
        if (isInsideViewport(mouseX, mouseY)) {
            zoom = clamp(zoom * Math.exp(scrollDeltaY * 0.12), 0.35, 4.0);
            return true;
        }
        return retainedUi.mouseScrolled(mouseX, mouseY, scrollDeltaX, scrollDeltaY)
                || super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    public void method_29638(List<Path> paths) {
        // Splits the drop by case-insensitive extension.
        List<Path> bbmodels = paths.stream().filter(EmotePreviewScreen::isBbmodel).toList();
        List<Path> pngs = paths.stream().filter(EmotePreviewScreen::isPng).toList();
        // A path for the editor is only recorded when the drop is exactly one .bbmodel file.
        Path pendingEditor = bbmodels.size() == 1 && paths.size() == 1
                ? bbmodels.get(0).toAbsolutePath().normalize()
                : null;
        try {
            // Exactly one file is accepted: one .bbmodel, or one PNG used as the selected actor's
            // skin. Anything else, such as two files or a different extension, ends with an import
            // error.
            if (bbmodels.size() == 1 && pngs.isEmpty() && paths.size() == 1) {
                // editorSource is set before importing, so a failed import still keeps the dropped
                // path. method_41843 is then called from the error branch. On success, acceptEmote
                // replaces it with the emote's own source.
                editorSource = pendingEditor;
                acceptEmote(session.importDropped(bbmodels));
            } else if (pngs.size() == 1 && bbmodels.isEmpty() && paths.size() == 1) {
                assignSkin(pngs.get(0));
            } else {
                throw new EditorImportException("Drop exactly one .bbmodel emote or one 64x64 actor-skin PNG");
            }
        } catch (IOException | EditorImportException exception) {
            setError("Could not import dropped file", exception);
            if (pendingEditor != null) {
                method_41843();
            }
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Hands the parent screen to field_22787.method_1507.
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25432() {
        // Orbiting stops and frame bindings are released on both close paths.
        orbiting = false;
        releaseBoundStates();
        // Opening a sub screen keeps skins, prop resources and bounds for when this instance
        // returns. The flag is cleared for the next close.
        if (openingSubScreen) {
            openingSubScreen = false;
            retainedUi.deactivate();
            super.method_25432();
            return;
        }
        closePropRenderResources();
        stableBounds = null;
        // Skins close inside try so the retained host and superclass still run if closing throws.
        try {
            skins.close();
        } finally {
            retainedUi.deactivate();
            super.method_25432();
        }
    }

    private void acceptEmote(ImportedEmote imported) throws EditorImportException {
        // Framing and prop resources are built before any field changes. If either throws, the
        // wrapped error leaves the previous emote in place.
        ImportedEmote checked = Objects.requireNonNull(imported, "imported");
        ScaleChannelPolicy importedScalePolicy = ScaleChannelPolicy.ALLOW;
        SceneBounds importedBounds;
        try {
            importedBounds = calculateClipBounds(checked, importedScalePolicy);
            preparePropRenderResources(checked);
        } catch (RuntimeException exception) {
            throw new EditorImportException("Could not prepare the emote prop preview", exception);
        }
        releaseBoundStates();
        emote = checked;
        editorSource = checked.source();
        stableBounds = importedBounds;
        // The policy is reset to ALLOW because the bounds just computed use ALLOW.
        playerScalePolicy = importedScalePolicy;
        selectedActor = 1;
        timelineMillis = 0;
        playbackAgeMillis = 0L;
        resetCamera();
        playing = true;
        // An authored loop plays as LOOP, otherwise as PLAY_ONCE.
        playbackMode = PreviewPlaybackMode.fromAuthoredLoop(emote.loop());
        statusError = false;
        status = "Loaded " + emote.displayName()
                + " with " + emote.actors().size() + " synchronized player actor(s)"
                + " and " + emote.props().size() + " prop(s).";
        // method_41843 is only called when field_22787 is set and field_22789 is positive.
        // acceptBackgroundScene can reach here without either.
        if (field_22787 != null && field_22789 > 0) {
            method_41843();
        }
    }

    private void preparePropRenderResources(ImportedEmote imported) {
        // An emote without props releases any resources from the previous emote and adds none.
        if (imported.props().isEmpty()) {
            closePropRenderResources();
            return;
        }
        // New resources are built in a separate registry. The old ones are closed only after every
        // prop has renderable data, so a failure keeps the current preview working.
        NativeCosmeticTextureRegistry nextTextures = new NativeCosmeticTextureRegistry(class_310.method_1551());
        try {
            List<ImportedCosmetic> cosmetics = new ArrayList<>();
            List<PreviewGeometry> localGeometries = new ArrayList<>();
            for (ImportedEmote.Prop prop : imported.props()) {
                cosmetics.add(prop.geometry());
                localGeometries.add(propPreviewPlanner.planReflectedModelX(prop.geometry()));
            }
            List<NativeCosmeticRenderData> nextRenderData = nextTextures.prepareScene(cosmetics, localGeometries);
            for (int index = 0; index < nextRenderData.size(); index++) {
                NativeCosmeticRenderData renderData = nextRenderData.get(index);
                // Render data lines up with the props list by position. One empty entry rejects
                // the whole emote and names that prop.
                if (renderData.isEmpty()) {
                    throw new IllegalArgumentException("Emote prop "
                            + imported.props().get(index).name()
                            + " has no renderable geometry");
                }
            }
            closePropRenderResources();
            propTextures = nextTextures;
            propRenderData.addAll(nextRenderData);
        } catch (RuntimeException | Error failure) {
            nextTextures.close();
            throw failure;
        }
    }

    private EmotePreviewRenderRegistry.SceneSubmission propScene(
            long sampleTime,
            double sampleWeight,
            double primaryOffset) {
        // Returns null when there are no props, so extractActors can skip binding the registry.
        if (propRenderData.isEmpty()) {
            return null;
        }
        // Prop render data and the emote's props must match one to one, because prop i uses
        // propRenderData[i - 1].
        if (propRenderData.size() != emote.props().size()) {
            throw new IllegalStateException(
                    "Emote prop render resources no longer match the draft");
        }
        List<EmotePreviewRenderRegistry.PropSubmission> props =
                new ArrayList<>(propRenderData.size());
        for (int index = 0; index < propRenderData.size(); index++) {
            // Props are numbered from 1. Props hidden at this time are left out, and if every prop
            // is hidden the method returns null.
            if (!emote.isPropVisible(index + 1, sampleTime)) {
                continue;
            }
            props.add(new EmotePreviewRenderRegistry.PropSubmission(
                    propRenderData.get(index),
                    emote.sampleProp(index + 1, sampleTime, sampleWeight)));
        }
        if (props.isEmpty()) {
            return null;
        }
        // The props are shifted opposite to the primary's offset. For example, a primary at
        // -0.9375 puts the props at +0.9375.
        return new EmotePreviewRenderRegistry.SceneSubmission(
                props,
                -primaryOffset,
                (float) VANILLA_PLAYER_RENDER_SCALE);
    }

    private void closePropRenderResources() {
        // Safe to call twice: the registry is nulled after closing, and the list is simply
        // cleared.
        if (propTextures != null) {
            propTextures.close();
            propTextures = null;
        }
        propRenderData.clear();
    }

    private void assignNewestSkin() {
        try {
            // The folder is created first, so a fresh install reports that no PNG is staged
            // instead of a missing directory.
            Files.createDirectories(skinDirectory);
            Path newest = newestSkin(skinDirectory);
            if (newest == null) {
                throw new IOException("No .png skins are staged in " + skinDirectory);
            }
            assignSkin(newest);
        } catch (IOException | EditorImportException exception) {
            setError("Could not assign staged skin", exception);
        }
    }

    private void assignSkin(Path file) throws IOException, EditorImportException {
        // A skin can only be assigned once an emote is loaded. It always goes to the selected
        // actor.
        if (emote == null) {
            throw new EditorImportException("Load an emote before assigning an actor skin");
        }
        skins.assign(selectedActor, file);
        statusError = false;
        status = "Assigned " + skins.label(selectedActor)
                + " to Actor " + selectedActor + ".";
        // The rebuild shows the new skin source in that actor's label.
        method_41843();
    }

    private void useAccountSkin() {
        skins.useAccount(selectedActor);
        statusError = false;
        status = "Actor " + selectedActor + " now uses your account skin.";
        method_41843();
    }

    private void selectActor(int actorIndex) {
        selectedActor = actorIndex;
        statusError = false;
        status = "Actor " + actorIndex + " selected. Drop a 64x64 PNG to assign its skin.";
        method_41843();
    }

    private void selectModel(class_8685.class_7920 model) {
        // The model widget already shows the new value, so only the actor labels and the skin
        // button are refreshed, without a rebuild.
        actorModels[selectedActor - 1] = Objects.requireNonNull(model, "model");
        statusError = false;
        status = "Actor " + selectedActor + " uses the "
                + modelLabel(model).getString().toLowerCase(Locale.ROOT) + " player model.";
        updateActorButtons();
    }

    private void togglePlayback() {
        if (emote == null) {
            return;
        }
        // Pressing Play after a non-looping run has finished rewinds to 0 and resets the fade age
        // first. Pause and resume mid-clip keep the current time.
        if (!playbackMode.loops() && timelineMillis >= emote.durationMillis()) {
            timelineMillis = 0;
            playbackAgeMillis = 0L;
        }
        playing = !playing;
        updateControls();
    }

    private void openSubScreen(class_437 screen) {
        // The flag must be set before the switch, because switching runs this screen's close
        // handler.
        openingSubScreen = true;
        field_22787.method_1507(screen);
    }

    private void restart() {
        timelineMillis = 0;
        playbackAgeMillis = 0L;
        // Restart rewinds even with no emote loaded, but only plays when one is loaded.
        playing = emote != null;
        updateControls();
    }

    /** Change only the preview transport, never the imported draft or saved loop flag. */
    private void selectPlaybackMode(PreviewPlaybackMode mode) {
        playbackMode = Objects.requireNonNull(mode, "mode");
        // Switching to LOOP at the clip end rewinds and plays. Other switches keep the current
        // time and play state.
        if (playbackMode.loops() && emote != null && timelineMillis >= emote.durationMillis()) {
            timelineMillis = 0;
            playbackAgeMillis = 0L;
            playing = true;
        }
        statusError = false;
        status = "Preview playback set to " + playbackMode.label().getString() + ".";
        updateControls();
    }

    /** Recalculate tight framing whenever the temporary preview sampling policy changes. */
    private void toggleExperimentalScale() {
        if (!hasExperimentalPlayerScale()) {
            return;
        }
        // The new bounds are computed before the policy is stored. If the computation throws, both
        // the policy and the framing stay as they were.
        ScaleChannelPolicy next = playerScalePolicy.allowsScale()
                ? ScaleChannelPolicy.SUPPRESS
                : ScaleChannelPolicy.ALLOW;
        try {
            SceneBounds nextBounds = calculateClipBounds(emote, next);
            playerScalePolicy = next;
            stableBounds = nextBounds;
            statusError = false;
            status = next.allowsScale()
                    ? "Experimental player scaling is enabled for this preview."
                    : "Player scaling is disabled for this preview; original keyframes are retained.";
            updateControls();
        } catch (RuntimeException failure) {
            setError("Could not change experimental scaling preview", failure);
        }
    }

    private long sampleTime(float partialTick) {
        if (emote == null) {
            return 0L;
        }
        long time = timelineMillis;
        if (playing) {
            // The partial tick adds 0 to 50 ms, and only while playing. For example, at 400 ms
            // with a partial tick of 0.5, the sample is at 425 ms.
            long partialMillis = Math.max(
                    0L,
                    Math.min(MILLIS_PER_TICK, Math.round(partialTick * MILLIS_PER_TICK)));
            time += partialMillis;
        }
        // Looping wraps the interpolated time. For example, 990 + 25 in a 1000 ms clip gives 15.
        // Other modes clamp at the duration.
        if (playbackMode.loops()) {
            return time % emote.durationMillis();
        }
        return Math.min(time, emote.durationMillis());
    }

    private double sampleWeight(float partialTick) {
        // A non-finite partial tick counts as 0. Otherwise it is clamped to 0 to 1, and it only
        // counts while playing.
        long partialMillis = playing && Float.isFinite(partialTick)
                ? Math.round(Math.max(0.0F, Math.min(partialTick, 1.0F)) * MILLIS_PER_TICK)
                : 0L;
        // Fade-in and fade-out both use the same configured fade length. Whether the weight fades
        // at the end depends on the mode.
        return BlendWeights.envelope(
                saturatedAdd(playbackAgeMillis, partialMillis),
                emote.durationMillis(),
                LocalClientSettingsRuntime.animationFadeMillis(),
                LocalClientSettingsRuntime.animationFadeMillis(),
                playbackMode.fadesAtEnd());
    }

    private static long saturatedAdd(long value, long increment) {
        // For a non-negative increment, the sum stops at Long.MAX_VALUE. For example, MAX - 10
        // plus 50 gives MAX.
        return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : value + increment;
    }

    private void releaseBoundStates() {
        // The primary is unbound from the preview registry, and every state from the animation
        // registry, before the list is emptied.
        if (boundPrimary != null) {
            EmotePreviewRenderRegistry.unbind(boundPrimary);
            boundPrimary = null;
        }
        for (PlayerRenderState state : boundStates) {
            PlayerAnimationRenderRegistry.unbind(state);
        }
        boundStates.clear();
    }

    private void updateControls() {
        // Play shows Pause or Play. Its field_22763 and that of the mode cycle are true only while
        // an emote is loaded.
        if (playButton != null) {
            playButton.method_25355(playLabel());
            playButton.field_22763 = emote != null;
        }
        if (playbackModeButton != null) {
            playbackModeButton.field_22763 = emote != null;
        }
        if (scaleButton != null) {
            scaleButton.method_25355(scaleLabel());
            scaleButton.field_22763 = hasExperimentalPlayerScale();
        }
        updateActorButtons();
    }

    private void updateActorButtons() {
        // Labels run from 1 to match the actor indices. The selected actor's button gets a false
        // field_22763.
        for (int index = 0; index < actorButtons.size(); index++) {
            int actorIndex = index + 1;
            class_4185 button = actorButtons.get(index);
            button.method_25355(actorLabel(actorIndex));
            button.field_22763 = actorIndex != selectedActor;
        }
        if (skinButton != null) {
            skinButton.method_25355(selectedSkinLabel());
        }
    }

    private class_2561 actorLabel(int actorIndex) {
        // For example, the selected second actor with a local slim skin reads "> Actor 2 | Local |
        // Slim".
        String marker = actorIndex == selectedActor ? "> " : "";
        String model = actorModels[actorIndex - 1] == class_8685.class_7920.field_41122
                ? "Slim"
                : "Wide";
        String skin = skins.usesLocalSkin(actorIndex) ? "Local" : "Account";
        return class_2561.method_43470(marker + "Actor " + actorIndex + " | " + skin + " | " + model);
    }

    private class_2561 selectedSkinLabel() {
        return class_2561.method_43470("Assign newest skin PNG");
    }

    private class_2561 playLabel() {
        return class_2561.method_43470(playing ? "Pause" : "Play");
    }

    private class_2561 scaleLabel() {
        return class_2561.method_43470(playerScalePolicy.allowsScale()
                ? "Scale (Experimental): On"
                : "Scale (Experimental): Off");
    }

    private boolean hasExperimentalPlayerScale() {
        // True only for a loaded emote whose scale usage reports detection.
        return emote != null && emote.playerScaleUsage().detected();
    }

    private String firstOrdinaryWarning() {
        if (emote == null) {
            return null;
        }
        // Returns the first warning, skipping the import's scale notice while the scale lines are
        // shown. The string must match the import text exactly for the skip to work.
        for (String warning : emote.warnings()) {
            if (hasExperimentalPlayerScale()
                    && "Experimental feature: animated player scaling was detected. Scaling can be suppressed without removing authored position or rotation."
                    .equals(warning)) {
                continue;
            }
            return warning;
        }
        return null;
    }

    private static class_2561 modelLabel(class_8685.class_7920 model) {
        return class_2561.method_43470(
                model == class_8685.class_7920.field_41122 ? "Slim" : "Wide");
    }

    private static void preparePreviewState(PlayerRenderState state) {
        // Sets bodyRot to 180 and clears the name tag, score, shadow, fire, invisibility,
        // spectator and glow flags, so none of them from the idle preset shows in the preview.
        state.bodyRot = 180.0F;
        state.nameTag = null;
        state.scoreText = null;
        NativeRenderStates.suppressShadow(state);
        state.displayFireAnimation = false;
        state.isInvisible = false;
        state.isInvisibleToPlayer = false;
        state.isSpectator = false;
        state.appearsGlowing = false;
    }

    private static Path newestSkin(Path directory) throws IOException {
        Path newest = null;
        long newestModified = Long.MIN_VALUE;
        int entries = 0;
        // Every entry counts toward the 512 limit, including folders and non-PNG files. Going over
        // it fails with an IOException instead of a partial result.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
            for (Path candidate : files) {
                if (++entries > MAXIMUM_STAGED_ENTRIES) {
                    throw new IOException("The staged skin directory exceeds "
                            + MAXIMUM_STAGED_ENTRIES + " entries");
                }
                // Symbolic links and non-regular entries are skipped without following links.
                // Matching ignores letter case, so Skin.PNG qualifies.
                if (Files.isSymbolicLink(candidate)
                        || !Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)
                        || !isPng(candidate)) {
                    continue;
                }
                long modified = Files.getLastModifiedTime(candidate, LinkOption.NOFOLLOW_LINKS).toMillis();
                // Only a strictly newer time replaces the pick, so among equal times the first
                // entry listed wins. With no PNG at all, the result is null.
                if (newest == null || modified > newestModified) {
                    newest = candidate;
                    newestModified = modified;
                }
            }
        }
        return newest;
    }

    private void ensureDirectories() {
        try {
            Files.createDirectories(skinDirectory);
        } catch (IOException exception) {
            setError("Could not create local emote folders", exception);
        }
    }

    private void setError(String prefix, Exception exception) {
        // A null or blank message falls back to the exception's simple class name. Line breaks
        // become spaces so the status stays on one line.
        String message = exception.getMessage();
        this.status = prefix + ": "
                + (message == null || message.isBlank()
                ? exception.getClass().getSimpleName()
                : message.replace('\n', ' ').replace('\r', ' '));
        this.statusError = true;
    }

    private static boolean isBbmodel(Path path) {
        return hasExtension(path, ".bbmodel");
    }

    private static boolean isPng(Path path) {
        return hasExtension(path, ".png");
    }

    private static boolean hasExtension(Path path, String extension) {
        // False for a null path or one without a file name. The extension match ignores letter
        // case.
        return path != null
                && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension);
    }

    private boolean isInsideViewport(double mouseX, double mouseY) {
        Rect viewport = viewport(panelWidth());
        // The left and top edges count as inside, the right and bottom do not.
        return mouseX >= viewport.left()
                && mouseX < viewport.right()
                && mouseY >= viewport.top()
                && mouseY < viewport.bottom();
    }

    private int panelWidth() {
        // Prefers the laid-out side panel width. Without one it uses a third of field_22789, kept
        // between 170 and 250: 900 gives 250, 420 gives 170.
        UiRect retained = retainedUi.bounds(LEFT_PANEL_ID);
        if (retained != null && retained.width() >= 1.0D) {
            return Math.max(1, (int) Math.round(retained.width()));
        }
        return Math.min(250, Math.max(170, field_22789 / 3));
    }

    private Rect viewport(int panelWidth) {
        // Prefers the laid-out preview bounds, with edges rounded. The fallback, for field_22789
        // 800, field_22790 480 and panel 250, is left 258, top 44, width 532, height 412.
        UiRect retained = retainedUi.bounds(PREVIEW_ID);
        if (retained != null
                && retained.width() >= 1.0D
                && retained.height() >= 1.0D) {
            int left = (int) Math.round(retained.x());
            int top = (int) Math.round(retained.y());
            return new Rect(
                    left,
                    top,
                    Math.max(1, (int) Math.round(retained.right()) - left),
                    Math.max(1, (int) Math.round(retained.bottom()) - top));
        }
        int left = panelWidth + GAP;
        int top = HEADER_HEIGHT + 8;
        return new Rect(
                left,
                top,
                Math.max(1, field_22789 - left - MARGIN),
                Math.max(1, field_22790 - top - FOOTER_HEIGHT));
    }

    static SceneBounds calculateClipBounds(ImportedEmote emote) {
        // Frames with player scaling allowed, the same policy acceptEmote starts with.
        return calculateClipBounds(emote, ScaleChannelPolicy.ALLOW);
    }

    /** Frame the whole emote clip rather than only its rest pose. */
    static SceneBounds calculateClipBounds(ImportedEmote emote, ScaleChannelPolicy playerScalePolicy) {
        // Local prop spheres are computed once, then every actor and prop is unioned at every
        // sample time.
        ImportedEmote checked = Objects.requireNonNull(emote, "emote");
        ScaleChannelPolicy checkedPolicy = Objects.requireNonNull(playerScalePolicy, "playerScalePolicy");
        SceneBoundsAccumulator bounds = new SceneBoundsAccumulator();
        List<PropLocalBounds> propBounds = propLocalBounds(checked);
        for (long timelineMillis : framingSampleTimes(checked)) {
            includeSample(bounds, checked, propBounds, timelineMillis, checkedPolicy);
        }
        return bounds.build();
    }

    static List<Long> framingSampleTimes(ImportedEmote emote) {
        ImportedEmote checked = Objects.requireNonNull(emote, "emote");
        // For example, a 1000 ms clip with keys at 250 and 500 gets 0, 249, 250, 499, 500 and
        // 1000. The lattice then covers every millisecond, since its 1000 intervals are 1 ms each.
        long durationMillis = checked.durationMillis();
        TreeSet<Long> times = new TreeSet<>();
        // Include both edges of the clip.
        times.add(0L);
        // The TreeSet sorts the times and drops duplicates. Key times are taken as given, so a key
        // beyond the duration is still sampled.
        times.add(durationMillis);
        for (long keyframeTimeMillis : checked.keyframeTimesMillis()) {
            times.add(keyframeTimeMillis);
            // Also sample the millisecond before each key, which catches the value held before a step.
            times.add(Math.max(0L, keyframeTimeMillis - 1L));
        }
        // Add a bounded uniform lattice of samples between the keys.
        int intervals = (int) Math.min(durationMillis, MAXIMUM_FRAMING_INTERVALS);
        for (int index = 1; index < intervals; index++) {
            times.add(durationMillis * index / intervals);
        }
        return List.copyOf(times);
    }

    static SceneBounds sampleBounds(ImportedEmote emote, long timelineMillis) {
        return sampleBounds(emote, timelineMillis, ScaleChannelPolicy.ALLOW);
    }

    static SceneBounds sampleBounds(
            ImportedEmote emote,
            long timelineMillis,
            ScaleChannelPolicy playerScalePolicy) {
        // The time is clamped into the clip before sampling. For example, -5 ms samples at 0.
        ImportedEmote checked = Objects.requireNonNull(emote, "emote");
        SceneBoundsAccumulator bounds = new SceneBoundsAccumulator();
        includeSample(
                bounds,
                checked,
                propLocalBounds(checked),
                Math.max(0L, Math.min(timelineMillis, checked.durationMillis())),
                Objects.requireNonNull(playerScalePolicy, "playerScalePolicy"));
        return bounds.build();
    }

    /** Bound one already-sampled actor with the same part geometry used for clip framing. */
    static SceneBounds actorBounds(EmoteActorPose sampledActor) {
        // Uses a render offset of 0, so the bounds are in the actor's own frame without formation
        // spacing.
        EmoteActorPose sampled = Objects.requireNonNull(sampledActor, "sampledActor");
        SceneBoundsAccumulator bounds = new SceneBoundsAccumulator();
        includeActor(
                bounds,
                0.0,
                sampled.actorTransform(),
                sampled.actorPivotOffsetBlocks(),
                sampled.bonePose(),
                sampled.bonePivotOffsetsBlocks(),
                sampled.rigProfile());
        return bounds.build();
    }

    static SceneBounds calculateActorClipBounds(ImportedEmote emote, int actorIndex) {
        return calculateActorClipFraming(emote, actorIndex).motionBounds();
    }

    /** Frame one actor's motion over the clip and record its tallest sampled height in a single pass. */
    static ActorClipFraming calculateActorClipFraming(ImportedEmote emote, int actorIndex) {
        ImportedEmote checked = Objects.requireNonNull(emote, "emote");
        SceneBoundsAccumulator bounds = new SceneBoundsAccumulator();
        // Height starts at 0 and only grows. ActorClipFraming rejects 0, so at least one sample
        // needs a positive height. Samples use the sampleActor overload without a scale policy.
        double maximumActorHeight = 0.0;
        for (long timeMillis : framingSampleTimes(checked)) {
            SceneBounds sampledBounds = actorBounds(checked.sampleActor(actorIndex, timeMillis));
            bounds.include(sampledBounds);
            maximumActorHeight = Math.max(maximumActorHeight, sampledBounds.height());
        }
        return new ActorClipFraming(bounds.build(), maximumActorHeight);
    }

    private static void includeSample(
            SceneBoundsAccumulator bounds,
            ImportedEmote emote,
            List<PropLocalBounds> propBounds,
            long timelineMillis,
            ScaleChannelPolicy playerScalePolicy) {
        // Each actor is placed at its formation render offset and sampled under the given policy.
        for (ImportedEmote.Actor actor : emote.actors()) {
            EmoteActorPose sampled = emote.sampleActor(actor.index(), timelineMillis, playerScalePolicy);
            includeActor(
                    bounds,
                    renderFormationOffset(actor),
                    sampled.actorTransform(),
                    sampled.actorPivotOffsetBlocks(),
                    sampled.bonePose(),
                    sampled.bonePivotOffsetsBlocks(),
                    sampled.rigProfile());
        }
        for (PropLocalBounds propBoundsEntry : propBounds) {
            // The prop transform moves the local centre. X is then mirrored and every axis scaled.
            // The radius grows by the largest scale component: a 0.5 radius with scale (1, 2, 1)
            // frames at 0.9375.
            Transform transform = emote.sampleProp(propBoundsEntry.index(), timelineMillis);
            Vector3 semanticCenter = applyTransform(transform, propBoundsEntry.center());
            bounds.include(
                    new Vector3(
                            -VANILLA_PLAYER_RENDER_SCALE * semanticCenter.x(),
                            VANILLA_PLAYER_RENDER_SCALE * semanticCenter.y(),
                            VANILLA_PLAYER_RENDER_SCALE * semanticCenter.z()),
                    VANILLA_PLAYER_RENDER_SCALE * propBoundsEntry.radius()
                            * maximumScale(transform));
        }
    }

    private static List<PropLocalBounds> propLocalBounds(ImportedEmote emote) {
        // Returns an empty list when there are no props, and no planner is created in that case.
        if (emote.props().isEmpty()) {
            return List.of();
        }
        CosmeticPreviewPlanner planner = new CosmeticPreviewPlanner();
        List<PropLocalBounds> output = new ArrayList<>(emote.props().size());
        for (ImportedEmote.Prop prop : emote.props()) {
            PreviewBounds bounds = planner.plan(prop.geometry()).bounds();
            Vector3 center = new Vector3(
                    (bounds.minX() + bounds.maxX()) * 0.5,
                    (bounds.minY() + bounds.maxY()) * 0.5,
                    (bounds.minZ() + bounds.maxZ()) * 0.5);
            // The radius is half the box diagonal, so the sphere encloses the whole box. For
            // example, a 1 x 2 x 2 box gives sqrt(0.25 + 1 + 1) = 1.5.
            double halfWidth = bounds.width() * 0.5;
            double halfHeight = bounds.height() * 0.5;
            double halfDepth = bounds.depth() * 0.5;
            double radius = Math.sqrt(
                    halfWidth * halfWidth
                            + halfHeight * halfHeight
                            + halfDepth * halfDepth);
            output.add(new PropLocalBounds(prop.index(), center, radius));
        }
        return List.copyOf(output);
    }

    private static float sceneScale(Rect viewport, SceneBounds bounds) {
        // The scene fills 76 % of the height or 82 % of the width, whichever is smaller, with a
        // floor of 0.01. For example, 402 x 302 px with diameter 3 gives min(76, 109.3) = 76.
        float byHeight = (float) (Math.max(1, viewport.height() - 2) * 0.76 / bounds.diameter());
        float byWidth = (float) (Math.max(1, viewport.width() - 2) * 0.82 / bounds.diameter());
        return Math.max(0.01F, Math.min(byHeight, byWidth));
    }

    /**
     * Apply the vanilla player render scale to the formation offset that
     * spreads actors away from center.
     */
    static double renderFormationOffset(ImportedEmote.Actor actor) {
        // The sign flip matches the mirrored X used in framing, so an offset of 2 blocks renders
        // at -1.875.
        return -VANILLA_PLAYER_RENDER_SCALE
                * Objects.requireNonNull(actor, "actor").formationOffsetBlocks();
    }

    /**
     * Turn the scene half a revolution about Y into Minecraft's entity-facing
     * convention, then apply the camera rotation.
     */
    static Quaternionf sceneEntityRotation(Quaternionf cameraRotation) {
        // This builds the product Y(pi) times camera. A vector transformed by the result is
        // rotated by the camera first, then by the half turn.
        return new Quaternionf()
                .rotateY((float) Math.PI)
                .mul(Objects.requireNonNull(cameraRotation, "cameraRotation"));
    }

    /** Build the orbit camera rotation from pitch about X and yaw about Y. */
    static Quaternionf cameraRotation(double yaw, double pitch) {
        // This builds X(pitch) times Y(yaw), so a vector is turned by yaw first, then by pitch.
        return new Quaternionf()
                .rotateX((float) pitch)
                .rotateY((float) yaw);
    }

    static double orbitPitchAfterDrag(double currentPitch, double dragY) {
        // Uses the default turn settings.
        return orbitPitchAfterDrag(
                currentPitch,
                dragY,
                LocalClientSettingsStore.PlayerPreviewTurnSettings.defaults());
    }

    private static int playbackControlWidth(Rect viewport) {
        // The control is at most 154 px and leaves 8 px on each side of the viewport. A 100 px
        // viewport gives 84, and very narrow ones give 1.
        return Math.max(
                1,
                Math.min(PLAYBACK_CONTROL_WIDTH, viewport.width() - GAP * 2));
    }

    /**
     * Apply one rendered mouse displacement to the orbit pitch, clamped short
     * of looking straight up or down.
     */
    static double orbitPitchAfterDrag(
            double currentPitch,
            double dragY,
            LocalClientSettingsStore.PlayerPreviewTurnSettings previewTurn) {
        // If the settings pass the drag through unchanged, a 50 px drag adds 0.6 radians. The
        // result stays within plus or minus MAXIMUM_PITCH_RADIANS.
        return clamp(
                currentPitch + previewTurn.verticalDrag(dragY) * ORBIT_RADIANS_PER_PIXEL,
                -MAXIMUM_PITCH_RADIANS,
                MAXIMUM_PITCH_RADIANS);
    }

    /** Apply one horizontal drag to the orbit yaw with the default turn settings. */
    static double orbitYawAfterDrag(double currentYaw, double dragX) {
        return orbitYawAfterDrag(
                currentYaw,
                dragX,
                LocalClientSettingsStore.PlayerPreviewTurnSettings.defaults());
    }

    static double orbitYawAfterDrag(
            double currentYaw,
            double dragX,
            LocalClientSettingsStore.PlayerPreviewTurnSettings previewTurn) {
        // Yaw is neither wrapped nor clamped, so repeated drags can grow it past a full turn.
        return currentYaw + previewTurn.horizontalDrag(dragX) * ORBIT_RADIANS_PER_PIXEL;
    }

    /**
     * Project a Sybevex-authored axis to the 2-D gizmo. The renderer's native
     * scene uses opengl_x = -authored_x, so X is mirrored once before the
     * native vector is displayed.
     */
    static Vector3f displayOrientationAxis(Vector3f authoredAxis, double yaw, double pitch) {
        // At yaw 0 and pitch 0, authored +X becomes native -X. The half turn then sends it back to
        // +X, and the screen flip puts it at (-1, 0, 0), on the gizmo's left.
        Vector3f checkedAxis = Objects.requireNonNull(authoredAxis, "authoredAxis");
        return displayNativeVector(
                new Vector3f(-checkedAxis.x(), checkedAxis.y(), checkedAxis.z()),
                yaw,
                pitch);
    }

    /**
     * Rotate a renderer-native vector with the same entity basis used for the
     * player and props, then flip X and Y into gizmo screen coordinates.
     */
    static Vector3f displayNativeVector(Vector3f nativeVector, double yaw, double pitch) {
        Vector3f rotated = sceneEntityRotation(cameraRotation(yaw, pitch))
                .transform(new Vector3f(Objects.requireNonNull(nativeVector, "nativeVector")));
        // Screen Y grows downward, so Y is negated. X is negated as well, and Z is kept as the
        // depth value that callers use for markers and tie-breaking.
        return rotated.set(-rotated.x(), -rotated.y(), rotated.z());
    }

    /**
     * Return the gizmo axis endpoint nearest a click, preferring the one
     * nearer the viewer on ties, or null when none is within the hit radius.
     */
    static CameraView gizmoViewAt(
            int centerX,
            int centerY,
            double mouseX,
            double mouseY,
            double yaw,
            double pitch) {
        // Every preset axis is tested with squared distances against a limit of 36. At yaw 0 and
        // pitch 0, SOUTH and NORTH both project to the centre. A click there ties at 0, and NORTH
        // wins with depth 1 against -1.
        CameraView nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        float nearestDepth = Float.NEGATIVE_INFINITY;
        for (CameraView view : CameraView.values()) {
            Vector3f point = displayOrientationAxis(view.axis(), yaw, pitch);
            double offsetX = mouseX - centerX - point.x() * GIZMO_AXIS_LENGTH;
            double offsetY = mouseY - centerY - point.y() * GIZMO_AXIS_LENGTH;
            double distance = offsetX * offsetX + offsetY * offsetY;
            if (distance < nearestDistance
                    || distance == nearestDistance && point.z() > nearestDepth) {
                nearest = view;
                nearestDistance = distance;
                nearestDepth = point.z();
            }
        }
        return nearestDistance <= GIZMO_HIT_RADIUS * GIZMO_HIT_RADIUS ? nearest : null;
    }

    private void resetCamera() {
        // Yaw 0, pitch 0, zoom 1, and free orbit with no preset view.
        yaw = NORTH_YAW_RADIANS;
        pitch = LEVEL_PITCH_RADIANS;
        zoom = 1.0;
        orbiting = false;
        orthographicView = null;
    }

    private static void includeActor(
            SceneBoundsAccumulator bounds,
            double renderOffset,
            Transform actorTransform,
            Vector3 actorPivotOffset,
            Pose bonePose,
            Map<Identifier, Vector3> bonePivotOffsets,
            EmoteRigProfile rigProfile) {
        // Precise rigs are framed from mesh bounds and leave this method. All other rigs use the
        // per-part spheres below.
        if (rigProfile == EmoteRigProfile.PRECISE) {
            includePreciseActor(bounds, renderOffset, actorTransform, actorPivotOffset, bonePose, bonePivotOffsets);
            return;
        }
        Transform rootTransform = bonePose.transform(CosmeticAnchors.ROOT);
        Transform bodyTransform = bonePose.transform(CosmeticAnchors.BODY);
        Transform upperBodyTransform = bonePose.transform(CosmeticAnchors.UPPER_BODY);
        // The body and upper-body transforms only move child parts when that bone is present in
        // the pose.
        boolean bodyAnimated = bonePose.contains(CosmeticAnchors.BODY);
        boolean upperBodyAnimated = bonePose.contains(CosmeticAnchors.UPPER_BODY);
        Transform bodyParent = PlayerAnimationTransforms.pivotedTransform(
                bodyTransform,
                bonePivotOffsets.getOrDefault(CosmeticAnchors.BODY, Vector3.ZERO));
        Transform upperBodyParent = PlayerAnimationTransforms.pivotedTransform(
                upperBodyTransform,
                bonePivotOffsets.getOrDefault(CosmeticAnchors.UPPER_BODY, Vector3.ZERO));
        for (PartGeometry geometry : PLAYER_PARTS) {
            Transform partTransform = bonePose.transform(geometry.boneId());
            // The part's own transform turns its centre about the part pivot, shifted by the bone
            // pivot offset.
            Vector3 center = applyAround(
                    partTransform,
                    geometry.pivot().add(bonePivotOffsets.getOrDefault(geometry.boneId(), Vector3.ZERO)),
                    geometry.center());
            double radiusScale = maximumScale(partTransform);
            // Upper body comes first and also moves the BODY part itself. Body only moves the head
            // and arms, and only when upper body is not animated. The radius picks up each applied
            // transform's largest scale.
            if (upperBodyAnimated
                    && (geometry.bodyChild() || CosmeticAnchors.BODY.equals(geometry.boneId()))) {
                center = applyTransform(upperBodyParent, center);
                radiusScale *= maximumScale(upperBodyTransform);
            } else if (bodyAnimated && geometry.bodyChild()) {
                center = applyTransform(bodyParent, center);
                radiusScale *= maximumScale(bodyTransform);
            }
            // The root, then the actor transform, apply to every part after its bone and parent
            // transforms.
            center = applyAround(
                    rootTransform,
                    bonePivotOffsets.getOrDefault(CosmeticAnchors.ROOT, Vector3.ZERO),
                    center);
            radiusScale *= maximumScale(rootTransform);
            center = applyAround(actorTransform, actorPivotOffset, center);
            radiusScale *= maximumScale(actorTransform);
            // With identity transforms, the head's centre (0, 1.75, 0) frames at (renderOffset,
            // 1.640625, 0) with radius 0.46875.
            bounds.include(
                    new Vector3(
                            renderOffset - VANILLA_PLAYER_RENDER_SCALE * center.x(),
                            VANILLA_PLAYER_RENDER_SCALE * center.y(),
                            VANILLA_PLAYER_RENDER_SCALE * center.z()),
                    VANILLA_PLAYER_RENDER_SCALE * PART_BOUND_RADIUS * radiusScale);
        }
    }

    /**
     * Precise rigs are framed by the eight corners of the precise mesh's local
     * framing bounds, carried through the root and actor transforms, rather
     * than by per-part spheres.
     */
    private static void includePreciseActor(
            SceneBoundsAccumulator bounds,
            double renderOffset,
            Transform actorTransform,
            Vector3 actorPivotOffset,
            Pose bonePose,
            Map<Identifier, Vector3> bonePivotOffsets) {
        // Only the root and actor transforms move the corners. Bone motion is already inside the
        // local framing bounds.
        Transform rootTransform = bonePose.transform(CosmeticAnchors.ROOT);
        PrecisePlayerMesh.FramingBounds localBounds = PrecisePlayerMesh.framingBounds(
                PlayerAnimationTransforms.partPose(bonePose, EmoteRigProfile.PRECISE));
        Vector3 minimum = localBounds.minimum();
        Vector3 maximum = localBounds.maximum();
        for (int xIndex = 0; xIndex < 2; xIndex++) {
            double x = xIndex == 0 ? minimum.x() : maximum.x();
            for (int yIndex = 0; yIndex < 2; yIndex++) {
                double y = yIndex == 0 ? minimum.y() : maximum.y();
                for (int zIndex = 0; zIndex < 2; zIndex++) {
                    double z = zIndex == 0 ? minimum.z() : maximum.z();
                    Vector3 point = applyAround(
                            rootTransform,
                            bonePivotOffsets.getOrDefault(CosmeticAnchors.ROOT, Vector3.ZERO),
                            new Vector3(x, y, z));
                    point = applyAround(actorTransform, actorPivotOffset, point);
                    // The corners are added as points with radius 0, mirrored and scaled like the
                    // part centres.
                    bounds.include(
                            new Vector3(
                                    renderOffset - VANILLA_PLAYER_RENDER_SCALE * point.x(),
                                    VANILLA_PLAYER_RENDER_SCALE * point.y(),
                                    VANILLA_PLAYER_RENDER_SCALE * point.z()),
                            0.0);
                }
            }
        }
    }

    private static Vector3 applyTransform(Transform transform, Vector3 point) {
        // Scale, then rotation, then translation. For example, scale 2, no rotation and
        // translation (0, 1, 0) take (1, 0, 0) to (2, 1, 0).
        return transform.translation().add(transform.rotation().rotate(point.multiply(transform.scale())));
    }

    private static Vector3 applyAround(Transform transform, Vector3 pivot, Vector3 point) {
        // Works relative to the pivot. For example, pivot (0, 1, 0), point (0, 2, 0), scale 2 and
        // no translation give (0, 3, 0).
        Vector3 relative = point.add(pivot.multiply(-1.0));
        return pivot.add(transform.translation())
                .add(transform.rotation().rotate(relative.multiply(transform.scale())));
    }

    private static double maximumScale(Transform transform) {
        Vector3 scale = transform.scale();
        // The largest of the three scale components. For example, (1, 2, 0.5) gives 2.
        return Math.max(scale.x(), Math.max(scale.y(), scale.z()));
    }

    private String fit(String value, int availableWidth) {
        // Text that fits is returned unchanged. Otherwise method_27523 cuts it to the width left
        // after the "..." suffix, and the suffix is appended.
        if (field_22793.method_1727(value) <= availableWidth) {
            return value;
        }
        String suffix = "...";
        int contentWidth = Math.max(0, availableWidth - field_22793.method_1727(suffix));
        return field_22793.method_27523(value, contentWidth) + suffix;
    }

    private static String formatTime(long millis) {
        // Always two decimals with a dot. For example, 1500 becomes "1.50s".
        return String.format(Locale.ROOT, "%.2fs", millis / 1000.0);
    }

    /** Local-only preview transport. */
    enum PreviewPlaybackMode {
        /**
         * LOOP wraps and never fades at the end. PLAY_ONCE stops and fades out. FREEZE_LAST_FRAME
         * stops at the end without a fade-out.
         */
        LOOP("Loop", true, false),
        PLAY_ONCE("Play Once", false, true),
        FREEZE_LAST_FRAME("Freeze Last Frame", false, false);

        private final String label;
        private final boolean loops;
        private final boolean fadesAtEnd;

        PreviewPlaybackMode(String label, boolean loops, boolean fadesAtEnd) {
            this.label = label;
            this.loops = loops;
            this.fadesAtEnd = fadesAtEnd;
        }

        class_2561 label() {
            return class_2561.method_43470(label);
        }

        boolean loops() {
            return loops;
        }

        boolean fadesAtEnd() {
            return fadesAtEnd;
        }

        static PreviewPlaybackMode fromAuthoredLoop(boolean loop) {
            // An authored clip never starts in FREEZE_LAST_FRAME. Only the mode cycle can select
            // it.
            return loop ? LOOP : PLAY_ONCE;
        }
    }

    private static double clamp(double value, double minimum, double maximum) {
        // For example, clamp(5, 0.35, 4) gives 4.
        return Math.max(minimum, Math.min(maximum, value));
    }

    private record Rect(int left, int top, int width, int height) {
        /**
         * right and bottom are exclusive edges, matching the half-open test in isInsideViewport.
         */
        int right() {
            return left + width;
        }

        int bottom() {
            return top + height;
        }
    }

    /** Six preset views picked by clicking the orientation gizmo. */
    enum CameraView {
        /**
         * Each preset stores the axis the gizmo projects and the yaw and pitch the camera snaps
         * to. Its label appears in the viewport hint while the view is active.
         */
        POSITIVE_X(1.0F, 0.0F, 0.0F, -Math.PI / 2.0, 0.0, "+X"),
        NEGATIVE_X(-1.0F, 0.0F, 0.0F, Math.PI / 2.0, 0.0, "-X"),
        POSITIVE_Y(0.0F, 1.0F, 0.0F, 0.0, -Math.PI / 2.0, "TOP +Y"),
        NEGATIVE_Y(0.0F, -1.0F, 0.0F, 0.0, Math.PI / 2.0, "BOTTOM -Y"),
        SOUTH(0.0F, 0.0F, 1.0F, Math.PI, 0.0, "SOUTH +Z"),
        NORTH(0.0F, 0.0F, -1.0F, 0.0, 0.0, "NORTH -Z");

        private final Vector3f axis;
        private final double yaw;
        private final double pitch;
        private final String label;

        CameraView(float x, float y, float z, double yaw, double pitch, String label) {
            this.axis = new Vector3f(x, y, z);
            this.yaw = yaw;
            this.pitch = pitch;
            this.label = label;
        }

        Vector3f axis() {
            // Returns a copy, so callers that change the vector cannot alter the enum's own axis.
            return new Vector3f(axis);
        }

        double yaw() {
            return yaw;
        }

        double pitch() {
            return pitch;
        }

        String label() {
            return label;
        }
    }

    private record PartGeometry(
            Identifier boneId,
            Vector3 pivot,
            Vector3 center,
            boolean bodyChild) {
    }

    private record PropLocalBounds(int index, Vector3 center, double radius) {
    }

    record SceneBounds(
            double minimumX,
            double minimumY,
            double minimumZ,
            double maximumX,
            double maximumY,
            double maximumZ) {
        /**
         * Centres are midpoints on each axis. extractActors subtracts them to centre the scene.
         */
        double centerX() {
            return (minimumX + maximumX) * 0.5;
        }

        double centerY() {
            return (minimumY + maximumY) * 0.5;
        }

        double centerZ() {
            return (minimumZ + maximumZ) * 0.5;
        }

        double diameter() {
            double width = maximumX - minimumX;
            double height = maximumY - minimumY;
            double depth = maximumZ - minimumZ;
            // The diagonal never drops below 1, so sceneScale divides by at least 1. For example,
            // a 0.3 x 0.4 x 0 box gives 0.5, raised to 1.
            return Math.max(1.0, Math.sqrt(width * width + height * height + depth * depth));
        }

        /** Vertical extent of these bounds. */
        double height() {
            return maximumY - minimumY;
        }

        /** Whether these bounds fully contain another set of bounds. */
        boolean contains(SceneBounds other) {
            Objects.requireNonNull(other, "other");
            return minimumX <= other.minimumX
                    && minimumY <= other.minimumY
                    && minimumZ <= other.minimumZ
                    && maximumX >= other.maximumX
                    && maximumY >= other.maximumY
                    && maximumZ >= other.maximumZ;
        }
    }

    /** An actor's motion bounds plus its tallest sampled height. */
    record ActorClipFraming(SceneBounds motionBounds, double maximumActorHeight) {
        ActorClipFraming {
            Objects.requireNonNull(motionBounds, "motionBounds");
            // NaN, infinite, zero and negative heights are all rejected.
            if (!Double.isFinite(maximumActorHeight) || maximumActorHeight <= 0.0) {
                throw new IllegalArgumentException(
                        "Actor framing height must be positive and finite");
            }
        }
    }

    private static final class SceneBoundsAccumulator {
        /**
         * Starting at opposite infinities means the first include sets every field.
         */
        private double minimumX = Double.POSITIVE_INFINITY;
        private double minimumY = Double.POSITIVE_INFINITY;
        private double minimumZ = Double.POSITIVE_INFINITY;
        private double maximumX = Double.NEGATIVE_INFINITY;
        private double maximumY = Double.NEGATIVE_INFINITY;
        private double maximumZ = Double.NEGATIVE_INFINITY;

        void include(Vector3 center, double radius) {
            Objects.requireNonNull(center, "center");
            // Negative or non-finite radii are rejected, while a radius of 0 is allowed.
            if (!Double.isFinite(radius) || radius < 0.0) {
                throw new IllegalArgumentException("Part bound radius must be finite and positive");
            }
            // Each sphere widens the box by its radius on every axis. For example, centre (0, 1,
            // 0) with radius 0.5 spans 0.5 to 1.5 on Y.
            minimumX = Math.min(minimumX, center.x() - radius);
            minimumY = Math.min(minimumY, center.y() - radius);
            minimumZ = Math.min(minimumZ, center.z() - radius);
            maximumX = Math.max(maximumX, center.x() + radius);
            maximumY = Math.max(maximumY, center.y() + radius);
            maximumZ = Math.max(maximumZ, center.z() + radius);
        }

        /** Merge already-built bounds into this accumulator. */
        void include(SceneBounds bounds) {
            SceneBounds checked = Objects.requireNonNull(bounds, "bounds");
            minimumX = Math.min(minimumX, checked.minimumX());
            minimumY = Math.min(minimumY, checked.minimumY());
            minimumZ = Math.min(minimumZ, checked.minimumZ());
            maximumX = Math.max(maximumX, checked.maximumX());
            maximumY = Math.max(maximumY, checked.maximumY());
            maximumZ = Math.max(maximumZ, checked.maximumZ());
        }

        SceneBounds build() {
            // An accumulator with nothing added still has infinite X, so building it throws
            // instead of returning empty bounds.
            if (!Double.isFinite(minimumX) || !Double.isFinite(maximumX)) {
                throw new IllegalStateException("An emote scene needs at least one bounded player part");
            }
            return new SceneBounds(minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ);
        }
    }
}
