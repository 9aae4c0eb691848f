package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.BlitRenderState;
import dev.sybevex.editor.minecraft.compat.GuiGraphicsAccessor;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;
import dev.sybevex.editor.minecraft.compat.NativeTextureSampling;
import dev.sybevex.editor.minecraft.compat.TextureSetup;
import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.FabricUiBackend;
import dev.sybevex.editor.minecraft.ui.FabricUiComposition;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.ColorRgba;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.ScrollSpec;
import dev.sybevex.ui.api.Typography;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiEditorStyles;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.engine.UiFrame;
import dev.sybevex.ui.engine.UiLayoutEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.class_1044;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;
import net.minecraft.class_8685;

public final class SybevexNotificationScreen extends FabricRetainedUiScreen {
    /**
     * Maps each host instance, compared by identity rather than equals, to its drawer. Every read
     * and write happens inside synchronized (ATTACHED), and attachmentFor also checks the attached
     * and removed flags, so an entry that is mid-detach is never returned.
     */
    private static final Map<class_437, SybevexNotificationScreen> ATTACHED =
            new IdentityHashMap<>();
    /**
     * The scroll view's id. Hit tests, scroll calls and configureListScroll all look the list up
     * by this id, so it must match the node that notificationList builds.
     */
    private static final Identifier LIST_ID = id("notifications/list");
    /**
     * The spacer appended after the last card. configureListScroll leaves it out, so it lengthens
     * the scroll view without becoming a scroll stop.
     */
    private static final Identifier SCROLL_TAIL_ID = id("notifications/scroll-tail");
    /**
     * Animated scroll state for the list. Wheel input and focus jumps feed it, and each frame its
     * advanced offset is pushed to the retained host through scrollTo.
     */
    private final SybevexDrawerScroll listScroll = new SybevexDrawerScroll();
    private final SybevexServerNotificationCard serverCards =
            new SybevexServerNotificationCard();
    /**
     * Rebuilt every frame by beforeNativeWidgetExtraction, it holds only server cards that lie
     * fully inside the list clip. The click handler uses it, so a click can only hit cards that
     * were actually drawn.
     */
    private final Map<Long, SybevexServerNotificationCard.Layout> serverLayouts =
            new LinkedHashMap<>();
    /**
     * Layout of the server prompt popup from the last frame, or null when the popup shows a plain
     * entry or is closed; chooseAt uses it to hit-test choices inside the popup.
     */
    private SybevexServerNotificationCard.Layout expandedServerLayout;
    private static final Identifier CLOSE_SLOT =
            id("notifications/close");
    /**
     * Package-visible palette shared with the paint helpers below and with other drawer code; the
     * alpha byte is always FF, so these colors are opaque.
     */
    static final int PAGE_ARGB = 0xFF101012;
    static final int SURFACE_ARGB = 0xFF19191C;
    static final int ACCENT_ARGB = 0xFF9B6ADD;
    static final int TEXT_ARGB = 0xFFF4F4F5;
    static final int MUTED_ARGB = 0xFFA1A1AA;
    static final int OUTLINE_ARGB = 0xFF303030;
    private static final int CARD_OUTLINE_ARGB = 0xFF45414C;
    private static final int TERTIARY_ARGB = 0xFF71717A;
    private static final int SELECTED_TAB_ARGB = 0xFF8054B7;
    private static final int SELECTED_TAB_HOVER_ARGB = 0xFF9465C9;
    private static final int TAB_HOVER_ARGB = 0xFF111114;
    /**
     * Theme token for card borders. notificationTheme maps it under the same literal string, so
     * the two must stay in sync.
     */
    private static final String CARD_OUTLINE = "notifications.card.outline";
    /**
     * Compact theme built once; every theme color is derived from the ARGB constants above through
     * rgba.
     */
    private static final UiTheme COMPACT_NOTIFICATION_THEME =
            notificationTheme(true);
    /**
     * Drawer and card styles take their fill and outline from theme tokens, so changing a color
     * means editing notificationTheme rather than these styles.
     */
    private static final UiStyle DRAWER_STYLE = new UiStyle(
            "color.background", "color.text", "typography.body", null, null, true, 1.0)
            .withShape(null, "color.outline", "metric.stroke.hairline");
    private static final UiStyle CARD_STYLE = new UiStyle(
            "color.surface.raised", "color.text", "typography.body", null, null, true, 1.0)
            .withShape(null, CARD_OUTLINE, "metric.stroke.hairline");
    private static final UiStyle HEADING_STYLE = textStyle("color.text", "typography.heading");
    private static final UiStyle LABEL_STYLE = textStyle("color.text", "typography.label");
    private static final UiStyle MUTED_STYLE = textStyle("color.text.muted", "typography.body");
    /**
     * These heights are read both by layout (cardLayout, socialCard, sectionHeading) and by the
     * focusOffset arithmetic; changing one value moves both together.
     */
    private static final int CARD_HEIGHT = 48;
    private static final int CHOICE_CARD_HEIGHT = 68;
    private static final int CARD_GAP = 4;
    private static final int CHOICE_BUTTON_HEIGHT = 18;
    private static final int CHOICE_BUTTON_GAP = 6;
    private static final int SOCIAL_CARD_HEIGHT = 36;
    private static final int SECTION_HEIGHT = 16;

    /**
     * Alpha is 0, so withOpacity keeps the scrim fully transparent at any open progress.
     */
    static final int ATTACHED_SCRIM_ARGB = 0;
    /**
     * Status last set through setConnectionStatus. It is static and volatile, so every drawer sees
     * the latest value, and a non-null connectionSource takes precedence over it.
     */
    private static volatile ConnectionStatus connectionStatus;
    /**
     * When set, it supplies the status on every read; setConnectionStatus and
     * clearConnectionStatus reset it to null so an explicit status wins again.
     */
    private static volatile Supplier<ConnectionStatus> connectionSource;
    private static final int CONNECTION_CARD_HEIGHT = 76;
    /**
     * Static read and dismissed flags for the connection card, shared by all drawer instances;
     * clearConnectionStatus resets both.
     */
    private static boolean connectionRead;
    private static boolean connectionDismissed;

    private final class_437 parent;
    /**
     * Id of the entry to scroll to when the drawer first lays out; -1 means none, and focusOffset
     * then finds no match.
     */
    private final long focusEntryId;
    /**
     * Start time for the open animation; openProgress and closeForSwitch measure against it.
     */
    private final long openedNanos = System.nanoTime();
    private final SybevexDrawerTransition drawerTransition =
            new SybevexDrawerTransition();
    /**
     * Primary and secondary choice buttons for each pending-choice entry, keyed by entry id and
     * rebuilt in method_25426.
     */
    private final Map<Long, ChoiceWidgets> choiceWidgets = new LinkedHashMap<>();
    private class_4185 closeButton;
    private class_4185 systemButton;
    private class_4185 socialButton;
    private class_4185 readAllButton;
    private class_4185 clearButton;
    private class_4185 connectionDismissButton;
    private class_4185 connectionRefreshButton;
    /**
     * One dismiss button per entry in the current snapshot; afterRetainedLayout shows a button
     * only while its card is hovered or the button reports method_25370.
     */
    private final Map<Long, class_4185> dismissWidgets = new LinkedHashMap<>();
    private SybevexNotificationHistory.Category category =
            SybevexNotificationHistory.Category.SYSTEM;
    /**
     * Pointer position from the last draw, with -1 when unknown or closing; afterRetainedLayout
     * and the compact server cards use it for hover checks that happen outside input events.
     */
    private int pointerX = -1;
    private int pointerY = -1;
    /**
     * Entry ids the widgets were built for; method_25393 compares the live snapshot against it to
     * detect additions, removals and reorders.
     */
    private List<Long> widgetEntries = List.of();
    /**
     * Makes the focus scroll run only on the first layout, so later rebuilds do not pull the list
     * back to the focused entry.
     */
    private boolean focusApplied;
    private boolean attached;
    /**
     * Set once in detach; it guards the one-time cleanup and makes attachmentFor ignore this
     * drawer.
     */
    private boolean removed;
    /**
     * True after a click the drawer consumed, so the drag and release that follow go to the drawer
     * even if the pointer leaves it.
     */
    private boolean pointerCaptured;
    /**
     * Entry shown in the popup, or -1 for none.
     */
    private long expandedEntryId = -1L;
    /**
     * 0 means no grace period is running; otherwise it is the System.nanoTime value after which
     * the popup closes while unhovered.
     */
    private long hoverLeaveDeadlineNanos;
    /**
     * Popup rectangle from the last frame. It takes part in hit testing for clicks, scrolling and
     * insideDrawer, so it must be cleared whenever the popup closes.
     */
    private UiRect expandedBounds;
    private double expandedScroll;
    private double expandedMaximumScroll;

    SybevexNotificationScreen(class_437 parent) {
        this(parent, -1L);
    }

    /**
     * Opens on the tab of the focused entry when that entry is in the current history; otherwise
     * the tab stays SYSTEM.
     */
    SybevexNotificationScreen(class_437 parent, long focusEntryId) {
        super(class_2561.method_43470("Notifications"), parent);
        this.parent = parent;
        this.focusEntryId = focusEntryId;
        SybevexNotificationHistory.snapshot().stream()
                .filter(entry -> entry.id() == focusEntryId).findFirst()
                .ifPresent(entry -> category = entry.category());
    }

    /**
     * True only for a drawer that is still attached and not removed, whether or not its host is
     * currently shown.
     */
    public static boolean isOpen(class_437 host) {
        return attachmentFor(host) != null;
    }
    /**
     * Width of the drawer that is currently visible: screen width minus the animated left edge.
     * For example, width 480 at progress 0.5 gives left 333 and reserves 147; with no active
     * drawer it is 0.
     */
    public static int reservedWidth(class_437 host) {
        SybevexNotificationScreen notifications = activeAttachmentFor(host);
        return notifications == null ? 0 : host.field_22789
                - drawerLeft(host.field_22789, panelWidth(host.field_22789),
                notifications.openProgress());
    }

    /**
     * Replaces any supplier with a fixed status. Progress is normalized first: non-finite becomes
     * 0, any negative value becomes -1 (no measured progress), and values above 1 clamp to 1, so
     * -0.3 becomes -1 and 1.7 becomes 1.
     */
    public static void setConnectionStatus(String title, String detail, double progress) {
        connectionSource = null;
        connectionStatus = new ConnectionStatus(boundedStatus(title, 80),
                boundedStatus(detail, 220),
                Double.isFinite(progress) ? progress < 0.0 ? -1.0 : Math.min(1.0, progress) : 0.0);
    }

    /**
     * Removes the status and resets the read and dismissed flags, so the next status starts unread
     * and visible.
     */
    public static void clearConnectionStatus() {
        connectionSource = null;
        connectionStatus = null; connectionRead = false; connectionDismissed = false;
    }

    /**
     * The supplier is called on every connectionStatus read, including during each layout and
     * paint, so it should be cheap; null is rejected.
     */
    public static void setConnectionSource(Supplier<ConnectionStatus> source) {
        connectionSource = Objects.requireNonNull(source, "source");
    }

    /**
     * Offline mode takes precedence over both the supplier and the stored status, so the reconnect
     * prompt shows even when no status was set.
     */
    static ConnectionStatus connectionStatus() {
        if (SybevexConnectionControl.offline()) {
            return new ConnectionStatus("Sybevex Offline Mode",
                    "Click to reconnect to Sybevex.", 0.0);
        }
        Supplier<ConnectionStatus> source = connectionSource;
        return source == null ? connectionStatus : source.get();
    }

    /**
     * The connection card belongs only to the SYSTEM tab and is hidden once dismissed.
     */
    private ConnectionStatus visibleConnection() {
        return category == SybevexNotificationHistory.Category.SYSTEM && !connectionDismissed
        ? connectionStatus() : null;
    }

    /**
     * Does nothing when there is no status or the client is offline; otherwise it pauses
     * SybevexConnectionControl and resets both connection flags.
     */
    private void dismissConnection() {
        if (connectionStatus() == null || SybevexConnectionControl.offline()) return;
        SybevexConnectionControl.pause();
        connectionDismissed = false; connectionRead = false;
    }

    /**
     * Only a reconnect that SybevexConnectionControl accepts replaces the status, and progress -1
     * marks it as having no measured progress.
     */
    private void reconnect() {
        if (SybevexConnectionControl.reconnect(System.currentTimeMillis())) {
            setConnectionStatus("Connection", "Reconnecting...", -1.0);
            connectionDismissed = false; connectionRead = false;
        }
    }

    /**
     * A label of "X" selects the icon-only dismiss role; every other label gets the plain CLOSE
     * role.
     */
    private class_4185 control(String label, Runnable action) {
        return control(label, label.equals("X") ? ControlRole.CLOSE_ICON : ControlRole.CLOSE,
        action);
    }

    /**
     * Buttons start at 0,0 with width 1; afterRetainedLayout places and sizes them from their
     * slots, and until then place keeps them hidden.
     */
    private class_4185 control(String label, ControlRole role, Runnable action) {
        class_4185 button = method_37063(new DrawerButton(
                0, 0, 1, CHOICE_BUTTON_HEIGHT, field_22793, class_2561.method_43470(label),
        role, ignored -> action.run()));
        if (label.equals("X")) {
            button.method_47400(class_7919.method_47407(class_2561.method_43470("Dismiss notification")));
        }
        return button;
    }

    /**
     * Re-selecting the current tab is a no-op. Otherwise it closes the popup and sets both the
     * animated scroll and the host scroll to the top before calling method_41843, so the new tab
     * does not inherit the old offset.
     */
    private void selectCategory(SybevexNotificationHistory.Category selected) {
        if (category == selected) return;
        clearExpandedNotification();
        category = selected;
        listScroll.jumpTo(0.0);
        retainedHost().scrollTo(LIST_ID, 0.0, false);
        method_41843();
    }

    /**
     * Builds the id list of the current tab every call and calls method_41843 only when it differs
     * from widgetEntries, so dismiss and choice widgets follow history changes made elsewhere.
     */
    @Override public void method_25393() {
        super.method_25393();
        List<Long> current = SybevexNotificationHistory.snapshot(category).stream()
        .map(SybevexNotificationHistory.Entry::id).toList();
        if (!current.equals(widgetEntries)) method_41843();
    }

    /**
     * Drawing order matters: read marking and tab state come first, then the scroll offset is
     * pushed before super draws the retained tree, then tab badges and finally the popup are drawn
     * on top.
     */
    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // While closing, the pointer is moved off-screen so nothing shows hover and hovered
        // entries are not marked read.
        if (drawerTransition.closing()) {
            mouseX = -1;
            mouseY = -1;
        }
        pointerX = mouseX;
        pointerY = mouseY;
        markHoveredRead(mouseX, mouseY);
        setSelected(systemButton,
                category == SybevexNotificationHistory.Category.SYSTEM);
        setSelected(socialButton,
                category == SybevexNotificationHistory.Category.SOCIAL);
        // Advancing the scroll before super draws keeps the retained layout and the drawn frame at
        // the same offset.
        retainedHost().scrollTo(LIST_ID, listScroll.advance(System.nanoTime()), false);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        tabPaint(graphics, systemButton, SybevexNotificationHistory.Category.SYSTEM);
        tabPaint(graphics, socialButton, SybevexNotificationHistory.Category.SOCIAL);
        extractExpandedNotification(graphics, mouseX, mouseY);
    }

    /**
     * Converts the detail slot width to unscaled text width. The scale is the font's field_2000
     * divided by 9, clamped to 0.5..3; at field_2000 9 a 140-wide slot gives floor(140/1)-4 = 136.
     * Before the first layout it falls back to panel width minus 29.
     */
    private int detailWidth(SybevexNotificationHistory.Entry entry) {
        UiRect bounds = retainedHost().bounds(
                id("notifications/entry-" + entry.id() + "/detail"));
        double scale = Math.max(0.5, Math.min(3.0, field_22793.field_2000 / 9.0));
        return Math.max(1, (int) Math.floor((bounds == null
                ? panelWidth(field_22789) - 29 : bounds.width()) / scale)
                - 4);
    }

    /**
     * Allowing value.length()+1 lines means wrapping never truncates, since a string cannot wrap
     * into more lines than it has characters plus one.
     */
    private List<String> fullLines(String value, int textWidth) {
        return FabricUiBackend.wrapText(field_22793, value, textWidth, value.length() + 1);
    }

    /**
     * Server prompts always open the popup. Otherwise it wraps to at most 3 lines, which is enough
     * to tell whether compact social cards exceed 1 line or other cards exceed 2.
     */
    private boolean requiresExpansion(SybevexNotificationHistory.Entry entry) {
        if (entry.serverPrompt() != null) return true;
        int lines = FabricUiBackend.wrapText(
        field_22793, entry.detail(), detailWidth(entry), 3).size();
        return compactSocial(entry) ? lines > 1 : needsExpansion(lines);
    }

    /**
     * Two lines fit in the 22-unit detail text of a standard card, so a third line means the text
     * overflows.
     */
    static boolean needsExpansion(int lineCount) { return lineCount > 2; }

    /**
     * Overflowing entries show only their first wrapped line on the card; the full text appears in
     * the popup.
     */
    private String previewDetail(SybevexNotificationHistory.Entry entry) {
        int textWidth = detailWidth(entry); return requiresExpansion(entry)
        ? FabricUiBackend.wrapText(field_22793, entry.detail(), textWidth, 1).getFirst()
        : entry.detail();
    }

    /**
     * Resets every field the popup uses, including the grace deadline, so the next hover starts
     * with fresh scroll and timing.
     */
    private void clearExpandedNotification() {
        expandedServerLayout = null;
        expandedEntryId = -1L; expandedBounds = null; expandedScroll = 0.0;
        expandedMaximumScroll = 0.0; hoverLeaveDeadlineNanos = 0L;
    }

    /**
     * Runs after the main draw. It picks the entry under the pointer, or keeps the current popup
     * while the pointer is over it or within the grace period, computes the popup bounds and
     * scroll, and draws either a server card or wrapped title, time and detail text.
     */
    private void extractExpandedNotification(
            class_332 graphics, int mouseX, int mouseY) {
        List<SybevexNotificationHistory.Entry> entries =
        SybevexNotificationHistory.snapshot(category);
        SybevexNotificationHistory.Entry expanded = entries.stream()
        .filter(candidate -> candidate.id() == expandedEntryId).findFirst().orElse(null);
        // The popup has priority: while the pointer is over it, the list beneath is not
        // hit-tested, so moving onto the popup does not switch to another entry.
        boolean overPopup = expanded != null &&
        containsDrawer(expandedBounds, mouseX, mouseY);
        boolean overSource = false;
        // Only points inside the list clip count, so cards scrolled out of view cannot take over
        // the popup.
        if (!overPopup && containsDrawer(retainedHost().bounds(LIST_ID), mouseX, mouseY)) {
            for (SybevexNotificationHistory.Entry entry : entries) {
                if (!containsDrawer(retainedHost().bounds(
                        id("notifications/entry-" + entry.id())), mouseX, mouseY)) continue;
                // Hovering a card that fits closes the popup right away instead of waiting out the
                // grace period.
                if (!requiresExpansion(entry)) { clearExpandedNotification(); return; }
                // Scroll resets only when the target entry changes, so hovering the same card
                // keeps its popup scroll.
                if (expandedEntryId != entry.id()) expandedScroll = 0.0;
                expandedEntryId = entry.id(); expanded = entry; overSource = true; break;
            }
        }
        // Also covers an entry removed from history, or one whose text now fits after a resize.
        if (expanded == null || !requiresExpansion(expanded)) {
            clearExpandedNotification(); return;
        }
        // Keep the popup open briefly after the pointer leaves so it can be reached.
        if (!overSource && !overPopup) {
            // The first unhovered frame starts a 200 ms deadline; the popup closes on the first
            // frame after it passes, and any hover clears it again.
            if (hoverLeaveDeadlineNanos == 0L) {
                hoverLeaveDeadlineNanos = System.nanoTime()
                + 200_000_000L;
            } else if (System.nanoTime() >= hoverLeaveDeadlineNanos) {
                clearExpandedNotification(); return;
            }
        } else {
            hoverLeaveDeadlineNanos = 0L;
        }
        UiRect anchor = retainedHost().bounds(id("notifications/entry-" + expanded.id()));
        if (anchor == null) { clearExpandedNotification(); return; }
        // Server prompts are drawn entirely by SybevexServerNotificationCard, which returns its
        // own bounds and scroll range; scroll is clamped to that range for the next frame.
        if (expanded.serverPrompt() != null) {
            expandedServerLayout = serverCards.expanded(graphics, expanded, anchor,
            field_22789, field_22790, expandedScroll, mouseX, mouseY, ("expanded-server"));
            expandedBounds = expandedServerLayout.bounds();
            expandedMaximumScroll = expandedServerLayout.maximumScroll();
            expandedScroll = Math.max(0.0, Math.min(expandedMaximumScroll, expandedScroll));
            return;
        }
        expandedServerLayout = null;
        // Height 1 is passed only to get the width the popup would have, so the text can be
        // wrapped before its real height is known.
        UiRect natural = expandedCardBounds(anchor, field_22789, field_22790, 1);
        int headOffset = expanded.hasSenderHead() ? 17 : 0;
        List<String> titleLines = fullLines(displayTitle(expanded),
                Math.max(1, (int) natural.width() - 20
                        - headOffset));
        List<String> detailLines = fullLines(expanded.detail(),
                Math.max(1, (int) natural.width() - 20));
        // Two extra 11-unit lines cover the relative-time row and the blank line after it. For
        // example, 2 title lines and 5 detail lines give (2+5+2)*11 = 99.
        int contentHeight = (titleLines.size() + detailLines.size() + 2)
        * 11;
        // MenuUiRuntime.region may change the computed bounds, so the text is wrapped again below
        // against the width actually returned.
        expandedBounds = MenuUiRuntime.region("notifications", "expanded-card",
        expandedCardBounds(anchor, field_22789, field_22790, contentHeight + 16),
        field_22789, field_22790);
        int textWidth = Math.max(1, (int) expandedBounds.width()
        - 20);
        titleLines = fullLines(displayTitle(expanded),
                Math.max(1, textWidth - headOffset));
        detailLines = fullLines(expanded.detail(), textWidth);
        contentHeight = (titleLines.size() + detailLines.size() + 2) * 11;
        // 16 covers the 8-unit padding at top and bottom. For example, content 220 in a 120-high
        // popup allows 220-120+16 = 116 of scroll.
        expandedMaximumScroll = Math.max(0.0, contentHeight - expandedBounds.height()
        + 16.0);
        expandedScroll = Math.max(0.0, Math.min(expandedMaximumScroll, expandedScroll));
        int left = (int) expandedBounds.x();
        int top = (int) expandedBounds.y();
        int right = (int) expandedBounds.right();
        int bottom = (int) expandedBounds.bottom();
        // Moving to the next stratum and pausing MenuUiArtwork keeps the popup above the list and
        // its artwork.
        NativeGui.nextStratum(graphics);
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.pause()) {
            graphics.method_25294(left, top, right, bottom, OUTLINE_ARGB);
            graphics.method_25294(left + 1, top + 1, right - 1, bottom - 1, SURFACE_ARGB);
            // The clip leaves an 8-unit band at top and bottom, so scrolled text never covers the
            // padding.
            NativeScissor.enable(graphics,
                    left + 1, top + 8, right - 1, bottom - 8);
            try {
                // Starting above the top by the scroll amount moves all lines together; lines
                // outside the clip are still issued but are clipped away.
                int y = top + 8 - (int) expandedScroll;
                if (headOffset > 0) renderSenderHead(graphics, expanded,
                        new UiRect(left + 8, y, 12.0,
                                12.0));
                for (String line : titleLines) {
                    graphics.method_51433(field_22793, line, left + 8 + headOffset,
                            y, TEXT_ARGB, false); y += 11;
                }
                graphics.method_51433(field_22793,
                        SybevexNotificationHistory.relativeTime(expanded.createdAtMillis(),
                        System.currentTimeMillis()), left + 8, y,
                        MUTED_ARGB, false);
                // Skips the time line and one blank line, matching the +2 lines in contentHeight.
                y += 22;
                for (String line : detailLines) {
                    graphics.method_51433(field_22793, line, left + 8, y,
                            MUTED_ARGB, false); y += 11;
                }
            } finally { graphics.method_44380(); }
            // Thumb size scales with the visible fraction, with a minimum of 8. For a 104 track
            // and content 220 it is 104*104/220 = 49, and at half scroll its top sits (104-49)*0.5
            // = 27 below the track start.
            if (expandedMaximumScroll > 0.0) {
                int trackHeight = bottom - top - 16;
                int thumbHeight = Math.max(8, trackHeight * trackHeight / contentHeight);
                int thumbTop = top + 8 + (int) ((trackHeight - thumbHeight)
                * expandedScroll / expandedMaximumScroll);
                graphics.method_25294(right - 4, thumbTop, right - 2, thumbTop + thumbHeight,
                MUTED_ARGB);
            }
        }
    }

    /**
     * Prefers placing the popup left of the anchor card: it is up to 320 wide if at least 100
     * units are free there, otherwise up to screen width minus 16. Anchor x 300, y 40 on a 480x270
     * screen with content 100 gives a 286x100 card at 8,40; the result is clamped so it stays on
     * screen.
     */
    static UiRect expandedCardBounds(UiRect anchor, int screenWidth, int screenHeight,
            int contentHeight) {
        double availableLeft = anchor.x() - 14.0;
        double cardWidth = Math.max(1.0, Math.min(320.0,
        availableLeft >= 100.0
        ? availableLeft : screenWidth - 16));
        double cardHeight = Math.max(1, Math.min(contentHeight, screenHeight - 16));
        double x = Math.max(0.0, Math.min(Math.max(8.0,
        anchor.x() - cardWidth - 6.0), screenWidth - cardWidth));
        double y = Math.max(0.0, Math.min(Math.max(8.0, anchor.y()),
        screenHeight - cardHeight - 8.0));
        return new UiRect(x, y, cardWidth, cardHeight);
    }

    /**
     * Wheel over the popup scrolls it by 22 units per notch, clamped to its range. Any other wheel
     * closes the popup first, then scrolls the list when the pointer is inside it, otherwise falls
     * back to super.
     */
    @Override public boolean method_25401(double mouseX, double mouseY,
            double horizontalDelta, double verticalDelta) {
        if (containsDrawer(expandedBounds, mouseX, mouseY)) {
            expandedScroll = Math.max(0.0, Math.min(expandedMaximumScroll,
            expandedScroll - verticalDelta * 22.0));
            return true;
        }
        clearExpandedNotification();
        if (containsDrawer(retainedHost().bounds(LIST_ID), mouseX, mouseY)) {
            listScroll.wheel(verticalDelta, System.nanoTime());
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalDelta, verticalDelta);
    }

    /**
     * Draws a 3x3 red badge at the tab's top-right when the tab has unread entries. The SYSTEM tab
     * also counts a connection status that has not been read or dismissed.
     */
    private void tabPaint(
            class_332 graphics, class_4185 button,
            SybevexNotificationHistory.Category tab) {
        if (button == null || !button.field_22764) return;
        int right = button.method_46426() + button.method_25368();
        boolean unread = SybevexNotificationHistory.unread(tab) || tab ==
        SybevexNotificationHistory.Category.SYSTEM && connectionStatus() != null &&
        !connectionRead && !connectionDismissed;
        if (unread) graphics.method_25294(right - 6, button.method_46427() + 3,
        right - 3, button.method_46427() + 6, 0xFFEF4444);
    }

    /**
     * Checks run in order and the first match consumes the click: closing drawer, popup, compact
     * server cards, super's widgets, gift or friend-request cards, then the offline connection
     * card. Anything else returns false.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        NativeInput.doubleClick(this, event);
        // While closing, every click is consumed without effect, so nothing is triggered during
        // the animation.
        if (drawerTransition.closing()) return true;
        // Any button on the popup counts as interaction with its server prompt, but only the left
        // button opens friend requests or picks a choice.
        if (containsDrawer(expandedBounds, event.x(), event.y())) {
            SybevexNotificationHistory.interactWithServerPrompt(expandedEntryId);
            if (event.button() == 0 && openFriendRequest(
                    SybevexNotificationHistory.entry(expandedEntryId))) return true;
            if (event.button() == 0) SybevexServerNotificationCard.chooseAt(
                    SybevexNotificationHistory.entry(expandedEntryId),
                    expandedServerLayout, event.x(), event.y());
            return true;
        }
        // Cards register interaction when clicked anywhere, but the loop only stops when chooseAt
        // reports a hit on a choice.
        if (event.button() == 0 && containsDrawer(
                retainedHost().bounds(LIST_ID), event.x(), event.y())) {
            for (Map.Entry<Long, SybevexServerNotificationCard.Layout> layout :
                    serverLayouts.entrySet()) {
                if (containsDrawer(layout.getValue().bounds(), event.x(), event.y())) {
                    SybevexNotificationHistory.interactWithServerPrompt(layout.getKey());
                }
                if (SybevexServerNotificationCard.chooseAt(
                        SybevexNotificationHistory.entry(layout.getKey()),
                        layout.getValue(), event.x(), event.y())) return true;
            }
        }
        // Marks the clicked card read even when a later step handles the click.
        markHoveredRead(event.x(), event.y());
        // Native widgets such as dismiss and choice buttons get the click before the card-body
        // actions below.
        if (super.method_25402(event.x(), event.y(), event.button())) return true;
        // A gift notification is tried before the friend-request shortcut for the same card.
        if (event.button() == 0 && containsDrawer(
                retainedHost().bounds(LIST_ID), event.x(), event.y())) {
            for (SybevexNotificationHistory.Entry entry :
                    SybevexNotificationHistory.snapshot(category)) {
                if (containsDrawer(retainedHost().bounds(
                        id("notifications/entry-" + entry.id())), event.x(), event.y())
                        && (SybevexGiftRuntime.openNotification(entry.id())
                        || openFriendRequest(entry))) return true;
            }
        }
        // The connection card body reconnects only in offline mode; when online, only its own
        // buttons act.
        if (event.button() == 0 && visibleConnection() != null
                && SybevexConnectionControl.offline()
                && containsDrawer(retainedHost().bounds(LIST_ID), event.x(), event.y())
                && containsDrawer(retainedHost()
                        .bounds(id("notifications/connection")), event.x(), event.y())) {
            reconnect();
            return true;
        }
        return false;
    }

    /**
     * Friend requests are marked read before the social request screen opens; the result says
     * whether that screen opened.
     */
    private boolean openFriendRequest(SybevexNotificationHistory.Entry entry) {
        if (entry == null || !entry.friendRequest()) return false;
        SybevexNotificationHistory.markRead(entry.id());
        return SybevexSocialScreen.openRequests(field_22787, parent);
    }

    /**
     * Any card under the pointer inside the list clip is marked read, and so is the connection
     * card when it is shown.
     */
    private void markHoveredRead(double mouseX, double mouseY) {
        UiRect clip = retainedHost().bounds(LIST_ID);
        if (!containsDrawer(clip, mouseX, mouseY)) return;
        for (SybevexNotificationHistory.Entry entry
                : SybevexNotificationHistory.snapshot(category)) {
            if (containsDrawer(retainedHost()
            .bounds(id("notifications/entry-" + entry.id())), mouseX, mouseY)) {
                SybevexNotificationHistory.markRead(entry.id());
            }
        }
        if (visibleConnection() != null
        && containsDrawer(retainedHost().bounds(id("notifications/connection")),
                mouseX, mouseY)) connectionRead = true;
    }

    /**
     * Runs before native widgets are drawn, so heads, server cards and unread borders sit beneath
     * the buttons placed over them.
     */
    @Override protected void beforeNativeWidgetExtraction(
            UiFrame frame, class_332 graphics
    ) {
        UiRect clip = retainedHost().bounds(LIST_ID);
        // Cleared before rebuilding, so cards that scrolled out of view or left history can no
        // longer take clicks.
        serverLayouts.clear();
        for (SybevexNotificationHistory.Entry entry :
                SybevexNotificationHistory.snapshot(category)) {
            UiRect bounds = retainedHost().bounds(id("notifications/entry-" + entry.id()));
            UiRect head = retainedHost().bounds(
                    id("notifications/entry-" + entry.id() + "/head"));
            if (entry.hasSenderHead() && head != null && clip != null) {
                NativeScissor.enable(graphics, (int) clip.x(), (int) clip.y(),
                        (int) clip.right(), (int) clip.bottom());
                try { renderSenderHead(graphics, entry, head); }
                finally { graphics.method_44380(); }
            }
            if (entry.serverPrompt() != null && bounds != null && clip != null) {
                NativeScissor.enable(graphics, (int) clip.x(), (int) clip.y(),
                        (int) clip.right(), (int) clip.bottom());
                try {
                    SybevexServerNotificationCard.Layout layout = serverCards.compact(graphics,
                            entry, bounds, pointerX, pointerY,
                            ("entry-" + entry.id() + "/server"));
                    // The card is still drawn when partly visible (the scissor clips it), but it
                    // is kept for clicks only when it is fully inside the list.
                    if (visibleInside(clip, bounds)) serverLayouts.put(entry.id(), layout);
                } finally { graphics.method_44380(); }
            }
            // Unread borders need the whole card to be visible, because the border lines would
            // otherwise be drawn outside the list clip.
            if (!entry.read() && visibleInside(clip, bounds)) {
                unreadPaint(graphics, bounds);
            }
        }
        UiRect connection = retainedHost().bounds(id("notifications/connection"));
        if (visibleConnection() != null && !connectionRead
        && visibleInside(clip, connection)) {
            unreadPaint(graphics, connection);
        }
    }

    /**
     * Draws a one-unit accent border on all four sides plus a 3x3 red dot inset 2 from the
     * top-right corner.
     */
    private static void unreadPaint(class_332 graphics, UiRect bounds) {
        int x = (int) bounds.x();
        int y = (int) bounds.y();
        int right = (int) bounds.right();
        int bottom = (int) bounds.bottom();
        graphics.method_25294(x, y, right, y + 1, ACCENT_ARGB);
        graphics.method_25294(x, bottom - 1, right, bottom, ACCENT_ARGB);
        graphics.method_25294(x, y, x + 1, bottom, ACCENT_ARGB);
        graphics.method_25294(right - 1, y, right, bottom, ACCENT_ARGB);
        graphics.method_25294(right - 5, y + 2, right - 2, y + 5, 0xFFEF4444);
    }

    /**
     * Collapses each run of control and whitespace characters into one space, strips, then
     * truncates; null becomes empty. For example, "  Lost\n\nlink " becomes "Lost link".
     */
    private static String boundedStatus(String text, int maximum) {
        String value = text == null ? "" : text.replaceAll("[\\p{Cntrl}\\s]+", " ").strip();
        return value.substring(0, Math.min(value.length(), maximum));
    }

    /**
     * Works as a toggle: it does nothing unless parent is the client's field_1755, defers to the
     * social drawer's closing animation, and detaches an existing drawer instead of opening a
     * second one.
     */
    public static void open(class_310 minecraft, class_437 parent, long focusEntryId) {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(parent, "parent");
        if (minecraft.field_1755 != parent) return;
        // If the social drawer is open it starts closing, and this call runs again once that
        // animation completes.
        if (SybevexSocialScreen.closeForSwitch(parent, () ->
        open(minecraft, parent, focusEntryId))) return;
        SybevexNotificationScreen existing = attachmentFor(parent);
        if (existing != null) { existing.detach(); return; }
        SybevexNotificationScreen notifications = new SybevexNotificationScreen(parent, focusEntryId);
        // Registered before initialization, so calls that look up attachmentFor during setup
        // already find the drawer.
        synchronized (ATTACHED) { ATTACHED.put(parent, notifications); notifications.attached = true; }
        // If initialization fails, the half-built drawer is detached before rethrowing, so no
        // broken entry stays in ATTACHED.
        try {
            notifications.method_49589();
            notifications.method_25423(class_310.method_1551(), parent.field_22789, parent.field_22790);
        } catch (RuntimeException | Error failure) {
            notifications.detach(); throw failure;
        }
    }

    /**
     * Opens the drawer when needed, then switches it to the SOCIAL tab; a drawer that is already
     * open is not closed here.
     */
    public static void openSocial(class_310 minecraft, class_437 parent) {
        if (minecraft.field_1755 != parent) return;
        if (SybevexSocialScreen.closeForSwitch(parent,
        () -> openSocial(minecraft, parent))) return;
        if (attachmentFor(parent) == null) open(minecraft, parent, -1L);
        SybevexNotificationScreen notifications = attachmentFor(parent);
        if (notifications != null) notifications.selectCategory(
        SybevexNotificationHistory.Category.SOCIAL);
    }

    /**
     * Re-initializes through method_25410 only when the host's size differs from the drawer's,
     * which keeps layout matched to host resizes.
     */
    public static void hostInitialized(class_437 host) {
        SybevexNotificationScreen notifications = attachmentFor(host);
        if (notifications == null) return;
        if (notifications.field_22789 != host.field_22789 || notifications.field_22790 != host.field_22790) {
            notifications.method_25410(class_310.method_1551(), host.field_22789, host.field_22790);
        }
    }

    /**
     * Starts the closing animation and queues next to run when it finishes; returns false when no
     * drawer is attached, so the caller proceeds itself.
     */
    static boolean closeForSwitch(class_437 host, Runnable next) {
        SybevexNotificationScreen notifications = attachmentFor(host);
        if (notifications == null) return false;
        notifications.drawerTransition.close(System.nanoTime(), notifications.openedNanos, next);
        notifications.clearExpandedNotification();
        return true;
    }

    /**
     * Once the closing transition reports completion, it detaches and runs the queued action only
     * if the host is still the client's field_1755.
     */
    static void prepareAttached(class_437 host) {
        SybevexNotificationScreen notifications = activeAttachmentFor(host);
        if (notifications == null) return;
        Runnable next = notifications.drawerTransition.completion(System.nanoTime());
        if (next == null) return;
        notifications.detach();
        if (notifications.field_22787.field_1755 == host) next.run();
    }

    /**
     * The drawer draws in a new stratum so it stacks above the host.
     */
    public static void extractAttached(class_437 host, class_332 graphics, int mouseX,
            int mouseY, float partialTick) {
        SybevexNotificationScreen notifications = activeAttachmentFor(host);
        if (notifications == null) return;
        NativeGui.nextStratum(graphics);
        notifications.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    public static void tickAttached(class_437 host) {
        SybevexNotificationScreen notifications = activeAttachmentFor(host);
        if (notifications != null) notifications.method_25393();
    }

    /**
     * Detaches even when the host is not the current field_1755, since it uses attachmentFor
     * rather than activeAttachmentFor.
     */
    public static void removeAttached(class_437 host) {
        SybevexNotificationScreen notifications = attachmentFor(host);
        if (notifications != null) notifications.detach();
    }

    /**
     * A true result lets the host handle the click. Without a drawer the click passes; outside the
     * drawer it closes the drawer, except on the pinned Social menu button; inside it goes to the
     * drawer and the host never gets it.
     */
    public static boolean allowMouseClick(
            class_437 host, NativeInput.MouseButtonEvent event) {
        SybevexNotificationScreen notifications = activeAttachmentFor(host);
        DrawerClickRoute route = drawerClickRoute(notifications != null,
                notifications != null && notifications.insideDrawer(event.x(), event.y()));
        if (route == DrawerClickRoute.PASS_TO_HOST) return true;
        if (route == DrawerClickRoute.CLOSE_NOTIFICATION) {
            // A click on the visible, active pinned "Social" menu button keeps the drawer attached
            // and lets the host handle it, so the social shortcut can do its own switch.
            boolean socialShortcut = host.method_25396().stream().anyMatch(child -> child instanceof SybevexMenuButton button
            && button.isPinnedAboveSocialRail() && button.field_22764
            && button.field_22763 && button.method_25369().getString().equals("Social")
            && event.x() >= button.method_46426() && event.x() < button.method_55442()
            && event.y() >= button.method_46427() && event.y() < button.method_46427() + button.method_25364());
            if (!socialShortcut) notifications.detach();
            return socialShortcut;
        }
        // Clicks inside a closing drawer are swallowed and not dispatched.
        if (notifications.drawerTransition.closing()) return false;
        boolean consumed = NativeInput.mouseClicked(notifications, event, false);
        // Capture begins only if the drawer consumed the click and it is still attached, since the
        // click may have detached it.
        if (consumed && notifications.attached) notifications.pointerCaptured = true;
        // Both arguments are true here, so the result is always false.
        return passesMouseToHost(true, true);
    }

    /**
     * Drags go to the drawer only while a click it consumed is captured; otherwise the host gets
     * them.
     */
    public static boolean allowMouseDrag(
            class_437 host, NativeInput.MouseButtonEvent event, double deltaX, double deltaY) {
        SybevexNotificationScreen notifications = activeAttachmentFor(host);
        if (notifications != null && notifications.pointerCaptured) {
            NativeInput.mouseDragged(notifications, event, deltaX, deltaY); return false;
        }
        return true;
    }

    /**
     * The finally ends capture even if the release handler throws, so later drags are not stuck on
     * the drawer.
     */
    public static boolean allowMouseRelease(
            class_437 host, NativeInput.MouseButtonEvent event) {
        SybevexNotificationScreen notifications = activeAttachmentFor(host);
        if (notifications != null && notifications.pointerCaptured) {
            try { NativeInput.mouseReleased(notifications, event); }
            finally { notifications.pointerCaptured = false; }
            return false;
        }
        return true;
    }

    /**
     * Wheel input inside the drawer or popup goes to the drawer and the host never sees it;
     * elsewhere the host gets it.
     */
    public static boolean allowMouseScroll(
            class_437 host, double mouseX, double mouseY,
            double scrollDeltaX, double scrollDeltaY) {
        SybevexNotificationScreen notifications = activeAttachmentFor(host);
        if (notifications != null && notifications.insideDrawer(mouseX, mouseY)) {
            notifications.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
            return passesMouseToHost(true, true);
        }
        return true;
    }

    /**
     * With a drawer active, Escape closes it through method_25419 and every other key goes to the
     * drawer; in both cases the host never receives the key.
     */
    public static boolean allowKeyPress(class_437 host, NativeInput.KeyEvent event) {
        SybevexNotificationScreen notifications = activeAttachmentFor(host);
        DrawerKeyRoute route = drawerKeyRoute(notifications != null, event.isEscape());
        if (route == DrawerKeyRoute.PASS_TO_HOST) return true;
        if (route == DrawerKeyRoute.CLOSE_NOTIFICATION) notifications.method_25419();
        else NativeInput.keyPressed(notifications, event);
        return false;
    }

    /**
     * A null host returns null without locking.
     */
    private static SybevexNotificationScreen attachmentFor(class_437 host) {
        if (host == null) return null; synchronized (ATTACHED) {
            SybevexNotificationScreen notifications = ATTACHED.get(host);
            return notifications != null && notifications.attached
            && !notifications.removed ? notifications : null;
        }
    }

    /**
     * Also requires the host to be the client's field_1755, or a host that a settings overlay is
     * drawing beneath itself, so a drawer on a hidden host neither draws nor takes input.
     */
    private static SybevexNotificationScreen activeAttachmentFor(class_437 host) {
        SybevexNotificationScreen notifications = attachmentFor(host);
        return notifications != null && (notifications.field_22787.field_1755 == host
        || SettingsOverlayLifecycle.isRenderingParent(host)) ? notifications : null;
    }

    /**
     * Rebuilds all native widgets for the current tab and records the entry ids they match, which
     * method_25393 compares against.
     */
    @Override protected void method_25426() {
        choiceWidgets.clear();
        dismissWidgets.clear();
        closeButton = method_37063(new DrawerButton(0, 0, 1, 20,
        field_22793, class_2561.method_43470("Close"), ControlRole.HEADER_CLOSE_ICON, ignored -> method_25419()));
        closeButton.method_47400(class_7919.method_47407(class_2561.method_43470("Close")));
        systemButton = control("System", ControlRole.TAB, () ->
        selectCategory(SybevexNotificationHistory.Category.SYSTEM));
        socialButton = control("Social", ControlRole.TAB, () ->
        selectCategory(SybevexNotificationHistory.Category.SOCIAL));
        // Besides history entries, this also marks the connection card read, but only on the
        // SYSTEM tab.
        readAllButton = control("Mark all read", () -> {
            SybevexNotificationHistory.markAllRead(category);
            if (category == SybevexNotificationHistory.Category.SYSTEM) connectionRead = true;
        });
        // On SYSTEM it also calls dismissConnection, then method_41843 so the removed cards lose
        // their widgets.
        clearButton = control("Clear notifications", ControlRole.TRASH, () -> {
            SybevexNotificationHistory.clear(category);
            if (category == SybevexNotificationHistory.Category.SYSTEM) dismissConnection();
            method_41843();
        });
        clearButton.method_47400(class_7919.method_47407(class_2561.method_43470("Clear notifications")));
        connectionDismissButton = control("X", this::dismissConnection);
        connectionRefreshButton = control("Refresh", this::reconnect);
        List<SybevexNotificationHistory.Entry> entries =
        SybevexNotificationHistory.snapshot(category);
        // Taken from the same snapshot that drives the loop below, so widgets and recorded ids
        // always match.
        widgetEntries = entries.stream().map(SybevexNotificationHistory.Entry::id).toList();
        for (SybevexNotificationHistory.Entry entry : entries) {
            dismissWidgets.put(entry.id(), control("X", () -> {
                SybevexNotificationHistory.dismiss(entry.id());
                method_41843();
            }));
            // Server prompts draw their own choices through SybevexServerNotificationCard, so
            // native choice buttons are created only for the other pending choices.
            if (entry.pendingChoice() && entry.serverPrompt() == null) {
                class_4185 primary = choiceButton(entry, true);
                class_4185 secondary = choiceButton(entry, false);
                choiceWidgets.put(entry.id(), new ChoiceWidgets(primary, secondary));
            }
        }
    }

    /**
     * Scrim alpha follows open progress; with the current zero-alpha constant it stays
     * transparent.
     */
    @Override protected int retainedScrimArgb() { return withOpacity(ATTACHED_SCRIM_ARGB, openProgress()); }
    @Override protected UiTheme retainedTheme() { return COMPACT_NOTIFICATION_THEME; }
    @Override protected FabricUiComposition retainedComposition() { return FabricUiComposition.none(); }
    /**
     * The viewport is the panel strip, slid in from the right edge by the eased open progress.
     */
    @Override protected UiRect retainedViewport() {
        int panelWidth = panelWidth(field_22789);
        return new UiRect(drawerLeft(field_22789, panelWidth, openProgress()), 0.0,
        panelWidth, field_22790);
    }

    /**
     * Builds header, tabs, list and footer as a column. Slot panels stay empty so
     * afterRetainedLayout can move native buttons onto their bounds, which means every slot id
     * here must match the ids looked up there.
     */
    @Override protected UiNode retainedRoot() {
        List<SybevexNotificationHistory.Entry> entries =
        SybevexNotificationHistory.snapshot(category);
        ConnectionStatus status = visibleConnection();
        // The empty-state panel reuses LIST_ID, so hit tests and scroll setup still find a list
        // region.
        UiNode list = entries.isEmpty() && status == null
                ? UiComponents.panel(LIST_ID,
                growingColumn(Insets.all(3.0 * 2.0), 4.0), UiStyle.none(),
                text("notifications/empty", "No " + category.name().toLowerCase(Locale.ROOT)
                + " notifications yet.", 26.0, MUTED_STYLE))
                : notificationList(entries, status);
        return surfacePanel(id("notifications/drawer"),
                LayoutSpec.builder(LayoutDirection.COLUMN).percentSize(1.0, 1.0)
                .padding(Insets.all(4.0 * 2.0)).gap(5.0).build(), DRAWER_STYLE,
        UiComponents.panel(id("notifications/header"),
                LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(-1.0, 20.0).gap(4.0).build(),
        UiStyle.none(),
                UiComponents.text(id("notifications/title"), "Notifications",
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0.0,
                20.0).grow(1.0).build(), HEADING_STYLE),
                slot(CLOSE_SLOT, 20.0)),
        UiComponents.panel(id("notifications/tabs"),
                LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(-1.0, 20.0).gap(3.0).build(),
        UiStyle.none(),
                growingSlot(id("notifications/system")),
                growingSlot(id("notifications/social"))),
        list,
        UiComponents.panel(id("notifications/footer"),
                LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(-1.0, 20.0).gap(5.0).build(), UiStyle.none(),
        UiComponents.panel(id("notifications/read-all"),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0.0,
                20.0).grow(1.0).build(), UiStyle.none()),
                slot(id("notifications/clear"), 20.0)));
    }

    /**
     * Positions every native widget from the bounds of the finished layout, refreshes tab and
     * refresh labels, and applies the one-time focus scroll.
     */
    @Override protected void afterRetainedLayout(UiFrame frame) {
        configureListScroll(frame);
        place(closeButton, retainedHost().bounds(CLOSE_SLOT), true);
        place(systemButton, retainedHost().bounds(id("notifications/system")), true);
        place(socialButton, retainedHost().bounds(id("notifications/social")), true);
        // The SYSTEM count includes the connection card whenever a status exists and has not been
        // dismissed.
        systemButton.method_25355(class_2561.method_43470("System " + (SybevexNotificationHistory.snapshot(
                SybevexNotificationHistory.Category.SYSTEM).size()
        + (connectionStatus() == null || connectionDismissed ? 0 : 1))));
        socialButton.method_25355(class_2561.method_43470("Social " + SybevexNotificationHistory.snapshot(
                SybevexNotificationHistory.Category.SOCIAL).size()));
        place(readAllButton, retainedHost().bounds(id("notifications/read-all")), true);
        place(clearButton, retainedHost().bounds(id("notifications/clear")), true);
        UiRect clip = retainedHost().bounds(LIST_ID);
        for (Map.Entry<Long, class_4185> entry : dismissWidgets.entrySet()) {
            UiRect card = retainedHost().bounds(
            id("notifications/entry-" + entry.getKey()));
            SybevexNotificationHistory.Entry notification =
            SybevexNotificationHistory.entry(entry.getKey());
            // Server prompt cards have no dismiss slot, so a 12x12 rectangle is placed 15 units in
            // from the right and 5 down from the top.
            UiRect dismiss = notification != null && notification.serverPrompt() != null
            && card != null ? new UiRect(card.right() - 15.0, card.y() + 5.0, 12.0, 12.0)
            : retainedHost().bounds(id("notifications/entry-" + entry.getKey() + "/dismiss"));
            // A dismiss button shows only for a card fully inside the list that is hovered or
            // whose button reports method_25370.
            place(entry.getValue(), dismiss, visibleInside(clip, card) && (containsDrawer(card,
                    pointerX, pointerY) || entry.getValue().method_25370()));
        }
        UiRect connection = retainedHost().bounds(id("notifications/connection"));
        // The connection dismiss button hides in offline mode, where the card only offers
        // reconnect.
        place(connectionDismissButton, retainedHost().bounds(
                id("notifications/connection/dismiss")), visibleConnection() != null
                && !SybevexConnectionControl.offline() && visibleInside(clip, connection)
                && (containsDrawer(connection, pointerX, pointerY)
                        || connectionDismissButton.method_25370()));
        // During a cooldown the refresh button is inactive and shows the seconds left; afterwards
        // it reads Reconnect when offline, otherwise Refresh.
        long cooldown = SybevexConnectionControl.cooldownSeconds(System.currentTimeMillis());
        connectionRefreshButton.field_22763 = cooldown == 0L;
        connectionRefreshButton.method_25355(class_2561.method_43470(cooldown > 0L ? "Retry in "
                + cooldown + "s" : SybevexConnectionControl.offline() ? "Reconnect"
                : "Refresh"));
        place(connectionRefreshButton,
                retainedHost().bounds(id("notifications/connection/refresh")),
                visibleConnection() != null && visibleInside(clip,
                        retainedHost().bounds(id("notifications/connection/refresh"))));
        UiRect listBounds = retainedHost().bounds(LIST_ID);
        // Each frame re-applies online and actionable state to both choice buttons, and each
        // button shows only while its slot lies fully inside the list.
        for (Map.Entry<Long, ChoiceWidgets> entry : choiceWidgets.entrySet()) {
            ChoiceWidgets widgets = entry.getValue();
            SybevexOnlineControls.update(widgets.primary(),
            SybevexNotificationHistory.actionable(entry.getKey()),
            widgets.primary().method_25369().getString());
            SybevexOnlineControls.update(widgets.secondary(),
            SybevexNotificationHistory.actionable(entry.getKey()),
            widgets.secondary().method_25369().getString());
            place(widgets.primary(), retainedHost().bounds(choiceSlot(entry.getKey(), true)),
            visibleInside(listBounds, retainedHost().bounds(choiceSlot(entry.getKey(), true))));
            place(widgets.secondary(), retainedHost()
                    .bounds(choiceSlot(entry.getKey(), false)),
            visibleInside(listBounds, retainedHost().bounds(choiceSlot(entry.getKey(), false))));
        }
        // Adds 80 for the connection card (76) plus one 4-unit gap, but only when a focus entry
        // was requested and the card is shown.
        if (!focusApplied) {
            // The connection card and its gap sit above the entries.
            listScroll.jumpTo(focusOffset(SybevexNotificationHistory.snapshot(category),
            focusEntryId) + (focusEntryId >= 0L && visibleConnection() != null
            ? 80 : 0));
            retainedHost().scrollTo(LIST_ID, listScroll.offset(), false);
            focusApplied = true;
        }
    }

    /**
     * Sets the list's maximum scroll and snap stops from the laid-out rows. Rows at y 50 and 70
     * with the last bottom at 170 in a 100-high viewport give max 20 and stops 0 and 20.
     */
    private void configureListScroll(UiFrame frame) {
        Optional<UiLayoutEntry> list = frame.entries().stream()
                .filter(entry -> LIST_ID.equals(entry.node().id())).findFirst();
        UiRect viewport = list.map(entry -> entry.bounds()
        .inset(entry.node().layout().padding())).orElse(null);
        List<UiLayoutEntry> rows = frame.entries().stream().filter(entry ->
        LIST_ID.equals(entry.parentId()) && !SCROLL_TAIL_ID.equals(entry.node().id())).toList();
        // With no list or no rows, scrolling is disabled by configuring zero range and no stops.
        if (viewport == null || rows.isEmpty()) {
            listScroll.configure(0.0, List.of()); return;
        }
        // Offsets are measured from the first row, so list padding does not shift the stops.
        double origin = rows.getFirst().bounds().y();
        double bottom = rows.stream().mapToDouble(entry -> entry.bounds().bottom())
        .max().orElse(origin);
        listScroll.configure(Math.max(0.0, bottom - origin - viewport.height()),
                rows.stream().map(entry -> entry.bounds().y() - origin).toList());
    }

    @Override public boolean method_25421() { return false; }
    /**
     * Closing the drawer only detaches it; the host stays as it is.
     */
    @Override public void method_25419() { detach(); }

    /**
     * Safe to call more than once: the map entry is removed only if it still points to this
     * drawer, so a newer drawer for the same host survives, and the removed flag makes the card
     * cleanup and method_25432 run once.
     */
    private void detach() {
        drawerTransition.cancel();
        synchronized (ATTACHED) {
            if (ATTACHED.get(parent) == this) ATTACHED.remove(parent);
            attached = false;
        }
        pointerCaptured = false;
        if (removed) return;
        removed = true;
        serverCards.close();
        method_25432();
    }
    /**
     * Caps the drawer at 168 units, or the whole width on narrower screens; a non-positive width
     * throws.
     */
    static int panelWidth(int screenWidth) {
        if (screenWidth <= 0) throw new IllegalArgumentException(
        "Notification viewport width must be positive");
        return Math.min(screenWidth, 168);
    }

    /**
     * Eases out with a cubic curve and clamps progress to 0..1. For width 480, panel 168 and
     * progress 0.5, eased = 1 - 0.5^3 = 0.875, so the left edge is 480 - 147 = 333.
     */
    static int drawerLeft(int screenWidth, int panelWidth, double progress) {
        double bounded = Math.max(0.0, Math.min(1.0, progress));
        double eased = 1.0 - Math.pow(1.0 - bounded, 3.0);
        return screenWidth - (int) Math.round(panelWidth * eased);
    }

    /**
     * The server prompt check comes first, so a social entry with a server prompt gets 60 rather
     * than the compact social height; these values must match focusOffset and the card layouts.
     */
    static int cardHeight(SybevexNotificationHistory.Entry entry) {
        if (entry.serverPrompt() != null) {
            return 60;
        } else if (compactSocial(entry)) {
            return SOCIAL_CARD_HEIGHT;
        } else if (entry.pendingChoice()) {
            return CHOICE_CARD_HEIGHT;
        } else {
            return CARD_HEIGHT;
        }
    }

    /**
     * Returns true when no drawer is attached or the point lies outside it.
     */
    static boolean passesMouseToHost(boolean notificationsAttached, boolean insideDrawer) {
        return !notificationsAttached || !insideDrawer;
    }

    /**
     * Pure routing used by allowMouseClick: no drawer passes, inside captures, outside closes.
     */
    static DrawerClickRoute drawerClickRoute(boolean notificationsAttached, boolean insideDrawer) {
        if (!notificationsAttached) return DrawerClickRoute.PASS_TO_HOST;
        return insideDrawer ? DrawerClickRoute.CAPTURE_NOTIFICATION : DrawerClickRoute.CLOSE_NOTIFICATION;
    }

    /**
     * With a drawer attached, only Escape closes it; every other key is captured.
     */
    static DrawerKeyRoute drawerKeyRoute(boolean notificationsAttached, boolean escape) {
        if (!notificationsAttached) return DrawerKeyRoute.PASS_TO_HOST;
        return escape ? DrawerKeyRoute.CLOSE_NOTIFICATION : DrawerKeyRoute.CAPTURE_NOTIFICATION;
    }

    /**
     * Inactive buttons use the page fill, outline and tertiary text; active ones brighten fill and
     * outline while highlighted.
     */
    static ControlPaint closePaint(boolean active, boolean highlighted) {
        return new ControlPaint(active ? highlighted ? 0xFF27272A : SURFACE_ARGB
        : PAGE_ARGB, active && highlighted ? 0xFFCAA3FF
        : active ? 0xFF85858F : OUTLINE_ARGB, active ? TEXT_ARGB : TERTIARY_ARGB);
    }

    /**
     * Primary choices use the selected-tab purples, secondary ones the close-button greys, and
     * both share the same inactive look.
     */
    static ControlPaint choicePaint(boolean primary, boolean active, boolean highlighted) {
        if (!active) return new ControlPaint(PAGE_ARGB, OUTLINE_ARGB, TERTIARY_ARGB);
        if (primary) return new ControlPaint(highlighted ? SELECTED_TAB_HOVER_ARGB
        : SELECTED_TAB_ARGB, highlighted ? 0xFFCAA3FF : 0xFF85858F, TEXT_ARGB);
        return new ControlPaint(highlighted ? 0xFF27272A : SURFACE_ARGB,
        highlighted ? 0xFFCAA3FF : 0xFF85858F, TEXT_ARGB);
    }

    static UiTheme notificationTheme() {
        return notificationTheme(false);
    }

    /**
     * Every corner radius and the soft shadow are zeroed, so cards and buttons draw square with
     * only a one-unit hairline; the compact flag does not change any value set here.
     */
    private static UiTheme notificationTheme(boolean compact) {
        return UiTheme.builder()
                .color("color.background", rgba(PAGE_ARGB))
                .color("color.surface", rgba(SURFACE_ARGB))
                .color("color.surface.raised", rgba(SURFACE_ARGB))
                .color("color.accent", rgba(ACCENT_ARGB))
                .color("color.text", rgba(TEXT_ARGB))
                .color("color.text.muted", rgba(MUTED_ARGB))
                .color("color.outline", rgba(OUTLINE_ARGB))
                .color("notifications.card.outline", rgba(CARD_OUTLINE_ARGB))
                .metric("metric.radius.small", 0.0)
                .metric("metric.radius.medium", 0.0)
                .metric("metric.radius.large", 0.0)
                .metric("metric.shadow.soft", 0.0)
                .metric("metric.stroke.hairline", 1.0)
                .typography("typography.body", new Typography("default", 9.0, 400, 11.0, 0.0))
                .typography("typography.label", new Typography("default", 10.0, 400, 11.0, 0.0))
                .typography("typography.heading", new Typography("default", 11.0, 400, 13.0, 0.0))
                .build();
    }

    /**
     * Splits packed ARGB into channels, so 0x80102030 gives red 16, green 32, blue 48 and alpha
     * 128.
     */
    private static ColorRgba rgba(int argb) {
        return new ColorRgba(
                argb >>> 16 & 255,
                argb >>> 8 & 255,
                argb & 255,
                argb >>> 24 & 255);
    }

    /**
     * Half-open test: the right and bottom edges are excluded, and a null rectangle contains
     * nothing.
     */
    static boolean containsDrawer(UiRect drawer, double mouseX, double mouseY) {
        return drawer != null && mouseX >= drawer.x() && mouseX < drawer.right()
        && mouseY >= drawer.y() && mouseY < drawer.bottom();
    }

    /**
     * The popup can extend left past the panel, so it counts as part of the drawer for click and
     * scroll routing.
     */
    private boolean insideDrawer(double mouseX, double mouseY) {
        return containsDrawer(retainedViewport(), mouseX, mouseY)
        || containsDrawer(expandedBounds, mouseX, mouseY);
    }

    /**
     * Compact social cards get icon roles (join when the primary label starts with "Join",
     * otherwise accept, and close for the secondary); other cards get labelled primary and
     * secondary buttons.
     */
    private class_4185 choiceButton(
            SybevexNotificationHistory.Entry entry, boolean primary
    ) {
        class_4185 button = method_37063(new DrawerButton(0, 0, 1,
        CHOICE_BUTTON_HEIGHT, field_22793, class_2561.method_43470(primary
        ? entry.primaryLabel() : entry.secondaryLabel()),
                compactSocial(entry) ? primary ? entry.primaryLabel().startsWith("Join")
        ? ControlRole.JOIN_ICON : ControlRole.ACCEPT_ICON : ControlRole.CLOSE_ICON
        : primary ? ControlRole.CHOICE_PRIMARY : ControlRole.CHOICE_SECONDARY,
        ignored -> {
                    // Presses while offline are ignored, even if the button is enabled.
                    if (!SybevexOnlineControls.online()) return;
                    SybevexNotificationHistory.choose(entry.id(), primary
                    ? SybevexNotificationHistory.Choice.PRIMARY
                    : SybevexNotificationHistory.Choice.SECONDARY);
                    method_41843();
                }));
        SybevexOnlineControls.update(button, entry.actionable(), button.method_25369().getString());
        return button;
    }

    /**
     * Builds the scroll view: the connection card first, then entries with pending choices first,
     * each section introduced by a heading with its count, and an optional tail spacer.
     */
    private UiNode notificationList(
            List<SybevexNotificationHistory.Entry> entries, ConnectionStatus status
    ) {
        ArrayList<UiNode> cards = new ArrayList<>();
        if (status != null) cards.add(connectionCard(status));
        long now = System.currentTimeMillis();
        String previous = null;
        for (SybevexNotificationHistory.Entry entry : orderedEntries(entries)) {
            String section = section(entry);
            // A heading is inserted only when the section changes. Since orderedEntries groups
            // pending entries first, each section heading appears once.
            if (!section.equals(previous)) {
                long count = entries.stream().filter(item -> section(item)
                .equals(section)).count();
                cards.add(sectionHeading(section, count));
                previous = section;
            }
            cards.add(notificationCard(entry, now, previewDetail(entry)));
        }
        // The gap before the spacer is subtracted, so gap plus spacer add exactly the padding
        // listScroll asks for.
        if (listScroll.padding() > 0.0) cards.add(UiComponents.panel(SCROLL_TAIL_ID,
                LayoutSpec.fixed(1.0, Math.max(0.0, listScroll.padding() - CARD_GAP)),
        UiStyle.none()));
        return UiComponents.scrollView(LIST_ID, growingColumn(new Insets(
                1.0, 2.0, 1.0, 1.0), CARD_GAP), UiStyle.none(), ScrollSpec.vertical(),
        cards.toArray(UiNode[]::new));
    }

    /**
     * Stream sorting is stable for ordered streams, so entries keep their history order within the
     * pending and non-pending groups.
     */
    static List<SybevexNotificationHistory.Entry> orderedEntries(
            List<SybevexNotificationHistory.Entry> entries
    ) {
        return entries.stream().sorted(Comparator.comparingInt(entry ->
        entry.pendingChoice() ? 0 : 1)).toList();
    }

    /**
     * Pending entries go to requests on SOCIAL and attention otherwise; the rest go to activity on
     * SOCIAL and session otherwise.
     */
    private static String section(SybevexNotificationHistory.Entry entry) {
        if (entry.pendingChoice()) return entry.category()
        == SybevexNotificationHistory.Category.SOCIAL ? "requests" : "attention";
        return entry.category() == SybevexNotificationHistory.Category.SOCIAL
        ? "activity" : "session";
    }

    /**
     * Any key other than the three named sections gets the session label.
     */
    private static UiNode sectionHeading(String section, long count) {
        String label = switch (section) {
            case "requests" -> "Requests & invites";
            case "attention" -> "Needs attention";
            case "activity" -> "Activity";
            default -> "This play session";
        };
        return UiComponents.panel(id("notifications/section-" + section),
                LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1.0, SECTION_HEIGHT)
                .padding(new Insets(3.0, 0.0, 0.0, 0.0)).gap(4.0).build(), UiStyle.none(),
        UiComponents.text(id("notifications/section-" + section + "/label"), label,
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0.0, 12.0)
                .grow(1.0).build(), MUTED_STYLE),
        UiComponents.text(id("notifications/section-" + section + "/count"),
                Long.toString(count), LayoutSpec.fixed(18.0, 12.0), MUTED_STYLE));
    }

    /**
     * Repeated notifications show their count, so a title with count 3 becomes "title 3x"; a count
     * of 1 or less leaves the title unchanged.
     */
    private static String displayTitle(SybevexNotificationHistory.Entry entry) {
        return entry.count() > 1 ? entry.title() + " " + entry.count() + "x" : entry.title();
    }

    /**
     * Social entries use the short row card only when they carry no server prompt.
     */
    private static boolean compactSocial(SybevexNotificationHistory.Entry entry) {
        return entry.category() == SybevexNotificationHistory.Category.SOCIAL
        && entry.serverPrompt() == null;
    }
    /**
     * Package-visible form that shows the full detail text with no preview shortening.
     */
    static UiNode notificationCard(SybevexNotificationHistory.Entry entry, long now) {
        return notificationCard(entry, now, entry.detail());
    }

    /**
     * Draws the sender's head as a square the size of the smaller side, with the default skin when
     * the entry has no sender UUID and the corner radius from MenuUiRuntime, or 0 when it has
     * none.
     */
    private static void renderSenderHead(class_332 graphics,
            SybevexNotificationHistory.Entry entry, UiRect bounds) {
        class_8685 skin = entry.senderUuid() == null ? NativeDefaultPlayerSkin.get()
                : NativePlayerSkinRenderCache.get().getOrDefault(
                NativePlayerSkinRenderCache.unresolved(entry.senderUuid())).playerSkin();
        int size = Math.max(1, (int) Math.min(bounds.width(), bounds.height()));
        int x = (int) bounds.x(); int y = (int) bounds.y();
        UiRect head = new UiRect(x, y, size, size);
        Identifier headId = id("notifications/entry-" + entry.id() + "/head");
        Double radius = MenuUiRuntime.radius(headId, UiEditorStyles.PLAYER_HEAD);
        FabricUiCorners.draw(graphics, head, radius == null ? 0.0 : radius.doubleValue(),
        () -> FabricPlayerHeadRenderer.draw(graphics, skin, x, y, size));
    }

    /**
     * Three shapes: an empty panel for server prompts, which are painted later, the compact social
     * row, or a column with heading, detail and, for pending choices, an actions row.
     */
    private static UiNode notificationCard(
            SybevexNotificationHistory.Entry entry, long now, String previewDetail
    ) {
        // Only the outer panel is laid out; beforeNativeWidgetExtraction fills it with
        // serverCards.compact.
        if (entry.serverPrompt() != null) return surfacePanel(id("notifications/entry-" + entry.id()),
        cardLayout(entry), CARD_STYLE);
        if (compactSocial(entry)) return socialCard(entry, now, previewDetail);
        UiNode titleRow = UiComponents.panel(
                id("notifications/entry-" + entry.id() + "/heading"),
                LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1.0, 12.0).gap(5.0).build(),
        UiStyle.none(),
                UiComponents.text(id("notifications/entry-" + entry.id() + "/title"),
                displayTitle(entry), LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(
                0.0, 12.0).grow(1.0).build(), LABEL_STYLE),
                UiComponents.text(id("notifications/entry-" + entry.id() + "/time"),
                SybevexNotificationHistory.relativeTime(entry.createdAtMillis(), now),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(56.0, 12.0).build(),
        MUTED_STYLE), dismissSlot(id("notifications/entry-" + entry.id() + "/dismiss")));
        UiNode detail = text("notifications/entry-" + entry.id() + "/detail",
        previewDetail, 22.0, MUTED_STYLE);
        // The heading row is rebuilt with the head slot in front, because the node's children are
        // only read here, never changed in place.
        if (entry.hasSenderHead()) {
            ArrayList<UiNode> heading = new ArrayList<>(titleRow.children());
            heading.addFirst(UiComponents.panel(
                    id("notifications/entry-" + entry.id() + "/head"),
            LayoutSpec.fixed(12.0, 12.0), UiStyle.none())
            .withTemplate(UiEditorStyles.PLAYER_HEAD));
            titleRow = UiComponents.panel(titleRow.id(), titleRow.layout(),
            titleRow.style(), heading.toArray(UiNode[]::new));
        }
        if (!entry.pendingChoice()) return surfacePanel(id("notifications/entry-" + entry.id()),
        cardLayout(entry), CARD_STYLE, titleRow, detail);
        // With an empty secondary label the actions row holds only the primary slot, so one button
        // fills the row.
        return surfacePanel(id("notifications/entry-" + entry.id()), cardLayout(entry),
                CARD_STYLE, titleRow, detail,
                UiComponents.panel(id("notifications/entry-" + entry.id() + "/actions"),
                LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(-1.0, CHOICE_BUTTON_HEIGHT)
                .gap(CHOICE_BUTTON_GAP).build(), UiStyle.none(), entry.secondaryLabel()
                .isEmpty() ? new UiNode[] { growingSlot(choiceSlot(entry.id(), true)) }
                : new UiNode[] { growingSlot(choiceSlot(entry.id(), true)),
                        growingSlot(choiceSlot(entry.id(), false)) }));
    }

    /**
     * A single row: optional 24x24 head, a text column with title, compact time and summary, then
     * either 16x16 choice slots or a dismiss slot.
     */
    private static UiNode socialCard(
            SybevexNotificationHistory.Entry entry, long now, String detail
    ) {
        String path = "notifications/entry-" + entry.id();
        // Three fixed detail phrases are replaced by short summaries; any other detail shows the
        // preview text.
        String summary = entry.detail().equals("sent you a friend request")
                ? "Friend request" : entry.detail().equals("invited you to join")
                || entry.detail().equals("invited you to play") ? "Invited to play" : detail;
        ArrayList<UiNode> children = new ArrayList<>();
        if (entry.hasSenderHead()) children.add(UiComponents.panel(id(path + "/head"),
        LayoutSpec.fixed(24.0, 24.0),
        UiStyle.none())
        .withTemplate(UiEditorStyles.PLAYER_HEAD));
        children.add(UiComponents.panel(id(path + "/text"),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0.0, 26.0)
                .grow(1.0).gap(2.0).build(), UiStyle.none(),
                UiComponents.panel(id(path + "/heading"),
                LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1.0, 12.0)
                .gap(3.0).build(), UiStyle.none(),
                UiComponents.text(id(path + "/title"), displayTitle(entry),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0.0, 12.0)
                .grow(1.0).build(), MUTED_TITLE_STYLE),
                UiComponents.text(id(path + "/time"), compactTime(entry.createdAtMillis(), now),
                LayoutSpec.fixed(24.0, 12.0), MUTED_STYLE)
        ), text(path + "/detail", summary, 12.0, MUTED_STYLE)));
        // Pending entries have no dismiss slot, so they can only be cleared by making a choice.
        if (entry.pendingChoice()) {
            children.add(UiComponents.panel(choiceSlot(entry.id(), true),
                    LayoutSpec.fixed(16.0, 16.0), UiStyle.none()));
            if (!entry.secondaryLabel().isEmpty()) {
                children.add(UiComponents.panel(choiceSlot(entry.id(), false), LayoutSpec.fixed(
                16.0, 16.0), UiStyle.none()));
            }
        } else {
            children.add(UiComponents.panel(id(path + "/dismiss"),
            LayoutSpec.fixed(16.0, 16.0), UiStyle.none()));
        }
        return surfacePanel(id(path), LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(-1.0, SOCIAL_CARD_HEIGHT).padding(Insets.all(5.0)).gap(4.0)
                .alignment(LayoutAlignment.STRETCH, LayoutAlignment.CENTER).build(),
        CARD_STYLE, children.toArray(UiNode[]::new));
    }

    private static final UiStyle MUTED_TITLE_STYLE = textStyle("color.text", "typography.body");

    /**
     * Counts whole minutes, clamped at 0 for future times: under 1 is "now", 90 gives "1h", 3000
     * gives "2d", and 144000 (100 days) or more gives "99d+".
     */
    private static String compactTime(long created, long now) {
        long minutes = Math.max(0L, (now - created) / 60_000L);
        return minutes == 0 ? "now" : minutes < 60 ? minutes + "m"
        : minutes < 1_440 ? minutes / 60 + "h"
        : minutes < 144_000 ? minutes / 1_440 + "d" : "99d+";
    }
    /**
     * The progress fill clamps to 0..1, so the -1 value that marks no measured progress draws an
     * empty bar.
     */
    static UiNode connectionCard(ConnectionStatus status) {
        return surfacePanel(id("notifications/connection"), LayoutSpec.builder(
        LayoutDirection.COLUMN).preferredSize(-1.0, CONNECTION_CARD_HEIGHT)
        .padding(Insets.all(5.0)).gap(3.0).build(), CARD_STYLE,
        UiComponents.panel(id("notifications/connection/heading"),
                LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1.0, 12.0)
                .gap(4.0).build(), UiStyle.none(),
                UiComponents.text(id("notifications/connection/title"), status.title(),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0.0, 12.0)
                .grow(1.0).build(), LABEL_STYLE),
                dismissSlot(id("notifications/connection/dismiss"))),
        text("notifications/connection/detail", status.detail(), 22.0, MUTED_STYLE),
        UiComponents.panel(id("notifications/connection/progress"),
                LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1.0, 3.0)
                .build(), new UiStyle("color.outline", null, null, null,
                null, false, 1.0), UiComponents.panel(
                id("notifications/connection/progress-fill"), LayoutSpec.builder(
                LayoutDirection.COLUMN).percentSize(Math.max(0.0,
                Math.min(1.0, status.progress())), 1.0).build(),
                new UiStyle("color.accent", null, null, null, null, false, 1.0))),
                UiComponents.panel(id("notifications/connection/refresh"), LayoutSpec.builder(
                LayoutDirection.COLUMN).percentSize(1.0, -1.0).minimumSize(0.0,
                CHOICE_BUTTON_HEIGHT + 2).maximumSize(-1.0, CHOICE_BUTTON_HEIGHT + 2).build(),
                UiStyle.none()));
    }

    private static UiNode surfacePanel(
            Identifier identifier, LayoutSpec layout,
            UiStyle style, UiNode... children
    ) {
        return UiComponents.panel(identifier, layout, style, children);
    }

    /**
     * Each card's height comes from cardHeight, so standard and choice cards match focusOffset.
     */
    private static LayoutSpec cardLayout(SybevexNotificationHistory.Entry entry) {
        return LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0,
        cardHeight(entry)).padding(Insets.all(5.0)).gap(3.0).build();
    }

    /**
     * A preferred height of 0 with grow 1 makes the column take whatever height its parent leaves.
     */
    private static LayoutSpec growingColumn(Insets padding, double gap) {
        return LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0, 0.0)
        .grow(1.0).padding(padding).gap(gap).build();
    }

    /**
     * Slots in one row share the width equally through grow 1 and are CHOICE_BUTTON_HEIGHT tall.
     */
    private static UiNode growingSlot(Identifier identifier) {
        return UiComponents.panel(identifier,
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0.0,
                CHOICE_BUTTON_HEIGHT).grow(1.0).build(), UiStyle.none());
    }

    private static UiNode dismissSlot(Identifier identifier) {
        return UiComponents.panel(identifier,
        LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(12.0,
        12.0).build(), UiStyle.none());
    }

    private static UiNode slot(Identifier identifier, double width) {
        return UiComponents.panel(identifier,
        LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(width,
        20.0).build(), UiStyle.none());
    }

    private static UiNode text(String path, String value, double height, UiStyle style) {
        return UiComponents.text(id(path), value,
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0, height).build(), style);
    }

    private static UiStyle textStyle(String color, String typography) {
        return new UiStyle(null, color, typography, null, null, false, 1.0);
    }

    /**
     * Must match the ids used by both the card builders and afterRetainedLayout when placing
     * choice buttons.
     */
    private static Identifier choiceSlot(long entryId, boolean primary) {
        return id("notifications/entry-" + entryId + (primary ? "/primary" : "/secondary"));
    }

    /**
     * True only when bounds lie fully inside the container; partial overlap or a null on either
     * side gives false.
     */
    private static boolean visibleInside(UiRect container, UiRect bounds) {
        return container != null && bounds != null
                && bounds.x() >= container.x() && bounds.right() <= container.right()
                && bounds.y() >= container.y() && bounds.bottom() <= container.bottom();
    }

    /**
     * Hides the widget when it should not show or has no bounds; otherwise it rounds the position
     * and size, keeps the size at least 1, and binds the widget to its layout bounds in
     * MenuUiRuntime.
     */
    private static void place(class_339 widget, UiRect bounds, boolean visible) {
        if (widget == null) return;
        widget.field_22764 = visible && bounds != null;
        if (!widget.field_22764) return;
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    /**
     * All drawer ids share the sybevex namespace.
     */
    private static Identifier id(String path) { return Identifier.of("sybevex", path); }

    /**
     * Recomputes where notificationList places the focused card: each new section adds 20 (16
     * heading + 4 gap) and each card adds its height + 4. The second card after one pending choice
     * card in a section is at 20 + 72 = 92; an id not found gives 0.
     */
    private static int focusOffset(
            List<SybevexNotificationHistory.Entry> entries, long focusEntryId
    ) {
        int offset = 0;
        String previous = null;
        for (SybevexNotificationHistory.Entry entry : orderedEntries(entries)) {
            String section = section(entry);
            if (!section.equals(previous)) {
                offset += SECTION_HEIGHT + CARD_GAP;
                previous = section;
            }
            if (entry.id() == focusEntryId) return offset;
            offset += cardHeight(entry) + CARD_GAP;
        }
        return 0;
    }

    /**
     * Open progress measured from openedNanos; it also reflects the closing animation.
     */
    private double openProgress() {
        return drawerTransition.progress(System.nanoTime(), openedNanos);
    }

    static double drawerProgress(long elapsedNanos) {
        return SybevexDrawerTransition.progress(elapsedNanos);
    }

    /**
     * Scales only the alpha byte, so 0xFF112233 at 0.5 becomes alpha round(127.5) = 128 with the
     * RGB unchanged.
     */
    private static int withOpacity(int color, double opacity) {
        int alpha = (int) Math.round((color >>> 24) * Math.max(0.0, Math.min(1.0, opacity)));
        return alpha << 24 | color & 0xFFFFFF;
    }

    /**
     * The secondary button is created even when its label is empty; it is never placed, because
     * its slot is missing from the layout.
     */
    private record ChoiceWidgets(class_4185 primary, class_4185 secondary) {}

    /**
     * Routes from drawerClickRoute and drawerKeyRoute, consumed by the input hooks.
     */
    enum DrawerClickRoute { PASS_TO_HOST, CAPTURE_NOTIFICATION, CLOSE_NOTIFICATION }
    enum DrawerKeyRoute { PASS_TO_HOST, CAPTURE_NOTIFICATION, CLOSE_NOTIFICATION }
    record ControlPaint(int fillArgb, int outlineArgb, int textArgb) {}

    /**
     * The compact constructor bounds title and detail again and clamps progress to -1..1, so a
     * status built directly or by a supplier is limited too, though -0.3 here stays -0.3 rather
     * than becoming -1.
     */
    public record ConnectionStatus(String title, String detail, double progress) {
        public ConnectionStatus {
            title = boundedStatus(title, 80); detail = boundedStatus(detail, 220);
            progress = Double.isFinite(progress) ? Math.max(-1.0, Math.min(1.0, progress)) : 0.0;
        }
    }

    /**
     * Only DrawerButton has a selected state; other widgets or null are ignored.
     */
    private static void setSelected(class_4185 button, boolean selected) {
        if (button instanceof DrawerButton drawerButton) drawerButton.selected = selected;
    }

    /**
     * Selects both the paint scheme and whether DrawerButton draws text, a sprite icon or a drawn
     * icon.
     */
    private enum ControlRole {
        CLOSE,
        CLOSE_ICON,
        HEADER_CLOSE_ICON,
        TRASH,
        ACCEPT_ICON,
        JOIN_ICON,
        TAB,
        CHOICE_PRIMARY,
        CHOICE_SECONDARY
    }

    /**
     * Native button that draws itself with the drawer palette, fading every color by field_22765
     * through applyOpacity.
     */
    private static final class DrawerButton extends class_4185 {
        private final class_327 font; private final ControlRole role;
        private boolean selected;

        private DrawerButton(int x, int y, int width, int height, class_327 font,
        class_2561 message, ControlRole role, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
            this.font = Objects.requireNonNull(font, "font");
            this.role = Objects.requireNonNull(role, "role");
        }

        /**
         * Highlighted needs both field_22763 and method_25367, so inactive buttons never show
         * hover colors.
         */
        @Override protected void method_48579(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
            boolean highlighted = this.field_22763 && this.method_25367();
            int textColor;
            // Tabs keep their own fills because selection, not only activity, decides the color.
            if (role == ControlRole.TAB) {
                int fill = selected ? highlighted ? SELECTED_TAB_HOVER_ARGB
                : SELECTED_TAB_ARGB : highlighted ? TAB_HOVER_ARGB : PAGE_ARGB;
                SybevexSettingsButtonSkin.button(graphics, this.method_46426(), this.method_46427(),
                this.method_25368(), this.method_25364(),
                applyOpacity(fill, this.field_22765),
                applyOpacity(highlighted
                ? ACCENT_ARGB : OUTLINE_ARGB, this.field_22765));
                textColor = selected ? TEXT_ARGB : MUTED_ARGB;
            } else {
                // The TAB branch exists only to make the switch exhaustive; tabs never get here.
                ControlPaint paint = switch (role) {
                    case CLOSE, CLOSE_ICON, HEADER_CLOSE_ICON, TRASH, JOIN_ICON ->
                        closePaint(this.field_22763, highlighted);
                    case ACCEPT_ICON -> choicePaint(true, this.field_22763, highlighted);
                    case TAB -> throw new IllegalStateException("Tab paint was handled separately");
                    case CHOICE_PRIMARY -> choicePaint(true, this.field_22763, highlighted);
                    case CHOICE_SECONDARY -> choicePaint(false, this.field_22763, highlighted);
                };
                SybevexSettingsButtonSkin.button(graphics, this.method_46426(), this.method_46427(),
                this.method_25368(), this.method_25364(),
                applyOpacity(paint.fillArgb(), this.field_22765),
                applyOpacity(paint.outlineArgb(), this.field_22765));
                textColor = paint.textArgb();
            }
            // Header close and trash draw just a sprite inside the icon bounds from
            // SybevexSocialWorkspaceLayout, with no text, and skip drawing when those bounds are
            // not visible.
            if (role == ControlRole.HEADER_CLOSE_ICON || role == ControlRole.TRASH) {
                SybevexSocialWorkspaceLayout.ActionButton icon =
                        SybevexSocialWorkspaceLayout.headerIconBounds(
                        new SybevexSocialWorkspaceLayout.ActionButton(
                        this.method_46426(), this.method_46427(), this.method_55442(),
                        this.method_46427() + this.method_25364()));
                if (icon.visible()) NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED,
                SybevexMenuTextures.icon(role == ControlRole.TRASH ? "trash" : "close"),
                icon.left(), icon.top(), icon.width(), icon.height(),
                applyOpacity(this.field_22763 ? role == ControlRole.TRASH
                ? 0xFFC4B5FD : 0xFFFFFFFF : TERTIARY_ARGB, this.field_22765));
                return;
            }
            // Small icon roles draw a 10x10 icon centered in the button instead of their label.
            if (role == ControlRole.CLOSE_ICON || role == ControlRole.ACCEPT_ICON
            || role == ControlRole.JOIN_ICON) {
                int color = applyOpacity(this.field_22763
                ? 0xFFC4B5FD : TERTIARY_ARGB, this.field_22765);
                drawIcon(graphics, color);
                return;
            }
            // Centers the label horizontally and vertically by the font's field_2000; height 18
            // with field_2000 9 puts the text 4 units down.
            graphics.method_27534(font, method_25369(),
                    this.method_46426() + this.method_25368() / 2, this.method_46427()
                    + Math.max(0, (this.method_25364() - font.field_2000) / 2),
                    applyOpacity(textColor, this.field_22765));
        }

        /**
         * Centers a 10x10 icon: a close sprite, a check mark drawn from small rectangles, or, for
         * join, the send texture.
         */
        private void drawIcon(class_332 graphics, int color) {
            int x = this.method_46426() + (this.method_25368() - 10) / 2;
            int y = this.method_46427() + (this.method_25364() - 10) / 2;
            if (role == ControlRole.CLOSE_ICON) {
                NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED,
                        SybevexMenuTextures.icon("close"), x, y, 10, 10, color);
            } else if (role == ControlRole.ACCEPT_ICON) {
                // The check is made of 2x2 steps: three going down-right from y+4, then six going
                // up-right from x+3, meeting at the bottom of the tick.
                for (int i = 0; i < 3; i++) {
                    graphics.method_25294(x + i, y + 4 + i, x + i + 2, y + 6 + i, color);
                }
                for (int i = 0; i < 6; i++) {
                    graphics.method_25294(x + 3 + i, y + 6 - i, x + 5 + i, y + 8 - i, color);
                }
            } else {
                // Submit the send texture directly so it is sampled with linear filtering.
                class_1044 texture = class_310.method_1551().method_1531()
                        .method_4619(SybevexResourceIds.id("textures/gui/social/send.png"));
                ((GuiGraphicsAccessor) graphics).sybevex$renderState()
                        .submitGuiElement(new BlitRenderState(NativePipeline.GUI_TEXTURED,
                        TextureSetup.singleTexture(NativeTextureSampling.clamp(texture.method_4624(),
                        NativeTextureFilter.LINEAR)), NativeGui.pose2d(graphics), x, y, x + 10, y + 10,
                        0.0F, 1.0F, 0.0F, 1.0F, color, NativeGui.scissor()));
            }
        }

        /**
         * Multiplies alpha by opacity and clamps to 0..255, so alpha 255 at opacity 0.4 gives 102.
         */
        private static int applyOpacity(int argb, float opacity) {
            int alpha = Math.max(0, Math.min(255, Math.round((argb >>> 24 & 255) * opacity)));
            return alpha << 24 | argb & 0xFFFFFF;
        }
    }

}
