package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobePanelLayout;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import net.minecraft.class_332;
import net.minecraft.class_437;

/// In-game wardrobe screen with its panels, emote wheel and layout editor.
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    // Hover delay before a live preview starts and grace period before it is released, in nanoseconds.
    private final WardrobeHoverPreviewGate<EquippedEmoteHover> equippedEmoteHover =
            new WardrobeHoverPreviewGate<>(
                    200_000_000L,
                    350_000_000L);

    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();

    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();

    /**
     * Preview keys whose live preview failed. Entries are matched against
     * EquippedEmoteHover.previewKey().
     */
    private final Set<String> failedHoveredEmotePreviews = new HashSet<>();

    private WardrobeUiLayoutStore.Layout layout;

    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();

    /**
     * -1 means no slot is selected. The same applies to emoteAssignmentTargetSlot.
     */
    private int selectedEmoteWheelSlot = -1;

    private long selectedEmotePreviewStartedNanos;

    private int emoteAssignmentTargetSlot = -1;

    private boolean editingLayout;

    private boolean fillerCosmetics;

    /**
     * Name of the layout element the editor currently targets.
     */
    private String selectedElement = "catalogue";

    private PixelRect opacitySliderRect;

    private PixelRect layoutWindowRect;

    private WardrobeSettingsPopup settingsPopup;

    private TextEdit textEdit;

    private float animationTicks;

    private boolean promoCodeOpen;

    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel =
            new WardrobeSessionErrorLog.PanelState();

    /// Kinds of preview batches opened around a group of live previews.
    private enum PreviewBatchKind {
        SKIN_IMPORT,

        CATALOGUE,

        EQUIPPED,

        EMOTES
    }

    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {

        /**
         * Missing source and value default to null.
         */
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record EquippedEmoteHover(int slotIndex, String previewKey) {

        /**
         * Rejects negative slots and a null preview key, so the hover gate never tracks a value
         * with no slot.
         */
        private EquippedEmoteHover {
            if (slotIndex < 0) throw new IllegalArgumentException("Slot index must be non-negative");
            Objects.requireNonNull(previewKey, "previewKey");
        }
    }

    /// Integer screen-space rectangle used for layout and hit testing.
    record PixelRect(int x, int y, int width, int height) {

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Half-open bounds: the right and bottom edges are outside, so adjacent rects never both
         * contain a point.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * Disjoint rects give a width or height of 0, not a negative one. The origin can still lie
         * outside both rects.
         */
        PixelRect intersection(PixelRect other) {
            final int left = Math.max(x, other.x());
            final int top = Math.max(y, other.y());
            final int right = Math.min(right(), other.right());
            final int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private void renderEmoteHeadOverlay(
            final class_332 graphics,
            final PixelRect panel,
            final int mouseX,
            final int mouseY,
            final float tickDelta) {
        final WardrobePanelLayout panelLayout = layout.emoteWheelPanel();
        panel(graphics, panel, theme.surface(), theme.border(), theme.panelSprite());
        final LocalEmoteWheelRuntime runtime = LocalEmoteWheelRuntime.instance();
        runtime.ensureLoaded();
        final LocalEmoteWheelStore.Snapshot wheel = runtime.snapshot().orElse(null);
        final int count = 7;
        // Worked example for a 480 px panel: gap = 5, slotWidth = (468 - 30) / 7 = 62, totalWidth
        // = 62 * 7 + 30 = 464, slotHeight = min(panel height - 8, 68), at least 16.
        final int gap = Math.max(2, Math.min(5, panel.width() / 96));
        final int availableWidth = Math.max(1, panel.width() - 12);
        final int slotWidth = Math.max(10, (availableWidth - gap * (count - 1)) / count);
        final int slotHeight = Math.max(16, Math.min(panel.height() - 8, slotWidth + 6));
        final int totalWidth = slotWidth * count + gap * (count - 1);
        final int startX = panel.x() + centeredContentOffset(panel.width(), totalWidth);
        final int startY = panel.y() + centeredContentOffset(panel.height(), slotHeight);
        // Read once per frame, so the hover gate update and the preview extraction see the same
        // timestamp.
        final long onenteredAtNanos = System.nanoTime();
        EquippedEmoteHover hoveredEmote = null;
        // Any open overlay, the layout editor or filler mode turns off both hover previews and the
        // selected-slot live preview.
        final boolean hoverInteractionEnabled = !fillerCosmetics
                && !editingLayout
                && !promoCodeOpen
                && purchaseBasket.prompt() == null
                && settingsPopup == null
                && !sessionErrorPanel.open();
        // First pass: draws slot backgrounds and finds the hovered slot. The hover gate must be
        // updated before the live preview slot can be chosen, so content is drawn in a second
        // pass.
        for (int slot = 0; slot < count; slot++) {
            final PixelRect slotRect = new PixelRect(
                    startX + slot * (slotWidth + gap),
                    startY,
                    slotWidth,
                    slotHeight);
            final LocalEmoteWheelStore.Assignment assignment = wheel == null
                    ? null
                    : wheel.slot(slot).assignment().orElse(null);
            final boolean hovered = slotRect.contains(mouseX, mouseY);
            final boolean selected = slot == selectedEmoteWheelSlot || slot == emoteAssignmentTargetSlot;
            // The 22 px threshold matches the second pass: shorter slots show only a name, so they
            // never start a hover preview.
            if (hoverInteractionEnabled && hovered && assignment != null
                    && slotRect.height() >= 22) {
                hoveredEmote = equippedEmoteHover(slot, assignment.emote());
            }
            backgroundFill(
                    graphics,
                    slotRect,
                    selected ? panelLayout.selectionColor()
                            : hovered ? theme.cardHover() : theme.card(),
                    selected ? theme.accentSprite() : hovered
                            ? theme.cardHoverSprite() : theme.cardSprite());
            roundedFill(graphics,
                    slotRect,
                    selected ? panelLayout.selectionColor() : theme.border(),
                    selected ? theme.accentSprite() : theme.borderSprite());
        }
        // Layout editing is transparent; only an active interactive Wardrobe surface may consume hover.
        equippedEmoteHover.update(hoveredEmote, onenteredAtNanos);
        EquippedEmoteHover livePreview = hoverInteractionEnabled
                ? selectedEquippedEmotePreview(wheel)
                : null;
        // Preview keys that failed before stay skipped. Without this check a failing preview would
        // be retried every frame.
        if (livePreview != null
                && failedHoveredEmotePreviews.contains(livePreview.previewKey())) {
            livePreview = null;
        }
        // A hover that has passed the gate's delay and has not failed before takes priority over
        // the selected slot's preview, and its start time comes from the gate.
        final boolean confirmedHoveredEmotePreview = hoveredEmote != null
                && equippedEmoteHover.isActive(hoveredEmote)
                && !failedHoveredEmotePreviews.contains(hoveredEmote.previewKey());
        final int livePreviewSlot = liveEquippedEmotePreviewSlot(
                livePreview == null ? -1 : livePreview.slotIndex(),
                hoveredEmote == null ? -1 : hoveredEmote.slotIndex(),
                confirmedHoveredEmotePreview);
        final EquippedEmoteHover activeLivePreview =
                confirmedHoveredEmotePreview ? hoveredEmote : livePreview;
        final long livePreviewStartedAtNanos =
                confirmedHoveredEmotePreview ? equippedEmoteHover.activeSinceNanos()
                        : selectedEmotePreviewStartedNanos;
        // The batch is opened only when some slot will draw a live preview, and the finally block
        // closes it on the same condition, so a thumbnail that throws cannot leave the batch open.
        if (livePreviewSlot >= 0) beginPreviewBatch(PreviewBatchKind.EMOTES, panel);
        try {
            for (int slot = 0; slot < count; slot++) {
                final PixelRect slotRect = new PixelRect(
                        startX + slot * (slotWidth + gap),
                        startY,
                        slotWidth,
                        slotHeight);
                final LocalEmoteWheelStore.Assignment assignment = wheel == null
                        ? null
                        : wheel.slot(slot).assignment().orElse(null);
                // In filler mode the filler emote replaces the real assignment for drawing. Hover
                // is already off in this mode.
                final Integer filler = fillerCosmetics ? fillerLoadout.emoteAt(slot) : null;
                if (filler != null) {
                    renderEmoteThumbnailFallback(graphics, inset(slotRect, 2));
                } else if (assignment == null) {
                    // Empty slots show a 1-based slot number.
                    graphics.method_25300(field_22793,
                            Integer.toString(slot + 1),
                            slotRect.x() + slotRect.width() / 2,
                            slotRect.y() + Math.max(2, slotRect.height() / 2 - 4),
                            theme.muted());
                } else if (slotRect.height() >= 22) {
                    final SybevexWardrobeRuntime.EmoteItem wardrobeEmote =
                            coreEmote(assignment.emote());
                    final PixelRect thumbnailBounds = inset(slotRect, 2);
                    if (activeLivePreview != null && livePreviewSlot == slot) {
                        retainEmoteThumbnail(wardrobeEmote);
                        extractHoveredEmoteCardPreview(
                                graphics,
                                activeLivePreview.previewKey(),
                                wardrobeEmote,
                                assignment.emote(),
                                thumbnailBounds,
                                mouseX,
                                mouseY,
                                thumbnailBounds.contains(mouseX, mouseY),
                                tickDelta,
                                onenteredAtNanos,
                                livePreviewStartedAtNanos);
                    } else {
                        renderEmoteCardThumbnail(graphics, wardrobeEmote, thumbnailBounds);
                    }
                } else {
                    graphics.method_25300(field_22793,
                            fit(assignment.emote().displayName(), slotRect.width() - 4),
                            slotRect.x() + slotRect.width() / 2,
                            slotRect.y() + Math.max(2, slotRect.height() / 2 - 4),
                            theme.text());
                }
                addHotspot(new Hotspot(slotRect, Action.SELECT_EMOTE_SLOT, slot));
            }
        } finally {
            if (livePreviewSlot >= 0) finishPreviewBatch();
        }
    }

    private void renderLayoutTools(
            final class_332 graphics,
            final PixelRect area,
            final int mouseX,
            final int mouseY) {
        panel(graphics, area, theme.editorSurface(), theme.accent(), theme.editorSurfaceSprite());
        final WardrobeUiLayoutStore.Rect selectedRectangle = layout.rect(selectedElement);
        graphics.method_51433(field_22793,
                fit(selectedElement, area.width() - 16),
                area.x() + 8,
                area.y() + 7,
                theme.text(),
                false);
        int cursorX = area.x() + 8;
        final int chipY = area.y() + 19;
        // Layout positions and sizes are fractions shown as percents (0.25 -> "25.0%"). Z is shown
        // raw. Each chip returns the x where the next chip starts.
        cursorX = renderNumberChip(graphics, cursorX, chipY, "X", "element.x",
                selectedRectangle.x() * 100.0D, "%.1f", "%");
        cursorX = renderNumberChip(graphics, cursorX, chipY, "Y", "element.y",
                selectedRectangle.y() * 100.0D, "%.1f", "%");
        cursorX = renderNumberChip(graphics, cursorX, chipY, "W", "element.w",
                selectedRectangle.width() * 100.0D, "%.1f", "%");
        cursorX = renderNumberChip(graphics, cursorX, chipY, "H", "element.h",
                selectedRectangle.height() * 100.0D, "%.1f", "%");
        cursorX = renderNumberChip(graphics, cursorX, chipY, "Z", "element.z",
                selectedRectangle.z(), "%.0f", "");
        renderNumberChip(graphics, cursorX, chipY, "O", "element.opacity",
                selectedRectangle.opacity() * 100.0D, "%.0f", "%");
        graphics.method_51433(field_22793,
                fit(webToolStatus(), area.width() - 16),
                area.x() + 8,
                area.y() + 31,
                WardrobeLayoutDevServer.isRunning()
                        ? theme.text() : theme.muted(),
                false);

        // The full control set needs at least 270 x 103 px. Smaller areas get only a hint to
        // enlarge the editor.
        if (area.width() >= 270 && area.height() >= 103) {
            int rowY = area.y() + 46;
            cursorX = area.x() + 7;
            final String[] buttonLabels = {"<-", "->", "Up", "Dn", "W-", "W+", "H-", "H+"};
            final Action[] buttonActions = {
                    Action.LEFT,
                    Action.RIGHT,
                    Action.UP,
                    Action.DOWN,
                    Action.NARROWER,
                    Action.WIDER,
                    Action.SHORTER,
                    Action.TALLER
            };
            for (int index = 0; index < buttonLabels.length; index++) {
                customButton(graphics,
                        new PixelRect(cursorX, rowY, 30, 18),
                        buttonLabels[index],
                        buttonActions[index],
                        mouseX,
                        mouseY,
                        false);
                cursorX += 34;
            }
            rowY += 23;
            cursorX = area.x() + 7;
            cursorX = toolButton(graphics, cursorX, rowY, 34, "Z-", Action.Z_LOWER, mouseX, mouseY);
            cursorX = toolButton(graphics, cursorX, rowY, 34, "Z+", Action.Z_RAISE, mouseX, mouseY);
            cursorX += 4;
            final String opacityLabel = String.format(Locale.ROOT, "Opacity %.0f%%",
                    selectedRectangle.opacity() * 100.0D);
            graphics.method_51433(field_22793, opacityLabel, cursorX, rowY + 5, theme.text(), false);
            cursorX += Math.max(68, field_22793.method_1727(opacityLabel) + 7);
            // The slider takes the rest of the row but is never narrower than 24 px. The rect is
            // kept in a field so input handling uses this frame's position.
            opacitySliderRect = new PixelRect(cursorX, rowY,
                    Math.max(24, area.right() - cursorX - 7), 18);
            final PixelRect sliderTrack = new PixelRect(opacitySliderRect.x(),
                    opacitySliderRect.y() + 7,
                    opacitySliderRect.width(),
                    4);
            backgroundFill(graphics, sliderTrack, theme.card(), theme.cardSprite());
            // Handle position example: opacity 0.5 on a 101 px slider gives x + 50. Using width -
            // 1 keeps opacity 1.0 on the last pixel.
            final int handleX = opacitySliderRect.x()
                    + (int) Math.round(selectedRectangle.opacity() * (opacitySliderRect.width() - 1));
            roundedFill(graphics, new PixelRect(handleX - 4, rowY + 3, 8, 12),
                    theme.accent(), theme.accentSprite());
            rowY += 23;
            cursorX = area.x() + 7;
            cursorX = toolButton(graphics, cursorX, rowY, 48, "Import", Action.IMPORT, mouseX, mouseY);
            cursorX = toolButton(graphics, cursorX, rowY, 48, "Export", Action.EXPORT, mouseX, mouseY);
            cursorX = toolButton(graphics, cursorX, rowY, 42, "Reset", Action.RESET, mouseX, mouseY);
            return;
        }
        graphics.method_51433(field_22793,
                fit("Enlarge the editor to show every control", area.width() - 16),
                area.x() + 8,
                area.y() + Math.min(area.height() - 11, 33),
                theme.muted(),
                false);
    }

    private void renderLayoutEditorWindow(
            final class_332 graphics,
            final int mouseX,
            final int mouseY) {
        // Centered with at least an 8 px margin. Width is capped at 760 and height at 374.
        final int width = Math.min(760, uiWidth() - 16);
        final int height = Math.min(374, uiHeight() - 16);
        final int x = Math.max(8, (uiWidth() - width) / 2);
        final int y = Math.max(8, (uiHeight() - height) / 2);
        final PixelRect popup = new PixelRect(x, y, width, height);
        // Records the most recently drawn editor window, whichever render method drew it.
        layoutWindowRect = popup;
        panel(graphics, popup, theme.editorSurface(),
                theme.accent(), theme.editorSurfaceSprite());
        graphics.method_51433(field_22793, "LAYOUT EDITOR", x + 10, y + 8, theme.text(), false);
        customButton(graphics,
                new PixelRect(popup.right() - 56, y + 6, 46, 18),
                "Done",
                Action.TOGGLE_LAYOUT,
                mouseX,
                mouseY,
                true);
        final int gap = 8;
        final int contentY = y + 31;
        // 31 px header above the panels plus an 8 px bottom margin.
        final int contentHeight = height - 39;
        // Left panel is half the inner width, clamped to 300..360. Example at width 760: (760 -
        // 28) / 2 = 366, clamped to 360, so the right panel is 760 - 20 - 360 - 8 = 372.
        final int leftWidth = Math.max(300, Math.min(360, (width - 28) / 2));
        final int rightWidth = width - 20 - leftWidth - gap;
        final PixelRect elementPanel = new PixelRect(x + 10, contentY, leftWidth, contentHeight);
        final PixelRect cardPanel = new PixelRect(elementPanel.right() + gap, contentY,
                rightWidth, contentHeight);
        renderLayoutTools(graphics, elementPanel, mouseX, mouseY);
        renderCardLayoutTools(graphics, cardPanel, mouseX, mouseY);
    }

    private void renderCardLayoutPopup(
            final class_332 graphics,
            final PixelRect selectionRect,
            final int mouseX,
            final int mouseY) {
        // The popup is at least 250 x 220 even on small screens. The clamps below then pin it to a
        // 4 px margin.
        final int width = Math.min(330, Math.max(250, uiWidth() - 8));
        final int height = Math.min(334, Math.max(220, uiHeight() - 8));
        // Placed right of the selection and moved to its left if it would pass the screen edge.
        // Example with uiWidth 400 and selection right edge 200: 206 + 330 > 396, so x = selection
        // x - 336, then clamped to at least 4.
        int x = selectionRect.right() + 6;
        if (x + width > uiWidth() - 4) {
            x = selectionRect.x() - width - 6;
        }
        x = Math.max(4, Math.min(uiWidth() - width - 4, x));
        final int y = Math.max(4, Math.min(uiHeight() - height - 4, selectionRect.y()));
        final PixelRect popup = new PixelRect(x, y, width, height);
        layoutWindowRect = popup;
        renderCardLayoutTools(graphics, popup, mouseX, mouseY);
    }

    private void renderPanelLayoutPopup(
            final class_332 graphics,
            final PixelRect selectionRect,
            final int mouseX,
            final int mouseY) {
        final WardrobePanelLayout areaLayout = selectedPanelLayout();
        final boolean emotesSelected = "emote_wheel".equals(selectedElement);
        final int width = Math.min(260, Math.max(220, uiWidth() - 8));
        final int height = Math.min(438, Math.max(224, uiHeight() - 8));
        // Same placement as the card popup: right of the selection, moved left on overflow, then
        // clamped.
        int x = selectionRect.right() + 6;
        if (x + width > uiWidth() - 4) {
            x = selectionRect.x() - width - 6;
        }
        x = Math.max(4, Math.min(uiWidth() - width - 4, x));
        final int y = Math.max(4, Math.min(uiHeight() - height - 4, selectionRect.y()));
        final PixelRect popup = new PixelRect(x, y, width, height);
        layoutWindowRect = popup;
        panel(graphics, popup, theme.editorSurface(), theme.blue(), theme.editorSurfaceSprite());
        final String title = emotesSelected ? "EMOTE WHEEL CARDS" : "EQUIPPED CARDS";
        graphics.method_51433(field_22793, title, x + 8, y + 7, theme.text(), false);
        // Only the emote wheel panel has a flow setting.
        if (emotesSelected) {
            customButton(graphics, new PixelRect(x + width - 106, y + 3, 98, 18),
                    areaLayout.flow().label(), Action.PANEL_SETTING, mouseX, mouseY, false,
                    false, "flow");
        }
        final WardrobeCardLayout.WardrobeCardElement cardBounds = areaLayout.card();
        final WardrobeCardLayout.WardrobeCardElement removeBounds = areaLayout.removeButton();
        final WardrobeCardLayout.WardrobeCardElement buyBounds = areaLayout.buyButton();
        // names, values and controls are parallel arrays and must stay index-aligned. Adding a row
        // means adding it to all three.
        final String[] names = {
                "Card X", "Card Y", "Card width", "Card height", "Card Z", "Gap", "Opacity",
                "Remove X", "Remove Y", "Remove W", "Remove H", "Remove Z",
                "Buy X", "Buy Y", "Buy W", "Buy H", "Buy Z"
        };
        final double[] values = {
                cardBounds.x() * 100.0D, cardBounds.y() * 100.0D, cardBounds.width() * 100.0D,
                cardBounds.height() * 100.0D, cardBounds.z(), areaLayout.gapPixels(),
                areaLayout.cardOpacity() * 100.0D,
                removeBounds.x() * 100.0D, removeBounds.y() * 100.0D,
                removeBounds.width() * 100.0D, removeBounds.height() * 100.0D,
                removeBounds.z(), buyBounds.x() * 100.0D, buyBounds.y() * 100.0D,
                buyBounds.width() * 100.0D, buyBounds.height() * 100.0D, buyBounds.z()
        };
        final String[] controls = {
                "x", "y", "w", "h", "z", "gap", "opacity",
                "removeX", "removeY", "removeW", "removeH", "removeZ",
                "buyX", "buyY", "buyW", "buyH", "buyZ"
        };
        final int controlCount = controls.length;
        for (int index = 0; index < controlCount; index++) {
            // Rows are 19 px apart. With 17 rows the RGB row sits at y + 348 and the caption at y
            // + 401, within the 438 px maximum height.
            final int rowY = y + 25 + index * 19;
            graphics.method_51433(field_22793, names[index], x + 8, rowY + 4, theme.text(), false);
            // Indices 4, 5, 11 and 16 are Card Z, Gap, Remove Z and Buy Z. These show whole
            // numbers with no percent sign.
            final boolean wholeNumber = index == 4 || index == 5 || index == 11 || index == 16;
            renderNumberChip(graphics,
                    x + 82,
                    rowY,
                    "",
                    "panel." + controls[index],
                    values[index],
                    wholeNumber ? "%.0f" : "%.1f",
                    wholeNumber ? "" : "%");
        }
        final int selectionRgb = areaLayout.selectionColorRgb();
        final int selectionY = y + 25 + controlCount * 19;
        graphics.method_51433(field_22793,
                "Select RGB",
                x + 8,
                selectionY + 4,
                theme.text(),
                false);
        // Each channel is unpacked from a 0xRRGGBB value. Example: 0x3366CC gives R 51, G 102, B
        // 204.
        final int slider = renderNumberChip(graphics,
                x + 82,
                selectionY,
                "R",
                "panel.colorR",
                selectionRgb >> 16 & 0xff,
                "%.0f",
                "");
        final int nextSlider = renderNumberChip(graphics,
                slider,
                selectionY,
                "G",
                "panel.colorG",
                selectionRgb >> 8 & 0xff,
                "%.0f",
                "");
        renderNumberChip(graphics,
                nextSlider,
                selectionY,
                "B",
                "panel.colorB",
                selectionRgb & 0xff,
                "%.0f",
                "");
        int actionY = selectionY + 25;
        customButton(graphics,
                new PixelRect(x + 8, actionY, 74, 18),
                areaLayout.text().titleVisible() ? "Hide title" : "Show title",
                Action.PANEL_SETTING,
                mouseX,
                mouseY,
                false,
                false,
                "title");
        customButton(graphics,
                new PixelRect(x + 87, actionY, 88, 18),
                areaLayout.text().subTextVisible() ? "Hide sub-text" : "Show sub-text",
                Action.PANEL_SETTING,
                mouseX,
                mouseY,
                false,
                false,
                "subtext");
        customButton(graphics,
                new PixelRect(x + 180, actionY, 70, 18),
                "Reset panel",
                Action.PANEL_SETTING,
                mouseX,
                mouseY,
                false,
                false,
                "reset");
        actionY += 28;
        // While typing, a caret is shown for the first 10 of every 20 animation ticks.
        final String caption = textEdit == null
                ? areaLayout.text().subText()
                : textEdit.text() + (animationTicks % 20.0F < 10.0F ? "|" : "");
        graphics.method_51433(field_22793, fit(caption, width - 92), x + 8, actionY, theme.muted(), false);
        customButton(graphics, new PixelRect(x + width - 76, actionY - 5, 68, 18),
                textEdit == null ? "Edit text" : "Typing...", Action.PANEL_CAPTION,
                mouseX, mouseY, textEdit != null);
    }

    private WardrobePanelLayout selectedPanelLayout() {
        // Any element other than "emote_wheel" edits the equipped panel.
        return "emote_wheel".equals(selectedElement)
                ? layout.emoteWheelPanel() : layout.equippedPanel();
    }

    private static String webToolStatus() {
        return WardrobeLayoutDevServer.isRunning()
                ? "Web tool live: " + WardrobeLayoutDevServer.wardrobeUrl()
                : "Web tool offline; enable dev mode from the Sybevex logo";
    }
}
