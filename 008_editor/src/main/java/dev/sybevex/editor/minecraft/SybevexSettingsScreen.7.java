package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.engine.UiFrame;
import dev.sybevex.ui.engine.UiLayoutEntry;
import dev.sybevex.ui.engine.ViewportState;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.class_327;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;

public final class SybevexSettingsScreen extends FabricRetainedUiScreen {
    private static final Identifier LOCK_SLOT_ID = retainedId("security-lock");
    private static final Identifier CLOSE_SLOT_ID = retainedId("close");
    private static final Identifier HEADER_REPORT_BUG_SLOT_ID = retainedId("header/report-bug");
    private static final Identifier SEARCH_SLOT_ID = retainedId("search-slot");
    private static final Identifier SEARCH_CUE_SLOT_ID = retainedId("search-cue-slot");
    static final Identifier NAVIGATION_SCROLL_ID = retainedId("navigation-scroll");
    private static final Identifier RESET_SLOT_ID = retainedId("reset-slot");
    private static final Identifier SAVE_SLOT_ID = retainedId("save-slot");
    private static final Identifier RUNTIME_MOD_SLOT_ID = retainedId("runtime/mod-slot");
    private static final Identifier RUNTIME_MINECRAFT_SLOT_ID = retainedId("runtime/minecraft-slot");
    private static final UiStyle PANEL_STYLE = new UiStyle(
            "color.surface", "color.text", "typography.body", null, null, true, 1.0)
            .withShape(null, "settings.panel.outline", "metric.stroke.hairline");
    private static final UiStyle SIDEBAR_STYLE = new UiStyle(
            "color.surface.raised", "color.text", "typography.body", "metric.radius.medium", null, true, 1.0)
            .withShape(null, "settings.panel.outline", "metric.stroke.hairline");
    private static final UiStyle CARD_STYLE = new UiStyle(
            "settings.card.surface", "color.text", "typography.body", null, null, true, 1.0)
            .withShape(null, "settings.card.outline", "metric.stroke.hairline");
    private static final UiStyle RAIL_SEPARATOR_STYLE = new UiStyle(
            "settings.divider", null, null, null, true, 1.0);
    private static final UiStyle HEADER_ACTION_STYLE = new UiStyle(
            "settings.header.action", "settings.text.secondary", "settings.header.label", null, null, true, 1.0)
            .withShape(null, "settings.header.action.outline", "metric.stroke.hairline");
    private static final UiStyle HEADER_TITLE_STYLE = textStyle("color.text", "settings.header.title", 1.0);
    static final UiStyle CARD_TITLE_TEXT_STYLE = textStyle("color.text", "settings.card.title", 1.0);
    static final UiStyle CARD_BODY_TEXT_STYLE = textStyle("color.text.muted", "settings.card.body", 1.0);
    static final UiStyle CARD_EXTRA_TEXT_STYLE = textStyle("settings.rail.selected.content", "settings.card.extra", 1.0);

    private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
    private SettingsUiResponsiveTokens.Snapshot responsiveTokens =
            SettingsUiResponsiveTokens.resolve(960, 540, uiLayout);
    private final List<ScrollingWidget> scrollingWidgets = new ArrayList<>();
    private class_342 searchBox;
    private class_4185 resetButton;
    private class_4185 saveButton;
    private SecurityLockButton securityLockButton;
    private SybevexMenuButton closeButton;
    private SybevexMenuButton headerReportBugButton;
    private UiLayoutEntry runtimeModSlot;
    private UiLayoutEntry runtimeMinecraftSlot;
    private UiLayoutEntry searchCueSlot;
    private UiRect navigationScrollViewport;

    private interface ResponsivePresentation {
        void refreshPresentation(class_327 textRenderer, SettingsUiResponsiveTokens.Typography typography,
                UiRect bounds);
    }

        /**
         * Card widths come from the current content track, so column geometry follows the live
         * content width.
         */
        private UiNode retainedSettingCard(RenderedSetting rendered) {
                if (uiLayout.redesigned()) return redesignedSettingCard(rendered);
                SettingsUiLayoutStore.Setting setting = rendered.setting();
                SettingsUiResponsiveTokens.Card card = responsiveTokens.card();
                CardColumnGeometry columns = cardColumnGeometry(currentContentTrack().width(), card);
                // Audience settings show only their controls in a single column. Title,
                // description and text content are dropped.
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
                // The index advances only for text content, so text node ids stay text-0, text-1,
                // ... however controls are interleaved.
                int textIndex = 0;
                java.util.List<UiNode> controls = new java.util.ArrayList<>();
                for (SettingsUiLayoutStore.Content content : availableContent(setting)) {
                        if ("text".equals(content.type())) {
                                copy.add(textNode("setting/" + setting.id() + "/text-" + textIndex++, content.value(),
                                                card.extraTextExtentY(), CARD_EXTRA_TEXT_STYLE));
                                continue;
                        }
                        // Any content type other than text becomes a control slot.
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

    private UiNode retainedFooter(double sidebarFraction, FooterGeometry geometry) {
        String visibleStatus = visibleStatus();
        UiStyle statusStyle = statusStyle();
        SettingsUiResponsiveTokens.Footer footer = responsiveTokens.footer();
        // The sidebar spacer hosts the report-bug slot when reporting is available.
        UiNode[] spacerNodes;
        // The slot width is the measured width of the literal label plus 14. Stacked footers align
        // it to the end, single-row footers to the center.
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
     * The status text grows into the leftover width. Reset and save keep their computed widths,
     * and the vertical padding centers all three.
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
     * Centers the action row inside the footer height. 40 height with 28 action height gives 6
     * above and below. A taller action row yields 0, never a negative inset.
     */
    static double footerActionVerticalInset(FooterGeometry geometry) {
        return Math.max(0.0, (Objects.requireNonNull(geometry, "geometry").height() - geometry.actionHeight()) * 0.5);
    }

    /**
     * Action slots in the stacked footer sit at the end of their row, vertically centered.
     */
    private static UiNode footerActionSlot(Identifier id, double height, double width) {
        return UiComponents.panel(id, LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(width, height).alignment(LayoutAlignment.END, LayoutAlignment.CENTER).build(),
                UiStyle.none(), new UiNode[0]);
    }

        @Override
        protected void afterRetainedLayout(UiFrame frame) {
                placeNative(searchBox, entry(frame, SEARCH_SLOT_ID), true);
        placeNative(closeButton, entry(frame, CLOSE_SLOT_ID), true);
                placeNative(headerReportBugButton, entry(frame, HEADER_REPORT_BUG_SLOT_ID), false);
                placeNative(securityLockButton, entry(frame, LOCK_SLOT_ID), true);
                if (securityLockButton != null) securityLockButton.refresh();
                searchCueSlot = entry(frame, SEARCH_CUE_SLOT_ID);
                navigationScrollViewport = visibleEntryIntersection(entry(frame, NAVIGATION_SCROLL_ID));
                // Widgets with a null slot id keep their legacy scroll position and are not moved
                // here (see usesLegacyScrollPosition).
                for (ScrollingWidget positioned : scrollingWidgets) {
                        if (positioned.slotId() != null) {
                                UiLayoutEntry entry = entry(frame, positioned.slotId());
                                placeNative(positioned.widget(), entry, false);
                                // Presentation receives the clipped visible area of its slot, or
                                // null when the slot is scrolled out or fully clipped.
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
     * Returns null for a missing entry, one not in VISIBLE state, or one whose clipped bounds have
     * no area. Callers treat null as nothing drawable.
     */
    private static UiRect visibleEntryIntersection(UiLayoutEntry entry) {
        if (entry == null || entry.viewportState() != ViewportState.VISIBLE) return null;
        UiRect visible = entry.bounds().intersection(entry.clip());
        return visible.width() > 0 && visible.height() > 0 ? visible : null;
    }

    /**
     * Normalized fractions scale by the screen size. The origin is clamped so the panel stays on
     * screen when it fits. A panel wider or taller than the screen is pinned to 0 on that axis.
     * With screen width 1000, width 0.5 and x 0.8, x becomes 500, not 800.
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
     * Desired extent is the sum of the items plus one gap between each pair. For 40, 40, 40 with
     * gap 8 that is 136. Scrolling starts only when it is strictly larger than the viewport, so an
     * exact fit does not scroll. An empty array never scrolls.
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

    static RuntimeRailGeometry runtimeRailGeometry(double authoredLineExtentY) {
        if (!Double.isFinite(authoredLineExtentY) || authoredLineExtentY <= 0.0) {
            throw new IllegalArgumentException(
                    "Authored runtime rail line extent must be finite and positive");
        }
        return new RuntimeRailGeometry(0.88, Math.max(authoredLineExtentY, 12.0));
    }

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
        /**
         * All extents are checked when the record is built rather than where they are used.
         */
        FooterGeometry {
            requireGeometryExtents(railWidth, contentWidth, statusWidth, resetWidth,
                    saveWidth, resetMinimum, saveMinimum, height, actionHeight, gap);
        }
    }

    record CardColumnGeometry(double cardWidth, double paddingX, double interiorWidth,
            double copyWidth, double columnGap, double controlWidth,
            double copyX, double controlX) {
        CardColumnGeometry {
            requireGeometryExtents(cardWidth, paddingX, interiorWidth, copyWidth,
                    columnGap, controlWidth, copyX, controlX);
        }

        double controlRight() { return controlX + controlWidth; }
        double copyRight() { return copyX + copyWidth; }
    }

    /**
     * Padding is capped at half the card, so the interior width is never negative. The gap only
     * takes width the controls leave free. With cardWidth 400, paddingX 16, controlWidthFraction
     * 0.4 and columnGapX 12: interior 368, control 147.2, gap 12, copy 208.8, controlX 236.8, and
     * controlRight 384 ends exactly at the right padding.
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

    record DividerGeometry(double width, double lineWidth, double labelWidth, double labelGap) {
        DividerGeometry {
            requireGeometryExtents(width, lineWidth, labelWidth, labelGap);
        }

        double labelCenterX() { return lineWidth + labelGap + labelWidth * 0.5; }
    }

    /**
     * The label gap is capped at half the width and the label at what is left after both gaps. The
     * two lines split the rest evenly. With width 300, label 80 and gap 8, each line is 102 and
     * labelCenterX is 150, the divider's midpoint.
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
     * Heading, heading-to-cards gap, the cards, and one card gap between each pair of cards. With
     * heading 20, gap 8, cardGap 6 and cards 50 and 60, the extent is 144. At least one card is
     * required, so the gap count is never negative.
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
     * Unlike a group, an empty content area is allowed and measures 0. Group gaps sit only between
     * groups.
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
     * The bottom inset counts as content. The result is clamped at 0, so content shorter than the
     * viewport never scrolls. 800 content plus 12 inset in a 500 viewport gives 312.
     */
    static double contentScrollMaximum(double contentExtent, double bottomPadding, double viewportExtent) {
        requireNonNegativeFinite(contentExtent, "content extent");
        requireNonNegativeFinite(bottomPadding, "content end inset");
        requireNonNegativeFinite(viewportExtent, "content viewport extent");
        return Math.max(0.0, contentExtent + bottomPadding - viewportExtent);
    }

    static LayoutSpec contentScrollLayout(SettingsUiResponsiveTokens.Content content) {
        SettingsUiResponsiveTokens.Content safeContent = Objects.requireNonNull(content, "content");
        return LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1, 0).grow(1)
                .padding(new Insets(0, 0, safeContent.cardGapY(), 0))
                .gap(safeContent.groupGapY()).build();
    }

    static UiStyle settingCardStyle() { return CARD_STYLE; }
    static UiStyle panelStyle() { return PANEL_STYLE; }
    static UiStyle sidebarStyle() { return SIDEBAR_STYLE; }
    static UiStyle headerActionStyle() { return HEADER_ACTION_STYLE; }
    static UiStyle headerTitleStyle() { return HEADER_TITLE_STYLE; }
    static UiStyle railSeparatorStyle() { return RAIL_SEPARATOR_STYLE; }
    static int settingsScrimArgb() { return 0x3009_090B; }
    static UiStyle contentDividerStyle() { return CONTENT_DIVIDER_STYLE; }

        /**
         * A null slot id is the only marker of a widget positioned by its baseY rather than by a
         * retained slot.
         */
        static boolean usesLegacyScrollPosition(Identifier slotId) {
                return slotId == null;
        }

        static ControlCopy controlCopy(String key, String full, String concise, String compact) {
                return new ControlCopy(key, full, concise, compact);
        }

        /**
         * An unknown key throws instead of returning null, so callers never need a null check.
         */
        static SliderCopySpec responsiveSliderCopySpec(String key) {
                SliderCopySpec spec = RESPONSIVE_SLIDER_COPY_SPECS.get(Objects.requireNonNull(key, "key"));
                if (spec == null) throw new IllegalArgumentException("Unknown responsive slider: " + key);
                return spec;
        }

    /**
     * The height becomes the card's preferred height in the retained layout.
     */
    private record RenderedSetting(SettingsUiLayoutStore.Setting setting, double baseY, double height) {}

    /**
     * A null slotId marks a widget placed by baseY and skipped by retained slot placement.
     */
    private record ScrollingWidget(class_339 widget, int baseY, Identifier slotId) {}
}
