/*
 * Builds a developer screen that loads a cosmetic model, attaches it to a live vanilla player
 * preview and lets the user tune its placement, animation and player model. If dev mode is off,
 * method_25426 sends the user back to the parent screen. Otherwise it creates the widgets, and
 * each render rebuilds a retained layout tree whose slot rectangles then reposition those widgets.
 * Imports from the button or from dropped paths go through EditorSession into acceptImported,
 * which resets fit and animation state. Each frame samples a player pose, plans posed cosmetic
 * geometry and binds it onto the render state. That binding is released before the next one, on
 * any setting change and on close.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.cosmetic.api.CosmeticNode;
import dev.sybevex.cosmetic.api.CosmeticPlacement;
import dev.sybevex.editor.core.CosmeticAnimationOption;
import dev.sybevex.editor.core.CosmeticModelVariant;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.CosmeticSourceFormat;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.EditorSession;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.LegacyBbmodelConverter;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.PreviewBounds;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiImageResolver;
import dev.sybevex.editor.minecraft.ui.FabricUiPreviewDelegate;
import dev.sybevex.editor.minecraft.ui.FabricUiTheme;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.ScrollSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds all editor state in mutable fields and is used from the client's screen callbacks. Fields
 * such as cosmetic, animationChoice, the fit arrays and boundPreviewState are shared between the
 * input handlers, the tick counter and the per-frame preview render.
 */
public final class CosmeticEditorScreen extends class_437 implements NativeBackgroundScreen {
	private static final int BACKGROUND = -15657961;
	private static final int HEADER = -15065051;
	private static final int PANEL = -14670036;
	private static final int VIEWPORT = -16052720;
	private static final int BORDER = -12168100;
	private static final int TEXT = -1577745;
	private static final int MUTED_TEXT = -5786951;
	private static final int WARNING = -867219;
	private static final int ERROR = -1016712;
	private static final int HEADER_HEIGHT = 36;
	private static final int OUTER_MARGIN = 12;
	private static final int PANEL_GAP = 10;
	private static final int FOOTER_HEIGHT = 30;
	private static final int PROJECT_PANEL_TOP = 226;
	private static final int HEADER_ACTION_GAP = 4;
	private static final int HEADER_RESET_WIDTH = 76;
	private static final int HEADER_CONVERT_WIDTH = 96;
	private static final int HEADER_DONE_WIDTH = 48;
	private static final int SELECTION_HEADER_HEIGHT = 22;
	private static final int SELECTION_ROW_HEIGHT = 32;
	/**
	 * Converts ticks to animation time: each tick adds 50 ms, so 20 ticks advance a cosmetic clip
	 * by 1000 ms.
	 */
	private static final long MILLIS_PER_TICK = 50L;
	/**
	 * Multiplied by the viewport's inner height and width in fixedPlayerScale. The smaller result
	 * wins, so the player fits in both directions.
	 */
	private static final float NATIVE_HEIGHT_SCALE = 0.42F;
	private static final float NATIVE_WIDTH_SCALE = 0.4F;
	private static final float FIXED_PLAYER_CENTER_Y = 0.9F;
	/**
	 * Fixed key under which the preview's player animation pose is applied to, and reset on,
	 * MinecraftPlayerAnimationBridge and PlayerAnimationRenderRegistry. Binding and release must
	 * use this same id, or reset leaves a pose behind.
	 */
	private static final UUID PREVIEW_ANIMATION_PLAYER_ID =
		UUID.fromString("24fafdf4-fcf2-5586-b0b8-43a7bbcff4a6");

	/**
	 * Slot ids name empty layout panels in the retained tree. synchronizeRetainedWidgets looks up
	 * each id's laid-out rectangle and copies it onto the widget stored under the same id. A slot
	 * id missing from retainedRoot leaves its widget at the coordinates given in method_25426.
	 */
	private static final Identifier ROOT_ID = id("cosmetic-editor/root");
	private static final Identifier LEFT_PANEL_ID = id("cosmetic-editor/left-panel");
	private static final Identifier PREVIEW_ID = id("cosmetic-editor/preview");
	private static final Identifier IMPORT_SLOT_ID = id("cosmetic-editor/import-slot");
	private static final Identifier STATE_SLOT_ID = id("cosmetic-editor/state-slot");
	private static final Identifier ANIMATION_SLOT_ID = id("cosmetic-editor/animation-slot");
	private static final Identifier MODEL_SLOT_ID = id("cosmetic-editor/model-slot");
	private static final Identifier MIRROR_SLOT_ID = id("cosmetic-editor/mirror-slot");
	private static final Identifier SQUISH_SLOT_ID = id("cosmetic-editor/squish-slot");
	private static final Identifier FIT_DECREASE_SLOT_ID = id("cosmetic-editor/fit-decrease-slot");
	private static final Identifier FIT_CHANNEL_SLOT_ID = id("cosmetic-editor/fit-channel-slot");
	private static final Identifier FIT_INCREASE_SLOT_ID = id("cosmetic-editor/fit-increase-slot");
	private static final Identifier FIT_RESET_SLOT_ID = id("cosmetic-editor/fit-reset-slot");
	private static final Identifier PLAYBACK_SLOT_ID = id("cosmetic-editor/playback-slot");
	private static final Identifier RESET_VIEW_SLOT_ID = id("cosmetic-editor/reset-view-slot");
	private static final Identifier CONVERT_SLOT_ID = id("cosmetic-editor/convert-slot");
	private static final Identifier DONE_SLOT_ID = id("cosmetic-editor/done-slot");
	/**
	 * Surface styles fill a background, with an optional radius token; text styles only set a text
	 * colour and typography.
	 */
	private static final UiStyle ROOT_STYLE = surfaceStyle("color.background", null);
	private static final UiStyle PANEL_STYLE = surfaceStyle("color.surface", "metric.radius.medium");
	private static final UiStyle RAISED_STYLE = surfaceStyle("color.surface.raised", "metric.radius.medium");
	private static final UiStyle HEADING_STYLE = textStyle("color.text", "typography.heading");
	private static final UiStyle TEXT_STYLE = textStyle("color.text", "typography.body");
	private static final UiStyle MUTED_STYLE = textStyle("color.text.muted", "typography.body");

	/**
	 * Picks which of the three fit arrays a FitChannel edits: translation, rotation in degrees or
	 * scale.
	 */
	private enum FitKind {MOVE, ROTATE, SCALE}

	/**
	 * Each channel pairs a fit array (kind) and an axis index 0..2 with a step size, a clamp range
	 * and a display format. The +/- buttons move the value by one step inside the range. For
	 * example MOVE_X at 0.25 plus one step gives 0.3125, which is clamped back to 0.25.
	 */
	private enum FitChannel {
		MOVE_X("Move X", FitKind.MOVE, 0, 0.0625, -0.25, 0.25, "%.4f"),
		MOVE_Y("Move Y", FitKind.MOVE, 1, 0.0625, -0.25, 0.25, "%.4f"),
		MOVE_Z("Move Z", FitKind.MOVE, 2, 0.0625, -0.25, 0.25, "%.4f"),
		ROTATE_X("Rotate X", FitKind.ROTATE, 0, 2.5D, -15.0D, 15.0D, "%+.1f deg"),
		ROTATE_Y("Rotate Y", FitKind.ROTATE, 1, 2.5D, -15.0D, 15.0D, "%+.1f deg"),
		ROTATE_Z("Rotate Z", FitKind.ROTATE, 2, 2.5D, -15.0D, 15.0D, "%+.1f deg"),
		SCALE_X("Scale X", FitKind.SCALE, 0, 0.025D, 0.75D, 1.25D, "%.3f"),
		SCALE_Y("Scale Y", FitKind.SCALE, 1, 0.025D, 0.75D, 1.25D, "%.3f"),
		SCALE_Z("Scale Z", FitKind.SCALE, 2, 0.025D, 0.75D, 1.25D, "%.3f");

		private final String label;
		private final FitKind kind;
		private final int axis;
		private final double step;
		private final double minimum;
		private final double maximum;
		private final String format;

		FitChannel(
			String label,
			FitKind kind,
			int axis,
			double step,
			double minimum,
			double maximum,
			String format
		) {
			this.label = label;
			this.kind = kind;
			this.axis = axis;
			this.step = step;
			this.minimum = minimum;
			this.maximum = maximum;
			this.format = format;
		}

		String label() {
			return label;
		}

		FitKind kind() {
			return kind;
		}

		int axis() {
			return axis;
		}

		double step() {
			return step;
		}

		double minimum() {
			return minimum;
		}

		double maximum() {
			return maximum;
		}

		/**
		 * Formats with Locale.ROOT so the decimal separator does not follow the user's locale. For
		 * example ROTATE_X at 2.5 shows "+2.5 deg" and SCALE_Y at 0.975 shows "0.975".
		 */
		String format(double value) {
			return String.format(Locale.ROOT, format, value);
		}

		/**
		 * Cycles through the channels in declaration order and wraps around: SCALE_Z (ordinal 8)
		 * gives (8 + 1) % 9 = 0, which is MOVE_X.
		 */
		FitChannel next() {
			FitChannel[] channels = values();
			return channels[(ordinal() + 1) % channels.length];
		}
	}

	/**
	 * Screen-pixel rectangle with exclusive right and bottom edges; isInsideViewport tests x <
	 * right and y < bottom.
	 */
	private record Viewport(int left, int top, int right, int bottom) {
		int width() {
			return right - left;
		}

		int height() {
			return bottom - top;
		}
	}

	/**
	 * Either a manual pick of one option, or automatic mode, where the real clip is resolved from
	 * the current player state at use time by resolvedAnimationOption.
	 */
	private record AnimationChoice(boolean automatic, CosmeticAnimationOption option) {
		/**
		 * Automatic choices must carry only the static placeholder, so that option() is never
		 * mistaken for the resolved clip. Every automatic choice therefore compares equal, which
		 * lets the selection list match the current choice.
		 */
		private AnimationChoice {
			Objects.requireNonNull(option, "option");
			if (automatic && !option.isStatic()) {
				throw new IllegalArgumentException("Automatic selection stores only the static placeholder");
			}
		}

		static AnimationChoice manual(CosmeticAnimationOption option) {
			return new AnimationChoice(false, option);
		}

		static AnimationChoice automaticChoice() {
			return new AnimationChoice(true, CosmeticAnimationOption.staticPose());
		}
	}

	/**
	 * Placement of a selection list: listY is the top of the rows, and the SELECTION_HEADER_HEIGHT
	 * strip is drawn directly above it.
	 */
	private record SelectionBounds(int x, int listY, int width, int listHeight) {}

	private final class_437 parent;
	private final EditorSession session;
	private final CosmeticPreviewPlanner previewPlanner;
	private final NativeCosmeticTextureRegistry nativeTextures;
	private final Path importDirectory;
	private final Path gameDirectory;
	private final LegacyBbmodelConverter legacyConverter;
	private final LocalCosmeticCatalogue localCatalogue;
	private final FabricUiHost retainedUi;
	/**
	 * Insertion-ordered map from layout slot id to the widget placed in it. It is filled by
	 * addRetainedWidget and walked every render by synchronizeRetainedWidgets.
	 */
	private final Map<Identifier, class_339> retainedWidgets = new LinkedHashMap<>();
	private VanillaPlayerPoseSampler poseSampler;
	/**
	 * Starts at the first declared preview state; it changes only through selectPlayerState.
	 */
	private VanillaPlayerPreviewState playerState = VanillaPlayerPreviewState.values()[0];
	private class_4185 stateButton;
	private class_4185 animationButton;
	private class_4185 playbackButton;
	private class_4185 fitChannelButton;
	private class_4185 fitDecreaseButton;
	private class_4185 fitIncreaseButton;
	private class_4185 fitResetButton;
	private class_4185 convertButton;
	/**
	 * Non-null while a modal selection list is shown. Mouse, scroll and key input is routed to it
	 * first, and a click it does not handle closes it.
	 */
	private EditorSelectionList<?> activeSelectionList;
	private class_2561 activeSelectionTitle = class_2561.method_43473();

	private ImportedCosmetic cosmetic;
	private PreviewGeometry geometry;
	/**
	 * Starts as a manual static choice, and acceptImported sets it back to that for every new
	 * import.
	 */
	private AnimationChoice animationChoice = AnimationChoice.manual(CosmeticAnimationOption.staticPose());
	private String status = "Drop a .bbmodel into this window or import the newest staged file.";
	private boolean statusError;
	private boolean orbiting;
	private boolean animationPlaying = true;
	private boolean squishTestEnabled;
	private boolean mirrorCosmetic;
	private boolean poseSamplingFailed;
	private FitChannel fitChannel = FitChannel.MOVE_X;
	/**
	 * Per-axis fit values indexed 0 = X, 1 = Y, 2 = Z. fitValues hands out these arrays
	 * themselves, so adjustCosmeticFit writes straight into them. The neutral values are zero
	 * translation, zero rotation and unit scale.
	 */
	private final double[] cosmeticTranslation = {0.0D, 0.0D, 0.0D};
	private final double[] cosmeticRotationDegrees = {0.0D, 0.0D, 0.0D};
	private final double[] cosmeticScale = {1.0D, 1.0D, 1.0D};
	/**
	 * Drives the vanilla pose sampler and the squish test. It advances once per tick while playing
	 * and is reset by selectPlayerState.
	 */
	private float animationTicks;
	/**
	 * Elapsed cosmetic clip time. It advances 50 ms per tick with saturation and is reset whenever
	 * the clip changes or a model is imported.
	 */
	private long cosmeticAnimationElapsedMillis;
	/**
	 * The render state that registry bindings were last attached to. It stays null when a frame
	 * bound nothing, so releaseBoundPreviewState only unbinds states that really carry bindings.
	 */
	private PlayerRenderState boundPreviewState;
	private class_8685.class_7920 previewModelType = class_8685.class_7920.field_41123;
	/**
	 * Default camera: yaw 35°, pitch -20°, zoom 1. resetView restores the same values.
	 */
	private double yaw = Math.toRadians(35.0D);
	private double pitch = Math.toRadians(-20.0D);
	private double zoom = 1.0D;

	public CosmeticEditorScreen(class_437 parent) {
		this(parent, new EditorSession(), new CosmeticPreviewPlanner());
	}

	/**
	 * Package-private constructor that accepts the session and planner, for example to inject
	 * them. The public constructor builds default ones. It also derives the staging folder <game
	 * dir>/sybevex/dev/imports and opens the UI host with no image resolver and a no-op preview
	 * delegate.
	 */
	CosmeticEditorScreen(class_437 parent, EditorSession session, CosmeticPreviewPlanner previewPlanner) {
		super(class_2561.method_43470("Sybevex Editor & Viewer"));
		this.parent = Objects.requireNonNull(parent, "parent");
		this.session = Objects.requireNonNull(session, "session");
		this.previewPlanner = Objects.requireNonNull(previewPlanner, "previewPlanner");
		class_310 client = class_310.method_1551();
		this.nativeTextures = new NativeCosmeticTextureRegistry(client);
		this.gameDirectory = client.field_1697.toPath();
		this.importDirectory = client.field_1697.toPath()
			.resolve("sybevex")
			.resolve("dev")
			.resolve("imports");
		this.legacyConverter = new LegacyBbmodelConverter();
		this.localCatalogue = new LocalCosmeticCatalogue();
		this.retainedUi = FabricUiHost.create(
			client,
			FabricUiImageResolver.NONE,
			FabricUiPreviewDelegate.NO_OP
		);
		// The initial player model type comes from the skin lookup's comp_1629 result, and the
		// model cycle button starts on it.
		this.previewModelType = NativePlayerSkinRenderCache.createLookup(client.method_53462(), true)
			.get()
			.comp_1629();
	}

	@Override
	protected void method_25426() {
		// Cleared first so that repeated runs of method_25426 do not keep widgets registered by an
		// earlier run.
		retainedWidgets.clear();
		// When dev mode is off, the switch back to the parent is queued on field_22787 and done
		// only if this screen is still current, so a screen opened in the meantime is not
		// replaced. Returning here skips all widget creation.
		if (!SybevexDevMode.enabled()) {
			field_22787.execute(() -> {
				if (field_22787.field_1755 == this) {
					field_22787.method_1507(parent);
				}
			});
			return;
		}
		// Any list open before a re-run is dropped here without removal, because its widget list
		// is being rebuilt.
		activeSelectionList = null;
		activeSelectionTitle = class_2561.method_43473();

		int panelWidth = panelWidth();
		int buttonWidth = Math.max(80, panelWidth - 24);
		int buttonX = 12;
		int buttonY = 48;
		int compactGap = 4;
		// Two buttons share one row. With panelWidth 236, buttonWidth is 212 and each half is (212
		// - 4) / 2 = 104. The floor of 38 keeps very narrow panels usable.
		int compactButtonWidth = Math.max(38, (buttonWidth - compactGap) / 2);
		addRetainedWidget(IMPORT_SLOT_ID, class_4185.method_46430(
			class_2561.method_43470("Import newest .bbmodel"),
			button -> importNewest()
		).method_46434(buttonX, buttonY, buttonWidth, 20).method_46431());
		stateButton = addRetainedWidget(STATE_SLOT_ID, class_4185.method_46430(
			stateButtonLabel(),
			button -> openPlayerStateSelection()
		).method_46434(buttonX, buttonY + 24, buttonWidth, 20).method_46431());
		animationButton = addRetainedWidget(ANIMATION_SLOT_ID, class_4185.method_46430(
			animationButtonLabel(),
			button -> openCosmeticAnimationSelection()
		).method_46434(buttonX, buttonY + 48, buttonWidth, 20).method_46431());
		addRetainedWidget(MODEL_SLOT_ID, class_5676.method_32606(CosmeticEditorScreen::playerModelValueLabel)
			.method_32619(previewModelType)
			.method_32624(class_8685.class_7920.field_41123, class_8685.class_7920.field_41122)
			.method_32617(
				buttonX,
				buttonY + 72,
				buttonWidth,
				20,
				class_2561.method_43470("Player model"),
				(button, selected) -> selectPlayerModel(selected)
			));
		addRetainedWidget(MIRROR_SLOT_ID, class_4286.method_54787(class_2561.method_43470("Mirror"), field_22793)
			.method_54789(buttonX, buttonY + 98)
			.method_54794(mirrorCosmetic)
			.method_61131(compactButtonWidth)
			.method_54791((checkbox, selected) -> selectMirror(selected))
			.method_54788());
		addRetainedWidget(SQUISH_SLOT_ID, class_4286.method_54787(class_2561.method_43470("Squish test"), field_22793)
			.method_54789(buttonX + compactButtonWidth + compactGap, buttonY + 98)
			.method_54794(squishTestEnabled)
			.method_61131(buttonWidth - compactButtonWidth - compactGap)
			.method_54791((checkbox, selected) -> selectSquishTest(selected))
			.method_54788());
		int fitStepWidth = 24;
		fitDecreaseButton = addRetainedWidget(FIT_DECREASE_SLOT_ID, class_4185.method_46430(
			class_2561.method_43470("-"),
			button -> adjustCosmeticFit(-1)
		).method_46434(buttonX, buttonY + 122, fitStepWidth, 20).method_46431());
		fitChannelButton = addRetainedWidget(FIT_CHANNEL_SLOT_ID, class_4185.method_46430(
			fitChannelLabel(),
			button -> selectNextFitChannel()
		).method_46434(
			buttonX + fitStepWidth + compactGap,
			buttonY + 122,
			buttonWidth - fitStepWidth * 2 - compactGap * 2,
			20
		).method_46431());
		fitIncreaseButton = addRetainedWidget(FIT_INCREASE_SLOT_ID, class_4185.method_46430(
			class_2561.method_43470("+"),
			button -> adjustCosmeticFit(1)
		).method_46434(buttonX + buttonWidth - fitStepWidth, buttonY + 122, fitStepWidth, 20).method_46431());
		fitResetButton = addRetainedWidget(FIT_RESET_SLOT_ID, class_4185.method_46430(
			class_2561.method_43470("Reset fit"),
			button -> resetCosmeticFit()
		).method_46434(buttonX, buttonY + 146, compactButtonWidth, 20).method_46431());
		playbackButton = addRetainedWidget(PLAYBACK_SLOT_ID, class_4185.method_46430(
			playbackButtonLabel(),
			button -> toggleAnimationPlayback()
		).method_46434(
			buttonX + compactButtonWidth + compactGap,
			buttonY + 146,
			buttonWidth - compactButtonWidth - compactGap,
			20
		).method_46431());

		// Header buttons are packed from the right edge. For width 800: Done at 800 - 12 - 48 =
		// 740, Convert at 740 - 4 - 96 = 640, Reset at 640 - 4 - 76 = 560.
		// synchronizeRetainedWidgets later moves them to their slot bounds.
		int doneX = field_22789 - OUTER_MARGIN - HEADER_DONE_WIDTH;
		int convertX = doneX - HEADER_ACTION_GAP - HEADER_CONVERT_WIDTH;
		int resetX = convertX - HEADER_ACTION_GAP - HEADER_RESET_WIDTH;
		addRetainedWidget(RESET_VIEW_SLOT_ID, class_4185.method_46430(
			class_2561.method_43470("Reset view"),
			button -> resetView()
		).method_46434(resetX, 8, HEADER_RESET_WIDTH, 20).method_46431());
		convertButton = addRetainedWidget(CONVERT_SLOT_ID, class_4185.method_46430(
			class_2561.method_43470("Convert Model"),
			button -> openLegacyConversion()
		).method_46434(convertX, 8, HEADER_CONVERT_WIDTH, 20).method_46431());
		addRetainedWidget(DONE_SLOT_ID, class_4185.method_46430(
			class_2561.method_43470("Done"),
			button -> method_25419()
		).method_46434(doneX, 8, HEADER_DONE_WIDTH, 20).method_46431());

		// The steps after widget creation fill in status and enabled flags. initializePoseSampler
		// does nothing if a sampler already exists. updateConvertButton and updateFitButtons need
		// the buttons assigned above to be non-null.
		ensureImportDirectory();
		initializePoseSampler();
		updateConvertButton();
		updateFitButtons();
	}

	@Override
	public void method_49589() {
		super.method_49589();
		retainedUi.open();
	}

	@Override
	public void method_25393() {
		super.method_25393();
		retainedUi.tick();
		// Time stands still while paused or while no sampler exists. The millisecond counter
		// saturates instead of wrapping.
		if (animationPlaying && poseSampler != null) {
			animationTicks += 1.0F;
			cosmeticAnimationElapsedMillis =
				saturatedAdd(cosmeticAnimationElapsedMillis, MILLIS_PER_TICK);
		}
	}

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		graphics.method_25294(0, 0, field_22789, field_22790, BACKGROUND);
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		// Steps run in order. The retained tree is laid out and drawn first, which gives the slot
		// bounds. Widgets are then moved onto those bounds, the 3D preview is drawn in the preview
		// panel's rectangle, super draws the widgets over it, and the selection header is drawn
		// last so that it sits over the open list.
		retainedUi.render(
			retainedRoot(),
			new UiRect(0.0D, 0.0D, field_22789, field_22790),
			FabricUiTheme.defaultTheme(),
			graphics,
			field_22793
		);
		synchronizeRetainedWidgets();
		int panelWidth = panelWidth();
		Viewport viewport = viewport(panelWidth);
		extractViewport(graphics, viewport, partialTick);
		super.method_25394(graphics, mouseX, mouseY, partialTick);
		extractSelectionHeader(graphics);
	}

	/**
	 * Rebuilt from scratch each frame so the status text and project details always reflect the
	 * current fields. The header row holds the title and three fixed slots whose widths match the
	 * HEADER_* constants. The left column is 30% wide, kept between 150 and 236, and the preview
	 * panel grows into the rest.
	 */
	private UiNode retainedRoot() {
		UiNode header = UiComponents.panel(
			id("cosmetic-editor/header"),
			LayoutSpec.builder(LayoutDirection.ROW)
				.preferredSize(-1.0D, HEADER_HEIGHT)
				.padding(new Insets(8.0D, 12.0D, 8.0D, 12.0D))
				.gap(4.0D)
				.build(),
			PANEL_STYLE,
			UiComponents.text(
				id("cosmetic-editor/title"),
				field_22785.getString(),
				growingLayout(20.0D),
				HEADING_STYLE
			),
			fixedSlot(RESET_VIEW_SLOT_ID, HEADER_RESET_WIDTH, 20.0D),
			fixedSlot(CONVERT_SLOT_ID, HEADER_CONVERT_WIDTH, 20.0D),
			fixedSlot(DONE_SLOT_ID, HEADER_DONE_WIDTH, 20.0D)
		);

		UiNode controls = UiComponents.panel(
			LEFT_PANEL_ID,
			LayoutSpec.builder(LayoutDirection.COLUMN)
				.percentSize(0.3D, 1.0D)
				.minimumSize(150.0D, 1.0D)
				.maximumSize(236.0D, -1.0D)
				.padding(Insets.all(10.0D))
				.gap(4.0D)
				.build(),
			PANEL_STYLE,
			fullSlot(IMPORT_SLOT_ID, 20.0D),
			fullSlot(STATE_SLOT_ID, 20.0D),
			fullSlot(ANIMATION_SLOT_ID, 20.0D),
			fullSlot(MODEL_SLOT_ID, 20.0D),
			UiComponents.panel(
				id("cosmetic-editor/toggles"),
				fixedHeightLayout(LayoutDirection.ROW, 20.0D, 4.0D),
				UiStyle.none(),
				growingSlot(MIRROR_SLOT_ID, 20.0D),
				growingSlot(SQUISH_SLOT_ID, 20.0D)
			),
			UiComponents.panel(
				id("cosmetic-editor/fit"),
				fixedHeightLayout(LayoutDirection.ROW, 20.0D, 4.0D),
				UiStyle.none(),
				fixedSlot(FIT_DECREASE_SLOT_ID, 24.0D, 20.0D),
				growingSlot(FIT_CHANNEL_SLOT_ID, 20.0D),
				fixedSlot(FIT_INCREASE_SLOT_ID, 24.0D, 20.0D)
			),
			UiComponents.panel(
				id("cosmetic-editor/playback"),
				fixedHeightLayout(LayoutDirection.ROW, 20.0D, 4.0D),
				UiStyle.none(),
				growingSlot(FIT_RESET_SLOT_ID, 20.0D),
				growingSlot(PLAYBACK_SLOT_ID, 20.0D)
			),
			retainedProjectPanel()
		);

		UiNode preview = UiComponents.panel(
			PREVIEW_ID,
			LayoutSpec.builder(LayoutDirection.COLUMN)
				.preferredSize(0.0D, -1.0D)
				.minimumSize(1.0D, 1.0D)
				.grow(1.0D)
				.build(),
			RAISED_STYLE
		);

		UiNode body = UiComponents.panel(
			id("cosmetic-editor/body"),
			LayoutSpec.builder(LayoutDirection.ROW)
				.preferredSize(-1.0D, 0.0D)
				.grow(1.0D)
				.padding(new Insets(10.0D, 12.0D, 0.0D, 12.0D))
				.gap(10.0D)
				.build(),
			UiStyle.none(),
			controls,
			preview
		);

		// Error statuses use the normal text style and other statuses use the muted style.
		UiNode footer = UiComponents.text(
			id("cosmetic-editor/status"),
			status,
			LayoutSpec.builder(LayoutDirection.COLUMN)
				.preferredSize(-1.0D, FOOTER_HEIGHT)
				.padding(new Insets(4.0D, 12.0D, 4.0D, 12.0D))
				.build(),
			statusError ? TEXT_STYLE : MUTED_STYLE
		);
		return UiComponents.panel(
			ROOT_ID,
			LayoutSpec.fill(LayoutDirection.COLUMN),
			ROOT_STYLE,
			header,
			body,
			footer
		);
	}

	/**
	 * The scroll view lists project facts for a loaded model, or a short hint when nothing is
	 * loaded. Both cosmetic and geometry must be set, because the details read from both.
	 */
	private UiNode retainedProjectPanel() {
		List<UiNode> details = new ArrayList<>();
		details.add(retainedText("project-heading", "PROJECT", MUTED_STYLE));
		if (cosmetic != null && geometry != null) {
			details.add(retainedText("project-name", cosmetic.displayName(), TEXT_STYLE));
			Path fileName = cosmetic.source().getFileName();
			details.add(retainedText(
				"project-file",
				fileName == null ? cosmetic.source().toString() : fileName.toString(),
				MUTED_STYLE
			));
			details.add(retainedText("project-triangles", "Triangles: " + geometry.triangles().size(), MUTED_STYLE));
			details.add(retainedText("project-groups", "Render groups: " + geometry.renderCommandCount(), MUTED_STYLE));
			// The option count minus one is shown, floored at zero, so an empty list shows 0
			// rather than -1.
			details.add(retainedText(
				"project-animations",
				"Animations: " + Math.max(0, cosmetic.animationOptions().size() - 1),
				MUTED_STYLE
			));
			details.add(retainedText("project-model", modelCompatibilityStatus(), MUTED_STYLE));
			PreviewBounds bounds = geometry.bounds();
			details.add(retainedText("project-bounds", String.format(
				Locale.ROOT,
				"Bind bounds: %.1f x %.1f x %.1f",
				bounds.width(),
				bounds.height(),
				bounds.depth()
			), MUTED_STYLE));
			// At most five warnings are listed; ids get an index suffix so that each row keeps a
			// distinct id.
			int visibleWarnings = Math.min(5, cosmetic.warnings().size());
			for (int index = 0; index < visibleWarnings; index++) {
				details.add(retainedText(
					"project-warning-" + index,
					"- " + cosmetic.warnings().get(index),
					TEXT_STYLE
				));
			}
		} else {
			details.add(retainedText("project-empty", "No model loaded", TEXT_STYLE));
			details.add(retainedText("project-staging", "Staging: sybevex/dev/imports", MUTED_STYLE));
		}
		return UiComponents.scrollView(
			id("cosmetic-editor/project-scroll"),
			LayoutSpec.builder(LayoutDirection.COLUMN)
				.preferredSize(-1.0D, 0.0D)
				.grow(1.0D)
				.padding(new Insets(8.0D, 0.0D, 0.0D, 0.0D))
				.gap(3.0D)
				.build(),
			UiStyle.none(),
			ScrollSpec.vertical(),
			details.toArray(UiNode[]::new)
		);
	}

	private static UiNode retainedText(String suffix, String value, UiStyle style) {
		return UiComponents.text(
			id("cosmetic-editor/" + suffix),
			value,
			LayoutSpec.builder(LayoutDirection.COLUMN)
				.preferredSize(-1.0D, 16.0D)
				.build(),
			style
		);
	}

	/**
	 * Records the widget under its slot id, then adds it as a child through method_37063. The
	 * widget comes back typed, so callers can keep a field reference for later label and
	 * enabled-flag updates.
	 */
	private <T extends class_339> T addRetainedWidget(Identifier slotId, T widget) {
		retainedWidgets.put(slotId, widget);
		return method_37063(widget);
	}

	/**
	 * Slots without a laid-out rectangle yet are skipped and keep their previous position.
	 * Coordinates are rounded to whole pixels (12.6 becomes 13), and width and height are kept at
	 * least 1.
	 */
	private void synchronizeRetainedWidgets() {
		for (Map.Entry<Identifier, class_339> entry : retainedWidgets.entrySet()) {
			UiRect bounds = retainedUi.bounds(entry.getKey());
			if (bounds == null) {
				continue;
			}
			class_339 widget = entry.getValue();
			widget.method_46421((int)Math.round(bounds.x()));
			widget.method_46419((int)Math.round(bounds.y()));
			widget.method_25358(Math.max(1, (int)Math.round(bounds.width())));
			widget.method_53533(Math.max(1, (int)Math.round(bounds.height())));
			MenuUiRuntime.bindWidget(widget, bounds);
		}
	}

	private static LayoutSpec growingLayout(double height) {
		return LayoutSpec.builder(LayoutDirection.COLUMN)
			.preferredSize(0.0D, height)
			.grow(1.0D)
			.build();
	}

	private static LayoutSpec fixedHeightLayout(LayoutDirection direction, double height, double gap) {
		return LayoutSpec.builder(direction)
			.preferredSize(-1.0D, height)
			.gap(gap)
			.build();
	}

	private static UiNode fullSlot(Identifier slotId, double height) {
		return UiComponents.panel(
			slotId,
			LayoutSpec.builder(LayoutDirection.COLUMN)
				.preferredSize(-1.0D, height)
				.build(),
			UiStyle.none()
		);
	}

	private static UiNode growingSlot(Identifier slotId, double height) {
		return UiComponents.panel(slotId, growingLayout(height), UiStyle.none());
	}

	private static UiNode fixedSlot(Identifier slotId, double width, double height) {
		return UiComponents.panel(slotId, LayoutSpec.fixed(width, height), UiStyle.none());
	}

	/**
	 * Every surface style uses the same text colour and body typography, so text inside panels
	 * looks alike.
	 */
	private static UiStyle surfaceStyle(String colorToken, String radiusToken) {
		return new UiStyle(colorToken, "color.text", "typography.body", radiusToken, null, true, 1.0D);
	}

	private static UiStyle textStyle(String colorToken, String typographyToken) {
		return new UiStyle(null, colorToken, typographyToken, null, null, false, 1.0D);
	}

	private static Identifier id(String path) {
		return Identifier.of("sybevex", path);
	}

	private void extractProjectPanel(class_332 graphics, int panelWidth) {
		int panelBottom = field_22790 - OUTER_MARGIN - 26;
		if (panelBottom <= PROJECT_PANEL_TOP) {
			return;
		}
		NativeScissor.enable(graphics, 0, PROJECT_PANEL_TOP, panelWidth, panelBottom);
		try {
			extractProjectPanelContents(graphics, panelWidth);
		} finally {
			graphics.method_44380();
		}
	}

	private void extractProjectPanelContents(class_332 graphics, int panelWidth) {
		int x = OUTER_MARGIN;
		int y = PROJECT_PANEL_TOP;
		int textWidth = Math.max(20, panelWidth - OUTER_MARGIN * 2);
		graphics.method_51433(field_22793, "PROJECT", x, y, MUTED_TEXT, false);
		y += 15;
		if (cosmetic == null || geometry == null) {
			graphics.method_51433(field_22793, "No model loaded", x, y, TEXT, false);
			y += 16;
			graphics.method_51433(
				field_22793,
				fit("Staging: ../../../../sybevex/dev/imports", textWidth),
				x,
				y,
				MUTED_TEXT,
				false
			);
			return;
		}
		graphics.method_51433(field_22793, fit(cosmetic.displayName(), textWidth), x, y, TEXT, false);
		y += 14;
		Path fileName = cosmetic.source().getFileName();
		graphics.method_51433(
			field_22793,
			fit(fileName == null ? cosmetic.source().toString() : fileName.toString(), textWidth),
			x,
			y,
			MUTED_TEXT,
			false
		);
		y += 18;
		graphics.method_51433(field_22793, "Triangles: " + geometry.triangles().size(), x, y, MUTED_TEXT, false);
		y += 13;
		graphics.method_51433(
			field_22793,
			"Render groups: " + geometry.renderCommandCount(),
			x,
			y,
			MUTED_TEXT,
			false
		);
		y += 13;
		graphics.method_51433(
			field_22793,
			"Animations: " + Math.max(0, cosmetic.animationOptions().size() - 1),
			x,
			y,
			MUTED_TEXT,
			false
		);
		y += 13;
		graphics.method_51433(field_22793, modelCompatibilityStatus(), x, y, modelCompatibilityColor(), false);
		y += 13;
		PreviewBounds bounds = geometry.bounds();
		String dimensions = String.format(
			Locale.ROOT,
			"Bind bounds: %.1f x %.1f x %.1f",
			bounds.width(),
			bounds.height(),
			bounds.depth()
		);
		graphics.method_51433(field_22793, fit(dimensions, textWidth), x, y, MUTED_TEXT, false);
		y += 20;
		if (!cosmetic.warnings().isEmpty()) {
			graphics.method_51433(field_22793, "IMPORT WARNINGS", x, y, WARNING, false);
			y += 14;
			int visibleWarnings = Math.min(5, cosmetic.warnings().size());
			for (int index = 0; index < visibleWarnings; index++) {
				graphics.method_51433(
					field_22793,
					fit("- " + cosmetic.warnings().get(index), textWidth),
					x,
					y,
					WARNING,
					false
				);
				y += 13;
			}
			int hiddenWarnings = cosmetic.warnings().size() - visibleWarnings;
			if (hiddenWarnings > 0) {
				graphics.method_51433(field_22793, "+ " + hiddenWarnings + " more", x, y, WARNING, false);
			}
		}
	}

	/**
	 * The background and border are drawn before the player. Any RuntimeException from posing or
	 * rendering is turned into a paused animation and an error status, so the overlay text below
	 * is still drawn.
	 */
	private void extractViewport(class_332 graphics, Viewport viewport, float partialTick) {
		graphics.method_25294(viewport.left(), viewport.top(), viewport.right(), viewport.bottom(), VIEWPORT);
		graphics.method_49601(viewport.left(), viewport.top(), viewport.width(), viewport.height(), BORDER);

		try {
			extractNativePlayer(graphics, viewport, partialTick);
		} catch (RuntimeException exception) {
			pauseAnimationAfterPoseFailure(exception);
		}

		graphics.method_51433(field_22793, "LIVE TEXTURED PREVIEW", viewport.left() + 9, viewport.top() + 8, MUTED_TEXT, false);
		graphics.method_51433(
			field_22793,
			fit("VANILLA POSE: " + playerState.displayName(), Math.max(20, viewport.width() - 18)),
			viewport.left() + 9,
			viewport.top() + 20,
			MUTED_TEXT,
			false
		);
		graphics.method_51433(
			field_22793,
			fit("PLAYER MODEL: " + playerModelDisplayName(previewModelType), Math.max(20, viewport.width() - 18)),
			viewport.left() + 9,
			viewport.top() + 32,
			MUTED_TEXT,
			false
		);
		if (cosmetic == null) {
			graphics.method_51433(
				field_22793,
				fit("PLAYER ONLY - IMPORT A .BBMODEL TO TEST ATTACHMENTS", Math.max(20, viewport.width() - 18)),
				viewport.left() + 9,
				viewport.top() + 44,
				MUTED_TEXT,
				false
			);
		} else {
			CosmeticAnimationOption activeAnimation = resolvedAnimationOption();
			graphics.method_51433(
				field_22793,
				fit("COSMETIC ANIMATION: " + activeAnimation.displayName(), Math.max(20, viewport.width() - 18)),
				viewport.left() + 9,
				viewport.top() + 44,
				MUTED_TEXT,
				false
			);
		}
		graphics.method_51433(
			field_22793,
			fit(
				(squishTestEnabled ? "SQUISH TEST   " : "")
					+ "Drag: orbit   Wheel: zoom   "
					+ Math.round(zoom * 100.0D)
					+ "%   "
					+ (animationPlaying ? "Playing" : "Paused"),
				Math.max(20, viewport.width() - 18)
			),
			viewport.left() + 9,
			viewport.bottom() - 16,
			MUTED_TEXT,
			false
		);
	}

	/**
	 * Draws one preview frame. It releases the previous binding, samples the vanilla render state,
	 * and optionally builds a squish pose. It then plans and binds the cosmetic when the model
	 * type is supported, and renders the entity in the viewport with the orbit camera. With no
	 * sampler it draws nothing.
	 */
	private void extractNativePlayer(class_332 graphics, Viewport viewport, float partialTick) {
		if (poseSampler == null) {
			return;
		}
		// Releases the last frame's registry bindings and the bridge pose before new ones are
		// attached, so each frame holds at most one set.
		releaseBoundPreviewState();
		// Partial ticks are added only while playing; a paused preview stays on the same frame
		// between ticks.
		float renderTicks = animationTicks + (animationPlaying ? partialTick : 0.0F);
		PlayerRenderState avatarState = poseSampler.sampleRenderState(
			playerState,
			renderTicks,
			previewModelType
		);
		// Overrides the sampled body rotation so that the whole-model turn comes only from
		// entityRotation below.
		avatarState.bodyRot = 180.0F;
		boolean stateBound = false;
		Pose playerAnimationPose = null;
		if (squishTestEnabled) {
			// Squish time follows the player ticks, not the cosmetic clock. renderTicks 10.5 gives
			// 525 ms, and negatives are floored at zero.
			long playerAnimationMillis = Math.max(0L, Math.round(renderTicks * MILLIS_PER_TICK));
			playerAnimationPose = SquishTestAnimation.sample(playerAnimationMillis);
		}
		// A cosmetic that does not support the selected player model type is not planned or bound,
		// so only the bare player is drawn. The project text reports this as "cosmetic hidden".
		if (cosmetic != null && isPreviewModelCompatible()) {
			if (playerAnimationPose != null) {
				// The squish part pose is bound to avatarState before poseSampler.sample reads it
				// for anchors. The full squish pose is bound again after the cosmetic.
				Pose partPose = PlayerAnimationTransforms.partPose(playerAnimationPose);
				if (!partPose.transforms().isEmpty()) {
					bindPreviewAnimationPose(avatarState, partPose);
					stateBound = true;
				}
			}
			SybevexPlayerPose playerPose = poseSampler.sample(avatarState);
			long elapsedMillis = cosmeticAnimationElapsedMillis;
			// Between ticks the clip time is moved on by the partial tick, clamped to 0..50 ms.
			// For example partialTick 0.4 adds 20 ms.
			if (animationPlaying) {
				long partialMillis = Math.max(
					0L,
					Math.min(MILLIS_PER_TICK, Math.round(partialTick * MILLIS_PER_TICK))
				);
				elapsedMillis = saturatedAdd(elapsedMillis, partialMillis);
			}
			// Mirror mode plans with planReflectedModelX instead of plan; the other arguments are
			// the same. The last flag is true for the model type labelled Slim.
			PreviewGeometry posedGeometry = mirrorCosmetic
				? previewPlanner.planReflectedModelX(
					cosmetic,
					playerPose.anchors(),
					currentCosmeticPlacement(),
					resolvedAnimationOption(),
					elapsedMillis,
					previewModelType == class_8685.class_7920.field_41122
				)
				: previewPlanner.plan(
					cosmetic,
					playerPose.anchors(),
					currentCosmeticPlacement(),
					resolvedAnimationOption(),
					elapsedMillis,
					previewModelType == class_8685.class_7920.field_41122
				);
			NativeCosmeticRenderData renderData = nativeTextures.prepare(
				cosmetic,
				posedGeometry,
				playerPose.anchor(CosmeticAnchors.ROOT)
			);
			NativeCosmeticPreviewRegistry.bind(avatarState, renderData, cosmetic);
			stateBound = true;
		}
		if (playerAnimationPose != null) {
			bindPreviewAnimationPose(avatarState, playerAnimationPose);
			stateBound = true;
		}
		// Recorded only when a binding was made, so the next releaseBoundPreviewState unbinds
		// exactly this state.
		if (stateBound) {
			boundPreviewState = avatarState;
		}
		// The camera applies pitch, then yaw. The entity gets an extra half turn about Z on top of
		// the camera rotation before rendering.
		Quaternionf cameraRotation = new Quaternionf()
			.rotateX((float)pitch)
			.rotateY((float)yaw);
		Quaternionf entityRotation = new Quaternionf()
			.rotateZ((float)Math.PI)
			.mul(cameraRotation);
		float fixedScale = fixedPlayerScale(viewport) * (float)zoom;
		NativeGuiEntityPreview.render(
			graphics,
			avatarState,
			fixedScale,
			new Vector3f(0.0F, FIXED_PLAYER_CENTER_Y, 0.0F),
			entityRotation,
			cameraRotation,
			viewport.left() + 1,
			viewport.top() + 1,
			viewport.right() - 1,
			viewport.bottom() - 1
		);
		// A frame that reaches this point clears any earlier pose failure and puts back the ready
		// status message.
		if (poseSamplingFailed) {
			statusError = false;
			restoreReadyStatus();
		}
		poseSamplingFailed = false;
	}

	/**
	 * Example: for a 400 x 300 viewport, by height 298 * 0.42 = 125.16 and by width 398 * 0.4 =
	 * 159.2, giving a scale of 125.16. The result never drops below 1.
	 */
	private static float fixedPlayerScale(Viewport viewport) {
		float byHeight = Math.max(1, viewport.height() - 2) * NATIVE_HEIGHT_SCALE;
		float byWidth = Math.max(1, viewport.width() - 2) * NATIVE_WIDTH_SCALE;
		return Math.max(1.0F, Math.min(byHeight, byWidth));
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
		boolean doubleClick = NativeInput.doubleClick(this, event);
		// An open list is modal. A click it handles is consumed; any other click closes it and is
		// consumed as well, so nothing behind the list reacts.
		if (activeSelectionList != null) {
			if (NativeInput.mouseClicked(activeSelectionList, event, doubleClick)) {
				return true;
			}
			closeSelectionList();
			return true;
		}
		// A left click inside the viewport starts orbiting instead of reaching widgets. It ends on
		// left-button release in method_25406.
		if (event.button() == 0 && isInsideViewport(event.x(), event.y())) {
			orbiting = true;
			return true;
		}
		return super.method_25402(event.x(), event.y(), event.button());
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
		NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
		if (orbiting && event.button() == 0) {
			LocalClientSettingsStore.PlayerPreviewTurnSettings previewTurn =
				LocalClientSettingsRuntime.playerPreviewTurnSettings();
			// Drag deltas pass through the user's preview-turn settings, then 0.012 radians per
			// unit. Yaw is unbounded; pitch is clamped so the camera cannot flip over the top.
			yaw += previewTurn.horizontalDrag(dragX) * 0.012D;
			pitch = clamp(pitch + previewTurn.verticalDrag(dragY) * 0.012D, -1.5079644737231006D, 1.5079644737231006D);
			return true;
		}
		return super.method_25403(event.x(), event.y(), event.button(), dragX, dragY);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
		if (event.button() == 0 && orbiting) {
			orbiting = false;
			return true;
		}
		return super.method_25406(event.x(), event.y(), event.button());
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
		if (activeSelectionList != null) {
			return activeSelectionList.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
		}
		if (isInsideViewport(mouseX, mouseY)) {
			// Exponential zoom: one wheel notch multiplies zoom by e^0.12 ≈ 1.127, and the
			// opposite notch divides by the same factor. Zoom stays between 0.35 and 4.0.
			zoom = clamp(zoom * Math.exp(scrollDeltaY * 0.12D), 0.35D, 4.0D);
			return true;
		}
		// Scroll outside the viewport goes first to the retained UI, such as the project scroll
		// view, then to the widgets.
		return retainedUi.mouseScrolled(mouseX, mouseY, scrollDeltaX, scrollDeltaY)
			|| super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		NativeInput.KeyEvent event = new NativeInput.KeyEvent(keyCode, scanCode, modifiers);
		// While a list is open, Escape closes it. Every other key goes to the list and is consumed
		// even if the list ignores it.
		if (activeSelectionList != null) {
			if (event.isEscape()) {
				closeSelectionList();
				return true;
			}
			NativeInput.keyPressed(activeSelectionList, event);
			return true;
		}
		return super.method_25404(event.key(), event.scancode(), event.modifiers());
	}

	/**
	 * Receives dropped file paths and hands them to the session importer. An EditorImportException
	 * becomes an error status instead of propagating.
	 */
	public void method_29638(List<Path> paths) {
		try {
			acceptImported(session.importDropped(paths));
		} catch (EditorImportException exception) {
			setImportError(exception);
		}
	}

	@Override
	public void method_25419() {
		field_22787.method_1507(parent);
	}

	@Override
	public void method_25432() {
		// Drops orbit and list state and releases the preview bindings. Texture cleanup runs in
		// try so that the UI host is deactivated and super runs even if close throws.
		orbiting = false;
		activeSelectionList = null;
		releaseBoundPreviewState();
		try {
			nativeTextures.close();
		} finally {
			retainedUi.deactivate();
			super.method_25432();
		}
	}

	private void importNewest() {
		try {
			// The staging folder is created on demand, because importNewest scans it. IO and
			// import failures both end up in the status line.
			Files.createDirectories(importDirectory);
			acceptImported(session.importNewest(importDirectory));
		} catch (IOException | EditorImportException exception) {
			setImportError(exception);
		}
	}

	/**
	 * Installing a new model resets the per-model state first: fit, animation choice and clip
	 * time. The bind-pose geometry comes from the fixed preview anchors and feeds the project
	 * panel counts and bounds. Old bindings and the camera are reset before the button labels and
	 * flags are refreshed.
	 */
	private void acceptImported(ImportedCosmetic imported) {
		cosmetic = Objects.requireNonNull(imported, "imported");
		resetCosmeticFitValues();
		animationChoice = AnimationChoice.manual(CosmeticAnimationOption.staticPose());
		cosmeticAnimationElapsedMillis = 0L;
		closeSelectionList();
		geometry = previewPlanner.plan(
			imported,
			SybevexPlayerPreview.anchors(),
			previewModelType == class_8685.class_7920.field_41122
		);
		releaseBoundPreviewState();
		resetView();
		updateAnimationButtonLabel();
		updateConvertButton();
		updateFitButtons();
		statusError = false;
		// For example 3 options give "2 cosmetic animations" and 2 options give "1 cosmetic
		// animation."
		int clipCount = Math.max(0, imported.animationOptions().size() - 1);
		status = "Loaded " + imported.displayName() + " with " + clipCount
			+ (clipCount == 1 ? " cosmetic animation. " : " cosmetic animations. ")
			+ modelCompatibilityStatus();
	}

	private void openLegacyConversion() {
		if (!canConvertLoadedModel()) {
			statusError = true;
			status = "Load a legacy .bbmodel before converting it to a .sybevex package.";
			return;
		}
		Path source = cosmetic.source();
		// The cancel target is a new editor for the same parent, not this instance, so it starts
		// with no model loaded. The converter callback writes a package into the local cosmetics
		// directory and returns its file, and the saved package then opens the wardrobe screen.
		class_437 cancelViewer = new CosmeticEditorScreen(parent);
		field_22787.method_1507(new LegacyCosmeticMetadataScreen(
			cancelViewer,
			source,
			(rawBbmodel, submission) -> legacyConverter.convertToDirectory(
				rawBbmodel,
				localCatalogue.ensureCosmeticsDirectory(gameDirectory),
				new LegacyBbmodelConverter.MetadataInput(
					submission.projectId(),
					submission.displayName(),
					submission.creatorName(),
					submission.description(),
					submission.tags(),
					submission.bodySlots(),
					submission.modelVariant(),
					submission.previewCamera()
				)
			).packageFile(),
			savedPackage -> new LocalCosmeticWardrobeScreen(parent, savedPackage)
		));
	}

	/**
	 * Requires a loaded model whose source has a file name that CosmeticSourceFormat classifies as
	 * LEGACY_BBMODEL.
	 */
	private boolean canConvertLoadedModel() {
		return cosmetic != null
			&& cosmetic.source().getFileName() != null
			&& CosmeticSourceFormat.fromFileName(cosmetic.source().getFileName().toString())
			== CosmeticSourceFormat.LEGACY_BBMODEL;
	}

	/**
	 * Creates the sampler once. If construction throws, poseSampler stays null, so the preview
	 * draws no player and ticks do not advance until toggleAnimationPlayback retries.
	 */
	private void initializePoseSampler() {
		if (poseSampler != null) {
			return;
		}
		try {
			poseSampler = new VanillaPlayerPoseSampler(class_310.method_1551());
		} catch (RuntimeException exception) {
			pauseAnimationAfterPoseFailure(exception);
		}
	}

	private void selectPlayerState(VanillaPlayerPreviewState selectedState) {
		// The clip is resolved before the state changes so that the old and new automatic clips
		// can be compared. Clip time restarts only in automatic mode when the resolved clip
		// actually differs. The player pose ticks always restart.
		CosmeticAnimationOption previousAnimation = resolvedAnimationOption();
		playerState = Objects.requireNonNull(selectedState, "selectedState");
		animationTicks = 0.0F;
		if (animationChoice.automatic()
			&& !sameAnimation(previousAnimation, resolvedAnimationOption())) {
			cosmeticAnimationElapsedMillis = 0L;
		}
		updateStateButtonLabel();
		updateAnimationButtonLabel();
		poseSamplingFailed = false;
	}

	private void selectPlayerModel(class_8685.class_7920 selectedModel) {
		previewModelType = Objects.requireNonNull(selectedModel, "selectedModel");
		releaseBoundPreviewState();
		poseSamplingFailed = false;
		statusError = false;
		status = "Previewing Minecraft's native "
			+ playerModelDisplayName(previewModelType)
			+ " player model. "
			+ modelCompatibilityStatus();
	}

	private void selectMirror(boolean selected) {
		mirrorCosmetic = selected;
		releaseBoundPreviewState();
		statusError = false;
		status = selected
			? "Cosmetic mirror enabled; left/right attachments follow the opposite native limbs."
			: "Cosmetic mirror disabled; attachments use their authored sides.";
	}

	private void selectSquishTest(boolean selected) {
		squishTestEnabled = selected;
		releaseBoundPreviewState();
		statusError = false;
		status = selected
			? "Whole-player squash test enabled; skin and cosmetic geometry inherit one root scale."
			: "Whole-player squash test disabled; the player root is back at identity.";
	}

	/**
	 * Any new choice restarts the clip from zero, even when the same choice is picked again.
	 */
	private void selectAnimationChoice(AnimationChoice selectedChoice) {
		animationChoice = Objects.requireNonNull(selectedChoice, "selectedChoice");
		cosmeticAnimationElapsedMillis = 0L;
		updateAnimationButtonLabel();
		CosmeticAnimationOption active = resolvedAnimationOption();
		statusError = false;
		status = selectedChoice.automatic()
			? "Animation matching follows the selected player state; current clip: "
				+ active.displayName() + "."
			: "Selected cosmetic animation: " + active.displayName() + ".";
	}

	/**
	 * Each preview state gets a row. The badge is MATCH if a clip is bound to the state's trigger,
	 * FALLBACK if only a fallback clip exists, and STATIC otherwise. The fallback lookup runs only
	 * when there is no direct match.
	 */
	private void openPlayerStateSelection() {
		List<EditorSelectionList.Option<VanillaPlayerPreviewState>> options = new ArrayList<>();
		for (VanillaPlayerPreviewState state : VanillaPlayerPreviewState.values()) {
			CosmeticAnimationOption direct = directAnimationForState(state);
			CosmeticAnimationOption fallback = direct == null ? fallbackAnimation() : null;
			class_2561 secondary;
			class_2561 badge;
			if (direct != null) {
				secondary = class_2561.method_43470("Detected clip: " + direct.displayName());
				badge = class_2561.method_43470("MATCH");
			} else if (fallback != null) {
				secondary = class_2561.method_43470("Fallback clip: " + fallback.displayName());
				badge = class_2561.method_43470("FALLBACK");
			} else {
				secondary = class_2561.method_43470("Static cosmetic");
				badge = class_2561.method_43470("STATIC");
			}
			options.add(new EditorSelectionList.Option<>(
				state,
				class_2561.method_43470(state.displayName()),
				secondary,
				badge
			));
		}
		SelectionBounds bounds = selectionBounds();
		EditorSelectionList<VanillaPlayerPreviewState> list = new EditorSelectionList<>(
			class_310.method_1551(),
			class_2561.method_43470("Player states"),
			bounds.x(),
			bounds.listY(),
			bounds.width(),
			bounds.listHeight(),
			SELECTION_ROW_HEIGHT,
			options,
			playerState,
			state -> {
				selectPlayerState(state);
				closeSelectionList();
			}
		);
		showSelectionList(list, class_2561.method_43470("Select player state"));
	}

	/**
	 * Rows in order: Static first, then Auto, which appears only when some clip has a trigger or
	 * is a fallback, then every non-static clip of the loaded model. The current choice is passed
	 * so that the list can mark it.
	 */
	private void openCosmeticAnimationSelection() {
		List<EditorSelectionList.Option<AnimationChoice>> options = new ArrayList<>();
		AnimationChoice staticChoice = AnimationChoice.manual(CosmeticAnimationOption.staticPose());
		options.add(new EditorSelectionList.Option<>(
			staticChoice,
			class_2561.method_43470("Static (no animation)"),
			class_2561.method_43470("No imported cosmetic clip is applied"),
			class_2561.method_43470("STATIC")
		));
		if (hasAutomaticAnimationBindings()) {
			// The Auto row shows which clip auto mode would use now: the resolved clip if already
			// automatic, otherwise the state-based lookup.
			CosmeticAnimationOption active = animationChoice.automatic()
				? resolvedAnimationOption()
				: detectedOrFallbackAnimation(playerState);
			options.add(new EditorSelectionList.Option<>(
				AnimationChoice.automaticChoice(),
				class_2561.method_43470("Auto (follow player state)"),
				class_2561.method_43470("Current match: " + active.displayName()),
				class_2561.method_43470("AUTO")
			));
		}
		if (cosmetic != null) {
			for (CosmeticAnimationOption option : cosmetic.animationOptions()) {
				if (option.isStatic()) {
					continue;
				}
				options.add(animationListOption(option));
			}
		}
		SelectionBounds bounds = selectionBounds();
		EditorSelectionList<AnimationChoice> list = new EditorSelectionList<>(
			class_310.method_1551(),
			class_2561.method_43470("Cosmetic animations"),
			bounds.x(),
			bounds.listY(),
			bounds.width(),
			bounds.listHeight(),
			SELECTION_ROW_HEIGHT,
			options,
			animationChoice,
			choice -> {
				selectAnimationChoice(choice);
				closeSelectionList();
			}
		);
		showSelectionList(list, class_2561.method_43470("Select cosmetic animation"));
	}

	/**
	 * Builds the detail line "trigger | playback mode | duration". State and event triggers must
	 * carry a trigger id, or orElseThrow throws. The fallback flag takes priority over the trigger
	 * kind for the badge.
	 */
	private EditorSelectionList.Option<AnimationChoice> animationListOption(CosmeticAnimationOption option) {
		String trigger = switch (option.triggerKind()) {
			case PLAYER_STATE -> "State: " + humanizeToken(option.triggerId().orElseThrow());
			case PLAYER_EVENT -> "Event: " + humanizeToken(option.triggerId().orElseThrow());
			case NONE -> "Manual / unbound";
		};
		String details = trigger
			+ " | "
			+ humanizeToken(option.playbackMode().name())
			+ " | "
			+ formatDuration(option.durationMillis());
		String badge = option.fallback()
			? "FALLBACK"
			: switch (option.triggerKind()) {
			case PLAYER_STATE -> "STATE";
			case PLAYER_EVENT -> "EVENT";
			case NONE -> "";
		};
		return new EditorSelectionList.Option<>(
			AnimationChoice.manual(option),
			class_2561.method_43470(option.displayName()),
			class_2561.method_43470(details),
			class_2561.method_43470(badge)
		);
	}

	/**
	 * Manual choices return their stored option. Automatic choices try a direct trigger match,
	 * then the first fallback clip, then the static pose.
	 */
	private CosmeticAnimationOption resolvedAnimationOption() {
		if (!animationChoice.automatic()) {
			return animationChoice.option();
		}
		return detectedOrFallbackAnimation(playerState);
	}

	private CosmeticAnimationOption detectedOrFallbackAnimation(VanillaPlayerPreviewState state) {
		CosmeticAnimationOption direct = directAnimationForState(state);
		if (direct != null) {
			return direct;
		}
		CosmeticAnimationOption fallback = fallbackAnimation();
		return fallback == null ? CosmeticAnimationOption.staticPose() : fallback;
	}

	/**
	 * Returns null without a model, or for states that have no trigger id. States flagged as event
	 * triggers match PLAYER_EVENT options and the others match PLAYER_STATE. The first option in
	 * list order with an equal trigger id wins.
	 */
	private CosmeticAnimationOption directAnimationForState(VanillaPlayerPreviewState state) {
		if (cosmetic == null) {
			return null;
		}
		String triggerId = state.cosmeticAnimationTriggerId();
		if (triggerId == null) {
			return null;
		}
		CosmeticAnimationOption.TriggerKind triggerKind =
			state.usesCosmeticAnimationEventTrigger()
				? CosmeticAnimationOption.TriggerKind.PLAYER_EVENT
				: CosmeticAnimationOption.TriggerKind.PLAYER_STATE;
		for (CosmeticAnimationOption option : cosmetic.animationOptions()) {
			if (option.triggerKind() == triggerKind
				&& option.triggerId().filter(triggerId::equals).isPresent()) {
				return option;
			}
		}
		return null;
	}

	/**
	 * The first option flagged as fallback in list order wins; null if none or no model.
	 */
	private CosmeticAnimationOption fallbackAnimation() {
		if (cosmetic == null) {
			return null;
		}
		for (CosmeticAnimationOption option : cosmetic.animationOptions()) {
			if (option.fallback()) {
				return option;
			}
		}
		return null;
	}

	private boolean hasAutomaticAnimationBindings() {
		if (cosmetic == null) {
			return false;
		}
		for (CosmeticAnimationOption option : cosmetic.animationOptions()) {
			if (option.fallback()
				|| option.triggerKind() != CosmeticAnimationOption.TriggerKind.NONE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any list already shown is removed before the new one is added with method_37063, so at most
	 * one list is active. The new list is then passed to method_25395.
	 */
	private void showSelectionList(EditorSelectionList<?> selectionList, class_2561 title) {
		closeSelectionList();
		activeSelectionList = method_37063(selectionList);
		activeSelectionTitle = Objects.requireNonNull(title, "title");
		method_25395(selectionList);
	}

	private void closeSelectionList() {
		if (activeSelectionList != null) {
			method_37066(activeSelectionList);
			activeSelectionList = null;
			activeSelectionTitle = class_2561.method_43473();
		}
	}

	/**
	 * Draws a title strip SELECTION_HEADER_HEIGHT tall directly above the list, with a border
	 * around strip and list together. The help text is cut to the list width minus padding.
	 */
	private void extractSelectionHeader(class_332 graphics) {
		if (activeSelectionList == null) {
			return;
		}
		int left = activeSelectionList.method_46426();
		int top = activeSelectionList.method_46427() - SELECTION_HEADER_HEIGHT;
		graphics.method_25294(
			left,
			top,
			left + activeSelectionList.method_25368(),
			activeSelectionList.method_46427(),
			HEADER
		);
		graphics.method_49601(
			left,
			top,
			activeSelectionList.method_25368(),
			activeSelectionList.method_25364() + SELECTION_HEADER_HEIGHT,
			BORDER
		);
		graphics.method_51433(
			field_22793,
			fit(
				activeSelectionTitle.getString() + " - click a row, or press Enter / Space; Esc closes",
				Math.max(1, activeSelectionList.method_25368() - 12)
			),
			left + 6,
			top + 7,
			TEXT,
			false
		);
	}

	/**
	 * Centres a list at most 420 wide and at least 180 wide. For a 1000 x 300 screen the width is
	 * 420, x is 290, rows start at 70 and the height is 258 - 70 = 188. The height never goes
	 * below one row, and x is floored at 0 on narrow screens.
	 */
	private SelectionBounds selectionBounds() {
		int menuWidth = Math.min(420, Math.max(180, field_22789 - 24));
		int x = Math.max(0, (field_22789 - menuWidth) / 2);
		int headerY = 48;
		int listY = headerY + SELECTION_HEADER_HEIGHT;
		int bottom = Math.max(listY + SELECTION_ROW_HEIGHT, field_22790 - FOOTER_HEIGHT - OUTER_MARGIN);
		return new SelectionBounds(x, listY, menuWidth, Math.max(SELECTION_ROW_HEIGHT, bottom - listY));
	}

	/**
	 * Toggling first tries to create a missing sampler, and does nothing if that still fails.
	 */
	private void toggleAnimationPlayback() {
		if (poseSampler == null) {
			initializePoseSampler();
			if (poseSampler == null) {
				return;
			}
		}
		animationPlaying = !animationPlaying;
		updatePlaybackButtonLabel();
	}

	/**
	 * Stops playback, marks the failure so that the next good frame restores the ready status, and
	 * shows the exception message.
	 */
	private void pauseAnimationAfterPoseFailure(RuntimeException exception) {
		animationPlaying = false;
		poseSamplingFailed = true;
		updatePlaybackButtonLabel();
		setPreviewError(exception);
	}

	private void restoreReadyStatus() {
		status = cosmetic == null
			? "Minecraft native player preview ready. Import a .bbmodel to test attachments."
			: "Loaded " + cosmetic.displayName() + " on Minecraft's native player preview.";
	}

	private class_2561 stateButtonLabel() {
		return class_2561.method_43470("State: " + playerState.displayName());
	}

	private class_2561 animationButtonLabel() {
		CosmeticAnimationOption active = resolvedAnimationOption();
		String selection = animationChoice.automatic()
			? "Auto: " + active.displayName()
			: active.displayName();
		return class_2561.method_43470("Animation: " + selection);
	}

	private class_2561 playbackButtonLabel() {
		return class_2561.method_43470(animationPlaying ? "Pause" : "Resume");
	}

	private class_2561 fitChannelLabel() {
		return class_2561.method_43470(fitChannel.label() + ": " + fitChannel.format(fitValue()));
	}

	private static class_2561 playerModelValueLabel(class_8685.class_7920 modelType) {
		return class_2561.method_43470(playerModelDisplayName(modelType));
	}

	private static String playerModelDisplayName(class_8685.class_7920 modelType) {
		return modelType == class_8685.class_7920.field_41122
			? "Slim (3px arms)"
			: "Normal (4px arms)";
	}

	/**
	 * With no model loaded this counts as compatible, which lets the bare player preview always
	 * render.
	 */
	private boolean isPreviewModelCompatible() {
		return cosmetic == null
			|| cosmetic.supportsPlayerModel(previewModelType == class_8685.class_7920.field_41122);
	}

	/**
	 * Example: a UNIVERSAL model on either player model reads "Model compatibility: wide + slim -
	 * compatible".
	 */
	private String modelCompatibilityStatus() {
		if (cosmetic == null) {
			return "Model compatibility: no cosmetic loaded";
		}
		String fit = switch (cosmetic.metadata().modelVariant()) {
			case UNIVERSAL -> "wide + slim";
			case WIDE -> "wide only";
			case SLIM -> "slim only";
		};
		return "Model compatibility: " + fit + (isPreviewModelCompatible()
			? " - compatible"
			: " - incompatible; cosmetic hidden");
	}

	private int modelCompatibilityColor() {
		return isPreviewModelCompatible() ? MUTED_TEXT : WARNING;
	}

	private void updateStateButtonLabel() {
		if (stateButton != null) {
			stateButton.method_25355(stateButtonLabel());
		}
	}

	private void updateAnimationButtonLabel() {
		if (animationButton != null) {
			animationButton.method_25355(animationButtonLabel());
		}
	}

	private void updatePlaybackButtonLabel() {
		if (playbackButton != null) {
			playbackButton.method_25355(playbackButtonLabel());
		}
	}

	/**
	 * All four fit buttons share one enabled flag. The channel label is refreshed here too, so
	 * every fit change should end with this call.
	 */
	private void updateFitButtons() {
		boolean enabled = supportsWholeCosmeticAdjustment();
		if (fitChannelButton != null) {
			fitChannelButton.field_22763 = enabled;
			fitChannelButton.method_25355(fitChannelLabel());
		}
		if (fitDecreaseButton != null) {
			fitDecreaseButton.field_22763 = enabled;
		}
		if (fitIncreaseButton != null) {
			fitIncreaseButton.field_22763 = enabled;
		}
		if (fitResetButton != null) {
			fitResetButton.field_22763 = enabled;
		}
	}

	private void updateConvertButton() {
		if (convertButton != null) {
			convertButton.field_22763 = canConvertLoadedModel();
		}
	}

	/**
	 * Falls back to the exception's simple class name when it has no message.
	 */
	private void setImportError(Exception exception) {
		String message = exception.getMessage();
		status = "Import failed: " + (message == null ? exception.getClass().getSimpleName() : message);
		statusError = true;
	}

	private void setPreviewError(RuntimeException exception) {
		String message = exception.getMessage();
		status = "Preview failed safely: "
			+ (message == null ? exception.getClass().getSimpleName() : message);
		statusError = true;
	}

	private void ensureImportDirectory() {
		try {
			Files.createDirectories(importDirectory);
		} catch (IOException exception) {
			setImportError(exception);
		}
	}

	private void resetView() {
		yaw = Math.toRadians(35.0D);
		pitch = Math.toRadians(-20.0D);
		zoom = 1.0D;
	}

	private void selectNextFitChannel() {
		fitChannel = fitChannel.next();
		updateFitButtons();
	}

	/**
	 * Ignored when whole-cosmetic adjustment is unsupported. direction is +1 or -1 and moves the
	 * live array entry by one step inside the channel range. For example SCALE_X at 1.0 minus one
	 * step gives 0.975. The previous binding is released so that the next frame plans with the new
	 * placement.
	 */
	private void adjustCosmeticFit(int direction) {
		if (!supportsWholeCosmeticAdjustment()) {
			return;
		}
		double[] values = fitValues();
		int axis = fitChannel.axis();
		values[axis] = clamp(
			values[axis] + fitChannel.step() * direction,
			fitChannel.minimum(),
			fitChannel.maximum()
		);
		releaseBoundPreviewState();
		updateFitButtons();
		statusError = false;
		status = "Preview fit adjusted for the whole cosmetic; every mesh keeps one shared pivot.";
	}

	private void resetCosmeticFit() {
		resetCosmeticFitValues();
		releaseBoundPreviewState();
		updateFitButtons();
		statusError = false;
		status = "Preview fit reset to the cosmetic's authored placement.";
	}

	private void resetCosmeticFitValues() {
		for (int axis = 0; axis < 3; axis++) {
			cosmeticTranslation[axis] = 0.0D;
			cosmeticRotationDegrees[axis] = 0.0D;
			cosmeticScale[axis] = 1.0D;
		}
	}

	/**
	 * Returns the field array itself, so writes through it change the fit state.
	 */
	private double[] fitValues() {
		return switch (fitChannel.kind()) {
			case MOVE -> cosmeticTranslation;
			case ROTATE -> cosmeticRotationDegrees;
			case SCALE -> cosmeticScale;
		};
	}

	private double fitValue() {
		return fitValues()[fitChannel.axis()];
	}

	/**
	 * Builds one rotation per axis from the degree values and composes them as
	 * z.multiply(y).multiply(x). Changing that order changes the result whenever more than one
	 * axis is non-zero. Translation and per-axis scale are copied as they are.
	 */
	private CosmeticPlacement currentCosmeticPlacement() {
		Quaternion x = Quaternion.fromAxisAngle(
			new Vector3(1.0D, 0.0D, 0.0D),
			Math.toRadians(cosmeticRotationDegrees[0])
		);
		Quaternion y = Quaternion.fromAxisAngle(
			new Vector3(0.0D, 1.0D, 0.0D),
			Math.toRadians(cosmeticRotationDegrees[1])
		);
		Quaternion z = Quaternion.fromAxisAngle(
			new Vector3(0.0D, 0.0D, 1.0D),
			Math.toRadians(cosmeticRotationDegrees[2])
		);
		return CosmeticPlacement.of(new Transform(
			new Vector3(cosmeticTranslation[0], cosmeticTranslation[1], cosmeticTranslation[2]),
			z.multiply(y).multiply(x),
			new Vector3(cosmeticScale[0], cosmeticScale[1], cosmeticScale[2])
		));
	}

	/**
	 * True when all root nodes (those with no parent) share at most one anchor id, including when
	 * there are no roots. For roots anchored at A, A and B there are two distinct anchors, so the
	 * result is false. limit(2) stops counting once a second anchor is seen.
	 */
	private boolean supportsWholeCosmeticAdjustment() {
		return cosmetic != null
			&& cosmetic.definition().nodes().stream()
			.filter(node -> node.parentId() == null)
			.map(CosmeticNode::anchorId)
			.distinct()
			.limit(2L)
			.count() <= 1L;
	}

	/**
	 * The bridge pose under the preview id is reset on every call. Registry unbinding happens only
	 * for a state recorded as bound, and clearing the field afterwards keeps a second call
	 * harmless.
	 */
	private void releaseBoundPreviewState() {
		MinecraftPlayerAnimationBridge.instance().reset(PREVIEW_ANIMATION_PLAYER_ID);
		if (boundPreviewState != null) {
			NativeCosmeticPreviewRegistry.unbind(boundPreviewState);
			PlayerAnimationRenderRegistry.unbind(boundPreviewState);
			boundPreviewState = null;
		}
	}

	/**
	 * The pose is applied to the bridge only while the render state is bound to the preview id.
	 * The finally block resets the bridge even if binding throws.
	 */
	private static void bindPreviewAnimationPose(PlayerRenderState state, Pose pose) {
		MinecraftPlayerAnimationBridge bridge = MinecraftPlayerAnimationBridge.instance();
		bridge.apply(PREVIEW_ANIMATION_PLAYER_ID, pose);
		try {
			PlayerAnimationRenderRegistry.bindPlayer(state, PREVIEW_ANIMATION_PLAYER_ID);
		} finally {
			bridge.reset(PREVIEW_ANIMATION_PLAYER_ID);
		}
	}

	private int headerActionLeft() {
		return field_22789
			- OUTER_MARGIN
			- HEADER_DONE_WIDTH
			- HEADER_ACTION_GAP
			- HEADER_CONVERT_WIDTH
			- HEADER_ACTION_GAP
			- HEADER_RESET_WIDTH;
	}

	private boolean isInsideViewport(double mouseX, double mouseY) {
		Viewport viewport = viewport(panelWidth());
		return mouseX >= viewport.left()
			&& mouseX < viewport.right()
			&& mouseY >= viewport.top()
			&& mouseY < viewport.bottom();
	}

	/**
	 * Text wider than the available space, as measured by method_1727, is cut by method_27523 to
	 * the space left after the "..." suffix. The suffix is then appended. Text that fits is
	 * returned unchanged.
	 */
	private String fit(String value, int availableWidth) {
		if (field_22793.method_1727(value) <= availableWidth) {
			return value;
		}
		String suffix = "...";
		int contentWidth = Math.max(0, availableWidth - field_22793.method_1727(suffix));
		return field_22793.method_27523(value, contentWidth) + suffix;
	}

	/**
	 * The laid-out left panel width is used once the retained UI has been rendered. Before that, a
	 * third of the screen is clamped to 150..236: width 900 gives 236 and width 300 gives 150.
	 */
	private int panelWidth() {
		UiRect retained = retainedUi.bounds(LEFT_PANEL_ID);
		if (retained != null && retained.width() >= 1.0D) {
			return Math.max(1, (int)Math.round(retained.width()));
		}
		return Math.min(236, Math.max(150, field_22789 / 3));
	}

	/**
	 * The laid-out preview panel rectangle is used when available, and kept at least 1 pixel in
	 * each direction. The fallback places the viewport right of the panel: with panelWidth 236 the
	 * left edge is 246, the top is 46, and it ends 12 pixels from the right and 30 from the
	 * bottom.
	 */
	private Viewport viewport(int panelWidth) {
		UiRect retained = retainedUi.bounds(PREVIEW_ID);
		if (retained != null && retained.width() >= 1.0D && retained.height() >= 1.0D) {
			int left = (int)Math.round(retained.x());
			int top = (int)Math.round(retained.y());
			return new Viewport(
				left,
				top,
				Math.max(left + 1, (int)Math.round(retained.right())),
				Math.max(top + 1, (int)Math.round(retained.bottom()))
			);
		}
		int left = panelWidth + PANEL_GAP;
		int top = HEADER_HEIGHT + PANEL_GAP;
		int right = Math.max(left + 1, field_22789 - OUTER_MARGIN);
		int bottom = Math.max(top + 1, field_22790 - FOOTER_HEIGHT);
		return new Viewport(left, top, right, bottom);
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Two static options count as the same and a static and a non-static option do not. Otherwise
	 * options match on bindingId.
	 */
	private static boolean sameAnimation(CosmeticAnimationOption left, CosmeticAnimationOption right) {
		if (left.isStatic() || right.isStatic()) {
			return left.isStatic() && right.isStatic();
		}
		return left.bindingId().equals(right.bindingId());
	}

	/**
	 * Milliseconds to seconds with two decimals: 1500 becomes "1.50s".
	 */
	private static String formatDuration(long durationMillis) {
		return String.format(Locale.ROOT, "%.2fs", durationMillis / 1_000.0D);
	}

	/**
	 * Trims, lowercases, turns underscores into spaces and capitalises the first letter. For
	 * example " SOME_TOKEN " becomes "Some token". A blank token becomes "None", and null throws.
	 */
	private static String humanizeToken(String token) {
		String normalized = Objects.requireNonNull(token, "token")
			.strip()
			.toLowerCase(Locale.ROOT)
			.replace('_', ' ');
		if (normalized.isEmpty()) {
			return "None";
		}
		return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
	}

	/**
	 * Adds without wrapping past Long.MAX_VALUE for positive right values: (Long.MAX_VALUE - 10) +
	 * 50 gives Long.MAX_VALUE.
	 */
	private static long saturatedAdd(long left, long right) {
		if (right > 0L && left > Long.MAX_VALUE - right) {
			return Long.MAX_VALUE;
		}
		return left + right;
	}
}
