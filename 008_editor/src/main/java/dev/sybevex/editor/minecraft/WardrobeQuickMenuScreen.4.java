package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private static final class_2960 WARDROBE_LOGO_SPRITE = SybevexResourceIds.id("wardrobe/logo");

    private WardrobeUiScale.Viewport viewport;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private boolean editingLayout;
    private String selectedElement = "catalogue";
    private PixelRect sybevexLogoRect;
    private PixelRect coinBalanceRect;
    private double activeBackgroundOpacity = 1.0;
    private WardrobeScenePhase scenePhase;
    private TransitionOrigin transitionOrigin = TransitionOrigin.ENTRY;
    private WardrobeSection transitionFromSection = WardrobeSection.ACCESSORIES;
    private WardrobeSection pendingSection = WardrobeSection.ACCESSORIES;
    private long sceneOpenedNanos;
    private double sceneTransitionProgress;
    private boolean renderingEntryScene;

    private enum WardrobeScenePhase {
        ENTRY,
        TRANSITION,
        WORKSPACE
    }

    private enum TransitionOrigin {
        ENTRY,
        WORKSPACE
    }

    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    record DollGaze(float yawDegrees, float pitchDegrees) {
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }

        boolean contains(double pointX, double pointY) {
            // Half-open on the right and bottom, so rects that share an edge never both claim a
            // point.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            // With no overlap the width or height clamps to 0, but x and y may still fall outside
            // both rects.
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private void renderWardrobeEntryScene(class_332 graphics, int mouseX, int mouseY, long nowNanos) {
        List<PixelRect> boxes = wardrobeEntryCategoryBoxes(uiWidth(), uiHeight());
        // Labels, actions, element names and category sprites are all indexed by the same card
        // index. Keep them in the same order as the boxes.
        String[] labels = {"Accessories", "Body", "Emotes", "Outfits"};
        Action[] actions = {Action.SECTION_ACCESSORIES, Action.SECTION_BODY, Action.SECTION_EMOTES, Action.SECTION_OUTFITS};
        for (int index = 0; index < boxes.size(); index++) {
            // A screen-effect scale of zero turns motion off, so every card shows at full progress
            // at once.
            double rawProgress = wardrobeMotionEnabled(((Double) field_22787.field_1690.method_42453().method_41753()).doubleValue())
                    ? entryCardProgress(sceneOpenedNanos, nowNanos, index)
                    : 1.0;
            double motionProgress = snappySpring(rawProgress);
            double opacity = smoothTransition(rawProgress);
            PixelRect resting = boxes.get(index);
            // Cards start 12 units low and rise. With spring overshoot this goes negative, e.g.
            // 1.093 rounds to -1.
            int lift = (int) Math.round((1.0 - motionProgress) * 12.0);
            PixelRect naturalDisplayed = new PixelRect(resting.x(), resting.y() + lift, resting.width(), resting.height());
            // Hover lift waits until a card is 65% in, and is off in dev mode. The final hover
            // test below still uses the authored rect.
            if (!SybevexDevMode.enabled() && rawProgress >= 0.65 && naturalDisplayed.contains(mouseX, mouseY)) {
                naturalDisplayed = new PixelRect(naturalDisplayed.x(), naturalDisplayed.y() - 2, naturalDisplayed.width(), naturalDisplayed.height());
            }
            String elementName = new String[]{"accessories", "body", "emotes", "outfits"}[index];
            // The region takes screen coordinates, so UI units are offset and scaled out here and
            // converted back below. The hover check and hotspot then follow any authored override.
            UiRect authored = MenuUiRuntime.region("wardrobe-entry", elementName, new UiRect(
                    viewport().guiOffsetX() + naturalDisplayed.x() * uiRenderScale(),
                    viewport().guiOffsetY() + naturalDisplayed.y() * uiRenderScale(),
                    naturalDisplayed.width() * uiRenderScale(),
                    naturalDisplayed.height() * uiRenderScale()), field_22789, field_22790);
            // Width and height stay at least 1 even when the authored size rounds to zero.
            PixelRect displayed = new PixelRect(
                    (int) Math.round((authored.x() - viewport().guiOffsetX()) / uiRenderScale()),
                    (int) Math.round((authored.y() - viewport().guiOffsetY()) / uiRenderScale()),
                    Math.max(1, (int) Math.round(authored.width() / uiRenderScale())),
                    Math.max(1, (int) Math.round(authored.height() / uiRenderScale())));
            boolean hovered = rawProgress >= 0.65 && displayed.contains(mouseX, mouseY);
            // Effectively final copy of the loop index for the lambda.
            int cardIndex = index;
            try (MenuUiArtwork.Scope scope = MenuUiArtwork.element("sybevex:wardrobe-entry/" + elementName)) {
                FabricUiCorners.region(graphics, "wardrobe-entry", elementName, new UiRect(
                        displayed.x(), displayed.y(), displayed.width(), displayed.height()), () -> {
                    // Drop shadow, offset 3 right and 4 down, drawn first so the card covers it.
                    roundedFill(graphics, new PixelRect(displayed.x() + 3, displayed.y() + 4, displayed.width(), displayed.height()),
                            backgroundColor(0xB0000000, opacity), theme.floatingSurfaceSprite());
                    roundedFill(graphics, displayed,
                            backgroundColor(hovered ? theme.cardHover() : theme.floatingSurface(), opacity),
                            hovered ? theme.cardHoverSprite() : theme.floatingSurfaceSprite());
                    roundedFill(graphics, displayed,
                            backgroundColor(hovered ? theme.accent() : theme.border(), opacity), theme.borderSprite());

                    class_2561 label = headerText(labels[cardIndex]);
                    int textWidth = scaledPixels(field_22793.method_27525(label), 1.6);
                    int textHeight = scaledPixels(9, 1.6);
                    int iconSize = wardrobeEntryCategoryIconSize(displayed);
                    int contentGap = Math.max(6, Math.min(10, displayed.height() / 24));
                    int contentHeight = iconSize + contentGap + textHeight;
                    int contentTop = displayed.y() + centeredContentOffset(displayed.height(), contentHeight);
                    NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED, WARDROBE_ENTRY_CATEGORY_SPRITES.get(cardIndex),
                            displayed.x() + centeredContentOffset(displayed.width(), iconSize),
                            contentTop, iconSize, iconSize, backgroundColor(0xFFFFFFFF, opacity));
                    scaledText(graphics, label,
                            displayed.x() + centeredContentOffset(displayed.width(), textWidth),
                            contentTop + iconSize + contentGap, backgroundColor(theme.text(), opacity), 1.6, true);
                });
            }
            // Only cards at least 65% in become clickable, and only in the ENTRY phase. Cards
            // still flying in or fading out during a transition take no clicks.
            if (scenePhase == WardrobeScenePhase.ENTRY && rawProgress >= 0.65) addHotspot(new Hotspot(displayed, actions[index], -1));
        }
    }

    private void renderWardrobeSceneFade(class_332 graphics) {
        // The black fade only draws during a transition, and is skipped entirely once transparent.
        if (scenePhase != WardrobeScenePhase.TRANSITION) return;
        double opacity = fadeThroughOpacity(sceneTransitionProgress);
        if (opacity <= 0.0) return;
        graphics.method_25294(0, 0, field_22789, field_22790, backgroundColor(0xFF000000, opacity));
    }

    private double workspaceSceneCameraFocus() {
        // Focus is +1 for emotes, -1 for outfits and 0 otherwise. Outside a transition it follows
        // the current section.
        double currentFocus = section == WardrobeSection.EMOTES ? 1.0 : section == WardrobeSection.OUTFITS ? -1.0 : 0.0;
        if (scenePhase != WardrobeScenePhase.TRANSITION) return currentFocus;
        if (transitionOrigin == TransitionOrigin.ENTRY) {
            double pendingFocus = pendingSection == WardrobeSection.EMOTES ? 1.0 : pendingSection == WardrobeSection.OUTFITS ? -1.0 : 0.0;
            // Coming from the entry scene, the camera eases from neutral 0 toward the pending
            // section's focus.
            return pendingFocus * smoothTransition(sceneTransitionProgress);
        }
        double fromFocus = transitionFromSection == WardrobeSection.EMOTES ? 1.0
                : transitionFromSection == WardrobeSection.OUTFITS ? -1.0 : 0.0;
        double toFocus = pendingSection == WardrobeSection.EMOTES ? 1.0 : pendingSection == WardrobeSection.OUTFITS ? -1.0 : 0.0;
        double progress = smoothTransition(sceneTransitionProgress);
        // Between workspace sections the camera blends linearly from the old focus to the new one
        // on the eased progress.
        return fromFocus + (toFocus - fromFocus) * progress;
    }

    static boolean wardrobeMotionEnabled(double screenEffectScale) {
        return screenEffectScale > 0.0;
    }

    static double sceneTransitionProgress(long startedNanos, long nowNanos, long durationNanos) {
        // A zero or negative duration means the transition is already done.
        if (durationNanos <= 0L) return 1.0;
        // Times before the start, including the per-card delay, read as not started.
        if (nowNanos <= startedNanos) return 0.0;
        return clamp((double) (nowNanos - startedNanos) / (double) durationNanos, 0.0, 1.0);
    }

    static double entryCardProgress(long openedNanos, long nowNanos, int index) {
        // Staggers the cards by 80 ms each over a 480 ms run. Card 3 starts at 240 ms and settles
        // at 720 ms. Negative indices get no delay.
        long delay = Math.max(0, index) * 80_000_000L;
        return sceneTransitionProgress(openedNanos + delay, nowNanos, 480_000_000L);
    }

    static double snappySpring(double progress) {
        double clamped = clamp(progress, 0.0, 1.0);
        // Pins the ends exactly. At 1.0 the formula gives about 1.0005, not 1, so a settled card
        // would otherwise sit a pixel off.
        if (clamped == 0.0 || clamped == 1.0) return clamped;
        // Overshoots past 1 before settling. At 0.2 it gives 1 - e^-1.5 * cos(2) ≈ 1.093, so the
        // card's lift goes negative and it briefly rises above its resting spot.
        return 1.0 - Math.exp(-7.5 * clamped) * Math.cos(10.0 * clamped);
    }

    static double smoothTransition(double progress) {
        double clamped = clamp(progress, 0.0, 1.0);
        // Smoothstep 3p² - 2p³. It gives 0.5 at 0.5 and 0.15625 at 0.25, with zero slope at both
        // ends.
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    static double fadeThroughOpacity(double progress) {
        double clamped = clamp(progress, 0.0, 1.0);
        double fadeInEnd = 0.25;
        double fadeOutStart = 0.85;
        double maximumOpacity = 1.0;
        if (clamped < fadeInEnd) {
            // Fades in over the first quarter, holds fully black until 0.85, then fades out. At
            // 0.125 and at 0.925 the opacity is 0.5, and at 1.0 it is 0.
            return smoothTransition(clamped / fadeInEnd) * maximumOpacity;
        }
        if (clamped <= fadeOutStart) {
            return maximumOpacity;
        }
        return smoothTransition((1.0 - clamped) / (1.0 - fadeOutStart)) * maximumOpacity;
    }

    static List<PixelRect> wardrobeEntryCategoryBoxes(int canvasWidth, int canvasHeight) {
        PixelRect playerLane = wardrobeEntryPlayerLane(canvasWidth, canvasHeight);
        int outerPadding = Math.max(16, Math.min(28, canvasWidth / 40));
        int playerPadding = Math.max(12, Math.min(24, canvasWidth / 48));
        // Cards fill the space between the outer edge and the player lane, never narrower than 1.
        int cardWidth = Math.max(1, playerLane.x() - playerPadding - outerPadding);
        int leftX = outerPadding;
        int rightX = playerLane.right() + playerPadding;
        int topPadding = Math.max(56, Math.min(72, canvasHeight * 12 / 100));
        int bottomPadding = Math.max(28, Math.min(56, canvasHeight * 8 / 100));
        int rowGap = Math.max(16, Math.min(28, canvasHeight / 24));
        // Two rows share the height left after the paddings and one gap. At height 270: top 56,
        // bottom 28, gap 16, so each card is (270-56-28-16)/2 = 85.
        int cardHeight = Math.max(1, (canvasHeight - topPadding - bottomPadding - rowGap) / 2);
        int topY = topPadding;
        int bottomY = topY + cardHeight + rowGap;
        // Order is top-left, top-right, bottom-left, bottom-right. Callers index labels and
        // actions by this order.
        return List.of(
                new PixelRect(leftX, topY, cardWidth, cardHeight),
                new PixelRect(rightX, topY, cardWidth, cardHeight),
                new PixelRect(leftX, bottomY, cardWidth, cardHeight),
                new PixelRect(rightX, bottomY, cardWidth, cardHeight));
    }

    static PixelRect wardrobeEntryPlayerLane(int canvasWidth, int canvasHeight) {
        // The player lane takes 40% of the width and the full height, each at least 1.
        int playerWidth = Math.max(1, (int) Math.round(canvasWidth * 0.40));
        return new PixelRect(centeredContentOffset(canvasWidth, playerWidth), 0, playerWidth, Math.max(1, canvasHeight));
    }

    static DollGaze wardrobeEntryCursorGaze(PixelRect playerLane, int mouseX, int mouseY, boolean trackMouse) {
        float headX = playerLane.x() + playerLane.width() * 0.5f;
        float headY = playerLane.y() + playerLane.height() * 0.34f;
        // Yaw is positive when the cursor is left of the head, clamped to ±45°. A cursor 100 units
        // left turns the head 18°.
        float yaw = trackMouse ? Math.max(-45.0f, Math.min(45.0f, (headX - mouseX) * 0.18f)) : 0.0f;
        // Pitch is clamped unevenly, -25° up to 30° down. The head sits 34% down the lane.
        float pitch = trackMouse ? Math.max(-25.0f, Math.min(30.0f, (mouseY - headY) * 0.12f)) : 0.0f;
        return new DollGaze(yaw, pitch);
    }

    static boolean wardrobeEntryDragTarget(int canvasWidth, int canvasHeight, double mouseX, double mouseY) {
        return wardrobeEntryPlayerLane(canvasWidth, canvasHeight).contains(mouseX, mouseY);
    }

    static int wardrobeEntryCategoryIconSize(PixelRect box) {
        return Math.max(1, Math.min(box.width(), box.height()) / 2);
    }

    private void renderElement(class_332 graphics, String id, int mouseX, int mouseY, float partialTick) {
        PixelRect rect = pixels(id);
        // The per-element opacity applies only while this element draws. The finally block
        // restores 1.0 even when an unknown id throws.
        activeBackgroundOpacity = effectiveLayoutRect(id).opacity();
        try {
        switch (id) {
            case "header" -> renderHeader(graphics, rect, mouseX, mouseY);
            case "catalogue" -> {
                if (section == WardrobeSection.OUTFITS) {
                    renderSavedOutfits(graphics, rect, mouseX, mouseY);
                } else {
                    renderCatalogue(graphics, rect, mouseX, mouseY, partialTick);
                }
            }
            case "profile" -> {
                if (editingLayout || hasDetailSelection()) {
                    renderProfile(graphics, rect, mouseX, mouseY);
                }
            }
            case "player_doll" -> renderPlayerDoll(graphics, rect, mouseX, mouseY, partialTick);
            case "equipped_cosmetics" -> {
                if (section == WardrobeSection.OUTFITS) {
                    renderLoadedOutfit(graphics, rect, mouseX, mouseY, partialTick);
                } else {
                    renderEquippedCosmetics(graphics, rect, mouseX, mouseY, partialTick);
                    renderCloakToggle(graphics, rect, mouseX, mouseY);
                }
            }
            case "emote_wheel" -> renderEmoteWheel(graphics, rect, mouseX, mouseY, partialTick);
            case "free_roam" -> renderFreeRoam(graphics, rect, mouseX, mouseY);
            case "player_tip" -> renderTurnHint(graphics, rect, mouseX, mouseY);
            case "promo_code" -> renderPromoCodePrompt(graphics, rect, mouseX, mouseY, partialTick);
            case "layout_editor" -> {
                renderLayoutTools(graphics, rect, mouseX, mouseY);
                if ("catalogue".equals(selectedElement)) renderCardLayoutPopup(graphics, rect, mouseX, mouseY);
                else if ("equipped_cosmetics".equals(selectedElement) || "emote_wheel".equals(selectedElement)) renderPanelLayoutPopup(graphics, rect, mouseX, mouseY);
            }
            // Every element id must have a case here. An unknown id fails loudly instead of
            // drawing nothing.
            default -> throw new IllegalArgumentException("Unknown UI element: " + id);
        }
        } finally { activeBackgroundOpacity = 1.0; }
    }

    private void renderHeader(class_332 graphics, PixelRect rect, int mouseX, int mouseY) {
        // The logo is three times the button scale, 36 to 60 units square.
        int logoSize = 3 * Math.max(12, Math.min(20, rect.height() - 10));
        int logoX = rect.x() + 8;
        int logoY = rect.y() + (rect.height() - logoSize) / 2;
        // Stored before the brand edge is read below, and kept for use outside this method.
        sybevexLogoRect = new PixelRect(logoX, logoY, logoSize, logoSize);
        NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED, WARDROBE_LOGO_SPRITE, logoX, logoY,
                logoSize, logoSize, 0xFFFFFFFF);

        int buttonHeight = Math.max(16, Math.min(20, rect.height() - 10));
        int categoryHeight = Math.max(22, Math.min(27, rect.height() - 4));
        int y = rect.y() + (rect.height() - buttonHeight) / 2;
        int right = rect.right() - 8;
        PixelRect exit = new PixelRect(right - buttonHeight, y, buttonHeight, buttonHeight);
        String balanceLabel = coinBalanceLabel(displayedCoinBalance(), SybevexDevMode.enabled());
        // The balance pill fits its 1.2-scaled label plus 28 of padding, clamped to 66..126.
        int balanceWidth = Math.max(66, Math.min(126, scaledPixels(field_22793.method_27525(headerText(balanceLabel)), 1.2) + 28));
        PixelRect balance = new PixelRect(exit.x() - 7 - balanceWidth, y, balanceWidth, buttonHeight);
        int brandRight = sybevexLogoRect.right();

        // The entry scene has its own category cards, so the header tabs are left out there.
        if (!renderingEntryScene) {
            List<PixelRect> categories = headerCategoryBoxes(rect, brandRight + 12, balance.x() - 12, categoryHeight);
            renderHeaderCategoryButton(graphics, categories.get(0), "Accessories", Action.SECTION_ACCESSORIES, mouseX, mouseY, section == WardrobeSection.ACCESSORIES);
            renderHeaderCategoryButton(graphics, categories.get(1), "Emotes", Action.SECTION_EMOTES, mouseX, mouseY, section == WardrobeSection.EMOTES);
            renderHeaderCategoryButton(graphics, categories.get(2), "Body", Action.SECTION_BODY, mouseX, mouseY, section == WardrobeSection.BODY);
            renderHeaderCategoryButton(graphics, categories.get(3), "Outfits", Action.SECTION_OUTFITS, mouseX, mouseY, section == WardrobeSection.OUTFITS);
        }

        coinBalanceRect = balance;
        renderCoinBalance(graphics, balance, mouseX, mouseY);
        renderHeaderIconButton(graphics, exit, Action.EXIT, mouseX, mouseY);
        renderExitDoorIcon(graphics, exit);
    }

    private void renderHeaderCategoryButton(class_332 graphics, PixelRect box, String label, Action action,
                                            int mouseX, int mouseY, boolean active) {
        boolean hovered = box.contains(mouseX, mouseY);
        if (active) backgroundFill(graphics, box, theme.accent(), theme.accentSprite());
        // Fits the label to the width left after 12 of padding, divided by 1.45 because the text
        // is drawn at 1.45 scale.
        String fitted = fit(label, Math.max(1, (int) Math.floor((box.width() - 12) / 1.45)));
        class_2561 headerLabel = headerText(fitted);
        int textWidth = scaledPixels(field_22793.method_27525(headerLabel), 1.45);
        int textHeight = scaledPixels(9, 1.45);
        int color = hovered && !active ? theme.accent() : theme.text();
        scaledText(graphics, headerLabel, box.x() + centeredContentOffset(box.width(), textWidth),
                box.y() + centeredContentOffset(box.height(), textHeight), color, 1.45, true);
        // A hover underline appears only on inactive tabs. The active tab already has the accent
        // fill.
        if (hovered && !active) graphics.method_25294(box.x() + 8, box.bottom() - 2, box.right() - 8, box.bottom(), theme.accent());
        addHotspot(new Hotspot(box, action, -1));
    }

    private void renderHeaderIconButton(class_332 graphics, PixelRect box,
                                        Action action, int mouseX, int mouseY) {
        if (box.contains(mouseX, mouseY)) backgroundFill(graphics, box, theme.cardHover(), theme.cardHoverSprite());
        addHotspot(new Hotspot(box, action, -1));
    }

    private void renderExitDoorIcon(class_332 graphics, PixelRect button) {
        // Draw a compact "exit" door with an arrow.
        int height = Math.max(8, Math.min(12, button.height() - 6));
        // The door and arrow span 11 units, centred with at least 2 units of left margin.
        int left = button.x() + Math.max(2, (button.width() - 11) / 2);
        int top = button.y() + (button.height() - height) / 2;
        int color = theme.text();
        graphics.method_25294(left, top, left + 6, top + 1, color);
        graphics.method_25294(left, top, left + 1, top + height, color);
        graphics.method_25294(left, top + height - 1, left + 6, top + height, color);
        graphics.method_25294(left + 5, top, left + 6, top + 4, color);
        graphics.method_25294(left + 5, top + height - 4, left + 6, top + height, color);
        int middle = top + height / 2;
        graphics.method_25294(left + 4, middle, left + 11, middle + 1, color);
        graphics.method_25294(left + 8, middle - 2, left + 9, middle + 3, color);
        graphics.method_25294(left + 9, middle - 1, left + 10, middle + 2, color);
    }

    private void renderFreeRoam(class_332 graphics, PixelRect rect, int mouseX, int mouseY) {
        if (!freeRoamAvailable()) return;
        // The label changes only in development builds while Shift is held. The click still goes
        // to the FREE_ROAM action.
        customButton(graphics, rect, SybevexBuildProfile.development() && WardrobePackageImport.shiftDown(field_22787)
                ? "Import Scene" : "Free Roam", Action.FREE_ROAM, mouseX, mouseY, false, true);
        if (rect.contains(mouseX, mouseY)) NativeTooltips.set(graphics,
                class_2561.method_43470("Shift-click: import wardrobe .sybevex | Ctrl+Shift-click: restore bundled scene"), mouseX, mouseY);
    }

}
