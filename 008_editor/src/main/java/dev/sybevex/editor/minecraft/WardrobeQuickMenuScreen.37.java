package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.core.WardrobeCatalogueLayout;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.class_2960;
import net.minecraft.class_437;
import net.minecraft.class_8685;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    // Hover gate timings are in nanoseconds.
    private final WardrobeHoverPreviewGate<EquippedEmoteHover> equippedEmoteHover = new WardrobeHoverPreviewGate<>(200000000L,
            350000000L);
    /**
     * No wheel emote is selected while this is null and the slot below is -1.
     */
    private LocalEmoteWheelStore.Assignment selectedWheelEmote;
    private int selectedEmoteWheelSlot = -1;
    private long selectedEmotePreviewStartedNanos;

    private enum TransitionOrigin { ENTRY, WORKSPACE }

    private enum DragMode { NONE, MOVE, RESIZE, OPACITY, DEFAULT_YAW, DEFAULT_PITCH }

    private enum Action {
        TOGGLE_LAYOUT, CYCLE_PRICE_DISPLAY, CYCLE_SALE_DISPLAY,
        CARD_CATALOGUE, CARD_COSMETICS, CARD_EMOTES, CARD_CREATOR, CARD_CREATOR_SIDE,
        CARD_SETTING, PANEL_SETTING, PANEL_CAPTION,
        CATALOGUE_MARKETPLACE, CATALOGUE_INVENTORY, CATALOGUE_BALANCE,
        CATALOGUE_PAGE_BUTTON, CATALOGUE_PAGE_MENU,
        OPEN_STARS_PAGE, BUY_COINS, CONFIRM_PURCHASE, CANCEL_PURCHASE, VIEW_COIN_TRANSACTIONS,
        OPEN_PROMO_CODE, PASTE_PROMO_CODE, PREVIEW_PROMO_CODE, CHANGE_PROMO_CODE, REDEEM_PROMO_CODE, CLOSE_PROMO_CODE,
        REFRESH_WARDROBE, SELECT_MINECRAFT_CAPE,
        TOGGLE_MINECRAFT_CAPE_VIEW, TOGGLE_SYBEVEX_CAPE_VIEW,
        SAVE_OUTFIT, LOAD_OUTFIT, EDIT_OUTFIT_NAME, SELECT_OUTFIT_ACCESSORY,
        WEAR_OUTFIT, REMOVE_OUTFIT_ACCESSORY,
        REVIEW_ISSUES, TOGGLE_ERROR_LOG, CLEAR_ERROR_LOG, EXPAND_ERROR, COPY_ERROR,
        DELETE_ERROR, FILTER_ACCESSORY_SCOPE, TOGGLE_PREVIEW_CAPE, TOGGLE_PREVIEW_CAPE_VIEW,
        ADD_SKIN, PREVIEW_SKIN_SOURCE, TOGGLE_SKIN_RESOURCE_PACKS,
        SKIN_FROM_FILE, SKIN_FROM_URL, SKIN_FROM_USERNAME,
        TOGGLE_SKIN_MODEL, PASTE_SKIN_SOURCE, IMPORT_SKIN, CANCEL_SKIN_SOURCE,
        SELECT_SKIN, DELETE_SKIN, DELETE_OUTFIT, REFRESH_SKINS, SELECT_BODY_PART, FILTER_DATE,
        FILTER_PRICE, TOGGLE_VARIANTS, SELECT_VARIANT, CYCLE_CARD_VARIANT, FREE_ROAM, SECTION_ACCESSORIES, SECTION_EMOTES, SECTION_BODY, SECTION_OUTFITS,
        EXIT, MARKETPLACE, INVENTORY, GROUPS, OPEN_GROUP, BACK_TO_GROUPS, PREVIOUS_PAGE, NEXT_PAGE,
        TOGGLE_PAGE_SIZE, SET_PAGE_SIZE, SELECT_CARD, REMOVE_CARD_TRY_ON, OPEN_PURCHASE, OPEN_SINGLE_PURCHASE, SELECT_EMOTE_SLOT,
        SELECT_EQUIPPED, SELECT_FILLER_EQUIPPED, SELECT_TRY_ON, ITEM_ACTION, TOGGLE_FAVORITE, SIDE_LEFT, SIDE_RIGHT,
        BACK_VISIBILITY, ACCESSORY_FIT, EMOTE_MIRROR, UNEQUIP, UNEQUIP_FILLER, REMOVE_TRY_ON, LEFT, RIGHT, UP, DOWN,
        NARROWER, WIDER, SHORTER, TALLER, Z_LOWER, Z_RAISE, IMPORT, EXPORT, RESET
    }

    private enum WardrobeTab { MARKETPLACE, INVENTORY }

    enum WardrobeSection {
        ACCESSORIES("Accessories"), EMOTES("Emotes"), BODY("Body"), OUTFITS("Outfits");

        private final String label;

        WardrobeSection(String label) { this.label = label; }

        String label() { return label; }

        boolean showsEmotes() { return this == EMOTES; }

        boolean showsCloakToggle() {
            return this == ACCESSORIES || this == BODY || this == OUTFITS;
        }

        /**
         * Here && binds tighter than ||, so morph accessories are left out of ACCESSORIES and
         * appear only under BODY. Capes appear only under ACCESSORIES, and EMOTES and OUTFITS show
         * no cosmetics.
         */
        boolean showsCosmetic(String assetKind, String accessoryType) {
            return switch (this) {
                case ACCESSORIES -> ("accessory".equals(assetKind)
                        && !"morph".equals(accessoryType))
                        || "cape".equals(assetKind);
                case EMOTES -> false;
                case BODY -> "body".equals(assetKind)
                        || "accessory".equals(assetKind)
                        && "morph".equals(accessoryType);
                case OUTFITS -> false;
            };
        }
    }

    enum AccessoryScope {
        ALL(null, "All", false), HEAD("head", "Head", false), TORSO("torso", "Torso", false),
        ARMS("arms", "Arms", false), LEGS("legs", "Legs", false), CAPES(null, "Capes", true);

        private final String bodyGroup;
        private final String label;
        private final boolean capes;

        AccessoryScope(String bodyGroup, String label, boolean capes) {
            this.bodyGroup = bodyGroup; this.label = label; this.capes = capes;
        }

        /**
         * ALL leaves capes out and only CAPES shows them. The other scopes need a non-cape asset
         * whose body group equals theirs exactly, so a null candidate group never matches.
         */
        boolean matches(String assetKind, String candidateBodyGroup) {
            if (this == ALL) return !"cape".equals(assetKind);
            if (capes) return "cape".equals(assetKind);
            return !"cape".equals(assetKind) && bodyGroup.equals(candidateBodyGroup);
        }

        String label() { return label; }
    }

    enum BodyPartFilter {
        ALL(null, "All"), HEAD("head", "Head"), TORSO("torso", "Torso"), ARMS("arms", "Arms"),
        LEGS("legs", "Legs"), SKINS("skins", "Skins"), MULTI("multi", "Packages");

        private final String token;
        private final String label;

        BodyPartFilter(String token, String label) {
            this.token = token; this.label = label;
        }

        /**
         * ALL has a null token and matches any candidate, including null.
         */
        boolean matches(String candidate) { return token == null || token.equals(candidate); }

        /**
         * Without a morph package this falls back to the token match. With one, MULTI takes every
         * package, either arm or leg slot counts for ARMS or LEGS, and SKINS never matches.
         */
        boolean matches(String candidate, String morphPackageId, String morphSlot) {
            if (this == ALL) return true;
            if (morphPackageId == null) return matches(candidate);
            return switch (this) {
                case MULTI -> true;
                case HEAD -> "head".equals(morphSlot) || "head".equals(candidate);
                case TORSO -> "torso".equals(morphSlot) || "torso".equals(candidate);
                case ARMS -> "left_arm".equals(morphSlot) || "right_arm".equals(morphSlot)
                        || "arms".equals(candidate);
                case LEGS -> "left_leg".equals(morphSlot) || "right_leg".equals(morphSlot)
                        || "legs".equals(candidate);
                default -> false;
            };
        }

        String label() { return label; }

        String token() { return token; }

        /**
         * A label such as "Date: New" would give "New". The labels here have no ": " and come back
         * whole.
         */
        String shortLabel() {
            int separator = label.indexOf(": ");
            return separator < 0 ? label : label.substring(separator + 2);
        }

        /**
         * A null token returns ALL because Objects.equals treats two nulls as equal. Any token no
         * value carries throws.
         */
        static BodyPartFilter fromToken(String token) {
            return Arrays.stream(values())
                    .filter(value -> Objects.equals(value.token, token))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Body part filter is invalid"));
        }
    }

    private enum SkinSourceStep { NONE, CHOOSE, FILE_MODEL, URL, USERNAME;
        boolean acceptsText() {
            return this == URL
                    || this == USERNAME;
        }
        /**
         * Text steps need a model as well as FILE_MODEL. NONE and CHOOSE need neither text nor a
         * model.
         */
        boolean needsModel() {
            return this == FILE_MODEL
                    || acceptsText();
        }
    }

    private enum CreationOrder {
        NEWEST("Date: New"), OLDEST("Date: Old");

        private final String label;

        CreationOrder(String label) { this.label = label; }

        String label() { return label; }

        /**
         * This wraps around, so NEWEST goes to OLDEST and back to NEWEST.
         */
        CreationOrder next() { return values()[(ordinal() + 1) % values().length]; }
    }

    private enum PriceOrder {
        ANY("Price: Any"), LOW_TO_HIGH("Price: Low"), HIGH_TO_LOW("Price: High");

        private final String label;

        PriceOrder(String label) { this.label = label; }

        String label() { return label; }

        // Long.MAX_VALUE marks a missing price and always sorts last.
        int compare(long left, long right) {
            if (left == Long.MAX_VALUE || right == Long.MAX_VALUE) {
                if (left == right) return 0;
                return left == Long.MAX_VALUE ? 1 : -1;
            }
            int compared = Long.compare(left, right);
            return this == HIGH_TO_LOW ? -compared : compared;
        }

        /**
         * This cycles ANY, LOW_TO_HIGH, HIGH_TO_LOW and then back to ANY.
         */
        PriceOrder next() { return values()[(ordinal() + 1) % values().length]; }
    }

    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        /**
         * These shorter forms leave source and value null, and the first also leaves source null.
         */
        private Hotspot(PixelRect rect, Action action, int index) { this(rect, action, index, null, null); }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record NumberHotspot(PixelRect rect, String control, double value, String format,
                                 String suffix) {
    }

    private record NumberEdit(String control, String text) {
        NumberEdit withText(String changed) { return new NumberEdit(control, changed); }
    }

    private record TextEdit(String text) {
        TextEdit withText(String changed) { return new TextEdit(changed); }
    }

    private record OutfitNameEdit(String outfitId, String text) {
        OutfitNameEdit withText(String changed) { return new OutfitNameEdit(outfitId, changed); }
    }

    private record CardVariant(String id, String displayName, List<Integer> previewColors, Path source) {
        private CardVariant(String id, String displayName, List<Integer> previewColors) {
            this(id, displayName, previewColors, null);
        }

        /**
         * Each variant needs a non-blank id and display name and exactly three preview colors. The
         * colors are copied before the size check, so the caller's list can change later without
         * affecting the record.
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

    private record CardPreviewSelection(
            LocalCosmeticCatalogue.Entry entry,
            String textureVariantId,
            String productVariantId,
            WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry> presentation,
            boolean interactive
    ) {
        /**
         * Both ids must be non-blank. The presentation may be null, and interactive() always
         * passes null for it.
         */
        private CardPreviewSelection {
            Objects.requireNonNull(entry, "entry");
            if (textureVariantId == null || textureVariantId.isBlank()) {
                throw new IllegalArgumentException("A card preview variant is required");
            }
            if (productVariantId == null || productVariantId.isBlank()) {
                throw new IllegalArgumentException("A card preview product is required");
            }
        }

        /**
         * The product id comes from cardProductIdentity for the entry. The texture id is the
         * variant the caller supplies.
         */
        private static CardPreviewSelection interactive(
                LocalCosmeticCatalogue.Entry entry,
                String variantId,
                boolean interactive
        ) {
            return new CardPreviewSelection(
                    entry,
                    variantId,
                    cardProductIdentity(entry),
                    null,
                    interactive
            );
        }

        /**
         * The entry and both ids are taken from the active presentation, so they always describe
         * the same product.
         */
        private static CardPreviewSelection presentation(
                WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry> active,
                boolean interactive
        ) {
            return new CardPreviewSelection(
                    active.product().value(),
                    active.texture().id(),
                    active.product().id(),
                    active,
                    interactive
            );
        }
    }

    private record CosmeticTryOn(String key, LocalCosmeticCatalogue.Entry entry,
                                 String textureVariantId) {
        /**
         * The texture variant id may be blank but not null, unlike the key.
         */
        private CosmeticTryOn {
            if (key == null || key.isBlank()) throw new IllegalArgumentException("Try-on key must not be blank");
            Objects.requireNonNull(entry, "entry");
            Objects.requireNonNull(textureVariantId, "textureVariantId");
        }
    }

    private record FillerCosmetic(String name, String creator, MarketplaceListing listing,
            List<CardVariant> variants, CosmeticPreviewCamera camera, boolean emote) {
        private FillerCosmetic {
            // The variants are copied so later changes to the caller's list do not show here.
            variants = List.copyOf(variants);
            if (camera == null) throw new IllegalArgumentException("Filler camera is required");
        }
    }

    private record CatalogueHeaderControl(
        WardrobeCatalogueLayout.Element element,
        Action action,
        String label,
        boolean active,
        boolean pageMenu
    ) {
    }

    private record InventoryRefresh(
            SybevexWardrobeRuntime.Snapshot snapshot,
            List<LocalCosmeticCatalogue.Entry> marketplace,
            List<LocalCosmeticCatalogue.Entry> owned
    ) {
        private InventoryRefresh {
            // Both lists are copied so the refresh stays fixed even if the source lists change
            // afterwards.
            marketplace = List.copyOf(marketplace);
            owned = List.copyOf(owned);
        }
    }

    private enum CardEditorTab { CATALOGUE, COSMETICS, EMOTES, CREATOR }

    private enum CatalogueEditorElement {
        MARKETPLACE("Marketplace tab"),
        INVENTORY("Inventory tab"),
        BALANCE("Star balance"),
        PAGE_BUTTON("Count / Page button"),
        PAGE_MENU("Count / Page menu");

        private final String label;

        CatalogueEditorElement(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }
    }

    record CatalogueWindow(int startIndex, int itemCount, int page, int pageCount,
                           int rows, int scrollRow) {
    }

    /**
     * The resident owns its texture registry and closes it. Closing twice does nothing, and
     * prepare after close throws, so a closed resident never repopulates its cache.
     */
    private static final class CardResident implements AutoCloseable {
        private final CardPackageKey packageKey;
        private final ImportedCosmetic cosmetic;
        private final NativeCosmeticTextureRegistry textures;
        /**
         * This holds prepared previews for up to three preparation keys.
         */
        private final WardrobePreparedCache<CardPreparationKey, PreparedCardPreview> prepared =
                new WardrobePreparedCache<>(3);
        private boolean closed;

        private CardResident(
                CardPackageKey packageKey,
                ImportedCosmetic cosmetic,
                NativeCosmeticTextureRegistry textures
        ) {
            this.packageKey = Objects.requireNonNull(packageKey, "packageKey");
            this.cosmetic = Objects.requireNonNull(cosmetic, "cosmetic");
            this.textures = Objects.requireNonNull(textures, "textures");
        }

        CardPackageKey packageKey() {
            return packageKey;
        }

        ImportedCosmetic cosmetic() {
            return cosmetic;
        }

        NativeCosmeticTextureRegistry textures() {
            return textures;
        }

        PreparedCardPreview prepare(
                CardPreparationKey key,
                Supplier<PreparedCardPreview> supplier
        ) {
            if (closed) throw new IllegalStateException("Card resident is closed");
            return prepared.getOrCompute(key, supplier);
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            // The prepared previews are cleared before the textures they may refer to are closed.
            prepared.clear();
            textures.close();
        }
    }

    private record CardPackageKey(Path source, String fingerprint) {
        private CardPackageKey {
            // The path is made absolute and normalized so that different spellings of one file
            // give equal keys.
            source = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
            Objects.requireNonNull(fingerprint, "fingerprint");
        }
    }

    private record CardPoseKey(
            class_8685.class_7920 modelType,
            String animationState,
            long animationSample,
            long resourceRevision
    ) {
    }

    private record PublishedThumbnailKey(
            String identity,
            String thumbnailPath,
            long generation
    ) {
        private PublishedThumbnailKey(String identity, String thumbnailPath) {
            // The current thumbnail generation is captured here, so a key made after the
            // generation moves on never equals an older key for the same thumbnail.
            this(identity, thumbnailPath, SybevexWardrobeRuntime.thumbnailGeneration());
        }

        private PublishedThumbnailKey {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(thumbnailPath, "thumbnailPath");
        }
    }

    private record MarketplaceEmoteHover(int cardIndex, String cosmeticId) {
        private MarketplaceEmoteHover {
            // Card indexes start at 0, and a hover must name a cosmetic.
            if (cardIndex < 0) throw new IllegalArgumentException("Card index must be non-negative");
            Objects.requireNonNull(cosmeticId, "cosmeticId");
        }
    }

    private static EquippedEmoteHover equippedEmoteHover(int slotIndex, ImportedEmote emote) {
        return new EquippedEmoteHover(slotIndex,
                "equipped:" + slotIndex + ":" + emote.projectId() + "#" + emote.animationName());
    }

    // Returns the preview only while the selected slot still holds the selected emote.
    private EquippedEmoteHover selectedEquippedEmotePreview(
            LocalEmoteWheelStore.Snapshot snapshot
    ) {
        // Wheel slots run from 0 to 6, and a start time of zero or less means no preview has
        // started, so either case yields no preview.
        if (snapshot == null || selectedWheelEmote == null
                || selectedEmoteWheelSlot < 0 || selectedEmoteWheelSlot >= 7
                || selectedEmotePreviewStartedNanos <= 0L) return null;
        var current = snapshot.slot(selectedEmoteWheelSlot).assignment().orElse(null);
        if (current == null) return null;
        var selected = equippedEmoteHover(selectedEmoteWheelSlot, selectedWheelEmote.emote());
        var currentPreview = equippedEmoteHover(selectedEmoteWheelSlot, current.emote());
        // Both keys are built from the same slot, so they match only when the slot still holds the
        // same project and animation; reassigning the slot to another emote drops the preview
        // instead of showing the old one.
        return selected.equals(currentPreview) ? currentPreview : null;
    }

    static int liveEquippedEmotePreviewSlot(int selectedSlot, int hoveredSlot,
            boolean hoverActive) {
        // A hover takes over only while it is active and points at a real slot. For example (2, 4,
        // true) gives 4, while (2, -1, true) and (2, 4, false) both give 2.
        return hoverActive && hoveredSlot >= 0 ? hoveredSlot : selectedSlot;
    }

    private record EquippedEmoteHover(int slotIndex, String previewKey) {
        private EquippedEmoteHover {
            // Slot indexes start at 0, and every hover carries a preview key.
            if (slotIndex < 0) throw new IllegalArgumentException("Slot index must be non-negative");
            Objects.requireNonNull(previewKey, "previewKey");
        }
    }

    private record EmoteCardSample(String previewKey, ImportedEmote emote, long sampledAtNanos,
                                   PlayerRenderState renderState, EmoteActorPose actorPose,
                                   EmotePreviewScreen.ActorClipFraming framing) {
    }

    /**
     * Every revision is part of the key, so a change to the snapshot, ownership or resources
     * forces a fresh preparation rather than reusing a stale preview.
     */
    private record CardPreparationKey(
            CardPackageKey packageKey,
            String productVariantId,
            String textureVariantId,
            WardrobeCapePresentation.View capeView,
            class_8685.class_7920 modelType,
            String animationState,
            long animationSample,
            long snapshotRevision,
            long ownershipRevision,
            long resourceRevision
    ) {
    }

    private record PreparedCardPreview(
            PreviewGeometry geometry,
            NativeCosmeticRenderData renderData,
            NativeCosmeticTextureRegistry.CapeTexture capeTexture,
            WardrobeCapePresentation.View capeView
    ) {
    }

    private record CosmeticViewKey(
            long catalogueRevision,
            WardrobeTab tab,
            AccessoryScope accessoryScope,
            BodyPartFilter bodyPartFilter,
            CreationOrder creationOrder,
            PriceOrder priceOrder,
            boolean groupViewOpen,
            String selectedGroupId
    ) {
    }

    /**
     * Unlike the cosmetic key, this leaves out accessory scope and the selected group, so changing
     * either does not alter the emote view key.
     */
    private record EmoteViewKey(
            long catalogueRevision,
            WardrobeTab tab,
            BodyPartFilter bodyPartFilter,
            CreationOrder creationOrder,
            PriceOrder priceOrder,
            boolean groupViewOpen
    ) {
    }

    private record VariantViewKey(
            long catalogueRevision,
            long snapshotRevision,
            WardrobeTab tab,
            Path source
    ) {
    }

    private record CapeCycleKey(WardrobeTab tab, Path source) {
        private CapeCycleKey {
            // Normalizing makes equal files equal keys. A null source throws here.
            source = source.toAbsolutePath().normalize();
        }
    }

    private record CreatorAvatar(class_2960 textureId, int width, int height) {
    }

    record CreatorAvatarSource(String key, URI uri, int expectedSize, int maximumBytes) {
    }

    record CardPreviewFrame(
            double centerX,
            double centerY,
            double centerZ,
            float scale
    ) {
    }

    record CardOrbit(double yawDegrees, double pitchDegrees) {
    }

    record DollGaze(float yawDegrees, float pitchDegrees) {
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        /**
         * This is half-open: the right and bottom edges are outside. A rect at (10, 10) with size
         * 5 holds x from 10 up to but not including 15.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
        /**
         * The size is clamped at zero when the rects do not overlap. (0,0,10,10) and (5,5,10,10)
         * give (5,5,5,5), while (0,0,4,4) and (10,10,2,2) give (10,10,0,0).
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x()), top = Math.max(y, other.y());
            int right = Math.min(right(), other.right()), bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }
}
