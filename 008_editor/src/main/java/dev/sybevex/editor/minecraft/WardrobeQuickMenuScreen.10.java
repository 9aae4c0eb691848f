package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.LocalSavedOutfitStore;
import dev.sybevex.editor.core.PreviewBounds;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8685;

import org.joml.Quaternionf;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * The mannequin box is 0.75 wide, 1.80 tall and 0.5 deep, centred on X/Z with the feet at Y 0.
     * It frames every card preview.
     */
    private static final PreviewBounds MANNEQUIN_BOUNDS = new PreviewBounds(-0.375, 0.0, -0.25, 0.375, 1.80, 0.25);

    private final List<PlayerRenderState> boundCardPreviewStates = new ArrayList<>();
    /**
     * Insertion-ordered set of try-on keys currently registered for outfit cards.
     */
    private final Set<String> outfitCardTryOnKeys = new LinkedHashSet<>();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiScale.Viewport viewport;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private LocalSavedOutfitStore.Outfit loadedOutfit;
    private OutfitNameEdit outfitNameEdit;
    private boolean coreOperationBusy;
    private VanillaPlayerPoseSampler cardPoseSampler;
    private float animationTicks;
    private SybevexSkinRuntime.State skinState = SybevexSkinRuntime.state();
    private boolean skinOperationBusy;
    private final WardrobePreviousSkin previousSkin;

    private record Hotspot(
            PixelRect rect,
            Action action,
            int index,
            Path source,
            String value
    ) {
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    record CardPreviewFrame(double centerX, double centerY, double centerZ, float scale) {
    }

    record CardOrbit(double yawDegrees, double pitchDegrees) {
    }

    /**
     * The rectangle is half-open: right() and bottom() are exclusive edges.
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
         * If the rectangles do not overlap, width or height clamps to 0, so contains() is false
         * for every point.
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private void renderAddSkinCard(class_332 graphics, PixelRect card, int mouseX, int mouseY) {
        boolean hovered = card.contains(mouseX, mouseY);
        // The box size is clamped to 30..54. Example: a 100x120 card gives min(76, 68) = 68,
        // capped to 54. A 60x80 card gives 28, raised to 30, so on small cards the box can
        // overflow the card.
        int boxSize = Math.min(54, Math.max(30, Math.min(card.width() - 24, card.height() - 52)));
        PixelRect add = new PixelRect(card.x() + (card.width() - boxSize) / 2,
                card.y() + Math.max(12, (card.height() - boxSize) / 2 - 5), boxSize, boxSize);
        renderDashedBorder(graphics, add, theme.accent());
        graphics.method_25300(field_22793, "+", add.x() + add.width() / 2, add.y() + add.height() / 2 - 9 / 2,
                theme.accent());
        graphics.method_25300(field_22793, "+ Add Skin", card.x() + card.width() / 2,
                Math.min(card.bottom() - 14, add.bottom() + 9), theme.text());
        addHotspot(new Hotspot(card, Action.ADD_SKIN, -1));
        renderCardFrame(graphics, card, false, true, hovered);
    }

    private void renderDashedBorder(class_332 graphics, PixelRect rect, int color) {
        int dash = 5;
        // Dashes are 5 px long with 5 px gaps and 2 px thick; the last dash is cut at the edge.
        for (int x = rect.x(); x < rect.right(); x += dash * 2) {
            graphics.method_25294(x, rect.y(), Math.min(rect.right(), x + dash), rect.y() + 2, color);
            graphics.method_25294(x, rect.bottom() - 2, Math.min(rect.right(), x + dash), rect.bottom(), color);
        }
        for (int y = rect.y(); y < rect.bottom(); y += dash * 2) {
            graphics.method_25294(rect.x(), y, rect.x() + 2, Math.min(rect.bottom(), y + dash), color);
            graphics.method_25294(rect.right() - 2, y, rect.right(), Math.min(rect.bottom(), y + dash), color);
        }
    }

    /**
     * Lays out at most 6 cards in 3 columns and 2 rows, and a negative gap counts as 0. Example:
     * width 316, height 255, gap 4 gives 292/3 = 97 px wide cards and 196/2 = 98 px tall cards.
     * Index 4 sits at x+109, y+132.
     */
    static List<PixelRect> outfitCardBoxes(PixelRect rect, int itemCount, int gap) {
        int count = Math.max(0, Math.min(6, itemCount));
        if (count == 0) {
            return List.of();
        }
        int safeGap = Math.max(0, gap);
        int availableWidth = Math.max(3, rect.width() - 16 - safeGap * 2);
        int cardWidth = Math.max(1, availableWidth / 3);
        int availableHeight = Math.max(2, rect.height() - 55 - safeGap);
        int cardHeight = Math.max(1, availableHeight / 2);
        List<PixelRect> cards = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            cards.add(new PixelRect(
                    rect.x() + 8 + (index % 3) * (cardWidth + safeGap),
                    rect.y() + 30 + (index / 3) * (cardHeight + safeGap),
                    cardWidth,
                    cardHeight));
        }
        return List.copyOf(cards);
    }

    private void renderSaveOutfitCard(class_332 graphics, PixelRect card, int mouseX, int mouseY) {
        boolean hovered = card.contains(mouseX, mouseY);
        int boxSize = Math.min(54, Math.max(30, Math.min(card.width() - 24, card.height() - 52)));
        PixelRect add = new PixelRect(card.x() + (card.width() - boxSize) / 2,
                card.y() + Math.max(12, (card.height() - boxSize) / 2 - 5), boxSize, boxSize);
        renderDashedBorder(graphics, add, theme.accent());
        graphics.method_25300(field_22793, "+", add.x() + add.width() / 2, add.y() + add.height() / 2 - 9 / 2,
                theme.accent());
        graphics.method_25300(field_22793, "+ Save Outfit", card.x() + card.width() / 2,
                Math.min(card.bottom() - 14, add.bottom() + 9), theme.text());
        addHotspot(new Hotspot(card, Action.SAVE_OUTFIT, -1));
        renderCardFrame(graphics, card, false, true, hovered);
    }

    private void renderSavedOutfitCard(class_332 graphics, PixelRect card, LocalSavedOutfitStore.Outfit outfit,
            int limit,
            int mouseX,
            int mouseY, int slot) {
        boolean hovered = card.contains(mouseX, mouseY);
        // A card over the accessory limit shows its name in the muted colour.
        boolean overLimit = outfitAccessoryRemovalCount(outfit.selections().size(), limit) > 0;
        boolean selected = loadedOutfit != null && loadedOutfit.id().equals(outfit.id());
        // The canvas is inset 3 px and starts 17 px down, below the 14 px name strip. It is never
        // shorter than 12 px.
        PixelRect canvas = new PixelRect(card.x() + 3, card.y() + 17, card.width() - 6,
                Math.max(12, card.height() - 40));
        extractOutfitPreview(graphics, canvas, outfit, hovered, mouseX, mouseY);
        String detail = outfit.selections().size() + " accessories · " + outfitSkinLabel(outfit, skinState);
        graphics.method_25300(field_22793, fit(detail, card.width() - 8), card.x() + card.width() / 2,
                card.bottom() - 14, theme.muted());
        addHotspot(new Hotspot(card, Action.LOAD_OUTFIT, -1, null, outfit.id()));
        renderOutfitNameControl(graphics, outfit,
                new PixelRect(card.x() + 4, card.y() + 2, card.width() - 26, 14), mouseX, mouseY,
                true, overLimit ? theme.muted() : theme.text());
        // A selected card ignores hover when its frame is drawn.
        renderCardFrame(graphics, card, selected, true, selected ? false : hovered);
        // The slot number makes each visible card's authored region name unique.
        renderStorageDeleteButton(graphics, card, mouseX, mouseY,
                "outfit-delete-" + slot, Action.DELETE_OUTFIT, outfit.id());
    }

    /**
     * The button is square, up to 14 px, inset 2 px from the top-right corner. Example: a 10x10
     * card gives min(14, 6) = 6 px, and a 4x4 card still gives 1 px.
     */
    static PixelRect storageDeleteButtonBounds(PixelRect card) {
        int size = Math.max(1, Math.min(14, Math.min(card.width(), card.height()) - 4));
        return new PixelRect(card.right() - size - 2, card.y() + 2, size, size);
    }

    private void renderStorageDeleteButton(class_332 graphics, PixelRect card, int mouseX, int mouseY,
            String region, Action action, String id) {
        // The button is drawn and its hotspot added only while the card is hovered and no
        // operation is busy, so delete cannot be clicked during an operation.
        if (!card.contains(mouseX, mouseY) || skinOperationBusy || coreOperationBusy) {
            return;
        }
        PixelRect natural = storageDeleteButtonBounds(card);
        // The natural bounds are turned into screen units (GUI offset plus scale) so that an
        // authored region override can replace them. The result is converted back to GUI pixels,
        // each size kept at least 1 px, and clipped to the card.
        UiRect authored = MenuUiRuntime.region("wardrobe", region,
                new UiRect(viewport().guiOffsetX() + natural.x() * uiRenderScale(),
                        viewport().guiOffsetY() + natural.y() * uiRenderScale(),
                        natural.width() * uiRenderScale(), natural.height() * uiRenderScale()),
                field_22789, field_22790);
        PixelRect button = new PixelRect(
                (int) Math.round((authored.x() - viewport().guiOffsetX()) / uiRenderScale()),
                (int) Math.round((authored.y() - viewport().guiOffsetY()) / uiRenderScale()),
                Math.max(1, (int) Math.round(authored.width() / uiRenderScale())),
                Math.max(1, (int) Math.round(authored.height() / uiRenderScale())))
                .intersection(card);
        boolean hovered = button.contains(mouseX, mouseY);
        try (MenuUiArtwork.Scope owner = MenuUiArtwork.element("sybevex:wardrobe/" + region)) {
            graphics.method_25294(button.x(), button.y(), button.right(), button.bottom(),
                    hovered ? -2079659 : -803203032);
            graphics.method_25300(field_22793, "×", button.x() + button.width() / 2,
                    button.y() + (button.height() - 9) / 2, -1);
        }
        addHotspot(new Hotspot(button, action, -1, null, id));
    }

    private void renderOutfitNameControl(class_332 graphics, LocalSavedOutfitStore.Outfit outfit,
            PixelRect bounds, int mouseX, int mouseY, boolean centered, int color) {
        boolean editing = outfitNameEdit != null && outfitNameEdit.outfitId().equals(outfit.id());
        boolean hovered = bounds.contains(mouseX, mouseY);
        if (editing) {
            roundedFill(graphics, bounds, theme.accent(), theme.accentSprite());
            PixelRect input = inset(bounds, 1);
            backgroundFill(graphics, input, theme.card(), theme.cardSprite());
            // The cursor shows for the first 10 of every 20 ticks.
            String cursor = animationTicks % 20.0F < 10.0F ? "|" : "";
            graphics.method_51433(field_22793, fit(outfitNameEdit.text() + cursor, input.width() - 4),
                    input.x() + 2, input.y() + 2, theme.text(), false);
        } else {
            // Room for the pencil is reserved only while hovered, so the label shrinks to fit
            // beside it.
            int editWidth = hovered ? field_22793.method_1727("✎") + 5 : 0;
            String label = fit(outfit.name(), Math.max(1, bounds.width() - editWidth - 4));
            if (centered) {
                graphics.method_25300(field_22793, label, bounds.x() + (bounds.width() - editWidth) / 2, bounds.y() + 3,
                        color);
            } else {
                graphics.method_51433(field_22793, label, bounds.x() + 2, bounds.y() + 3, color, false);
            }
            if (hovered) {
                graphics.method_51433(field_22793, "✎", bounds.right() - editWidth + 2, bounds.y() + 3,
                        theme.accent(), false);
            }
        }
        // The rename hotspot is added both while editing and while not editing.
        addHotspot(new Hotspot(bounds, Action.EDIT_OUTFIT_NAME, -1, null, outfit.id()));
    }

    private void extractOutfitPreview(class_332 graphics, PixelRect canvas, LocalSavedOutfitStore.Outfit outfit,
                                      boolean hovered,
                                      int mouseX, int mouseY) {
        if (canvas.width() < 3 || canvas.height() < 3) {
            return;
        }
        try {
            // The sampler is created lazily on first use and shared by outfit and skin previews.
            if (cardPoseSampler == null) {
                cardPoseSampler = new VanillaPlayerPoseSampler(field_22787);
            }
            SybevexSkinRuntime.Stored stored = outfitSkin(outfit, skinState);
            PlayerRenderState state = cardPoseSampler.samplePlayerSkinRenderState(VanillaPlayerPreviewState.IDLE,
                    hovered ? animationTicks : 0.0F);
            class_8685 previewSkin = stored == null ? state.skin : SybevexSkinRuntime.preview(stored.skin(), state.skin);
            // A new skin instance is built from previewSkin's components, with the third and
            // fourth components set to null.
            state.skin = new class_8685(previewSkin.comp_1626(), previewSkin.comp_1911(), null, null,
                    previewSkin.comp_1629(), previewSkin.comp_1630());
            prepareCardPreviewState(state, true);
            // The keys use the same "outfit-card:<outfit id>:<cosmetic id>" format and the same
            // wardrobeItem filter as syncVisibleOutfitPreviews, so the bound keys match the
            // registered try-ons.
            WardrobeActorCosmeticPreviewRuntime.bindOutfitCardState(state, outfitPreviewKeys(outfit));
            boundCardPreviewStates.add(state);
            CardOrbit orbit = cardOrbit(CosmeticPreviewCamera.DEFAULT, canvas.x(), canvas.y(), canvas.width(),
                    canvas.height(), mouseX, mouseY, hovered, layout.cardLayout());
            // Pitch is applied before yaw. The entity rotation adds a half-turn about Z ahead of
            // the camera rotation.
            Quaternionf cameraRotation = new Quaternionf()
                    .rotateX((float) Math.toRadians(orbit.pitchDegrees()))
                    .rotateY((float) Math.toRadians(orbit.yawDegrees()));
            Quaternionf entityRotation = new Quaternionf()
                    .rotateZ((float) Math.PI)
                    .mul(cameraRotation);
            CardPreviewFrame frame = cardPreviewFrame(MANNEQUIN_BOUNDS, true,
                    canvas.width(), canvas.height(),
                    CosmeticPreviewCamera.DEFAULT.zoom() * layout.cardLayout().previewZoom(),
                    CosmeticPreviewCamera.DEFAULT.targetYBlocks());
            extractUiEntity(graphics, state, frame.scale(), cardPreviewTranslation(frame, entityRotation),
                    entityRotation, cameraRotation, canvas, 1);
        } catch (RuntimeException failure) {
            graphics.method_25300(field_22793, "...", canvas.x() + canvas.width() / 2,
                    canvas.y() + canvas.height() / 2, theme.muted());
        }
    }

    /**
     * Returns null when the outfit has no skin, or its skin is missing or restricted. The first
     * match wins.
     */
    static SybevexSkinRuntime.Stored outfitSkin(LocalSavedOutfitStore.Outfit outfit, SybevexSkinRuntime.State state) {
        if (outfit.skinId() == null) {
            return null;
        }
        return state.skins().stream()
                .filter(stored -> !stored.restricted())
                .filter(stored -> stored.skin().id().equals(outfit.skinId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * There are three labels: no skin id, a skin that is missing or restricted, or the stored
     * skin's name.
     */
    static String outfitSkinLabel(LocalSavedOutfitStore.Outfit outfit, SybevexSkinRuntime.State state) {
        if (outfit.skinId() == null) {
            return "Minecraft skin";
        }
        SybevexSkinRuntime.Stored stored = outfitSkin(outfit, state);
        return stored == null ? "Skin unavailable" : stored.name();
    }

    private Set<String> outfitPreviewKeys(LocalSavedOutfitStore.Outfit outfit) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (String cosmeticId : outfit.selections().keySet()) {
            if (wardrobeItem(cosmeticId) != null) {
                keys.add("outfit-card:" + outfit.id() + ":" + cosmeticId);
            }
        }
        return Set.copyOf(keys);
    }

    /**
     * Diffs the visible outfits against the registered try-on keys: only new keys are registered
     * and keys no longer visible are removed. A key is recorded even if its try-on fails, because
     * the failure is swallowed, so it is not retried while it stays visible.
     */
    private void syncVisibleOutfitPreviews(List<LocalSavedOutfitStore.Outfit> visibleOutfits) {
        LinkedHashSet<String> desired = new LinkedHashSet<>();
        for (LocalSavedOutfitStore.Outfit outfit : visibleOutfits) {
            for (Map.Entry<String, String> selection : outfit.selections().entrySet()) {
                SybevexWardrobeRuntime.Item item = wardrobeItem(selection.getKey());
                if (item == null) {
                    continue;
                }
                String key = "outfit-card:" + outfit.id() + ":" + selection.getKey();
                desired.add(key);
                if (!outfitCardTryOnKeys.contains(key)) {
                    WardrobeActorCosmeticPreviewRuntime.putTryOn(key, item.entry(), selection.getValue())
                            .exceptionally(failure -> null);
                }
            }
        }
        for (String key : Set.copyOf(outfitCardTryOnKeys)) {
            if (!desired.contains(key)) {
                WardrobeActorCosmeticPreviewRuntime.removeTryOn(key);
            }
        }
        outfitCardTryOnKeys.clear();
        outfitCardTryOnKeys.addAll(desired);
    }

    private void clearOutfitCardPreviews() {
        // Unregisters every outfit-card try-on and forgets the keys.
        outfitCardTryOnKeys.forEach(WardrobeActorCosmeticPreviewRuntime::removeTryOn);
        outfitCardTryOnKeys.clear();
    }

    private void extractSkinPreview(class_332 graphics, PixelRect canvas, SybevexSkinRuntime.Stored stored, boolean hovered,
                                    int mouseX, int mouseY,
                                    float partialTick) {
        extractSkinPreview(graphics, canvas, stored, hovered, mouseX, mouseY, partialTick, false);
    }

    private void extractSkinPreview(class_332 graphics, PixelRect canvas, SybevexSkinRuntime.Stored stored, boolean hovered,
                                    int mouseX, int mouseY,
                                    float partialTick, boolean previous) {
        if (canvas.width() < 3 || canvas.height() < 3) {
            return;
        }
        try {
            if (cardPoseSampler == null) {
                cardPoseSampler = new VanillaPlayerPoseSampler(field_22787);
            }
            // The model comes from previousSkin when previous is set, otherwise from the stored
            // skin. A null stored skin uses the non-slim type.
            class_8685.class_7920 modelType = (previous ? previousSkin.model.equals("slim")
                    : stored != null && stored.skin().model().equals("slim"))
                    ? class_8685.class_7920.field_41122
                    : class_8685.class_7920.field_41123;
            PlayerRenderState state = cardPoseSampler.samplePlayerSkinRenderState(
                    VanillaPlayerPreviewState.IDLE, hovered ? animationTicks + partialTick : 0.0F, modelType);
            // There are three sources: the previous skin, the player's own skin resolved when
            // nothing is stored, or the stored skin's preview.
            class_8685 previewSkin = previous ? previousSkin.preview()
                    : stored == null ? SybevexSkinRuntime.resolve(
                    field_22787.method_1548().method_44717(), state.skin) : SybevexSkinRuntime.preview(stored.skin(), state.skin);
            state.skin = new class_8685(previewSkin.comp_1626(), previewSkin.comp_1911(), null, null,
                    previewSkin.comp_1629(), previewSkin.comp_1630());
            prepareCardPreviewState(state, true);
            boundCardPreviewStates.add(state);
            CardOrbit orbit = cardOrbit(CosmeticPreviewCamera.DEFAULT, canvas.x(), canvas.y(), canvas.width(),
                    canvas.height(), mouseX, mouseY, hovered, layout.cardLayout());
            Quaternionf cameraRotation = new Quaternionf()
                    .rotateX((float) Math.toRadians(orbit.pitchDegrees()))
                    .rotateY((float) Math.toRadians(orbit.yawDegrees()));
            Quaternionf entityRotation = new Quaternionf()
                    .rotateZ((float) Math.PI)
                    .mul(cameraRotation);
            CardPreviewFrame frame = cardPreviewFrame(MANNEQUIN_BOUNDS, true,
                    canvas.width(), canvas.height(),
                    CosmeticPreviewCamera.DEFAULT.zoom() * layout.cardLayout().previewZoom() * (hovered ? 1.06 : 1.0),
                    CosmeticPreviewCamera.DEFAULT.targetYBlocks());
            extractUiEntity(graphics, state, frame.scale(), cardPreviewTranslation(frame, entityRotation),
                    entityRotation, cameraRotation, canvas, 1);
        } catch (IOException | RuntimeException failure) {
            graphics.method_25300(field_22793, "...", canvas.x() + canvas.width() / 2,
                    canvas.y() + canvas.height() / 2, theme.muted());
        }
    }

    /**
     * An active skin that is restricted yields null, as if none were active.
     */
    static SybevexSkinRuntime.Stored activeSkin(SybevexSkinRuntime.State state) {
        if (state.activeSkinId() == null) {
            return null;
        }
        return state.skins().stream()
                .filter(item -> !item.restricted())
                .filter(item -> item.skin().id().equals(state.activeSkinId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Unrestricted skins other than the active one. With no active id, every unrestricted skin is
     * included.
     */
    static List<SybevexSkinRuntime.Stored> selectableSkins(SybevexSkinRuntime.State state) {
        return state.skins().stream()
                .filter(item -> !item.restricted())
                .filter(item -> !item.skin().id().equals(state.activeSkinId()))
                .toList();
    }

    static boolean skinsAreEmbedded() {
        return true;
    }

    static boolean skinSourceNeedsModel(String source) {
        return "file".equals(source) || "url".equals(source) || "username".equals(source);
    }

    static int skinCatalogueItemCount(SybevexSkinRuntime.State state) {
        return skinCatalogueItemCount(state, false);
    }

    /**
     * Two fixed entries plus the selectable skins, the active skin if any, and the previous skin
     * if asked for. Example: 3 selectable, an active skin and a previous skin give 7.
     */
    static int skinCatalogueItemCount(SybevexSkinRuntime.State state,
                                      boolean previous) {
        return 2 + selectableSkins(state).size()
                + (activeSkin(state) == null ? 0 : 1)
                + (previous ? 1 : 0);
    }

}
