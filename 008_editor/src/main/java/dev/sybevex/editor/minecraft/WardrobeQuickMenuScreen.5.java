package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.LocalSavedOutfitStore;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * The hovered body part must stay the same for half a second (500,000,000 ns) before its
     * highlight appears.
     */
    private static final long BODY_PART_HIGHLIGHT_DELAY_NANOS = 500_000_000L;

    private final boolean inGameOverlay;
    private final Map<String, String> loadedOutfitSelections = new LinkedHashMap<>();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private LocalEmoteWheelStore.Candidate selectedEmote;
    private LocalEmoteWheelStore.Assignment selectedWheelEmote;
    private LocalSavedOutfitStore.Outfit loadedOutfit;
    private String selectedLoadedOutfitAccessory;
    private int cataloguePage;
    private int equippedScrollIndex;
    private int equippedScrollMaximum;
    private boolean editingLayout;

    private enum PreviewBatchKind {
        SKIN_IMPORT,
        CATALOGUE,
        EQUIPPED,
        EMOTES
    }
    private PixelRect hotspotClipRect;
    private boolean rotatingActor;
    private BodyPartFilter hoveredBodyPart;
    private long bodyPartHoverStartedNanos;
    private VanillaPlayerPoseSampler dollPoseSampler;
    private PlayerRenderState boundDollState;
    private float dollYawDegrees = 24.0F;
    private float animationTicks;
    private static final double DOLL_TILT_DEGREES = -10.0;

    /**
     * A clickable region. The shorter constructors leave source and value null; only the
     * outfit-accessory hotspots below pass a cosmetic id as value.
     */
    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    /**
     * Rectangles are half-open: contains() includes the left and top edges but not the right and
     * bottom ones, so two rects that share an edge never both claim a point.
     */
    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * Width and height are clamped to zero when the rects do not overlap. For example,
         * (0,0,10,10) and (20,0,5,5) give left 20 and right 10, which yields an empty rect at x
         * 20.
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    /**
     * Draws the live player as a doll, only in the in-game overlay with a player present and a
     * canvas of at least 3x3. Any RuntimeException releases the doll state and is reported instead
     * of propagating out of the render pass.
     */
    private void renderPlayerDoll(
            class_332 graphics,
            PixelRect rect,
            int mouseX,
            int mouseY,
            float partial) {
        if (!inGameOverlay || field_22787.field_1724 == null || rect.width() < 3 || rect.height() < 3) {
            return;
        }
        try {
            // Created lazily on first draw and reused for every later frame.
            if (dollPoseSampler == null) {
                dollPoseSampler = new VanillaPlayerPoseSampler(field_22787);
            }
            // Adding the partial tick keeps the sampled animation smooth between ticks.
            PlayerRenderState state =
                    dollPoseSampler.sampleLivePlayerRenderState(animationTicks + partial);
            // Crouch and orientation are applied to the sampled state before cosmetics, cape and
            // emote are bound to it.
            WardrobeIdleAnimationPolicy.applyCrouching(state, previewCrouching());
            applyDollOrientation(state, dollYawDegrees);
            PixelRect canvas = rect;
            float playerScale = dollPlayerScale(canvas);
            WardrobeActorCosmeticPreviewRuntime.bindDollState(state);
            PlayerCapeTextureRuntime.applyTo(state);
            var emoteFrame =
                    WardrobeActorEmotePreviewRuntime.sampleFrame(
                            selectedWheelEmote != null || selectedEmote != null, System.nanoTime());
            if (emoteFrame != null) {
                PlayerAnimationRenderRegistry.bindEmoteActor(state, emoteFrame.pose());
            }
            // Recorded before drawing, so it is already set if the extraction below throws.
            boundDollState = state;
            // Tilt the view -10 degrees about X, then turn it by the doll yaw about Y.
            Quaternionf cameraRotation =
                    new Quaternionf()
                            .rotateX((float) Math.toRadians(DOLL_TILT_DEGREES))
                            .rotateY((float) Math.toRadians(dollYawDegrees));
            // The same camera rotation preceded by a half turn about Z.
            Quaternionf entityRotation =
                    new Quaternionf()
                            .rotateZ((float) Math.PI)
                            .mul(cameraRotation);
            // The 0.9 vertical factor also sets the top of the hit regions in dollBodyPartRects;
            // keep the two in step or the highlights drift off the model.
            extractUiEntity(
                    graphics,
                    state,
                    playerScale,
                    new Vector3f(0F, 0.9F, 0F),
                    entityRotation,
                    cameraRotation,
                    canvas,
                    0);
            if (emoteFrame != null) renderDollParticles(graphics, canvas, emoteFrame);
            // Runs after the entity is drawn so highlights sit on top of it.
            renderDollBodyPartNavigation(graphics, canvas, playerScale, mouseX, mouseY);
        } catch (RuntimeException failure) {
            releaseDollState();
            setError("Could not render your wardrobe doll", failure);
        }
    }

    /**
     * Leaves a 2 px margin and fits the doll by whichever axis is tighter, never below 1. For
     * example, a 200x120 canvas gives min(118*0.42, 198*0.40) = min(49.56, 79.2) = 49.56.
     */
    private static float dollPlayerScale(PixelRect canvas) {
        float byHeight = Math.max(1, canvas.height() - 2) * 0.42F;
        float byWidth = Math.max(1, canvas.width() - 2) * 0.40F;
        return Math.max(1F, Math.min(byHeight, byWidth));
    }

    static float dollBodyRotationForRender(float dollYawDegrees) {
        return TitleScreenPlayerDisplay.bodyRotationForRender(dollYawDegrees);
    }

    private void renderDollBodyPartNavigation(
            class_332 graphics,
            PixelRect canvas,
            float playerScale,
            int mouseX,
            int mouseY) {
        // Outside the BODY section or while editing the layout, hover state is cleared so the
        // delay starts fresh on return.
        if (editingLayout || section != WardrobeSection.BODY) {
            hoveredBodyPart = null;
            bodyPartHoverStartedNanos = 0L;
            return;
        }
        BodyPartFilter hovered = dollBodyPartAt(canvas, playerScale, mouseX, mouseY);
        // Dragging to rotate suppresses hover. Because the part then reads as changed, the delay
        // restarts after the drag ends.
        if (rotatingActor) {
            hovered = null;
        }
        long nowNanos = System.nanoTime();
        // The timer restarts only when the hovered part changes, not on every frame.
        if (hovered != hoveredBodyPart) {
            hoveredBodyPart = hovered;
            bodyPartHoverStartedNanos = nowNanos;
        }
        boolean showHighlight =
                bodyPartHighlightReady(hovered, bodyPartHoverStartedNanos, nowNanos);
        // Regions are computed for every part, but only the hovered one is drawn: a translucent
        // fill plus a 1 px accent border on each edge.
        for (BodyPartFilter part :
                List.of(
                        BodyPartFilter.HEAD,
                        BodyPartFilter.TORSO,
                        BodyPartFilter.ARMS,
                        BodyPartFilter.LEGS)) {
            List<PixelRect> regions = dollBodyPartRects(canvas, playerScale, part);
            for (PixelRect region : regions) {
                if (showHighlight && part == hovered) {
                    int glow = backgroundColor(theme.accent(), 0.34D);
                    graphics.method_25294(region.x(), region.y(), region.right(), region.bottom(), glow);
                    graphics.method_25294(
                            region.x(),
                            region.y(),
                            region.right(),
                            region.y() + 1,
                            theme.accent());
                    graphics.method_25294(
                            region.x(),
                            region.bottom() - 1,
                            region.right(),
                            region.bottom(),
                            theme.accent());
                    graphics.method_25294(
                            region.x(),
                            region.y(),
                            region.x() + 1,
                            region.bottom(),
                            theme.accent());
                    graphics.method_25294(
                            region.right() - 1,
                            region.y(),
                            region.right(),
                            region.bottom(),
                            theme.accent());
                }
            }
        }
    }

    /**
     * Returns the first part whose region holds the point, or null. ARMS is tested before TORSO
     * because with an odd body width the right arm overlaps the torso by one column, and that
     * column should count as the arm.
     */
    static BodyPartFilter dollBodyPartAt(
            PixelRect canvas,
            float playerScale,
            int mouseX,
            int mouseY) {
        for (BodyPartFilter part :
                List.of(
                        BodyPartFilter.HEAD,
                        BodyPartFilter.ARMS,
                        BodyPartFilter.TORSO,
                        BodyPartFilter.LEGS)) {
            if (dollBodyPartRects(canvas, playerScale, part).stream()
                    .anyMatch(rect -> rect.contains(mouseX, mouseY))) {
                return part;
            }
        }
        return null;
    }

    /**
     * The delay counts only from a start that is not in the future. A null part is never ready.
     */
    static boolean bodyPartHighlightReady(
            BodyPartFilter hovered,
            long hoverStartedNanos,
            long nowNanos) {
        return hovered != null
                && nowNanos >= hoverStartedNanos
                && nowNanos - hoverStartedNanos >= BODY_PART_HIGHLIGHT_DELAY_NANOS;
    }

    /**
     * A press becomes a click only if it did not turn into a drag and landed on a part.
     */
    static boolean bodyPartClickEligible(BodyPartFilter pressed, boolean dragged) {
        return !dragged && pressed != null;
    }

    /**
     * Approximate hit boxes in screen pixels, each with a minimum size so they stay usable at tiny
     * scales. With a (0,0,200,120) canvas and scale 49.56: centerX 100, top 15, head 25, torso and
     * legs 37, body width 25, limb 12. The torso then starts at y 40 and the legs at y 77.
     */
    static List<PixelRect> dollBodyPartRects(
            PixelRect canvas,
            float playerScale,
            BodyPartFilter part) {
        int centerX = canvas.x() + canvas.width() / 2;
        int top = Math.round(canvas.y() + canvas.height() / 2F - playerScale * 0.9F);
        int head = Math.max(4, Math.round(playerScale * 0.5F));
        int torsoHeight = Math.max(6, Math.round(playerScale * 0.75F));
        int legHeight = Math.max(6, Math.round(playerScale * 0.75F));
        int bodyWidth = Math.max(4, Math.round(playerScale * 0.5F));
        int limbWidth = Math.max(2, Math.round(playerScale * 0.25F));
        int torsoTop = top + head;
        int legsTop = torsoTop + torsoHeight;
        return switch (part) {
            // Head and torso use the body width.
            case HEAD -> List.of(new PixelRect(centerX - bodyWidth / 2, top, bodyWidth, head));
            case TORSO -> List.of(
                    new PixelRect(centerX - bodyWidth / 2, torsoTop, bodyWidth, torsoHeight));
            // The right arm starts at centerX + bodyWidth/2, which for an odd width is one pixel
            // inside the torso (112 against a torso ending at 113 in the example above).
            case ARMS -> List.of(
                    new PixelRect(
                            centerX - bodyWidth / 2 - limbWidth,
                            torsoTop,
                            limbWidth,
                            torsoHeight),
                    new PixelRect(centerX + bodyWidth / 2, torsoTop, limbWidth, torsoHeight));
            // The right leg takes the remainder of the body width, so odd widths are fully covered
            // (12 + 13 = 25).
            case LEGS -> List.of(
                    new PixelRect(
                            centerX - bodyWidth / 2,
                            legsTop,
                            bodyWidth / 2,
                            legHeight),
                    new PixelRect(
                            centerX,
                            legsTop,
                            bodyWidth - bodyWidth / 2,
                            legHeight));
            // Any other filter value has no region and can never be hovered.
            default -> List.of();
        };
    }

    /**
     * Zeroing yRot and xRot stops the sampled live player's look direction from carrying over;
     * only the body follows the doll yaw.
     */
    static void applyDollOrientation(PlayerRenderState state, float bodyYawDegrees) {
        state.bodyRot = dollBodyRotationForRender(bodyYawDegrees);
        state.yRot = 0F;
        state.xRot = 0F;
    }

    private void renderSavedOutfits(
            class_332 graphics,
            PixelRect rect,
            int mouseX,
            int mouseY) {
        panel(graphics, rect, theme.surface(), theme.border(), theme.panelSprite());
        graphics.method_51433(
                field_22793,
                "OUTFITS",
                rect.x() + 10,
                rect.y() + 8,
                theme.text(),
                false);
        // Non-development builds show a placeholder and never read the saved-outfit store.
        if (!SybevexBuildProfile.development()) {
            graphics.method_25300(
                    field_22793,
                    "Coming soon",
                    rect.x() + rect.width() / 2,
                    rect.y() + rect.height() / 2,
                    theme.text());
            return;
        }
        LocalSavedOutfitRuntime savedOutfits = LocalSavedOutfitRuntime.instance();
        List<LocalSavedOutfitStore.Outfit> outfits = savedOutfits.snapshot().outfits();
        int limit = LocalEquippedCosmeticRuntime.equippedCapacity();
        // One extra slot for the trailing save-outfit card, which sits at index outfits.size().
        int itemCount = outfits.size() + 1;
        int perPage = 6;
        // Ceiling division. For example, 13 outfits make 14 items and 3 pages; an empty store
        // still has 1 page, holding the save card.
        int pageCount = Math.max(1, (itemCount + perPage - 1) / perPage);
        // Pulls the page back into range when outfits were deleted while it was showing.
        cataloguePage = Math.min(cataloguePage, pageCount - 1);
        int start = cataloguePage * perPage;
        int end = Math.min(itemCount, start + perPage);
        int gap = layout.cardLayout().gapPixels();
        List<PixelRect> cards = outfitCardBoxes(rect, end - start, gap);
        List<LocalSavedOutfitStore.Outfit> visibleOutfits = new ArrayList<>();
        for (int itemIndex = start; itemIndex < end; itemIndex++) {
            if (itemIndex < outfits.size()) {
                visibleOutfits.add(outfits.get(itemIndex));
            }
        }
        syncVisibleOutfitPreviews(visibleOutfits);
        LocalSavedOutfitStore.Outfit hoveredOutfit = null;
        // Insets the cards below the title and leaves room at the bottom for the paging and wear
        // buttons, which sit 20 px above the bottom edge. The height is never below 1.
        PixelRect contentViewport =
                new PixelRect(
                        rect.x() + 7,
                        rect.y() + 29,
                        rect.width() - 14,
                        Math.max(1, rect.height() - 53));
        // In effect only while cards are drawn; it is cleared in the finally before the paging and
        // wear buttons are added.
        hotspotClipRect = contentViewport;
        NativeScissor.enable(
                graphics,
                contentViewport.x(),
                contentViewport.y(),
                contentViewport.right(),
                contentViewport.bottom());
        try {
            // All card backgrounds are filled before the preview batch opens; card content follows
            // in a second pass.
            for (int local = 0; local < cards.size(); local++) {
                int itemIndex = start + local;
                // Cards for outfits that hold more accessories than the equipped capacity get a
                // dim grey fill.
                boolean overLimit =
                        itemIndex < outfits.size()
                                && outfitAccessoryRemovalCount(
                                                outfits.get(itemIndex).selections().size(), limit)
                                        > 0;
                backgroundFill(
                        graphics,
                        cards.get(local),
                        overLimit ? 0xD04A5059 : theme.card(),
                        theme.cardSprite());
            }
            beginPreviewBatch(PreviewBatchKind.CATALOGUE, contentViewport);
            for (int local = 0; local < cards.size(); local++) {
                int itemIndex = start + local;
                PixelRect card = cards.get(local);
                if (itemIndex == outfits.size()) {
                    renderSaveOutfitCard(graphics, card, mouseX, mouseY);
                } else {
                    LocalSavedOutfitStore.Outfit outfit = outfits.get(itemIndex);
                    if (card.contains(mouseX, mouseY)) {
                        hoveredOutfit = outfit;
                    }
                    renderSavedOutfitCard(graphics, card, outfit, limit, mouseX, mouseY, local);
                }
            }
        } finally {
            finishPreviewBatch();
            hotspotClipRect = null;
            graphics.method_44380();
        }
        // Called with null when no card is hovered.
        syncHoveredOutfitPreview(hoveredOutfit);
        if (pageCount > 1) {
            customButton(
                    graphics,
                    new PixelRect(rect.x() + 8, rect.bottom() - 20, 54, 17),
                    "Previous",
                    Action.PREVIOUS_PAGE,
                    mouseX,
                    mouseY,
                    false);
            customButton(
                    graphics,
                    new PixelRect(rect.x() + 68, rect.bottom() - 20, 40, 17),
                    "Next",
                    Action.NEXT_PAGE,
                    mouseX,
                    mouseY,
                    false);
        }
        // The wear control appears only once an outfit has been loaded.
        if (loadedOutfit == null) {
            return;
        }
        int removeCount =
                outfitAccessoryRemovalCount(loadedOutfitSelections.size(), limit);
        String actionLabel =
                removeCount == 0 ? "Wear outfit" : "Remove " + removeCount + " to wear";
        PixelRect wear = new PixelRect(rect.right() - 117, rect.bottom() - 20, 109, 17);
        if (removeCount == 0) {
            customButton(
                    graphics,
                    wear,
                    actionLabel,
                    Action.WEAR_OUTFIT,
                    mouseX,
                    mouseY,
                    false);
        } else {
            backgroundFill(graphics, wear, 0xD04A5059, theme.cardSprite());
            graphics.method_25300(
                    field_22793,
                    fit(actionLabel, wear.width() - 4),
                    wear.x() + wear.width() / 2,
                    wear.y() + 4,
                    theme.muted());
        }
    }

    private void renderLoadedOutfit(
            class_332 graphics,
            PixelRect rect,
            int mouseX,
            int mouseY,
            float partial) {
        if (!SybevexBuildProfile.development()) {
            return;
        }
        panel(graphics, rect, theme.surface(), theme.border(), theme.panelSprite());
        graphics.method_51433(
                field_22793,
                "LOADED OUTFIT",
                rect.x() + 8,
                rect.y() + 7,
                theme.muted(),
                false);
        // An empty state also resets scroll and selection, so a later outfit starts at the top.
        if (loadedOutfit == null || loadedOutfitSelections.isEmpty()) {
            equippedScrollIndex = 0;
            equippedScrollMaximum = 0;
            selectedLoadedOutfitAccessory = null;
            graphics.method_51433(
                    field_22793,
                    "No outfit selected",
                    rect.x() + 8,
                    rect.y() + 23,
                    theme.text(),
                    false);
            int y = rect.y() + 42;
            for (String line :
                    wrapText(
                            "Choose an outfit card to inspect every saved item.",
                            rect.width() - 16,
                            3)) {
                graphics.method_51433(field_22793, line, rect.x() + 8, y, theme.muted(), false);
                // one font line
                y += 9;
            }
            return;
        }
        PixelRect name = new PixelRect(rect.x() + 7, rect.y() + 18, rect.width() - 14, 16);
        renderOutfitNameControl(
                graphics,
                loadedOutfit,
                name,
                mouseX,
                mouseY,
                false,
                theme.text());
        int limit = LocalEquippedCosmeticRuntime.equippedCapacity();
        // For example, 7 selections with capacity 5 gives remove 2; at or under capacity it gives
        // 0.
        int removeCount = Math.max(0, loadedOutfitSelections.size() - limit);
        String detail =
                loadedOutfitSelections.size()
                        + "/"
                        + limit
                        + " accessories"
                        + (removeCount == 0 ? " · ready to wear" : " · remove " + removeCount);
        graphics.method_51433(
                field_22793,
                fit(detail, rect.width() - 16),
                rect.x() + 8,
                rect.y() + 38,
                removeCount == 0 ? theme.muted() : theme.error(),
                false);
        // Keeps the map's insertion order. Ids that no longer resolve to a wardrobe item are
        // dropped here, so this list can be shorter than the count shown above.
        List<SybevexWardrobeRuntime.Item> selections =
                loadedOutfitSelections.keySet().stream()
                        .map(this::wardrobeItem)
                        .filter(Objects::nonNull)
                        .toList();
        // Drops the selection once its accessory has been removed from the outfit.
        if (selectedLoadedOutfitAccessory != null
                && !loadedOutfitSelections.containsKey(selectedLoadedOutfitAccessory)) {
            selectedLoadedOutfitAccessory = null;
        }
        // 86 px is reserved for the detail panel whenever an id is selected, even if it then fails
        // to resolve and nothing is drawn there.
        int detailHeight = selectedLoadedOutfitAccessory == null ? 0 : 86;
        // The list keeps at least 44 px, even if that overlaps the reserved detail space.
        PixelRect list =
                new PixelRect(
                        rect.x() + 7,
                        rect.y() + 53,
                        rect.width() - 16,
                        Math.max(44, rect.bottom() - 61 - detailHeight - (rect.y() + 53)));
        int rowHeight = 46;
        int gap = 4;
        int visible = outfitAccessoryVisibleRows(list.height(), rowHeight, gap);
        // Clamps the scroll after items were removed or the panel shrank.
        equippedScrollMaximum = equippedScrollMaximumIndex(selections.size(), visible);
        equippedScrollIndex = Math.min(equippedScrollIndex, equippedScrollMaximum);
        NativeScissor.enable(graphics, list.x(), list.y(), list.right(), list.bottom());
        beginPreviewBatch(PreviewBatchKind.EQUIPPED, list);
        try {
            for (int display = 0; display < visible; display++) {
                int index = equippedScrollIndex + display;
                if (index >= selections.size()) break;
                SybevexWardrobeRuntime.Item item = selections.get(index);
                PixelRect slot =
                        new PixelRect(
                                list.x(),
                                list.y() + display * (rowHeight + gap),
                                list.width(),
                                rowHeight);
                boolean hovered = slot.contains(mouseX, mouseY);
                boolean selected = item.cosmeticId().equals(selectedLoadedOutfitAccessory);
                backgroundFill(
                        graphics,
                        slot,
                        !selected && !hovered ? theme.card() : theme.cardHover(),
                        theme.cardSprite());
                PixelRect preview =
                        new PixelRect(slot.x() + 3, slot.y() + 3, rowHeight - 6, rowHeight - 6);
                requestCardPreview(item.entry());
                extractCardPreview(
                        graphics,
                        item.entry(),
                        loadedOutfitSelections.get(item.cosmeticId()),
                        preview,
                        false,
                        0,
                        0,
                        partial,
                        true);
                int textX = preview.right() + 6;
                graphics.method_51433(
                        field_22793,
                        fit(item.entry().metadata().displayName(), slot.right() - textX - 15),
                        textX,
                        slot.y() + 7,
                        theme.text(),
                        false);
                String meta =
                        outfitAccessoryCategory(item)
                                + " · "
                                + outfitVariantLabel(
                                        item.entry(),
                                        loadedOutfitSelections.get(item.cosmeticId()));
                graphics.method_51433(
                        field_22793,
                        fit(meta, slot.right() - textX - 6),
                        textX,
                        slot.y() + 23,
                        theme.muted(),
                        false);
                addHotspot(
                        new Hotspot(
                                slot,
                                Action.SELECT_OUTFIT_ACCESSORY,
                                -1,
                                null,
                                item.cosmeticId()));
                // The remove button and its hotspot exist only while the row is hovered.
                if (hovered) {
                    PixelRect remove =
                            new PixelRect(slot.right() - 11, slot.y() + 2, 9, 9);
                    roundedFill(graphics, remove, theme.error(), theme.dangerSprite());
                    graphics.method_25300(field_22793, "X", remove.x() + 4, remove.y() + 1, theme.text());
                    addHotspot(
                            new Hotspot(
                                    remove,
                                    Action.REMOVE_OUTFIT_ACCESSORY,
                                    -1,
                                    null,
                                    item.cosmeticId()));
                }
                // The frame is drawn last so it sits over the preview and text.
                renderCardFrame(graphics, slot, selected, true, hovered && !selected);
            }
        } finally {
            finishPreviewBatch();
            graphics.method_44380();
        }
        renderVerticalOutfitScrollbar(graphics, list, selections.size(), visible);
        SybevexWardrobeRuntime.Item selected = wardrobeItem(selectedLoadedOutfitAccessory);
        if (selected != null) {
            renderLoadedOutfitDetail(
                    graphics,
                    new PixelRect(
                            rect.x() + 7,
                            list.bottom() + 6,
                            rect.width() - 14,
                            Math.max(1, rect.bottom() - list.bottom() - 13)),
                    selected);
        }
    }

    /**
     * Adding one gap to the height accounts for the last row needing no trailing gap. For example,
     * a 100 px list with 46 px rows and 4 px gaps fits (100+4)/(46+4) = 2 rows. The result is
     * never below 1, and bad dimensions throw.
     */
    static int outfitAccessoryVisibleRows(
            int listHeight,
            int rowHeight,
            int gap) {
        if (listHeight < 1 || rowHeight < 1 || gap < 0) {
            throw new IllegalArgumentException("Outfit list dimensions are invalid");
        }
        return Math.max(1, (listHeight + gap) / (rowHeight + gap));
    }

    private void renderVerticalOutfitScrollbar(
            class_332 graphics,
            PixelRect list,
            int itemCount,
            int visible) {
        // Hidden when everything fits. The maximum > 0 check also keeps the thumb position away
        // from a division by zero.
        if (itemCount <= visible || equippedScrollMaximum <= 0) return;
        PixelRect track = new PixelRect(list.right() + 4, list.y(), 2, list.height());
        backgroundFill(graphics, track, theme.border(), theme.borderSprite());
        // The thumb is proportional but at least 16 px tall. For example, a 100 px track with 2 of
        // 5 rows visible gives 40 px; a travel of 60 at index 1 of 3 puts the thumb 20 px down.
        int thumbHeight = Math.max(16, (int) Math.round((double) (track.height() * visible) / itemCount));
        int travel = Math.max(0, track.height() - thumbHeight);
        int thumbY = track.y() + (int) Math.round((double) (travel * equippedScrollIndex) / equippedScrollMaximum);
        backgroundFill(
                graphics,
                new PixelRect(track.x() - 1, thumbY, 4, thumbHeight),
                theme.accent(),
                theme.accentSprite());
    }

    /**
     * Lays out the name, creator and category, up to two description lines, and a variant line
     * pinned 13 px above the bottom.
     */
    private void renderLoadedOutfitDetail(
            class_332 graphics,
            PixelRect detail,
            SybevexWardrobeRuntime.Item item) {
        backgroundFill(graphics, detail, theme.card(), theme.floatingSurfaceSprite());
        graphics.method_51433(
                field_22793,
                fit(item.entry().metadata().displayName(), detail.width() - 12),
                detail.x() + 6,
                detail.y() + 6,
                theme.text(),
                false);
        String creator =
                "By "
                        + item.entry().metadata().creatorName()
                        + " · "
                        + outfitAccessoryCategory(item);
        graphics.method_51433(
                field_22793,
                fit(creator, detail.width() - 12),
                detail.x() + 6,
                detail.y() + 20,
                theme.muted(),
                false);
        int y = detail.y() + 35;
        for (String line : wrapText(item.description(), detail.width() - 12, 2)) {
            graphics.method_51433(field_22793, line, detail.x() + 6, y, theme.muted(), false);
            // one font line
            y += 9;
        }
        String variant =
                "Variant: "
                        + outfitVariantLabel(
                                item.entry(), loadedOutfitSelections.get(item.cosmeticId()));
        graphics.method_51433(
                field_22793,
                fit(variant, detail.width() - 12),
                detail.x() + 6,
                detail.bottom() - 13,
                theme.muted(),
                false);
    }

}
