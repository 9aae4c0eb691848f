package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobeGroupCatalogue;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_1041;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private final boolean inGameOverlay;
    private final Map<String, String> selectedVariants = new LinkedHashMap<>();
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private final WardrobeVariantSelection variantSelection = new WardrobeVariantSelection();
    private final WardrobeDerivedViewCache<CosmeticViewKey, List<LocalCosmeticCatalogue.Entry>> cosmeticView =
            new WardrobeDerivedViewCache<>();
    private final WardrobeDerivedViewCache<EmoteViewKey, List<LocalEmoteWheelStore.Candidate>> emoteView =
            new WardrobeDerivedViewCache<>();
    private SybevexWardrobeRuntime.Snapshot groupCatalogueSnapshot;
    private List<WardrobeGroupCatalogue.Group<LocalCosmeticCatalogue.Entry>> cachedWardrobeGroups = List.of();

    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeDevState devState;
    private WardrobeTab tab;
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private AccessoryScope accessoryScope = AccessoryScope.ALL;
    private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
    private LocalCosmeticCatalogue.Entry selectedEntry;
    private LocalEmoteWheelStore.Candidate selectedEmote;
    /**
     * -1 means no emote wheel slot is waiting for an assignment.
     */
    private int emoteAssignmentTargetSlot = -1;
    private int selectedCard = -1;
    private boolean pageSizeMenu;
    private boolean coinMenuOpen;
    private boolean groupViewOpen;
    private String selectedGroupId;
    private boolean editingLayout;
    private boolean fillerCosmetics;
    private String expandedVariantCard = "";
    private WardrobeSettingsPopup settingsPopup;
    private NumberEdit numberEdit;
    private TextEdit textEdit;
    private boolean rotatingActor;
    private long keyboardTurnFrameNanos;
    /**
     * -1 means no cloak-facing turn is in progress.
     */
    private long cloakTurnStartedNanos = -1L;
    private float cloakTurnFromYawDegrees;
    private long turnHintStartedNanos;
    private float dollYawDegrees = 24.0F;
    private boolean promoCodeOpen;
    private String status = "";
    private boolean statusError;
    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel = new WardrobeSessionErrorLog.PanelState();
    private boolean closingRequested;

    private WardrobeScenePhase scenePhase;
    private TransitionOrigin transitionOrigin = TransitionOrigin.ENTRY;
    private WardrobeSection transitionFromSection = WardrobeSection.ACCESSORIES;
    private WardrobeSection pendingSection = WardrobeSection.ACCESSORIES;
    private long sceneTransitionStartedNanos;
    private double sceneTransitionProgress;
    private boolean transitionSectionApplied;
    private boolean renderingEntryScene;

    private boolean previewCapeVisible = true;
    private boolean previewCapeElytra;
    private boolean previewCapeViewChanged;

    private enum WardrobeScenePhase {
        ENTRY,
        TRANSITION,
        WORKSPACE
    }

    private enum TransitionOrigin {
        ENTRY,
        WORKSPACE
    }

    private enum WardrobeTab {
        MARKETPLACE,
        INVENTORY
    }

    enum AccessoryScope {
        ALL(null, "All", false),
        HEAD("head", "Head", false),
        TORSO("torso", "Torso", false),
        ARMS("arms", "Arms", false),
        LEGS("legs", "Legs", false),
        CAPES(null, "Capes", true);

        private final String bodyGroup;
        private final String label;
        private final boolean capes;

        AccessoryScope(String bodyGroup, String label, boolean capes) {
            this.bodyGroup = bodyGroup;
            this.label = label;
            this.capes = capes;
        }

        /**
         * ALL means every non-cape item. CAPES ignores the body group. A body-part scope needs a
         * non-cape item with exactly its body group, so a null candidate group never matches. ALL
         * and CAPES return before their null bodyGroup is used.
         */
        boolean matches(String assetKind, String candidateBodyGroup) {
            if (this == ALL) {
                return !"cape".equals(assetKind);
            }
            if (capes) {
                return "cape".equals(assetKind);
            }
            return !"cape".equals(assetKind) && bodyGroup.equals(candidateBodyGroup);
        }

        String label() {
            return label;
        }
    }

    /**
     * Only the field named by control changes, and an unknown control gives back an equal layout.
     * Fractions arrive as percentages, so a width of 40 becomes 0.40, limited to [0.18, 0.65].
     * Pixel and degree values are taken as they are.
     */
    private WardrobeCardLayout changedCardLayout(String control, double value) {
        WardrobeCardLayout card = layout.cardLayout();
        return new WardrobeCardLayout(
                "width".equals(control) ? clamp(value / 100.0, 0.18, 0.65) : card.widthFraction(),
                "height".equals(control) ? clamp(value / 100.0, 0.18, 0.65) : card.heightFraction(),
                "gap".equals(control) ? roundedInt(value, 0, 24) : card.gapPixels(),
                "zoom".equals(control) ? clamp(value / 100.0, 0.5, 2.0) : card.previewZoom(),
                "defaultYaw".equals(control) ? clamp(value, -180.0, 180.0) : card.defaultYawDegrees(),
                "defaultPitch".equals(control) ? clamp(value, -45.0, 45.0) : card.defaultPitchDegrees(),
                "yaw".equals(control) ? clamp(value, 0.0, 180.0) : card.yawRangeDegrees(),
                "pitch".equals(control) ? clamp(value, 0.0, 90.0) : card.pitchRangeDegrees(),
                "variant".equals(control) ? roundedInt(value, 6, 24) : card.variantSizePixels(),
                "padding".equals(control) ? roundedInt(value, 0, 8) : card.variantPaddingPixels(),
                "pricePadding".equals(control) ? roundedInt(value, 0, 16) : card.pricePaddingPixels(),
                "price".equals(control) ? clamp(value / 100.0, 0.5, 2.0) : card.priceScale(),
                "discount".equals(control) ? clamp(value / 100.0, 0.5, 2.0) : card.discountScale(),
                card.priceElement(),
                card.variantElement(),
                card.emoteFlagElement(),
                card.creatorHead(),
                card.previewYInverted(),
                card.previewXInverted(),
                "emoteZoom".equals(control) ? clamp(value / 100.0, 0.5, 2.0) : card.emotePreviewZoom());
    }

    /**
     * A control looks like "priceBox.x" or "flagBox.w". Any other prefix edits the variant
     * element. Without a '.', the whole control is used as the field name.
     */
    private WardrobeCardLayout changedCardChild(String control, double value) {
        WardrobeCardLayout card = layout.cardLayout();
        boolean price = control.startsWith("priceBox.");
        boolean flag = control.startsWith("flagBox.");
        String field = control.substring(control.indexOf('.') + 1);
        WardrobeCardLayout.WardrobeCardElement element = price
                ? card.priceElement()
                : flag ? card.emoteFlagElement() : card.variantElement();
        WardrobeCardLayout.WardrobeCardElement changed = changedCardChildElement(element, field, value);
        return price
                ? card.changePriceElement(changed)
                : flag ? card.changeEmoteFlagElement(changed) : card.changeVariantElement(changed);
    }

    private static WardrobeCardLayout.WardrobeCardElement changedCardChildElement(
            WardrobeCardLayout.WardrobeCardElement element, String field, double value) {
        double percent = value / 100.0;
        double x = element.x();
        double y = element.y();
        double width = element.width();
        double height = element.height();
        int depth = element.z();
        return switch (field) {
            // x is capped at 1 - width so the element stays inside the card. With a width of 0.3,
            // x = 80 becomes 0.7.
            case "x" -> new WardrobeCardLayout.WardrobeCardElement(
                    clamp(percent, 0.0, 1.0 - width), y, width, height, depth);
            case "y" -> new WardrobeCardLayout.WardrobeCardElement(
                    x, clamp(percent, 0.0, 1.0 - height), width, height, depth);
            // The width is at least 0.04 and never reaches past the right edge from the current x.
            case "w" -> new WardrobeCardLayout.WardrobeCardElement(
                    x, y, clamp(percent, 0.04, 1.0 - x), height, depth);
            case "h" -> new WardrobeCardLayout.WardrobeCardElement(
                    x, y, width, clamp(percent, 0.04, 1.0 - y), depth);
            // Depth is the raw value rounded to [-20, 20], not a percentage.
            case "z" -> new WardrobeCardLayout.WardrobeCardElement(
                    x, y, width, height, roundedInt(value, -20, 20));
            default -> element;
        };
    }

    /**
     * Rounds half up before clamping, so 6.5 becomes 7. When minimum > maximum, minimum wins.
     */
    private static int roundedInt(double value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, (int) Math.round(value)));
    }

    private static String editableNumber(double value, String format) {
        // "%.0f" is rounded to a whole long. Other formats use Locale.ROOT so the decimal
        // separator is always '.', whatever the user's locale.
        return "%.0f".equals(format) ? Long.toString(Math.round(value)) : String.format(Locale.ROOT, format, value);
    }

    private boolean insideConfiguredPanel(double x, double y) {
        for (String id : visibleElementsByZ()) {
            if (pixels(id).contains(x, y)) return true;
        }
        return false;
    }

    private boolean hasRotatableCharacter() {
        return inGameOverlay || WardrobeTemporaryWorld.isActive();
    }

    private boolean keyboardRotationAvailable() {
        // Rotation needs this screen to be current and needs a character to turn. It is blocked
        // while any edit field, popup, prompt, drag or scene transition is active, so typing A or
        // D into a field never turns the actor.
        return !closingRequested && field_22787.field_1755 == this && field_22787.method_1569() && hasRotatableCharacter()
                && !editingLayout && !rotatingActor && scenePhase != WardrobeScenePhase.TRANSITION
                && !sessionErrorPanel.open() && settingsPopup == null && purchaseBasket.prompt() == null
                && !promoCodeOpen && textEdit == null && numberEdit == null;
    }

    private static boolean rotationKey(int key) {
        return key == GLFW.GLFW_KEY_A
                || key == GLFW.GLFW_KEY_LEFT
                || key == GLFW.GLFW_KEY_D
                || key == GLFW.GLFW_KEY_RIGHT;
    }

    /**
     * Time is measured from the previous frame, and the timestamp is updated even when rotation is
     * unavailable, so time spent in a popup is never replayed as one turn. The first frame
     * (timestamp 0) gives zero elapsed time and no turn.
     */
    private void updateKeyboardRotation(long nowNanos) {
        // Frame time is capped at 100 ms so a stalled frame does not cause a large jump.
        long elapsedNanos = keyboardTurnFrameNanos == 0L
                ? 0L
                : Math.min(Math.max(0L, nowNanos - keyboardTurnFrameNanos), 100_000_000L);
        keyboardTurnFrameNanos = nowNanos;
        if (!keyboardRotationAvailable()) return;
        class_1041 window = field_22787.method_22683();
        boolean left = class_3675.method_15987(window.method_4490(), GLFW.GLFW_KEY_A)
                || class_3675.method_15987(window.method_4490(), GLFW.GLFW_KEY_LEFT);
        boolean right = class_3675.method_15987(window.method_4490(), GLFW.GLFW_KEY_D)
                || class_3675.method_15987(window.method_4490(), GLFW.GLFW_KEY_RIGHT);
        // Holding both directions, or neither, cancels out to no turn.
        if (left == right || elapsedNanos == 0L) return;
        // At 150 degrees per second, a 16 ms frame gives 0.016 * 150 = 2.4 degrees before the
        // user's horizontal drag setting is applied. A negative value turns left.
        double degrees = LocalClientSettingsRuntime.playerPreviewTurnSettings().horizontalDrag(
                (left ? -1.0 : 1.0) * 150.0 * elapsedNanos / 1_000_000_000.0);
        turnHintStartedNanos = nowNanos;
        // A manual turn cancels any running cloak-facing animation so the two do not fight over
        // the yaw.
        cloakTurnStartedNanos = -1L;
        if (inGameOverlay) {
            // The overlay doll turns at 0.8 of the computed angle and keeps its yaw wrapped into
            // [-180, 180).
            dollYawDegrees = wrapDegrees(dollYawDegrees + (float) degrees * 0.8F);
        } else {
            WardrobeTemporaryWorld.rotatePreviewActor(field_22787, degrees);
        }
    }

    private boolean previewCrouching() {
        return !closingRequested && field_22787.field_1755 == this && field_22787.method_1569()
                && (class_3675.method_15987(
                        field_22787.method_22683().method_4490(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || class_3675.method_15987(
                        field_22787.method_22683().method_4490(), GLFW.GLFW_KEY_RIGHT_SHIFT));
    }

    /**
     * The result is always in [-180, 180). Java's % keeps the sign of the dividend, so -190 gives
     * -190 % 360 = -190, then +360 = 170. 540 gives 180, then -360 = -180.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        } else if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        return wrapped;
    }

    private void switchSection(WardrobeSection next) {
        if (section == next) return;
        WardrobeSounds.select(field_22787);
        applySection(next, true);
    }

    private void beginSectionTransition(WardrobeSection next) {
        if (inGameOverlay) {
            switchSection(next);
            return;
        }
        // A transition already running is never restarted. From ENTRY, choosing the current
        // section still starts a transition into the workspace.
        if (scenePhase == WardrobeScenePhase.TRANSITION || scenePhase == WardrobeScenePhase.WORKSPACE && section == next) {
            return;
        }
        WardrobeSounds.select(field_22787);
        // With motion turned off, the scene jumps straight to the finished workspace state, and
        // the emote presentation is fully applied only for EMOTES.
        if (!wardrobeMotionEnabled((Double) field_22787.field_1690.method_42453().method_41753())) {
            applySection(next, true);
            scenePhase = WardrobeScenePhase.WORKSPACE;
            sceneTransitionProgress = 1.0;
            renderingEntryScene = false;
            WardrobeTemporaryWorld.updatePreviewPresentation(field_22787, 1.0, 1.0, 0.0F, 0.0F,
                    next == WardrobeSection.EMOTES ? 1.0 : 0.0);
            return;
        }
        pendingSection = next;
        transitionFromSection = section;
        // The origin must be read before scenePhase is overwritten on the next line.
        transitionOrigin = scenePhase == WardrobeScenePhase.ENTRY
                ? TransitionOrigin.ENTRY
                : TransitionOrigin.WORKSPACE;
        scenePhase = WardrobeScenePhase.TRANSITION;
        sceneTransitionStartedNanos = System.nanoTime();
        sceneTransitionProgress = 0.0;
        // The new section is applied later, part way through the transition, and is tracked by
        // this flag.
        transitionSectionApplied = false;
    }

    private void applySection(WardrobeSection next, boolean updateStatus) {
        // Outfit hover and card previews are dropped only when leaving OUTFITS.
        if (next != WardrobeSection.OUTFITS) {
            clearHoveredOutfitPreview();
            clearOutfitCardPreviews();
        }
        section = next;
        syncPreviewCapeVisibility();
        accessoryScope = AccessoryScope.ALL;
        bodyPartFilter = next == WardrobeSection.BODY ? BodyPartFilter.ALL : BodyPartFilter.ALL;
        groupViewOpen = false;
        selectedGroupId = null;
        coinMenuOpen = false;
        pageSizeMenu = false;
        // The derived views are cleared because the new section changes what they list.
        cosmeticView.clear();
        emoteView.clear();
        filtersChanged();
        if (updateStatus) {
            status = "Showing " + next.label();
        }
    }

    private void faceCloakPreview() {
        rotatingActor = false;
        cloakTurnFromYawDegrees = inGameOverlay
                ? dollYawDegrees
                : WardrobeTemporaryWorld.previewActorYawOffsetDegrees();
        // With motion turned off, the actor snaps to 135 degrees and no animation is scheduled.
        if (!wardrobeMotionEnabled((Double) field_22787.field_1690.method_42453().method_41753())) {
            applyCloakPreviewYaw(135.0F);
            cloakTurnStartedNanos = -1L;
            return;
        }
        cloakTurnStartedNanos = System.nanoTime();
    }

    private void updateCloakPreviewTurn(long nowNanos) {
        // -1 means no cloak turn is running. Starting a drag ends it at once.
        if (cloakTurnStartedNanos < 0L) return;
        if (rotatingActor) {
            cloakTurnStartedNanos = -1L;
            return;
        }
        // The cloak turn lasts 240 ms.
        double progress = sceneTransitionProgress(cloakTurnStartedNanos, nowNanos, 240_000_000L);
        applyCloakPreviewYaw(cloakPreviewYaw(cloakTurnFromYawDegrees, progress));
        if (progress >= 1.0) {
            cloakTurnStartedNanos = -1L;
        }
    }

    private void applyCloakPreviewYaw(float yawDegrees) {
        if (inGameOverlay) {
            dollYawDegrees = yawDegrees;
        } else {
            WardrobeTemporaryWorld.orientPreviewActorOffset(field_22787, yawDegrees);
        }
    }

    // Turns along the shortest arc towards the 135 degree cloak view.
    static float cloakPreviewYaw(float fromYawDegrees, double progress) {
        // The distance is wrapped so the turn takes the shorter way. From -90 the raw distance is
        // 225, which wraps to -135, so the yaw goes from -90 to -225 and wraps to 135.
        float distance = wrapDegrees(135.0F - fromYawDegrees);
        return wrapDegrees(fromYawDegrees + distance * (float) smoothTransition(progress));
    }

    private void syncPreviewCapeVisibility() {
        // Sections without the cloak toggle always show the cape. The view override stays null
        // until the user has changed the cape view.
        WardrobeActorCosmeticPreviewRuntime.setPreviewCapeVisible(!section.showsCloakToggle() || previewCapeVisible);
        WardrobeActorCosmeticPreviewRuntime.setPreviewCapeView(
                section.showsCloakToggle() && previewCapeViewChanged
                        ? previewCapeElytra ? WardrobeCapePresentation.View.ELYTRA : WardrobeCapePresentation.View.CAPE
                        : null);
    }

    private void switchTab(WardrobeTab next) {
        // Clicking the current tab still works while a group view is open, and returns to the
        // plain listing.
        if (tab == next && !groupViewOpen) return;
        WardrobeSounds.select(field_22787);
        tab = next;
        groupViewOpen = false;
        selectedGroupId = null;
        coinMenuOpen = false;
        expandedVariantCard = "";
        clearObjectSelection();
        emoteAssignmentTargetSlot = -1;
        variantSelection.clearHover();
        resetCatalogueScroll();
        status = next == WardrobeTab.MARKETPLACE
                ? "Marketplace try-on mode"
                : "Showing server-verified Owned Cosmetics";
        statusError = false;
        refreshEmotes();
    }

    private void openGroupDirectory() {
        WardrobeSounds.select(field_22787);
        section = WardrobeSection.ACCESSORIES;
        accessoryScope = AccessoryScope.ALL;
        bodyPartFilter = BodyPartFilter.ALL;
        cosmeticView.clear();
        emoteView.clear();
        tab = WardrobeTab.MARKETPLACE;
        groupViewOpen = true;
        selectedGroupId = null;
        coinMenuOpen = false;
        pageSizeMenu = false;
        expandedVariantCard = "";
        clearObjectSelection();
        resetCatalogueScroll();
        status = "Showing Sybevex creator groups";
        statusError = false;
    }

    private void openGroup(String groupId) {
        WardrobeGroupCatalogue.Group<LocalCosmeticCatalogue.Entry> group =
                wardrobeGroup(groupId).orElse(null);
        // A group that is gone shows an error and leaves the view unchanged, with no select sound.
        if (group == null) {
            status = "That creator group is no longer available";
            statusError = true;
            return;
        }
        WardrobeSounds.select(field_22787);
        tab = WardrobeTab.MARKETPLACE;
        groupViewOpen = true;
        selectedGroupId = group.id();
        coinMenuOpen = false;
        pageSizeMenu = false;
        expandedVariantCard = "";
        clearObjectSelection();
        resetCatalogueScroll();
        status = "Viewing " + group.name();
        statusError = false;
    }

    private void backToGroupDirectory() {
        // This only works from inside a group, never from the directory itself.
        if (!groupViewOpen || selectedGroupId == null) return;
        WardrobeSounds.select(field_22787);
        selectedGroupId = null;
        clearObjectSelection();
        resetCatalogueScroll();
        status = "Showing Sybevex creator groups";
        statusError = false;
    }

    private static List<WardrobeGroupCatalogue.Item<LocalCosmeticCatalogue.Entry>> wardrobeGroupItems(
            SybevexWardrobeRuntime.Snapshot snapshot) {
        List<WardrobeGroupCatalogue.Item<LocalCosmeticCatalogue.Entry>> items = new ArrayList<>();
        for (SybevexWardrobeRuntime.Item item : snapshot.items()) {
            SybevexWardrobeRuntime.CreatorIdentity creator = item.creator();
            // Only items created by a group with a non-null id are collected. Items from other
            // creator kinds never appear in the group catalogue.
            if (creator == null || !"group".equals(creator.kind()) || creator.id() == null) continue;
            // Only listed items count as published. Within a variant group, only the default
            // variant counts, so each variant set is published once.
            boolean published = item.listing() != null
                    && (item.variantGroupId() == null || item.defaultVariant());
            items.add(new WardrobeGroupCatalogue.Item<>(
                    item.entry(), creator.id(), creator.name(), creator.iconUri(), item.assetKind(), published));
        }
        return List.copyOf(items);
    }

    private List<WardrobeGroupCatalogue.Group<LocalCosmeticCatalogue.Entry>> wardrobeGroups() {
        SybevexWardrobeRuntime.Snapshot snapshot = SybevexWardrobeRuntime.snapshot();
        // The cache is keyed on snapshot identity. Groups are rebuilt only when the runtime hands
        // back a different snapshot object, not when the contents of the same object change.
        if (snapshot != groupCatalogueSnapshot) {
            groupCatalogueSnapshot = snapshot;
            cachedWardrobeGroups = WardrobeGroupCatalogue.groups(wardrobeGroupItems(snapshot));
        }
        return cachedWardrobeGroups;
    }

    private Optional<WardrobeGroupCatalogue.Group<LocalCosmeticCatalogue.Entry>> wardrobeGroup(String groupId) {
        if (groupId == null) return Optional.empty();
        return wardrobeGroups().stream().filter(group -> group.id().equals(groupId)).findFirst();
    }

    private void selectCard(int index) {
        // The assignment target is read before clearObjectSelection so it can be carried over when
        // the chosen card is an emote.
        int assignmentTarget = emoteAssignmentTargetSlot;
        List<LocalCosmeticCatalogue.Entry> cosmeticEntries = visibleCosmeticEntries();
        List<LocalEmoteWheelStore.Candidate> visibleEmotes = visibleEmoteEntries();
        clearObjectSelection();
        selectedCard = index;
        // In filler mode, indices past the filler count fall through to the cosmetic branch, never
        // to the emote branch.
        if (fillerCosmetics && index >= 0 && index < devState.cosmeticCount()) {
            emoteAssignmentTargetSlot = fillerAt(index).emote() ? assignmentTarget : -1;
            status = "Selected " + fillerName(index, fillerAt(index));
            statusError = false;
            return;
        }
        // Emote cards follow the cosmetic cards in the grid.
        int emoteIndex = index - cosmeticEntries.size();
        if (!fillerCosmetics && emoteIndex >= 0 && emoteIndex < visibleEmotes.size()) {
            emoteAssignmentTargetSlot = assignmentTarget;
            selectedEmote = visibleEmotes.get(emoteIndex);
            WardrobeActorEmotePreviewRuntime.preview(selectedEmote.emote());
            status = "Trying on emote " + selectedEmote.emote().displayName();
            statusError = false;
            return;
        }
        if (cosmeticEntries.isEmpty()) {
            emoteAssignmentTargetSlot = -1;
            status = tab == WardrobeTab.MARKETPLACE
                    ? "Marketplace service is not connected."
                    : "No inventory item is available.";
            statusError = false;
            return;
        }
        // Indices wrap by the entry count, so index 7 with 5 entries selects entry 2.
        selectedEntry = cosmeticEntries.get(index % cosmeticEntries.size());
        emoteAssignmentTargetSlot = -1;
        // An equipped texture variant is stored under this card's key so the card opens on the
        // variant already worn.
        LocalEquippedCosmeticRuntime.equippedTextureVariant(selectedEntry.source())
                .ifPresent(variant -> selectedVariants.put(
                        cardKey(index, selectedEntry), variant));
        previewSelectedItem();
    }
}
