package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.SettingsMenuCatalog;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.EmfMixinPlugin;
import dev.sybevex.editor.minecraft.compat.FemaleGenderMixinPlugin;
import dev.sybevex.editor.minecraft.compat.FlashbackMixinPlugin;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.ui.api.Typography;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.engine.UiLayoutEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class SybevexSettingsScreen extends FabricRetainedUiScreen {
    /**
     * Shared id for the content scroll area, so the search listener can reset it to the top.
     */
    static final Identifier CONTENT_SCROLL_ID = retainedId("content-scroll");
    static final Identifier NAVIGATION_SCROLL_ID = retainedId("navigation-scroll");

    private static final Set<String> PRODUCTION_HIDDEN_SECTION_IDS = Set.of(
            "camera", "animation", "backgrounds");

    /**
     * These hooks are set from outside the screen and read from the render thread, hence volatile.
     * Readers copy a hook into a local before the null check so it cannot change in between.
     */
    private static volatile Runnable accountAction;
    private static volatile Runnable securitySetupAction;
    private static volatile Function<class_437, class_437> reportBugScreenFactory;
    private static volatile BooleanSupplier autoUpdateReader;
    private static volatile Consumer<Boolean> autoUpdateWriter;

    private Category category = Category.CAMERA;
    private String selectedSectionId = "general";
    /**
     * Edits are kept in insertion order until saved. isAvailable reads the pending value here, so
     * a dependent setting shows or hides as soon as its toggle changes.
     */
    private final Map<String, String> pendingPreferences = new LinkedHashMap<>(initialPreferences);
    private String expandedPreference;
    private SybevexSettingsChoice expandedChoice;

    private String searchText = "";
    private boolean friendPermissionPending;
    private boolean friendPermissionLoaded;
    private boolean friendPermissionConnected;
    private SettingSlider minimumPitchSlider;
    private SettingSlider maximumPitchSlider;
    private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
    /**
     * Placeholder tokens for a 960x540 canvas, used until installResponsiveLayout measures the
     * real viewport.
     */
    private SettingsUiResponsiveTokens.Snapshot responsiveTokens = SettingsUiResponsiveTokens.resolve(
            960, 540, uiLayout);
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
    private WardrobeUiScale.Viewport viewport;
    private SecurityLockButton securityLockButton;
    private SybevexMenuButton closeButton;
    private SybevexMenuButton headerReportBugButton;
    private UiLayoutEntry searchCueSlot;
    private UiRect navigationScrollViewport;



    public static void configureSecuritySetupAction(Runnable action) {
        securitySetupAction = Objects.requireNonNull(action, "action");
    }

    public static boolean securitySetupAvailable() {
        return securitySetupAction != null;
    }

    /**
     * Does nothing when offline or when no setup action has been configured.
     */
    public static void openSecuritySetup(class_437 parent) {
        if (!SybevexOnlineControls.online()) return;
        Runnable action = securitySetupAction;
        if (action != null) class_310.method_1551().method_1507(new SybevexMfaSetupScreen(parent, action));
    }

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
     * Runs only when an action is configured and the client is online. Otherwise the call is
     * ignored.
     */
    static void openAccountWebsite() {
        Runnable action = accountAction;
        if (action != null && SybevexOnlineControls.online()) action.run();
    }

    /**
     * Rebuilds every widget for the current size and layout. The order matters. The viewport must
     * be refreshed before tokens are resolved from it, and content must be laid out before the
     * scroll offsets are clamped against its height.
     */
    @Override
    protected void method_25426() {
        refreshViewport();
        // Focus has to be read before the rebuild so the reused search box can take focus again.
        boolean refocusSearch = searchBox != null && searchBox.method_25370();
        installResponsiveLayout(SettingsUiLayoutRuntime.layout());
        ensureSelectedSection();
        // Per-build references are dropped here so nothing from the previous layout stays
        // reachable once the widgets are recreated.
        minimumPitchSlider = null;
        maximumPitchSlider = null;
        scrollingWidgets.clear();
        expandedChoice = null;
        renderedSettingGroups.clear();
        sybevexLogoRect = null;
        reportBugRect = null;
        searchCueSlot = null;
        navigationScrollViewport = null;
        addSearchBox(refocusSearch);
        // The lock button exists only in development builds.
        securityLockButton = SybevexBuildProfile.development()
                ? method_37063(new SecurityLockButton()) : null;
        closeButton = method_37063(new SybevexMenuButton(0, 0, 20, 20, class_2561.method_43470("Close"),
                SybevexMenuTextures.icon("close"), "×", b -> method_25419(), "Close without saving")
                .textureSkin().animatedUnderline());
        // Shown only when a report-bug factory is configured. The factory receives this screen as
        // its parent.
        headerReportBugButton = reportBugAvailable() ? method_37063(new SybevexMenuButton(0, 0, 20, 20,
                class_2561.method_43470("Report Bug!"), null, "Report Bug!", b -> field_22787.method_1507(
                reportBugScreenFactory.apply(this)), "Report Bug!").textureSkin().animatedUnderline()
                .labelOffsetY(1)) : null;
        addHierarchyWidgets();
        addFooterButtons();
        int maximumScroll = maximumScrollOffset();
        // Both offsets are clamped to [0, max], because a resize or new search can shrink the
        // content. For example, with a max of 120 an offset of 300 becomes 120.
        scrollOffset = Math.max(0.0, Math.min(scrollOffset, maximumScroll));
        targetScrollOffset = Math.max(0.0, Math.min(targetScrollOffset, maximumScroll));
        positionScrollingWidgets();
        friendPermissionConnected = friendPermissionOnline();
        if (friendPermissionConnected) {
            // The refresh is best effort. A failed future is swallowed so it does not surface as
            // an unhandled exception.
            SybevexWardrobeRuntime.refreshSecurity().exceptionally(ignored -> null);
            // Requests the friend permission at most once, and never while a request is already in
            // flight.
            if (!friendPermissionLoaded && !friendPermissionPending) updateFriendPermission(null);
        }
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        // The cached viewport is cleared before the superclass resize re-runs init. That way the
        // layout is measured at the new width and height.
        viewport = null;
        super.method_25410(minecraft, width, height);
    }

    /**
     * Tokens and theme are always replaced. The return value only reports whether the layout
     * itself differs. The last argument scales against a 960-wide reference, so a 1920 canvas
     * gives 0.5.
     */
    private boolean installResponsiveLayout(SettingsUiLayoutStore.Layout nextLayout) {
        SettingsUiLayoutStore.Layout checkedLayout = Objects.requireNonNull(nextLayout, "nextLayout");
        SettingsUiResponsiveTokens.Snapshot nextTokens = SettingsUiResponsiveTokens.resolve(
                viewport().canvasWidth(), viewport().canvasHeight(), checkedLayout,
                960.0 / viewport().canvasWidth());
        UiTheme nextTheme = settingsRetainedTheme(nextTokens.typography());
        boolean changed = !checkedLayout.equals(uiLayout);
        uiLayout = checkedLayout;
        responsiveTokens = nextTokens;
        settingsTheme = nextTheme;
        return changed;
    }

    /**
     * If the stored section is missing or hidden, the first available section is used. If no
     * section is available, this throws. An active search moves to the first matching section, but
     * only when the current one does not match.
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
        category = Category.fromId(selectedSectionId);
    }

    /**
     * Each group reserves a 14 px label row, and groups are separated by 7 px. The label is
     * attached to the group's first visible section, so a group with no visible sections draws no
     * label.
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
     * An existing box is reused across rebuilds so its text and cursor survive. It is only
     * re-registered as a child.
     */
    private void addSearchBox(boolean focused) {
        if (searchBox != null) {
            method_37063(searchBox);
            if (focused) method_25395(searchBox);
            return;
        }
        HeaderGeometry geometry = currentHeaderGeometry();
        searchBox = new VerticallyCenteredEditBox(field_22793, 0, 0, Math.max(1,
                (int) Math.round(geometry.searchWidth())),
                Math.max(1, (int) Math.round(responsiveTokens.header().actionHeightY())),
                class_2561.method_43470("Search Sybevex settings"));
        searchBox.method_1880(64);
        searchBox.method_1858(false);
        searchBox.method_1868(0xfff4f4f5);
        searchBox.method_1860(0xffa1a1aa);
        ((NativeEditBoxStyle) searchBox).sybevex$setTextShadow(false);
        // The alpha bits are masked off, leaving the 24-bit RGB colour, so 0xffa1a1aa becomes
        // 0xa1a1aa.
        searchBox.method_47404(class_2561.method_43470("Search settings")
                .method_54663(searchHintColorArgb() & 0x00ffffff));
        searchBox.method_1852(searchText);
        searchBox.method_1863(value -> {
            // The responder also fires when the value is set to the same text. Ignoring that case
            // keeps the scroll position from resetting on every rebuild.
            if (value.equals(searchText)) return;
            // Focus is captured before method_41843 rebuilds the widgets, then restored
            // afterwards.
            boolean restoreFocus = searchBox.method_25370();
            searchText = value;
            expandedPreference = null;
            // A new query changes the results, so both scroll areas jump to the top without
            // animating. The frame timestamp is zeroed along with the offsets.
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
     * Lays cards out top to bottom. A gap is added only between groups that are shown. Each group
     * gets a heading plus the heading-to-card gap, and cards are separated by cardGapY. A section
     * whose label matches the query shows all of its available settings.
     */
    private void addHierarchyWidgets() {
        SettingsUiLayoutStore.TabSection section = uiLayout.section(selectedSectionId);
        SettingsUiResponsiveTokens.Content contentTokens = responsiveTokens.content();
        double y = currentContentTrack().y();
        // Normalised once here. matchesSearch expects an already stripped, lower-cased query.
        String query = searchText.strip().toLowerCase(Locale.ROOT);
        boolean firstGroup = true;
        for (SettingsUiLayoutStore.SettingGroup group : section.settingGroups()) {
            List<SettingsUiLayoutStore.Setting> visible = group.settings().stream()
                    .filter(this::isAvailable)
                    .filter(setting -> section.label().toLowerCase(Locale.ROOT).contains(query)
                            || matchesSearch(group, setting, query)).toList();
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
        calculatedContentHeight = settingsContentExtent(contentTokens, renderedSettingGroups.stream()
                .mapToDouble(group -> settingGroupExtent(contentTokens,
                        group.settings().stream().mapToDouble(RenderedSetting::height).toArray()))
                .toArray());
    }

    /**
     * Redesigned layouts filter by control-key prefix. The flashback cache setting appears only
     * while flashback rendering is pending as "On". Legacy layouts use the id-based rules below.
     */
    private boolean isAvailable(SettingsUiLayoutStore.Setting setting) {
        if (uiLayout.redesigned()) {
            if (setting.content().stream().anyMatch(content -> content.value().startsWith("development.")
                    || content.value().startsWith("scenes.")) && !SybevexBuildProfile.development())
                return false;
            if (setting.content().stream().anyMatch(content -> content.value().startsWith("compatibility.flashback_cache")))
                return "On".equals(pendingPreferences.get("compatibility.flashback_sybevex_rendering"));
            return true;
        }
        return isAvailableSetting(setting.id(), FemaleGenderMixinPlugin.isInstalled(),
                EmfMixinPlugin.isInstalled(), FlashbackMixinPlugin.isInstalled(), autoUpdateAvailable(),
                SybevexBuildProfile.development());
    }

    private boolean isAvailableSection(SettingsUiLayoutStore.TabSection section) {
        if (uiLayout.redesigned()) return SybevexBuildProfile.development()
                || (!section.id().equals("asset_testing") && !section.id().equals("scenes"));
        return isAvailableSection(section.id(), SybevexBuildProfile.development());
    }

    /**
     * Development builds show every section.
     */
    static boolean isAvailableSection(String sectionId, boolean developmentBuild) {
        return developmentBuild || !PRODUCTION_HIDDEN_SECTION_IDS.contains(sectionId);
    }

    private List<SettingsUiLayoutStore.Content> availableContent(SettingsUiLayoutStore.Setting setting) {
        if (uiLayout.redesigned()) return setting.content();
        boolean developmentBuild = SybevexBuildProfile.development();
        return setting.content().stream()
                .filter(content -> isAvailableControl(content.value(), developmentBuild)).toList();
    }

    static boolean isAvailableControl(String controlKey, boolean developmentBuild) {
        return developmentBuild || !PRODUCTION_HIDDEN_CONTROL_KEYS.contains(controlKey);
    }

    static boolean isAvailableSetting(String settingId, boolean femaleGenderInstalled) {
        return isAvailableSetting(settingId, femaleGenderInstalled, autoUpdateAvailable());
    }

    static boolean isAvailableSetting(String settingId, boolean femaleGenderInstalled, boolean updaterAvailable) {
        return isAvailableSetting(settingId, femaleGenderInstalled, updaterAvailable,
                SybevexBuildProfile.development());
    }

    static boolean isAvailableSetting(
            String settingId, boolean femaleGenderInstalled, boolean updaterAvailable, boolean developmentBuild) {
        // The shorter overloads treat EMF and Flashback as installed.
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
        // Hiding a setting in production takes precedence over every compatibility case below.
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

    private boolean matchesSearch(
            SettingsUiLayoutStore.SettingGroup group, SettingsUiLayoutStore.Setting setting, String query) {
        // An empty query matches everything.
        if (query.isBlank()) return true;
        if (group.label().toLowerCase(Locale.ROOT).contains(query)
                || setting.title().toLowerCase(Locale.ROOT).contains(query)
                || setting.description().toLowerCase(Locale.ROOT).contains(query)) return true;
        // Matches both the raw control key and its catalog label. Keys missing from the catalog
        // match by key only.
        return availableContent(setting).stream().anyMatch(content -> {
            SettingsMenuCatalog.Control control = SettingsMenuCatalog.controls().get(content.value());
            return content.value().toLowerCase(Locale.ROOT).contains(query)
                    || control != null && control.label().toLowerCase(Locale.ROOT).contains(query);
        });
    }

    private boolean matchesSectionSearch(SettingsUiLayoutStore.TabSection section) {
        String query = searchText.strip().toLowerCase(Locale.ROOT);
        return query.isEmpty() || section.label().toLowerCase(Locale.ROOT).contains(query)
                || section.settingGroups().stream().anyMatch(group -> group.settings().stream()
                        .filter(this::isAvailable).anyMatch(setting -> matchesSearch(group, setting, query)));
    }

    /**
     * The query is quoted, so regex characters match literally. Matching ignores Unicode case and
     * does not overlap. With no query, the text is returned unchanged.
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


    private double redesignedControlHeight(String key) {
        return responsiveTokens.card().controlHeightY();
    }

    /**
     * The interior leaves 12 px of padding, with a 10 px gap between the copy and the controls. A
     * single Off/On control is 44 wide. Otherwise the control column is capped at 140 and at 44%
     * of the interior, or 55% when there are several controls. For example, an interior of 300
     * with one non-toggle control gives min(140, 132) = 132, and the copy gets 300 - 132 - 10 =
     * 158.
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
        double titleHeight = wrappedCopyHeight(setting.title(), copyWidth,
                typography.titleSize(), typography.titleLineHeight());
        double descriptionHeight = setting.description().isBlank() ? 0.0 : wrappedCopyHeight(
                setting.description(), copyWidth, typography.bodySize(),
                typography.bodyLineHeight());
        // Controls stack with a 3 px gap, so two 20 px controls take 43.
        double controlsHeight = controls.stream()
                .mapToDouble(item -> redesignedControlHeight(item.value())).sum()
                + Math.max(0, controls.size() - 1) * 3;
        return new CompactSettingGeometry(copyWidth, controlWidth, titleHeight,
                descriptionHeight, controlsHeight);
    }

    private record RenderedSetting(
            SettingsUiLayoutStore.Setting setting, double baseY, double height) {}

    private record RenderedSettingGroup(
            String id, String label, double baseY, List<RenderedSetting> settings) {
        /**
         * The list is copied so that later changes to the list passed in cannot alter a group that
         * is already rendered.
         */
        private RenderedSettingGroup { settings = List.copyOf(settings); }
    }

    /**
     * groupLabel and groupLabelY are set only on the first hitbox of each group. On the others,
     * groupLabel stays null.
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

        private SettingsUiLayoutStore.TabSection section() { return section; }
        private PixelRect rect() { return rect; }
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        /**
         * The rectangle is half-open: right and bottom edges are excluded, so adjacent rectangles
         * never both contain a point.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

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
            // Headers lay out in exactly one or two rows.
            if (rows != 1 && rows != 2) throw new IllegalArgumentException(
                    "Header rows must be one or two");
        }
    }

    /**
     * Draws the text vertically centred while keeping the widget's real position for hit testing.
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
            if (renderY == hitY) {
                super.method_48579(graphics, mouseX, mouseY, partialTick);
                return;
            }
            // Y is moved only for the draw call. The finally block restores it even if rendering
            // throws, so clicks still land on the original bounds.
            method_46419(renderY);
            try {
                super.method_48579(graphics, mouseX, mouseY, partialTick);
            } finally {
                method_46419(hitY);
            }
        }

    }
}
