package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Wardrobe screen. Every input handler routes events through the open modal layer first and
 * reaches the catalogue and actor only when no modal is open.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private static final String DOLL_ID = "player_doll";

    private final boolean inGameOverlay;
    private final List<Hotspot> hotspots = new ArrayList<>();
    private final List<NumberHotspot> numberHotspots = new ArrayList<>();
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private final WardrobeVariantSelection variantSelection = new WardrobeVariantSelection();
    private final WardrobeEquippedHover equippedHover = new WardrobeEquippedHover();
    private WardrobeUiLayoutStore.Layout layout;
    private LocalCosmeticCatalogue.Entry selectedEntry;
    private OutfitNameEdit outfitNameEdit;
    private boolean pageSizeMenu;
    private boolean coinMenuOpen;
    private boolean groupViewOpen;
    private String selectedGroupId;
    private boolean coreOperationBusy;
    private boolean editingLayout;
    private String selectedElement = "catalogue";
    private DragMode dragMode = DragMode.NONE;
    private double dragStartX;
    private double dragStartY;
    private WardrobeUiLayoutStore.Rect dragStartRect;
    private PixelRect opacitySliderRect;
    private PixelRect defaultYawSliderRect;
    private PixelRect defaultPitchSliderRect;
    private PixelRect layoutWindowRect;
    private PixelRect sybevexLogoRect;
    private PixelRect coinBalanceRect;
    private PixelRect coinMenuRect;
    private PixelRect purchasePromptRect;
    private PixelRect promoCodePromptRect;
    private PixelRect skinSourcePromptRect;
    private WardrobeSettingsPopup settingsPopup;
    private NumberEdit numberEdit;
    private TextEdit textEdit;
    private boolean rotatingActor;
    private Hotspot soundHoveredHotspot;
    private BodyPartFilter pressedBodyPart;
    private double bodyPartPressX;
    private double bodyPartPressY;
    private boolean bodyPartPressDragged;
    private boolean promoCodeOpen;
    private String promoCodeInput = "";
    private SybevexWardrobeRuntime.PromoPreview promoCodePreview;
    private SkinSourceStep skinSourceStep = SkinSourceStep.NONE;
    private String skinSourceInput = "";
    private boolean skinOperationBusy;
    private String status = "";
    private boolean statusError;
    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel = new WardrobeSessionErrorLog.PanelState();
    private boolean closingRequested;
    private WardrobeScenePhase scenePhase;

    private enum WardrobeScenePhase {
        ENTRY,
        TRANSITION,
        WORKSPACE
    }

    private enum DragMode {
        NONE,
        MOVE,
        RESIZE,
        OPACITY,
        DEFAULT_YAW,
        DEFAULT_PITCH
    }

    private enum WardrobeTab {
        MARKETPLACE,
        INVENTORY
    }

    private enum SkinSourceStep {
        NONE,
        CHOOSE,
        FILE_MODEL,
        URL,
        USERNAME;

        /**
         * Only URL and username steps take typed text. needsModel also covers the file step.
         */
        boolean acceptsText() {
            return this == URL || this == USERNAME;
        }

        boolean needsModel() {
            return this == FILE_MODEL || acceptsText();
        }
    }

    /**
     * The shorter constructors leave source and value null.
     */
    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record NumberHotspot(PixelRect rect, String control, double value, String format, String suffix) {}

    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Right and bottom edges are exclusive, so two rectangles that share an edge never both
         * match one point.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            // Disjoint rectangles give zero width or height, never negative. For example,
            // (0,0,10,10) with (20,0,5,5) gives left 20 and right 10, so width 0.
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        var event = NativeInput.mouse(mouseX, mouseY, button);
        NativeInput.doubleClick(this, event);
        if (closingRequested) return true;
        refreshViewport();
        double uiX = uiXCoordinate(event.x());
        double uiY = uiYCoordinate(event.y());
        if (!inGameOverlay && scenePhase == WardrobeScenePhase.TRANSITION) {
            // Scanning from the end gives the last-added hotspot priority when rectangles overlap.
            // During the transition only EXIT responds, and every other click is swallowed.
            for (int index = hotspots.size() - 1; index >= 0; index--) {
                Hotspot hotspot = hotspots.get(index);
                if (hotspot.action() == Action.EXIT && hotspot.rect().contains(uiX, uiY)) {
                    activate(Action.EXIT, -1, null, null);
                    break;
                }
            }
            return true;
        }
        if (handleSessionErrorClick(event.button(), uiX, uiY)) return true;
        if (settingsPopup != null) {
            if (event.button() == 0) settingsPopup.mouseClicked(uiX, uiY);
            // The settings popup swallows every button. Only left clicks reach it, but its
            // dismissal is checked after any click.
            finishDismissedSettingsPopup();
            return true;
        }
        if (skinSourceStep != SkinSourceStep.NONE) {
            if (event.button() == 0) {
                for (int index = hotspots.size() - 1; index >= 0; index--) {
                    Hotspot hotspot = hotspots.get(index);
                    if (skinPopupAction(hotspot.action()) && hotspot.rect().contains(uiX, uiY)) {
                        activate(hotspot.action(), hotspot.index(), hotspot.source(), hotspot.value()); return true;
                    }
                }
                // While a skin operation is busy, an outside click does not close the popup.
                if (!skinOperationBusy && (skinSourcePromptRect == null || !skinSourcePromptRect.contains(uiX, uiY))) {
                    closeSkinSourcePopup();
                }
            }
            return true;
        }
        if (event.button() == 1 && activateCardCycle(uiX, uiY)) return true;
        // Right click first tries a card cycle. Other non-left buttons go to the base screen.
        if (event.button() != 0) return super.method_25402(event.x(), event.y(), event.button());
        if (outfitNameEdit != null) {
            Hotspot clickedName = hotspotAt(Action.EDIT_OUTFIT_NAME, uiX, uiY);
            // A click on the same outfit's name keeps the edit open. Any other click commits it
            // first. If the edit is still open after the commit attempt, the click goes no
            // further.
            if (clickedName == null || !outfitNameEdit.outfitId().equals(clickedName.value())) {
                commitOutfitNameEdit();
                if (outfitNameEdit != null) return true;
            }
        }
        if (purchaseBasket.prompt() != null) {
            for (int index = hotspots.size() - 1; index >= 0; index--) {
                Hotspot hotspot = hotspots.get(index);
                if (purchaseAction(hotspot.action()) && hotspot.rect().contains(uiX, uiY)) {
                    activate(hotspot.action(), hotspot.index(), hotspot.source(), hotspot.value());
                    return true;
                }
            }
            // An outside click cancels the purchase. Any click in the prompt is consumed either
            // way.
            if (purchasePromptRect == null || !purchasePromptRect.contains(uiX, uiY)) {
                cancelPurchase();
            }
            return true;
        }
        if (promoCodeOpen) {
            for (int index = hotspots.size() - 1; index >= 0; index--) {
                Hotspot hotspot = hotspots.get(index);
                if (promoCodeAction(hotspot.action()) && hotspot.rect().contains(uiX, uiY)) {
                    activate(hotspot.action(), hotspot.index(), hotspot.source(), hotspot.value());
                    return true;
                }
            }
            if (!coreOperationBusy && (promoCodePromptRect == null || !promoCodePromptRect.contains(uiX, uiY))) {
                closePromoCode();
            }
            return true;
        }
        // The coin menu closes on a click outside both the balance and the menu. The click is not
        // consumed and keeps being handled below.
        if (coinMenuOpen && (coinBalanceRect == null || !coinBalanceRect.contains(uiX, uiY))
                && (coinMenuRect == null || !coinMenuRect.contains(uiX, uiY))) {
            coinMenuOpen = false;
        }
        // The scrollbar cannot be grabbed while the page-size menu is open.
        if (!pageSizeMenu && beginCatalogueScrollbarDrag(uiX, uiY)) return true;
        if (sybevexLogoRect != null && sybevexLogoRect.contains(uiX, uiY)) {
            if (SybevexDevMode.available()) {
                status = SybevexDevMode.clickWardrobeLogo(field_22787);
                statusError = false;
            } else {
                SybevexWardrobeRuntime.openHomePage();
                status = "Opening Sybevex in your browser";
                statusError = false;
            }
            return true;
        }
        for (int index = numberHotspots.size() - 1; index >= 0; index--) {
            NumberHotspot hotspot = numberHotspots.get(index);
            if (hotspot.rect().contains(uiX, uiY)) { beginNumberEdit(hotspot); return true; }
        }
        // Number hotspots are checked before this, so clicking another value starts its edit here
        // without this commit. Clicking anything else commits the pending value first.
        if (numberEdit != null) commitNumberEdit();
        if (editingLayout && opacitySliderRect != null && opacitySliderRect.contains(uiX, uiY)) {
            dragMode = DragMode.OPACITY; updateOpacity(uiX); return true;
        }
        if (editingLayout && defaultYawSliderRect != null && defaultYawSliderRect.contains(uiX, uiY)) {
            dragMode = DragMode.DEFAULT_YAW; updateDefaultAngle(uiX, true); return true;
        }
        if (editingLayout && defaultPitchSliderRect != null && defaultPitchSliderRect.contains(uiX, uiY)) {
            dragMode = DragMode.DEFAULT_PITCH; updateDefaultAngle(uiX, false); return true;
        }
        // Press state is reset on every click, so a body part from an earlier press cannot carry
        // over.
        pressedBodyPart = null;
        bodyPartPressDragged = false;
        BodyPartFilter clickedBodyPart = dollBodyPartNavigationAt(uiX, uiY);
        if (clickedBodyPart != null) {
            pressedBodyPart = clickedBodyPart;
            bodyPartPressX = uiX;
            bodyPartPressY = uiY;
            bodyPartPressDragged = false;
            // A body-part press also starts actor rotation. The press point is stored so a later
            // move can be measured against it.
            rotatingActor = true;
            return true;
        }
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            // While the layout is being edited, only actions accepted by availableWhileEditing
            // fire. Other clicks fall through to element selection.
            if (hotspot.rect().contains(uiX, uiY) && (!editingLayout || availableWhileEditing(hotspot.action()))) {
                activate(hotspot.action(), hotspot.index(), hotspot.source(), hotspot.value()); return true;
            }
        }
        if (editingLayout) {
            // Clicks on the layout window are swallowed so they never select or drag an element
            // underneath it.
            if (layoutWindowRect != null && layoutWindowRect.contains(uiX, uiY)) return true;
            List<String> visible = visibleElementsByZ();
            for (int index = visible.size() - 1; index >= 0; index--) {
                String id = visible.get(index); PixelRect rect = pixels(id);
                if (!rect.contains(uiX, uiY)) continue;
                // The topmost visible element under the pointer wins. A press on its resize handle
                // resizes it, and anywhere else moves it. dragStartRect keeps the layout
                // rectangle, not the pixel one.
                selectedElement = id; dragMode = resizeHandle(rect).contains(uiX, uiY) ? DragMode.RESIZE : DragMode.MOVE;
                dragStartX = uiX; dragStartY = uiY; dragStartRect = layout.rect(id); return true;
            }
            return true;
        }
        if (!inGameOverlay && scenePhase == WardrobeScenePhase.ENTRY) {
            if (hasRotatableCharacter() && wardrobeEntryDragTarget(uiWidth(), uiHeight(), uiX, uiY)) rotatingActor = true;
            return true;
        }
        if (!inGameOverlay && scenePhase != WardrobeScenePhase.WORKSPACE) return true;
        // In the in-game overlay only the doll area rotates. The full screen rotates anywhere
        // outside a configured panel.
        boolean rotationTarget = inGameOverlay
                ? pixels(DOLL_ID).contains(uiX, uiY)
                : !insideConfiguredPanel(uiX, uiY);
        if (hasRotatableCharacter() && rotationTarget) {
            rotatingActor = true;
            return true;
        }
        return true;
    }

    boolean hasActiveTextInput() {
        // && binds tighter than ||, so an open promo prompt counts as text input only until a
        // preview is shown; after that, typing goes elsewhere.
        return skinSourceStep.acceptsText() || promoCodeOpen && promoCodePreview == null || outfitNameEdit != null || textEdit != null
                || numberEdit != null;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        var event = new NativeInput.KeyEvent(keyCode, scanCode, modifiers);
        if (closingRequested) return true;
        if (sessionErrorPanel.open()) {
            if (event.key() == 256) sessionErrorPanel.close();
            return true;
        }
        if (settingsPopup != null) {
            settingsPopup.keyPressed(event.key());
            finishDismissedSettingsPopup();
            return true;
        }
        if (skinSourceStep != SkinSourceStep.NONE) {
            // Every key is ignored while busy, including Escape.
            if (skinOperationBusy) return true;
            int key = event.key();
            if (key == GLFW.GLFW_KEY_ESCAPE) closeSkinSourcePopup();
            else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                // Enter does nothing on the choose and file-model steps.
                if (skinSourceStep.acceptsText()) loadSkinImportDraft();
            } else if (key == GLFW.GLFW_KEY_BACKSPACE && !skinSourceInput.isEmpty()) {
                skinSourceInput = skinSourceInput.substring(0, skinSourceInput.length() - 1);
            } else if (key == GLFW.GLFW_KEY_DELETE) skinSourceInput = "";
            else if (key == GLFW.GLFW_KEY_V && (event.modifiers() & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0) pasteSkinSource();
            return true;
        }
        if (promoCodeOpen) {
            if (coreOperationBusy) return true;
            int key = event.key();
            if (key == GLFW.GLFW_KEY_ESCAPE) closePromoCode();
            else if (promoCodePreview == null && key == GLFW.GLFW_KEY_V && (event.modifiers() & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0) pastePromoCode();
            else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                if (promoCodePreview == null) previewPromoCode();
            } else if (promoCodePreview == null && key == GLFW.GLFW_KEY_BACKSPACE && !promoCodeInput.isEmpty()) {
                promoCodeInput = promoCodeInput.substring(0, promoCodeInput.length() - 1);
                promoCodeInputChanged();
            } else if (promoCodePreview == null && key == GLFW.GLFW_KEY_DELETE) {
                promoCodeInput = "";
                promoCodeInputChanged();
            }
            return true;
        }
        if (outfitNameEdit != null) {
            int key = event.key();
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) commitOutfitNameEdit();
            else if (key == GLFW.GLFW_KEY_ESCAPE) cancelOutfitNameEdit();
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !outfitNameEdit.text().isEmpty()) {
                outfitNameEdit = outfitNameEdit.withText(outfitNameEdit.text().substring(0, outfitNameEdit.text().length() - 1));
            } else if (key == GLFW.GLFW_KEY_DELETE) outfitNameEdit = outfitNameEdit.withText("");
            else if (key == GLFW.GLFW_KEY_V && (event.modifiers() & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0) {
                String pasted = field_22787.field_1774.method_1460();
                if (pasted != null) {
                    // Control characters such as newlines are dropped from the pasted text. The
                    // result is cut to the 32-character cap. For example, a 30-character name plus
                    // pasted "abcd" becomes the name plus "ab".
                    pasted = pasted.chars().filter(codepoint -> !Character.isISOControl(codepoint))
                            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
                    int remaining = 32 - outfitNameEdit.text().length();
                    if (remaining > 0) outfitNameEdit = outfitNameEdit.withText(outfitNameEdit.text()
                            + pasted.substring(0, Math.min(remaining, pasted.length())));
                }
            }
            return true;
        }
        if (textEdit != null) {
            int key = event.key();
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) commitPanelCaption();
            else if (key == GLFW.GLFW_KEY_ESCAPE) { textEdit = null; status = "Caption edit cancelled"; statusError = false; }
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !textEdit.text().isEmpty()) textEdit = textEdit.withText(textEdit.text().substring(0, textEdit.text().length() - 1));
            return true;
        }
        if (groupViewOpen && event.key() == GLFW.GLFW_KEY_ESCAPE) {
            if (selectedGroupId == null) switchTab(WardrobeTab.MARKETPLACE);
            else backToGroupDirectory();
            return true;
        }
        if (numberEdit == null) {
            int historyDirection = accessoryHistoryShortcut(event.key(), event.modifiers());
            // History shortcuts are off during layout editing and while a purchase prompt is open.
            if (!editingLayout && purchaseBasket.prompt() == null && historyDirection != 0) {
                replayAccessoryEdit(historyDirection > 0);
                return true;
            }
            if (keyboardRotationAvailable() && rotationKey(event.key())) return true;
            return super.method_25404(event.key(), event.scancode(), event.modifiers());
        }
        int key = event.key();
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) commitNumberEdit();
        else if (key == GLFW.GLFW_KEY_ESCAPE) { numberEdit = null; status = "Value edit cancelled"; statusError = false; }
        else if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (!numberEdit.text().isEmpty()) numberEdit = numberEdit.withText(numberEdit.text().substring(0, numberEdit.text().length() - 1));
        } else if (key == GLFW.GLFW_KEY_DELETE) numberEdit = numberEdit.withText("");
        return true;
    }

    @Override
    public boolean method_25400(char chr, int mods) {
        NativeInput.CharacterEvent event = NativeInput.character(this, chr, mods);
        if (event == null) return true;
        if (closingRequested) return true;
        if (sessionErrorPanel.open()) return true;
        if (settingsPopup != null) return true;
        if (skinSourceStep != SkinSourceStep.NONE) {
            if (skinSourceStep.acceptsText() && !skinOperationBusy) {
                String typed = event.codepointAsString();
                // URLs may be up to 2048 characters and usernames up to 16. Additions that would
                // pass the limit are dropped whole.
                int limit = skinSourceStep == SkinSourceStep.URL ? 2048 : 16;
                if (!typed.isEmpty() && skinSourceInput.length() + typed.length() <= limit
                        && typed.chars().noneMatch(Character::isISOControl)) skinSourceInput += typed;
            }
            return true;
        }
        if (promoCodeOpen) {
            if (promoCodePreview == null && promoCodeInput.length() < 12) {
                // Locale.ROOT keeps the uppercase mapping independent of the user's locale. Typing
                // "a" adds "A". Anything outside A-Z and 0-9, such as "-", is ignored, and the
                // code stays at 12 characters or fewer.
                String typed = event.codepointAsString().toUpperCase(Locale.ROOT);
                if (typed.length() == 1 && typed.matches("[A-Z0-9]")) {
                    promoCodeInput += typed;
                    promoCodeInputChanged();
                }
            }
            return true;
        }
        if (outfitNameEdit != null) {
            String typed = event.codepointAsString();
            // Same 32-character cap as the paste path.
            if (!typed.isEmpty() && outfitNameEdit.text().length() + typed.length() <= 32
                    && typed.chars().noneMatch(Character::isISOControl)) {
                outfitNameEdit = outfitNameEdit.withText(outfitNameEdit.text() + typed);
            }
            return true;
        }
        if (textEdit != null) {
            String typed = event.codepointAsString();
            // Captions are capped at 96 characters.
            if (!typed.isEmpty() && textEdit.text().length() + typed.length() <= 96
                    && typed.chars().noneMatch(Character::isISOControl)) {
                textEdit = textEdit.withText(textEdit.text() + typed);
            }
            return true;
        }
        if (numberEdit == null) return NativeInput.characters((character, modifiers) -> super.method_25400(character, modifiers), event);
        String typed = event.codepointAsString();
        // Only digits, dot and minus are accepted, up to 10 characters. The text is not checked
        // for well-formedness here.
        if (typed.length() == 1 && "0123456789.-".contains(typed)) {
            String next = numberEdit.text() + typed;
            if (next.length() <= 10) numberEdit = numberEdit.withText(next);
        }
        return true;
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        if (closingRequested) return;
        if (sessionErrorPanel.open()) { super.method_16014(mouseX, mouseY); return; }
        if (settingsPopup != null) { super.method_16014(mouseX, mouseY); return; }
        refreshViewport(); double uiX = uiXCoordinate(mouseX); double uiY = uiYCoordinate(mouseY);
        Hotspot soundHover = null;
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot candidate = hotspots.get(index);
            // While the purchase or promo prompt is open, only its own hotspots count for the
            // hover sound.
            if (purchaseBasket.prompt() != null && !purchaseAction(candidate.action())) continue;
            if (promoCodeOpen && !promoCodeAction(candidate.action())) continue;
            if (candidate.rect().contains(uiX, uiY)) { soundHover = candidate; break; }
        }
        // The sound plays only when the pointer enters a different hotspot, not on every move
        // within one.
        if (soundHover != null && !soundHover.equals(soundHoveredHotspot)) WardrobeSounds.hover(field_22787);
        soundHoveredHotspot = soundHover;
        updateEquippedHover(hotspotAt(Action.SELECT_EQUIPPED, uiX, uiY));
        Hotspot hovered = variantHotspotAt(uiX, uiY);
        // When a variant hover ends, the selected preview is restored, unless an equipped hover is
        // still showing.
        if (hovered == null) { if (variantSelection.clearHover() && !equippedHover.active() && selectedEntry != null) restoreSelectedPreview(); }
        else if (hovered.source() != null && variantSelection.hover(hovered.source(), hovered.value())) {
            LocalCosmeticCatalogue.Entry entry = entryForSource(hovered.source());
            if (entry != null && actorPreviewAllowed(entry.source(), selectedEntry == null ? null : selectedEntry.source(),
                    variantGroupId(entry), variantGroupId(selectedEntry))) {
                // The selection color tints the preview only when the hovered entry is also the
                // equipped hover. Otherwise 0 is passed.
                WardrobeActorCosmeticPreviewRuntime.preview(entry, hovered.value(),
                        sameSource(equippedHover.source(), entry.source()) ? layout.equippedPanel().selectionColor() : 0);
            }
        }
        super.method_16014(mouseX, mouseY);
    }

    /**
     * Clears and rebuilds the actor preview only when the equipped hover changes. Leaving the
     * hover restores the selected entry.
     */
    private void updateEquippedHover(Hotspot hover) {
        Path source = hover == null ? null : hover.source();
        WardrobeEquippedHover.Transition transition = equippedHover.update(source);
        if (transition == WardrobeEquippedHover.Transition.UNCHANGED) return;
        WardrobeActorCosmeticPreviewRuntime.clear();
        if (!equippedHover.active()) { restoreSelectedPreview(); return; }
        LocalCosmeticCatalogue.Entry entry = LocalEquippedCosmeticRuntime.equippedEntries().stream()
                .filter(candidate -> sameSource(candidate.source(), source)).findFirst().orElse(null);
        // If the hovered source is no longer equipped, the hover state is reset so it cannot stay
        // active with no entry behind it.
        if (entry == null) { equippedHover.update(null); restoreSelectedPreview(); return; }
        // An equipped entry with no stored texture variant is previewed as "default".
        String variant = LocalEquippedCosmeticRuntime.equippedTextureVariant(entry.source()).orElse("default");
        WardrobeActorCosmeticPreviewRuntime.preview(entry, variant, layout.equippedPanel().selectionColor());
    }

}
