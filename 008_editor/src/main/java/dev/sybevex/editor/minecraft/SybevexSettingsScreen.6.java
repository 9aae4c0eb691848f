package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.ScrollAxis;
import dev.sybevex.ui.api.ScrollSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class SybevexSettingsScreen extends FabricRetainedUiScreen {
    private static final Identifier SEARCH_SLOT_ID = retainedId("search-slot");
    private static final Identifier SEARCH_CUE_SLOT_ID = retainedId("search-cue-slot");
    static final Identifier CONTENT_SCROLL_ID = retainedId("content-scroll");
    static final Identifier NAVIGATION_SCROLL_ID = retainedId("navigation-scroll");
    private static final Identifier RUNTIME_MOD_SLOT_ID = retainedId("runtime/mod-slot");
    private static final Identifier RUNTIME_MINECRAFT_SLOT_ID = retainedId("runtime/minecraft-slot");
    private static final UiStyle SIDEBAR_STYLE = new UiStyle("color.surface.raised", "color.text", "typography.body",
            "metric.radius.medium", null, true, 1.0d)
            .withShape(null, "settings.panel.outline", "metric.stroke.hairline");
    private static final UiStyle CARD_STYLE = new UiStyle("settings.card.surface", "color.text", "typography.body",
            null, null, true, 1.0d)
            .withShape(null, "settings.card.outline", "metric.stroke.hairline");
    private static final UiStyle CONTENT_DIVIDER_STYLE = new UiStyle("settings.divider", null, null, null, true, 1.0d);
    private static final UiStyle RAIL_ACTION_HIT_STYLE = new UiStyle(null, "color.text", "settings.header.label",
            null, null, true, 0.0d);
    private static final UiStyle RAIL_GROUP_STYLE = textStyle("settings.rail.selected.content", "settings.rail.meta",
            1.0d);
    private static final UiStyle RAIL_SEPARATOR_STYLE = new UiStyle("settings.divider", null, null, null, true, 1.0d);
    private static final UiStyle MUTED_STYLE = textStyle("color.text.muted", "typography.body", 1.0d);
    static final UiStyle CARD_TITLE_TEXT_STYLE = textStyle("color.text", "settings.card.title", 1.0d);
    static final UiStyle CARD_BODY_TEXT_STYLE = textStyle("color.text.muted", "settings.card.body", 1.0d);

    /**
     * These are static and shared by every instance. A blank mod label hides the runtime rows in
     * the classic rail.
     */
    private static volatile String runtimeModLabel = "";
    private static volatile String runtimeMinecraftLabel = "";
    private static volatile Runnable accountAction;
    private static volatile Function<class_437, class_437> reportBugScreenFactory;
    /**
     * Sections compare against this id, so the section with id "general" starts out marked as
     * selected.
     */
    private String selectedSectionId = "general";
    private static Consumer<String> websiteLinkAction;
    private String status = "";
    private boolean statusError;
    private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
    /**
     * The initial tokens are resolved for 960 by 540 with the default layout, so they hold values
     * before any later resolve.
     */
    private SettingsUiResponsiveTokens.Snapshot responsiveTokens = SettingsUiResponsiveTokens.resolve(960, 540,
            uiLayout);

    private final List<RenderedSettingGroup> renderedSettingGroups = new ArrayList<>();

    private class_342 searchBox;
    /**
     * Both start at negative infinity, a point that lies outside any finite laid-out rectangle.
     */
    private double retainedPointerX = Double.NEGATIVE_INFINITY;
    private double retainedPointerY = Double.NEGATIVE_INFINITY;

    private record CompactSettingGeometry(
            double copyWidth,
            double controlWidth,
            double titleHeight,
            double descriptionHeight,
            double controlsHeight
    ) {
        double copyHeight() {
            // Mirrors the copy column in redesignedSettingCard, which stacks the title and
            // description with a gap of 3. The gap only counts when a description has height:
            // title 9 with description 12 gives 9 + 3 + 12 = 24, and title 9 alone gives 9.
            return this.titleHeight + (this.descriptionHeight > 0.0d ? 3.0d + this.descriptionHeight : 0.0d);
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
            int rows
    ) {

        HeaderGeometry {
            visibleTitle = Objects.requireNonNull(visibleTitle, "visibleTitle");
            requireGeometryExtents(railWidth, contentWidth, visibleTitleWidth, fullTitleWidth,
                    compactTitleWidth, searchWidth, searchMinimumWidth, securityWidth, lockWidth, height);
            // Any row count other than one or two is rejected at construction.
            if (rows != 1 && rows != 2) {
                throw new IllegalArgumentException("Header rows must be one or two");
            }
        }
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

        double labelCenterX() {
            // This is the label's midpoint measured from the left edge: the left line, then the
            // gap, then half the label. A line of 100, a gap of 6 and a label of 40 give 100 + 6 +
            // 20 = 126.
            return this.lineWidth + this.labelGap + this.labelWidth * 0.5d;
        }
    }

    private record RenderedSetting(SettingsUiLayoutStore.Setting setting, double baseY, double height) {
    }

    private record RenderedSettingGroup(
            String id,
            String label,
            double baseY,
            List<RenderedSetting> settings
    ) {

        /**
         * The settings are held as an unmodifiable copy, so later changes to the caller's list do
         * not reach a rendered group. List.copyOf also throws on a null list or a null element.
         */
        private RenderedSettingGroup {
            settings = List.copyOf(settings);
        }
    }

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
        // With no search box yet, the surface uses the plain outline, as neither focused nor
        // hovered.
        return searchSurfaceStyle(this.searchBox != null && this.searchBox.method_25370(),
                this.searchBox != null && this.searchBox.method_49606());
    }

    static UiStyle searchSurfaceStyle(boolean focused, boolean hovered) {
        // Focus outranks hover, so a focused and hovered box shows the focus outline.
        String outline = focused
                ? "settings.search.focus"
                : (hovered ? "settings.search.hover" : "settings.search.outline");
        return new UiStyle("settings.search.surface", "color.text", "settings.header.label",
                null, null, true, 1.0d)
                .withShape(null, outline, "metric.stroke.hairline");
    }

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
        // The scroll decision uses each compact child's preferred height, plus the gap between
        // children.
        double[] itemExtents = new double[compactChildren.size()];
        for (int index = 0; index < compactChildren.size(); index++) {
            itemExtents[index] = compactChildren.get(index).layout().preferredHeight();
        }
        // When the compact children overflow the viewport, they are shown in a scroll view. The
        // categories and utilities are used only in the non-scrolling branch.
        if (navigationRequiresScrolling(viewportExtent, gap, itemExtents)) {
            ScrollSpec scroll = new ScrollSpec(ScrollAxis.VERTICAL,
                    this.responsiveTokens.rail().wheelDistanceY(), 80.0d);
            return UiComponents.scrollView(NAVIGATION_SCROLL_ID, sidebarLayout, SIDEBAR_STYLE, scroll,
                    compactChildren.toArray(UiNode[]::new));
        }
        List<UiNode> nodes = new ArrayList<>();
        nodes.addAll(categories);
        // A zero-height spacer with grow 1 takes up the leftover height, which pushes the
        // utilities to the bottom of the sidebar.
        nodes.add(UiComponents.panel(retainedId("nav/spacer"),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0d, 0.0d).grow(1.0d).build(),
                UiStyle.none(), new UiNode[0]));
        nodes.addAll(utilities);
        return UiComponents.panel(retainedId("sidebar"), sidebarLayout, SIDEBAR_STYLE, nodes.toArray(UiNode[]::new));
    }

    private List<UiNode> retainedNavigationCategories() {
        List<UiNode> nodes = new ArrayList<>();
        int groupIndex = 0;
        for (SettingsUiLayoutStore.TabGroup group : this.uiLayout.tabGroups()) {
            List<SettingsUiLayoutStore.TabSection> visibleSections = group.tabSections().stream()
                    .filter(this::isAvailableSection)
                    .filter(this::matchesSectionSearch)
                    .toList();
            // A group whose sections are all unavailable or filtered out by the search is dropped
            // entirely, including its label.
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
            // The index counts only groups that were shown, so the label rule sees a group's
            // position among the visible groups and not in tabGroups.
            groupIndex++;
        }
        return nodes;
    }

    private UiNode settingsRailDivider(String id) {
        return UiComponents.panel(retainedId("nav/" + id),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0d, 1.0d).build(),
                RAIL_SEPARATOR_STYLE, new UiNode[0]);
    }

    private void settingsWebsite(String path) {
        // With no link action set, the website and link rows do nothing when clicked.
        if (websiteLinkAction != null) {
            websiteLinkAction.accept(path);
        }
    }

    private void copyRuntimeDetails() {
        // The status is set before the optional message below so that the message carries the same
        // text.
        this.field_22787.field_1774.method_1455(runtimeModLabel + "\n" + runtimeMinecraftLabel);
        this.status = "copied to clipboard";
        this.statusError = false;
        // The status is sent to field_1724 only when it is non-null. The status fields are set
        // either way.
        if (this.field_22787.field_1724 != null) {
            this.field_22787.field_1724.method_7353(class_2561.method_43470(this.status), true);
        }
    }

    private List<UiNode> redesignedNavigationUtilities() {
        List<UiNode> nodes = new ArrayList<>();
        nodes.add(settingsRailDivider("account-divider"));
        nodes.add(textNode("nav/account-heading", "Account",
                this.responsiveTokens.rail().groupLabelExtentY(), RAIL_GROUP_STYLE));
        nodes.add(retainedRailAction("profile", "Profile ↗", false,
                () -> settingsWebsite("account")));
        nodes.add(retainedRailAction("server", "Server ↗", false,
                () -> settingsWebsite("account?tab=server-list")));
        // This row and the later "website" row show the same label. Their different paths keep the
        // retained ids apart.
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
        // Both version rows run the same action and copy the mod label and the Minecraft label as
        // two lines, mod first.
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

    private List<UiNode> retainedNavigationUtilities() {
        if (this.uiLayout.redesigned()) {
            return redesignedNavigationUtilities();
        }
        List<UiNode> nodes = new ArrayList<>();
        nodes.add(retainedRailAction("security-preferences", "Security", false,
                () -> this.field_22787.method_1507(new SybevexSecuritySettingsScreen(this))));
        // The separator is added only when utilitySeparatorRequired allows it for the current
        // account and report-bug availability.
        if (utilitySeparatorRequired(accountAvailable(), reportBugAvailable())) {
            nodes.add(UiComponents.panel(retainedId("nav/utility-separator"),
                    LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0d, 1.0d).build(),
                    RAIL_SEPARATOR_STYLE, new UiNode[0]));
        }
        if (accountAvailable()) {
            nodes.add(retainedRailAction("account", "Account", false, () -> {
                // The volatile field is read once into a local so the null check and the call use
                // the same value even if the field is reassigned meanwhile.
                Runnable action = accountAction;
                if (action != null) {
                    action.run();
                }
            }));
        }
        if (reportBugAvailable()) {
            nodes.add(retainedRailAction("report-bug", "Report Bug  ↗", false, () -> {
                // The factory is read once for the same reason. A null factory makes the click do
                // nothing.
                Function<class_437, class_437> factory = reportBugScreenFactory;
                if (factory != null) {
                    this.field_22787.method_1507(factory.apply(this));
                }
            }));
        }
        // The runtime block depends only on the mod label. Once that is non-blank, the Minecraft
        // slot is added as well, even if its label is blank.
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

    private UiNode retainedRailAction(String path, String label, boolean selected, Runnable action) {
        LayoutSpec fill = LayoutSpec.percent(1.0d, 1.0d);
        Identifier hoverSurfaceId = retainedId("nav/action/" + path + "/hover");
        Identifier markerId = railActionMarkerId(path);
        // Hover is tested against the previous frame's layout at the last stored pointer position,
        // so a rail item shows hover only after a frame has laid it out.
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
        // The hit button shares the full-size layout with the hover surface, so the whole item is
        // clickable.
        UiNode hit = UiComponents.button(retainedId("nav/action/" + path + "/hit"), label, fill,
                RAIL_ACTION_HIT_STYLE, action::run);
        return UiComponents.overlay(retainedId("nav/action/" + path),
                LayoutSpec.builder(LayoutDirection.OVERLAY)
                        .preferredSize(-1.0d, this.responsiveTokens.rail().itemHeightY())
                        .build(),
                UiStyle.none(), orderedRailActionLayers(surface, marker, content, hit).toArray(UiNode[]::new));
    }

    private UiNode retainedContent() {
        SettingsUiResponsiveTokens.Content content = this.responsiveTokens.content();
        List<UiNode> groups = new ArrayList<>();
        for (RenderedSettingGroup group : this.renderedSettingGroups) {
            groups.add(retainedSettingGroup(group));
        }
        // With no rendered groups, a single message takes the place of the list so the scroll view
        // is never empty.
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

    private UiNode retainedSettingGroup(RenderedSettingGroup group) {
        SettingsUiResponsiveTokens.Content content = this.responsiveTokens.content();
        List<UiNode> cards = new ArrayList<>();
        double cardsHeight = 0.0d;
        for (RenderedSetting rendered : group.settings()) {
            cards.add(retainedSettingCard(rendered));
            cardsHeight += rendered.height();
        }
        // A group of n cards has n - 1 gaps. Cards of 30, 40 and 30 with a gap of 4 give 100 + 8 =
        // 108. The Math.max keeps an empty group at 0 rather than minus one gap.
        cardsHeight += content.cardGapY() * Math.max(0, cards.size() - 1);
        // The group's own extent comes from settingGroupExtent over the card heights, while
        // cardsHeight sizes only the inner cards column.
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

    private UiNode retainedSectionDivider(RenderedSettingGroup group) {
        SettingsUiResponsiveTokens.Content content = this.responsiveTokens.content();
        // This fails fast if field_22793 is unset, before the label width is measured with it.
        Objects.requireNonNull(this.field_22793);
        double renderScale = 10.0d / 9.0d;
        DividerGeometry geometry = sectionDividerGeometry(currentContentTrack().width(),
                retainedRenderedWidth(this.field_22793.method_1727(group.label()), renderScale), content);
        // The left and right hairlines share this one spec, so both lines get the same lineWidth.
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

    private UiNode redesignedSettingCard(RenderedSetting rendered) {
        SettingsUiLayoutStore.Setting setting = rendered.setting();
        CompactSettingGeometry geometry = compactSettingGeometry(setting);
        List<UiNode> copy = new ArrayList<>();
        copy.add(textNode("setting/" + setting.id() + "/title", setting.title(),
                geometry.titleHeight(), CARD_TITLE_TEXT_STYLE));
        // A blank description adds no node, which matches copyHeight ignoring a zero description
        // height.
        if (!setting.description().isBlank()) {
            copy.add(textNode("setting/" + setting.id() + "/description", setting.description(),
                    geometry.descriptionHeight(), CARD_BODY_TEXT_STYLE));
        }
        List<UiNode> controls = new ArrayList<>();
        for (SettingsUiLayoutStore.Content item : availableContent(setting)) {
            // Only content items of type "control" get a slot here. Other item types add nothing
            // to the controls column.
            if ("control".equals(item.type())) {
                controls.add(slot(controlSlotId(item.value()),
                        redesignedControlHeight(item.value())));
            }
        }
        // Both the outer panel and the inner box take rendered.height, the same value
        // retainedSettingGroup sums for cardsHeight. Sizing the card any other way would put the
        // group extent out of step with its cards.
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

}
