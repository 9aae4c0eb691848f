package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.engine.UiLayoutEntry;
import dev.sybevex.ui.engine.ViewportState;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class SybevexSettingsScreen extends FabricRetainedUiScreen {
    private static final Identifier HEADER_VERSION_SLOT_ID = retainedId("header/version");
    static final Identifier CONTENT_SCROLL_ID = retainedId("content-scroll");

    /**
     * Volatile, so a write from any thread is seen by the next frame without locking. A blank
     * label is never drawn.
     */
    private static volatile String runtimeModLabel = "";
    private static volatile String runtimeMinecraftLabel = "";

    private final class_437 parent;
    private Category category = Category.CAMERA;
    private String selectedSectionId = "general";
    /**
     * Both maps are copies, so merging and editing never change the runtime's own map.
     */
    private final Map<String, String> initialPreferences = new LinkedHashMap<>(
            LocalClientSettingsRuntime.menuPreferences());
    private final Map<String, String> pendingPreferences = new LinkedHashMap<>(initialPreferences);
    private String expandedPreference;
    private SybevexSettingsChoice expandedChoice;
    private boolean pendingAccessoryWarpedEmotesEnabled;
    private int pendingEmoteMorphWarpingMultiplier;
    private boolean friendPermissionLoaded;
    private boolean friendPermissionConnected;
    private int savedMenuBackgroundBlur;
    private String status = "";
    private boolean statusError;
    private String displayedStatus = "";
    private boolean displayedStatusError;
    private long statusStartedNanos;
    private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
    private final List<NavigationHitbox> navigationHitboxes = new ArrayList<>();
    private final List<RenderedSettingGroup> renderedSettingGroups = new ArrayList<>();
    private class_342 searchBox;
    private PixelRect reportBugRect;
    private double scrollOffset;
    private double targetScrollOffset;
    private long lastScrollFrameNanos;
    private boolean savingAccountSettings;
    private WardrobeUiScale.Viewport viewport;
    private UiLayoutEntry runtimeModSlot;
    private UiLayoutEntry runtimeMinecraftSlot;
    private UiLayoutEntry searchCueSlot;
    private UiRect navigationScrollViewport;
    private final long marqueeStartedNanos = System.nanoTime();

    private record RenderedSetting(
            SettingsUiLayoutStore.Setting setting,
            double baseY,
            double height) {}

    private record RenderedSettingGroup(
            String id,
            String label,
            double baseY,
            List<RenderedSetting> settings) {
        private RenderedSettingGroup {
            // Stores an unmodifiable copy, so later changes to the caller's list do not affect
            // rendered groups. List.copyOf rejects null elements.
            settings = List.copyOf(settings);
        }
    }

    private static final class NavigationHitbox {
        private final SettingsUiLayoutStore.TabSection section;
        private final PixelRect rect;
        /**
         * A non-null label makes renderNavigation draw a group heading with an underline at
         * groupLabelY, above this entry.
         */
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

    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double pointX, double pointY) {
            // The right and bottom edges are exclusive, so two rectangles that touch never both
            // contain the same point.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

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

    private void renderSearchCue(class_332 graphics) {
        if (searchCueSlot == null || searchCueSlot.viewportState() != ViewportState.VISIBLE) {
            return;
        }
        UiRect visible = searchCueSlot.bounds().intersection(searchCueSlot.clip());
        // The cue is a square sized to the smaller side of the visible area, rounded down, and it
        // is not drawn below 4 px. For extent 10 the lens is 8, and the handle blocks end exactly
        // at left + 10.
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
        // The visible rectangle is rounded outward so partly covered edge pixels are not clipped.
        // The pose pop and scissor disable run in finally, so an exception while drawing leaves
        // neither behind.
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
            // The label is centered vertically for an 8 px line, but never placed less than 1 px
            // below the top.
            graphics.method_51433(field_22793, fit(navigation.section().label(), rect.width() - 10),
                    rect.x() + 6, rect.y() + Math.max(1, (rect.height() - 8) / 2),
                    selected ? -3885571 : -6184534, false);
        }
    }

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

    private void renderSidebarRuntimeText(class_332 graphics, String value, int y) {
        // The text is drawn at 0.72 scale, so the width limit is converted to unscaled units. A
        // 100 px sidebar allows 138 native pixels.
        int availableAtNativeScale = Math.max(1, (int) Math.floor(navigationWidth() / 0.72F));
        graphics.method_51448().method_22903();
        try {
            NativeGui.translate(graphics, navigationLeft(), y);
            NativeGui.scale(graphics, 0.72F);
            graphics.method_51433(field_22793, fit(value, availableAtNativeScale), 0, 0, -9342598, false);
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    private void renderScrollableOptions(class_332 graphics) {
        // Every group and card subtracts the same rounded offset, so they all move together by
        // whole pixels.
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

    private void renderSettingGroupDivider(class_332 graphics, String label, int y) {
        int left = settingCardLeft();
        int right = left + settingCardWidth();
        int textWidth = field_22793.method_1727(label);
        int center = left + (right - left) / 2;
        int lineY = y + 5;
        // Each divider line stops 7 px short of the centered label on its side.
        graphics.method_25294(left, lineY, center - textWidth / 2 - 7, lineY + 1, -14211286);
        graphics.method_25294(center + textWidth / 2 + 7, lineY, right, lineY + 1, -14211286);
        graphics.method_51433(field_22793, label, center - textWidth / 2, y, -6184534, false);
    }

    private void renderSettingCard(class_332 graphics, RenderedSetting rendered, int y) {
        int left = settingCardLeft();
        int width = settingCardWidth();
        optionCard(graphics, left, y, width, (int) Math.round(rendered.height()));
        // For redesigned layouts and audience settings, only the card background is drawn here.
        if (uiLayout.redesigned() || isAudienceSetting(rendered.setting())) {
            return;
        }
        // The control takes a layout-defined fraction of the inner width, but at least 72 px. The
        // text gets the rest minus 26 px, but at least 40. For example, width 316 with fraction
        // 0.35 gives a control of 105 and text of 185.
        int controlWidth = Math.max(72, (int) Math.round((width - 16) * uiLayout.metrics().controlWidth()));
        int textWidth = Math.max(40, width - controlWidth - 26);
        graphics.method_51433(field_22793, fit(rendered.setting().title(), textWidth), left + 9, y + 8, -723723, false);
        graphics.method_51433(field_22793, fit(rendered.setting().description(), textWidth), left + 9,
                y + 21, -6184534, false);
        int textY = y + 34;
        // Only "text" content entries are drawn, each on its own 11 px row below the description.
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

    private void renderScrollbar(class_332 graphics) {
        int trackTop = contentViewportTop();
        int trackHeight = Math.max(1, contentViewportBottom() - trackTop);
        int trackX = contentPaneRight() - 7;
        graphics.method_25294(trackX, trackTop, trackX + 3, trackTop + trackHeight, -14211286);
        int maximum = maximumScrollOffset();
        // When nothing scrolls, the thumb fills the whole track, and the thumbY branch never
        // divides by a zero maximum. For example, a 200 px track showing 400 px of content gives a
        // 100 px thumb. Halfway through the range, the thumb sits 50 px down.
        int thumbHeight = maximum == 0
                ? trackHeight
                : Math.max(18, (int) Math.round(trackHeight * ((double) trackHeight / contentHeight())));
        int travel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = maximum == 0
                ? trackTop
                : trackTop + (int) Math.round(travel * (scrollOffset / maximum));
        graphics.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbHeight, -6591779);
    }

    private void renderStatus(class_332 graphics) {
        if (status.isBlank()) {
            // Resetting this when the status is blank lets the same message fade in again later.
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
        double opacity = statusOpacity(elapsedMillis, 3_000, 600);
        if (opacity <= 0.0D) {
            clearStatus();
            displayedStatus = "";
            return;
        }
        graphics.method_51433(field_22793, fit(status, contentPaneRight() - contentPaneLeft() - 28),
                contentPaneLeft() + 12, panelTop() + panelHeight() - 13,
                withOpacity(statusError ? -1016712 : -6184534, opacity), false);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        mouseX = uiXCoordinate(mouseX);
        mouseY = uiYCoordinate(mouseY);
        // The position is converted to UI space before the hit test. Scroll over the navigation
        // goes straight to the retained host and is consumed.
        if (routesScrollToNavigation(navigationScrollViewport, mouseX, mouseY)) {
            retainedHost().mouseScrolled(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    static boolean routesScrollToNavigation(UiRect navigationViewport, double mouseX, double mouseY) {
        // A missing or zero-area navigation viewport never captures scroll.
        return navigationViewport != null
                && navigationViewport.width() > 0.0D
                && navigationViewport.height() > 0.0D
                && navigationViewport.contains(mouseX, mouseY);
    }

    static int scrollMaximum(int contentHeight, int viewportHeight) {
        if (contentHeight < 0 || viewportHeight < 0) {
            throw new IllegalArgumentException("Settings scroll dimensions must be non-negative");
        }
        return Math.max(0, contentHeight - viewportHeight);
    }

    static double smoothScrollOffset(double current, double target, double smoothingPerSecond, double elapsedSeconds) {
        // Rejects NaN, infinities, a smoothing rate of zero or less, and negative elapsed time
        // rather than returning a corrupt offset.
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

    static double statusOpacity(long elapsedMillis, int visibleMillis, int fadeMillis) {
        if (elapsedMillis < 0L || visibleMillis < 0 || fadeMillis < 0) {
            throw new IllegalArgumentException("Status timing must be non-negative");
        }
        if (elapsedMillis <= visibleMillis) {
            return 1.0D;
        }
        // The cast to long keeps visibleMillis + fadeMillis from overflowing int. With 3000
        // visible and 600 fade, 3300 ms gives 0.5 and anything from 3600 ms on gives 0.
        if (fadeMillis == 0 || elapsedMillis >= (long) visibleMillis + fadeMillis) {
            return 0.0D;
        }
        return 1.0D - ((double) (elapsedMillis - visibleMillis) / (double) fadeMillis);
    }

    private static int withOpacity(int color, double opacity) {
        double bounded = Math.max(0.0D, Math.min(1.0D, opacity));
        // Scales the color's own alpha using an unsigned shift, so an alpha of 255 at opacity 0.5
        // becomes 128. The RGB bits are kept unchanged.
        int alpha = (int) Math.round((color >>> 24) * bounded);
        return alpha << 24 | (color & 0x00FF_FFFF);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Restores the blur value that was saved earlier before returning to the parent screen.
        field_22787.field_1690.method_57702().method_41748(savedMenuBackgroundBlur);
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Skipped while account settings are saving. After a merge the baseline matches the
        // runtime map, so this block does not run again until the remote preferences change.
        if (!savingAccountSettings && !initialPreferences.equals(LocalClientSettingsRuntime.menuPreferences())) {
            mergeRemotePreferences(initialPreferences, pendingPreferences,
                    LocalClientSettingsRuntime.menuPreferences());
            if (uiLayout.redesigned()) {
                applyRedesignedLegacyValues();
            }
            method_41843();
        }
        // When connectivity flips, the permission is marked for reloading and any open preference
        // is collapsed before the rebuild.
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

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        // Double-click detection uses the raw event, before it is converted to canvas coordinates.
        NativeInput.doubleClick(this, event);
        event = canvasEvent(event);
        // The open popover gets the click first. A click outside the choice clears the expanded
        // preference, rebuilds the widgets, and is not passed on.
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
        // Applies a remote value only where the pending value still equals the old baseline, so
        // local edits survive a remote refresh. A key missing from both maps also counts as
        // unchanged, so new remote keys are added. For example, with baseline a=1, pending a=2 and
        // remote a=3, pending keeps 2; with pending a=1 it becomes 3.
        remote.forEach((key, value) -> {
            if (Objects.equals(pending.get(key), baseline.get(key))) {
                pending.put(key, value);
            }
        });
        // The baseline must be updated after the loop, because the loop compares against the old
        // baseline. After this, later remote values are judged against what was last received.
        baseline.putAll(remote);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        event = canvasEvent(event);
        return super.method_25406(event.x(), event.y(), event.button());
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        event = canvasEvent(event);
        // Drag deltas are divided by the render scale so they are in the same canvas units as the
        // converted position.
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

    private void showSection(String sectionId) {
        // Sections that are unavailable in this build profile are ignored.
        if (!isAvailableSection(sectionId, SybevexBuildProfile.development())) {
            return;
        }
        // Reselecting the current section keeps its scroll position. Switching sections resets the
        // local and retained scroll, the frame timing and the status.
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

}
