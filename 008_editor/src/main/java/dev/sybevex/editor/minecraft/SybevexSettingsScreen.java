package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.LocalBackgroundSceneStore;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.engine.UiLayoutEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Settings screen that copies each setting from LocalClientSettingsRuntime into pending fields
 * when it is constructed; the copies live as long as the screen instance.
 */
public final class SybevexSettingsScreen extends FabricRetainedUiScreen {

    /** Scene operations supplied to the settings screen. */
    public interface SceneSettingsActions {
        /** Names of the available scenes. */
        List<String> names();
        /** The currently selected scene. */
        String selected();
        /** Makes a scene active. */
        void select(String scene);
        /** Lets the user choose a scene and reports the choice. */
        void choose(java.util.function.Consumer<String> callback, java.util.function.BooleanSupplier isClosed);
    }

    private final class_437 parent;
    private Category category = Category.CAMERA;
    private String selectedSectionId = "general";
    /**
     * Snapshot of the runtime preferences taken when the screen is created; the LinkedHashMap
     * keeps the source map's iteration order.
     */
    private final Map<String, String> initialPreferences = new LinkedHashMap<>(LocalClientSettingsRuntime.menuPreferences());
    /**
     * A separate copy of the snapshot, so changes to pending values leave initialPreferences
     * untouched; it depends on initialPreferences being initialized on the line above.
     */
    private final Map<String, String> pendingPreferences = new LinkedHashMap<>(initialPreferences);
    private String expandedPreference;
    private SybevexSettingsChoice expandedChoice;
    private static Consumer<String> websiteLinkAction;
    private static SceneSettingsActions sceneSettingsActions;

    /** Configures Sybevex scene management for the settings UI. */
    public static void configureSceneSettings(SceneSettingsActions actions) {
        // Stored without a null check, so passing null clears any previously configured actions.
        sceneSettingsActions = actions;
    }

    /** Configures how website links are opened. */
    public static void configureWebsiteLinks(Consumer<String> action) { websiteLinkAction = action; }

    private String searchText = "";
    private LocalBackgroundSceneStore.Page backgroundPage = LocalBackgroundSceneStore.Page.WARDROBE;
    private double pendingIntensity;
    private double pendingAnimationFadeMillis;
    private double pendingAnimationStateDelayMillis;
    private double pendingFallDelayMillis;
    private double pendingDistance;
    private double pendingMinimumPitch;
    private double pendingMaximumPitch;
    private double pendingOffsetX;
    private double pendingOffsetY;
    private double pendingOffsetZ;
    private boolean pendingInvertPreviewX;
    private boolean pendingInvertPreviewY;
    private LocalClientSettingsStore.EmotePerspective pendingEmotePerspective;
    private LocalClientSettingsStore.AudienceMode pendingEmoteAudience;
    private LocalClientSettingsStore.AudienceMode pendingAccessoryAudience;
    private boolean pendingBroadcastMyEmotes;
    private boolean pendingAccessoryWarpedEmotesEnabled;
    private int pendingEmotePlayerWarpingMultiplier;
    private int pendingEmoteAccessoryWarpingMultiplier;
    private int pendingEmoteMorphWarpingMultiplier;
    private int pendingEmoteRotateSpeedMultiplier;
    private boolean pendingEmfOverrideEnabled;
    private boolean pendingWfgPhysicsFixEnabled;
    private boolean pendingFlashbackSybevexRenderingEnabled;
    private double pendingFlashbackCacheWarningMiB;
    private double pendingFlashbackCacheMaximumMiB;
    private boolean pendingShowOwnNameTagEnabled;
    private boolean pendingAutoUpdateEnabled;
    private SybevexSocialRuntime.FriendRequestPermission friendRequestPermission;
    private boolean friendPermissionPending;
    private boolean friendPermissionLoaded;
    private boolean friendPermissionConnected;
    private int savedMenuBackgroundBlur;
    private int pendingMenuBackgroundBlur;
    private double pendingEmoteActionbarDurationSeconds;
    private SettingSlider minimumPitchSlider;
    private SettingSlider maximumPitchSlider;
    private String status = "";
    private boolean statusError;
    private String displayedStatus = "";
    private boolean displayedStatusError;
    private long statusStartedNanos;
    private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
    /**
     * Uses a fixed 960 by 540 size and the default layout so the tokens and the theme built from
     * them have values from construction on.
     */
    private SettingsUiResponsiveTokens.Snapshot responsiveTokens =
            SettingsUiResponsiveTokens.resolve(960, 540, uiLayout);
    /**
     * Field initializers run in textual order; this line reads responsiveTokens, so it must stay
     * below that field's initializer or it would receive null.
     */
    private UiTheme settingsTheme = settingsRetainedTheme(responsiveTokens.typography());
    private final List<ScrollingWidget> scrollingWidgets = new ArrayList<>();
    private final List<NavigationHitbox> navigationHitboxes = new ArrayList<>();
    private final List<RenderedSettingGroup> renderedSettingGroups = new ArrayList<>();
    private class_342 searchBox;
    private double calculatedContentHeight;
    private PixelRect sybevexLogoRect;
    private PixelRect reportBugRect;
    private double scrollOffset;
    private double targetScrollOffset;
    private long lastScrollFrameNanos;
    private boolean savingAccountSettings;
    private WardrobeUiScale.Viewport viewport;
    private Identifier widgetSlotUnderConstruction;
    private class_4185 resetButton;
    private class_4185 saveButton;
    private SecurityLockButton securityLockButton;
    private SybevexMenuButton closeButton;
    private SybevexMenuButton headerReportBugButton;
    private boolean securityPending;
    private UiLayoutEntry runtimeModSlot;
    private UiLayoutEntry runtimeMinecraftSlot;
    private UiLayoutEntry searchCueSlot;
    private UiRect navigationScrollViewport;
    /**
     * Negative infinity lies outside every PixelRect, so no hitbox counts as under the pointer
     * until a real pointer position is stored.
     */
    private double retainedPointerX = Double.NEGATIVE_INFINITY;
    private double retainedPointerY = Double.NEGATIVE_INFINITY;
    /**
     * Captured once at construction, so marquee timing counts from when the screen was created.
     */
    private final long marqueeStartedNanos = System.nanoTime();

    public SybevexSettingsScreen(class_437 parent) {
        super(class_2561.method_43470(FULL_HEADER_TITLE), parent);
        // super runs first, so a null parent reaches the superclass constructor before this check
        // throws.
        this.parent = Objects.requireNonNull(parent, "parent");
        // The blur value at open time is kept apart from the pending one, which starts equal to
        // it.
        savedMenuBackgroundBlur = class_310.method_1551().field_1690.method_57703();
        pendingMenuBackgroundBlur = savedMenuBackgroundBlur;
        // Each pending field below starts from the current runtime value, so an unedited setting
        // holds what was already in effect.
        pendingIntensity = LocalClientSettingsRuntime.femaleGenderEmotePhysicsIntensity();
        pendingAnimationFadeMillis = LocalClientSettingsRuntime.animationFadeMillis();
        pendingAnimationStateDelayMillis = LocalClientSettingsRuntime.animationStateDelayMillis();
        pendingFallDelayMillis = LocalClientSettingsRuntime.fallDelayMillis();
        LocalClientSettingsStore.PlayerPreviewTurnSettings previewTurn =
                LocalClientSettingsRuntime.playerPreviewTurnSettings();
        pendingInvertPreviewX = previewTurn.invertX();
        pendingInvertPreviewY = previewTurn.invertY();
        pendingEmoteRotateSpeedMultiplier = previewTurn.emoteRotateSpeedMultiplier();
        LocalClientSettingsStore.EmoteActionbarSettings actionbar =
                LocalClientSettingsRuntime.emoteActionbarSettings();
        pendingEmoteActionbarDurationSeconds = actionbar.durationSeconds();
        pendingEmotePerspective = LocalClientSettingsRuntime.emotePerspective();
        applyPendingVisibility(LocalClientSettingsRuntime.sybevexVisibilitySettings());
        pendingAccessoryWarpedEmotesEnabled = LocalClientSettingsRuntime.accessoryWarpedEmotesEnabled();
        pendingEmotePlayerWarpingMultiplier = LocalClientSettingsRuntime.emotePlayerWarpingMultiplier();
        pendingEmoteAccessoryWarpingMultiplier = LocalClientSettingsRuntime.emoteAccessoryWarpingMultiplier();
        pendingEmoteMorphWarpingMultiplier = LocalClientSettingsRuntime.emoteMorphWarpingMultiplier();
        pendingEmfOverrideEnabled = LocalClientSettingsRuntime.emfOverrideEnabled();
        pendingWfgPhysicsFixEnabled = LocalClientSettingsRuntime.wfgPhysicsFixEnabled();
        pendingFlashbackSybevexRenderingEnabled = LocalClientSettingsRuntime.flashbackSybevexRenderingEnabled();
        pendingFlashbackCacheWarningMiB = LocalClientSettingsRuntime.flashbackCacheWarningMiB();
        pendingFlashbackCacheMaximumMiB = LocalClientSettingsRuntime.flashbackCacheMaximumMiB();
        pendingShowOwnNameTagEnabled = LocalClientSettingsRuntime.showOwnNameTagEnabled();
        // The && short-circuits, so autoUpdateReader is only queried when autoUpdateAvailable()
        // returns true; otherwise the pending value is false.
        pendingAutoUpdateEnabled = autoUpdateAvailable() && autoUpdateReader.getAsBoolean();
        // Overwrites the loaded preference with the boolean just computed, in the pending map
        // only, so an unavailable auto update shows "Off" while initialPreferences keeps the
        // runtime value.
        pendingPreferences.put("preferences.auto_update", pendingAutoUpdateEnabled ? "On" : "Off");
        loadCamera(LocalClientSettingsRuntime.cameraSettings());
    }

    private record ScrollingWidget(class_339 widget, int baseY, Identifier slotId) {}

    private record RenderedSettingGroup(
            String id,
            String label,
            double baseY,
            List<RenderedSetting> settings
    ) {

        private RenderedSettingGroup {
            // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do
            // not reach the group; a null list or a null element throws NullPointerException.
            settings = List.copyOf(settings);
        }
    }

    /**
     * Section and rect are fixed at construction, while the group label and its y position can be
     * assigned afterwards.
     */
    private static final class NavigationHitbox {

        private final SettingsUiLayoutStore.TabSection section;
        private final PixelRect rect;
        private String groupLabel;
        private int groupLabelY;

        private NavigationHitbox(SettingsUiLayoutStore.TabSection section, PixelRect rect) {
            this.section = section;
            this.rect = rect;
        }

        private SettingsUiLayoutStore.TabSection section() {
            return section;
        }

        private PixelRect rect() {
            return rect;
        }
    }

    /**
     * Integer pixel bounds; contains takes doubles so fractional pointer coordinates can be tested
     * without rounding.
     */
    record PixelRect(int x, int y, int width, int height) {

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Half-open bounds: the right and bottom edges are excluded, so with x 10 and width 20 the
         * point 29.9 is inside and 30 is not, and two adjacent rectangles never both claim a
         * shared edge.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }
    /**
     * The top byte of each color is alpha; the scrim's 0x30 is partly transparent, while the other
     * colors use 0xFF and are opaque.
     */
    private static final int SCRIM = 0x3009090B;
    private static final int PANEL = 0xFF09090B;
    private static final int BORDER = 0xFF9B6ADD;
    private static final int TEXT = 0xFFF4F4F5;
    private static final int SECONDARY_TEXT = 0xFFA1A1AA;

    /**
     * Some constants share a value with others (MUTED_TEXT with SECONDARY_TEXT, OPTION_CARD with
     * SURFACE, DIVIDER and HOVER_SURFACE with PANEL_OUTLINE); they are separate names, so changing
     * one leaves the others as they are.
     */
    private static final int MUTED_TEXT = 0xFFA1A1AA;

    private static final int TERTIARY_TEXT = 0xFF71717A;

    private static final float SIDEBAR_RUNTIME_TEXT_SCALE = 0.72F;

    private static final double RETAINED_RUNTIME_TEXT_SCALE = 0.88;

    private static final double RETAINED_RUNTIME_LINE_MINIMUM = 12.0;

    private static final long MARQUEE_HOLD_MILLIS = 1_100L;

    /**
     * At 18 pixels per second, scrolling 90 pixels takes 5 seconds, on top of the 1,100 ms hold.
     */
    private static final double MARQUEE_PIXELS_PER_SECOND = 18.0;

    private static final int ERROR = 0xFFF07C78;

    private static final int SURFACE = 0xFF18181B;

    private static final int OPTION_CARD = 0xFF18181B;

    private static final int SELECTED_NAV = 0xFF242424;

    private static final int RAIL_IDLE_HOVER = 0xFF111114;

    private static final int RAIL_SELECTED_HOVER = 0xFF303030;

    private static final int RAIL_SELECTED_CONTENT = 0xFFC4B5FD;

    private static final int RAIL_SELECTED_MARKER = 0xFF8E51FF;

    private static final int PANEL_OUTLINE = 0xFF27272A;

    private static final int DIVIDER = 0xFF27272A;

    private static final int HOVER_SURFACE = 0xFF27272A;

    private static final int SAVE_IDLE = 0xFF242424;

    private static final int SAVE_HOVER = 0xFF343434;

    /**
     * The blur range is 0 to 10, and the default of 5 must stay inside that range.
     */
    private static final int MINIMUM_MENU_BACKGROUND_BLUR = 0;
    private static final int MAXIMUM_MENU_BACKGROUND_BLUR = 10;
    private static final int DEFAULT_MENU_BACKGROUND_BLUR = 5;
    /**
     * A visible time of 3,000 ms plus a fade of 600 ms adds up to 3,600 ms.
     */
    private static final int STATUS_VISIBLE_MILLIS = 3_000;

    private static final int STATUS_FADE_MILLIS = 600;

    private static final String FULL_HEADER_TITLE = "Sybevex Settings";

    private static final String COMPACT_HEADER_TITLE = "Sybevex";

    private static final String SECURITY_HEADER_LABEL = "Security";

    static final double HEADER_TITLE_FONT_SIZE = 11.0D;
    static final double HEADER_LABEL_FONT_SIZE = 9.0D;

    private static final String RESET_FOOTER_LABEL = "Reset Category";

    private static final String SAVE_FOOTER_LABEL = "Save & Done";

    static final String COLOR_TEXT_SECONDARY = "settings.text.secondary";

    static final String COLOR_TEXT_TERTIARY = "settings.text.tertiary";

    static final String COLOR_ERROR = "settings.error";

    static final String COLOR_PANEL_OUTLINE = "settings.panel.outline";

    static final String COLOR_HEADER_BAND = "settings.header.band";

    static final String COLOR_HEADER_ACTION = "settings.header.action";

    static final String COLOR_HEADER_ACTION_OUTLINE =
            "settings.header.action.outline";

    static final String COLOR_SEARCH_SURFACE = "settings.search.surface";

    static final String COLOR_SEARCH_OUTLINE = "settings.search.outline";

    static final String COLOR_SEARCH_HOVER = "settings.search.hover";

    static final String COLOR_SEARCH_FOCUS = "settings.search.focus";

    static final String COLOR_CARD_SURFACE = "settings.card.surface";

    static final String COLOR_CARD_OUTLINE = "settings.card.outline";

    static final String COLOR_DIVIDER = "settings.divider";

    static final String COLOR_RAIL_HOVER_OVERLAY =
            "settings.rail.hover-overlay";

    static final String COLOR_RAIL_SELECTED = "settings.rail.selected";

    static final String COLOR_RAIL_SELECTED_HOVER = "settings.rail.selected.hover";

    static final String COLOR_RAIL_SELECTED_CONTENT = "settings.rail.selected.content";

    static final String COLOR_RAIL_SELECTED_MARKER = "settings.rail.selected.marker";

    /**
     * With a 16 pixel row, a height fraction of 0.625 gives a marker 10 pixels tall and 2 pixels
     * wide.
     */
    static final double RAIL_SELECTED_MARKER_WIDTH = 2.0D;

    static final double RAIL_SELECTED_MARKER_HEIGHT_FRACTION = 0.625D;

    static final double RAIL_ROW_CONTENT_INSET_X = 4.0D;

    private static final String TYPOGRAPHY_HEADER_TITLE =
            "settings.header.title";

    private static final String TYPOGRAPHY_HEADER_LABEL =
            "settings.header.label";

    private static final String TYPOGRAPHY_RAIL_META = "settings.rail.meta";

    static final String TYPOGRAPHY_CARD_TITLE = "settings.card.title";

    static final String TYPOGRAPHY_CARD_BODY = "settings.card.body";

    static final String TYPOGRAPHY_CARD_EXTRA = "settings.card.extra";

    private static final Identifier LOCK_SLOT_ID = retainedId("security-lock");

    private static final Identifier CLOSE_SLOT_ID = retainedId("close");

    private static final Identifier HEADER_VERSION_SLOT_ID = retainedId("header/version");

    private static final Identifier HEADER_REPORT_BUG_SLOT_ID = retainedId("header/report-bug");

    private static final Identifier SEARCH_SLOT_ID = retainedId("search-slot");

    private static final Identifier SEARCH_CUE_SLOT_ID = retainedId("search-cue-slot");

    static final Identifier CONTENT_SCROLL_ID = retainedId("content-scroll");

    static final Identifier NAVIGATION_SCROLL_ID = retainedId("navigation-scroll");

    private static final Identifier RESET_SLOT_ID = retainedId("reset-slot");

    private static final Identifier SAVE_SLOT_ID = retainedId("save-slot");

    private static final Identifier RUNTIME_MOD_SLOT_ID = retainedId("runtime/mod-slot");

    private static final Identifier RUNTIME_MINECRAFT_SLOT_ID = retainedId("runtime/minecraft-slot");

    private static final String AUDIENCE_SETTING_ID = "emotes.audiences";

    /** Sections, settings and controls that production builds do not show. */
    private static final Set<String> PRODUCTION_HIDDEN_SECTION_IDS = Set.of("camera", "animation", "backgrounds");

    /**
     * These IDs also appear in RESPONSIVE_SLIDER_CONTROL_KEYS, so the same keys show up in both
     * the production-hidden set and the responsive set.
     */
    private static final Set<String> PRODUCTION_HIDDEN_SETTING_IDS = Set.of("emotes.warping", "emotes.rotate_speed",
            "emotes.actionbar");

    /**
     * "development.crash" is also listed in RESPONSIVE_BUTTON_CONTROL_KEYS.
     */
    private static final Set<String> PRODUCTION_HIDDEN_CONTROL_KEYS = Set.of("emotes.sybevex_audience",
            "development.crash");

    /**
     * Set.of rejects duplicate elements, so listing a key twice here, or in any key set below,
     * throws IllegalArgumentException during class initialization and the screen class cannot load
     * at all.
     */
    static final Set<String> RESPONSIVE_SLIDER_CONTROL_KEYS = Set.of(new String[]{"appearance.background_blur",
            "camera.default_zoom", "camera.minimum_pitch", "camera.maximum_pitch", "camera.offset_x", "camera.offset_y",
            "camera.offset_z", "animation.fade_duration", "animation.state_buffer", "animation.fall_delay",
            "emotes.rotate_speed", "emotes.actionbar", "compatibility.female_gender_physics",
            "compatibility.flashback_cache_warning", "compatibility.flashback_cache_maximum"});

    static final Set<String> RESPONSIVE_BUTTON_CONTROL_KEYS = Set.of(new String[]{"emotes.perspective",
            "emotes.broadcast", "emotes.bend_smoothness", "emotes.accessory_warping", "emotes.morph_warping",
            "scenes.page", "scenes.change", "scenes.default", "compatibility.emf_override",
            "compatibility.wfg_physics_fix", "compatibility.flashback_sybevex_rendering", "preferences.invert_x",
            "preferences.invert_y", "preferences.show_own_name_tag", "preferences.auto_update", "preferences.keybinds",
            "social.friend_request_permission", "development.menu_theme_export", "development.menu_theme_import",
            "development.activity_preview", "development.crash"});

    /**
     * Every key in this set also appears in RESPONSIVE_BUTTON_CONTROL_KEYS, so a new value button
     * key normally needs adding to both sets.
     */
    static final Set<String> VALUE_BUTTON_CONTROL_KEYS = Set.of(new String[]{"emotes.perspective", "emotes.broadcast",
            "emotes.bend_smoothness", "emotes.accessory_warping", "emotes.morph_warping", "scenes.page",
            "compatibility.emf_override", "compatibility.wfg_physics_fix", "compatibility.flashback_sybevex_rendering",
            "preferences.invert_x", "preferences.invert_y", "preferences.show_own_name_tag", "preferences.auto_update",
            "social.friend_request_permission"});

    static final Set<String> AUDIENCE_CONTROL_KEYS = Set.of("emotes.sybevex_audience", "emotes.emote_audience",
            "emotes.accessory_audience");

    /**
     * Static initializers run in textual order, so responsiveSliderCopySpecs() sees the key sets
     * above already built, while static fields declared below it still hold their default values.
     */
    static final Map<String, SliderCopySpec> RESPONSIVE_SLIDER_COPY_SPECS = responsiveSliderCopySpecs();

    private static final class_2960 SETTINGS_LOGO_SPRITE =
            SybevexResourceIds.id("wardrobe/logo");

    private static final UiStyle PANEL_STYLE =
            new UiStyle("color.surface", "color.text", "typography.body",
                    null, null, true, 1.0D)
                    .withShape(null, COLOR_PANEL_OUTLINE, "metric.stroke.hairline");

    private static final UiStyle SIDEBAR_STYLE =
            new UiStyle(
                    "color.surface.raised",
                    "color.text",
                    "typography.body",
                    "metric.radius.medium",
                    null,
                    true,
                    1.0D
            ).withShape(null, COLOR_PANEL_OUTLINE, "metric.stroke.hairline");

    private static final UiStyle CARD_STYLE =
            new UiStyle(COLOR_CARD_SURFACE, "color.text", "typography.body",
                    null, null, true, 1.0D)
                    .withShape(null, COLOR_CARD_OUTLINE, "metric.stroke.hairline");

    private static final UiStyle CONTENT_DIVIDER_STYLE =
            new UiStyle(COLOR_DIVIDER, null, null, null, true, 1.0D);

    private static final UiStyle SELECTED_RAIL_LABEL_STYLE =
            textStyle(
                    COLOR_RAIL_SELECTED_CONTENT,
                    TYPOGRAPHY_HEADER_LABEL,
                    1.0D
            );

    private static final UiStyle IDLE_RAIL_LABEL_STYLE =
            textStyle(COLOR_TEXT_SECONDARY, TYPOGRAPHY_HEADER_LABEL, 1.0D);

    private static final UiStyle RAIL_ACTION_HIT_STYLE =
            new UiStyle(null, "color.text", TYPOGRAPHY_HEADER_LABEL, null, null, true, 0.0D);

    private static final UiStyle SELECTED_RAIL_MARKER_STYLE =
            new UiStyle(COLOR_RAIL_SELECTED_MARKER, null, null, null, null, true, 1.0D);

    private static final UiStyle IDLE_RAIL_MARKER_STYLE =
            new UiStyle(null, null, null, null, null, true, 0.0D);

    private static final UiStyle RAIL_GROUP_STYLE =
            textStyle(
                    COLOR_RAIL_SELECTED_CONTENT,
                    TYPOGRAPHY_RAIL_META,
                    1.0D
            );

    private static final UiStyle RAIL_SEPARATOR_STYLE =
            new UiStyle(COLOR_DIVIDER, null, null, null, true, 1.0D);

    private static final UiStyle HEADER_BAND_STYLE =
            new UiStyle(
                    COLOR_HEADER_BAND,
                    "color.text",
                    TYPOGRAPHY_HEADER_LABEL,
                    null,
                    null,
                    true,
                    1.0D
            );

    private static final UiStyle HEADER_ACTION_STYLE =
            new UiStyle(
                    COLOR_HEADER_ACTION,
                    COLOR_TEXT_SECONDARY,
                    TYPOGRAPHY_HEADER_LABEL,
                    null,
                    null,
                    true,
                    1.0D
            ).withShape(
                    null,
                    COLOR_HEADER_ACTION_OUTLINE,
                    "metric.stroke.hairline"
            );

    private static final UiStyle HEADER_TITLE_STYLE =
            textStyle("color.text", TYPOGRAPHY_HEADER_TITLE, 1.0D);

    private static final UiStyle TEXT_STYLE =
            textStyle("color.text", "typography.body", 1.0D);

    private static final UiStyle MUTED_STYLE =
            textStyle("color.text.muted", "typography.body", 1.0D);

    static final UiStyle CARD_TITLE_TEXT_STYLE =
            textStyle("color.text", TYPOGRAPHY_CARD_TITLE, 1.0D);

    static final UiStyle CARD_BODY_TEXT_STYLE =
            textStyle("color.text.muted", TYPOGRAPHY_CARD_BODY, 1.0D);

    static final UiStyle CARD_EXTRA_TEXT_STYLE =
            textStyle(
                    COLOR_RAIL_SELECTED_CONTENT,
                    TYPOGRAPHY_CARD_EXTRA,
                    1.0D
            );

    /**
     * These statics are written by the configure methods and read by screen instances; volatile
     * makes each write visible to other threads. The labels stay empty until
     * configureRuntimeDetails runs.
     */
    private static volatile String runtimeModLabel = "";

    private static volatile String runtimeMinecraftLabel = "";
    private static volatile Runnable accountAction;
    private static volatile Runnable securitySetupAction;
    private static volatile Function<class_437, class_437> reportBugScreenFactory;
    private static volatile BooleanSupplier autoUpdateReader;
    private static volatile Consumer<Boolean> autoUpdateWriter;

    public static void configureRuntimeDetails(
            String modVersion,
            String minecraftVersion,
            String loader
    ) {
        // Each argument is null-checked just before its use, so a null minecraftVersion or loader
        // throws after runtimeModLabel has already been replaced, leaving the Minecraft label
        // unchanged.
        runtimeModLabel = Objects.requireNonNull(modVersion).strip();

        // Surrounding whitespace is stripped from each part, so " v " and " l " produce "MC v
        // [l]".
        runtimeMinecraftLabel =
                "MC " + Objects.requireNonNull(minecraftVersion).strip()
                        + " ["
                        + Objects.requireNonNull(loader).strip()
                        + "]";
    }

    static String runtimeModLabel() {
        return runtimeModLabel;
    }

    static String runtimeMinecraftLabel() {
        return runtimeMinecraftLabel;
    }

    public static void configureReportBugAction(
            Function<class_437, class_437> screenFactory) {
        // Null is rejected here; a later call replaces the factory stored by an earlier one.
        reportBugScreenFactory = Objects.requireNonNull(screenFactory, "screenFactory");
    }

    public static void configureAccountAction(Runnable action) {
        // Null is rejected here; a later call replaces the action stored by an earlier one.
        accountAction = Objects.requireNonNull(action, "action");
    }

}
