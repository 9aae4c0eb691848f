package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobePanelLayout;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeSceneText;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437
        implements NativeBackgroundScreen {
    /**
     * Insertion order here is the order try-ons take in the equipped slots.
     */
    private final Map<String, CosmeticTryOn> cosmeticTryOns = new LinkedHashMap<>();
    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();
    private final WardrobePurchaseBasket purchaseBasket =
            new WardrobePurchaseBasket();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private Path selectedEquippedSource;
    private String selectedTryOnKey;
    /**
     * -1 means no card is selected.
     */
    private int selectedCard = -1;
    private int equippedScrollIndex;
    private int equippedScrollMaximum;
    private boolean fillerCosmetics;
    private PixelRect hotspotClipRect;
    private double activeBackgroundOpacity = 1.0D;
    private boolean previewCapeVisible = true;
    private boolean previewCapeElytra;

    private enum PreviewBatchKind {
        SKIN_IMPORT,
        CATALOGUE,
        EQUIPPED,
        EMOTES
    }

    private record Hotspot(PixelRect rect, Action action, int index, Path source,
            String value) {
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record CosmeticTryOn(String key, LocalCosmeticCatalogue.Entry entry,
            String textureVariantId) {
        /**
         * Key must be non-blank; entry and variant must be non-null.
         */
        CosmeticTryOn {
            if (key == null || key.isBlank()) {
                throw new IllegalArgumentException("Try-on key must not be blank");
            }
            Objects.requireNonNull(entry, "entry");
            Objects.requireNonNull(textureVariantId, "textureVariantId");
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
            // Half-open bounds: the right and bottom edges are outside, so adjacent rects never
            // both claim a point.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            // Non-overlapping rects yield zero width or height, never negative.
            return new PixelRect(left, top, Math.max(0, right - left),
                    Math.max(0, bottom - top));
        }
    }

    // Corner bracket strokes: one horizontal and one vertical segment per corner.
    static List<PixelRect> equippedFrameSegments(PixelRect card) {
        // Cards under 6 px on their shorter side get no frame. E.g. a 30x40 card: size 30, length
        // min(10, 28/3) = 9, stroke 2. Each bracket arm is 9 px long and inset 1 px.
        int size = Math.min(card.width(), card.height());
        if (size < 6) {
            return List.of();
        }
        List<PixelRect> segments = new ArrayList<>(8);
        int inset = 1;
        int length = Math.min(10, (size - inset * 2) / 3);
        int stroke = size >= 18 ? 2 : 1;
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 of corner selects the right side, bit 1 the bottom side.
            boolean right = (corner & 1) != 0;
            boolean bottom = (corner & 2) != 0;
            int x = right ? card.right() - inset - length : card.x() + inset;
            int y = bottom ? card.bottom() - inset - length : card.y() + inset;
            // On bottom corners the horizontal stroke moves to the far end of the bracket so it
            // hugs the card edge. The vertical stroke does the same on right corners.
            segments.add(new PixelRect(x, bottom ? y + length - stroke : y, length, stroke));
            segments.add(new PixelRect(right ? x + length - stroke : x, y, stroke, length));
        }
        return segments;
    }

    private void renderEquippedCosmetics(class_332 graphics, PixelRect rect, int mouseX, int mouseY,
            float partialTick) {
        WardrobePanelLayout panelLayout = layout.equippedPanel();
        WardrobeSceneText text = panelLayout.text();
        panel(graphics, rect, theme.surface(), theme.border(), theme.panelSprite());
        List<LocalCosmeticCatalogue.Entry> equipped = LocalEquippedCosmeticRuntime.equippedEntries()
                .stream().filter(this::showsInCurrentSection).toList();
        List<Map.Entry<Integer, String>> fillerEquipped =
                fillerCosmetics && section == WardrobeSection.ACCESSORIES
                        ? fillerLoadout.accessories().entrySet().stream()
                                .sorted(Map.Entry.comparingByKey()).toList()
                        : List.of();
        Set<Path> equippedSources = equipped.stream()
                .map(entry -> entry.source().toAbsolutePath().normalize())
                .collect(Collectors.toUnmodifiableSet());
        // A try-on whose absolute normalized source is already equipped is dropped, so one
        // cosmetic never fills two slots.
        List<CosmeticTryOn> triedOn = cosmeticTryOns.values().stream()
                .filter(tryOn -> showsInCurrentSection(tryOn.entry()))
                .filter(tryOn -> !equippedSources.contains(tryOn.entry().source()
                        .toAbsolutePath().normalize()))
                .toList();
        int capacity = LocalEquippedCosmeticRuntime.equippedCapacity();
        if (text.titleVisible()) {
            graphics.method_51433(field_22793, "EQUIPPED COSMETICS", rect.x() + 8,
                    rect.y() + 7, theme.text(), false);
        }
        int equippedCount = Math.min(
                capacity,
                equipped.size() + fillerEquipped.size() + triedOn.size());
        String count = equippedCount + "/" + capacity + " equipped, "
                + (capacity - equippedCount) + " free";
        if (text.subTextVisible()) {
            graphics.method_51433(field_22793, fit(text.subText() + " · " + count,
                            rect.width() - 16), rect.x() + 8, rect.y() + 19, theme.muted(),
                    false);
        }
        WardrobeCardLayout.WardrobeCardElement card = panelLayout.card();
        int x = rect.x() + (int) Math.round(card.x() * rect.width());
        int y = rect.y() + (int) Math.round(card.y() * rect.height());
        int slotWidth = Math.max(1, (int) Math.round(card.width()
                * rect.width()));
        int slotHeight = Math.max(1, (int) Math.round(card.height()
                * rect.height()));
        int visibleSlots = Math.min(6, capacity);
        // Since equippedCount never exceeds capacity, this is at least visibleSlots. E.g. capacity
        // 10 and 8 items gives visible 6, displayed 8, scroll maximum 2.
        int displayedSlots = Math.min(capacity, Math.max(visibleSlots, equippedCount));
        equippedScrollMaximum = equippedScrollMaximumIndex(displayedSlots, visibleSlots);
        // Re-clamped every frame because removing items can shrink the maximum below the stored
        // index.
        equippedScrollIndex = Math.max(0, Math.min(equippedScrollIndex, equippedScrollMaximum));
        // Slots past the last item still render as empty backgrounds, with no hotspot or preview.
        int renderedSlots = Math.min(visibleSlots, capacity - equippedScrollIndex);
        int viewportWidth = Math.max(1,
                renderedSlots * slotWidth
                        + Math.max(0, renderedSlots - 1) * panelLayout.gapPixels());
        PixelRect slotViewport = new PixelRect(x, y,
                Math.min(viewportWidth, Math.max(1, rect.right() - x)), slotHeight);
        // Opacity and hotspot clip are swapped for the slot strip and restored in the finally
        // block, so later panels never inherit card opacity or the slot clip, even if a preview
        // throws.
        double previousOpacity = activeBackgroundOpacity;
        activeBackgroundOpacity *= panelLayout.cardOpacity();
        PixelRect previousHotspotClip = hotspotClipRect;
        hotspotClipRect = slotViewport;
        NativeScissor.enable(graphics, slotViewport.x(), slotViewport.y(),
                slotViewport.right(), slotViewport.bottom());
        try {
            // Backgrounds are drawn before the preview batch opens so the batched previews draw
            // over them.
            renderEquippedSlotBackgrounds(graphics, panelLayout, x, y, slotWidth, slotHeight,
                    equippedScrollIndex, renderedSlots, fillerEquipped, equipped, triedOn,
                    mouseX, mouseY);
            beginPreviewBatch(PreviewBatchKind.EQUIPPED, slotViewport);
            for (int displayIndex = 0; displayIndex < renderedSlots; displayIndex++) {
                int index = equippedScrollIndex + displayIndex;
                PixelRect slot = new PixelRect(
                        x + displayIndex * (slotWidth + panelLayout.gapPixels()),
                        y, slotWidth, slotHeight);
                boolean hovered = slot.contains(mouseX, mouseY);
                Map.Entry<Integer, String> fillerEntry =
                        index < fillerEquipped.size() ? fillerEquipped.get(index) : null;
                // Slot order is fixed: filler accessories first, then equipped entries, then
                // try-ons. Negative realIndex or tryOnIndex means the slot belongs to an earlier
                // group. renderEquippedSlotBackgrounds repeats this mapping and must stay
                // identical, or highlights land on the wrong preview.
                int realIndex = index - fillerEquipped.size();
                LocalCosmeticCatalogue.Entry entry =
                        fillerEntry == null && realIndex >= 0 && realIndex < equipped.size()
                                ? equipped.get(realIndex)
                                : null;
                int tryOnIndex = realIndex - equipped.size();
                CosmeticTryOn tryOn =
                        fillerEntry == null && entry == null
                                && tryOnIndex >= 0
                                && tryOnIndex < triedOn.size()
                                ? triedOn.get(tryOnIndex)
                                : null;
                if (tryOn != null) {
                    entry = tryOn.entry();
                }
                if (fillerEntry != null) {
                    int fillerIndex = fillerEntry.getKey();
                    extractFillerCardPreview(graphics, inset(slot, 2),
                            fillerAt(fillerIndex).camera(), false, 0, 0, partialTick);
                    // Filler hotspots carry the filler map key, not the slot index.
                    addHotspot(new Hotspot(slot, Action.SELECT_FILLER_EQUIPPED, fillerIndex));
                    renderRemoveX(graphics, slot, hovered, panelLayout.removeButton(),
                            Action.UNEQUIP_FILLER, fillerIndex, null);
                } else if (entry != null) {
                    requestCardPreview(entry);
                    extractCardPreview(graphics, entry,
                            tryOn == null
                                    ? (String) LocalEquippedCosmeticRuntime.equippedTextureVariant(
                                            entry.source()).orElse("default")
                                    : tryOn.textureVariantId(),
                            inset(slot, 2), false, 0, 0, partialTick, true);
                    if (tryOn == null) {
                        addHotspot(new Hotspot(slot, Action.SELECT_EQUIPPED, index,
                                entry.source()));
                        // Passes -1 as the index, so unequip goes by source path alone.
                        renderRemoveX(graphics, slot, hovered, panelLayout.removeButton(),
                                Action.UNEQUIP, -1, entry.source());
                        renderAccessoryFitButton(graphics, slot, panelLayout.removeButton(), entry,
                                index, mouseX, mouseY);
                    } else {
                        addHotspot(new Hotspot(slot, Action.SELECT_TRY_ON, index, entry.source()));
                        renderRemoveX(graphics, slot, hovered, panelLayout.removeButton(),
                                Action.REMOVE_TRY_ON, -1, entry.source());
                    }
                }
            }
        } finally {
            finishPreviewBatch();
            graphics.method_44380();
            hotspotClipRect = previousHotspotClip;
            activeBackgroundOpacity = previousOpacity;
        }
        renderEquippedScrollRail(graphics, rect, displayedSlots, visibleSlots,
                equippedScrollIndex, equippedScrollMaximum);
    }

    private void renderCloakToggle(class_332 graphics, PixelRect rect,
            int mouseX, int mouseY) {
        if (section.showsCloakToggle() && hasRotatableCharacter()) {
            customButton(graphics, cloakToggleBounds(rect),
                    previewCapeVisible ? "Cape: On" : "Cape: Off",
                    Action.TOGGLE_PREVIEW_CAPE, mouseX, mouseY, previewCapeVisible);
            if (showsCapeViewToggle(previewCapeVisible)) {
                customButton(graphics, capeViewToggleBounds(rect), "Elytra",
                        Action.TOGGLE_PREVIEW_CAPE_VIEW, mouseX, mouseY, previewCapeElytra);
            }
        }
    }

    static boolean showsCapeViewToggle(boolean previewCapeVisible) {
        // The Elytra view is offered only while the preview cape is shown.
        return previewCapeVisible;
    }

    static PixelRect capeViewToggleBounds(PixelRect equipped) {
        // Both toggles sit 6 px right of the equipped panel, as wide as the panel is tall. This
        // button fills the height left below the cloak toggle and gap.
        int gap = capeToggleGap(equipped);
        int topHeight = capeToggleTopHeight(equipped, gap);
        int bottomHeight = Math.max(1, equipped.height() - gap - topHeight);
        return new PixelRect(equipped.right() + 6, equipped.y() + topHeight + gap,
                Math.max(1, equipped.height()), bottomHeight);
    }

    static PixelRect cloakToggleBounds(PixelRect equipped) {
        int gap = capeToggleGap(equipped);
        return new PixelRect(equipped.right() + 6, equipped.y(),
                Math.max(1, equipped.height()), capeToggleTopHeight(equipped, gap));
    }

    private static int capeToggleGap(PixelRect equipped) {
        // E.g. panel height 40: gap 4, top 18. The cape-view button then sits at y + 22, also 18
        // tall.
        return Math.min(4, Math.max(0, equipped.height() - 2));
    }

    private static int capeToggleTopHeight(PixelRect equipped, int gap) {
        return Math.max(1, (equipped.height() - gap) / 2);
    }

    private void renderEquippedSlotBackgrounds(class_332 graphics,
            WardrobePanelLayout panelLayout, int x, int y, int slotWidth, int slotHeight,
            int startIndex, int renderedSlots, List<Map.Entry<Integer, String>> fillerEquipped,
            List<LocalCosmeticCatalogue.Entry> equipped, List<CosmeticTryOn> triedOn,
            int mouseX, int mouseY) {
        for (int displayIndex = 0; displayIndex < renderedSlots; displayIndex++) {
            int index = startIndex + displayIndex;
            PixelRect slot = new PixelRect(
                    x + displayIndex * (slotWidth + panelLayout.gapPixels()),
                    y, slotWidth, slotHeight);
            boolean hovered = slot.contains(mouseX, mouseY);
            Map.Entry<Integer, String> fillerEntry =
                    index < fillerEquipped.size() ? fillerEquipped.get(index) : null;
            int realIndex = index - fillerEquipped.size();
            LocalCosmeticCatalogue.Entry entry =
                    fillerEntry == null && realIndex >= 0 && realIndex < equipped.size()
                            ? equipped.get(realIndex) : null;
            int tryOnIndex = realIndex - equipped.size();
            CosmeticTryOn tryOn = fillerEntry == null && entry == null && tryOnIndex >= 0
                    && tryOnIndex < triedOn.size() ? triedOn.get(tryOnIndex) : null;
            if (tryOn != null) {
                entry = tryOn.entry();
            }
            // Each group has its own selection state: filler by selectedCard key, try-on by key,
            // equipped by source path.
            boolean selected = fillerEntry != null
                    ? selectedCard == fillerEntry.getKey()
                    : tryOn != null ? tryOn.key().equals(selectedTryOnKey)
                    : entry != null
                            && sameSource(selectedEquippedSource, entry.source());
            backgroundFill(graphics, slot,
                    hovered ? theme.cardHover() : theme.card(),
                    hovered ? theme.cardHoverSprite() : theme.cardSprite());
            roundedFill(graphics, slot,
                    selected ? panelLayout.selectionColor() : theme.border(),
                    selected ? theme.accentSprite() : theme.borderSprite());
        }
    }

    private void renderEquippedScrollRail(class_332 graphics, PixelRect rect,
            int displayedSlots, int visibleSlots,
            int scrollIndex, int maximum) {
        // No rail when nothing can scroll.
        if (maximum <= 0 || displayedSlots <= visibleSlots) {
            return;
        }
        int left = rect.x() + 3;
        int width = Math.max(8, rect.width() - 6);
        int y = rect.bottom() - 2;
        graphics.method_25294(left, y, left + width, y + 1, theme.border());
        // E.g. width 120, 6 of 8 slots visible: thumb 90, travel 30. At scroll 1 of maximum 2 the
        // thumb starts 15 px in.
        int thumbWidth = Math.max(8, width * visibleSlots / displayedSlots);
        int travel = Math.max(0, width - thumbWidth);
        int thumbX = left + (int) Math.round((double) (travel * scrollIndex) / maximum);
        graphics.method_25294(thumbX, y, thumbX + thumbWidth, y + 2, theme.accent());
    }

    static int equippedScrollMaximumIndex(int displayedSlots, int visibleSlots) {
        // Math.max(1, ...) keeps the subtraction meaningful when capacity is 0. The result never
        // goes below 0.
        return Math.max(0, displayedSlots - Math.max(1, visibleSlots));
    }

    static boolean shouldShowCartBuyButton(WardrobeSection section, int unownedPreviewCount) {
        // Hidden in the outfits section and whenever the basket is empty.
        return section != WardrobeSection.OUTFITS && unownedPreviewCount > 0;
    }

    static String cartBuyPanelElement(WardrobeSection section) {
        // In the emotes section the button anchors to the emote wheel. Everywhere else it anchors
        // to the equipped panel.
        return section == WardrobeSection.EMOTES ? "emote_wheel" : "equipped_cosmetics";
    }

    private void renderGlobalCartBuyButton(class_332 graphics, int mouseX, int mouseY) {
        if (!shouldShowCartBuyButton(section, purchaseBasket.items().size())) {
            return;
        }
        boolean emotes = section == WardrobeSection.EMOTES;
        PixelRect equippedPanel = pixels(cartBuyPanelElement(section));
        WardrobeCardLayout.WardrobeCardElement sizing = emotes
                ? layout.emoteWheelPanel().buyButton()
                : layout.equippedPanel().buyButton();
        // Width is the panel width times the layout fraction, at least 88 and at most the panel
        // width. A panel narrower than 88 still gets 88. E.g. a 200 px panel at 0.6 gives 120.
        int width = Math.max(88, Math.min(Math.max(88, equippedPanel.width()),
                (int) Math.round(equippedPanel.width() * sizing.width())));
        int height = Math.max(17,
                (int) Math.round(equippedPanel.height() * sizing.height()));
        int x = equippedPanel.x() + (equippedPanel.width() - width) / 2;
        int y = equippedPanel.bottom() + 4;
        // If the button would run past the bottom margin it moves above the panel, but never above
        // y = 4.
        if (y + height > uiHeight() - 4) {
            y = Math.max(4, equippedPanel.y() - height - 4);
        }
        customButton(graphics, new PixelRect(x, y, width, height),
                "Buy cart " + cartPriceLabel(purchaseBasket.total()),
                Action.OPEN_PURCHASE, mouseX, mouseY, true);
    }

}
