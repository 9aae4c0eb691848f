package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalBackgroundSceneStore;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.SettingsMenuCatalog;
import dev.sybevex.editor.core.SettingsPreferencesStore;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.EmfMixinPlugin;
import dev.sybevex.editor.minecraft.compat.FemaleGenderMixinPlugin;
import dev.sybevex.editor.minecraft.compat.FlashbackMixinPlugin;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.ColorRgba;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.ScrollAxis;
import dev.sybevex.ui.api.ScrollSpec;
import dev.sybevex.ui.api.Typography;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.api.UiThemes;
import dev.sybevex.ui.engine.UiFrame;
import dev.sybevex.ui.engine.UiLayoutEntry;
import dev.sybevex.ui.engine.ViewportState;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_128;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3283;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_6599;
import net.minecraft.class_7919;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * A missing static hook hides or disables the control that uses it rather than failing. Without a
 * report-bug factory, for example, neither the footer button nor the rail entry is created, and
 * without both auto-update functions the toggle starts off and is inactive.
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

    /**
     * Screen shown again by method_25419 and by finishSaveAndClose. The constructor rejects null,
     * so both exits have somewhere to go.
     */
    private final class_437 parent;
    /**
     * Classic enum view of the selected section, recomputed from selectedSectionId by
     * Category.fromId. It is null for any section id outside the seven known ones, and
     * resetCategory then reports that the tab has nothing to reset.
     */
    private Category category = Category.CAMERA;
    /**
     * Starts at "general". ensureSelectedSection replaces it with the first available section when
     * that id is missing or hidden in this build.
     */
    private String selectedSectionId = "general";
    /**
     * Baseline copy of the runtime menu preferences taken when the screen opens. The tick compares
     * it with the runtime map to spot remote changes, and saveAndClose compares pending values
     * with it to find the keys the user actually changed.
     */
    private final Map<String, String> initialPreferences = new LinkedHashMap<>(LocalClientSettingsRuntime.menuPreferences());
    /**
     * Editable copy of the same map, starting equal to the baseline. Values are strings such as
     * "On", "Off" or a decimal number that pendingNumber parses.
     */
    private final Map<String, String> pendingPreferences = new LinkedHashMap<>(initialPreferences);
    /**
     * Catalog key of the single open dropdown, or null. A rebuild creates the choice widget
     * expanded when its key matches, so setting this field and calling method_41843 is how a
     * dropdown opens or closes.
     */
    private String expandedPreference;
    /**
     * Widget built for expandedPreference during the last build. Its popover is drawn after all
     * native widgets and gets the first look at each click.
     */
    private SybevexSettingsChoice expandedChoice;
    /**
     * Optional handler for website paths; settingsWebsite does nothing while it is null.
     */
    private static Consumer<String> websiteLinkAction;
    /**
     * When this is null, addControlWidget skips the scene controls of the redesigned layout
     * entirely.
     */
    private static SceneSettingsActions sceneSettingsActions;

    /** Configures Sybevex scene management for the settings UI. */
    public static void configureSceneSettings(SceneSettingsActions actions) {
        sceneSettingsActions = actions;
    }

    /** Configures how website links are opened. */
    public static void configureWebsiteLinks(Consumer<String> action) { websiteLinkAction = action; }

    /**
     * Raw search field text. Matching strips and lower-cases it, and a blank value makes every
     * available setting visible.
     */
    private String searchText = "";
    /**
     * Page whose background scene the scene controls change or clear; the classic page button
     * cycles it.
     */
    private LocalBackgroundSceneStore.Page backgroundPage = LocalBackgroundSceneStore.Page.WARDROBE;
    /**
     * The pending fields mirror LocalClientSettingsRuntime: the constructor loads each one, the
     * controls edit them, and only saveAndClose writes them back, so closing without saving drops
     * them.
     */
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
    /**
     * Warping and rotate multipliers are powers of two. playerBendSmoothnessLabel accepts 1 to 16
     * and emoteRotateSpeedSliderIndex accepts 1 to 8, and both throw for anything else.
     */
    private int pendingEmotePlayerWarpingMultiplier;
    private int pendingEmoteAccessoryWarpingMultiplier;
    private int pendingEmoteMorphWarpingMultiplier;
    private int pendingEmoteRotateSpeedMultiplier;
    private boolean pendingEmfOverrideEnabled;
    private boolean pendingWfgPhysicsFixEnabled;
    private boolean pendingFlashbackSybevexRenderingEnabled;
    /**
     * Cache thresholds in MiB. The sliders allow 1 to 1024, and in the redesigned layout
     * changePreference keeps the warning at or below the maximum.
     */
    private double pendingFlashbackCacheWarningMiB;
    private double pendingFlashbackCacheMaximumMiB;
    private boolean pendingShowOwnNameTagEnabled;
    private boolean pendingAutoUpdateEnabled;
    /**
     * Last value read from or saved to the server. It stays null until the first load succeeds,
     * and the control then offers "Retry loading".
     */
    private SybevexSocialRuntime.FriendRequestPermission friendRequestPermission;
    /**
     * friendPermissionPending blocks overlapping requests, friendPermissionLoaded records that a
     * reply arrived, and friendPermissionConnected remembers the online state seen at the last
     * build so the tick can detect a change.
     */
    private boolean friendPermissionPending;
    private boolean friendPermissionLoaded;
    private boolean friendPermissionConnected;
    /**
     * The saved blur is restored on close. The pending blur is pushed into the game options at
     * once as a live preview and persisted only by commitMenuBackgroundBlur.
     */
    private int savedMenuBackgroundBlur;
    private int pendingMenuBackgroundBlur;
    /**
     * A value of 0 means disabled and 61 or more means always shown, matching formatActionbarTime.
     */
    private double pendingEmoteActionbarDurationSeconds;
    /**
     * Kept so setMinimumPitch and setMaximumPitch can move the opposite slider. Both are cleared
     * at the start of each build and stay null in the redesigned layout.
     */
    private SettingSlider minimumPitchSlider;
    private SettingSlider maximumPitchSlider;
    /**
     * status is the message to show. displayedStatus and displayedStatusError remember the last
     * message seen, so a new one restarts the fade clock held in statusStartedNanos.
     */
    private String status = "";
    private boolean statusError;
    private String displayedStatus = "";
    private boolean displayedStatusError;
    private long statusStartedNanos;
    /**
     * Defaults resolved for a 960 by 540 canvas, so the fields are usable before method_25426
     * resolves tokens against the real viewport.
     */
    private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
    private SettingsUiResponsiveTokens.Snapshot responsiveTokens =
            SettingsUiResponsiveTokens.resolve(960, 540, uiLayout);
    private UiTheme settingsTheme = settingsRetainedTheme(responsiveTokens.typography());
    /**
     * Every content widget with its unscrolled Y and slot id. Widgets with a slot are positioned
     * by afterRetainedLayout, those without by positionScrollingWidgets.
     */
    private final List<ScrollingWidget> scrollingWidgets = new ArrayList<>();
    /**
     * Hitboxes for the classic, directly drawn navigation; buildNavigationHitboxes fills them.
     */
    private final List<NavigationHitbox> navigationHitboxes = new ArrayList<>();
    /**
     * Setting groups of the selected section that passed filtering, in display order.
     * addHierarchyWidgets rebuilds the list and retainedContent reads it.
     */
    private final List<RenderedSettingGroup> renderedSettingGroups = new ArrayList<>();
    private class_342 searchBox;
    /**
     * Total height of all rendered groups including gaps, from settingsContentExtent;
     * maximumScrollOffset derives the scroll range from it.
     */
    private double calculatedContentHeight;
    private PixelRect sybevexLogoRect;
    private PixelRect reportBugRect;
    /**
     * scrollOffset eases toward targetScrollOffset in advanceSmoothScroll. A zero
     * lastScrollFrameNanos makes the next frame only record the time instead of easing over a
     * stale interval.
     */
    private double scrollOffset;
    private double targetScrollOffset;
    private long lastScrollFrameNanos;
    /**
     * True while the account sync started by saveAndClose runs. It blocks a second save and stops
     * the tick from merging remote preferences in the middle of the save.
     */
    private boolean savingAccountSettings;
    /**
     * Computed lazily by viewport() and cleared on resize, so the next access measures the new
     * window.
     */
    private WardrobeUiScale.Viewport viewport;
    /**
     * Slot id of the control being built by addControlWidget. addContentWidget stamps it on each
     * widget it registers, and it is null outside that call.
     */
    private Identifier widgetSlotUnderConstruction;
    private class_4185 resetButton;
    private class_4185 saveButton;
    private SecurityLockButton securityLockButton;
    private SybevexMenuButton closeButton;
    private SybevexMenuButton headerReportBugButton;
    /**
     * Set while a security refresh or lock is in flight. It disables the lock button and stops
     * toggleSecurityLock from starting another request.
     */
    private boolean securityPending;
    /**
     * Layout entries captured after each layout so the runtime labels can be drawn into them later
     * in the same frame; null when the slots are absent.
     */
    private UiLayoutEntry runtimeModSlot;
    private UiLayoutEntry runtimeMinecraftSlot;
    private UiLayoutEntry searchCueSlot;
    /**
     * Visible part of the navigation scroll view, or null. method_25401 routes wheel events inside
     * it to the retained host.
     */
    private UiRect navigationScrollViewport;
    /**
     * Pointer position in canvas units from the latest render. Starting at negative infinity means
     * no rail action counts as hovered before the first frame.
     */
    private double retainedPointerX = Double.NEGATIVE_INFINITY;
    private double retainedPointerY = Double.NEGATIVE_INFINITY;
    /**
     * Shared start time for the marquee animation of every runtime label.
     */
    private final long marqueeStartedNanos = System.nanoTime();

    public SybevexSettingsScreen(class_437 parent) {
        super(class_2561.method_43470(FULL_HEADER_TITLE), parent);
        this.parent = Objects.requireNonNull(parent, "parent");
        // Blur is read from the game options rather than from the runtime, and the same value
        // seeds both the restore point and the preview.
        savedMenuBackgroundBlur = class_310.method_1551().field_1690.method_57703();
        pendingMenuBackgroundBlur = savedMenuBackgroundBlur;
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
        // Fills the emote audience, the accessory audience and the broadcast flag in one step.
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
        // The reader is called only when both update hooks are configured; otherwise auto update
        // starts off.
        pendingAutoUpdateEnabled = autoUpdateAvailable() && autoUpdateReader.getAsBoolean();
        // Mirrored into the preference map so the redesigned toggle, which reads
        // pendingPreferences, shows the same state.
        pendingPreferences.put("preferences.auto_update", pendingAutoUpdateEnabled ? "On" : "Off");
        loadCamera(LocalClientSettingsRuntime.cameraSettings());
    }

    /**
     * baseY is the widget's Y plus the scroll offset at creation, so positionScrollingWidgets can
     * subtract the current offset. A null slotId marks a widget that no slot places.
     */
    private record ScrollingWidget(class_339 widget, int baseY, Identifier slotId) {}

    /**
     * One heading plus its cards. baseY is the heading's top in canvas units before scrolling.
     */
    private record RenderedSettingGroup(
            String id,
            String label,
            double baseY,
            List<RenderedSetting> settings
    ) {

        private RenderedSettingGroup {
            // Copied so later changes to the builder's list cannot alter a group already handed to
            // the retained tree.
            settings = List.copyOf(settings);
        }
    }

    /**
     * Classic navigation row. The first row of each group also carries the group heading text and
     * its Y, which renderNavigation draws above it.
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
     * Integer rectangle in canvas pixels. Width and height are extents, so right and bottom are
     * exclusive.
     */
    record PixelRect(int x, int y, int width, int height) {

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Half-open test: with x 10 and width 5, both 10 and 14.9 are inside but 15 is not.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }
    private static final int SCRIM = 0x3009090B;
    private static final int PANEL = 0xFF09090B;
    private static final int BORDER = 0xFF9B6ADD;
    private static final int TEXT = 0xFFF4F4F5;
    private static final int SECONDARY_TEXT = 0xFFA1A1AA;

    private static final int MUTED_TEXT = 0xFFA1A1AA;

    private static final int TERTIARY_TEXT = 0xFF71717A;

    /**
     * Scale applied to the runtime lines drawn by renderSidebarRuntimeText.
     */
    private static final float SIDEBAR_RUNTIME_TEXT_SCALE = 0.72F;

    /**
     * Runtime label scale in the retained rail, and the smallest slot height runtimeRailGeometry
     * will use.
     */
    private static final double RETAINED_RUNTIME_TEXT_SCALE = 0.88;

    private static final double RETAINED_RUNTIME_LINE_MINIMUM = 12.0;

    /**
     * Marquee hold time and speed; marqueeOffset uses this speed together with the millisecond
     * hold constants further down.
     */
    private static final long MARQUEE_HOLD_MILLIS = 1_100L;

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
     * Range of the background blur option. menuBackgroundBlurStrength clamps the slider into it,
     * and the classic reset previews 5.
     */
    private static final int MINIMUM_MENU_BACKGROUND_BLUR = 0;
    private static final int MAXIMUM_MENU_BACKGROUND_BLUR = 10;
    private static final int DEFAULT_MENU_BACKGROUND_BLUR = 5;
    /**
     * A status message stays fully visible for this long and then fades out over the following
     * interval.
     */
    private static final int STATUS_VISIBLE_MILLIS = 3_000;

    private static final int STATUS_FADE_MILLIS = 600;

    /**
     * Header title variants; selectHeaderTitle uses the full one only when it fits the rail width.
     */
    private static final String FULL_HEADER_TITLE = "Sybevex Settings";

    private static final String COMPACT_HEADER_TITLE = "Sybevex";

    private static final String SECURITY_HEADER_LABEL = "Security";

    /**
     * Header font sizes. Widths are measured with the native font and scaled by size divided by 9.
     */
    static final double HEADER_TITLE_FONT_SIZE = 11.0D;
    static final double HEADER_LABEL_FONT_SIZE = 9.0D;

    private static final String RESET_FOOTER_LABEL = "Reset Category";

    private static final String SAVE_FOOTER_LABEL = "Save & Done";

    /**
     * Theme token names. settingsRetainedTheme assigns each one a colour, and the styles below
     * refer to them by name.
     */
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
     * Rail geometry: the selected marker is 2 wide and 0.625 of the row height, matching
     * railActionMarkerLayout, and row content is inset 4 horizontally.
     */
    static final double RAIL_SELECTED_MARKER_WIDTH = 2.0D;

    static final double RAIL_SELECTED_MARKER_HEIGHT_FRACTION = 0.625D;

    static final double RAIL_ROW_CONTENT_INSET_X = 4.0D;

    /**
     * Typography token names registered by settingsRetainedTheme.
     */
    private static final String TYPOGRAPHY_HEADER_TITLE =
            "settings.header.title";

    private static final String TYPOGRAPHY_HEADER_LABEL =
            "settings.header.label";

    private static final String TYPOGRAPHY_RAIL_META = "settings.rail.meta";

    static final String TYPOGRAPHY_CARD_TITLE = "settings.card.title";

    static final String TYPOGRAPHY_CARD_BODY = "settings.card.body";

    static final String TYPOGRAPHY_CARD_EXTRA = "settings.card.extra";

    /**
     * Slot ids in the sybevex namespace under settings/. The retained tree reserves empty panels
     * with these ids, and afterRetainedLayout moves the matching native widget into each one.
     */
    private static final Identifier LOCK_SLOT_ID = retainedId("security-lock");

    private static final Identifier CLOSE_SLOT_ID = retainedId("close");

    private static final Identifier HEADER_VERSION_SLOT_ID = retainedId("header/version");

    private static final Identifier HEADER_REPORT_BUG_SLOT_ID = retainedId("header/report-bug");

    private static final Identifier SEARCH_SLOT_ID = retainedId("search-slot");

    private static final Identifier SEARCH_CUE_SLOT_ID = retainedId("search-cue-slot");

    /**
     * Ids of the two scroll views. The search handler and showSection reset their positions
     * through retainedHost by these ids.
     */
    static final Identifier CONTENT_SCROLL_ID = retainedId("content-scroll");

    static final Identifier NAVIGATION_SCROLL_ID = retainedId("navigation-scroll");

    private static final Identifier RESET_SLOT_ID = retainedId("reset-slot");

    private static final Identifier SAVE_SLOT_ID = retainedId("save-slot");

    private static final Identifier RUNTIME_MOD_SLOT_ID = retainedId("runtime/mod-slot");

    private static final Identifier RUNTIME_MINECRAFT_SLOT_ID = retainedId("runtime/minecraft-slot");

    /**
     * Setting id whose classic card stacks its audience selectors across the full width.
     */
    private static final String AUDIENCE_SETTING_ID = "emotes.audiences";

    /** Sections, settings and controls that production builds do not show. */
    private static final Set<String> PRODUCTION_HIDDEN_SECTION_IDS = Set.of("camera", "animation", "backgrounds");

    /**
     * Used on the classic layout path: outside development builds, isAvailableSetting drops these
     * settings and availableContent drops these controls.
     */
    private static final Set<String> PRODUCTION_HIDDEN_SETTING_IDS = Set.of("emotes.warping", "emotes.rotate_speed",
            "emotes.actionbar");

    private static final Set<String> PRODUCTION_HIDDEN_CONTROL_KEYS = Set.of("emotes.sybevex_audience",
            "development.crash");

    /**
     * Canonical slider keys. responsiveSliderCopySpecs must register exactly this set,
     * SettingSlider rejects any other key, and ControlCopy accepts keys from this set or from the
     * button set.
     */
    static final Set<String> RESPONSIVE_SLIDER_CONTROL_KEYS = Set.of(new String[]{"appearance.background_blur",
            "camera.default_zoom", "camera.minimum_pitch", "camera.maximum_pitch", "camera.offset_x", "camera.offset_y",
            "camera.offset_z", "animation.fade_duration", "animation.state_buffer", "animation.fall_delay",
            "emotes.rotate_speed", "emotes.actionbar", "compatibility.female_gender_physics",
            "compatibility.flashback_cache_warning", "compatibility.flashback_cache_maximum"});

    /**
     * Keys allowed for ResponsiveControlButton copy; a ControlCopy whose key is in neither this
     * set nor the slider set throws.
     */
    static final Set<String> RESPONSIVE_BUTTON_CONTROL_KEYS = Set.of(new String[]{"emotes.perspective",
            "emotes.broadcast", "emotes.bend_smoothness", "emotes.accessory_warping", "emotes.morph_warping",
            "scenes.page", "scenes.change", "scenes.default", "compatibility.emf_override",
            "compatibility.wfg_physics_fix", "compatibility.flashback_sybevex_rendering", "preferences.invert_x",
            "preferences.invert_y", "preferences.show_own_name_tag", "preferences.auto_update", "preferences.keybinds",
            "social.friend_request_permission", "development.menu_theme_export", "development.menu_theme_import",
            "development.activity_preview", "development.crash"});

    /**
     * Subset painted as value controls by responsiveControlPaint, which gives them their own fills
     * and an accent outline.
     */
    static final Set<String> VALUE_BUTTON_CONTROL_KEYS = Set.of(new String[]{"emotes.perspective", "emotes.broadcast",
            "emotes.bend_smoothness", "emotes.accessory_warping", "emotes.morph_warping", "scenes.page",
            "compatibility.emf_override", "compatibility.wfg_physics_fix", "compatibility.flashback_sybevex_rendering",
            "preferences.invert_x", "preferences.invert_y", "preferences.show_own_name_tag", "preferences.auto_update",
            "social.friend_request_permission"});

    static final Set<String> AUDIENCE_CONTROL_KEYS = Set.of("emotes.sybevex_audience", "emotes.emote_audience",
            "emotes.accessory_audience");

    /**
     * Built after the slider key set because the builder compares its keys with that set. Static
     * fields initialise in textual order, so placing this above it would compare against null and
     * throw while the class loads.
     */
    static final Map<String, SliderCopySpec> RESPONSIVE_SLIDER_COPY_SPECS = responsiveSliderCopySpecs();

    private static final class_2960 SETTINGS_LOGO_SPRITE =
            SybevexResourceIds.id("wardrobe/logo");

    /**
     * Styles are shared immutable values; the last constructor argument is the opacity, as
     * textStyle shows.
     */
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

    /**
     * Opacity 0 keeps the click target of each rail row invisible while it still receives clicks.
     */
    private static final UiStyle RAIL_ACTION_HIT_STYLE =
            new UiStyle(null, "color.text", TYPOGRAPHY_HEADER_LABEL, null, null, true, 0.0D);

    private static final UiStyle SELECTED_RAIL_MARKER_STYLE =
            new UiStyle(COLOR_RAIL_SELECTED_MARKER, null, null, null, null, true, 1.0D);

    /**
     * The idle marker is fully transparent, so unselected rows keep the same layout without a
     * visible bar.
     */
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
     * Static and volatile, so a value written by configureRuntimeDetails on any thread is seen by
     * the render thread. Both labels start blank, and a blank mod label hides the classic runtime
     * slots.
     */
    private static volatile String runtimeModLabel = "";

    private static volatile String runtimeMinecraftLabel = "";
    /**
     * Optional hooks. Readers such as openSecuritySetup copy the field to a local before the null
     * check, so the value tested is the value used.
     */
    private static volatile Runnable accountAction;
    private static volatile Runnable securitySetupAction;
    private static volatile Function<class_437, class_437> reportBugScreenFactory;
    private static volatile BooleanSupplier autoUpdateReader;
    private static volatile Consumer<Boolean> autoUpdateWriter;

    /**
     * Strips each part and builds the game label as "MC", the version, and the loader in brackets:
     * " a.b " and "L" give "MC a.b [L]". Null arguments throw.
     */
    public static void configureRuntimeDetails(
            String modVersion,
            String minecraftVersion,
            String loader
    ) {
        runtimeModLabel = Objects.requireNonNull(modVersion).strip();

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
        reportBugScreenFactory = Objects.requireNonNull(screenFactory, "screenFactory");
    }

    public static void configureAccountAction(Runnable action) {
        accountAction = Objects.requireNonNull(action, "action");
    }



    public static void configureSecuritySetupAction(Runnable action) {
        securitySetupAction = Objects.requireNonNull(action, "action");
    }

    /**
     * True once configureSecuritySetupAction has run.
     */
    public static boolean securitySetupAvailable() {
        return securitySetupAction != null;
    }

    /**
     * Opens the MFA setup screen over parent only while online controls are enabled and a setup
     * action exists; otherwise nothing happens.
     */
    public static void openSecuritySetup(class_437 parent) {
        if (!SybevexOnlineControls.online()) return;
        Runnable action = securitySetupAction;
        if (action != null) class_310.method_1551().method_1507(new SybevexMfaSetupScreen(parent, action));
    }

    /**
     * Both functions must be supplied together; autoUpdateAvailable reports true only after this
     * call.
     */
    public static void configureAutoUpdateSetting(BooleanSupplier reader, Consumer<Boolean> writer) {
        autoUpdateReader = Objects.requireNonNull(reader, "reader");
        autoUpdateWriter = Objects.requireNonNull(writer, "writer");
    }

    static boolean autoUpdateAvailable() {
        return autoUpdateReader != null && autoUpdateWriter != null;
    }

    static boolean reportBugAvailable() {
        return reportBugScreenFactory != null;
    }

    static boolean accountAvailable() {
        return accountAction != null;
    }

    /**
     * Runs the account action only when one is configured and the client is online.
     */
    static void openAccountWebsite() {
        Runnable action = accountAction;
        if (action != null && SybevexOnlineControls.online()) action.run();
    }

    /**
     * Build step, run on open and on every method_41843 rebuild. The order matters: the viewport
     * must be fresh before tokens resolve, the section must be valid before its groups are walked,
     * the per-build lists are cleared before widgets are added again, and the content height must
     * exist before the scroll range is clamped.
     */
    @Override
    protected void method_25426() {
        refreshViewport();
        // Read before the widgets are rebuilt, so a rebuild triggered while typing keeps the
        // search field focused.
        boolean refocusSearch = searchBox != null && searchBox.method_25370();
        installResponsiveLayout(SettingsUiLayoutRuntime.layout());
        ensureSelectedSection();
        // Clear everything from the last build; these fields all refer to widgets or layout
        // entries that the rebuild replaces.
        minimumPitchSlider = null;
        maximumPitchSlider = null;
        scrollingWidgets.clear();
        expandedChoice = null;
        renderedSettingGroups.clear();
        sybevexLogoRect = null;
        reportBugRect = null;
        searchCueSlot = null;
        navigationScrollViewport = null;
        // The search box is reused rather than recreated, which keeps its text, cursor and focus
        // across rebuilds.
        addSearchBox(refocusSearch);
        // The lock button exists only in development builds, matching retainedHeaderActions, which
        // reserves its slot only there.
        securityLockButton = SybevexBuildProfile.development()
                ? method_37063(new SecurityLockButton()) : null;
        closeButton = method_37063(new SybevexMenuButton(0, 0, 20, 20, class_2561.method_43470("Close"),
                SybevexMenuTextures.icon("close"), "×", b -> method_25419(), "Close without saving")
                .textureSkin().animatedUnderline());
        // Created only when a report-bug factory exists; retainedFooter reserves its slot under
        // the same condition.
        headerReportBugButton = reportBugAvailable() ? method_37063(new SybevexMenuButton(0, 0, 20, 20,
                class_2561.method_43470("Report Bug!"), null, "Report Bug!", b -> field_22787.method_1507(
                reportBugScreenFactory.apply(this)), "Report Bug!").textureSkin().animatedUnderline()
                .labelOffsetY(1)) : null;
        // Populates renderedSettingGroups and calculatedContentHeight, which maximumScrollOffset
        // below depends on.
        addHierarchyWidgets();
        addFooterButtons();
        // A shorter section or a narrower window can shrink the range, so both offsets are clamped
        // to it.
        int maximumScroll = maximumScrollOffset();
        scrollOffset = Math.max(0.0, Math.min(scrollOffset, maximumScroll));
        targetScrollOffset = Math.max(0.0, Math.min(targetScrollOffset, maximumScroll));
        // Moves the widgets without slots to the clamped offset.
        positionScrollingWidgets();
        // Records connectivity for the tick's change check. When online, the security state is
        // refreshed with failures ignored, and the friend request permission is loaded once.
        friendPermissionConnected = friendPermissionOnline();
        if (friendPermissionConnected) {
            SybevexWardrobeRuntime.refreshSecurity().exceptionally(ignored -> null);
            // A null replacement only reads the current permission, so its completion shows no
            // "saved" message.
            if (!friendPermissionLoaded && !friendPermissionPending) updateFriendPermission(null);
        }
    }

    /**
     * Clearing the cached viewport makes the rebuild that follows a resize measure the new window.
     */
    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        viewport = null;
        super.method_25410(minecraft, width, height);
    }

    /**
     * Tokens and theme are always replaced. The return value only reports whether the layout
     * itself differs.
     */
    private boolean installResponsiveLayout(SettingsUiLayoutStore.Layout nextLayout) {
        SettingsUiLayoutStore.Layout checkedLayout = Objects.requireNonNull(nextLayout, "nextLayout");
        // Tokens depend on the canvas size, so the same layout gives different tokens after a
        // resize.
        SettingsUiResponsiveTokens.Snapshot nextTokens = SettingsUiResponsiveTokens.resolve(
                viewport().canvasWidth(), viewport().canvasHeight(), checkedLayout);
        UiTheme nextTheme = settingsRetainedTheme(nextTokens.typography());
        boolean changed = !checkedLayout.equals(uiLayout);
        uiLayout = checkedLayout;
        responsiveTokens = nextTokens;
        settingsTheme = nextTheme;
        return changed;
    }

    /**
     * Keeps selectedSectionId on a usable section. The section must exist and be available in this
     * build, otherwise the first available section in group order is taken, and having none
     * throws. While searching, a selected section that no longer matches moves to the first
     * matching one, or stays put if none match.
     */
    private void ensureSelectedSection() {
        boolean selectedExists = uiLayout.tabGroups().stream()
                .flatMap(group -> group.tabSections().stream())
                .anyMatch(section -> section.id().equals(selectedSectionId) && isAvailableSection(section));
        if (!selectedExists) selectedSectionId = uiLayout.tabGroups().stream()
                .flatMap(group -> group.tabSections().stream())
                .filter(this::isAvailableSection).findFirst().orElseThrow(() -> new IllegalStateException(
                        "Settings layout has no section available for this build")).id();
        if (!searchText.isBlank() && !matchesSectionSearch(uiLayout.section(selectedSectionId)))
            uiLayout.tabGroups().stream().flatMap(group -> group.tabSections().stream())
                    .filter(this::isAvailableSection).filter(this::matchesSectionSearch)
                    .findFirst().ifPresent(section -> selectedSectionId = section.id());
        // category becomes null for sections outside the seven classic ones.
        category = Category.fromId(selectedSectionId);
    }

    /**
     * Lays out classic navigation rows top-down from 8 below the sidebar top. Each group reserves
     * 14 pixels for its label, each available section takes one row step, and 7 pixels separate
     * groups. With the sidebar at 20, a button height of 20 and a gap of 4, the first label sits
     * at 28, the first row at 42 and the second at 66. A group with no available section keeps its
     * label space but gets no label.
     */
    private void buildNavigationHitboxes() {
        int y = sidebarTop() + 8;
        for (SettingsUiLayoutStore.TabGroup group : uiLayout.tabGroups()) {
            int labelY = y;
            y += 14;
            List<NavigationHitbox> groupSections = new ArrayList<>();
            for (SettingsUiLayoutStore.TabSection section : group.tabSections()) {
                if (!isAvailableSection(section)) continue;
                NavigationHitbox hitbox = new NavigationHitbox(section, new PixelRect(
                        navigationLeft(), y, navigationWidth(), buttonHeight()));
                navigationHitboxes.add(hitbox);
                groupSections.add(hitbox);
                y += navigationRowStep();
            }
            if (!groupSections.isEmpty()) {
                groupSections.get(0).groupLabel = group.label();
                groupSections.get(0).groupLabelY = labelY;
            }
            y += 7;
        }
    }

    /**
     * Creates the search field once; later builds register the existing widget again and refocus
     * it when asked.
     */
    private void addSearchBox(boolean focused) {
        if (searchBox != null) {
            method_37063(searchBox);
            if (focused) method_25395(searchBox);
            return;
        }
        HeaderGeometry geometry = currentHeaderGeometry();
        // Width and height come from the header geometry and the tokens, although
        // afterRetainedLayout later resizes the field to its slot.
        searchBox = new VerticallyCenteredEditBox(field_22793, 0, 0, Math.max(1,
                (int) Math.round(geometry.searchWidth())),
                Math.max(1, (int) Math.round(responsiveTokens.header().actionHeightY())),
                class_2561.method_43470("Search Sybevex settings"));
        // Input is capped at 64 characters.
        searchBox.method_1880(64);
        searchBox.method_1858(false);
        searchBox.method_1868(0xfff4f4f5);
        searchBox.method_1860(0xffa1a1aa);
        ((NativeEditBoxStyle) searchBox).sybevex$setTextShadow(false);
        // The hint colour is passed with its top byte cleared, leaving only its low 24 bits.
        searchBox.method_47404(class_2561.method_43470("Search settings")
                .method_54663(searchHintColorArgb() & 0x00ffffff));
        searchBox.method_1852(searchText);
        // On each edit the listener resets both scroll views to the top, closes any dropdown and
        // rebuilds, because filtering changes which cards exist. Focus is restored afterwards
        // because the rebuild registers the widgets again.
        searchBox.method_1863(value -> {
            // An unchanged value does nothing, which avoids a rebuild and a scroll reset.
            if (value.equals(searchText)) return;
            boolean restoreFocus = searchBox.method_25370();
            searchText = value;
            expandedPreference = null;
            retainedHost().scrollTo(NAVIGATION_SCROLL_ID, 0.0, false);
            scrollOffset = 0.0;
            targetScrollOffset = 0.0;
            lastScrollFrameNanos = 0L;
            retainedHost().scrollTo(CONTENT_SCROLL_ID, 0.0, false);
            method_41843();
            if (restoreFocus) method_25395(searchBox);
        });
        method_37063(searchBox);
        if (focused) method_25395(searchBox);
    }

    /**
     * Walks the selected section's groups, keeps the settings that are available and match the
     * search, and gives each card a canvas Y: a group gap before every group but the first, then
     * the heading and heading gap, then the cards separated by the card gap. With heading 12,
     * heading gap 4, card gap 6 and cards of 30 and 40, a group spans 12 + 4 + 30 + 6 + 40 = 92.
     * The widgets for each card are created as it is placed.
     */
    private void addHierarchyWidgets() {
        SettingsUiLayoutStore.TabSection section = uiLayout.section(selectedSectionId);
        SettingsUiResponsiveTokens.Content contentTokens = responsiveTokens.content();
        double y = currentContentTrack().y();
        String query = searchText.strip().toLowerCase(Locale.ROOT);
        boolean firstGroup = true;
        for (SettingsUiLayoutStore.SettingGroup group : section.settingGroups()) {
            // A match on the section label shows the whole section; an empty query also matches,
            // because every label contains the empty string.
            List<SettingsUiLayoutStore.Setting> visible = group.settings().stream()
                    .filter(this::isAvailable)
                    .filter(setting -> section.label().toLowerCase(Locale.ROOT).contains(query)
                            || matchesSearch(group, setting, query)).toList();
            // A group with nothing left after filtering is skipped entirely, heading included.
            if (visible.isEmpty()) continue;
            if (!firstGroup) y += contentTokens.groupGapY();
            firstGroup = false;
            double groupY = y;
            y += contentTokens.headingExtentY() + contentTokens.headingCardsGapY();
            List<RenderedSetting> settings = new ArrayList<>();
            for (int index = 0; index < visible.size(); index++) {
                if (index > 0) y += contentTokens.cardGapY();
                SettingsUiLayoutStore.Setting setting = visible.get(index);
                double cardHeight = settingCardHeight(setting);
                RenderedSetting rendered = new RenderedSetting(setting, y, cardHeight);
                settings.add(rendered);
                addSettingContentWidgets(rendered);
                y += cardHeight;
            }
            renderedSettingGroups.add(new RenderedSettingGroup(group.id(), group.label(), groupY, settings));
        }
        // Recomputes the same sum through the static helpers, so the total agrees with what the
        // retained tree reserves for each group.
        calculatedContentHeight = settingsContentExtent(contentTokens, renderedSettingGroups.stream()
                .mapToDouble(group -> settingGroupExtent(contentTokens,
                        group.settings().stream().mapToDouble(RenderedSetting::height).toArray()))
                .toArray());
    }

    /**
     * Availability depends on the layout. Redesigned: settings with development or scene controls
     * appear only in development builds, and cache threshold settings only while the related
     * rendering preference is "On". Classic: the static table decides, given which integrations
     * are installed.
     */
    private boolean isAvailable(SettingsUiLayoutStore.Setting setting) {
        if (uiLayout.redesigned()) {
            if (setting.content().stream().anyMatch(content -> content.value().startsWith("development.")
                    || content.value().startsWith("scenes.")) && !SybevexBuildProfile.development())
                return false;
            // Because visibility depends on this preference, changePreference rebuilds when it
            // changes.
            if (setting.content().stream().anyMatch(content -> content.value().startsWith("compatibility.flashback_cache")))
                return "On".equals(pendingPreferences.get("compatibility.flashback_sybevex_rendering"));
            return true;
        }
        return isAvailableSetting(setting.id(), FemaleGenderMixinPlugin.isInstalled(),
                EmfMixinPlugin.isInstalled(), FlashbackMixinPlugin.isInstalled(), autoUpdateAvailable(),
                SybevexBuildProfile.development());
    }

    /**
     * Redesigned layouts hide the asset testing and scenes sections outside development; the
     * classic layout consults the production-hidden section set.
     */
    private boolean isAvailableSection(SettingsUiLayoutStore.TabSection section) {
        if (uiLayout.redesigned()) return SybevexBuildProfile.development()
                || (!section.id().equals("asset_testing") && !section.id().equals("scenes"));
        return isAvailableSection(section.id(), SybevexBuildProfile.development());
    }

    static boolean isAvailableSection(String sectionId, boolean developmentBuild) {
        return developmentBuild || !PRODUCTION_HIDDEN_SECTION_IDS.contains(sectionId);
    }

    /**
     * The redesigned layout filters at setting level, so its content list is returned whole.
     */
    private List<SettingsUiLayoutStore.Content> availableContent(SettingsUiLayoutStore.Setting setting) {
        if (uiLayout.redesigned()) return setting.content();
        boolean developmentBuild = SybevexBuildProfile.development();
        return setting.content().stream()
                .filter(content -> isAvailableControl(content.value(), developmentBuild)).toList();
    }

    static boolean isAvailableControl(String controlKey, boolean developmentBuild) {
        return developmentBuild || !PRODUCTION_HIDDEN_CONTROL_KEYS.contains(controlKey);
    }

    /**
     * Convenience overloads: missing flags default to the live updater state and build profile,
     * and the integration flags default to installed.
     */
    static boolean isAvailableSetting(String settingId, boolean femaleGenderInstalled) {
        return isAvailableSetting(settingId, femaleGenderInstalled, autoUpdateAvailable());
    }

    static boolean isAvailableSetting(String settingId, boolean femaleGenderInstalled, boolean updaterAvailable) {
        return isAvailableSetting(settingId, femaleGenderInstalled, updaterAvailable,
                SybevexBuildProfile.development());
    }

    static boolean isAvailableSetting(
            String settingId, boolean femaleGenderInstalled, boolean updaterAvailable, boolean developmentBuild) {
        return isAvailableSetting(settingId, femaleGenderInstalled, true, true,
                updaterAvailable, developmentBuild);
    }

    static boolean isAvailableSetting(
            String settingId,
            boolean femaleGenderInstalled,
            boolean emfInstalled,
            boolean flashbackInstalled,
            boolean updaterAvailable,
            boolean developmentBuild) {
        // Production-hidden ids are rejected first, so the switch only decides integration and
        // build-specific settings; any other id is available.
        if (!developmentBuild && PRODUCTION_HIDDEN_SETTING_IDS.contains(settingId)) return false;
        return switch (settingId) {
            case "compatibility.female_gender" -> femaleGenderInstalled;
            case "compatibility.emf_override" -> emfInstalled;
            case "compatibility.flashback_sybevex_rendering", "compatibility.flashback_cache" ->
                flashbackInstalled;
            case "preferences.auto_update" -> updaterAvailable;
            case "preferences.menu_theme" -> developmentBuild;
            default -> true;
        };
    }

    /**
     * query must already be stripped and lower-cased. A blank query matches everything; otherwise
     * the group label, the title, the description, any control key or that control's catalog label
     * may contain it.
     */
    private boolean matchesSearch(
            SettingsUiLayoutStore.SettingGroup group, SettingsUiLayoutStore.Setting setting, String query) {
        if (query.isBlank()) return true;
        if (group.label().toLowerCase(Locale.ROOT).contains(query)
                || setting.title().toLowerCase(Locale.ROOT).contains(query)
                || setting.description().toLowerCase(Locale.ROOT).contains(query)) return true;
        return availableContent(setting).stream().anyMatch(content -> {
            SettingsMenuCatalog.Control control = SettingsMenuCatalog.controls().get(content.value());
            return content.value().toLowerCase(Locale.ROOT).contains(query)
                    || control != null && control.label().toLowerCase(Locale.ROOT).contains(query);
        });
    }

    /**
     * A section matches when the query is empty, when its label contains the query, or when any
     * available setting in it matches.
     */
    private boolean matchesSectionSearch(SettingsUiLayoutStore.TabSection section) {
        String query = searchText.strip().toLowerCase(Locale.ROOT);
        return query.isEmpty() || section.label().toLowerCase(Locale.ROOT).contains(query)
                || section.settingGroups().stream().anyMatch(group -> group.settings().stream()
                        .filter(this::isAvailable).anyMatch(setting -> matchesSearch(group, setting, query)));
    }

    /**
     * Wraps each case-insensitive match in the §d and §r formatting codes so matches render
     * highlighted; the query is quoted, so regex characters match literally. With query "cam",
     * "Invert Camera X" becomes "Invert §dCam§rera X".
     */
    private String highlightedSearchText(String text) {
        String query = searchText.strip();
        if (query.isEmpty()) return text;
        Matcher matcher = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text);
        StringBuilder result = new StringBuilder();
        int end = 0;
        // Wrap each match in a formatting code and reset the style after it.
        while (matcher.find()) {
            result.append(text, end, matcher.start()).append("§d")
                    .append(text, matcher.start(), matcher.end()).append("§r");
            end = matcher.end();
        }
        return result.append(text, end, text.length()).toString();
    }


    /**
     * Every redesigned control has the same height; the key is accepted but not consulted.
     */
    private double redesignedControlHeight(String key) {
        return responsiveTokens.card().controlHeightY();
    }

    /**
     * Splits a redesigned card into copy and control columns. The interior is the track width less
     * 12 (the card's 6-pixel side padding). A lone Off/On toggle wants 44 pixels and anything else
     * 140, capped at 44% of the interior, or 55% when the card has several controls. The copy
     * column takes the rest less the 10-pixel gap. For a 300 track: interior 288, toggle width 44,
     * copy width 234.
     */
    private CompactSettingGeometry compactSettingGeometry(SettingsUiLayoutStore.Setting setting) {
        List<SettingsUiLayoutStore.Content> controls = availableContent(setting).stream()
                .filter(item -> "control".equals(item.type())).toList();
        double interior = Math.max(1.0, currentContentTrack().width() - 12.0);
        double desiredWidth = 140.0;
        if (controls.size() == 1) {
            SettingsMenuCatalog.Control definition = SettingsMenuCatalog.controls().get(
                    controls.getFirst().value());
            if (definition != null && definition.choices().equals(List.of("Off", "On")))
                desiredWidth = 44.0;
        }
        double controlWidth = Math.min(desiredWidth,
                interior * (controls.size() > 1 ? 0.55 : 0.44));
        double copyWidth = Math.max(1.0, interior - controlWidth - 10.0);
        SettingsUiResponsiveTokens.Typography typography = responsiveTokens.typography();
        // Heights come from wrapping the title and description at the responsive font sizes; a
        // blank description adds nothing.
        double titleHeight = wrappedCopyHeight(setting.title(), copyWidth,
                typography.titleSize(), typography.titleLineHeight());
        double descriptionHeight = setting.description().isBlank() ? 0.0 : wrappedCopyHeight(
                setting.description(), copyWidth, typography.bodySize(),
                typography.bodyLineHeight());
        // Stacked controls sit 3 pixels apart, matching the controls column gap in
        // redesignedSettingCard.
        double controlsHeight = controls.stream()
                .mapToDouble(item -> redesignedControlHeight(item.value())).sum()
                + Math.max(0, controls.size() - 1) * 3;
        return new CompactSettingGeometry(copyWidth, controlWidth, titleHeight,
                descriptionHeight, controlsHeight);
    }

    private record RenderedSetting(
            SettingsUiLayoutStore.Setting setting, double baseY, double height) {}

    /**
     * Header measurements in canvas units. Every extent must be finite and non-negative, and rows
     * must be one or two.
     */
    record HeaderGeometry(
            double railWidth,
            double contentWidth,
            String visibleTitle,
            double visibleTitleWidth,
            double fullTitleWidth,
            double compactTitleWidth,
            double searchWidth,
            double searchMinimumWidth,
            double securityWidth,
            double lockWidth,
            double height,
            int rows) {
        HeaderGeometry {
            visibleTitle = Objects.requireNonNull(visibleTitle, "visibleTitle");
            requireGeometryExtents(railWidth, contentWidth, visibleTitleWidth, fullTitleWidth,
                    compactTitleWidth, searchWidth, searchMinimumWidth, securityWidth,
                    lockWidth, height);
            if (rows != 1 && rows != 2) throw new IllegalArgumentException(
                    "Header rows must be one or two");
        }
    }

    /**
     * Edit box whose text is drawn vertically centred inside a taller hit area. It moves its Y
     * only while rendering and restores it in finally, so hit testing and slot placement keep the
     * real top edge. For a height of 20 and a 9-pixel line, the text is drawn 5 pixels lower.
     */
    private static final class VerticallyCenteredEditBox extends class_342 {
        private final int textLineHeight;

        private VerticallyCenteredEditBox(
                class_327 font, int x, int y, int width, int height,
                class_2561 narration) {
            super(font, x, y, width, height, narration);
            textLineHeight = font.field_2000;
        }

        @Override
        public void method_48579(
                class_332 graphics, int mouseX, int mouseY, float partialTick) {
            int hitY = method_46427();
            int renderY = centeredNativeTextY(hitY, method_25364(), textLineHeight);
            // When centring changes nothing, the extra move and restore are skipped.
            if (renderY == hitY) {
                super.method_48579(graphics, mouseX, mouseY, partialTick);
                return;
            }
            method_46419(renderY);
            try {
                super.method_48579(graphics, mouseX, mouseY, partialTick);
            } finally {
                method_46419(hitY);
            }
        }

    }

    /**
     * Column split for a classic card; copyX and controlX are offsets from the card's left edge.
     */
    record CardColumnGeometry(double cardWidth, double paddingX, double interiorWidth, double copyWidth,
            double columnGap, double controlWidth, double copyX, double controlX) {
        CardColumnGeometry {
            requireGeometryExtents(cardWidth, paddingX, interiorWidth, copyWidth, columnGap, controlWidth, copyX, controlX);
        }

        double controlRight() {
            return controlX + controlWidth;
        }

        double copyRight() {
            return copyX + copyWidth;
        }
    }

    /**
     * Estimates wrapped height by converting the target width to native font units at 9/size,
     * wrapping with the native font, and multiplying the line count by lineHeight, plus 1. A width
     * of 100 at size 10 wraps at 90 native pixels, and even empty text counts as one line.
     */
    private double wrappedCopyHeight(String text, double width, double size, double lineHeight) {
        Objects.requireNonNull(field_22793);
        int nativeWidth = Math.max(1, (int) Math.floor(width * 9.0 / size));
        return Math.max(1, field_22793.method_1728(class_2561.method_43470(text), nativeWidth).size()) * lineHeight + 1;
    }

    private record CompactSettingGeometry(double copyWidth, double controlWidth, double titleHeight, double descriptionHeight,
            double controlsHeight) {
        /**
         * The 3-pixel gap between title and description is added only when a description exists.
         */
        double copyHeight() {
            return titleHeight + (descriptionHeight > 0 ? 3 + descriptionHeight : 0);
        }
    }

    /**
     * A redesigned card is 10 pixels of vertical padding plus the taller of its copy and its
     * controls; a classic card uses the token formula from its counts of controls and extra text
     * lines.
     */
    private double settingCardHeight(SettingsUiLayoutStore.Setting setting) {
        if (uiLayout.redesigned()) {
            CompactSettingGeometry geometry = compactSettingGeometry(setting);
            return 10 + Math.max(geometry.copyHeight(), geometry.controlsHeight());
        }
        List<SettingsUiLayoutStore.Content> content = availableContent(setting);
        int controls = Math.toIntExact(content.stream().filter(item -> "control".equals(item.type())).count());
        int text = Math.toIntExact(content.stream().filter(item -> "text".equals(item.type())).count());
        return SettingsUiResponsiveTokens.totalCardHeight(responsiveTokens.card(), controls, text);
    }

    private static boolean isAudienceSetting(SettingsUiLayoutStore.Setting setting) {
        return "emotes.audiences".equals(setting.id());
    }

    /**
     * Height of a classic audience card: a fixed 16 plus the stacked controls and the gaps between
     * them. Three controls of height 20 with gap 4 give 16 + 60 + 8 = 84, and no controls give 16.
     */
    static int audienceSettingCardHeight(List<SettingsUiLayoutStore.Content> content, int buttonHeight, int buttonGap) {
        List<SettingsUiLayoutStore.Content> checkedContent = Objects.requireNonNull(content, "content");
        if (buttonHeight <= 0 || buttonGap < 0) {
            throw new IllegalArgumentException("Legacy audience geometry is invalid");
        }
        int controlCount = Math.toIntExact(checkedContent.stream()
                .filter(item -> "control".equals(item.type()))
                .count());
        return 16 + controlCount * buttonHeight + Math.max(0, controlCount - 1) * buttonGap;
    }

    /**
     * Creates the native widgets for one card. The X, Y and width computed here are provisional:
     * every widget gets a slot id, and afterRetainedLayout moves it into that slot once layout
     * runs. Classic audience cards span the full interior, and redesigned controls sit 6 pixels in
     * from the track's right edge.
     */
    private void addSettingContentWidgets(RenderedSetting rendered) {
        UiRect track = currentContentTrack();
        CardColumnGeometry geometry = cardColumnGeometry(track.width(), responsiveTokens.card());
        boolean audienceSetting = !uiLayout.redesigned() && isAudienceSetting(rendered.setting());
        int widgetX = (int) Math.round(track.x() + (audienceSetting ? geometry.paddingX() : geometry.controlX()));
        int widgetWidth = Math.max(1, (int) Math.round(audienceSetting ? geometry.interiorWidth() : geometry.controlWidth()));
        if (uiLayout.redesigned()) {
            CompactSettingGeometry compact = compactSettingGeometry(rendered.setting());
            widgetWidth = Math.max(1, (int) Math.round(compact.controlWidth()));
            widgetX = (int) Math.round(track.right() - 6 - compact.controlWidth());
        }
        int controlIndex = 0;
        for (SettingsUiLayoutStore.Content content : availableContent(rendered.setting())) {
            if (!"control".equals(content.type())) {
                continue;
            }
            double y = rendered.baseY() + responsiveTokens.card().paddingY()
                    + controlIndex * (responsiveTokens.card().controlHeightY() + responsiveTokens.card().controlGapY());
            // The same width is also passed as the option column width that audience selectors
            // use.
            addControlWidget(content.value(), widgetX, (int) Math.round(y), widgetWidth, widgetWidth);
            controlIndex++;
        }
    }

    /**
     * Builds one redesigned control from its catalog definition. The current value comes from
     * pendingPreferences, except for broadcast, which lives in a boolean field. Range kinds become
     * sliders, whose stored value must parse as a number; other kinds become a segmented choice or
     * a dropdown.
     */
    private void addRedesignedControl(String key, int x, int y, int width) {
        SettingsMenuCatalog.Control definition = SettingsMenuCatalog.controls().get(key);
        String value = key.equals("emotes.broadcast")
                ? pendingBroadcastMyEmotes ? "On" : "Off"
                : pendingPreferences.get(key);
        if (definition.kind().equals("range")) {
            boolean wheelBackground = SettingsMenuCatalog.WHEEL_BACKGROUND_KEYS.contains(key);
            // Slider labels: pitch keys get a degree sign, wheel background keys a percent sign,
            // and zero on any other slider reads "Disabled".
            SettingSlider slider = new SettingSlider(x, y, width, definition.label(),
                    Double.parseDouble(value), definition.minimum(), definition.maximum(), definition.step(),
                    next -> changePreference(key, formatNumber(next)),
                    next -> SettingsMenuCatalog.CAMERA_PITCH_KEYS.contains(key)
                            ? formatNumber(next) + "\u00b0"
                            : wheelBackground
                            ? formatNumber(next) + "%"
                            : next == 0 ? "Disabled" : formatNumber(next) + " " + definition.unit());
            if (wheelBackground) {
                slider.showValueOnly();
            }
            // Remembered by key so changePreference can move the paired slider when a range rule
            // forces its value.
            redesignedSliders.put(key, slider);
            addContentWidget(slider);
            return;
        }
        // Segmented choices need room for every option at the widest label plus 6. With three
        // choices whose widest label is 40 they need 138 pixels, so a 120-pixel control falls back
        // to a dropdown.
        int segmentWidth = definition.choices().stream()
                .mapToInt(field_22793::method_1727)
                .max()
                .orElse(0) + 6;
        boolean dropdown = definition.kind().equals("dropdown") || definition.kind().equals("segmented") && segmentWidth * definition.choices().size() > width;
        SybevexSettingsChoice widget = new SybevexSettingsChoice(x, y, width, (int) Math.round(responsiveTokens.card().controlHeightY()), definition.label(),
                definition.choices(), value, dropdown, key.equals(expandedPreference),
                () -> {
                    // Toggling rebuilds, so the widget is recreated expanded or collapsed.
                    expandedPreference = key.equals(expandedPreference) ? null : key;
                    method_41843();
                },
                next -> {
                    // The friend request permission is saved to the server at once instead of
                    // waiting for Save & Done. Any label other than the two named ones maps to
                    // nobody.
                    if (key.equals("social.friend_request_permission")) {
                        SybevexSocialRuntime.FriendRequestPermission permission = switch (next) {
                            case "Everyone" -> SybevexSocialRuntime.FriendRequestPermission.EVERYONE;
                            case "Friends of Friends" -> SybevexSocialRuntime.FriendRequestPermission.FRIENDS_OF_FRIENDS;
                            default -> SybevexSocialRuntime.FriendRequestPermission.NOBODY;
                        };
                        updateFriendPermission(permission);
                    } else if (key.equals("emotes.broadcast")) {
                        pendingBroadcastMyEmotes = next.equals("On");
                    } else {
                        changePreference(key, next);
                    }
                    // A dropdown closes after a pick; a segmented choice has nothing to close.
                    if (dropdown) {
                        expandedPreference = null;
                        method_41843();
                    }
                });
        if (key.startsWith("social.")) {
            // Social controls are disabled offline. The friend permission control also waits until
            // a value is loaded and no request is pending.
            SybevexOnlineControls.update(widget, !key.equals("social.friend_request_permission") || !friendPermissionPending && friendRequestPermission != null);
        }
        if (key.equals("preferences.auto_update")) {
            widget.field_22763 = autoUpdateAvailable();
        }
        // Hides the control's own label when some setting in the section has this key as its only
        // control, since the card title already names it.
        boolean singleControl = uiLayout.section(selectedSectionId).settingGroups().stream()
                .flatMap(group -> group.settings().stream())
                .anyMatch(setting -> availableContent(setting).stream()
                        .filter(item -> "control".equals(item.type()))
                        .map(SettingsUiLayoutStore.Content::value)
                        .toList()
                        .equals(List.of(key)));
        if (singleControl) {
            widget.hideLabel();
        }
        widget.highlightText(this::highlightedSearchText);
        // Remembers the open dropdown so its popover is drawn last and receives clicks first.
        if (widget.expanded()) {
            expandedChoice = widget;
        }
        addContentWidget(widget);
    }

    /**
     * Each build replaces the entry for a key with the newly created slider.
     */
    private final Map<String, SettingSlider> redesignedSliders = new HashMap<>();

    /**
     * Stores a redesigned value and keeps two range pairs ordered: if the minimum pitch ends above
     * the maximum, or the cache warning above the cache maximum, the other key of the pair takes
     * the value just set. With minimum 10 and maximum 20, setting the minimum to 30 also sets the
     * maximum to 30. All four keys must be present with numeric values, because they are parsed on
     * every call.
     */
    private void changePreference(String key, String value) {
        // Social preferences cannot change while offline.
        if (key.startsWith("social.") && !SybevexOnlineControls.online()) {
            return;
        }
        pendingPreferences.put(key, value);
        String low = "emotes.minimum_pitch";
        String high = "emotes.maximum_pitch";
        if (pendingNumber(low) > pendingNumber(high)) {
            // The adjusted key is the other half of the pair, so the value the user just set is
            // kept.
            String adjustedKey = key.equals(high) ? low : high;
            pendingPreferences.put(adjustedKey, value);
            SettingSlider adjusted = redesignedSliders.get(adjustedKey);
            if (adjusted != null) {
                // Only the slider's display moves; its consumer is not called again.
                adjusted.setDisplayedValue(Double.parseDouble(value));
            }
        }
        String warning = "compatibility.flashback_cache_warning";
        String maximum = "compatibility.flashback_cache_maximum";
        if (Double.parseDouble(pendingPreferences.get(warning)) > Double.parseDouble(pendingPreferences.get(maximum))) {
            String adjustedKey = key.equals(maximum) ? warning : maximum;
            pendingPreferences.put(adjustedKey, value);
            SettingSlider adjusted = redesignedSliders.get(adjustedKey);
            if (adjusted != null) {
                adjusted.setDisplayedValue(Double.parseDouble(value));
            }
        }
        // The cache sliders appear only while this is "On", so the card list must be rebuilt.
        if (key.equals("compatibility.flashback_sybevex_rendering")) {
            method_41843();
        }
    }

    private boolean pendingEnabled(String key) {
        return "On".equals(pendingPreferences.get(key));
    }

    private double pendingNumber(String key) {
        return Double.parseDouble(pendingPreferences.get(key));
    }

    /**
     * Reads the multiplier from the first character of the stored label, so "4x" gives 4;
     * "Disabled" gives 1.
     */
    private int pendingWarp(String key) {
        String value = pendingPreferences.get(key);
        return value.equals("Disabled") ? 1 : Integer.parseInt(value.substring(0, 1));
    }

    /**
     * Copies redesigned preference strings into the typed pending fields that saveSettings takes,
     * converting units on the way: the fall delay is stored in seconds and becomes milliseconds
     * (0.5 gives 500), and physics is a percentage that becomes a factor (150 gives 1.5). Any
     * accessory warping value other than "Disabled" turns warped emotes on.
     */
    private void applyRedesignedLegacyValues() {
        pendingMinimumPitch = pendingNumber("emotes.minimum_pitch");
        pendingMaximumPitch = pendingNumber("emotes.maximum_pitch");
        pendingWfgPhysicsFixEnabled = pendingEnabled("compatibility.fgm_enabled");
        pendingInvertPreviewX = pendingEnabled("preferences.invert_x");
        pendingInvertPreviewY = pendingEnabled("preferences.invert_y");
        pendingShowOwnNameTagEnabled = pendingEnabled("preferences.show_own_name_tag");
        pendingAutoUpdateEnabled = pendingEnabled("preferences.auto_update");
        pendingFallDelayMillis = pendingNumber("animation.fall_delay") * 1000.0;
        pendingEmoteActionbarDurationSeconds = pendingNumber("emotes.actionbar");
        pendingEmoteRotateSpeedMultiplier = pendingWarp("emotes.rotate_speed");
        pendingEmotePlayerWarpingMultiplier = pendingWarp("emotes.bend_smoothness");
        pendingEmoteAccessoryWarpingMultiplier = pendingWarp("emotes.accessory_warping");
        pendingEmoteMorphWarpingMultiplier = pendingWarp("emotes.morph_warping");
        pendingAccessoryWarpedEmotesEnabled = !pendingPreferences.get("emotes.accessory_warping").equals("Disabled");
        pendingFlashbackSybevexRenderingEnabled = pendingEnabled("compatibility.flashback_sybevex_rendering");
        pendingFlashbackCacheWarningMiB = pendingNumber("compatibility.flashback_cache_warning");
        pendingFlashbackCacheMaximumMiB = pendingNumber("compatibility.flashback_cache_maximum");
        pendingEmfOverrideEnabled = pendingEnabled("compatibility.emf_override");
        pendingIntensity = pendingNumber("compatibility.female_gender_physics") / 100.0;
    }

    /**
     * Builds the single widget for one catalog key at the given position. Rich presence keys
     * always use the redesigned control. In the redesigned layout every non-button key except
     * "scenes.page" does too. Everything else falls through to the classic per-key switch, whose
     * keys without a classic widget get the redesigned control. An unknown key throws.
     */
    private void addControlWidget(String key, int x, int y, int width, int optionColumnWidth) {
        // Every widget registered during this call is tagged with the control's slot id; the
        // finally block clears it even when a branch returns early or throws.
        widgetSlotUnderConstruction = controlSlotId(key);
        try {
            if (SettingsMenuCatalog.RICH_PRESENCE_KEYS.contains(key)) {
                addRedesignedControl(key, x, y, width);
                return;
 }
            // The redesigned layout renders every non-button control itself, except the scene page picker.
            if (
                uiLayout.redesigned()
                    && !SettingsMenuCatalog.controls().get(key).kind().equals("button")
                    && !key.equals("scenes.page")
            ) {
                addRedesignedControl(key, x, y, width);
                return;
 }
            // Scene keys in the redesigned layout act on the configured scene actions and take
            // effect at once rather than at save.
            if (uiLayout.redesigned() && key.startsWith("scenes.")) {
                if (sceneSettingsActions == null) {
                    return;
 }
                if (key.equals("scenes.page")) {
                    // The page picker lists the scene names and always shows as a dropdown;
                    // choosing one selects it at once and closes the list.
                    SybevexSettingsChoice choice = new SybevexSettingsChoice(
                        x,
                        y,
                        width,
                        (int) Math.round(responsiveTokens.card().controlHeightY()),
                        "Wardrobe",
                        sceneSettingsActions.names(),
                        sceneSettingsActions.selected(),
                        true,
                        key.equals(expandedPreference),
                        () -> {
                            expandedPreference = key.equals(expandedPreference) ? null : key;
                            method_41843();
                        },
                        name -> {
                            sceneSettingsActions.select(name);
                            expandedPreference = null;
                            method_41843();
                        }
                    );
                    if (choice.expanded()) {
                        expandedChoice = choice;
 }
                    addContentWidget(choice);
                    return;
 }
                addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            key,
                            key.equals("scenes.change") ? "Change Scene..." : "Restore Default",
                            "Scene",
                            "Scene"
                        ),
                        () -> {
                            if (key.equals("scenes.change")) {
                                // The callback turns a result message into a non-error status; the
                                // supplier compares the client's current screen with this screen.
                                sceneSettingsActions.choose(
                                    message -> {
                                        status = message;
                                        statusError = false;
                                    },
                                    () -> field_22787.field_1755 == this
                                );
                            } else {
                                // Restore selects the scene named "Default".
                                sceneSettingsActions.select("Default");
 }
                        }
                    )
                );
                return;
 }
            // Classic controls write straight into the typed pending fields. Those built with
            // cyclingButton rebuild after each press so their copy shows the new state.
            switch (key) {
                case "appearance.background_blur" -> addContentWidget(
                    responsiveSlider(
                        "appearance.background_blur",
                        "Background Blur",
                        x,
                        y,
                        width,
                        pendingMenuBackgroundBlur,
                        this::previewMenuBackgroundBlur,
                        SybevexSettingsScreen::menuBackgroundBlurLabel
                    )
                );
                case "camera.default_zoom" -> addContentWidget(
                    responsiveSlider(
                        "camera.default_zoom",
                        "Zoom",
                        x,
                        y,
                        width,
                        pendingDistance,
                        value -> pendingDistance = value,
                        value -> formatNumber(value) + " blocks"
                    )
                );
                // The references are kept so setMinimumPitch and setMaximumPitch can push the
                // paired slider.
                case "camera.minimum_pitch" -> minimumPitchSlider = addContentWidget(
                    responsiveSlider(
                        "camera.minimum_pitch",
                        "Lowest",
                        x,
                        y,
                        width,
                        pendingMinimumPitch,
                        this::setMinimumPitch,
                        value -> formatNumber(value) + " deg"
                    )
                );
                case "camera.maximum_pitch" -> maximumPitchSlider = addContentWidget(
                    responsiveSlider(
                        "camera.maximum_pitch",
                        "Highest",
                        x,
                        y,
                        width,
                        pendingMaximumPitch,
                        this::setMaximumPitch,
                        value -> formatNumber(value) + " deg"
                    )
                );
                // The three offsets share the -8 to 8 block range and the 0.1 step of their copy
                // spec.
                case "camera.offset_x" -> addContentWidget(
                    responsiveOffsetSlider("camera.offset_x", "Offset X", x, y, width, pendingOffsetX, value -> {
                        pendingOffsetX = value;
                    })
                );
                case "camera.offset_y" -> addContentWidget(
                    responsiveOffsetSlider("camera.offset_y", "Offset Y", x, y, width, pendingOffsetY, value -> {
                        pendingOffsetY = value;
                    })
                );
                case "camera.offset_z" -> addContentWidget(
                    responsiveOffsetSlider("camera.offset_z", "Offset Z", x, y, width, pendingOffsetZ, value -> {
                        pendingOffsetZ = value;
                    })
                );
                // Stored in milliseconds but shown in seconds, so 1500 reads as 1.5 seconds.
                case "animation.fade_duration" -> addContentWidget(
                    responsiveSlider(
                        "animation.fade_duration",
                        "Fade",
                        x,
                        y,
                        width,
                        pendingAnimationFadeMillis,
                        value -> pendingAnimationFadeMillis = value,
                        value -> formatNumber(value / 1000.0) + " seconds"
                    )
                );
                case "animation.state_buffer" -> addContentWidget(
                    responsiveSlider(
                        "animation.state_buffer",
                        "Buffer",
                        x,
                        y,
                        width,
                        pendingAnimationStateDelayMillis,
                        value -> pendingAnimationStateDelayMillis = value,
                        value -> formatNumber(value) + " ms"
                    )
                );
                case "animation.fall_delay" -> addContentWidget(
                    responsiveSlider(
                        "animation.fall_delay",
                        "Delay",
                        x,
                        y,
                        width,
                        pendingFallDelayMillis,
                        value -> pendingFallDelayMillis = value,
                        value -> formatNumber(value / 1000.0) + " seconds"
                    )
                );
                // Shows the combined Sybevex audience. Choosing a mode rewrites the whole
                // visibility snapshot, then rebuilds so the emote and accessory selectors show the
                // result.
                case "emotes.sybevex_audience" -> addContentWidget(
                    new SybevexAudienceSelector(
                        x,
                        y,
                        width,
                        cardControlHeight(),
                        optionColumnWidth,
                        "Sybevex",
                        pendingVisibilitySnapshot().coreAudienceKey(),
                        mode -> {
                            applyPendingVisibility(pendingVisibilitySnapshot().withAggregateAudience(mode));
                            clearStatus();
                            method_41843();
                        }
                    )
                );
                // Each press advances to the next perspective in the enum's own cycle.
                case "emotes.perspective" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            "emotes.perspective",
                            "Perspective: " + emotePerspectiveLabel(pendingEmotePerspective),
                            "Perspective \u00b7 " + emotePerspectiveLabel(pendingEmotePerspective),
                            emotePerspectiveLabel(pendingEmotePerspective)
                        ),
                        () -> pendingEmotePerspective = cycleEmotePerspective(pendingEmotePerspective)
                    )
                );
                // The emote and accessory selectors each rewrite only their own part of the
                // visibility snapshot.
                case "emotes.emote_audience" -> addContentWidget(
                    new SybevexAudienceSelector(
                        x,
                        y,
                        width,
                        cardControlHeight(),
                        optionColumnWidth,
                        "Emotes",
                        pendingEmoteAudience,
                        mode -> {
                            applyPendingVisibility(pendingVisibilitySnapshot().withEmoteAudience(mode));
                            clearStatus();
                            method_41843();
                        }
                    )
                );
                case "emotes.accessory_audience" -> addContentWidget(
                    new SybevexAudienceSelector(
                        x,
                        y,
                        width,
                        cardControlHeight(),
                        optionColumnWidth,
                        "Accessories",
                        pendingAccessoryAudience,
                        mode -> {
                            applyPendingVisibility(pendingVisibilitySnapshot().withAccessoryAudience(mode));
                            clearStatus();
                            method_41843();
                        }
                    )
                );
                case "emotes.broadcast" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy("emotes.broadcast", "Broadcast", "Broadcast", pendingBroadcastMyEmotes),
                        () -> pendingBroadcastMyEmotes = !pendingBroadcastMyEmotes
                    )
                );
                // Advances through the store's multiplier sequence; the label throws for any
                // multiplier other than 1, 2, 4, 8 or 16.
                case "emotes.bend_smoothness" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        bendSmoothnessControlCopy(pendingEmotePlayerWarpingMultiplier),
                        () -> pendingEmotePlayerWarpingMultiplier = LocalClientSettingsStore.nextEmoteWarpingMultiplier(
                            pendingEmotePlayerWarpingMultiplier
                        )
                    )
                );
                // Accessory and morph warping share one enabled flag, so turning either of them
                // off disables both.
                case "emotes.accessory_warping" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        warpingControlCopy(
                            "emotes.accessory_warping",
                            "Accessory Warping",
                            "Accessory",
                            "A",
                            pendingAccessoryWarpedEmotesEnabled,
                            pendingEmoteAccessoryWarpingMultiplier
                        ),
                        this::cycleAccessoryWarping
                    )
                );
                case "emotes.morph_warping" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        warpingControlCopy(
                            "emotes.morph_warping",
                            "Morph Warping",
                            "Morph",
                            "M",
                            pendingAccessoryWarpedEmotesEnabled,
                            pendingEmoteMorphWarpingMultiplier
                        ),
                        this::cycleMorphWarping
                    )
                );
                // The slider runs over indices 0 to 3 and maps them to 1x, 2x, 4x and 8x.
                case "emotes.rotate_speed" -> addContentWidget(
                    responsiveSlider(
                        "emotes.rotate_speed",
                        "Rotate Speed",
                        x,
                        y,
                        width,
                        emoteRotateSpeedSliderIndex(pendingEmoteRotateSpeedMultiplier),
                        value -> pendingEmoteRotateSpeedMultiplier = emoteRotateSpeedMultiplier(value),
                        value -> emoteRotateSpeedMultiplier(value) + "x"
                    )
                );
                // On this slider 0 reads "Disabled" and 61 reads "Always".
                case "emotes.actionbar" -> addContentWidget(
                    responsiveSlider(
                        "emotes.actionbar",
                        "Actionbar",
                        x,
                        y,
                        width,
                        pendingEmoteActionbarDurationSeconds,
                        value -> pendingEmoteActionbarDurationSeconds = value,
                        SybevexSettingsScreen::formatActionbarTime
                    )
                );

                // Changes which page the scene buttons act on; those buttons save or clear at
                // once.
                case "scenes.page" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            "scenes.page",
                            "Page: " + backgroundPage.key(),
                            "Page \u00b7 " + backgroundPage.key(),
                            backgroundPage.key()
                        ),
                        () -> backgroundPage = backgroundPage.next()
                    )
                );
                case "scenes.change" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy("scenes.change", "Change Background Scene", "Change Scene", "Change"),
                        this::chooseBackgroundScene
                    )
                );
                case "scenes.default" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy("scenes.default", "Use Default", "Use Default", "Default"),
                        this::clearBackgroundScene
                    )
                );
                // Stored as a factor and shown as a percentage, so 0.75 reads 75%.
                case "compatibility.female_gender_physics" -> addContentWidget(
                    responsiveSlider(
                        "compatibility.female_gender_physics",
                        "Physics",
                        x,
                        y,
                        width,
                        pendingIntensity,
                        value -> pendingIntensity = value,
                        value -> formatNumber(value * 100.0) + "%"
                    )
                );
                case "compatibility.emf_override" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "compatibility.emf_override",
                            "EMF/EMT Head",
                            "EMF/EMT",
                            pendingEmfOverrideEnabled
                        ),
                        () -> pendingEmfOverrideEnabled = !pendingEmfOverrideEnabled
                    )
                );
                case "compatibility.wfg_physics_fix" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "compatibility.wfg_physics_fix",
                            "WFG Physics Fix",
                            "Physics Fix",
                            pendingWfgPhysicsFixEnabled
                        ),
                        () -> pendingWfgPhysicsFixEnabled = toggleWfgPhysicsFix(pendingWfgPhysicsFixEnabled)
                    )
                );
                case "compatibility.flashback_sybevex_rendering" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        enabledControlCopy(
                            "compatibility.flashback_sybevex_rendering",
                            "Flashback Sybevex Rendering",
                            "Flashback",
                            pendingFlashbackSybevexRenderingEnabled
                        ),
                        () -> pendingFlashbackSybevexRenderingEnabled = !pendingFlashbackSybevexRenderingEnabled
                    )
                );
                // The warning and maximum sliders are independent here; only the redesigned path
                // keeps the warning at or below the maximum.
                case "compatibility.flashback_cache_warning" -> addContentWidget(
                    responsiveSlider(
                        "compatibility.flashback_cache_warning",
                        "Warning",
                        x,
                        y,
                        width,
                        pendingFlashbackCacheWarningMiB,
                        value -> pendingFlashbackCacheWarningMiB = value,
                        SybevexSettingsScreen::formatCacheSize
                    )
                );
                case "compatibility.flashback_cache_maximum" -> addContentWidget(
                    responsiveSlider(
                        "compatibility.flashback_cache_maximum",
                        "Maximum",
                        x,
                        y,
                        width,
                        pendingFlashbackCacheMaximumMiB,
                        value -> pendingFlashbackCacheMaximumMiB = value,
                        SybevexSettingsScreen::formatCacheSize
                    )
                );
                case "preferences.invert_x" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "preferences.invert_x",
                            "Invert Camera X",
                            "Invert X",
                            pendingInvertPreviewX
                        ),
                        () -> pendingInvertPreviewX = !pendingInvertPreviewX
                    )
                );
                case "preferences.invert_y" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "preferences.invert_y",
                            "Invert Camera Y",
                            "Invert Y",
                            pendingInvertPreviewY
                        ),
                        () -> pendingInvertPreviewY = !pendingInvertPreviewY
                    )
                );
                case "preferences.show_own_name_tag" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "preferences.show_own_name_tag",
                            "Show Own Name Tag",
                            "Own Name",
                            pendingShowOwnNameTagEnabled
                        ),
                        () -> pendingShowOwnNameTagEnabled = !pendingShowOwnNameTagEnabled
                    )
                );
                case "preferences.auto_update" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "preferences.auto_update",
                            "Auto Update",
                            "Updates",
                            pendingAutoUpdateEnabled
                        ),
                        () -> pendingAutoUpdateEnabled = !pendingAutoUpdateEnabled
                    )
                );
                // The label tracks the request state. A press cycles to the next permission, or
                // retries the load when nothing is loaded yet. The button is inactive while a
                // request is pending or while offline, and offline its tooltip says so.
                case "social.friend_request_permission" -> {
                    String label = friendPermissionPending
                        ? "Saving / loading..."
                        : friendRequestPermission == null ? "Retry loading" : friendRequestPermission.label();
                    class_4185 control = actionButton(
                        x,
                        y,
                        width,
                        friendPermissionControlCopy(label),
                        () -> updateFriendPermission(
                            friendRequestPermission == null ? null : friendRequestPermission.next()
                        )
                    );
                    control.field_22763 = !friendPermissionPending && friendPermissionOnline();
                    if (!friendPermissionOnline()) {
                        control.method_47400(class_7919.method_47407(class_2561.method_43470("Currently Offline")));
 }
                    addContentWidget(control);
 }
                // Opens a class_6599 screen given this screen and the game options; the pending
                // fields of this screen persist meanwhile.
                case "preferences.keybinds" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy("preferences.keybinds", "Open Keybinds...", "Keybinds", "Keys"),
                        () -> field_22787.method_1507(new class_6599(this, field_22787.field_1690))
                    )
                );
                // The crash request is honoured only when development mode is available.
                case "development.crash" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy("development.crash", "Crash Button", "Crash Button", "Crash Button"),
                        () -> requestDevelopmentCrash(SybevexDevMode.available(), field_22787::method_1494)
                    )
                );
                case "development.activity_preview" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            "development.activity_preview",
                            "Activity Widgets...",
                            "Activity Widgets",
                            "Preview"
                        ),
                        () -> {
                            if (SybevexDevMode.available()) {
                                field_22787.method_1507(new SybevexActivityPreviewScreen(this));
 }
                        }
                    )
                );
                // Export and import run native file dialogs and report the outcome through the
                // status line.
                case "development.menu_theme_export" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            "development.menu_theme_export",
                            "Export Template...",
                            "Export Template",
                            "Export"
                        ),
                        this::exportMenuResourcePack
                    )
                );
                case "development.menu_theme_import" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            "development.menu_theme_import",
                            "Import & Enable...",
                            "Import & Enable",
                            "Import"
                        ),
                        this::importMenuResourcePack
                    )
                );

                // Catalogue keys without a classic widget get the redesigned control, as rich
                // presence keys do. The finally block below still clears the slot id when an
                // unknown key throws.
                default -> {
                    if (!SettingsMenuCatalog.controls().containsKey(key)) {
                        throw new IllegalArgumentException("Unknown settings control: " + key);
                    }
                    addRedesignedControl(key, x, y, width);
                }
 }
        } finally {
            widgetSlotUnderConstruction = null;
 }
 }

    /**
     * Builds a crash report for a fixed exception and hands it to the handler; outside development
     * builds it does nothing.
     */
    static void requestDevelopmentCrash(boolean developmentBuild, Consumer<class_128> crashHandler) {
        if (!developmentBuild) {
            return;
 }
        crashHandler.accept(class_128.method_560(
            new IllegalStateException("Sybevex development Crash Button"),
            "Intentional Sybevex crash reporter preview"
        ));
 }

    /**
     * Maps full labels to shorter forms for the concise and compact slots; any other label is used
     * unchanged in all three.
     */
    static ControlCopy friendPermissionControlCopy(String label) {
        String compact = switch (label) {
            case "Friends of friends" -> "Mutual";
            case "Saving / loading..." -> "Wait...";
            case "Retry loading" -> "Retry";
            default -> label;
        };
        return controlCopy("social.friend_request_permission", label, compact, compact);
 }

    private static boolean friendPermissionOnline() {
        return SybevexOnlineControls.online();
 }

    /**
     * Reads or saves the friend request permission; a null argument only reads. One request runs
     * at a time and nothing happens offline. The pending flag and the rebuild show a waiting
     * label, and the completion runs on the client thread through execute. A successful reply is
     * stored and mirrored into pendingPreferences using the choice labels.
     */
    private void updateFriendPermission(SybevexSocialRuntime.FriendRequestPermission replacement) {
        if (friendPermissionPending || !friendPermissionOnline()) {
            return;
 }
        friendPermissionPending = true;
        method_41843();
        SybevexSocialRuntime.friendRequestPermission(replacement).whenComplete((permission, failure) -> field_22787.execute(() -> {
            friendPermissionPending = false;
            friendPermissionLoaded = true;
            if (failure == null) {
                friendRequestPermission = permission;
                pendingPreferences.put(
                    "social.friend_request_permission",
                    switch (permission) {
                        case EVERYONE -> "Everyone";
                        case FRIENDS_OF_FRIENDS -> "Friends of Friends";
                        case NOBODY -> "None";
 }
                );
 }
            // If the user has left this screen, the new state is kept but no status or rebuild
            // happens.
            if (field_22787.field_1755 != this) {
                return;
 }
            if (failure != null) {
                status = "Could not save/load Friend Request permission. Try again.";
                statusError = true;
            } else if (replacement != null) {
                // A plain load succeeds silently; only an explicit change reports success.
                status = "Friend Request permission saved.";
                statusError = false;
 }
            method_41843();
        }));
 }

    /**
     * Button whose press changes pending state, clears any status, and rebuilds so the new value
     * shows in its copy.
     */
    private class_4185 cyclingButton(int x, int y, int width, ControlCopy copy, Runnable change) {
        return new ResponsiveControlButton(x, y, width, cardControlHeight(), copy, button -> {
            change.run();
            clearStatus();
            method_41843();
        });
 }

    /**
     * Button that runs its action as given; the action itself decides whether to rebuild.
     */
    private class_4185 actionButton(int x, int y, int width, ControlCopy copy, Runnable action) {
        return new ResponsiveControlButton(x, y, width, cardControlHeight(), copy, button -> action.run());
 }

    private SettingSlider responsiveOffsetSlider(
        String key,
        String label,
        int x,
        int y,
        int width,
        double initial,
        DoubleConsumer consumer
    ) {
        return responsiveSlider(key, label, x, y, width, initial, consumer, value -> formatNumber(value) + " blocks");
 }

    /**
     * Range and step come from the copy spec rather than from the caller, so the slider can only
     * produce values its copy factory accepts; an unknown key throws.
     */
    private SettingSlider responsiveSlider(
        String key,
        String label,
        int x,
        int y,
        int width,
        double initial,
        DoubleConsumer consumer,
        DoubleFunction<String> formatter
    ) {
        SliderCopySpec spec = responsiveSliderCopySpec(key);
        return new SettingSlider(
            x,
            y,
            width,
            key,
            label,
            initial,
            spec.minimum(),
            spec.maximum(),
            spec.step(),
            consumer,
            formatter,
            spec::copy
        );
 }

    /**
     * Non-responsive offset slider with the same -8 to 8 range and 0.1 step as the responsive one.
     */
    private SettingSlider offsetSlider(int x, int y, int width, String label, double initial, DoubleConsumer consumer) {
        return new SettingSlider(
            x,
            y,
            width,
            label,
            initial,
            -8.0,
            8.0,
            0.1,
            consumer,
            value -> formatNumber(value) + " blocks"
        );
 }

    /**
     * stacked means reset and save sit under the status line instead of beside it.
     */
    record FooterGeometry(
            double railWidth,
            double contentWidth,
            double statusWidth,
            double resetWidth,
            double saveWidth,
            double resetMinimum,
            double saveMinimum,
            double height,
            double actionHeight,
            double gap,
            boolean stacked
    ) {
        FooterGeometry {
            requireGeometryExtents(railWidth, contentWidth, statusWidth, resetWidth, saveWidth,
                    resetMinimum, saveMinimum, height, actionHeight, gap);
        }
    }

    /**
     * Main grid sizes in canvas units; navigationViewportHeight is the body height less the rail's
     * vertical insets.
     */
    record MajorGridGeometry(
            double innerWidth,
            double innerHeight,
            double bodyHeight,
            double navigationWidth,
            double contentWidth,
            double navigationViewportHeight
    ) {
        MajorGridGeometry {
            requireGeometryExtents(innerWidth, innerHeight, bodyHeight, navigationWidth,
                    contentWidth, navigationViewportHeight);
        }
    }

    /**
     * Cycles from off to 1x, through the store's sequence up to 16x, and then off again. The
     * enabled flag is shared with morph warping.
     */
    private void cycleAccessoryWarping() {
        if (!this.pendingAccessoryWarpedEmotesEnabled) {
            this.pendingAccessoryWarpedEmotesEnabled = true;
            this.pendingEmoteAccessoryWarpingMultiplier = 1;
        } else if (this.pendingEmoteAccessoryWarpingMultiplier == 16) {
            this.pendingAccessoryWarpedEmotesEnabled = false;
        } else {
            this.pendingEmoteAccessoryWarpingMultiplier = LocalClientSettingsStore.nextEmoteWarpingMultiplier(this.pendingEmoteAccessoryWarpingMultiplier);
        }
    }

    /**
     * The classic builders place widgets at absolute positions under contentWidgetY. Outside
     * addControlWidget they carry no slot id, so positionScrollingWidgets scrolls them.
     */
    private void addCompatibilityWidgets(int left, int contentWidth) {
        this.addContentWidget(new SettingSlider(left, this.contentWidgetY(), contentWidth, "Female Gender emote physics",
                this.pendingIntensity, 0.0, 3.0, 0.01, value -> this.pendingIntensity = value,
                value -> SybevexSettingsScreen.formatNumber(value * 100.0) + "%"));
    }

    /**
     * Three sliders one row step apart; fade and fall delay are stored in milliseconds and shown
     * in seconds.
     */
    private void addAnimationWidgets(int left, int contentWidth) {
        int y = this.contentWidgetY();
        int rowStep = this.controlRowStep();
        this.addContentWidget(new SettingSlider(left, y, contentWidth, "Fade duration",
                this.pendingAnimationFadeMillis, 0.0, 5000.0, 50.0, value -> this.pendingAnimationFadeMillis = value,
                value -> SybevexSettingsScreen.formatNumber(value / 1000.0) + " seconds"));
        this.addContentWidget(new SettingSlider(left, y + rowStep, contentWidth, "State / idle buffer",
                this.pendingAnimationStateDelayMillis, 0.0, 1000.0, 50.0,
                value -> this.pendingAnimationStateDelayMillis = value,
                value -> SybevexSettingsScreen.formatNumber(value) + " ms"));
        this.addContentWidget(new SettingSlider(left, y + rowStep * 2, contentWidth, "Falling activation",
                this.pendingFallDelayMillis, 0.0, 10000.0, 100.0, value -> this.pendingFallDelayMillis = value,
                value -> SybevexSettingsScreen.formatNumber(value / 1000.0) + " seconds"));
    }

    /**
     * Emote controls: two audience rows, a broadcast toggle, bend smoothness, two half-width
     * warping buttons side by side, and the actionbar slider. Option columns take the layout's
     * control width fraction of the content width, but at least 72 pixels.
     */
    private void addEmoteWidgets(int left, int contentWidth) {
        int y = this.contentWidgetY();
        int gap = this.buttonGap();
        int rowStep = this.controlRowStep();
        int optionColumnWidth = Math.max(72, (int) Math.round(contentWidth * this.uiLayout.metrics().controlWidth()));
        this.addContentWidget(new SybevexAudienceSelector(left, y, contentWidth, this.buttonHeight(), optionColumnWidth,
                "Emotes", this.pendingEmoteAudience, mode -> {
                    this.pendingEmoteAudience = mode;
                    this.clearStatus();
                    this.method_41843();
                }));
        this.addContentWidget(new SybevexAudienceSelector(left, y + rowStep, contentWidth, this.buttonHeight(), optionColumnWidth,
                "Accessories", this.pendingAccessoryAudience, mode -> {
                    this.pendingAccessoryAudience = mode;
                    this.clearStatus();
                    this.method_41843();
                }));
        int lowerY = y + rowStep * 2;
        // Two buttons share a row with one gap between them; with width 300 and gap 4 each is 148.
        int halfWidth = (contentWidth - gap) / 2;
        this.addContentWidget(class_4185.method_46430(toggleLabel("Broadcast My Emotes", this.pendingBroadcastMyEmotes), button -> {
            this.pendingBroadcastMyEmotes = !this.pendingBroadcastMyEmotes;
            this.clearStatus();
            this.method_41843();
        }).method_46434(left, lowerY, contentWidth, this.buttonHeight()).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470(playerBendSmoothnessLabel(this.pendingEmotePlayerWarpingMultiplier)), button -> {
            this.pendingEmotePlayerWarpingMultiplier = LocalClientSettingsStore.nextEmoteWarpingMultiplier(this.pendingEmotePlayerWarpingMultiplier);
            this.clearStatus();
            this.method_41843();
        }).method_46434(left, lowerY + rowStep, contentWidth, this.buttonHeight()).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Emote Accessory Warping: " +
                (this.pendingAccessoryWarpedEmotesEnabled ? this.pendingEmoteAccessoryWarpingMultiplier + "x" : "Disabled")), button -> {
                    if (!this.pendingAccessoryWarpedEmotesEnabled) {
                        this.pendingAccessoryWarpedEmotesEnabled = true;
                        this.pendingEmoteAccessoryWarpingMultiplier = 1;
                    } else if (this.pendingEmoteAccessoryWarpingMultiplier == 16) {
                        this.pendingAccessoryWarpedEmotesEnabled = false;
                    } else {
                        this.pendingEmoteAccessoryWarpingMultiplier = LocalClientSettingsStore.nextEmoteWarpingMultiplier(this.pendingEmoteAccessoryWarpingMultiplier);
                    }
                    this.clearStatus();
                    this.method_41843();
                }).method_46434(left, lowerY + rowStep * 2, halfWidth, this.buttonHeight()).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Emote Morph Warping: " +
                (this.pendingAccessoryWarpedEmotesEnabled ? this.pendingEmoteMorphWarpingMultiplier + "x" : "Disabled")), button -> {
                    this.cycleMorphWarping();
                    this.clearStatus();
                    this.method_41843();
                }).method_46434(left + halfWidth + gap, lowerY + rowStep * 2, halfWidth, this.buttonHeight()).method_46431());
        this.addContentWidget(new SettingSlider(left, lowerY + rowStep * 3, contentWidth, "Emote Actionbar",
                this.pendingEmoteActionbarDurationSeconds, 0.0, 61.0, 1.0, value -> this.pendingEmoteActionbarDurationSeconds = value,
                SybevexSettingsScreen::formatActionbarTime));
    }

    /**
     * Names a power-of-two multiplier and appends it in parentheses: 4 gives "Bend Smoothness:
     * High (4x)". Any other value throws.
     */
    static String playerBendSmoothnessLabel(int multiplier) {
        return "Bend Smoothness: " + switch (multiplier) {
            case 1 -> "Standard";
            case 2 -> "Smooth";
            case 4 -> "High";
            case 8 -> "Very High";
            case 16 -> "Maximum";
            default -> throw new IllegalArgumentException("Unsupported player bend smoothness multiplier: " + multiplier);
        } + " (" + multiplier + "x)";
    }

    static LocalClientSettingsStore.EmotePerspective cycleEmotePerspective(
            LocalClientSettingsStore.EmotePerspective perspective
    ) {
        return Objects.requireNonNull(perspective, "perspective").next();
    }

    static String emotePerspectiveLabel(LocalClientSettingsStore.EmotePerspective perspective) {
        return Objects.requireNonNull(perspective, "perspective").label();
    }

    static LocalClientSettingsStore.EmotePerspective defaultEmotePerspective() {
        return LocalClientSettingsStore.Snapshot.defaults().emotePerspective();
    }

    static boolean toggleWfgPhysicsFix(boolean enabled) {
        return !enabled;
    }

    static String wfgPhysicsFixLabel(boolean enabled) {
        return "WFG Physics Fix: " + (enabled ? "On" : "Off");
    }

    /**
     * The classic reset turns the fix on.
     */
    static boolean defaultWfgPhysicsFix() {
        return true;
    }

    /**
     * Inverse of emoteRotateSpeedMultiplier for the four supported speeds; any other multiplier
     * throws.
     */
    static int emoteRotateSpeedSliderIndex(int multiplier) {
        return switch (multiplier) {
            case 1 -> 0;
            case 2 -> 1;
            case 4 -> 2;
            case 8 -> 3;
            default -> throw new IllegalArgumentException("Rotate speed must be 1x, 2x, 4x, or 8x");
        };
    }

    /**
     * Rounds and clamps the slider index to 0..3 and shifts 1 left by it: 2.6 gives index 3 and
     * 8x, and -1 gives index 0 and 1x.
     */
    static int emoteRotateSpeedMultiplier(double sliderIndex) {
        int snappedIndex = Math.max(0, Math.min(3, (int) Math.round(sliderIndex)));
        return 1 << snappedIndex;
    }

    /**
     * Two side-by-side toggles placed 28 pixels below the first content row.
     */
    private void addPreferenceWidgets(int left, int contentWidth) {
        int gap = this.buttonGap();
        int buttonWidth = (contentWidth - gap) / 2;
        int y = this.contentWidgetY() + 28;
        this.addContentWidget(class_4185.method_46430(toggleLabel("Invert Camera X", this.pendingInvertPreviewX), button -> {
            this.pendingInvertPreviewX = !this.pendingInvertPreviewX;
            this.clearStatus();
            this.method_41843();
        }).method_46434(left, y, buttonWidth, this.buttonHeight()).method_46431());
        this.addContentWidget(class_4185.method_46430(toggleLabel("Invert Camera Y", this.pendingInvertPreviewY), button -> {
            this.pendingInvertPreviewY = !this.pendingInvertPreviewY;
            this.clearStatus();
            this.method_41843();
        }).method_46434(left + buttonWidth + gap, y, buttonWidth, this.buttonHeight()).method_46431());
    }

    /**
     * Splits the row into quarters: page and default take one each and the change button takes
     * two. For width 300 and gap 4, the small buttons are (300 - 12) / 4 = 72, the change button
     * is 144, and the row spans 296.
     */
    private void addBackgroundWidgets(int left, int contentWidth) {
        int gap = this.buttonGap();
        int smallWidth = (contentWidth - gap * 3) / 4;
        int changeWidth = smallWidth * 2;
        int y = this.contentWidgetY();
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Page: " + this.backgroundPage.key()), button -> {
            this.backgroundPage = this.backgroundPage.next();
            this.method_41843();
        }).method_46434(left, y, smallWidth, this.buttonHeight()).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Change Background Scene"), button -> this.chooseBackgroundScene())
                .method_46434(left + smallWidth + gap, y, changeWidth, this.buttonHeight()).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Use Default"), button -> this.clearBackgroundScene())
                .method_46434(left + smallWidth + changeWidth + gap * 2, y, smallWidth, this.buttonHeight()).method_46431());
    }

    /**
     * Footer buttons start at the origin and afterRetainedLayout moves them into the reset and
     * save slots; their widths come from the footer geometry.
     */
    private void addFooterButtons() {
        FooterGeometry geometry = currentFooterGeometry();
        int buttonHeight = Math.max(1, (int) Math.round(responsiveTokens.footer().actionHeightY()));
        this.resetButton = new FooterActionButton(0, 0, Math.max(1, (int) Math.round(geometry.resetWidth())),
                buttonHeight, this.field_22793, class_2561.method_43470("Reset Category"), false,
                button -> this.resetCategory());
        // Reset is active when there is something it can reset: a classic category, any redesigned
        // section, or the rich presence section.
        this.resetButton.field_22763 = this.category != null || this.uiLayout.redesigned()
                || this.selectedSectionId.equals("rich_presence");
        this.method_37063(this.resetButton);
        this.saveButton = this.method_37063(new FooterActionButton(0, 0,
                Math.max(1, (int) Math.round(geometry.saveWidth())), buttonHeight, this.field_22793,
                class_2561.method_43470("Save & Done"), true, button -> this.saveAndClose()));
    }

    @Override protected int retainedScrimArgb() { return settingsScrimArgb(); }
    @Override protected UiTheme retainedTheme() { return settingsTheme; }
    /**
     * The panel fills the frame rectangle from the responsive tokens.
     */
    @Override protected UiRect retainedViewport() {
        var frame = responsiveTokens.frame();
        return new UiRect(frame.x(), frame.y(), frame.width(), frame.height());
    }
    @Override protected WardrobeUiScale.Viewport retainedCanvas() { return viewport(); }

    /**
     * Builds the retained tree: a padded column holding the header, a body row of navigation rail
     * and content, and the footer. The category and utility nodes are built once and reused both
     * for the scrolling rail and for the fixed rail with a spacer.
     */
    @Override
    protected UiNode retainedRoot() {
        UiRect panel = retainedViewport();
        var shell = responsiveTokens.shell();
        var header = responsiveTokens.header();
        var rail = responsiveTokens.rail();
        double sidebarFraction = rail.fraction();
        double navigationGap = rail.itemGapY();
        List<UiNode> navigationCategories = retainedNavigationCategories();
        List<UiNode> navigationUtilities = retainedNavigationUtilities();
        List<UiNode> compactNavigation = new ArrayList<>(navigationCategories.size()
                + navigationUtilities.size());
        compactNavigation.addAll(navigationCategories);
        compactNavigation.addAll(navigationUtilities);
        HeaderGeometry headerGeometry = currentHeaderGeometry();
        FooterGeometry footerGeometry = currentFooterGeometry();
        // Only the navigation viewport height is used from the grid, to decide whether the rail
        // has to scroll.
        MajorGridGeometry geometry = majorGridGeometry(panel, responsiveTokens,
                headerGeometry.height(), footerGeometry.height());
        return UiComponents.panel(retainedId("panel"), LayoutSpec.builder(LayoutDirection.COLUMN)
                .percentSize(1, 1).padding(new Insets(shell.rootInsetY(), shell.rootInsetX(),
                        shell.rootInsetY(), shell.rootInsetX()))
                .gap(shell.rowGapY()).build(), PANEL_STYLE, retainedHeader(header, headerGeometry),
                UiComponents.panel(retainedId("body"), LayoutSpec.builder(LayoutDirection.ROW)
                        .preferredSize(-1.0, 0).grow(1.0).gap(shell.bodyGapX()).build(),
                        UiStyle.none(),
                        retainedNavigation(sidebarFraction, navigationCategories, navigationUtilities,
                                compactNavigation, geometry.navigationViewportHeight(), navigationGap),
                        retainedContent()),
                retainedFooter(sidebarFraction, footerGeometry));
    }
    /**
     * Two rows: identity, title and action buttons first, then a search row whose track spans the
     * rail fraction.
     */
    private UiNode retainedHeader(SettingsUiResponsiveTokens.Header header, HeaderGeometry geometry) {
        return UiComponents.panel(retainedId("header"), LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(-1.0, geometry.height()).gap(responsiveTokens.shell().rowGapY()).build(), HEADER_BAND_STYLE,
                UiComponents.panel(retainedId("header/primary-row"), LayoutSpec.builder(LayoutDirection.ROW)
                        .preferredSize(-1.0, header.heightY()).gap(header.actionGapX())
                        .build(), UiStyle.none(),
                        this.retainedHeaderIdentity(header),
                        UiComponents.button(retainedId("title-action"), geometry.visibleTitle(), LayoutSpec.builder(LayoutDirection.COLUMN)
                                .preferredSize(geometry.visibleTitleWidth(),
                                        header.heightY()).build(), HEADER_TITLE_STYLE, () -> {
                                            // In development mode a click on the title runs the
                                            // dev logo click and shows its result as status.
                                            if (SybevexDevMode.available()) { this.status = SybevexDevMode.clickSettingsLogo(this.field_22787); this.statusError = false; }
                                        }),
                        UiComponents.panel(retainedId("header/actions"), LayoutSpec.builder(LayoutDirection.OVERLAY)
                                .preferredSize(0, header.heightY()).grow(1.0).build(),
                                UiStyle.none(), retainedHeaderActions(header, geometry, SybevexBuildProfile.development()))),
                UiComponents.panel(retainedId("header/search-row"), LayoutSpec.builder(LayoutDirection.ROW)
                        .preferredSize(-1.0, header.actionHeightY()).build(), UiStyle.none(),
                        // The search field track is sized by the rail fraction.
                        UiComponents.panel(retainedId("header/rail-track"), LayoutSpec.builder(LayoutDirection.ROW)
                                .percentSize(responsiveTokens.rail().fraction(), 1).build(),
                                UiStyle.none(), this.retainedSearchField(header, geometry))));
    }

    /**
     * Action area sized for the close button, plus the lock and one gap in development builds,
     * aligned to the end of the row.
     */
    static UiNode retainedHeaderActions(
            SettingsUiResponsiveTokens.Header header,
            HeaderGeometry geometry,
            boolean development
    ) {
        UiNode close = slot(CLOSE_SLOT_ID, header.actionHeightY(), header.actionHeightY());
        return UiComponents.panel(retainedId("header/action-buttons"), LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(header.actionHeightY()
                        + (development ? geometry.lockWidth() + header.actionGapX() : 0),
                        header.actionHeightY()).alignment(LayoutAlignment.END, LayoutAlignment.CENTER)
                .gap(header.actionGapX()).build(), UiStyle.none(),
                development
                        ? new UiNode[] {
                                slot(LOCK_SLOT_ID, header.actionHeightY(), geometry.lockWidth()),
                                close }
                        : new UiNode[] { close });
    }

    /**
     * Reserves a slot as wide as the mod version label at the runtime text scale, rounded up;
     * renderRuntimeLabel draws the text into it.
     */
    private UiNode retainedHeaderIdentity(SettingsUiResponsiveTokens.Header header) {
        List<UiNode> nodes = new ArrayList<>();
        double versionWidth = Math.ceil(this.field_22793.method_1727(runtimeModLabel)
                * runtimeRailGeometry(header.heightY()).textScale());
        nodes.add(slot(HEADER_VERSION_SLOT_ID, header.heightY(), versionWidth));
        return UiComponents.panel(retainedId("header/identity"), LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(0, header.heightY()).grow(1)
                .alignment(LayoutAlignment.START, LayoutAlignment.CENTER)
                .gap(header.actionGapX()).build(), UiStyle.none(), nodes.toArray(UiNode[]::new));
    }

    record SearchPresentationGeometry(
            double surfaceWidth,
            double surfaceHeight,
            double insetX,
            double cueSize,
            double cueGapX,
            double inputWidth
    ) {

        SearchPresentationGeometry {
            requireGeometryExtents(surfaceWidth, surfaceHeight, insetX, cueSize, cueGapX, inputWidth);
        }
    }

    record DividerGeometry(
            double width,
            double lineWidth,
            double labelWidth,
            double labelGap
    ) {

        DividerGeometry {
            requireGeometryExtents(width, lineWidth, labelWidth, labelGap);
        }

        /**
         * X of the label's centre: left line, gap, then half of the label.
         */
        double labelCenterX() {
            return this.lineWidth + this.labelGap + this.labelWidth * 0.5d;
        }
    }

    /**
     * Search surface with two empty slots, one for the magnifier cue and one that grows to hold
     * the native edit box; renderSearchCue and afterRetainedLayout fill them.
     */
    private UiNode retainedSearchField(SettingsUiResponsiveTokens.Header header, HeaderGeometry geometry) {
        SearchPresentationGeometry presentation = searchPresentationGeometry(
                geometry.searchWidth(), header.actionHeightY(), header);
        return UiComponents.panel(retainedId("header/search-surface"),
                LayoutSpec.builder(LayoutDirection.ROW)
                        .preferredSize(0.0d, header.actionHeightY())
                        .grow(1.0d)
                        .padding(new Insets(0.0d, presentation.insetX(), 0.0d, presentation.insetX()))
                        .gap(presentation.cueGapX())
                        .build(),
                searchSurfaceStyle(),
                new UiNode[]{UiComponents.panel(SEARCH_CUE_SLOT_ID,
                        LayoutSpec.builder(LayoutDirection.COLUMN)
                                .preferredSize(presentation.cueSize(), presentation.cueSize())
                                .alignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER)
                                .build(), UiStyle.none(), new UiNode[0]),
                UiComponents.panel(SEARCH_SLOT_ID,
                        LayoutSpec.builder(LayoutDirection.COLUMN)
                                .preferredSize(0.0d, header.actionHeightY())
                                .grow(1.0d)
                                .build(), UiStyle.none(), new UiNode[0])});
    }

    private UiStyle searchSurfaceStyle() {
        return searchSurfaceStyle(this.searchBox != null && this.searchBox.method_25370(),
                this.searchBox != null && this.searchBox.method_49606());
    }

    /**
     * Outline priority: focus first, then hover, then the idle outline.
     */
    static UiStyle searchSurfaceStyle(boolean focused, boolean hovered) {
        String outline = focused
                ? "settings.search.focus"
                : (hovered ? "settings.search.hover" : "settings.search.outline");
        return new UiStyle("settings.search.surface", "color.text", "settings.header.label",
                null, null, true, 1.0d)
                .withShape(null, outline, "metric.stroke.hairline");
    }

    /**
     * Chooses between a scrolling rail and a fixed one by comparing the sum of every item's
     * preferred height plus gaps with the available viewport. The scrolling form lists all items
     * in order; the fixed form inserts a growing spacer so the utilities sit at the bottom.
     */
    private UiNode retainedNavigation(
            double sidebarFraction,
            List<UiNode> categories,
            List<UiNode> utilities,
            List<UiNode> compactChildren,
            double viewportExtent,
            double gap
    ) {
        LayoutSpec sidebarLayout = LayoutSpec.builder(LayoutDirection.COLUMN)
                .percentSize(sidebarFraction, 1.0d)
                .padding(new Insets(this.responsiveTokens.rail().insetY(), this.responsiveTokens.rail().insetX(),
                        this.responsiveTokens.rail().insetY(), this.responsiveTokens.rail().insetX()))
                .gap(gap)
                .build();
        double[] itemExtents = new double[compactChildren.size()];
        for (int index = 0; index < compactChildren.size(); index++) {
            itemExtents[index] = compactChildren.get(index).layout().preferredHeight();
        }
        if (navigationRequiresScrolling(viewportExtent, gap, itemExtents)) {
            ScrollSpec scroll = new ScrollSpec(ScrollAxis.VERTICAL,
                    this.responsiveTokens.rail().wheelDistanceY(), 80.0d);
            return UiComponents.scrollView(NAVIGATION_SCROLL_ID, sidebarLayout, SIDEBAR_STYLE, scroll,
                    compactChildren.toArray(UiNode[]::new));
        }
        List<UiNode> nodes = new ArrayList<>();
        nodes.addAll(categories);
        nodes.add(UiComponents.panel(retainedId("nav/spacer"),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0d, 0.0d).grow(1.0d).build(),
                UiStyle.none(), new UiNode[0]));
        nodes.addAll(utilities);
        return UiComponents.panel(retainedId("sidebar"), sidebarLayout, SIDEBAR_STYLE, nodes.toArray(UiNode[]::new));
    }

    /**
     * Lists navigation rows per group, skipping sections hidden by build or search and groups left
     * empty. groupIndex counts only groups that produced rows, so the label rule applies to the
     * first group shown.
     */
    private List<UiNode> retainedNavigationCategories() {
        List<UiNode> nodes = new ArrayList<>();
        int groupIndex = 0;
        for (SettingsUiLayoutStore.TabGroup group : this.uiLayout.tabGroups()) {
            List<SettingsUiLayoutStore.TabSection> visibleSections = group.tabSections().stream()
                    .filter(this::isAvailableSection)
                    .filter(this::matchesSectionSearch)
                    .toList();
            if (visibleSections.isEmpty()) {
                continue;
            }
            if (shouldShowNavigationGroupLabel(groupIndex, group.label())) {
                nodes.add(textNode("nav/group/" + group.id(), group.label(),
                        this.responsiveTokens.rail().groupLabelExtentY(), RAIL_GROUP_STYLE));
            }
            for (SettingsUiLayoutStore.TabSection section : visibleSections) {
                nodes.add(retainedRailAction("section/" + section.id(), section.label(),
                        section.id().equals(this.selectedSectionId),
                        () -> showSection(section.id())));
            }
            groupIndex++;
        }
        return nodes;
    }

    private UiNode settingsRailDivider(String id) {
        return UiComponents.panel(retainedId("nav/" + id),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0d, 1.0d).build(),
                RAIL_SEPARATOR_STYLE, new UiNode[0]);
    }

    /**
     * Delegates to the configured website handler; without one the click does nothing.
     */
    private void settingsWebsite(String path) {
        if (websiteLinkAction != null) {
            websiteLinkAction.accept(path);
        }
    }

    /**
     * Copies both runtime labels, one per line, through field_1774, sets a status, and also sends
     * that status to field_1724 when it is present.
     */
    private void copyRuntimeDetails() {
        this.field_22787.field_1774.method_1455(runtimeModLabel + "\n" + runtimeMinecraftLabel);
        this.status = "copied to clipboard";
        this.statusError = false;
        if (this.field_22787.field_1724 != null) {
            this.field_22787.field_1724.method_7353(class_2561.method_43470(this.status), true);
        }
    }

    /**
     * Redesigned rail footer: account links, external links, the two runtime labels as copy
     * actions, and a bug report entry when a factory exists.
     */
    private List<UiNode> redesignedNavigationUtilities() {
        List<UiNode> nodes = new ArrayList<>();
        nodes.add(settingsRailDivider("account-divider"));
        nodes.add(textNode("nav/account-heading", "Account",
                this.responsiveTokens.rail().groupLabelExtentY(), RAIL_GROUP_STYLE));
        nodes.add(retainedRailAction("profile", "Profile ↗", false,
                () -> settingsWebsite("account")));
        nodes.add(retainedRailAction("server", "Server ↗", false,
                () -> settingsWebsite("account?tab=server-list")));
        nodes.add(retainedRailAction("account-website", "Website ↗", false,
                () -> settingsWebsite("")));
        nodes.add(settingsRailDivider("links-divider"));
        nodes.add(textNode("nav/links-heading", "Links",
                this.responsiveTokens.rail().groupLabelExtentY(), RAIL_GROUP_STYLE));
        nodes.add(retainedRailAction("discord", "Discord ↗", false,
                () -> settingsWebsite("https://chat.example")));
        nodes.add(retainedRailAction("guides", "Guides ↗", false,
                () -> settingsWebsite("https://docs.example")));
        nodes.add(retainedRailAction("website", "Website ↗", false,
                () -> settingsWebsite("")));
        nodes.add(settingsRailDivider("version-divider"));
        nodes.add(retainedRailAction("copy-mod-version", runtimeModLabel, false,
                this::copyRuntimeDetails));
        nodes.add(retainedRailAction("copy-minecraft-version", runtimeMinecraftLabel, false,
                this::copyRuntimeDetails));
        if (reportBugAvailable()) {
            nodes.add(retainedRailAction("report-bug", "Bug Report", false,
                    () -> this.field_22787.method_1507(reportBugScreenFactory.apply(this))));
        }
        return nodes;
    }

    /**
     * Classic rail footer. The separator appears only when account or bug report entries follow
     * it, and the runtime slots only when a mod label was configured.
     */
    private List<UiNode> retainedNavigationUtilities() {
        if (this.uiLayout.redesigned()) {
            return redesignedNavigationUtilities();
        }
        List<UiNode> nodes = new ArrayList<>();
        nodes.add(retainedRailAction("security-preferences", "Security", false,
                () -> this.field_22787.method_1507(new SybevexSecuritySettingsScreen(this))));
        if (utilitySeparatorRequired(accountAvailable(), reportBugAvailable())) {
            nodes.add(UiComponents.panel(retainedId("nav/utility-separator"),
                    LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0d, 1.0d).build(),
                    RAIL_SEPARATOR_STYLE, new UiNode[0]));
        }
        if (accountAvailable()) {
            nodes.add(retainedRailAction("account", "Account", false, () -> {
                Runnable action = accountAction;
                if (action != null) {
                    action.run();
                }
            }));
        }
        if (reportBugAvailable()) {
            nodes.add(retainedRailAction("report-bug", "Report Bug  ↗", false, () -> {
                Function<class_437, class_437> factory = reportBugScreenFactory;
                if (factory != null) {
                    this.field_22787.method_1507(factory.apply(this));
                }
            }));
        }
        if (!runtimeModLabel.isBlank()) {
            RuntimeRailGeometry runtimeGeometry = runtimeRailGeometry(
                    this.responsiveTokens.rail().runtimeLineExtentY());
            nodes.add(UiComponents.panel(retainedId("nav/runtime-separator"),
                    LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0d, 1.0d).build(),
                    RAIL_SEPARATOR_STYLE, new UiNode[0]));
            nodes.add(slot(RUNTIME_MOD_SLOT_ID, runtimeGeometry.lineExtentY()));
            nodes.add(slot(RUNTIME_MINECRAFT_SLOT_ID, runtimeGeometry.lineExtentY()));
        }
        return nodes;
    }

    /**
     * One rail row as four stacked layers: hover surface, selection marker, label and an invisible
     * hit button. Hover is read from the previous frame because the current one is not laid out
     * yet, so hover styling lags the pointer by one frame.
     */
    private UiNode retainedRailAction(String path, String label, boolean selected, Runnable action) {
        LayoutSpec fill = LayoutSpec.percent(1.0d, 1.0d);
        Identifier hoverSurfaceId = retainedId("nav/action/" + path + "/hover");
        Identifier markerId = railActionMarkerId(path);
        boolean hovered = railActionHovered(retainedHost().lastFrame(), hoverSurfaceId,
                this.retainedPointerX, this.retainedPointerY);
        UiNode surface = UiComponents.panel(hoverSurfaceId, fill,
                railActionSurfaceStyle(selected, hovered), new UiNode[0]);
        UiNode marker = UiComponents.panel(markerId, railActionMarkerLayout(this.responsiveTokens.rail().itemHeightY()),
                railActionMarkerStyle(selected), new UiNode[0]);
        UiNode content = UiComponents.panel(retainedId("nav/action/" + path + "/content"),
                LayoutSpec.builder(LayoutDirection.ROW)
                        .percentSize(1.0d, 1.0d)
                        .padding(new Insets(0.0d, 4.0d, 0.0d, 4.0d))
                        .alignment(LayoutAlignment.STRETCH, LayoutAlignment.CENTER)
                        .build(),
                UiStyle.none(),
                new UiNode[]{UiComponents.text(retainedId("nav/action/" + path + "/label"),
                        path.startsWith("section/") ? highlightedSearchText(label) : label,
                        LayoutSpec.builder(LayoutDirection.COLUMN)
                                .preferredSize(0.0d, -1.0d)
                                .grow(1.0d)
                                .alignment(LayoutAlignment.STRETCH, LayoutAlignment.CENTER)
                                .build(),
                        railActionLabelStyle(selected))});
        // The hit button carries the plain label, without highlight codes.
        UiNode hit = UiComponents.button(retainedId("nav/action/" + path + "/hit"), label, fill,
                RAIL_ACTION_HIT_STYLE, action::run);
        return UiComponents.overlay(retainedId("nav/action/" + path),
                LayoutSpec.builder(LayoutDirection.OVERLAY)
                        .preferredSize(-1.0d, this.responsiveTokens.rail().itemHeightY())
                        .build(),
                UiStyle.none(), orderedRailActionLayers(surface, marker, content, hit).toArray(UiNode[]::new));
    }

    /**
     * Content pane holding one vertical scroll view of the setting groups, or a message when the
     * search leaves nothing.
     */
    private UiNode retainedContent() {
        SettingsUiResponsiveTokens.Content content = this.responsiveTokens.content();
        List<UiNode> groups = new ArrayList<>();
        for (RenderedSettingGroup group : this.renderedSettingGroups) {
            groups.add(retainedSettingGroup(group));
        }
        if (groups.isEmpty()) {
            groups.add(textNode("content/empty", "No settings match your search.",
                    content.headingExtentY(), MUTED_STYLE));
        }
        ScrollSpec scroll = new ScrollSpec(ScrollAxis.VERTICAL,
                this.uiLayout.metrics().scrollWheelPixels(), 80.0d);
        return UiComponents.panel(retainedId("content"),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0.0d, -1.0d).grow(1.0d).build(),
                UiStyle.none(),
                new UiNode[]{UiComponents.scrollView(CONTENT_SCROLL_ID, contentScrollLayout(content), UiStyle.none(),
                        scroll, groups.toArray(UiNode[]::new))});
    }

    /**
     * The cards height is the card heights plus the gaps between cards; the group extent adds the
     * heading and its gap on top.
     */
    private UiNode retainedSettingGroup(RenderedSettingGroup group) {
        SettingsUiResponsiveTokens.Content content = this.responsiveTokens.content();
        List<UiNode> cards = new ArrayList<>();
        double cardsHeight = 0.0d;
        for (RenderedSetting rendered : group.settings()) {
            cards.add(retainedSettingCard(rendered));
            cardsHeight += rendered.height();
        }
        // One card gap between each pair of cards, so a single card adds none.
        cardsHeight += content.cardGapY() * Math.max(0, cards.size() - 1);
        return UiComponents.panel(retainedId("setting-group/" + group.id()),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(-1.0d, settingGroupExtent(content,
                                group.settings().stream().mapToDouble(RenderedSetting::height).toArray()))
                        .gap(content.headingCardsGapY())
                        .build(),
                UiStyle.none(),
                new UiNode[]{retainedSectionDivider(group),
                UiComponents.panel(retainedId("setting-group/" + group.id() + "/cards"),
                        LayoutSpec.builder(LayoutDirection.COLUMN)
                                .preferredSize(-1.0d, cardsHeight)
                                .gap(content.cardGapY())
                                .build(), UiStyle.none(), cards.toArray(UiNode[]::new))});
    }

    /**
     * Heading row with the label centred between two hairlines. The label width is its native
     * width plus 4, scaled by 10/9, so a native width of 50 gives 60.
     */
    private UiNode retainedSectionDivider(RenderedSettingGroup group) {
        SettingsUiResponsiveTokens.Content content = this.responsiveTokens.content();
        Objects.requireNonNull(this.field_22793);
        double renderScale = 10.0d / 9.0d;
        DividerGeometry geometry = sectionDividerGeometry(currentContentTrack().width(),
                retainedRenderedWidth(this.field_22793.method_1727(group.label()), renderScale), content);
        LayoutSpec hairline = LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(geometry.lineWidth(), 1.0d)
                .alignment(LayoutAlignment.STRETCH, LayoutAlignment.CENTER)
                .build();
        return UiComponents.panel(retainedId("group/" + group.id()),
                LayoutSpec.builder(LayoutDirection.ROW)
                        .preferredSize(-1.0d, content.headingExtentY())
                        .gap(content.dividerLabelGapX())
                        .build(),
                UiStyle.none(),
                new UiNode[]{UiComponents.panel(retainedId("group/" + group.id() + "/left-line"), hairline,
                        CONTENT_DIVIDER_STYLE, new UiNode[0]),
                UiComponents.text(retainedId("group/" + group.id() + "/label"),
                        highlightedSearchText(group.label()),
                        LayoutSpec.fixed(geometry.labelWidth(), content.headingExtentY()),
                        MUTED_STYLE),
                UiComponents.panel(retainedId("group/" + group.id() + "/right-line"), hairline,
                        CONTENT_DIVIDER_STYLE, new UiNode[0])});
    }

    /**
     * Redesigned card with padding of 5 vertically and 6 horizontally and a 10-pixel column gap,
     * the same constants compactSettingGeometry and settingCardHeight assume, so they must change
     * together. Controls become empty slots that the native widgets fill.
     */
    private UiNode redesignedSettingCard(RenderedSetting rendered) {
        SettingsUiLayoutStore.Setting setting = rendered.setting();
        CompactSettingGeometry geometry = compactSettingGeometry(setting);
        List<UiNode> copy = new ArrayList<>();
        copy.add(textNode("setting/" + setting.id() + "/title", setting.title(),
                geometry.titleHeight(), CARD_TITLE_TEXT_STYLE));
        if (!setting.description().isBlank()) {
            copy.add(textNode("setting/" + setting.id() + "/description", setting.description(),
                    geometry.descriptionHeight(), CARD_BODY_TEXT_STYLE));
        }
        List<UiNode> controls = new ArrayList<>();
        for (SettingsUiLayoutStore.Content item : availableContent(setting)) {
            if ("control".equals(item.type())) {
                controls.add(slot(controlSlotId(item.value()),
                        redesignedControlHeight(item.value())));
            }
        }
        return UiComponents.panel(retainedId("setting/" + setting.id()),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(-1.0d, rendered.height())
                        .build(),
                UiStyle.none(),
                new UiNode[]{UiComponents.panel(retainedId("setting/" + setting.id() + "/box"),
                        LayoutSpec.builder(LayoutDirection.ROW)
                                .preferredSize(-1.0d, rendered.height())
                                .padding(new Insets(5.0d, 6.0d, 5.0d, 6.0d))
                                .gap(10.0d)
                                .build(),
                        CARD_STYLE,
                        new UiNode[]{UiComponents.panel(retainedId("setting/" + setting.id() + "/copy"),
                                LayoutSpec.builder(LayoutDirection.COLUMN)
                                        .preferredSize(geometry.copyWidth(), -1.0d)
                                        .gap(3.0d)
                                        .build(), UiStyle.none(), copy.toArray(UiNode[]::new)),
                        UiComponents.panel(retainedId("setting/" + setting.id() + "/controls"),
                                LayoutSpec.builder(LayoutDirection.COLUMN)
                                        .preferredSize(geometry.controlWidth(), -1.0d)
                                        .gap(3.0d)
                                        .build(),
                                UiStyle.none(), controls.toArray(UiNode[]::new))})});
    }

    /**
     * Implemented by widgets that refit their drawn text once layout gives them a visible clip.
     */
    private interface ResponsivePresentation {
        void refreshPresentation(class_327 textRenderer, SettingsUiResponsiveTokens.Typography typography,
                UiRect bounds);
    }

        /**
         * Classic card. Audience settings stack their selector slots across the full width; all
         * other settings place title, description and extra text lines in a growing copy column
         * beside a fixed-width controls column.
         */
        private UiNode retainedSettingCard(RenderedSetting rendered) {
                if (uiLayout.redesigned()) return redesignedSettingCard(rendered);
                SettingsUiLayoutStore.Setting setting = rendered.setting();
                SettingsUiResponsiveTokens.Card card = responsiveTokens.card();
                CardColumnGeometry columns = cardColumnGeometry(currentContentTrack().width(), card);
                if (isAudienceSetting(setting)) {
                        java.util.List<UiNode> controls = new java.util.ArrayList<>();
                        for (SettingsUiLayoutStore.Content content : availableContent(setting)) {
                                if ("control".equals(content.type())) controls.add(slot(controlSlotId(content.value()), card.controlHeightY()));
                        }
                        return UiComponents.panel(retainedId("setting/" + setting.id()), LayoutSpec.builder(LayoutDirection.COLUMN)
                                .preferredSize(-1, rendered.height())
                                .padding(new Insets(card.paddingY(), card.paddingX(), card.paddingY(), card.paddingX())).gap(card.controlGapY()).build(),
                                CARD_STYLE, controls.toArray(UiNode[]::new));
                }
                java.util.List<UiNode> copy = new java.util.ArrayList<>();
                copy.add(textNode("setting/" + setting.id() + "/title", setting.title(),
                                card.titleExtentY(), CARD_TITLE_TEXT_STYLE));
                copy.add(textNode("setting/" + setting.id() + "/description", setting.description(),
                                card.descriptionExtentY(), CARD_BODY_TEXT_STYLE));
                int textIndex = 0;
                java.util.List<UiNode> controls = new java.util.ArrayList<>();
                for (SettingsUiLayoutStore.Content content : availableContent(setting)) {
                        if ("text".equals(content.type())) {
                                copy.add(textNode("setting/" + setting.id() + "/text-" + textIndex++, content.value(),
                                                card.extraTextExtentY(), CARD_EXTRA_TEXT_STYLE));
                                continue;
                        }
                        controls.add(slot(controlSlotId(content.value()), card.controlHeightY()));
                }
                return UiComponents.panel(retainedId("setting/" + setting.id()),
                                LayoutSpec.builder(LayoutDirection.ROW)
                                .preferredSize(-1, rendered.height())
                                .padding(new Insets(card.paddingY(), card.paddingX(), card.paddingY(), card.paddingX()))
                                .gap(columns.columnGap()).build(), CARD_STYLE,
                                new UiNode[] {
                                UiComponents.panel(retainedId("setting/" + setting.id() + "/copy"),
                                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0, -1).grow(1)
                                        .gap(card.copyGapY()).build(), UiStyle.none(), copy.toArray(UiNode[]::new)),
                                UiComponents.panel(retainedId("setting/" + setting.id() + "/controls"),
                                                LayoutSpec.builder(LayoutDirection.COLUMN)
                                                .preferredSize(columns.controlWidth(), -1).minimumSize(0, 1)
                                                .gap(card.controlGapY()).build(), UiStyle.none(),
                                                controls.toArray(UiNode[]::new))
                                });
        }

    /**
     * Footer row: a spacer matching the rail fraction, holding the bug report slot when a factory
     * exists, then the content track laid out in one row or stacked.
     */
    private UiNode retainedFooter(double sidebarFraction, FooterGeometry geometry) {
        String visibleStatus = visibleStatus();
        UiStyle statusStyle = statusStyle();
        SettingsUiResponsiveTokens.Footer footer = responsiveTokens.footer();
        // The sidebar spacer hosts the report-bug slot when reporting is available.
        UiNode[] spacerNodes;
        if (reportBugAvailable()) {
            spacerNodes = new UiNode[] {
                    UiComponents.panel(HEADER_REPORT_BUG_SLOT_ID,
                            LayoutSpec.builder(LayoutDirection.COLUMN)
                                    .preferredSize(field_22793.method_1727("Report Bug!") + 14.0,
                                            footer.actionHeightY())
                                    .alignment(LayoutAlignment.START, geometry.stacked()
                                            ? LayoutAlignment.END
                                            : LayoutAlignment.CENTER).build(),
                            UiStyle.none(), new UiNode[0])
            };
        } else {
            spacerNodes = new UiNode[0];
        }
        return UiComponents.panel(retainedId("footer"),
                LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1, geometry.height())
                        .gap(responsiveTokens.shell().bodyGapX()).build(), UiStyle.none(),
                new UiNode[] {
                        UiComponents.panel(retainedId("footer/sidebar-spacer"),
                                LayoutSpec.builder(LayoutDirection.OVERLAY)
                                        .percentSize(sidebarFraction, 1.0).build(), UiStyle.none(),
                                spacerNodes),
                        geometry.stacked()
                                ? retainedStackedFooterContent(visibleStatus, statusStyle, footer, geometry)
                                : retainedSingleRowFooterContent(visibleStatus, statusStyle, footer, geometry)
                });
    }

    /**
     * The status text grows to fill the row, followed by the reset and save slots at their
     * computed widths.
     */
    private UiNode retainedSingleRowFooterContent(String visibleStatus, UiStyle statusStyle,
            SettingsUiResponsiveTokens.Footer footer, FooterGeometry geometry) {
        return UiComponents.panel(retainedId("footer/content-track"),
                LayoutSpec.builder(LayoutDirection.ROW).preferredSize(0, -1).grow(1)
                        .padding(new Insets(footerActionVerticalInset(geometry), 0, footerActionVerticalInset(geometry), 0))
                        .gap(footer.actionGapX()).build(), UiStyle.none(), new UiNode[] {
                        UiComponents.text(retainedId("footer/status"), visibleStatus,
                                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0, footer.actionHeightY()).grow(1).build(),
                                statusStyle),
                        slot(RESET_SLOT_ID, footer.actionHeightY(), geometry.resetWidth()),
                        slot(SAVE_SLOT_ID, footer.actionHeightY(), geometry.saveWidth())
                });
    }

    /**
     * Stacked form with status, reset and save each on its own line.
     */
    private UiNode retainedStackedFooterContent(String visibleStatus, UiStyle statusStyle,
            SettingsUiResponsiveTokens.Footer footer, FooterGeometry geometry) {
        return UiComponents.panel(retainedId("footer/content-track"),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0, -1).grow(1)
                        .gap(footer.actionGapX()).build(), UiStyle.none(), new UiNode[] {
                        UiComponents.text(retainedId("footer/status"), visibleStatus,
                                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1, footer.actionHeightY())
                                        .alignment(LayoutAlignment.STRETCH, LayoutAlignment.CENTER).build(),
                                statusStyle),
                        footerActionSlot(RESET_SLOT_ID, footer.actionHeightY(), geometry.resetWidth()),
                        footerActionSlot(SAVE_SLOT_ID, footer.actionHeightY(), geometry.saveWidth())
                });
    }

    /**
     * Centres the action row vertically: height 30 and action height 20 leave 5 above and below. A
     * taller action gives 0 rather than a negative inset.
     */
    static double footerActionVerticalInset(FooterGeometry geometry) {
        return Math.max(0.0, (Objects.requireNonNull(geometry, "geometry").height() - geometry.actionHeight()) * 0.5);
    }

    private static UiNode footerActionSlot(Identifier id, double height, double width) {
        return UiComponents.panel(id, LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(width, height).alignment(LayoutAlignment.END, LayoutAlignment.CENTER).build(),
                UiStyle.none(), new UiNode[0]);
    }

        /**
         * Runs after each layout pass and moves every native widget into its slot's bounds; a
         * widget whose slot is missing or not visible is hidden. Header and footer widgets may be
         * partly clipped, but content widgets are shown only when they lie fully inside the clip.
         * Responsive widgets then refit their text to the visible area.
         */
        @Override
        protected void afterRetainedLayout(UiFrame frame) {
                placeNative(searchBox, entry(frame, SEARCH_SLOT_ID), true);
        placeNative(closeButton, entry(frame, CLOSE_SLOT_ID), true);
                placeNative(headerReportBugButton, entry(frame, HEADER_REPORT_BUG_SLOT_ID), false);
                placeNative(securityLockButton, entry(frame, LOCK_SLOT_ID), true);
                if (securityLockButton != null) securityLockButton.refresh();
                searchCueSlot = entry(frame, SEARCH_CUE_SLOT_ID);
                // Stored for scroll routing; null unless the rail is a visible scroll view.
                navigationScrollViewport = visibleEntryIntersection(entry(frame, NAVIGATION_SCROLL_ID));
                for (ScrollingWidget positioned : scrollingWidgets) {
                        if (positioned.slotId() != null) {
                                UiLayoutEntry entry = entry(frame, positioned.slotId());
                                placeNative(positioned.widget(), entry, false);
                                if (positioned.widget() instanceof ResponsivePresentation responsive) {
                                        responsive.refreshPresentation(field_22793, responsiveTokens.typography(), visibleEntryIntersection(entry));
                                }
                        }
                }
                placeNative(resetButton, entry(frame, RESET_SLOT_ID), true);
                placeNative(saveButton, entry(frame, SAVE_SLOT_ID), true);
                runtimeModSlot = entry(frame, RUNTIME_MOD_SLOT_ID);
                runtimeMinecraftSlot = entry(frame, RUNTIME_MINECRAFT_SLOT_ID);
        }

    /**
     * Visible part of a layout entry, or null when the entry is absent, not visible, or clipped to
     * nothing.
     */
    private static UiRect visibleEntryIntersection(UiLayoutEntry entry) {
        if (entry == null || entry.viewportState() != ViewportState.VISIBLE) return null;
        UiRect visible = entry.bounds().intersection(entry.clip());
        return visible.width() > 0 && visible.height() > 0 ? visible : null;
    }

    /**
     * Scales normalised coordinates to the screen and clamps the position so the panel stays on
     * screen when it fits. With a width of 1000, x 0.9 and a width fraction of 0.2, the panel is
     * 200 wide and x 900 is clamped to 800.
     */
    static UiRect responsivePanelBounds(int screenWidth, int screenHeight, SettingsUiLayoutStore.Rect normalized) {
        if (screenWidth < 0 || screenHeight < 0) {
            throw new IllegalArgumentException("Settings viewport dimensions must be non-negative");
        }
        double width = screenWidth * normalized.width();
        double height = screenHeight * normalized.height();
        double x = clamp(screenWidth * normalized.x(), 0.0, Math.max(0.0, screenWidth - width));
        double y = clamp(screenHeight * normalized.y(), 0.0, Math.max(0.0, screenHeight - height));
        return new UiRect(x, y, width, height);
    }

    /**
     * Sums the item extents plus one gap between each pair and compares the total with the
     * viewport. Items of 20, 20 and 20 with gap 4 need 68, so a 60 viewport scrolls. Negative or
     * non-finite inputs throw.
     */
    static boolean navigationRequiresScrolling(double viewportExtent, double gap,
            double... desiredItemExtents) {
        if (!Double.isFinite(viewportExtent) || viewportExtent < 0.0) {
            throw new IllegalArgumentException("Navigation viewport extent must be finite and non-negative");
        }
        if (!Double.isFinite(gap) || gap < 0.0) {
            throw new IllegalArgumentException("Navigation gap must be finite and non-negative");
        }
        if (desiredItemExtents == null) throw new IllegalArgumentException("Navigation item extents are required");
        double desired = 0.0;
        for (double extent : desiredItemExtents) {
            if (!Double.isFinite(extent) || extent < 0.0) {
                throw new IllegalArgumentException("Navigation item extents must be finite and non-negative");
            }
            desired += extent;
        }
        desired += gap * Math.max(0, desiredItemExtents.length - 1);
        return desired > viewportExtent;
    }

    /**
     * The text scale is fixed at 0.88 and the line height is raised to at least 12, so an authored
     * 10 becomes 12.
     */
    static RuntimeRailGeometry runtimeRailGeometry(double authoredLineExtentY) {
        if (!Double.isFinite(authoredLineExtentY) || authoredLineExtentY <= 0.0) {
            throw new IllegalArgumentException(
                    "Authored runtime rail line extent must be finite and positive");
        }
        return new RuntimeRailGeometry(RETAINED_RUNTIME_TEXT_SCALE, Math.max(authoredLineExtentY, RETAINED_RUNTIME_LINE_MINIMUM));
    }

    /**
     * Splits a card into copy and control columns. Padding is capped at half the width, the
     * control takes its fraction of the interior, and the gap shrinks when space runs out. For
     * width 300, padding 10, fraction 0.4 and gap 8: interior 280, control 112, copy 160 and
     * control X 178.
     */
    static CardColumnGeometry cardColumnGeometry(double cardWidth, SettingsUiResponsiveTokens.Card card) {
        requireNonNegativeFinite(cardWidth, "card width");
        SettingsUiResponsiveTokens.Card safeCard = Objects.requireNonNull(card, "card");
        double paddingX = Math.min(safeCard.paddingX(), cardWidth * 0.5);
        double interiorWidth = Math.max(0.0, cardWidth - 2.0 * paddingX);
        double controlWidth = interiorWidth * safeCard.controlWidthFraction();
        double columnGap = Math.min(safeCard.columnGapX(), Math.max(0.0, interiorWidth - controlWidth));
        double copyWidth = Math.max(0.0, interiorWidth - controlWidth - columnGap);
        return new CardColumnGeometry(cardWidth, paddingX, interiorWidth, copyWidth, columnGap,
                controlWidth, paddingX, paddingX + copyWidth + columnGap);
    }

    /**
     * Centres the label with equal hairlines on each side. For width 300, label 60 and gap 8, each
     * line is (300 - 60 - 16) / 2 = 112. A label wider than the space is shrunk to fit.
     */
    static DividerGeometry sectionDividerGeometry(double width, double labelWidth,
            SettingsUiResponsiveTokens.Content content) {
        requireNonNegativeFinite(width, "divider width");
        requireNonNegativeFinite(labelWidth, "divider label width");
        SettingsUiResponsiveTokens.Content safeContent = Objects.requireNonNull(content, "content");
        double labelGap = Math.min(safeContent.dividerLabelGapX(), width * 0.5);
        double effectiveLabelWidth = Math.min(labelWidth, Math.max(0.0, width - 2.0 * labelGap));
        double lineWidth = Math.max(0.0, (width - effectiveLabelWidth - 2.0 * labelGap) * 0.5);
        return new DividerGeometry(width, lineWidth, effectiveLabelWidth, labelGap);
    }

    /**
     * Heading, heading gap, every card height and the gaps between cards; an empty group throws.
     */
    static double settingGroupExtent(SettingsUiResponsiveTokens.Content content, double... cardHeights) {
        SettingsUiResponsiveTokens.Content safeContent = Objects.requireNonNull(content, "content");
        if (cardHeights == null || cardHeights.length == 0) {
            throw new IllegalArgumentException("A settings group requires at least one card");
        }
        double extent = safeContent.headingExtentY() + safeContent.headingCardsGapY()
                + safeContent.cardGapY() * (cardHeights.length - 1);
        for (double cardHeight : cardHeights) {
            requireNonNegativeFinite(cardHeight, "card height");
            extent += cardHeight;
        }
        return extent;
    }

    /**
     * Group heights plus the gaps between groups; an empty array gives 0.
     */
    static double settingsContentExtent(SettingsUiResponsiveTokens.Content content,
            double... groupHeights) {
        SettingsUiResponsiveTokens.Content safeContent = Objects.requireNonNull(content, "content");
        if (groupHeights == null) throw new IllegalArgumentException("Settings group heights are required");
        double extent = safeContent.groupGapY() * Math.max(0, groupHeights.length - 1);
        for (double groupHeight : groupHeights) {
            requireNonNegativeFinite(groupHeight, "settings group height");
            extent += groupHeight;
        }
        return extent;
    }

    /**
     * How far content plus bottom padding reaches past the viewport: 500 + 6 in a 400 viewport
     * scrolls by 106. Content that fits gives 0.
     */
    static double contentScrollMaximum(double contentExtent, double bottomPadding, double viewportExtent) {
        requireNonNegativeFinite(contentExtent, "content extent");
        requireNonNegativeFinite(bottomPadding, "content end inset");
        requireNonNegativeFinite(viewportExtent, "content viewport extent");
        return Math.max(0.0, contentExtent + bottomPadding - viewportExtent);
    }

    /**
     * The bottom padding equals the card gap, the same value maximumScrollOffset passes as bottom
     * padding, so the scroll range and the layout agree.
     */
    static LayoutSpec contentScrollLayout(SettingsUiResponsiveTokens.Content content) {
        SettingsUiResponsiveTokens.Content safeContent = Objects.requireNonNull(content, "content");
        return LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1, 0).grow(1)
                .padding(new Insets(0, 0, safeContent.cardGapY(), 0))
                .gap(safeContent.groupGapY()).build();
    }

    /**
     * Accessors exposing the shared styles and the scrim colour to code outside this class.
     */
    static UiStyle settingCardStyle() { return CARD_STYLE; }
    static UiStyle panelStyle() { return PANEL_STYLE; }
    static UiStyle sidebarStyle() { return SIDEBAR_STYLE; }
    static UiStyle headerActionStyle() { return HEADER_ACTION_STYLE; }
    static UiStyle headerTitleStyle() { return HEADER_TITLE_STYLE; }
    static UiStyle railSeparatorStyle() { return RAIL_SEPARATOR_STYLE; }
    static int settingsScrimArgb() { return 0x3009_090B; }
    static UiStyle contentDividerStyle() { return CONTENT_DIVIDER_STYLE; }

        /**
         * Widgets without a slot id are placed by scroll offset instead of by layout.
         */
        static boolean usesLegacyScrollPosition(Identifier slotId) {
                return slotId == null;
        }

        static ControlCopy controlCopy(String key, String full, String concise, String compact) {
                return new ControlCopy(key, full, concise, compact);
        }

        /**
         * Looks up a slider's spec; an unregistered key throws.
         */
        static SliderCopySpec responsiveSliderCopySpec(String key) {
                SliderCopySpec spec = RESPONSIVE_SLIDER_COPY_SPECS.get(Objects.requireNonNull(key, "key"));
                if (spec == null) throw new IllegalArgumentException("Unknown responsive slider: " + key);
                return spec;
        }

    /**
     * Text actually drawn on a control; emergency is true when it had to be truncated.
     */
    record VisualCopy(String text, boolean emergency) {
        VisualCopy {
            text = Objects.requireNonNull(text, "text");
            if (text.isBlank()) {
                throw new IllegalArgumentException("Visible control copy must not be blank");
            }
        }
    }

    /**
     * Slider text with its X and width in control units; construction fails unless its span fits.
     */
    record SliderVisualCopy(
        String text,
        double textX,
        double renderedWidth,
        SettingsUiResponsiveTokens.SliderFreeSpan span,
        boolean emergency
    ) {
        SliderVisualCopy {
            text = Objects.requireNonNull(text, "text");
            if (text.isBlank()) {
                throw new IllegalArgumentException("Visible slider copy must not be blank");
            }
            requireGeometryExtents(textX, renderedWidth);
            span = Objects.requireNonNull(span, "span");
            if (!span.fits()) {
                throw new IllegalArgumentException("Visible slider copy must fit its free span");
            }
        }

        double textRight() {
            return textX + renderedWidth;
        }
    }

    /**
     * Integer scissor box; inverted edges throw.
     */
    record ScissorRect(int left, int top, int right, int bottom) {
        ScissorRect {
            if (right < left || bottom < top) {
                throw new IllegalArgumentException("Retained scissor must not be inverted");
            }
        }
    }

    record RailRowGeometry(
        double hitXOffset,
        double labelXOffset,
        double hitWidth,
        double hitHeight
    ) {
        RailRowGeometry {
            requireGeometryExtents(hitXOffset, labelXOffset, hitWidth, hitHeight);
        }
    }

    /**
     * Registers one copy spec per canonical slider key. Duplicates throw, and the final key set
     * must equal RESPONSIVE_SLIDER_CONTROL_KEYS. Each factory returns full, concise and compact
     * copy for a value, and SettingSlider requires the full text to match what it builds from its
     * own label and formatter.
     */
    private static Map<String, SliderCopySpec> responsiveSliderCopySpecs() {
        final var specs = new LinkedHashMap<String, SliderCopySpec>();
        // Compact blur copy is "Off" at zero and strength/10 otherwise, so 7 gives "7/10".
        addSliderCopySpec(specs, "appearance.background_blur", 0.0, 10.0, 1.0,
            value -> {
                final var full = menuBackgroundBlurLabel(value);
                final var compact = menuBackgroundBlurStrength(value) == 0
                    ? "Off"
                    : menuBackgroundBlurStrength(value) + "/10";
                return controlCopy(
                    "appearance.background_blur",
                    "Background Blur: " + full,
                    "Blur \u00b7 " + full,
                    compact
                );
            });
        // Zoom runs from 1 to 16 blocks in quarter steps, which is 60 intervals.
        addSliderCopySpec(specs, "camera.default_zoom", 1.0, 16.0, 0.25,
            value -> {
                final var formatted = formatNumber(value);
                return controlCopy(
                    "camera.default_zoom",
                    "Zoom: " + formatted + " blocks",
                    "Blocks: " + formatted,
                    formatted + "b"
                );
            });
        addSliderCopySpec(specs, "camera.minimum_pitch", -90.0, 90.0, 1.0,
            value -> angularSliderCopy("camera.minimum_pitch", "Lowest", "Low", value));
        addSliderCopySpec(specs, "camera.maximum_pitch", -90.0, 90.0, 1.0,
            value -> angularSliderCopy("camera.maximum_pitch", "Highest", "High", value));
        addOffsetSliderCopySpec(specs, "camera.offset_x", "Offset X", "X");
        addOffsetSliderCopySpec(specs, "camera.offset_y", "Offset Y", "Y");
        addOffsetSliderCopySpec(specs, "camera.offset_z", "Offset Z", "Z");
        addSliderCopySpec(specs, "animation.fade_duration", 0.0, 5_000.0, 50.0,
            value -> secondsSliderCopy("animation.fade_duration", "Fade", value));
        addSliderCopySpec(specs, "animation.state_buffer", 0.0, 1_000.0, 50.0,
            value -> {
                final var formatted = formatNumber(value);
                return controlCopy(
                    "animation.state_buffer",
                    "Buffer: " + formatted + " ms",
                    "Buffer \u00b7 " + formatted + "ms",
                    formatted + "ms"
                );
            });
        addSliderCopySpec(specs, "animation.fall_delay", 0.0, 10_000.0, 100.0,
            value -> secondsSliderCopy("animation.fall_delay", "Delay", value));
        // The rotate speed slider stores an index, so its copy shows the mapped multiplier.
        addSliderCopySpec(specs, "emotes.rotate_speed", 0.0, 3.0, 1.0,
            value -> {
                final var formatted = emoteRotateSpeedMultiplier(value) + "x";
                return controlCopy(
                    "emotes.rotate_speed",
                    "Rotate Speed: " + formatted,
                    "Speed \u00b7 " + formatted,
                    formatted
                );
            });
        addSliderCopySpec(specs, "emotes.actionbar", 0.0, 61.0, 1.0,
            value -> controlCopy(
                "emotes.actionbar",
                "Actionbar: " + formatActionbarTime(value),
                "Actionbar \u00b7 " + compactActionbarTime(value),
                compactActionbarTime(value)
            ));
        addSliderCopySpec(specs, "compatibility.female_gender_physics", 0.0, 3.0, 0.01,
            value -> {
                final var formatted = formatNumber(value * 100.0) + "%";
                return controlCopy(
                    "compatibility.female_gender_physics",
                    "Physics: " + formatted,
                    "Physics \u00b7 " + formatted,
                    formatted
                );
            });
        addCacheSliderCopySpec(
            specs,
            "compatibility.flashback_cache_warning",
            "Warning",
            "Warn"
        );
        addCacheSliderCopySpec(
            specs,
            "compatibility.flashback_cache_maximum",
            "Maximum",
            "Max"
        );
        // Catches a slider key that has a widget but no copy, or copy but no widget key.
        if (!specs.keySet().equals(RESPONSIVE_SLIDER_CONTROL_KEYS)) {
            throw new IllegalStateException(
                "Responsive slider copy registry must equal the canonical slider keys");
        }
        // Returns an unmodifiable copy of the registry.
        return Map.copyOf(specs);
    }

    /**
     * A second registration for the same key throws instead of replacing the first.
     */
    private static void addSliderCopySpec(
        final Map<String, SliderCopySpec> specs,
        final String key,
        final double minimum,
        final double maximum,
        final double step,
        final DoubleFunction<ControlCopy> factory
    ) {
        final var previous = specs.put(key, new SliderCopySpec(key, minimum, maximum, step, factory));
        if (previous != null) {
            throw new IllegalStateException("Duplicate responsive slider copy spec: " + key);
        }
    }

    /**
     * For X at 1.5 the copy reads "Offset X: 1.5 blocks", "X · 1.5 blocks" and "1.5bX".
     */
    private static void addOffsetSliderCopySpec(
        final Map<String, SliderCopySpec> specs,
        final String key,
        final String fullLabel,
        final String axis
    ) {
        addSliderCopySpec(specs, key, -8.0, 8.0, 0.1,
            value -> {
                final var formatted = formatNumber(value);
                return controlCopy(key,
                    fullLabel + ": " + formatted + " blocks",
                    axis + " \u00b7 " + formatted + " blocks",
                    formatted + "b" + axis);
            });
    }

    /**
     * Cache sliders run from 1 to 1024 MiB in steps of 1.
     */
    private static void addCacheSliderCopySpec(
        final Map<String, SliderCopySpec> specs,
        final String key,
        final String fullLabel,
        final String conciseLabel
    ) {
        addSliderCopySpec(specs, key, 1.0, 1_024.0, 1.0,
            value -> controlCopy(key, fullLabel + ": " + formatCacheSize(value),
                conciseLabel + " \u00b7 " + formatCacheSize(value), compactCacheSize(value)));
    }

    /**
     * The full copy says "deg"; the shorter forms use a degree sign.
     */
    private static ControlCopy angularSliderCopy(
        final String key,
        final String fullLabel,
        final String conciseLabel,
        final double value
    ) {
        final var formatted = formatNumber(value);
        return controlCopy(key, fullLabel + ": " + formatted + " deg",
            conciseLabel + " \u00b7 " + formatted + "\u00b0", formatted + "\u00b0");
    }

    /**
     * Milliseconds shown as seconds: 1500 gives "Fade: 1.5 seconds", "Fade · 1.5s" and "1.5s".
     */
    private static ControlCopy secondsSliderCopy(
        final String key,
        final String label,
        final double milliseconds
    ) {
        final var formatted = formatNumber(milliseconds / 1_000.0);
        return controlCopy(key, label + ": " + formatted + " seconds",
            label + " \u00b7 " + formatted + "s", formatted + "s");
    }

    /**
     * Rounds to whole MiB; exactly 1024 reads "1G".
     */
    private static String compactCacheSize(final double value) {
        final var mebibytes = (int) Math.round(value);
        return mebibytes == 1_024 ? "1G" : mebibytes + "M";
    }

    static ControlCopy toggleControlCopy(
        final String key,
        final String fullLabel,
        final String conciseLabel,
        final boolean enabled
    ) {
        final var state = enabled ? "On" : "Off";
        return controlCopy(key, fullLabel + ": " + state, conciseLabel + " \u00b7 " + state, state);
    }

    static ControlCopy enabledControlCopy(
        final String key,
        final String fullLabel,
        final String conciseLabel,
        final boolean enabled
    ) {
        final var state = enabled ? "Enabled" : "Disabled";
        return controlCopy(key, fullLabel + ": " + state, conciseLabel + " \u00b7 " + state, state);
    }

    /**
     * Derives shorter copy from the full label: for 4 it gives "Bend · High (4x)" and "High 4x".
     */
    static ControlCopy bendSmoothnessControlCopy(final int multiplier) {
        final var full = playerBendSmoothnessLabel(multiplier);
        final var state = full.substring("Bend Smoothness: ".length());
        return controlCopy("emotes.bend_smoothness", full,
            "Bend \u00b7 " + state, state.replace(" (", " ").replace(")", ""));
    }

    /**
     * "Disabled" replaces the multiplier in every form, and the compact form appends the
     * one-letter label.
     */
    static ControlCopy warpingControlCopy(
        final String key,
        final String fullLabel,
        final String conciseLabel,
        final String compactLabel,
        final boolean enabled,
        final int multiplier
    ) {
        final var state = enabled ? multiplier + "x" : "Disabled";
        return controlCopy(key, fullLabel + ": " + state,
            conciseLabel + " \u00b7 " + state, state + " " + compactLabel);
    }

    /**
     * Rounds to whole seconds: 0 is "Disabled", 61 or more is "Always", and anything else reads
     * like "5s".
     */
    static String compactActionbarTime(final double value) {
        final var seconds = (int) Math.round(value);
        if (seconds == 0) {
            return "Disabled";
        }
        if (seconds >= 61) {
            return "Always";
        }
        return seconds + "s";
    }

    /**
     * Tries the full, concise and compact copy in order and takes the first that fits the control
     * width at its text scale. If none fits, the compact copy is truncated with an ellipsis to the
     * available native width and marked as emergency.
     */
    static VisualCopy buttonVisualCopy(
        final ControlCopy copy,
        final double controlWidth,
        final SettingsUiResponsiveTokens.Typography typography,
        final ToIntFunction<String> width
    ) {
        final var checkedCopy = Objects.requireNonNull(copy, "copy");
        final var checkedTypography = Objects.requireNonNull(typography, "typography");
        final var checkedWidth = Objects.requireNonNull(width, "width");
        final var candidates = checkedCopy.candidates();
        final var nativeWidths = candidates.stream().mapToDouble(checkedWidth::applyAsInt).toArray();
        final var selected = SettingsUiResponsiveTokens.firstFittingCandidate(
            controlWidth,
            checkedTypography.controlInsetX(),
            checkedTypography.controlSize(),
            9.0,
            nativeWidths
        );
        if (selected >= 0) {
            return new VisualCopy(candidates.get(selected), false);
        }
        final var available = SettingsUiResponsiveTokens.backendAvailableTextWidth(
            SettingsUiResponsiveTokens.controlTextBudget(
                controlWidth,
                checkedTypography.controlInsetX()
            ),
            checkedTypography.controlSize(),
            9.0
        );
        return new VisualCopy(
            deterministicEndEllipsis(checkedCopy.compact(), available, checkedWidth),
            true
        );
    }

    /**
     * Places slider text in the free span beside the thumb, whose centre depends on the normalised
     * value. Candidates are tried in order, and the first whose scaled width fits wins. Otherwise
     * the compact copy is truncated to the span measured with zero text width, then measured again
     * to get its final span.
     */
    static SliderVisualCopy sliderVisualCopy(
        final ControlCopy copy,
        final double controlWidth,
        final double normalizedValue,
        final SettingsUiResponsiveTokens.Typography typography,
        final ToIntFunction<String> width
    ) {
        final var checkedCopy = Objects.requireNonNull(copy, "copy");
        final var checkedTypography = Objects.requireNonNull(typography, "typography");
        final var checkedWidth = Objects.requireNonNull(width, "width");
        final var scale = SettingsUiResponsiveTokens.backendTextScale(
            checkedTypography.controlSize(),
            9.0
        );
        final var thumbCenter = SettingsUiResponsiveTokens.sliderThumbCenterX(
            controlWidth,
            normalizedValue,
            checkedTypography.sliderThumbSpanX()
        );
        final var candidates = checkedCopy.candidates();
        final var widths = candidates.stream().mapToInt(checkedWidth::applyAsInt).toArray();
        for (final var nativeWidth : widths) {
            if (nativeWidth < 0) {
                throw new IllegalArgumentException(
                    "Responsive slider candidate widths must be non-negative");
            }
        }
        for (var index = 0; index < candidates.size(); index++) {
            final var candidate = candidates.get(index);
            final var renderedWidth = widths[index] * scale;
            final var span = SettingsUiResponsiveTokens.sliderFreeSpan(
                controlWidth,
                thumbCenter,
                checkedTypography.sliderThumbSpanX(),
                checkedTypography.sliderTextGapX(),
                checkedTypography.controlInsetX(),
                renderedWidth
            );
            if (span.fits()) {
                return sliderVisualCopy(
                    candidate,
                    renderedWidth,
                    span,
                    false
                );
            }
        }
        // The fallback span is measured as if the text had no width; its width is converted back
        // to native units by dividing by the scale.
        final var fallbackSpan = SettingsUiResponsiveTokens.sliderFreeSpan(
            controlWidth,
            thumbCenter,
            checkedTypography.sliderThumbSpanX(),
            checkedTypography.sliderTextGapX(),
            checkedTypography.controlInsetX(),
            0.0
        );
        final var availableNativeWidth = Math.max(
            0,
            (int) Math.floor(fallbackSpan.width() / scale)
        );
        final var fitted = deterministicEndEllipsis(
            checkedCopy.compact(),
            availableNativeWidth,
            checkedWidth
        );
        final var renderedWidth = checkedWidth.applyAsInt(fitted) * scale;
        final var fittedSpan = SettingsUiResponsiveTokens.sliderFreeSpan(
            controlWidth,
            thumbCenter,
            checkedTypography.sliderThumbSpanX(),
            checkedTypography.sliderTextGapX(),
            checkedTypography.controlInsetX(),
            renderedWidth
        );
        return sliderVisualCopy(fitted, renderedWidth, fittedSpan, true);
    }

    /**
     * Centres the text in its span; text wider than the span starts at the span's left edge.
     */
    private static SliderVisualCopy sliderVisualCopy(
        final String text,
        final double renderedWidth,
        final SettingsUiResponsiveTokens.SliderFreeSpan span,
        final boolean emergency
    ) {
        return new SliderVisualCopy(
            text,
            span.x() + Math.max(0.0, (span.width() - renderedWidth) * 0.5),
            renderedWidth,
            span,
            emergency
        );
    }

    /**
     * Truncates at the end, one whole code point at a time, keeping the longest prefix that fits
     * together with an ellipsis; trailing spaces are dropped before the ellipsis. With every
     * character 6 wide and 30 available, "Disabled" becomes "Disa…". If even the ellipsis does not
     * fit, only the first code point is returned, and if no prefix fits, the ellipsis alone.
     */
    static String deterministicEndEllipsis(
        final String value,
        final int availableNativeWidth,
        final ToIntFunction<String> width
    ) {
        final var checkedValue = Objects.requireNonNull(value, "value");
        if (checkedValue.isBlank()) {
            throw new IllegalArgumentException("Emergency copy must retain state text");
        }
        if (availableNativeWidth < 0) {
            throw new IllegalArgumentException("Available text width must be non-negative");
        }
        final var checkedWidth = Objects.requireNonNull(width, "width");
        if (checkedWidth.applyAsInt(checkedValue) <= availableNativeWidth) {
            return checkedValue;
        }
        final var ellipsis = "\u2026";
        if (checkedWidth.applyAsInt(ellipsis) > availableNativeWidth) {
            return checkedValue.substring(0, Character.charCount(checkedValue.codePointAt(0)));
        }
        var best = "";
        var end = 0;
        while (end < checkedValue.length()) {
            end += Character.charCount(checkedValue.codePointAt(end));
            final var prefix = checkedValue.substring(0, end).stripTrailing();
            if (checkedWidth.applyAsInt(prefix + ellipsis) > availableNativeWidth) {
                break;
            }
            best = prefix;
        }
        return best.isEmpty() ? ellipsis : best + ellipsis;
    }

    /**
     * Vertical inset that centres text; text taller than the control gives 0.
     */
    static double centeredControlTextInsetY(
        final double controlHeight,
        final double renderedTextHeight
    ) {
        requireNonNegativeFinite(controlHeight, "control height");
        requireNonNegativeFinite(renderedTextHeight, "rendered control text height");
        return Math.max(0.0, (controlHeight - renderedTextHeight) * 0.5);
    }

    /**
     * Rounds outward so partly covered pixels stay inside: a clip from 10.4 to 20.2 becomes 10 to
     * 21.
     */
    static ScissorRect retainedScissor(final UiRect clip) {
        final var checked = Objects.requireNonNull(clip, "clip");
        return new ScissorRect(
            (int) Math.floor(checked.x()),
            (int) Math.floor(checked.y()),
            (int) Math.ceil(checked.right()),
            (int) Math.ceil(checked.bottom())
        );
    }

    static UiStyle railActionLabelStyle(final boolean selected) {
        return selected ? SELECTED_RAIL_LABEL_STYLE : IDLE_RAIL_LABEL_STYLE;
    }

    static UiStyle railActionHoverStyle(final boolean hovered) {
        return railActionSurfaceStyle(false, hovered);
    }

    /**
     * Selected rows always have a fill, a lighter one when hovered; unselected rows have none
     * unless hovered.
     */
    static UiStyle railActionSurfaceStyle(final boolean selected, final boolean hovered) {
        final var background = selected
            ? hovered ? "settings.rail.selected.hover" : "settings.rail.selected"
            : hovered ? "settings.rail.hover-overlay" : null;
        return new UiStyle(
            background,
            null,
            null,
            "metric.radius.small",
            null,
            true,
            1.0
        );
    }

    static Identifier railActionMarkerId(final String path) {
        final var checkedPath = Objects.requireNonNull(path, "path");
        if (checkedPath.isBlank()) {
            throw new IllegalArgumentException("Rail marker path cannot be blank");
        }
        return retainedId("nav/action/" + checkedPath + "/marker");
    }

    /**
     * The marker is 2 wide and 0.625 of the row high, vertically centred at the start edge, so a
     * 24-pixel row gives a 15-pixel marker.
     */
    static LayoutSpec railActionMarkerLayout(final double rowHeight) {
        if (!Double.isFinite(rowHeight) || rowHeight <= 0.0) {
            throw new IllegalArgumentException("Rail marker row height must be positive");
        }
        return LayoutSpec.builder(LayoutDirection.COLUMN)
            .preferredSize(2.0, rowHeight * 0.625)
            .alignment(LayoutAlignment.START, LayoutAlignment.CENTER)
            .build();
    }

    static UiStyle railActionMarkerStyle(final boolean selected) {
        return selected ? SELECTED_RAIL_MARKER_STYLE : IDLE_RAIL_MARKER_STYLE;
    }

    static UiStyle railGroupLabelStyle() {
        return RAIL_GROUP_STYLE;
    }

    /**
     * Fixed layer order: surface, marker, label, then the hit button last.
     */
    static List<UiNode> orderedRailActionLayers(
        final UiNode surface,
        final UiNode marker,
        final UiNode content,
        final UiNode semanticHit
    ) {
        return List.of(surface, marker, content, semanticHit);
    }

    /**
     * Checks the previous frame. The first entry with the surface id decides, and it counts only
     * when visible and when the pointer lies inside its clipped bounds. Without a previous frame
     * nothing is hovered.
     */
    static boolean railActionHovered(
        final UiFrame previousFrame,
        final Identifier hoverSurfaceId,
        final double pointerX,
        final double pointerY
    ) {
        Objects.requireNonNull(hoverSurfaceId, "hoverSurfaceId");
        if (previousFrame == null) {
            return false;
        }
        for (final var candidate : previousFrame.entries()) {
            if (!hoverSurfaceId.equals(candidate.node().id())) {
                continue;
            }
            if (candidate.viewportState() != ViewportState.VISIBLE) {
                return false;
            }
            final var visible = candidate.bounds().intersection(candidate.clip());
            return visible.width() > 0.0
                && visible.height() > 0.0
                && visible.contains(pointerX, pointerY);
        }
        return false;
    }

    static UiStyle railActionHitStyle() {
        return RAIL_ACTION_HIT_STYLE;
    }

    /**
     * Hides the label of the first shown group when it repeats the header title, compared without
     * regard to case.
     */
    static boolean shouldShowNavigationGroupLabel(final int groupIndex, final String label) {
        if (groupIndex < 0) {
            throw new IllegalArgumentException("Navigation group index must be non-negative");
        }
        final var checkedLabel = Objects.requireNonNull(label, "label");
        return groupIndex != 0 || !checkedLabel.equalsIgnoreCase("Sybevex Settings");
    }

    static boolean utilitySeparatorRequired(
        final boolean accountAvailable,
        final boolean reportBugAvailable
    ) {
        return accountAvailable || reportBugAvailable;
    }

    /**
     * The hit area spans the rail less both insets, and the label starts 4 pixels further in.
     */
    static RailRowGeometry railRowGeometry(
        final double railWidth,
        final double railInsetX,
        final double itemHeight
    ) {
        requireNonNegativeFinite(railWidth, "rail width");
        requireNonNegativeFinite(railInsetX, "rail horizontal inset");
        requireNonNegativeFinite(itemHeight, "rail item height");
        final var hitWidth = Math.max(0.0, railWidth - 2.0 * railInsetX);
        return new RailRowGeometry(
            railInsetX,
            railInsetX + 4.0,
            hitWidth,
            itemHeight
        );
    }

    /**
     * Measures the title and label strings with the native font and scales them to the header font
     * sizes before computing the geometry.
     */
    private HeaderGeometry currentHeaderGeometry() {
        final var security = securityLabel();
        return headerGeometry(
            retainedViewport(),
            responsiveTokens,
            retainedRenderedWidth(field_22793.method_1727(FULL_HEADER_TITLE), HEADER_TITLE_FONT_SIZE / 9.0),
            retainedRenderedWidth(field_22793.method_1727(COMPACT_HEADER_TITLE), HEADER_TITLE_FONT_SIZE / 9.0),
            retainedRenderedWidth(field_22793.method_1727(SECURITY_HEADER_LABEL), HEADER_LABEL_FONT_SIZE / 9.0),
            retainedRenderedWidth(field_22793.method_1727(security), HEADER_LABEL_FONT_SIZE / 9.0)
        );
    }

    private FooterGeometry currentFooterGeometry() {
        return footerGeometry(
            retainedViewport(),
            responsiveTokens,
            field_22793.method_1727(RESET_FOOTER_LABEL),
            field_22793.method_1727(SAVE_FOOTER_LABEL)
        );
    }

    /**
     * Status timing used by visibleStatus, statusStyle and renderStatus.
     */
    private static final int STATUS_VISIBLE_MS = 3_000;
    private static final int STATUS_FADE_MS = 600;
    /**
     * Marquee holds at the start and end of each scroll, in milliseconds.
     */
    private static final double MARQUEE_INITIAL_MS = 1_100L;
    private static final double MARQUEE_FINAL_MS = 1_100L;

    /**
     * Base theme token names that settingsRetainedTheme overrides.
     */
    private static final String COLOR_BACKGROUND = "color.background";
    private static final String COLOR_SURFACE = "color.surface";
    private static final String COLOR_SURFACE_RAISED = "color.surface.raised";
    private static final String COLOR_ACCENT = "color.accent";
    private static final String COLOR_TEXT = "color.text";
    private static final String COLOR_TEXT_MUTED = "color.text.muted";
    private static final String COLOR_OUTLINE = "color.outline";
    private static final String COLOR_RAIL_SELECTED_FILL = "settings.rail.selected";
    private static final String TYPOGRAPHY_BODY = "typography.body";
    private static final String TYPOGRAPHY_CONTROL = "typography.label";
    private static final String TYPOGRAPHY_HEADING = "typography.heading";
    private static final String DURATION_FAST = "duration.fast";
    private static final String DURATION_NORMAL = "duration.normal";

    /**
     * Native search text placement; a non-positive height or a text Y above the hit area throws.
     */
    record NativeSearchTextGeometry(int hitY, int hitHeight, int textY, double textCenterY,
            double surfaceCenterY) {
        NativeSearchTextGeometry(int hitY, int hitHeight, int textY, double textCenterY,
                double surfaceCenterY) {
            if (hitY < 0 || hitHeight <= 0 || textY < hitY) {
                throw new IllegalArgumentException("Invalid native search text geometry");
            }
            requireGeometryExtents(textCenterY, surfaceCenterY);
            this.hitY = hitY;
            this.hitHeight = hitHeight;
            this.textY = textY;
            this.textCenterY = textCenterY;
            this.surfaceCenterY = surfaceCenterY;
        }
    }

    /**
     * Native width plus 4, times the render scale: 50 at 11/9 gives 66.
     */
    static double retainedRenderedWidth(double nativeWidth, double renderScale) {
        requireNonNegativeFinite(nativeWidth, "native text width");
        if (!Double.isFinite(renderScale) || renderScale <= 0.0) {
            throw new IllegalArgumentException("Retained render scale must be positive");
        }
        return renderScale * (nativeWidth + 4.0);
    }

    /**
     * Centres the action row in the header row; a negative difference gives 0.
     */
    static double headerActionVerticalInset(SettingsUiResponsiveTokens.Header header) {
        SettingsUiResponsiveTokens.Header checkedHeader = Objects.requireNonNull(header, "header");
        return Math.max(0.0, (checkedHeader.heightY() - checkedHeader.actionHeightY()) * 0.5);
    }

    /**
     * Lays out the search surface: side insets capped at half the width, a cue no larger than the
     * height or the available width, a gap, and the rest for input. Width 200, height 20, inset 6,
     * cue 10 and gap 4 give 188 available and 174 for input.
     */
    static SearchPresentationGeometry searchPresentationGeometry(
            double surfaceWidth, double surfaceHeight, SettingsUiResponsiveTokens.Header header) {
        requireNonNegativeFinite(surfaceWidth, "search surface width");
        requireNonNegativeFinite(surfaceHeight, "search surface height");
        SettingsUiResponsiveTokens.Header checkedHeader = Objects.requireNonNull(header, "header");
        double inset = Math.min(checkedHeader.searchInsetX(), surfaceWidth * 0.5);
        double availableWidth = Math.max(0.0, surfaceWidth - 2.0 * inset);
        double cueSize = Math.min(Math.min(checkedHeader.searchCueSizeY(), surfaceHeight), availableWidth);
        double cueGap = Math.min(checkedHeader.searchCueGapX(), Math.max(0.0, availableWidth - cueSize));
        return new SearchPresentationGeometry(
                surfaceWidth, surfaceHeight, inset, cueSize, cueGap,
                Math.max(0.0, availableWidth - cueSize - cueGap));
    }

    /**
     * Rounds the surface to integer pixels, keeps the hit height at least 1, and centres the font
     * line inside it.
     */
    static NativeSearchTextGeometry nativeSearchTextGeometry(
            double surfaceY, double surfaceHeight, int fontLineHeight) {
        requireNonNegativeFinite(surfaceY, "search surface y");
        requireNonNegativeFinite(surfaceHeight, "search surface height");
        if (fontLineHeight <= 0) {
            throw new IllegalArgumentException("Font line height must be positive");
        }
        int hitY = (int) Math.round(surfaceY);
        int hitHeight = Math.max(1, (int) Math.round(surfaceHeight));
        int textY = centeredNativeTextY(hitY, hitHeight, fontLineHeight);
        return new NativeSearchTextGeometry(
                hitY, hitHeight, textY, textY + fontLineHeight * 0.5, hitY + hitHeight * 0.5);
    }

    static int centeredNativeTextY(int hitY, int hitHeight, int fontLineHeight) {
        if (hitHeight <= 0 || fontLineHeight <= 0) {
            throw new IllegalArgumentException("Search hit height and font line height must be positive");
        }
        return hitY + Math.max(0, (hitHeight - fontLineHeight) / 2);
    }

    /**
     * Uses the full title when it fits the rail and the compact title otherwise; the compact width
     * is validated but not compared.
     */
    static String selectHeaderTitle(double fullTitleWidth, double compactTitleWidth, double railWidth) {
        requireNonNegativeFinite(fullTitleWidth, "full title width");
        requireNonNegativeFinite(compactTitleWidth, "compact title width");
        requireNonNegativeFinite(railWidth, "header rail width");
        return fullTitleWidth <= railWidth ? FULL_HEADER_TITLE : COMPACT_HEADER_TITLE;
    }

    /**
     * Header geometry from the frame and tokens. The rail and content widths split the inner
     * width, and the search field takes the full rail width. The header has two rows, so its
     * height is the header row, the row gap and the action row, for example 24 + 4 + 18 = 46.
     */
    static HeaderGeometry headerGeometry(UiRect frame, SettingsUiResponsiveTokens.Snapshot tokens,
            double fullTitleWidth, double compactTitleWidth, double securityRenderedWidth,
            double lockRenderedWidth) {
        Objects.requireNonNull(frame, "frame");
        SettingsUiResponsiveTokens.Snapshot checkedTokens = Objects.requireNonNull(tokens, "tokens");
        requireNonNegativeFinite(fullTitleWidth, "full title width");
        requireNonNegativeFinite(compactTitleWidth, "compact title width");
        requireNonNegativeFinite(securityRenderedWidth, "security rendered width");
        requireNonNegativeFinite(lockRenderedWidth, "lock rendered width");
        SettingsUiResponsiveTokens.Shell shell = checkedTokens.shell();
        SettingsUiResponsiveTokens.Header header = checkedTokens.header();
        double innerWidth = Math.max(0.0, frame.width() - 2.0 * shell.rootInsetX());
        double railWidth = innerWidth * checkedTokens.rail().fraction();
        double contentWidth = Math.max(0.0, innerWidth - railWidth - shell.bodyGapX());
        double securityWidth = 0.0;
        double lockWidth = header.actionHeightY();
        double searchMinimumWidth = railWidth;
        double searchWidth = railWidth;
        int rows = 2;
        String visibleTitle = selectHeaderTitle(fullTitleWidth, compactTitleWidth, railWidth);
        double visibleTitleWidth = visibleTitle.equals(FULL_HEADER_TITLE)
                ? fullTitleWidth : compactTitleWidth;
        double height = rows == 1
                ? header.heightY()
                : header.heightY() + shell.rowGapY() + header.actionHeightY();
        return new HeaderGeometry(railWidth, contentWidth, visibleTitle, visibleTitleWidth,
                fullTitleWidth, compactTitleWidth, searchWidth, searchMinimumWidth, securityWidth,
                lockWidth, height, rows);
    }

    /**
     * Sizes each footer action at its label width plus insets. It throws when the content track
     * cannot hold either action on its own, and stacks when both plus two gaps do not fit. With
     * content 200, minimums 90 and 80 and gap 6, the 170 fits in 188, so they share a row and the
     * status gets 18. Stacked height is at least three action rows and two gaps.
     */
    static FooterGeometry footerGeometry(UiRect frame, SettingsUiResponsiveTokens.Snapshot tokens,
            double resetNativeWidth, double saveNativeWidth) {
        Objects.requireNonNull(frame, "frame");
        SettingsUiResponsiveTokens.Snapshot checkedTokens = Objects.requireNonNull(tokens, "tokens");
        SettingsUiResponsiveTokens.Shell shell = checkedTokens.shell();
        SettingsUiResponsiveTokens.Footer footer = checkedTokens.footer();
        requireNonNegativeFinite(resetNativeWidth, "Reset native width");
        requireNonNegativeFinite(saveNativeWidth, "Save native width");
        double innerWidth = Math.max(0.0, frame.width() - 2.0 * shell.rootInsetX());
        double railWidth = innerWidth * checkedTokens.rail().fraction();
        double contentWidth = Math.max(0.0, innerWidth - railWidth - shell.bodyGapX());
        double resetMinimum = resetNativeWidth + 2.0 * footer.actionInsetX();
        double saveMinimum = saveNativeWidth + 2.0 * footer.actionInsetX();
        if (contentWidth < Math.max(resetMinimum, saveMinimum)) {
            throw new IllegalArgumentException(
                    "Footer content track cannot contain its intrinsic action widths");
        }
        double availableButtons = Math.max(0.0, contentWidth - 2.0 * footer.actionGapX());
        boolean stacked = resetMinimum + saveMinimum > availableButtons;
        double resetWidth = resetMinimum;
        double saveWidth = saveMinimum;
        double statusWidth = stacked ? contentWidth
                : Math.max(0.0, contentWidth - resetWidth - saveWidth - 2.0 * footer.actionGapX());
        double height = stacked
                ? Math.max(footer.heightY(),
                        3.0 * footer.actionHeightY() + 2.0 * footer.actionGapX())
                : footer.heightY();
        return new FooterGeometry(railWidth, contentWidth, statusWidth, resetWidth, saveWidth,
                resetMinimum, saveMinimum, height, footer.actionHeightY(), footer.actionGapX(),
                stacked);
    }

    /**
     * The body height is the inner height less header, footer and two row gaps; the rail width is
     * its fraction of the inner width.
     */
    static MajorGridGeometry majorGridGeometry(UiRect frame,
            SettingsUiResponsiveTokens.Snapshot tokens, double headerHeight, double footerHeight) {
        Objects.requireNonNull(frame, "frame");
        SettingsUiResponsiveTokens.Snapshot checkedTokens = Objects.requireNonNull(tokens, "tokens");
        requireNonNegativeFinite(headerHeight, "header height");
        requireNonNegativeFinite(footerHeight, "footer height");
        SettingsUiResponsiveTokens.Shell shell = checkedTokens.shell();
        SettingsUiResponsiveTokens.Rail rail = checkedTokens.rail();
        double innerWidth = Math.max(0.0, frame.width() - 2.0 * shell.rootInsetX());
        double innerHeight = Math.max(0.0, frame.height() - 2.0 * shell.rootInsetY());
        double bodyHeight = Math.max(0.0,
                innerHeight - headerHeight - footerHeight - 2.0 * shell.rowGapY());
        double navigationWidth = innerWidth * rail.fraction();
        return new MajorGridGeometry(innerWidth, innerHeight, bodyHeight, navigationWidth,
                Math.max(0.0, innerWidth - shell.bodyGapX() - navigationWidth),
                Math.max(0.0, bodyHeight - 2.0 * rail.insetY()));
    }

    private static void requireNonNegativeFinite(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
    }

    /**
     * Offset that scrolls overflowing text left and back: hold, slide across the overflow, hold,
     * slide back. An overflow of 36 at 18 pixels per second travels in 2000 ms, so a cycle is 1100
     * + 1100 + 4000 = 6200 ms; 2100 ms in, the text is halfway and the offset is -18. Text that
     * fits gives 0.
     */
    static double marqueeOffset(double renderedTextWidth, double availableWidth, long elapsedMillis) {
        double overflow = Math.max(0.0, renderedTextWidth - availableWidth);
        if (overflow <= 0.0) return 0.0;
        long travelMillis = Math.max(1L, (long) Math.ceil(overflow * 1_000.0
                / MARQUEE_PIXELS_PER_SECOND));
        long cycleMillis = (long) (MARQUEE_INITIAL_MS + MARQUEE_FINAL_MS) + travelMillis * 2L;
        long phase = Math.floorMod(elapsedMillis, cycleMillis);
        if (phase < MARQUEE_INITIAL_MS) return 0.0;
        phase -= (long) MARQUEE_INITIAL_MS;
        if (phase < travelMillis) return -overflow * phase / travelMillis;
        phase -= travelMillis;
        if (phase < MARQUEE_FINAL_MS) return -overflow;
        phase -= (long) MARQUEE_FINAL_MS;
        return -overflow + overflow * phase / travelMillis;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Formats the remaining unlock time as minutes and seconds: 125 seconds reads "Unlocked
     * 02:05".
     */
    private String securityLabel() {
        SybevexWardrobeRuntime.SecurityState security = SybevexWardrobeRuntime.securityState();
        if (security.currentlyLocked()) return "Locked";
        if (!security.hasActiveUnlock()) return "Unlocked";
        long remaining = security.remainingSeconds();
        return String.format(Locale.ROOT, "Unlocked %02d:%02d", remaining / 60L, remaining % 60L);
    }

    /**
     * Text for the footer status; a blank status yields a single space. A new message or error
     * flag restarts the fade clock, and once the message has fully faded the status is cleared.
     */
    private String visibleStatus() {
        if (status.isBlank()) return " ";
        if (!status.equals(displayedStatus) || statusError != displayedStatusError) {
            displayedStatus = status;
            displayedStatusError = statusError;
            statusStartedNanos = System.nanoTime();
        }
        long elapsed = Math.max(0L, (System.nanoTime() - statusStartedNanos) / 1_000_000L);
        if (statusOpacity(elapsed, STATUS_VISIBLE_MS, STATUS_FADE_MS) <= 0.0) {
            clearStatus();
            displayedStatus = "";
            return " ";
        }
        return status;
    }

    /**
     * Uses the same clock as visibleStatus; opacity falls from 1 to 0 during the fade, and the
     * colour follows the error flag.
     */
    private UiStyle statusStyle() {
        long elapsed = displayedStatus.isBlank()
                ? 0L : Math.max(0L, (System.nanoTime() - statusStartedNanos) / 1_000_000L);
        double opacity = status.isBlank()
                ? 0.0 : statusOpacity(elapsed, STATUS_VISIBLE_MS, STATUS_FADE_MS);
        return textStyle(statusColorToken(statusError), TYPOGRAPHY_BODY, opacity);
    }

    static String statusColorToken(boolean error) {
        return error ? COLOR_ERROR : COLOR_TEXT_MUTED;
    }

    /**
     * Linear search by node id; null when the frame has no such entry.
     */
    private static UiLayoutEntry entry(UiFrame frame, Identifier id) {
        for (UiLayoutEntry candidate : frame.entries()) {
            if (candidate.node().id().equals(id)) return candidate;
        }
        return null;
    }

    /**
     * Moves a native widget onto a layout entry and sizes it, at least 1 by 1; an absent or
     * non-visible entry hides the widget. Without partial visibility both corners must lie in the
     * clip, and the far corner is tested 0.01 inside so exclusive edges still count.
     */
    private static void placeNative(class_339 widget, UiLayoutEntry entry,
            boolean allowPartialVisibility) {
        if (widget == null) return;
        if (entry == null || entry.viewportState() != ViewportState.VISIBLE) {
            widget.field_22764 = false;
            return;
        }
        UiRect bounds = entry.bounds();
        UiRect clip = entry.clip();
        widget.field_22764 = allowPartialVisibility || clip.contains(bounds.x(), bounds.y())
                && clip.contains(Math.max(bounds.x(), bounds.right() - 0.01),
                        Math.max(bounds.y(), bounds.bottom() - 0.01));
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    /**
     * Only setting text and navigation group labels get search highlighting.
     */
    private UiNode textNode(String path, String value, double height, UiStyle style) {
        return UiComponents.text(retainedId(path),
                !path.startsWith("setting/") && !path.startsWith("nav/group/") ? value : highlightedSearchText(value),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0, height).build(), style);
    }

    private static UiNode slot(Identifier id, double height) {
        return slot(id, height, -1.0);
    }

    private static UiNode slot(Identifier id, double height, double width) {
        return UiComponents.panel(id,
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(width, height).build(),
                UiStyle.none());
    }

    private static UiStyle textStyle(String color, String typography, double opacity) {
        return new UiStyle(null, color, typography, null, null, false, opacity);
    }

    /**
     * Settings theme with fixed colours for every settings token, zero radii for a flat look, and
     * typography sized for this screen, with card text following the responsive typography. Font
     * roles, presence colours, stroke, blur and durations come from the developmentDark base
     * theme.
     */
    static UiTheme settingsRetainedTheme(SettingsUiResponsiveTokens.Typography responsiveTypography) {
        SettingsUiResponsiveTokens.Typography checkedTypography = Objects.requireNonNull(
                responsiveTypography, "responsiveTypography");
        UiTheme base = UiThemes.developmentDark();
        Typography bodyFont = base.typography(TYPOGRAPHY_BODY);
        return UiTheme.builder()
                .color(COLOR_BACKGROUND, new ColorRgba(9, 9, 11, 255))
                .color(COLOR_SURFACE, new ColorRgba(12, 12, 12, 255))
                .color(COLOR_SURFACE_RAISED, new ColorRgba(18, 18, 18, 255))
                .color(COLOR_ACCENT, new ColorRgba(155, 106, 221, 255))
                .color(COLOR_TEXT, new ColorRgba(244, 244, 245, 255))
                .color(COLOR_TEXT_MUTED, new ColorRgba(161, 161, 170, 255))
                .color(COLOR_OUTLINE, new ColorRgba(39, 39, 42, 255))
                .color(COLOR_TEXT_SECONDARY, new ColorRgba(161, 161, 170, 255))
                .color(COLOR_TEXT_TERTIARY, new ColorRgba(113, 113, 122, 255))
                .color(COLOR_ERROR, new ColorRgba(240, 124, 120, 255))
                .color(COLOR_PANEL_OUTLINE, new ColorRgba(48, 48, 48, 255))
                .color(COLOR_HEADER_BAND, new ColorRgba(9, 9, 11, 0))
                .color(COLOR_HEADER_ACTION, new ColorRgba(9, 9, 11, 255))
                .color(COLOR_HEADER_ACTION_OUTLINE, new ColorRgba(39, 39, 42, 255))
                .color(COLOR_SEARCH_SURFACE, new ColorRgba(9, 9, 11, 255))
                .color(COLOR_SEARCH_OUTLINE, new ColorRgba(39, 39, 42, 255))
                .color(COLOR_SEARCH_HOVER, new ColorRgba(39, 39, 42, 255))
                .color(COLOR_SEARCH_FOCUS, new ColorRgba(155, 106, 221, 255))
                .color(COLOR_CARD_SURFACE, new ColorRgba(24, 24, 24, 255))
                .color(COLOR_CARD_OUTLINE, new ColorRgba(40, 40, 40, 255))
                .color(COLOR_DIVIDER, new ColorRgba(39, 39, 42, 255))
                .color(COLOR_RAIL_HOVER_OVERLAY, new ColorRgba(17, 17, 20, 255))
                .color(COLOR_RAIL_SELECTED_FILL, new ColorRgba(36, 36, 36, 255))
                .color(COLOR_RAIL_SELECTED_HOVER, new ColorRgba(48, 48, 48, 255))
                .color(COLOR_RAIL_SELECTED_CONTENT, new ColorRgba(196, 181, 253, 255))
                .color(COLOR_RAIL_SELECTED_MARKER, new ColorRgba(142, 81, 255, 255))
                .color("color.presence.online", base.color("color.presence.online"))
                .color("color.presence.idle", base.color("color.presence.idle"))
                .color("color.presence.dnd", base.color("color.presence.dnd"))
                .color("color.presence.offline", base.color("color.presence.offline"))
                .metric("metric.radius.small", 0.0)
                .metric("metric.radius.medium", 0.0)
                .metric("metric.radius.large", 0.0)
                .metric("metric.shadow.soft", 0.0)
                .metric("metric.stroke.hairline", base.metric("metric.stroke.hairline"))
                .metric("metric.backdrop.blur", base.metric("metric.backdrop.blur"))
                .typography(TYPOGRAPHY_BODY, resizedTypography(base.typography(TYPOGRAPHY_BODY),
                        10.0, 12.0))
                .typography(TYPOGRAPHY_CONTROL, resizedTypography(base.typography(TYPOGRAPHY_CONTROL),
                        10.0, 12.0))
                .typography(TYPOGRAPHY_HEADING, resizedTypography(base.typography(TYPOGRAPHY_HEADING),
                        14.0, 17.0))
                .typography(TYPOGRAPHY_HEADER_TITLE,
                        new Typography(base.typography(TYPOGRAPHY_BODY).fontRole(), 11.0, 400, 13.0, 0.0))
                .typography(TYPOGRAPHY_HEADER_LABEL,
                        new Typography(base.typography(TYPOGRAPHY_BODY).fontRole(), 9.0, 400, 11.0, 0.0))
                .typography(TYPOGRAPHY_RAIL_META,
                        new Typography(bodyFont.fontRole(), 8.0, 400, 10.0, 0.0))
                .typography(TYPOGRAPHY_CARD_TITLE,
                        resizedTypography(bodyFont, checkedTypography.titleSize(), checkedTypography.titleLineHeight()))
                .typography(TYPOGRAPHY_CARD_BODY,
                        resizedTypography(bodyFont, checkedTypography.bodySize(), checkedTypography.bodyLineHeight()))
                .typography(TYPOGRAPHY_CARD_EXTRA,
                        resizedTypography(bodyFont, checkedTypography.extraTextSize(), checkedTypography.extraTextLineHeight()))
                .duration(DURATION_FAST, base.durationMillis(DURATION_FAST))
                .duration(DURATION_NORMAL, base.durationMillis(DURATION_NORMAL))
                .build();
    }

    private static Typography resizedTypography(Typography base, double size, double lineHeight) {
        return new Typography(base.fontRole(), size, base.weight(), lineHeight, base.letterSpacing());
    }

    private static Identifier controlSlotId(String key) {
        // Dots in the key become path separators; for example, "a.b" becomes
        // sybevex:settings/control/a/b.
        return retainedId("control/" + key.replace('.', '/'));
    }

    private static Identifier retainedId(String path) {
        return Identifier.of("sybevex", "settings/" + path);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The vanilla screen background is not drawn.
    }

    @Override
    protected void beforeNativeWidgetExtraction(UiFrame frame, class_332 graphics) {
    }

    /**
     * Records the pointer in canvas coordinates before rendering, so rail hover can be worked out
     * on the next build.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        retainedPointerX = uiXCoordinate(mouseX);
        retainedPointerY = uiYCoordinate(mouseY);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Overlays drawn above the native widgets: the search cue, the version label in the header
     * slot and the runtime rail labels, then any open dropdown popover last so it covers
     * everything else.
     */
    @Override
    protected void afterNativeWidgetExtraction(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderSearchCue(graphics);
        renderRuntimeLabel(graphics, runtimeModLabel, entry(retainedHost().lastFrame(), HEADER_VERSION_SLOT_ID));
        renderRuntimeLabel(graphics, runtimeModLabel, runtimeModSlot);
        renderRuntimeLabel(graphics, runtimeMinecraftLabel, runtimeMinecraftSlot);
        if (expandedChoice != null) {
            expandedChoice.renderPopover(graphics, mouseX, mouseY, viewport().canvasHeight());
        }
    }

    /**
     * Draws a small magnifier centred in the visible area of the cue slot, skipped below 4 pixels.
     * For an extent of 10 the lens box is 8, and the handle gains an extra block at 7 or more.
     */
    private void renderSearchCue(class_332 graphics) {
        if (searchCueSlot == null || searchCueSlot.viewportState() != ViewportState.VISIBLE) {
            return;
        }
        UiRect visible = searchCueSlot.bounds().intersection(searchCueSlot.clip());
        int extent = Math.max(0, (int) Math.floor(Math.min(visible.width(), visible.height())));
        if (extent < 4) {
            return;
        }
        int left = (int) Math.round(visible.x() + (visible.width() - extent) * 0.5D);
        int top = (int) Math.round(visible.y() + (visible.height() - extent) * 0.5D);
        int lens = Math.max(3, extent - 2);
        int color = searchCueColor(searchBox != null && searchBox.method_25370(),
                searchBox != null && searchBox.method_49606());
        // Magnifier outline: four lens edges plus the handle.
        graphics.method_25294(left + 1, top, left + lens - 1, top + 1, color);
        graphics.method_25294(left, top + 1, left + 1, top + lens - 1, color);
        graphics.method_25294(left + lens - 1, top + 1, left + lens, top + lens - 1, color);
        graphics.method_25294(left + 1, top + lens - 1, left + lens - 1, top + lens, color);
        graphics.method_25294(left + lens - 1, top + lens - 1, left + lens + 1, top + lens + 1, color);
        if (extent >= 7) {
            graphics.method_25294(left + lens, top + lens, left + lens + 2, top + lens + 2, color);
        }
    }

    static int searchHintColorArgb() {
        return -6184534;
    }

    static int searchCueColor(boolean focused, boolean hovered) {
        return focused ? -6591779 : (hovered ? -723723 : -6184534);
    }

    /**
     * Draws a runtime label clipped to its slot, with the text scale taken from the slot height.
     * When the option read through method_42453 is zero, long text shrinks to fit; otherwise it
     * scrolls as a marquee. The pose push and the scissor are undone in finally.
     */
    private void renderRuntimeLabel(class_332 graphics, String value, UiLayoutEntry slot) {
        if (slot == null || value.isBlank() || slot.viewportState() != ViewportState.VISIBLE) {
            return;
        }
        UiRect visible = slot.bounds().intersection(slot.clip());
        if (visible.width() <= 0.0D || visible.height() <= 0.0D) {
            return;
        }
        double nativeTextWidth = field_22793.method_1727(value);
        RuntimeRailGeometry geometry = runtimeRailGeometry(slot.bounds().height());
        double scale = geometry.textScale();
        boolean motionEnabled = field_22787.field_1690.method_42453().method_41753() > 0.0D;
        double renderedTextWidth = nativeTextWidth * scale;
        // Without motion the text cannot scroll, so shrink it to fit instead.
        if (!motionEnabled && renderedTextWidth > visible.width() && nativeTextWidth > 0.0D) {
            scale = Math.min(scale, visible.width() / nativeTextWidth);
            renderedTextWidth = nativeTextWidth * scale;
        }
        long elapsedMillis = Math.max(0L, (System.nanoTime() - marqueeStartedNanos) / 1_000_000L);
        double offset = motionEnabled ? marqueeOffset(renderedTextWidth, visible.width(), elapsedMillis) : 0.0D;
        double y = slot.bounds().y() + geometry.centeredTextInsetY(slot.bounds().height(), field_22793.field_2000);
        NativeScissor.enable(graphics, (int) Math.floor(visible.x()), (int) Math.floor(visible.y()),
                (int) Math.ceil(visible.right()), (int) Math.ceil(visible.bottom()));
        graphics.method_51448().method_22903();
        try {
            NativeGui.translate(graphics, (float) (slot.bounds().x() + offset), (float) y);
            NativeGui.scale(graphics, (float) scale);
            graphics.method_51433(field_22793, value, 0, 0, -9342598, false);
        } finally {
            graphics.method_51448().method_22909();
            graphics.method_44380();
        }
    }

    /**
     * Classic navigation drawing from the hitboxes: each group label with a rule under it, then
     * each row with its hover or selection fill, a 2-pixel bar on the selected row, and a fitted
     * label.
     */
    private void renderNavigation(class_332 graphics, int mouseX, int mouseY) {
        for (NavigationHitbox navigation : navigationHitboxes) {
            if (navigation.groupLabel != null) {
                int labelY = navigation.groupLabelY;
                graphics.method_51433(field_22793, fit(navigation.groupLabel, navigationWidth()),
                        navigationLeft(), labelY, -9342598, false);
                graphics.method_25294(navigationLeft(), labelY + 11, navigationLeft() + navigationWidth(),
                        labelY + 12, -14211286);
            }
            PixelRect rect = navigation.rect();
            boolean selected = navigation.section().id().equals(selectedSectionId);
            boolean hovered = rect.contains(mouseX, mouseY);
            if (selected || hovered) {
                graphics.method_25294(rect.x(), rect.y(), rect.right(), rect.bottom(),
                        selected ? (hovered ? -13619152 : -14408668) : -15658732);
            }
            if (selected) {
                graphics.method_25294(rect.x(), rect.y(), rect.x() + 2, rect.bottom(), -3885571);
            }
            graphics.method_51433(field_22793, fit(navigation.section().label(), rect.width() - 10),
                    rect.x() + 6, rect.y() + Math.max(1, (rect.height() - 8) / 2),
                    selected ? -3885571 : -6184534, false);
        }
    }

    /**
     * Shares its enabled flag with accessory warping, so turning morph warping off also turns
     * accessory warping off.
     */
    private void cycleMorphWarping() {
        // Cycles off -> 1 -> ... -> 16 -> off.
        if (!pendingAccessoryWarpedEmotesEnabled) {
            pendingAccessoryWarpedEmotesEnabled = true;
            pendingEmoteMorphWarpingMultiplier = 1;
        } else if (pendingEmoteMorphWarpingMultiplier == 16) {
            pendingAccessoryWarpedEmotesEnabled = false;
        } else {
            pendingEmoteMorphWarpingMultiplier = LocalClientSettingsStore
                    .nextEmoteWarpingMultiplier(pendingEmoteMorphWarpingMultiplier);
        }
    }

    private void renderSidebarFooter(class_332 graphics, int mouseX, int mouseY) {
        if (reportBugRect != null) {
            PixelRect rect = reportBugRect;
            graphics.method_25294(rect.x(), rect.y() - 7, rect.right(), rect.y() - 6, -14211286);
            if (rect.contains(mouseX, mouseY)) {
                graphics.method_25294(rect.x(), rect.y(), rect.right(), rect.bottom(), -14211286);
            }
            graphics.method_51433(field_22793, fit("Report Bug", rect.width() - 24),
                    rect.x() + 6, rect.y() + 5, -6184534, false);
            String arrow = "\u2197";
            graphics.method_51433(field_22793, arrow, rect.right() - field_22793.method_1727(arrow) - 6,
                    rect.y() + 5, -9342598, false);
        }
        if (runtimeModLabel.isBlank()) {
            return;
        }
        int y = sidebarBottom() - 24;
        renderSidebarRuntimeText(graphics, runtimeModLabel, y);
        renderSidebarRuntimeText(graphics, runtimeMinecraftLabel, y + 9);
    }

    /**
     * Fits the text to the navigation width in native units: a 100-pixel width at scale 0.72
     * allows 138 native pixels.
     */
    private void renderSidebarRuntimeText(class_332 graphics, String value, int y) {
        int availableAtNativeScale = Math.max(1, (int) Math.floor(navigationWidth() / SIDEBAR_RUNTIME_TEXT_SCALE));
        graphics.method_51448().method_22903();
        try {
            NativeGui.translate(graphics, navigationLeft(), y);
            NativeGui.scale(graphics, SIDEBAR_RUNTIME_TEXT_SCALE);
            graphics.method_51433(field_22793, fit(value, availableAtNativeScale), 0, 0, TERTIARY_TEXT, false);
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    /**
     * Classic drawing of group dividers and cards at their base Y less the rounded scroll offset,
     * clipped to the content viewport.
     */
    private void renderScrollableOptions(class_332 graphics) {
        int offset = (int) Math.round(scrollOffset);
        NativeScissor.enable(graphics, contentPaneLeft() + 1, contentViewportTop(),
                contentPaneRight() - 1, contentViewportBottom());
        try {
            if (renderedSettingGroups.isEmpty()) {
                graphics.method_51433(field_22793, "No settings match your search.", settingCardLeft(),
                        contentViewportTop() + 12, -6184534, false);
            }
            for (RenderedSettingGroup group : renderedSettingGroups) {
                int groupY = (int) Math.round(group.baseY()) - offset;
                renderSettingGroupDivider(graphics, group.label(), groupY);
                for (RenderedSetting setting : group.settings()) {
                    renderSettingCard(graphics, setting, (int) Math.round(setting.baseY()) - offset);
                }
            }
        } finally {
            graphics.method_44380();
        }
    }

    /**
     * Centred label with a line on each side, kept 7 pixels clear of the text.
     */
    private void renderSettingGroupDivider(class_332 graphics, String label, int y) {
        int left = settingCardLeft();
        int right = left + settingCardWidth();
        int textWidth = field_22793.method_1727(label);
        int center = left + (right - left) / 2;
        int lineY = y + 5;
        graphics.method_25294(left, lineY, center - textWidth / 2 - 7, lineY + 1, -14211286);
        graphics.method_25294(center + textWidth / 2 + 7, lineY, right, lineY + 1, -14211286);
        graphics.method_51433(field_22793, label, center - textWidth / 2, y, -6184534, false);
    }

    private void renderSettingCard(class_332 graphics, RenderedSetting rendered, int y) {
        int left = settingCardLeft();
        int width = settingCardWidth();
        optionCard(graphics, left, y, width, (int) Math.round(rendered.height()));
        if (uiLayout.redesigned() || isAudienceSetting(rendered.setting())) {
            return;
        }
        int controlWidth = Math.max(72, (int) Math.round((width - 16) * uiLayout.metrics().controlWidth()));
        int textWidth = Math.max(40, width - controlWidth - 26);
        graphics.method_51433(field_22793, fit(rendered.setting().title(), textWidth), left + 9, y + 8, -723723, false);
        graphics.method_51433(field_22793, fit(rendered.setting().description(), textWidth), left + 9,
                y + 21, -6184534, false);
        int textY = y + 34;
        for (SettingsUiLayoutStore.Content content : availableContent(rendered.setting())) {
            if (!"text".equals(content.type())) {
                continue;
            }
            graphics.method_51433(field_22793, fit(content.value(), textWidth),
                    left + 9, textY, -6184534, false);
            textY += 11;
        }
    }

    private void optionCard(class_332 graphics, int left, int top, int width, int height) {
        graphics.method_25294(left, top, left + width, top + height, -15198181);
        graphics.method_49601(left, top, width, height, -14211286);
    }

    /**
     * The thumb length is the visible share of the content, at least 18: track 200 and content 400
     * give 100. Its position follows scrollOffset over the maximum, so halfway moves it 50 pixels;
     * with nothing to scroll it fills the track.
     */
    private void renderScrollbar(class_332 graphics) {
        int trackTop = contentViewportTop();
        int trackHeight = Math.max(1, contentViewportBottom() - trackTop);
        int trackX = contentPaneRight() - 7;
        graphics.method_25294(trackX, trackTop, trackX + 3, trackTop + trackHeight, -14211286);
        int maximum = maximumScrollOffset();
        int thumbHeight = maximum == 0
                ? trackHeight
                : Math.max(18, (int) Math.round(trackHeight * ((double) trackHeight / contentHeight())));
        int travel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = maximum == 0
                ? trackTop
                : trackTop + (int) Math.round(travel * (scrollOffset / maximum));
        graphics.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbHeight, -6591779);
    }

    /**
     * Classic status drawing with the same fade timing as visibleStatus.
     */
    private void renderStatus(class_332 graphics) {
        if (status.isBlank()) {
            displayedStatus = "";
            return;
        }
        // Restart the fade timer whenever a new status message appears.
        if (!status.equals(displayedStatus) || statusError != displayedStatusError) {
            displayedStatus = status;
            displayedStatusError = statusError;
            statusStartedNanos = System.nanoTime();
        }
        long elapsedMillis = Math.max(0L, (System.nanoTime() - statusStartedNanos) / 1_000_000L);
        double opacity = statusOpacity(elapsedMillis, STATUS_VISIBLE_MS, STATUS_FADE_MS);
        if (opacity <= 0.0D) {
            clearStatus();
            displayedStatus = "";
            return;
        }
        graphics.method_51433(field_22793, fit(status, contentPaneRight() - contentPaneLeft() - 28),
                contentPaneLeft() + 12, panelTop() + panelHeight() - 13,
                withOpacity(statusError ? -1016712 : -6184534, opacity), false);
    }

    /**
     * Converts to canvas coordinates first. Wheel events over the visible rail scroll view go
     * straight to the retained host, so they move the rail rather than the content.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        mouseX = uiXCoordinate(mouseX);
        mouseY = uiYCoordinate(mouseY);
        if (routesScrollToNavigation(navigationScrollViewport, mouseX, mouseY)) {
            retainedHost().mouseScrolled(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    static boolean routesScrollToNavigation(UiRect navigationViewport, double mouseX, double mouseY) {
        return navigationViewport != null
                && navigationViewport.width() > 0.0D
                && navigationViewport.height() > 0.0D
                && navigationViewport.contains(mouseX, mouseY);
    }

    /**
     * Clamped to 0 when the content fits; negative sizes throw.
     */
    static int scrollMaximum(int contentHeight, int viewportHeight) {
        if (contentHeight < 0 || viewportHeight < 0) {
            throw new IllegalArgumentException("Settings scroll dimensions must be non-negative");
        }
        return Math.max(0, contentHeight - viewportHeight);
    }

    /**
     * Exponential approach that does not depend on frame rate. With smoothing 10 and 0.1 seconds
     * elapsed the blend is about 0.632, so moving from 0 toward 100 reaches about 63.2.
     */
    static double smoothScrollOffset(double current, double target, double smoothingPerSecond, double elapsedSeconds) {
        if (!Double.isFinite(current) || !Double.isFinite(target) || !Double.isFinite(smoothingPerSecond)
                || smoothingPerSecond <= 0.0D || !Double.isFinite(elapsedSeconds) || elapsedSeconds < 0.0D) {
            throw new IllegalArgumentException("Settings scroll interpolation inputs are invalid");
        }
        if (elapsedSeconds == 0.0D || current == target) {
            return current;
        }
        // Frame-rate independent exponential approach toward the target.
        double blend = 1.0D - Math.exp(-smoothingPerSecond * elapsedSeconds);
        return current + (target - current) * blend;
    }

    /**
     * Returns 1 until visibleMillis, then falls linearly to 0 over fadeMillis: with 3000 and 600,
     * 3300 ms gives 0.5. A zero fade drops straight to 0.
     */
    static double statusOpacity(long elapsedMillis, int visibleMillis, int fadeMillis) {
        if (elapsedMillis < 0L || visibleMillis < 0 || fadeMillis < 0) {
            throw new IllegalArgumentException("Status timing must be non-negative");
        }
        if (elapsedMillis <= visibleMillis) {
            return 1.0D;
        }
        if (fadeMillis == 0 || elapsedMillis >= (long) visibleMillis + fadeMillis) {
            return 0.0D;
        }
        return 1.0D - ((double) (elapsedMillis - visibleMillis) / (double) fadeMillis);
    }

    /**
     * Scales only the alpha byte: alpha 255 at 0.5 becomes 128.
     */
    private static int withOpacity(int color, double opacity) {
        double bounded = Math.max(0.0D, Math.min(1.0D, opacity));
        int alpha = (int) Math.round((color >>> 24) * bounded);
        return alpha << 24 | (color & 0x00FF_FFFF);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Closing without saving reverts the live blur preview to the saved value and returns to the
     * parent; the other pending edits are dropped with the screen.
     */
    @Override
    public void method_25419() {
        field_22787.field_1690.method_57702().method_41748(savedMenuBackgroundBlur);
        field_22787.method_1507(parent);
    }

    /**
     * Each tick merges remote preference changes while no save is running, resets the friend
     * permission when connectivity flips, and installs a newer layout while keeping the scroll
     * position inside the new range.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        if (!savingAccountSettings && !initialPreferences.equals(LocalClientSettingsRuntime.menuPreferences())) {
            mergeRemotePreferences(initialPreferences, pendingPreferences,
                    LocalClientSettingsRuntime.menuPreferences());
            // The redesigned layout keeps the typed fields in step with the merged map.
            if (uiLayout.redesigned()) {
                applyRedesignedLegacyValues();
            }
            method_41843();
        }
        // A change in connectivity forces the permission to reload on the next build and closes
        // any dropdown.
        if (friendPermissionConnected != friendPermissionOnline()) {
            friendPermissionLoaded = false;
            expandedPreference = null;
            method_41843();
        }
        SettingsUiLayoutStore.Layout latest = SettingsUiLayoutRuntime.layout();
        if (!latest.equals(uiLayout)) {
            installResponsiveLayout(latest);
            // Keep the scroll position, clamped to the new layout's range.
            int maximum = maximumScrollOffset();
            scrollOffset = Math.max(0.0D, Math.min(scrollOffset, maximum));
            targetScrollOffset = Math.max(0.0D, Math.min(targetScrollOffset, maximum));
            method_41843();
        }
    }

    /**
     * Double-click detection sees the raw event before it is converted to canvas coordinates; an
     * open dropdown's popover then gets the first chance at the click.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        NativeInput.doubleClick(this, event);
        event = canvasEvent(event);
        if (expandedChoice != null) {
            if (expandedChoice.clickPopover(event, viewport().canvasHeight())) {
                return true;
            }
            // A click outside the open choice closes it and is consumed.
            if (!expandedChoice.method_25405(event.x(), event.y())) {
                expandedPreference = null;
                method_41843();
                return true;
            }
        }
        return super.method_25402(event.x(), event.y(), event.button());
    }

    // Takes remote values only for keys the user has not changed locally.
    static void mergeRemotePreferences(Map<String, String> baseline, Map<String, String> pending,
            Map<String, String> remote) {
        // With baseline A=1, pending A=1 and remote A=2, pending becomes 2; with baseline B=3,
        // pending B=5 and remote B=4, pending keeps 5. The baseline then takes every remote value,
        // so later merges compare against it.
        remote.forEach((key, value) -> {
            if (Objects.equals(pending.get(key), baseline.get(key))) {
                pending.put(key, value);
            }
        });
        baseline.putAll(remote);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        event = canvasEvent(event);
        return super.method_25406(event.x(), event.y(), event.button());
    }

    /**
     * Drag deltas are divided by the render scale to turn them into canvas units.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        event = canvasEvent(event);
        dragX /= uiRenderScale();
        dragY /= uiRenderScale();
        return super.method_25403(event.x(), event.y(), event.button(), dragX, dragY);
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        mouseX = uiXCoordinate(mouseX);
        mouseY = uiYCoordinate(mouseY);
        super.method_16014(mouseX, mouseY);
    }

    /**
     * Switching section resets the content scroll to the top and clears the status; selecting the
     * current section again does nothing. The classic availability table is checked in either
     * layout.
     */
    private void showSection(String sectionId) {
        if (!isAvailableSection(sectionId, SybevexBuildProfile.development())) {
            return;
        }
        if (!selectedSectionId.equals(sectionId)) {
            selectedSectionId = sectionId;
            category = Category.fromId(sectionId);
            scrollOffset = 0.0D;
            targetScrollOffset = 0.0D;
            lastScrollFrameNanos = 0L;
            retainedHost().scrollTo(CONTENT_SCROLL_ID, 0.0D, false);
            clearStatus();
            method_41843();
        }
    }

    /**
     * Raising the minimum above the maximum drags the maximum with it; setMaximumPitch mirrors
     * this in the other direction.
     */
    private void setMinimumPitch(double value) {
        pendingMinimumPitch = value;
        if (pendingMinimumPitch > pendingMaximumPitch) {
            pendingMaximumPitch = pendingMinimumPitch;
            if (maximumPitchSlider != null) maximumPitchSlider.setCurrent(pendingMaximumPitch);
        }
    }

    private void setMaximumPitch(double value) {
        pendingMaximumPitch = value;
        if (pendingMaximumPitch < pendingMinimumPitch) {
            pendingMinimumPitch = pendingMaximumPitch;
            if (minimumPitchSlider != null) minimumPitchSlider.setCurrent(pendingMinimumPitch);
        }
    }

    /**
     * Reset only edits pending state, and Save & Done applies it. In the redesigned layout or the
     * rich presence section, every key in the section that has a stored default is reset.
     * Otherwise the category's literal defaults are applied, except for scenes, which are cleared
     * at once.
     */
    private void resetCategory() {
        if (uiLayout.redesigned() || selectedSectionId.equals("rich_presence")) {
            for (SettingsUiLayoutStore.SettingGroup group : uiLayout.section(selectedSectionId).settingGroups()) {
                for (SettingsUiLayoutStore.Setting setting : group.settings()) {
                    for (SettingsUiLayoutStore.Content item : setting.content()) {
                        if (item.value().equals("emotes.broadcast")) {
                            pendingBroadcastMyEmotes = LocalClientSettingsStore.SybevexVisibilitySettings.defaults()
                                    .broadcastMyEmotes();
                        }
                        if (SettingsPreferencesStore.defaults().containsKey(item.value())) {
                            pendingPreferences.put(item.value(),
                                    SettingsPreferencesStore.defaults().get(item.value()));
                        }
                    }
                }
            }
            expandedPreference = null;
            status = "Reset selected; choose Save & Done to apply it.";
            statusError = false;
            method_41843();
            return;
        }
        if (category == null) {
            status = "This custom tab has no bound settings to reset.";
            statusError = false;
            return;
        }
        if (category == Category.CAMERA) {
            loadCamera(LocalClientSettingsStore.CameraSettings.defaults());
        } else if (category == Category.APPEARANCE) {
            previewMenuBackgroundBlur(5.0);
        } else if (category == Category.COMPATIBILITY) {
            pendingIntensity = 1.0;
            pendingEmfOverrideEnabled = false;
            pendingWfgPhysicsFixEnabled = defaultWfgPhysicsFix();
            pendingFlashbackSybevexRenderingEnabled = true;
            pendingFlashbackCacheWarningMiB = 318.0;
            pendingFlashbackCacheMaximumMiB = 512.0;
        } else if (category == Category.PREFERENCES) {
            pendingInvertPreviewX = false;
            pendingInvertPreviewY = false;
            pendingShowOwnNameTagEnabled = true;
            pendingAutoUpdateEnabled = false;
        } else if (category == Category.EMOTES) {
            applyPendingVisibility(LocalClientSettingsStore.SybevexVisibilitySettings.defaults());
            pendingEmotePerspective = defaultEmotePerspective();
            pendingAccessoryWarpedEmotesEnabled = true;
            pendingEmotePlayerWarpingMultiplier = 4;
            pendingEmoteAccessoryWarpingMultiplier = 4;
            pendingEmoteMorphWarpingMultiplier = 4;
            pendingEmoteRotateSpeedMultiplier = 2;
            pendingEmoteActionbarDurationSeconds = 1.0;
        } else if (category == Category.BACKGROUNDS) {
            clearBackgroundScene();
            method_41843();
            return;
        } else if (category == Category.ANIMATION) {
            pendingAnimationFadeMillis = 100.0;
            pendingAnimationStateDelayMillis = 100.0;
            pendingFallDelayMillis = 500.0;
        }
        status = "Reset selected; choose Save & Done to apply it.";
        statusError = false;
        method_41843();
    }

    /**
     * Writes everything and closes: it collects the changed redesigned preference keys, saves menu
     * preferences and settings locally, commits the blur and auto update, then either closes or
     * first syncs to the account. A failure before the sync leaves the screen open with an error
     * status.
     */
    private void saveAndClose() {
        // A second press during a sync is ignored.
        if (savingAccountSettings) return;
        try {
            Map<String, String> changedPreferences = new LinkedHashMap<>();
            // Only redesigned or rich presence keys that differ from the baseline count as
            // changes.
            pendingPreferences.forEach((key, value) -> {
                if ((uiLayout.redesigned()
                        || SettingsMenuCatalog.RICH_PRESENCE_KEYS.contains(key))
                        && !Objects.equals(value, initialPreferences.get(key))) {
                    changedPreferences.put(key, value);
                }
            });
            if (uiLayout.redesigned() || !changedPreferences.isEmpty()) {
                // Starts from the latest runtime map and overlays only the user's changes, so
                // remote edits to untouched keys are kept.
                pendingPreferences.putAll(LocalClientSettingsRuntime.menuPreferences());
                pendingPreferences.putAll(changedPreferences);
                // The typed fields are refreshed from the map before saveSettings reads them.
                if (uiLayout.redesigned()) applyRedesignedLegacyValues();
                LocalClientSettingsRuntime.saveMenuPreferences(pendingPreferences);
            }
            LocalClientSettingsRuntime.saveSettings(
                    pendingIntensity,
                    new LocalClientSettingsStore.CameraSettings(
                            pendingDistance, pendingMinimumPitch, pendingMaximumPitch,
                            pendingOffsetX, pendingOffsetY, pendingOffsetZ),
                    Math.round(pendingAnimationFadeMillis),
                    Math.round(pendingAnimationStateDelayMillis),
                    Math.round(pendingFallDelayMillis),
                    new LocalClientSettingsStore.PlayerPreviewTurnSettings(
                            pendingInvertPreviewX, pendingInvertPreviewY,
                            pendingEmoteRotateSpeedMultiplier),
                    new LocalClientSettingsStore.EmoteActionbarSettings(
                            (int) Math.round(pendingEmoteActionbarDurationSeconds)),
                    pendingVisibilitySnapshot(),
                    pendingEmotePerspective,
                    pendingAccessoryWarpedEmotesEnabled,
                    pendingEmotePlayerWarpingMultiplier,
                    pendingEmoteAccessoryWarpingMultiplier,
                    pendingEmoteMorphWarpingMultiplier,
                    pendingFlashbackSybevexRenderingEnabled,
                    pendingShowOwnNameTagEnabled,
                    (int) Math.round(pendingFlashbackCacheWarningMiB),
                    (int) Math.round(pendingFlashbackCacheMaximumMiB));
            // The blur is persisted to the game options and becomes the new restore point.
            commitMenuBackgroundBlur();
            Consumer<Boolean> updateWriter = autoUpdateWriter;
            if (updateWriter != null) updateWriter.accept(pendingAutoUpdateEnabled);
            // Without the wardrobe runtime there is nothing to sync, so the screen closes now.
            if (!SybevexWardrobeRuntime.available()) {
                finishSaveAndClose();
                return;
            }
            savingAccountSettings = true;
            status = "Syncing settings with your account...";
            statusError = false;
            method_41843();
            // Sync chain: client settings first, then, in the redesigned layout, the changed menu
            // preferences. Completion returns to the client thread; success closes the screen, and
            // failure shows the unwrapped cause and leaves the screen open for another attempt.
            SybevexWardrobeRuntime.updateClientSettings(
                            LocalClientSettingsRuntime.snapshot(), pendingEmfOverrideEnabled,
                            pendingWfgPhysicsFixEnabled)
                    .thenCompose(savedRevision -> uiLayout.redesigned()
                            ? SybevexWardrobeRuntime.updateMenuPreferences(changedPreferences)
                            : CompletableFuture.completedFuture(null))
                    .whenComplete((savedRevision, failure) -> field_22787.execute(() -> {
                        savingAccountSettings = false;
                        if (failure == null) {
                            finishSaveAndClose();
                            return;
                        }
                        Throwable cause = rootCause(failure);
                        String message = cause.getMessage();
                        status = "Could not sync settings: " + (message == null || message.isBlank()
                                ? cause.getClass().getSimpleName() : message);
                        statusError = true;
                        method_41843();
                    }));
        } catch (Exception exception) {
            String message = exception.getMessage();
            status = "Could not save settings: " + (message == null || message.isBlank()
                    ? exception.getClass().getSimpleName() : message);
            statusError = true;
        }
    }

    /**
     * Lets the runtimes reconcile with the saved viewer settings before returning to the parent.
     */
    private void finishSaveAndClose() {
        RecordedPlayerEmoteRuntime.reconcileViewerSettings();
        RemotePlayerCosmeticRuntime.reconcileViewerSettings();
        EmoteWheelController.reconcileViewerSettings(field_22787);
        field_22787.method_1507(parent);
    }

    /**
     * Applies the rounded strength to the game options at once as a preview, without saving it.
     */
    private void previewMenuBackgroundBlur(double value) {
        pendingMenuBackgroundBlur = menuBackgroundBlurStrength(value);
        field_22787.field_1690.method_57702().method_41748(pendingMenuBackgroundBlur);
    }

    private void commitMenuBackgroundBlur() {
        field_22787.field_1690.method_57702().method_41748(pendingMenuBackgroundBlur);
        field_22787.field_1690.method_1640();
        savedMenuBackgroundBlur = pendingMenuBackgroundBlur;
    }

    /**
     * Rounds and clamps to 0..10: 7.6 gives 8, -2 gives 0 and 12 gives 10.
     */
    static int menuBackgroundBlurStrength(double value) {
        return Math.max(0, Math.min(10, (int) Math.round(value)));
    }

    static String menuBackgroundBlurLabel(double value) {
        int strength = menuBackgroundBlurStrength(value);
        return strength == 0 ? "Off" : strength + " / 10";
    }

    /**
     * Refreshes the security state and then acts on it: set up MFA when there is no protection,
     * open the unlock screen when locked, or lock when an unlock is active. Results that arrive
     * after leaving the screen or going offline are ignored.
     */
    private void toggleSecurityLock() {
        if (securityPending || !SybevexOnlineControls.online()) return;
        securityPending = true;
        SybevexWardrobeRuntime.refreshSecurity()
                .whenComplete((state, failure) -> field_22787.execute(() -> {
                    securityPending = false;
                    if (field_22787.field_1755 != this) return;
                    if (failure != null) {
                        status = "Could not check security. Try again.";
                        statusError = true;
                        return;
                    }
                    if (!SybevexOnlineControls.online()) return;
                    switch (securityAction(state)) {
                        case SETUP -> {
                            if (securitySetupAvailable()) openSecuritySetup(this);
                            else {
                                status = "Open your Sybevex account's Security tab to set up MFA.";
                                statusError = true;
                            }
                        }
                        case UNLOCK -> field_22787.method_1507(new SybevexSecurityUnlockScreen(
                                this, "Unlock protected actions",
                                "Enter MFA to allow protected actions for 10 minutes.", () -> {
                                    status = "Protected actions unlocked for 10 minutes.";
                                    statusError = false;
                                }));
                        case LOCK -> lockProtectedActions();
                    }
                }));
    }

    enum SecurityAction { SETUP, UNLOCK, LOCK }

    /**
     * Locked state needs an unlock, an active unlock can be locked, and anything else needs setup.
     */
    static SecurityAction securityAction(SybevexWardrobeRuntime.SecurityState state) {
        Objects.requireNonNull(state, "state");
        if (state.currentlyLocked()) return SecurityAction.UNLOCK;
        return state.hasActiveUnlock() ? SecurityAction.LOCK : SecurityAction.SETUP;
    }

    private void lockProtectedActions() {
        if (!SybevexOnlineControls.online()) return;
        securityPending = true;
        SybevexWardrobeRuntime.lockSecurity().whenComplete((state, failure) -> field_22787.execute(() -> {
            securityPending = false;
            if (field_22787.field_1755 != this) return;
            if (failure != null) {
                status = "Could not lock protected actions. Try again.";
                statusError = true;
            } else {
                status = state.currentlyLocked() ? "Protected actions locked."
                        : "Protection is off. Manage MFA in your account's Security tab.";
                statusError = false;
            }
        }));
    }

    // Unwraps the future wrappers so the real failure reason can be shown.
    private static Throwable rootCause(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) cause = cause.getCause();
        return cause;
    }

    private void loadCamera(LocalClientSettingsStore.CameraSettings camera) {
        pendingDistance = camera.defaultDistanceBlocks();
        pendingMinimumPitch = camera.minimumPitchDegrees();
        pendingMaximumPitch = camera.maximumPitchDegrees();
        pendingOffsetX = camera.targetOffsetXBlocks();
        pendingOffsetY = camera.targetOffsetYBlocks();
        pendingOffsetZ = camera.targetOffsetZBlocks();
    }

    /**
     * Built afresh from the pending audience and broadcast fields on each call, so it matches the
     * current edits.
     */
    private LocalClientSettingsStore.SybevexVisibilitySettings pendingVisibilitySnapshot() {
        LocalClientSettingsStore.SybevexVisibilitySettings snapshot =
                new LocalClientSettingsStore.SybevexVisibilitySettings(
                        pendingEmoteAudience, pendingEmoteAudience,
                        pendingAccessoryAudience, pendingBroadcastMyEmotes);
        return snapshot.withEmoteAudience(pendingEmoteAudience).withAccessoryAudience(pendingAccessoryAudience);
    }

    private void applyPendingVisibility(LocalClientSettingsStore.SybevexVisibilitySettings visibility) {
        LocalClientSettingsStore.SybevexVisibilitySettings checkedVisibility =
                Objects.requireNonNull(visibility, "visibility");
        pendingEmoteAudience = checkedVisibility.emotes();
        pendingAccessoryAudience = checkedVisibility.accessories();
        pendingBroadcastMyEmotes = checkedVisibility.broadcastMyEmotes();
    }

    private void clearStatus() {
        status = "";
        statusError = false;
    }

    /**
     * Opens a native file dialog filtered to .bbmodel files, starting in sybevex/dev under
     * field_1697. The filter strings live on a MemoryStack frame that is popped only after the
     * dialog returns. Cancelling returns null and changes nothing; a chosen file is saved for the
     * current page at once.
     */
    private void chooseBackgroundScene() {
        try {
            String selected;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.bbmodel")).flip();
                selected = TinyFileDialogs.tinyfd_openFileDialog("Choose Sybevex background scene",
                        field_22787.field_1697.toPath().resolve("sybevex").resolve("dev") + File.separator,
                        filters, "Blockbench scene (*.bbmodel)", false);
            }
            if (selected == null) return;
            Path selectedPath = Path.of(selected);
            ImportedEmote imported = LocalBackgroundSceneRuntime.save(backgroundPage, selectedPath);
            status = "Saved " + imported.displayName() + " for " + backgroundPage.key() + ".";
            statusError = false;
        } catch (Exception exception) {
            String message = exception.getMessage();
            status = "Could not change background: " + (message == null
                    ? exception.getClass().getSimpleName() : message);
            statusError = true;
        }
    }

    /**
     * The save dialog suggests a default zip name in the folder from method_1479, and a chosen
     * name without .zip gets the extension.
     */
    private void exportMenuResourcePack() {
        try {
            String selected;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.zip")).flip();
                selected = TinyFileDialogs.tinyfd_saveFileDialog(
                        "Export Sybevex menu resource pack",
                        field_22787.method_1479().resolve("SybevexUITheme.zip").toString(),
                        filters, "Sybevex UI resource pack (*.zip)");
            }
            if (selected == null) return;
            Path exported = SybevexMenuResourcePack.exportBundled(
                    menuResourcePackZipPath(Path.of(selected)));
            status = "Exported " + exported.getFileName() + ".";
            statusError = false;
        } catch (Exception exception) {
            setMenuResourcePackError("Could not export menu resource pack", exception);
        }
    }

    /**
     * Imports a chosen zip into the folder from method_1479 and enables it; any failure becomes an
     * error status.
     */
    private void importMenuResourcePack() {
        try {
            String selected;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.zip")).flip();
                selected = TinyFileDialogs.tinyfd_openFileDialog(
                        "Import Sybevex menu resource pack",
                        field_22787.method_1479() + File.separator,
                        filters, "Sybevex UI resource pack (*.zip)", false);
            }
            if (selected == null) return;
            Path installed = SybevexMenuResourcePack.importInto(Path.of(selected),
                    field_22787.method_1479());
            enableImportedMenuResourcePack();
            status = "Imported and enabled " + installed.getFileName() + ".";
            statusError = false;
        } catch (Exception exception) {
            setMenuResourcePackError("Could not import menu resource pack", exception);
        }
    }

    /**
     * Activates the imported pack under the fixed id file/SybevexUITheme-Dev.zip. The repository
     * must know the id after method_14445; if the id is not already selected, method_49427 must
     * accept it. The options are then updated, and method_1521 runs only when the pack was already
     * selected. Each refusal throws IOException.
     */
    private void enableImportedMenuResourcePack() throws IOException {
        class_3283 repository = field_22787.method_1520();
        repository.method_14445();
        if (!repository.method_29207("file/SybevexUITheme-Dev.zip")) {
            throw new IOException("Minecraft rejected the imported resource pack metadata");
        }
        boolean selected = repository.method_29210().contains("file/SybevexUITheme-Dev.zip");
        if (!selected && !repository.method_49427("file/SybevexUITheme-Dev.zip")) {
            throw new IOException("Minecraft could not enable the imported resource pack");
        }
        field_22787.field_1690.method_49598(repository);
        if (selected) field_22787.method_1521();
    }

    /**
     * Keeps names ending in .zip in any case and appends the extension otherwise: "theme" becomes
     * "theme.zip", while "Theme.ZIP" stays.
     */
    static Path menuResourcePackZipPath(Path selected) {
        String fileName = selected.getFileName().toString();
        return fileName.toLowerCase(Locale.ROOT).endsWith(".zip") ? selected
                : selected.resolveSibling(fileName + ".zip");
    }

    /**
     * Uses the exception message, or the class name when the message is missing or blank.
     */
    private void setMenuResourcePackError(String prefix, Exception exception) {
        String message = exception.getMessage();
        status = prefix + ": " + (message == null || message.isBlank()
                ? exception.getClass().getSimpleName() : message);
        statusError = true;
    }

    /**
     * Clears the current page's scene at once.
     */
    private void clearBackgroundScene() {
        try {
            LocalBackgroundSceneRuntime.clear(backgroundPage);
            status = "Default background restored for " + backgroundPage.key() + ".";
            statusError = false;
        } catch (Exception exception) {
            status = "Could not reset background: " + exception.getMessage();
            statusError = true;
        }
    }

    /**
     * Classic layout rectangles, read from the layout store's named rects and mapped through the
     * viewport.
     */
    private int panelWidth() { return layoutRect("panel").width(); }
    private int panelLeft() { return layoutRect("panel").x(); }
    private int panelTop() { return layoutRect("panel").y(); }
    private int panelHeight() { return layoutRect("panel").height(); }
    private int sidebarLeft() { return layoutRect("sidebar").x(); }
    private int sidebarWidth() { return layoutRect("sidebar").width(); }
    private int sidebarTop() { return layoutRect("sidebar").y(); }
    private int sidebarBottom() { return layoutRect("sidebar").bottom(); }
    /**
     * The bug report row sits one button and one gap above the runtime lines near the sidebar
     * bottom.
     */
    private PixelRect reportBugBounds() {
        int y = sidebarBottom() - 24 - buttonGap() - buttonHeight();
        return new PixelRect(navigationLeft(), y, navigationWidth(), buttonHeight());
    }
    private int contentPaneLeft() { return layoutRect("content").x(); }
    private int contentPaneRight() { return layoutRect("content").right(); }
    private int contentPaneTop() { return layoutRect("content").y(); }
    private int contentPaneBottom() { return layoutRect("content").bottom(); }
    /**
     * The classic content viewport starts a button height plus 15 below the pane top and ends 6
     * above its bottom, and is at least 1 tall.
     */
    private int contentViewportTop() { return contentPaneTop() + buttonHeight() + 15; }
    private int contentViewportBottom() { return Math.max(contentViewportTop() + 1, contentPaneBottom() - 6); }
    private int contentWidgetLeft() { return contentPaneLeft() + 10; }
    private int contentWidgetWidth() {
        int available = Math.max(20, contentPaneRight() - contentPaneLeft() - 24);
        return Math.max(20, (int) Math.round(available * uiLayout.metrics().controlWidth()));
    }
    private int contentWidgetY() { return contentViewportTop() + 6 - (int) Math.round(scrollOffset); }
    private int contentHeight() {
        return (int) Math.ceil(calculatedContentHeight);
    }

    /**
     * Floors the scroll range computed from the content height, the card gap used as bottom
     * padding, and the content track height.
     */
    private int maximumScrollOffset() {
        return (int) Math.floor(contentScrollMaximum(
                calculatedContentHeight,
                responsiveTokens.content().cardGapY(),
                currentContentTrack().height()));
    }

    /**
     * Content track in canvas units: right of the rail and its gap, below the header and a row
     * gap, and as tall as the body.
     */
    private UiRect currentContentTrack() {
        UiRect frame = retainedViewport();
        SettingsUiResponsiveTokens.Shell shell = responsiveTokens.shell();
        HeaderGeometry header = currentHeaderGeometry();
        FooterGeometry footer = currentFooterGeometry();
        MajorGridGeometry grid = majorGridGeometry(frame, responsiveTokens, header.height(), footer.height());
        return new UiRect(
                frame.x() + shell.rootInsetX() + grid.navigationWidth() + shell.bodyGapX(),
                frame.y() + shell.rootInsetY() + header.height() + shell.rowGapY(),
                grid.contentWidth(),
                grid.bodyHeight());
    }

    private int settingCardLeft() {
        return contentPaneLeft() + 9;
    }

    private int settingCardWidth() {
        return Math.max(40, contentPaneRight() - contentPaneLeft() - 22);
    }

    /**
     * Registers a widget and remembers its unscrolled Y (current Y plus offset) along with the
     * current slot id.
     */
    private <T extends class_339> T addContentWidget(T widget) {
        T added = method_37063(widget);
        scrollingWidgets.add(new ScrollingWidget(
                added, added.method_46427() + (int) Math.round(scrollOffset), widgetSlotUnderConstruction));
        return added;
    }

    private int buttonHeight() {
        return uiLayout.metrics().buttonHeightPixels();
    }

    private int buttonGap() {
        return uiLayout.metrics().buttonGapPixels();
    }

    private int cardControlHeight() {
        return Math.max(1, (int) Math.round(responsiveTokens.card().controlHeightY()));
    }

    private int controlRowStep() {
        return buttonHeight() + buttonGap();
    }

    /**
     * Navigation column width as a fraction of the sidebar, at least 20 pixels; navigationLeft
     * centres it.
     */
    private int navigationWidth() {
        return Math.max(20, (int) Math.round(sidebarWidth() * uiLayout.metrics().navigationWidth()));
    }

    private int navigationLeft() {
        return sidebarLeft() + Math.max(0, (sidebarWidth() - navigationWidth()) / 2);
    }

    private int navigationRowStep() {
        return buttonHeight() + buttonGap();
    }

    private PixelRect layoutRect(String id) {
        return layoutRect(viewport(), uiLayout.rect(id));
    }

    /**
     * Converts a normalised rect to canvas edges and keeps the width and height at least 1.
     */
    static PixelRect layoutRect(WardrobeUiScale.Viewport viewport, SettingsUiLayoutStore.Rect rect) {
        int left = viewport.canvasEdgeX(rect.x());
        int top = viewport.canvasEdgeY(rect.y());
        int right = viewport.canvasEdgeX(rect.x() + rect.width());
        int bottom = viewport.canvasEdgeY(rect.y() + rect.height());
        return new PixelRect(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    /**
     * Windows shorter than 720 physical pixels switch to a smaller 480x270 canvas so the
     * settings layout still fits.
     */
    static WardrobeUiScale.Viewport settingsViewport(int physicalWidth, int physicalHeight, int guiScale) {
        WardrobeUiScale.Viewport fitted = WardrobeUiScale.viewport(physicalWidth, physicalHeight, guiScale);
        return physicalHeight < 720 ? fitted.withCanvasSize(480, 270) : fitted;
    }

    private void refreshViewport() {
        viewport = settingsViewport(
                field_22787.method_22683().method_4489(),
                field_22787.method_22683().method_4506(),
                Math.max(1, (int) field_22787.method_22683().method_4495()));
    }

    /**
     * Recomputes on first use after a resize.
     */
    private WardrobeUiScale.Viewport viewport() {
        if (viewport == null) {
            refreshViewport();
        }
        return viewport;
    }

    private float uiRenderScale() {
        return viewport().renderScale();
    }

    /** Converts a Minecraft GUI coordinate into the settings canvas space. */
    private double uiXCoordinate(double minecraftGuiCoordinate) {
        return viewport().canvasXCoordinate(minecraftGuiCoordinate);
    }

    private double uiYCoordinate(double minecraftGuiCoordinate) {
        return viewport().canvasYCoordinate(minecraftGuiCoordinate);
    }

    /**
     * Same button info, with the coordinates converted to the canvas.
     */
    private NativeInput.MouseButtonEvent canvasEvent(NativeInput.MouseButtonEvent event) {
        return new NativeInput.MouseButtonEvent(
                uiXCoordinate(event.x()), uiYCoordinate(event.y()), event.buttonInfo());
    }

    /**
     * The first frame after a reset only records the time. Later frames ease by the elapsed time,
     * capped at 0.1 seconds so a stall does not jump, and snap to the target once within 0.025 of
     * it.
     */
    private void advanceSmoothScroll() {
        long now = System.nanoTime();
        if (lastScrollFrameNanos == 0L) {
            lastScrollFrameNanos = now;
            positionScrollingWidgets();
            return;
        }
        double elapsedSeconds = Math.min(0.1, Math.max(0.0, (now - lastScrollFrameNanos) / 1_000_000_000.0));
        lastScrollFrameNanos = now;
        scrollOffset = smoothScrollOffset(
                scrollOffset,
                targetScrollOffset,
                uiLayout.metrics().scrollSmoothing(),
                elapsedSeconds);
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.025) {
            scrollOffset = targetScrollOffset;
        }
        positionScrollingWidgets();
    }

    /**
     * Only widgets without slots are moved here; each is shown only when it lies fully inside the
     * content viewport.
     */
    private void positionScrollingWidgets() {
        int offset = (int) Math.round(scrollOffset);
        for (ScrollingWidget positioned : scrollingWidgets) {
            if (!usesLegacyScrollPosition(positioned.slotId())) {
                continue;
            }
            class_339 widget = positioned.widget();
            widget.method_46419(positioned.baseY() - offset);
            widget.field_22764 = widget.method_46427() >= contentViewportTop()
                    && widget.method_46427() + widget.method_25364() <= contentViewportBottom();
        }
    }

    /**
     * Returns the text unchanged when it fits; otherwise it cuts the text with method_27523 to
     * leave room for three dots and appends them.
     */
    private String fit(String value, int availableWidth) {
        if (field_22793.method_1727(value) <= availableWidth) {
            return value;
        }
        String suffix = "...";
        int content = Math.max(0, availableWidth - field_22793.method_1727(suffix));
        return field_22793.method_27523(value, content) + suffix;
    }

    /**
     * Rounds away floating-point noise at three decimals and prints without trailing zeros or an
     * exponent: 0.30000000000000004 gives 0.3, 2.0 gives 2, and 0.0001 stays 0.0001.
     */
    private static String formatNumber(double value) {
        double cleanStepValue = Math.rint(value * 1000.0) / 1000.0;
        double displayed = Math.abs(value - cleanStepValue) <= 0.000000001 ? cleanStepValue : value;
        return BigDecimal.valueOf(displayed).stripTrailingZeros().toPlainString();
    }

    private static class_2561 toggleLabel(String label, boolean enabled) {
        return class_2561.method_43470(label + ": " + (enabled ? "On" : "Off"));
    }

    /**
     * Whole seconds with singular and plural, such as "1 second" and "5 seconds"; 0 is "Disabled"
     * and 61 or more is "Always".
     */
    private static String formatActionbarTime(double value) {
        int seconds = (int) Math.round(value);
        if (seconds == 0) return "Disabled";
        if (seconds >= 61) return "Always";
        return seconds + (seconds == 1 ? " second" : " seconds");
    }

    /**
     * Rounds to MiB; exactly 1024 reads "1 GiB".
     */
    private static String formatCacheSize(double value) {
        int mebibytes = (int) Math.round(value);
        return mebibytes == 1024 ? "1 GiB" : mebibytes + " MiB";
    }

    /**
     * Development-only header button that toggles protected actions and draws a padlock glyph.
     */
    private final class SecurityLockButton extends class_4185 {
        private String previousLabel = "";
        private final SybevexMenuTextures.HoverUnderline hoverUnderline =
                new SybevexMenuTextures.HoverUnderline();

        SecurityLockButton() {
            super(0, 0, 20, 20, class_2561.method_43470("Protected actions"),
                    button -> toggleSecurityLock(), field_40754);
        }

        /**
         * Runs after each layout. The label reflects connectivity, a pending check, or the lock
         * state with a hint, and the message and tooltip are replaced only when the label changes.
         */
        void refresh() {
            String label = !SybevexOnlineControls.online()
                    ? "Currently Offline"
                    : securityPending
                    ? "Checking security..."
                    : securityLabel() + (SybevexWardrobeRuntime.securityState().currentlyLocked()
                            ? " \u00b7 Click to unlock"
                            : SybevexWardrobeRuntime.securityState().hasActiveUnlock()
                                    ? " \u00b7 Click to lock"
                                    : " \u00b7 Set up MFA or manage protection");
            field_22763 = !securityPending && SybevexOnlineControls.online();
            if (!label.equals(previousLabel)) {
                previousLabel = label;
                method_25355(class_2561.method_43470(label));
                method_47400(class_7919.method_47407(method_25369()));
            }
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
            SybevexMenuTextures.drawButton(
                    graphics,
                    method_46426(),
                    method_46427(),
                    method_25368(),
                    method_25364(),
                    field_22763,
                    method_49606(),
                    method_25370(),
                    field_22765,
                    hoverUnderline.update(field_22763, method_49606(), System.nanoTime()));

            // Padlock built from filled rectangles: body, inner cut-out, shackle and keyhole. When
            // unlocked, the shackle shifts right and its right leg is shorter.
            boolean locked = SybevexWardrobeRuntime.securityState().currentlyLocked();
            int x = method_46426() + (method_25368() - 9) / 2;
            int y = method_46427() + (method_25364() - 11) / 2;
            int color = !field_22763 ? 0xFF71717A : locked ? 0xFFC4B5FD : 0xFFF4F4F5;
            graphics.method_25294(x, y + 5, x + 9, y + 11, color);
            graphics.method_25294(x + 1, y + 6, x + 8, y + 10, 0xFF16121D);
            int shackle = locked ? x + 2 : x + 5;
            graphics.method_25294(shackle + 1, y, shackle + 4, y + 1, color);
            graphics.method_25294(shackle, y + 1, shackle + 1, y + 5, color);
            graphics.method_25294(shackle + 4, y + 1, shackle + 5, y + (locked ? 5 : 3), color);
            graphics.method_25294(x + 4, y + 7, x + 5, y + 9, color);
        }
    }

    /**
     * Runtime label scale and line height, both required to be positive.
     */
    record RuntimeRailGeometry(double textScale, double lineExtentY) {
        RuntimeRailGeometry {
            if (!Double.isFinite(textScale) || textScale <= 0.0 || !Double.isFinite(lineExtentY)
                    || lineExtentY <= 0.0) {
                throw new IllegalArgumentException("Runtime rail geometry must be finite and positive");
            }
        }

        double renderedTextHeight(double fontLineHeight) {
            requirePositiveFinite(fontLineHeight, "Runtime rail font line height");
            return fontLineHeight * textScale;
        }

        /**
         * Centres the scaled text in the slot: a 12-pixel slot with a 9-pixel font at 0.88 leaves
         * about 2.04 on each side.
         */
        double centeredTextInsetY(double slotExtentY, double fontLineHeight) {
            requirePositiveFinite(slotExtentY, "Runtime rail slot extent");
            return Math.max(0.0, (slotExtentY - renderedTextHeight(fontLineHeight)) * 0.5);
        }

        private static void requirePositiveFinite(double value, String label) {
            if (!Double.isFinite(value) || value <= 0.0) {
                throw new IllegalArgumentException(label + " must be finite and positive");
            }
        }
    }

    /** Footer action paint is flat, with a one-pixel outline and no rounded corners. */
    static FooterActionPaint footerActionPaint(boolean primary, boolean active, boolean highlighted) {
        // Inactive, primary and secondary buttons each have their own fill, with a lighter variant
        // when highlighted.
        int fill = !active
                ? 0xFF09090B
                : primary
                ? highlighted ? 0xFF9465C9 : 0xFF8054B7
                : highlighted ? 0xFF27272A : 0xFF18181B;
        int outline = !active ? 0xFF27272A : highlighted ? 0xFFCAA3FF : 0xFF85858F;
        int text = active ? 0xFFF4F4F5 : 0xFF71717A;
        return new FooterActionPaint(fill, outline, text, 1, 0);
    }

    record FooterActionPaint(int fillArgb, int outlineArgb, int textArgb, int outlineWidth, int cornerRadius) {
        FooterActionPaint {
            if (outlineWidth != 1 || cornerRadius != 0) {
                throw new IllegalArgumentException("Footer actions require a flat one-pixel outline");
            }
        }
    }

    static boolean isValueControlKey(String controlKey) {
        return VALUE_BUTTON_CONTROL_KEYS.contains(Objects.requireNonNull(controlKey, "controlKey"));
    }

    /**
     * Value controls get their own fills and an accent outline so they read as state rather than
     * actions; inactive controls share one muted paint.
     */
    static ControlButtonPaint responsiveControlPaint(
            String controlKey, boolean active, boolean highlighted) {
        boolean valueControl = isValueControlKey(controlKey);
        int fill = !active
                ? 0xFF09090B
                : valueControl
                ? highlighted ? 0xFF343434 : 0xFF242424
                : highlighted ? 0xFF27272A : 0xFF18181B;
        int outline = !active ? 0xFF27272A : valueControl ? 0xFF9B6ADD : 0xFF27272A;
        return new ControlButtonPaint(fill, outline, active ? 0xFFF4F4F5 : 0xFF71717A, 1);
    }

    record ControlButtonPaint(int fillArgb, int outlineArgb, int textArgb, int outlineWidth) {
        ControlButtonPaint {
            if (outlineWidth != 1) {
                throw new IllegalArgumentException("Responsive controls require a one-pixel outline");
            }
        }
    }

    record FooterLabelGeometry(
            int centerX,
            int textY,
            double labelCenterX,
            double labelCenterY,
            double actionCenterX,
            double actionCenterY) {

        FooterLabelGeometry {
            if (centerX < 0 || textY < 0) {
                throw new IllegalArgumentException("Footer label origin cannot be negative");
            }
            requireGeometryExtents(labelCenterX, labelCenterY, actionCenterX, actionCenterY);
        }
    }

    static FooterLabelGeometry footerLabelGeometry(
            int actionWidth,
            int actionHeight,
            int nativeTextWidth,
            int nativeLineHeight) {
        if (actionWidth <= 0 || actionHeight <= 0 || nativeTextWidth < 0 || nativeLineHeight <= 0) {
            throw new IllegalArgumentException(
                    "Footer label geometry requires positive action and font extents");
        }
        if (nativeTextWidth > actionWidth) {
            throw new IllegalArgumentException("Footer label must fit its action width");
        }

        int centerX = actionWidth / 2;
        int textY = Math.max(0, (actionHeight - nativeLineHeight) / 2);
        return new FooterLabelGeometry(
                centerX,
                textY,
                centerX,
                textY + nativeLineHeight * 0.5,
                actionWidth * 0.5,
                actionHeight * 0.5);
    }

    /**
     * Footer button painted flat from footerActionPaint, where primary selects the save colours;
     * the label is centred using a 9-pixel line.
     */
    static final class FooterActionButton extends class_4185 {
        private final class_327 font;
        private final boolean primary;

        FooterActionButton(
                int x, int y, int width, int height, class_327 font,
                class_2561 message, boolean primary,
                class_4185.class_4241 onPress) {
            super(x, y, width, height, Objects.requireNonNull(message, "message"), Objects.requireNonNull(onPress, "onPress"), field_40754);
            this.font = Objects.requireNonNull(font, "font");
            this.primary = primary;
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
            FooterActionPaint paint = footerActionPaint(
                    primary, field_22763, field_22763 && method_25367());
            int outline = SybevexMenuButton.applyOpacity(paint.outlineArgb(), field_22765);
            int fill = SybevexMenuButton.applyOpacity(paint.fillArgb(), field_22765);
            SybevexSettingsButtonSkin.button(
                    graphics, method_46426(), method_46427(), method_25368(), method_25364(),
                    fill, outline);
            FooterLabelGeometry label = footerLabelGeometry(
                    method_25368(),
                    method_25364(),
                    font.method_27525(method_25369()),
                    9);
            graphics.method_27534(
                    font, method_25369(), method_46426() + label.centerX(),
                    method_46427() + label.textY(), SybevexMenuButton.applyOpacity(
                            paint.textArgb(), field_22765));
        }

        boolean primary() {
            return primary;
        }
    }

    /** Settings button whose visible text is fitted to its measured width. */
    static final class ResponsiveControlButton extends class_4185 implements ResponsivePresentation {
        private final ControlCopy copy;
        private final class_2561 semanticMessage;
        private class_327 presentationFont;
        private UiRect retainedClip;

        ResponsiveControlButton(
            final int x, final int y, final int width, final int height,
            final ControlCopy copy, final class_4241 onPress
        ) {
            // The initial message is the compact copy; refreshPresentation later swaps in the text
            // that fits.
            super(
                x, y, width, height, class_2561.method_43470(
                    Objects.requireNonNull(copy, "copy").compact()
                ),
                Objects.requireNonNull(onPress, "onPress"), field_40754
            );
            this.copy = copy;
            // The full copy is kept for tooltip and narration, whatever text is drawn.
            this.semanticMessage = class_2561.method_43470(copy.full());
            method_47400(class_7919.method_47407(semanticMessage));
        }

        @Override
        protected void method_48579(
            final class_332 graphics, final int mouseX, final int mouseY, final float tickDelta
        ) {
            final ControlButtonPaint paint = responsiveControlPaint(
                copy.key(), field_22763, field_22763 && method_25367()
            );
            // Clipping applies only once layout has supplied a visible area.
            final ScissorRect scissor = retainedClip == null ? null : retainedScissor(retainedClip);
            if (scissor != null) {
                NativeScissor.enable(
                    graphics, scissor.left(), scissor.top(), scissor.right(), scissor.bottom()
                );
            }
            try {
                final int outline = SybevexMenuButton.applyOpacity(paint.outlineArgb(), field_22765);
                final int fill = SybevexMenuButton.applyOpacity(paint.fillArgb(), field_22765);
                SybevexSettingsButtonSkin.button(
                    graphics, method_46426(), method_46427(), method_25368(), method_25364(), fill,
                    outline
                );
                // Before the first presentation refresh, the default message drawing is used.
                if (presentationFont == null) {
                    method_48589(
                        graphics, class_310.method_1551().field_1772,
                        SybevexMenuButton.applyOpacity(paint.textArgb(), field_22765)
                    );
                } else {
                    graphics.method_27534(
                        presentationFont, method_25369(), method_46426() + method_25368() / 2,
                        method_46427() + Math.max(0, (method_25364() - presentationFont.field_2000) / 2),
                        SybevexMenuButton.applyOpacity(paint.textArgb(), field_22765)
                    );
                }
            } finally {
                if (scissor != null) {
                    graphics.method_44380();
                }
            }
        }

        @Override
        protected class_5250 method_25360() {
            return method_32602(semanticMessage);
        }

        @Override
        public void refreshPresentation(
            final class_327 font,
            final SettingsUiResponsiveTokens.Typography typography,
            final UiRect retainedClip
        ) {
            presentationFont = Objects.requireNonNull(font, "font");
            refreshPresentation(
                typography, retainedClip, presentationFont::method_1727
            );
        }

        /**
         * Stores the clip and replaces the drawn message with the best-fitting copy.
         */
        void refreshPresentation(
            final SettingsUiResponsiveTokens.Typography typography,
            final UiRect retainedClip,
            final ToIntFunction<String> width
        ) {
            this.retainedClip = retainedClip;
            final VisualCopy visual = buttonVisualCopy(
                copy, method_25368(), typography, width
            );
            method_25355(class_2561.method_43470(visual.text()));
        }

        String controlKey() {
            return copy.key();
        }

        String semanticText() {
            return semanticMessage.getString();
        }

        String visualText() {
            return method_25369().getString();
        }

        UiRect retainedClip() {
            return retainedClip;
        }
    }

    /** Full, concise and compact text for one standard control. */
    record ControlCopy(
        String key, String full, String concise, String compact
    ) {

        ControlCopy {
            key = Objects.requireNonNull(key, "key");
            full = requireControlText(full, "full");
            concise = requireControlText(concise, "concise");
            compact = requireControlText(compact, "compact");
            if (!RESPONSIVE_BUTTON_CONTROL_KEYS.contains(key)
                && !RESPONSIVE_SLIDER_CONTROL_KEYS.contains(key)) {
                throw new IllegalArgumentException(
                    "Responsive control key is not a standard control: " + key
                );
            }
        }

        /**
         * Full, concise and compact in that order, with duplicates removed.
         */
        List<String> candidates() {
            final List<String> values = new ArrayList<>(3);
            for (String value : List.of(full, concise, compact)) {
                if (!values.contains(value)) {
                    values.add(value);
                }
            }
            return List.copyOf(values);
        }

        private static String requireControlText(
            final String value, final String role
        ) {
            final String checked = Objects.requireNonNull(value, role);
            if (checked.isBlank()) {
                throw new IllegalArgumentException(
                    role + " control copy must not be blank"
                );
            }
            return checked;
        }
    }

    /** Value range and copy factory for one responsive slider, snapped to its steps. */
    record SliderCopySpec(
        String key, double minimum, double maximum, double step,
        DoubleFunction<ControlCopy> factory
    ) {

        SliderCopySpec {
            key = Objects.requireNonNull(key, "key");
            factory = Objects.requireNonNull(factory, "factory");
            if (!Double.isFinite(minimum) || !Double.isFinite(maximum)
                || !Double.isFinite(step)
                || step <= 0.0D || maximum < minimum) {
                throw new IllegalArgumentException(
                    "Responsive slider ranges must be finite, ordered, and positive-step"
                );
            }
            // The range must divide into whole steps: 0 to 10 by 1 gives 10 intervals, while 0 to
            // 1 by 0.3 gives 3.33 and throws.
            final double intervals = (maximum - minimum) / step;
            final long roundedIntervals = Math.round(intervals);
            // The exact interval count supports at most Integer.MAX_VALUE snapped values.
            if (roundedIntervals > Integer.MAX_VALUE - 1L
                || Math.abs(intervals - roundedIntervals) > 1.0E-7D) {
                throw new IllegalArgumentException(
                    "Responsive slider range must contain a finite snapped value set"
                );
            }
        }

        /**
         * Accepts values within 1e-7 of the range and requires the factory to keep the spec's key.
         */
        ControlCopy copy(final double value) {
            if (!Double.isFinite(value)
                || value < minimum - 1.0E-7D
                || value > maximum + 1.0E-7D) {
                throw new IllegalArgumentException(
                    "Responsive slider value is outside its production range: " + key
                );
            }
            final ControlCopy copy = Objects.requireNonNull(
                factory.apply(value), "slider copy"
            );
            if (!copy.key().equals(key)) {
                throw new IllegalStateException(
                    "Responsive slider copy factory changed its canonical key"
                );
            }
            return copy;
        }

        int snappedValueCount() {
            final long count = Math.round((maximum - minimum) / step) + 1L;
            return Math.toIntExact(count);
        }

        /**
         * The last index returns maximum exactly instead of adding up steps: for 1 to 16 by 0.25,
         * index 60 is 16.
         */
        double snappedValue(final int index) {
            final int count = snappedValueCount();
            if (index < 0 || index >= count) {
                throw new IndexOutOfBoundsException(index);
            }
            return index == count - 1 ? maximum : minimum + index * step;
        }

        /**
         * Fraction of the range; a zero-width range gives 0.
         */
        double normalizedValue(final double value) {
            if (!Double.isFinite(value) || value < minimum || value > maximum) {
                throw new IllegalArgumentException(
                    "Responsive slider value is outside its normalized range"
                );
            }
            return maximum == minimum ? 0.0D : (value - minimum) / (maximum - minimum);
        }
    }

    private static void requireGeometryExtents(final double... values) {
        for (double value : values) {
            if (!Double.isFinite(value) || value < 0.0D) {
                throw new IllegalArgumentException(
                    "Settings geometry extents must be finite and non-negative"
                );
            }
        }
    }

    /**
     * Classic category for a section id; fromId returns null for any other id.
     */
    private enum Category {
        CAMERA("Camera", "CAMERA", "Adjust zoom, viewing angles, and preview offsets."),
        APPEARANCE("Appearance", "APPEARANCE", "Adjust the surfaces and background treatment used by Sybevex screens."),
        ANIMATION("Animation", "ANIMATION TIMING", "Blend clips, filter brief state glitches, and choose when Falling starts."),
        EMOTES("Emotes", "SYBEVEX & EMOTES", "Choose what you see, what you broadcast, and how emotes play."),
        BACKGROUNDS("Scenes", "ANIMATED PAGE BACKGROUNDS", "Choose a validated .bbmodel scene for each supported page."),
        COMPATIBILITY("Compatibility", "COMPATIBILITY", "Tune optional integrations without changing the other mod's normal behavior."),
        PREFERENCES("Preferences", "PREFERENCES", "Manage wardrobe controls and account-backed content preferences.");

        private final String navigationLabel;
        private final String heading;
        private final String description;

        Category(final String navigationLabel, final String heading, final String description) {
            this.navigationLabel = navigationLabel;
            this.heading = heading;
            this.description = description;
        }

        String navigationLabel() { return navigationLabel; }
        String heading() { return heading; }
        String description() { return description; }

        static Category fromId(final String id) {
            return switch (id) {
                case "camera" -> CAMERA;
                case "appearance" -> APPEARANCE;
                case "animation" -> ANIMATION;
                case "emotes" -> EMOTES;
                case "backgrounds" -> BACKGROUNDS;
                case "compatibility" -> COMPATIBILITY;
                case "preferences" -> PREFERENCES;
                default -> null;
            };
        }
    }

    /** Slider that snaps and clamps its value before passing it to its consumer. */
    private final class SettingSlider extends class_357 implements ResponsivePresentation {
        private final String controlKey;
        private final String label;
        private final double minimum;
        private final double maximum;
        private final double step;
        private final DoubleConsumer consumer;
        private final DoubleFunction<String> formatter;
        private final DoubleFunction<ControlCopy> copyFactory;
        private double current;
        private class_2561 semanticMessage;
        private ControlCopy responsiveCopy;
        private SliderVisualCopy visualCopy;
        private UiRect retainedClip;
        private boolean valueOnly;

        private SettingSlider(
            int x, int y, int width, String label, double initial, double minimum, double maximum,
            double step, DoubleConsumer consumer, DoubleFunction<String> formatter
        ) {
            this(
                x, y, width, null, label, initial, minimum, maximum, step, consumer,
                formatter, null
            );
        }

        private SettingSlider(
            int x, int y, int width, String controlKey, String label, double initial, double minimum,
            double maximum, double step, DoubleConsumer consumer, DoubleFunction<String> formatter,
            DoubleFunction<ControlCopy> copyFactory
        ) {
            // The height follows the card control token of the enclosing screen, and the initial
            // position is normalised from the initial value.
            super(x, y, width, cardControlHeight(), class_2561.method_43473(),
                normalize(initial, minimum, maximum));
            // Responsive metadata is either absent or one canonical, self-describing pair.
            if ((controlKey == null) != (copyFactory == null)) {
                throw new IllegalArgumentException(
                    "Responsive slider key and copy factory must be paired"
                );
            }
            if (controlKey != null
                && !RESPONSIVE_SLIDER_CONTROL_KEYS.contains(controlKey)) {
                throw new IllegalArgumentException(
                    "Responsive slider key is not canonical: " + controlKey
                );
            }
            this.controlKey = controlKey;
            this.label = label;
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
            this.consumer = consumer;
            this.formatter = formatter;
            this.copyFactory = copyFactory;
            this.current = initial;
            method_25346();
        }

        /**
         * Updates the value and label without calling the consumer, so a paired adjustment does
         * not feed back into changePreference.
         */
        private void setDisplayedValue(double next) {
            current = next;
            field_22753 = normalize(next, minimum, maximum);
            method_25346();
        }

        private void showValueOnly() {
            valueOnly = true;
            method_25346();
        }

        /**
         * Rebuilds the label. Plain sliders show label and formatted value, or only the value when
         * valueOnly is set. Responsive sliders blank the drawn message, keep the full text for
         * tooltip and narration, and refit the drawn copy when a clip is known.
         */
        @Override
        protected void method_25346() {
            if (label == null || formatter == null) {
                return;
            }
            final String full = label + ": " + formatter.apply(current);
            if (copyFactory == null) {
                if (valueOnly) {
                    // Narration still announces the complete setting while only the value is shown.
                    semanticMessage = class_2561.method_43470(full);
                }
                method_25355(class_2561.method_43470(
                    valueOnly ? formatter.apply(current) : full));
                return;
            }
            final ControlCopy nextCopy = Objects.requireNonNull(
                copyFactory.apply(current), "responsive slider copy");
            // The factory must reproduce the label-and-formatter text exactly, for example "Zoom:
            // 2 blocks", so tooltip and fitted copy agree.
            if (!nextCopy.key().equals(controlKey)
                || !nextCopy.full().equals(full)) {
                throw new IllegalStateException(
                    "Responsive slider copy must preserve its canonical key and full value"
                );
            }
            responsiveCopy = nextCopy;
            // Keep tooltip and narration on the full value while the drawn label is fitted separately.
            semanticMessage = class_2561.method_43470(full);
            method_47400(class_7919.method_47407(semanticMessage));
            method_25355(class_2561.method_43473());
            if (retainedClip != null) {
                refreshPresentation(
                    SybevexSettingsScreen.this.field_22793,
                    SybevexSettingsScreen.this.responsiveTokens.typography(),
                    retainedClip
                );
            }
        }

        /**
         * When full text exists, narration reads it through the gui.narrate.slider translation.
         */
        @Override
        protected class_5250 method_25360() {
            return semanticMessage == null
                ? super.method_25360()
                : class_2561.method_43469("gui.narrate.slider", semanticMessage);
        }

        /**
         * Draws the fitted copy over the base slider, scaled to the control font size, vertically
         * centred and clipped.
         */
        @Override
        public void method_48579(
            final class_332 graphics, final int mouseX, final int mouseY, final float tickDelta
        ) {
            super.method_48579(graphics, mouseX, mouseY, tickDelta);
            if (visualCopy == null || retainedClip == null) {
                return;
            }
            final ScissorRect scissor = retainedScissor(retainedClip);
            NativeScissor.enable(
                graphics, scissor.left(), scissor.top(), scissor.right(), scissor.bottom()
            );
            try {
                final SettingsUiResponsiveTokens.Typography typography =
                    SybevexSettingsScreen.this.responsiveTokens.typography();
                final double scale = SettingsUiResponsiveTokens.backendTextScale(
                    typography.controlSize(),
                    SybevexSettingsScreen.this.field_22793.field_2000
                );
                final double textY = method_46427() + centeredControlTextInsetY(
                    method_25364(),
                    SybevexSettingsScreen.this.field_22793.field_2000 * scale
                );
                final int color = SybevexMenuButton.applyOpacity(
                    field_22763 ? 0xFFF4F4F5 : 0xFFA1A1AA, field_22765);
                graphics.method_51448().method_22903();
                try {
                    NativeGui.translate(graphics,
                        (float) (method_46426() + visualCopy.textX()), (float) textY);
                    NativeGui.scale(graphics, (float) scale);
                    graphics.method_51433(
                        SybevexSettingsScreen.this.field_22793,
                        visualCopy.text(), 0, 0, color, false
                    );
                } finally {
                    graphics.method_51448().method_22909();
                }
            } finally {
                graphics.method_44380();
            }
        }

        @Override
        public void refreshPresentation(
            final class_327 font,
            final SettingsUiResponsiveTokens.Typography typography,
            final UiRect retainedClip
        ) {
            this.retainedClip = retainedClip;
            visualCopy = responsiveCopy == null || retainedClip == null ? null
                : sliderVisualCopy(
                    responsiveCopy, method_25368(), field_22753, typography,
                    Objects.requireNonNull(font, "font")::method_1727
                );
        }

        /**
         * Maps the normalised position back to a value, rounds it to a multiple of step and clamps
         * it. With 0 to 10 by 1, position 0.37 gives 3.7 and then 4, which goes to the consumer
         * before the status clears.
         */
        @Override
        protected void method_25344() {
            double raw = minimum + field_22753 * (maximum - minimum);
            double snapped = Math.round(raw / step) * step;
            setCurrent(Math.max(minimum, Math.min(maximum, snapped)));
            consumer.accept(current);
            clearStatus();
        }

        /**
         * Clamps, updates the normalised position and relabels; the consumer is not called.
         */
        private void setCurrent(double updated) {
            current = Math.max(minimum, Math.min(maximum, updated));
            field_22753 = normalize(current, minimum, maximum);
            method_25346();
        }

        private static double normalize(double value, double minimum, double maximum) {
            return (value - minimum) / (maximum - minimum);
        }

        String responsiveControlKey() { return controlKey; }

        String semanticText() {
            return semanticMessage == null ? method_25369().getString()
                : semanticMessage.getString();
        }

        SliderVisualCopy visualCopy() { return visualCopy; }

        UiRect retainedClip() { return retainedClip; }
    }
}
