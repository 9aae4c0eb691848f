package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Holds the preview states bound to render registries for card thumbnails;
 * releaseCardPreviewStates unbinds each one and empties the list.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private final List<PlayerRenderState> boundCardPreviewStates = new ArrayList<>();
    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeTab tab;
    private LocalCosmeticCatalogue.Entry selectedEntry;
    private LocalEmoteWheelStore.Candidate selectedEmote;
    private LocalEmoteWheelStore.Assignment selectedWheelEmote;
    private Path selectedEquippedSource;
    private int selectedEmoteWheelSlot = -1;
    private int selectedCard = -1;
    private boolean coreOperationBusy;
    private boolean editingLayout;
    private double activeBackgroundOpacity = 1.0;
    private long turnHintStartedNanos;
    private PlayerRenderState boundDollState;
    private WardrobeScenePhase scenePhase;

    private enum WardrobeScenePhase {
        ENTRY,
        TRANSITION,
        WORKSPACE
    }

    private enum WardrobeTab {
        MARKETPLACE,
        INVENTORY
    }

    private record CardVariant(String id, String displayName, List<Integer> previewColors, Path source) {
        private CardVariant(String id, String displayName, List<Integer> previewColors) {
            this(id, displayName, previewColors, null);
        }

        /**
         * Rejects blank identity text. List.copyOf also throws on a null list or a null color, so
         * a variant always has exactly three non-null colors. The source may be null, as the
         * three-argument constructor passes.
         */
        private CardVariant {
            if (id == null || id.isBlank() || displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Card variants require identity and display text");
            }
            previewColors = List.copyOf(previewColors);
            if (previewColors.size() != 3) {
                throw new IllegalArgumentException("Card variants require three preview colors");
            }
        }
    }

    private record FillerCosmetic(String name, String creator, MarketplaceListing listing, List<CardVariant> variants,
            CosmeticPreviewCamera camera, boolean emote) {
        /**
         * Only the camera is checked; variants is copied, so later changes to the caller's list do
         * not reach the record.
         */
        private FillerCosmetic {
            variants = List.copyOf(variants);
            if (camera == null) {
                throw new IllegalArgumentException("Filler camera is required");
            }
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
         * Half-open bounds: the right and bottom edges are outside, so rectangles that touch do
         * not both claim a point.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * Disjoint rectangles give a zero-sized result at the far corner, never null. For example,
         * (0,0,10,10) with (15,0,10,10) gives x 15, width 0.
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
     * Java's % keeps the sign of the dividend, so the result lands in [-180, 180]; for example 270
     * becomes -90 and -270 becomes 90. 540 leaves 180 and -540 leaves -180 unchanged, because the
     * checks are strict.
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped > 180.0) {
            return wrapped - 360.0;
        }
        if (wrapped < -180.0) {
            return wrapped + 360.0;
        }
        return wrapped;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /** Width of the bar part still left, shrinking as progress goes from 0 to 1. */
    static int purchaseProgressWidth(int width, double progress) {
        // Progress is clamped, so below 0 gives the full width and above 1 gives 0. For example,
        // width 100 at progress 0.25 gives 75. A NaN progress rounds to 0.
        if (width < 0) {
            throw new IllegalArgumentException("width must be non-negative");
        }
        return (int) Math.round(width * (1.0 - clamp(progress, 0.0, 1.0)));
    }

    static void prepareCardPreviewState(PlayerRenderState state, boolean showMannequin) {
        state.bodyRot = 180.0F;
        state.yRot = 0.0F;
        state.xRot = 0.0F;
        // Full-bright packed light.
        NativeRenderStates.light(state, 0x00F000F0);
        state.isInvisible = !showMannequin;
        state.isInvisibleToPlayer = !showMannequin;
    }

    /** Rear wearables on a shown mannequin are viewed at yaw zero; otherwise the authored camera is kept. */
    static CosmeticPreviewCamera cardMannequinCamera(CosmeticPreviewCamera authoredCamera,
            boolean showMannequin, boolean rearWearable) {
        // Only the yaw is replaced; pitch, zoom and target height come from the authored camera.
        if (showMannequin && rearWearable) {
            return new CosmeticPreviewCamera(0.0, authoredCamera.pitchDegrees(), authoredCamera.zoom(),
                    authoredCamera.targetYBlocks());
        }
        return authoredCamera;
    }

    private void releaseDollState() {
        // Nulling the field after unbinding makes a second call a no-op.
        if (boundDollState == null) {
            return;
        }
        WardrobeActorCosmeticPreviewRuntime.unbindDollState(boundDollState);
        PlayerAnimationRenderRegistry.unbind(boundDollState);
        boundDollState = null;
    }

    private void releaseCardPreviewStates() {
        for (PlayerRenderState state : boundCardPreviewStates) {
            // The cape texture is cleared before the registries drop the state.
            PlayerCapeTextureRuntime.applyTo(state, null);
            WardrobeActorCosmeticPreviewRuntime.unbindOutfitCardState(state);
            NativeCosmeticPreviewRegistry.unbind(state);
            PlayerAnimationRenderRegistry.unbind(state);
        }
        // Clearing the list keeps a later call from unbinding the same states again.
        boundCardPreviewStates.clear();
    }

    private void renderProfile(class_332 graphics, PixelRect rect, int mouseX, int mouseY) {
        panel(graphics, rect, theme.surface(), theme.border(), theme.panelSprite());
        FillerCosmetic selectedFiller = selectedFiller();
        // A wheel assignment takes precedence over a picked candidate.
        ImportedEmote detailEmote = selectedWheelEmote != null ? selectedWheelEmote.emote()
                : selectedEmote == null ? null : selectedEmote.emote();
        boolean selectedIsEmote = detailEmote != null || (selectedFiller != null && selectedFiller.emote());
        boolean selectedEquippedEmote = equippedEmoteSelection(
                selectedEmoteWheelSlot, selectedWheelEmote != null, selectedFiller != null && selectedFiller.emote());
        String itemName = selectedFiller != null ? selectedFiller.name()
                : detailEmote != null ? detailEmote.displayName()
                : selectedEntry == null ? "Select an item" : selectedEntry.metadata().displayName();
        String variantId = selectedVariantId(cardKey(selectedCard, selectedEntry));
        // A wheel assignment counts as owned. A candidate with no runtime emote item also counts
        // as owned, through orElse(true).
        boolean selectedEmoteOwned = selectedWheelEmote != null || (selectedEmote != null
                && SybevexWardrobeRuntime.emoteItem(selectedEmote)
                        .map(SybevexWardrobeRuntime.EmoteItem::owned).orElse(true));
        boolean selectedOwned = selectedEmoteOwned || selectedEquippedSource != null
                || (selectedFiller != null
                ? ownsFillerVariant(selectedCard, variantId) : ownsVariant(selectedEntry, variantId));
        boolean selectedQueued = selectedPurchaseQueued();
        boolean selectedEquipped = selectedFiller != null && !selectedFiller.emote()
                ? fillerLoadout.hasAccessory(selectedCard, fillerVariantKey(selectedCard, variantId))
                : isEquipped(selectedEntry, variantId);
        SybevexWardrobeRuntime.Item selectedCoreItem = selectedEntry == null ? null
                : SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
        SybevexWardrobeRuntime.EmoteItem selectedCoreEmote = selectedCoreEmote(detailEmote);
        // A favorite is offered only for owned, non-filler items, and the emote id wins over the
        // item id.
        String selectedFavoriteId = selectedOwned && selectedFiller == null
                ? selectedCoreEmote != null && selectedCoreEmote.owned()
                ? selectedCoreEmote.cosmeticId()
                : selectedCoreItem != null && selectedCoreItem.owned()
                ? selectedCoreItem.cosmeticId()
                : null
                : null;
        boolean sideSelectable = selectedCoreItem != null
                && selectedCoreItem.packageData().imported().settings().sideEnabled()
                && selectedEquipped;
        boolean backVisibilitySelectable = selectedCoreItem != null
                && "back".equals(selectedCoreItem.equipmentType())
                && selectedOwned && selectedEquipped;
        boolean fitSelectable = selectedCoreItem != null && selectedOwned && selectedEquipped
                && selectedCoreItem.placementAdjustable();
        boolean emoteMirrorSelectable = selectedCoreEmote != null && selectedCoreEmote.owned()
                && selectedCoreEmote.packageData().emote().emoteMirrorAllowed()
                && SybevexWardrobeRuntime.snapshot().equippedCosmeticIds()
                        .contains(selectedCoreEmote.cosmeticId());
        String ownershipLabel = selectedOwned ? "OWNED" : "NOT OWNED";
        String category = selectedCategory(selectedIsEmote, selectedFiller, selectedCoreItem);
        int ownershipWidth = field_22793.method_1727(ownershipLabel);
        // 27 leaves 9 px at each edge plus a 9 px gap before the right-aligned ownership label.
        graphics.method_51433(field_22793,
            fit(itemName + " | " + category, rect.width() - ownershipWidth - 27),
            rect.x() + 9, rect.y() + 7, theme.text(), false);
        graphics.method_51433(field_22793, ownershipLabel,
                rect.right() - ownershipWidth - 9, rect.y() + 7,
                selectedOwned ? theme.accent() : theme.muted(), false);
        PixelRect descriptionBox = new PixelRect(rect.x() + 8, rect.y() + 19, Math.max(1, rect.width() - 16), 25);
        backgroundFill(graphics, descriptionBox, theme.card(), theme.cardSprite());
        String description = selectedDescription(selectedEntry, selectedCoreItem, selectedCoreEmote);
        List<String> descriptionLines = wrapText(description, descriptionBox.width() - 8, 2);
        for (int index = 0; index < descriptionLines.size(); index++) {
            graphics.method_51433(field_22793, descriptionLines.get(index),
                descriptionBox.x() + 4, descriptionBox.y() + 3 + index * 9, theme.muted(), false);
        }
        if (selectedIsEmote) {
            graphics.method_51433(field_22793, "Full-body emote", rect.x() + 9, rect.y() + 47,
                    theme.muted(), false);
        } else {
            renderProfileVariantPreview(graphics, rect, selectedEntry, selectedFiller, selectedCoreItem, variantId);
        }

        // Below 68 px there is no room for the action row, so no buttons are drawn.
        if (rect.height() >= 68) {
            boolean showPurchase = showDetailPurchaseButton(
                    tab == WardrobeTab.MARKETPLACE,
                    selectedEntry != null || selectedFiller != null || selectedEmote != null,
                    selectedOwned);
            String actionLabel = selectedIsEmote ? emoteItemActionLabel(selectedEquippedEmote)
                    : selectedQueued ? "Take Off"
                    : selectedFiller != null
                    ? selectedOwned
                    ? selectedEquipped ? "Unequip" : "Equip"
                    : "Try On"
                    : marketplaceVariantActionLabel(
                    tab == WardrobeTab.MARKETPLACE,
                    selectedEntry != null,
                    selectedEntry != null && (selectedEquippedSource != null || owns(selectedEntry)),
                    selectedOwned,
                    selectedEquipped
            );
            PixelRect actionRow = new PixelRect(rect.x() + 9, rect.bottom() - 20, Math.max(1, rect.width() - 18), 15);
            PixelRect actionButton = actionRow;
            if (selectedFavoriteId != null) {
                int gap = 4;
                // The favorite width is a quarter of the row, kept within 18..40. A 200 px row
                // gives 40, 100 gives 25 and 60 gives 18.
                int favoriteWidth = Math.min(40, Math.max(18, actionRow.width() / 4));
                PixelRect favoriteButton = new PixelRect(actionRow.x(), actionRow.y(), favoriteWidth,
                        actionRow.height());
                actionRow = new PixelRect(
                        favoriteButton.right() + gap,
                        actionRow.y(),
                        Math.max(1, actionRow.right() - favoriteButton.right() - gap),
                        actionRow.height()
                );
                actionButton = actionRow;
                boolean favorite = LocalWardrobeFavoritesRuntime.instance().isFavorite(selectedFavoriteId);
                customButton(graphics, favoriteButton, favorite ? "★" : "☆", Action.TOGGLE_FAVORITE,
                        mouseX, mouseY, favorite);
            }
            if (showPurchase) {
                int gap = 4;
                // Purchase takes the left half of what remains after the favorite. The action
                // button fills the rest, past a 4 px gap.
                int purchaseWidth = Math.max(1, (actionRow.width() - gap) / 2);
                PixelRect purchaseButton = new PixelRect(actionRow.x(), actionRow.y(), purchaseWidth,
                        actionRow.height());
                actionButton = new PixelRect(
                        purchaseButton.right() + gap,
                        actionRow.y(),
                        Math.max(1, actionRow.right() - purchaseButton.right() - gap),
                        actionRow.height());
                customButton(graphics, purchaseButton, "Purchase", Action.OPEN_SINGLE_PURCHASE,
                        mouseX, mouseY, !coreOperationBusy);
            }
            if (fitSelectable) {
                // The fit icon is cut from the right end of the action button, so it must run
                // after the purchase split.
                PixelRect fitButton = accessoryFitIconBounds(actionButton);
                actionButton = new PixelRect(actionButton.x(), actionButton.y(),
                        Math.max(1, actionButton.width() - fitButton.width() - 4), actionButton.height());
                renderFitIconButton(graphics, fitButton, mouseX, mouseY, "detail-adjust", null);
            }
            customButton(graphics, actionButton, actionLabel, Action.ITEM_ACTION,
                    mouseX, mouseY, selectedEntry != null || selectedFiller != null || detailEmote != null);
        }
        if (sideSelectable && rect.height() >= 100) {
            String cosmeticId = selectedCoreItem.cosmeticId();
            // With no recorded side for this cosmetic, the package's default side is shown.
            CosmeticSettings.Side selectedSide = SybevexWardrobeRuntime.snapshot().equippedSides()
                    .getOrDefault(cosmeticId, selectedCoreItem.packageData().imported().settings().defaultSide());
            int sideY = rect.bottom() - 40;
            customButton(graphics, new PixelRect(rect.x() + 9, sideY, 52, 17), "Left",
                    Action.SIDE_LEFT, mouseX, mouseY, selectedSide == CosmeticSettings.Side.LEFT);
            customButton(graphics, new PixelRect(rect.x() + 65, sideY, 52, 17), "Right",
                    Action.SIDE_RIGHT, mouseX, mouseY, selectedSide == CosmeticSettings.Side.RIGHT);
        }
        // When the side row sits at bottom - 40, this row moves up to bottom - 60 and needs 20 px
        // more height.
        if (backVisibilitySelectable && rect.height() >= (sideSelectable ? 120 : 100)) {
            boolean overridden = SybevexWardrobeRuntime.snapshot().hideWithOverrides()
                    .contains(selectedCoreItem.cosmeticId());
            int settingsY = rect.bottom() - (sideSelectable ? 60 : 40);
            customButton(graphics, new PixelRect(rect.x() + 9, settingsY, Math.max(1, rect.width() - 18), 17),
                    overridden ? "Back rules: owner override" : "Back rules: creator defaults",
                    Action.BACK_VISIBILITY, mouseX, mouseY, true);
        }
        if (emoteMirrorSelectable && rect.height() >= 100) {
            boolean mirrored = SybevexWardrobeRuntime.emoteMirrored(selectedCoreEmote.cosmeticId());
            customButton(graphics, new PixelRect(rect.x() + 9, rect.bottom() - 40,
                            Math.max(1, rect.width() - 18), 17),
                    mirrored ? "Mirror performance: On" : "Mirror performance: Off",
                    Action.EMOTE_MIRROR, mouseX, mouseY, mirrored);
        }
    }

    private static CosmeticPreviewCamera previewCamera(LocalCosmeticCatalogue.Entry entry) {
        return SybevexWardrobeRuntime.item(entry).map(SybevexWardrobeRuntime.Item::previewCamera)
                .orElseGet(() -> entry.metadata().previewCamera());
    }

    private SybevexWardrobeRuntime.EmoteItem selectedCoreEmote(ImportedEmote detailEmote) {
        if (selectedEmote != null) {
            return SybevexWardrobeRuntime.emoteItem(selectedEmote).orElse(null);
        }
        return coreEmote(detailEmote);
    }

    private static SybevexWardrobeRuntime.EmoteItem coreEmote(ImportedEmote emote) {
        if (emote == null) {
            return null;
        }
        // Both paths are made absolute and normalized, so relative and absolute forms of one file
        // match. The animation name must also match, and the first match wins.
        Path source = emote.source().toAbsolutePath().normalize();
        return SybevexWardrobeRuntime.snapshot().emotes().stream()
                .filter(item -> item.packageData().emote().source().toAbsolutePath().normalize().equals(source))
                .filter(item -> item.packageData().emote().animationName().equals(emote.animationName()))
                .findFirst().orElse(null);
    }

    private static String selectedCategory(boolean selectedIsEmote, FillerCosmetic selectedFiller,
            SybevexWardrobeRuntime.Item selectedCoreItem) {
        // Emote is checked first, then cape by asset kind, then morph by accessory type. Anything
        // else is an accessory.
        if (selectedIsEmote || (selectedFiller != null && selectedFiller.emote())) {
            return "Emote";
        }
        if (selectedCoreItem != null && "cape".equals(selectedCoreItem.assetKind())) {
            return "Cape";
        }
        if (selectedCoreItem != null && "morph".equals(selectedCoreItem.accessoryType())) {
            return "Morph";
        }
        return "Accessory";
    }

    private static String selectedDescription(LocalCosmeticCatalogue.Entry entry,
            SybevexWardrobeRuntime.Item coreItem, SybevexWardrobeRuntime.EmoteItem coreEmote) {
        String description = coreEmote != null ? coreEmote.description()
                : coreItem != null ? coreItem.description()
                : entry != null ? entry.metadata().description() : "";
        // Line breaks and tabs are flattened so wrapText sees only spaces. Text that is empty
        // after stripping shows a placeholder.
        String normalized = description.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').strip();
        return normalized.isEmpty() ? "No description provided." : normalized;
    }

    private void renderProfileVariantPreview(class_332 graphics, PixelRect profile,
            LocalCosmeticCatalogue.Entry entry, FillerCosmetic filler,
            SybevexWardrobeRuntime.Item coreItem, String variantId) {
        List<CardVariant> variants = filler != null ? filler.variants() : variantsFor(entry);
        // When any variant carries a source path, the variants are matched by the core item's
        // cosmetic id instead of variantId.
        String selectedId = coreItem != null && variants.stream().anyMatch(variant -> variant.source() != null)
                ? coreItem.cosmeticId()
                : variantId;
        // An unmatched id falls back to the first variant. With no variants the label reads
        // "Default" and no swatch is drawn.
        CardVariant selected = variants.stream().filter(variant -> variant.id().equals(selectedId))
                .findFirst().orElse(variants.isEmpty() ? null : variants.getFirst());
        String label = selected == null ? "Default" : selected.displayName();
        graphics.method_51433(field_22793,
                fit("Variant: " + label, Math.max(1, profile.width() - 54)),
                profile.x() + 9, profile.y() + 47, theme.muted(), false);
        if (selected == null) {
            return;
        }
        PixelRect preview = new PixelRect(profile.right() - 38, profile.y() + 46, 29, 10);
        renderVariantSwatch(graphics, preview, selected, false, false, false);
    }

    /**
     * Greedy word wrap that returns at most maximumLines lines and never an empty list. Blank
     * input gives a single empty line.
     */
    private List<String> wrapText(String value, int maximumWidth, int maximumLines) {
        if (maximumLines < 1) {
            return List.of();
        }
        List<String> lines = new ArrayList<>(maximumLines);
        String[] words = value.strip().split("\\s+");
        StringBuilder line = new StringBuilder();
        for (int index = 0; index < words.length; index++) {
            String word = words[index];
            String next = line.isEmpty() ? word : line + " " + word;
            if (field_22793.method_1727(next) <= maximumWidth) {
                line.setLength(0);
                line.append(next);
                continue;
            }
            // The current line is full, so it is flushed before the word that did not fit starts a
            // new one.
            if (!line.isEmpty()) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (lines.size() == maximumLines) {
                break;
            }
            // A single word wider than the limit is cut to fit.
            line.append(fit(word, maximumWidth));
            // On the last allowed line, if more words remain, that line holds only this word plus
            // an ellipsis and the rest are dropped.
            if (index < words.length - 1 && lines.size() == maximumLines - 1) {
                line.setLength(0);
                line.append(fit(word + "\u2026", maximumWidth));
                break;
            }
        }
        if (!line.isEmpty() && lines.size() < maximumLines) {
            lines.add(line.toString());
        }
        return lines.isEmpty() ? List.of("") : List.copyOf(lines);
    }

    /** Prefers the emote source over the cosmetic source; empty when neither is set. */
    static String developerSourcePath(Path emoteSource, Path cosmeticSource) {
        Path source = emoteSource == null ? cosmeticSource : emoteSource;
        return source == null ? "" : source.toAbsolutePath().normalize().toString();
    }

    private void renderTurnHint(class_332 graphics, PixelRect rect, int mouseX, int mouseY) {
        if (!hasRotatableCharacter()) {
            return;
        }
        PixelRect hintBox = rect;
        long nowNanos = System.nanoTime();
        // The fade clock starts on the first frame in the workspace phase and is never reset here.
        // Zero means it has not started, and the hint then shows at full opacity.
        if (turnHintStartedNanos == 0L && scenePhase == WardrobeScenePhase.WORKSPACE) {
            turnHintStartedNanos = nowNanos;
        }
        // Layout editing keeps the hint fully visible. The elapsed time is clamped at zero so the
        // fade input is never negative.
        double hintOpacity = editingLayout || turnHintStartedNanos == 0L
                ? 1.0
                : turnHintOpacity(Math.max(0L, nowNanos - turnHintStartedNanos));
        if (hintOpacity > 0.0) {
            // The box also scales by the screen's background opacity, but the text fades only by
            // the hint opacity.
            roundedFill(graphics, hintBox, backgroundColor(theme.floatingSurface(),
                    activeBackgroundOpacity * hintOpacity), theme.floatingSurfaceSprite());
            String hintLabel = "Drag to turn";
            graphics.method_25300(field_22793, fit(hintLabel, hintBox.width() - 10),
                    hintBox.x() + hintBox.width() / 2,
                    hintBox.y() + Math.max(3, (hintBox.height() - 8) / 2),
                    backgroundColor(theme.muted(), hintOpacity));
        }
    }

}
