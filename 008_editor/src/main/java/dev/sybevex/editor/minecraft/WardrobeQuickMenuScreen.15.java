package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobePanelLayout;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeSceneText;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import net.minecraft.class_156;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * Both delays are in nanoseconds (200 ms and 350 ms), because the gate is driven with
     * System.nanoTime() values in renderEmoteWheel.
     */
    private final WardrobeHoverPreviewGate<EquippedEmoteHover> equippedEmoteHover = new WardrobeHoverPreviewGate<>(200000000L,
            350000000L);
    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private final Set<String> failedHoveredEmotePreviews = new HashSet<>();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private int selectedEmoteWheelSlot = -1;
    private long selectedEmotePreviewStartedNanos;
    private boolean coreOperationBusy;
    private boolean editingLayout;
    private boolean fillerCosmetics;
    private PixelRect purchasePromptRect;
    private PixelRect promoCodePromptRect;
    private WardrobeSettingsPopup settingsPopup;
    private double activeBackgroundOpacity = 1.0;
    private float animationTicks;
    private boolean promoCodeOpen;
    private boolean promoCodeClaimed;
    private String promoCodeInput = "";
    private SybevexWardrobeRuntime.PromoPreview promoCodePreview;
    private String status = "";
    private boolean statusError;
    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel = new WardrobeSessionErrorLog.PanelState();

    private enum PreviewBatchKind {
        SKIN_IMPORT,
        CATALOGUE,
        EQUIPPED,
        EMOTES
    }

    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        /**
         * The shorter constructors leave source and value null.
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
         * Rejects negative slot indexes and null preview keys at construction time.
         */
        private EquippedEmoteHover {
            if (slotIndex < 0) {
                throw new IllegalArgumentException("Slot index must be non-negative");
            }
            Objects.requireNonNull(previewKey, "previewKey");
        }
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Half-open bounds: the right and bottom edges are outside the rectangle, so adjacent
         * rectangles never both contain the same point.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * Width and height are clamped to 0 when the rectangles do not overlap. In that case left
         * and top can lie beyond the other rectangle's edge. For example, (0,0,10,10) and
         * (20,0,5,5) give (20,0,0,5).
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private void renderEmoteWheel(class_332 context, PixelRect bounds, int mouseX, int mouseY, float delta) {
        if (!editingLayout) {
            renderEmoteHeadOverlay(context, bounds, mouseX, mouseY, delta);
            return;
        }
        WardrobePanelLayout panel = layout.emoteWheelPanel();
        WardrobeSceneText text = panel.text();
        panel(context, bounds, theme.surface(), theme.border(), theme.panelSprite());
        if (text.titleVisible()) {
            context.method_51433(field_22793, "EMOTE WHEEL", bounds.x() + 6, bounds.y() + 5, theme.text(), false);
        }
        if (text.subTextVisible() && bounds.width() > 70) {
            context.method_51433(field_22793, fit(text.subText(), bounds.width() - 10), bounds.x() + 6,
                    bounds.y() + 16, theme.muted(), false);
        }
        LocalEmoteWheelRuntime wheel = LocalEmoteWheelRuntime.instance();
        wheel.ensureLoaded();
        LocalEmoteWheelStore.Snapshot snapshot = wheel.snapshot().orElse(null);
        WardrobeCardLayout.WardrobeCardElement card = panel.card();
        // Card position and size are fractions of the panel bounds. Width and height are kept at
        // least 1 pixel so slots never collapse.
        int cardX = bounds.x() + (int) Math.round(card.x() * bounds.width());
        int cardY = bounds.y() + (int) Math.round(card.y() * bounds.height());
        int cardWidth = Math.max(1, (int) Math.round(card.width() * bounds.width()));
        int cardHeight = Math.max(1, (int) Math.round(card.height() * bounds.height()));
        long now = System.nanoTime();
        EquippedEmoteHover currentHover = null;
        boolean acceptEmoteHover = !fillerCosmetics && !editingLayout && !promoCodeOpen
                && purchaseBasket.prompt() == null && settingsPopup == null && !sessionErrorPanel.open();
        double savedBackgroundOpacity = activeBackgroundOpacity;
        boolean previewBatchStarted = false;
        // Card opacity multiplies the panel's current opacity rather than replacing it. The saved
        // value is restored in the finally block so later panels are not dimmed, even if drawing
        // throws.
        activeBackgroundOpacity *= panel.cardOpacity();
        try {
            // First pass: paint slot backgrounds and find the hovered slot. The hover gate must be
            // updated before the second pass decides which slot, if any, gets a live preview
            // batch.
            for (int index = 0; index < 7; index++) {
                // Slots are laid out on the panel's flow grid. For example, with cardX 10,
                // cardWidth 40, gap 4 and column 2, the slot's x is 10 + 2 * 44 = 98.
                PixelRect slot = new PixelRect(
                        cardX + panel.flow().column(index) * (cardWidth + panel.gapPixels()),
                        cardY + panel.flow().row(index) * (cardHeight + panel.gapPixels()),
                        cardWidth, cardHeight);
                boolean selected = index == selectedEmoteWheelSlot;
                boolean hovered = slot.contains(mouseX, mouseY);
                LocalEmoteWheelStore.Assignment candidate = snapshot == null ? null
                        : snapshot.slot(index).assignment().orElse(null);
                // Hover only counts for slots at least 22 pixels tall. That is the same threshold
                // the second pass uses to draw a thumbnail, so shorter slots, which only show a
                // name, never start a preview.
                if (acceptEmoteHover && hovered && candidate != null && slot.height() >= 22) {
                    currentHover = equippedEmoteHover(index, candidate.emote());
                }
                backgroundFill(context, slot,
                        selected ? panel.selectionColor() : hovered ? theme.cardHover() : theme.card(),
                        selected ? theme.accentSprite() : hovered ? theme.cardHoverSprite() : theme.cardSprite());
            }
            // Called once per frame even when nothing is hovered, so a null hover resets the gate
            // and a later hover must wait out the delay again.
            equippedEmoteHover.update(currentHover, now);

            // Previews whose key has already failed are dropped from both the selected and the
            // hovered candidate, so a broken emote falls back to a static thumbnail instead of
            // retrying every frame.
            EquippedEmoteHover selectedPreview = acceptEmoteHover ? selectedEquippedEmotePreview(snapshot) : null;
            if (selectedPreview != null && failedHoveredEmotePreviews.contains(selectedPreview.previewKey())) {
                selectedPreview = null;
            }
            boolean previewActive = currentHover != null && equippedEmoteHover.isActive(currentHover)
                    && !failedHoveredEmotePreviews.contains(currentHover.previewKey());
            int liveSlot = liveEquippedEmotePreviewSlot(selectedPreview == null ? -1 : selectedPreview.slotIndex(),
                    currentHover == null ? -1 : currentHover.slotIndex(), previewActive);
            // A hover that has passed the gate wins over the selected slot. Its start time comes
            // from the gate, so the animation restarts from when the hover became active.
            EquippedEmoteHover livePreview = previewActive ? currentHover : selectedPreview;
            long liveStartedNanos = previewActive ? equippedEmoteHover.activeSinceNanos()
                    : selectedEmotePreviewStartedNanos;
            // The preview batch is opened only when some slot will render live, and the flag makes
            // sure the finally block closes only a batch that was actually opened.
            if (liveSlot >= 0) {
                beginPreviewBatch(PreviewBatchKind.EMOTES, bounds);
                previewBatchStarted = true;
            }
            for (int index = 0; index < 7; index++) {
                PixelRect slot = new PixelRect(
                        cardX + panel.flow().column(index) * (cardWidth + panel.gapPixels()),
                        cardY + panel.flow().row(index) * (cardHeight + panel.gapPixels()),
                        cardWidth, cardHeight);
                boolean hovered = slot.contains(mouseX, mouseY);
                LocalEmoteWheelStore.Assignment assignment = snapshot == null ? null
                        : snapshot.slot(index).assignment().orElse(null);
                Integer fillerEmote = fillerCosmetics ? fillerLoadout.emoteAt(index) : null;
                // Filler mode draws the fallback thumbnail whatever the real assignment is. Hover
                // is also disabled in this mode through acceptEmoteHover.
                if (fillerEmote != null) {
                    renderEmoteThumbnailFallback(context, inset(slot, 2));
                } else if (assignment == null) {
                    // Empty slots show their 1-based number. The y offset is kept at least 2
                    // pixels below the slot top.
                    context.method_25300(field_22793, Integer.toString(index + 1),
                            slot.x() + slot.width() / 2,
                            slot.y() + Math.max(2, slot.height() / 2 - 4), theme.muted());
                } else if (slot.height() >= 22) {
                    SybevexWardrobeRuntime.EmoteItem item = coreEmote(assignment.emote());
                    PixelRect previewBounds = inset(slot, 2);
                    if (livePreview != null && liveSlot == index) {
                        retainEmoteThumbnail(item);
                        extractHoveredEmoteCardPreview(context, livePreview.previewKey(), item, assignment.emote(),
                                previewBounds, mouseX, mouseY, previewBounds.contains(mouseX, mouseY), delta,
                                now, liveStartedNanos);
                    } else {
                        renderEmoteCardThumbnail(context, item, previewBounds);
                    }
                } else {
                    context.method_25300(field_22793, fit(assignment.emote().displayName(), slot.width() - 4),
                            slot.x() + slot.width() / 2,
                            slot.y() + Math.max(2, slot.height() / 2 - 4), theme.text());
                }
                // Every slot gets a hotspot, including empty ones, so empty slots can be selected
                // too.
                addHotspot(new Hotspot(slot, Action.SELECT_EMOTE_SLOT, index));
            }
        } finally {
            if (previewBatchStarted) {
                finishPreviewBatch();
            }
            activeBackgroundOpacity = savedBackgroundOpacity;
        }
    }

    private void renderPurchasePrompt(class_332 context, int mouseX, int mouseY, float delta) {
        WardrobePurchaseBasket.Prompt prompt = purchaseBasket.prompt();
        if (prompt == null) {
            return;
        }
        // A translucent black overlay dims the whole screen behind the prompt.
        context.method_25294(0, 0, uiWidth(), uiHeight(), 0xA8000000);

        boolean solo = prompt.items().size() == 1;
        // Width is 36 pixels narrower than the screen, clamped to 240..360. For example, a screen
        // width of 300 gives 264.
        int width = Math.min(360, Math.max(240, uiWidth() - 36));
        // A single item gets a fixed 218-pixel card layout. Several items get 96 pixels plus 13
        // per line, for example 5 items give 161. Both are capped at 24 pixels less than the
        // screen height.
        int height = Math.min(uiHeight() - 24, solo ? 218 : 96 + prompt.items().size() * 13);
        // Recomputed every frame and centred on the screen.
        purchasePromptRect = new PixelRect((uiWidth() - width) / 2, (uiHeight() - height) / 2,
                width, height);
        panel(context, purchasePromptRect, theme.editorSurface(), theme.accent(),
                theme.editorSurfaceSprite());

        String title = solo
                ? "Purchasing \"" + prompt.items().getFirst().label() + "\""
                : "Purchasing " + prompt.items().size() + " items";
        context.method_51433(field_22793, fit(title, purchasePromptRect.width() - 24),
                purchasePromptRect.x() + 12, purchasePromptRect.y() + 10, theme.text(), false);

        if (solo) {
            int cardWidth = Math.min(150, purchasePromptRect.width() - 24);
            // The card keeps at least 58 pixels of height. The remaining 101 pixels hold the title
            // above it and the total, balance and buttons below it.
            PixelRect card = new PixelRect(purchasePromptRect.x()
                    + (purchasePromptRect.width() - cardWidth) / 2,
                    purchasePromptRect.y() + 27, cardWidth,
                    Math.max(58, purchasePromptRect.height() - 101));
            renderPurchaseItemCard(context, card, prompt.items().getFirst(), mouseX, mouseY, delta);
        } else {
            int y = purchasePromptRect.y() + 27;
            for (WardrobePurchaseBasket.Item item : prompt.items()) {
                String line = item.label() + "  " + priceLabel(item.price());
                context.method_51433(field_22793, fit(line, purchasePromptRect.width() - 24),
                        purchasePromptRect.x() + 12, y, theme.muted(), false);
                y += 13;
            }
        }

        String total = "Total  " + priceLabel(prompt.total());
        context.method_51433(field_22793, total, purchasePromptRect.x() + 12,
                purchasePromptRect.bottom() - 52, theme.text(), false);
        String balance = "Balance after  " + exactCoinBalance(prompt.balanceAfter());
        context.method_51433(field_22793, balance, purchasePromptRect.x() + 12,
                purchasePromptRect.bottom() - 39,
                prompt.cta() == WardrobePurchaseBasket.Cta.BUY ? theme.muted() : theme.error(), false);

        PixelRect cancel = new PixelRect(purchasePromptRect.x() + 12,
                purchasePromptRect.bottom() - 26, 70, 18);
        customButton(context, cancel, "Cancel", Action.CANCEL_PURCHASE, mouseX, mouseY, false);
        PixelRect confirm = new PixelRect(purchasePromptRect.right() - 112,
                purchasePromptRect.bottom() - 26, 100, 18);
        if (prompt.cta() == WardrobePurchaseBasket.Cta.BUY) {
            long now = class_156.method_658();
            // Three states: not armed shows Buy, armed and ready shows Confirm, armed but waiting
            // shows a progress fill. No customButton is drawn during the wait.
            if (!purchaseBasket.confirmArmed()) {
                customButton(context, confirm, "Buy", Action.CONFIRM_PURCHASE, mouseX, mouseY, true);
            } else if (purchaseBasket.confirmReady(now)) {
                customButton(context, confirm, "Confirm", Action.CONFIRM_PURCHASE, mouseX, mouseY, true);
            } else {
                backgroundFill(context, confirm, theme.card(), theme.cardSprite());
                int fillWidth = purchaseProgressWidth(confirm.width(), purchaseBasket.confirmProgress(now));
                backgroundFill(context, new PixelRect(confirm.x(), confirm.y(), fillWidth, confirm.height()),
                        theme.accent(), theme.accentSprite());
                context.method_25300(field_22793, "Please wait", confirm.x() + confirm.width() / 2,
                        confirm.y() + 5, theme.muted());
            }
        } else {
            customButton(context, confirm, "Buy Stars", Action.BUY_COINS, mouseX, mouseY, true);
        }
    }

    private void renderPromoCodePrompt(class_332 context, PixelRect bounds, int mouseX, int mouseY, float delta) {
        if (promoCodeOpen) {
            context.method_25294(0, 0, uiWidth(), uiHeight(), 0xA8000000);
        }
        // A reward preview makes the panel taller; status text and controls
        // stay anchored to the displayed rectangle's bottom edge.
        promoCodePromptRect = promoCodePanelRect(bounds, promoCodePreview != null, uiHeight());
        panel(context, promoCodePromptRect, theme.editorSurface(), theme.accent(), theme.editorSurfaceSprite());
        String title = promoCodeClaimed ? "Reward claimed"
                : promoCodePreview == null ? "Redeem Code" : "Review code reward";
        context.method_51433(field_22793, title, promoCodePromptRect.x() + 12,
                promoCodePromptRect.y() + 10, theme.text(), false);
        PixelRect input = new PixelRect(promoCodePromptRect.x() + 12, promoCodePromptRect.y() + 29,
                promoCodePromptRect.width() - 24 - (promoCodePreview == null ? 26 : 0), 20);
        backgroundFill(context, input, theme.previewCanvas(), theme.previewCanvasSprite());
        if (promoCodePreview == null) {
            customButton(context, new PixelRect(input.right() + 4, input.y(), 22, input.height()),
                    "\uD83D\uDCCB", Action.PASTE_PROMO_CODE, mouseX, mouseY, false);
        }
        int inputTextX = input.x() + 6;
        int inputTextY = input.y() + 6;
        if (promoCodePlaceholderVisible(promoCodeInput)) {
            context.method_51433(field_22793, "Enter promo code", inputTextX, inputTextY,
                    theme.muted(), false);
        } else {
            context.method_51433(field_22793, promoCodeInput, inputTextX, inputTextY,
                    theme.text(), false);
        }
        // The caret shows for the first half of every 20-tick cycle and only while no preview is
        // shown. It is placed after the measured width of the entered text.
        if (promoCodePreview == null && animationTicks % 20.0F < 10.0F) {
            context.method_51433(field_22793, "|",
                    inputTextX + field_22793.method_1727(promoCodeInput), inputTextY,
                    theme.text(), false);
        }
        if (promoCodePreview == null) {
            // A status message replaces the hint only when it is an error.
            String prompt = statusError ? status : "The first Redeem shows the reward without claiming it.";
            context.method_51433(field_22793, fit(prompt, promoCodePromptRect.width() - 24),
                    promoCodePromptRect.x() + 12, promoCodePromptRect.y() + 58,
                    statusError ? theme.error() : theme.muted(), false);
        } else {
            int cardWidth = Math.min(170, promoCodePromptRect.width() - 24);
            PixelRect card = new PixelRect(promoCodePromptRect.x()
                    + (promoCodePromptRect.width() - cardWidth) / 2,
                    promoCodePromptRect.y() + 57, cardWidth,
                    Math.max(90, promoCodePromptRect.height() - 126));
            renderPromoCodeRewardCard(context, card, mouseX, mouseY, delta);
            // Claimed wins over already redeemed, which wins over redeemable. Anything else means
            // the reward is already owned.
            String line = promoCodeClaimed ? "Added to your account"
                    : promoCodePreview.redeemed() ? "This code was already redeemed"
                    : promoCodePreview.redeemable() ? "Nothing is claimed until you choose Redeem"
                    : "You already own this reward";
            context.method_25300(field_22793, fit(line, promoCodePromptRect.width() - 24),
                    promoCodePromptRect.x() + promoCodePromptRect.width() / 2,
                    promoCodePromptRect.bottom() - 43,
                    promoCodeClaimed ? theme.text() : theme.muted());
        }
        PixelRect close = new PixelRect(promoCodePromptRect.x() + 12,
                promoCodePromptRect.bottom() - 27, 72, 18);
        customButton(context, close, "Cancel", Action.CLOSE_PROMO_CODE, mouseX, mouseY, false);
        if (promoCodePreview == null) {
            PixelRect previewRedeem = new PixelRect(promoCodePromptRect.right() - 104,
                    promoCodePromptRect.bottom() - 27, 92, 18);
            customButton(context, previewRedeem, coreOperationBusy ? "Checking..." : "Redeem",
                    Action.PREVIEW_PROMO_CODE, mouseX, mouseY, true);
        } else if (!promoCodeClaimed && promoCodePreview.redeemable() && !promoCodePreview.redeemed()) {
            PixelRect redeem = new PixelRect(promoCodePromptRect.right() - 104,
                    promoCodePromptRect.bottom() - 27, 92, 18);
            customButton(context, redeem, coreOperationBusy ? "Redeeming..." : "Redeem",
                    Action.REDEEM_PROMO_CODE, mouseX, mouseY, true);
        }
    }

    static boolean promoCodePlaceholderVisible(CharSequence code) {
        // Only an empty input shows the placeholder; whitespace counts as entered text. A null
        // input is not accepted.
        return code.length() == 0;
    }

    private static PixelRect promoCodePanelRect(PixelRect baseline, boolean rewardPreview, int canvasHeight) {
        if (!rewardPreview) {
            return baseline;
        }
        // Grow the panel around its centre, kept 12 pixels inside the canvas.
        int maximumHeight = Math.max(1, canvasHeight - 24);
        // The height never shrinks below the baseline. For example, a baseline of 100 grows to
        // 175.
        int height = Math.min(maximumHeight,
                Math.max(baseline.height(), (int) Math.round(baseline.height() * 1.7532467532467533)));
        int centeredY = baseline.y() + baseline.height() / 2;
        // The panel is centred on the baseline's centre, then clamped to stay 12 pixels from both
        // canvas edges. For example, with canvas 300, baseline y 100 and height 175, y is 150 - 87
        // = 63.
        int y = Math.max(12, Math.min(canvasHeight - height - 12, centeredY - height / 2));
        return new PixelRect(baseline.x(), y, baseline.width(), height);
    }

    private void renderPromoCodeRewardCard(class_332 context, PixelRect bounds,
            int mouseX, int mouseY, float delta) {
        backgroundFill(context, bounds, theme.card(), theme.cardSprite());
        // The media area leaves a 3-pixel border and 31 pixels at the bottom for the name and
        // creator lines, but keeps at least 22 pixels of height.
        PixelRect media = new PixelRect(bounds.x() + 3, bounds.y() + 3, bounds.width() - 6,
                Math.max(22, bounds.height() - 31));
        backgroundFill(context, media, theme.previewCanvas(), theme.previewCanvasSprite());
        // Stars take priority over a cosmetic, which takes priority over an emote. With none of
        // these, the media area stays empty.
        if (promoCodePreview.stars() > 0L) {
            // The star badge is the media height minus 12, clamped to 14..34 pixels.
            int size = Math.min(34, Math.max(14, media.height() - 12));
            roundedFill(context, new PixelRect(media.x() + (media.width() - size) / 2,
                    media.y() + (media.height() - size) / 2, size, size),
                    0xFFFFD34E, theme.saleInfoSprite());
        } else if (promoCodePreview.cosmetic() != null) {
            LocalCosmeticCatalogue.Entry entry = promoCodePreview.cosmetic().entry();
            // The preview is requested before it is drawn.
            requestCardPreview(entry);
            extractCardPreview(context, entry, "default", media, media.contains(mouseX, mouseY),
                    mouseX, mouseY, delta);
        } else if (promoCodePreview.emote() != null) {
            renderEmoteCardThumbnail(context, promoCodePreview.emote(), media);
        }
        context.method_25300(field_22793, fit(promoCodePreview.rewardName(), bounds.width() - 6),
                bounds.x() + bounds.width() / 2, bounds.bottom() - 23, theme.text());
        // Falls back to a fixed label when the reward is neither a cosmetic nor an emote.
        String creator = promoCodePreview.cosmetic() != null
                ? promoCodePreview.cosmetic().entry().metadata().creatorName()
                : promoCodePreview.emote() != null
                ? promoCodePreview.emote().packageData().creatorName()
                : "Promo Code reward";
        context.method_25300(field_22793, fit("by " + creator, bounds.width() - 6),
                bounds.x() + bounds.width() / 2, bounds.bottom() - 12, theme.muted());
    }

    private void renderRemoveX(class_332 context, PixelRect bounds, boolean hovered,
            WardrobeCardLayout.WardrobeCardElement element, Action action, int slot, Path contentPath) {
        // Nothing is drawn or registered unless the card is hovered, so the remove hotspot exists
        // only while the card is under the mouse.
        if (!hovered) {
            return;
        }
        // The button is placed by layout fractions of the card bounds, with each side at least 1
        // pixel.
        PixelRect button = new PixelRect(
                bounds.x() + (int) Math.round(element.x() * bounds.width()),
                bounds.y() + (int) Math.round(element.y() * bounds.height()),
                Math.max(1, (int) Math.round(element.width() * bounds.width())),
                Math.max(1, (int) Math.round(element.height() * bounds.height())));
        context.method_25300(field_22793, "X", button.x() + button.width() / 2,
                button.y() + Math.max(2, (button.height() - 8) / 2), theme.text());
        addHotspot(new Hotspot(button, action, slot, contentPath));
    }
}
