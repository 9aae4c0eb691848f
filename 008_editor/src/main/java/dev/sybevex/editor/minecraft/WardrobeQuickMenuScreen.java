package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.CosmeticModelVariant;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.EditorSession;
import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.ImportedTextureVariant;
import dev.sybevex.editor.core.IncrementalNumber;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.LocalSavedOutfitStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.MorphAppearanceContract;
import dev.sybevex.editor.core.PreviewBounds;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.core.TextureVariantMetadata;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobeCatalogueLayout;
import dev.sybevex.editor.core.WardrobeGroupCatalogue;
import dev.sybevex.editor.core.WardrobePanelLayout;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeSceneText;
import dev.sybevex.editor.core.WardrobeToastLayout;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.EmfMixinPlugin;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiImageResolver;
import dev.sybevex.editor.minecraft.ui.FabricUiPreviewDelegate;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.ScrollSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.VirtualListSpec;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_1255;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_8030;
import net.minecraft.class_8685;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Almost all state here is per screen instance. pendingGiftTarget, the session error log and the
 * avatar HTTP client are static and are shared by every screen instance, so they outlive a single
 * screen.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private static final Identifier RETAINED_ROOT_ID = retainedId("root");
    private static final Identifier RETAINED_CATALOGUE_LIST_ID = retainedId("catalogue/list");
    private static final int MAXIMUM_CARD_VARIANTS = 512;
    private static final int CATALOGUE_COLUMNS = 4;
    private static final int OUTFIT_CATALOGUE_COLUMNS = 3;
    private static final int SKIN_PAGE_SIZE = 8;
    static final int MAXIMUM_CARD_PREVIEW_RESIDENTS = 32;
    static final int MAXIMUM_PUBLISHED_THUMBNAIL_RESIDENTS = 32;
    static final long MARKETPLACE_EMOTE_HOVER_DWELL_NANOS = 200_000_000L;
    static final long BODY_PART_HOVER_DWELL_NANOS = 500_000_000L;
    private static final int TURN_HINT_VISIBLE_MILLIS = 1_000;
    private static final int TURN_HINT_FADE_MILLIS = 250;
    /**
     * At 150 px/s, a frame clamped to the 100 ms cap below turns at most 15 pixels.
     */
    private static final double KEYBOARD_TURN_PIXELS_PER_SECOND = 150.0;
    private static final long MAXIMUM_KEYBOARD_TURN_FRAME_NANOS = 100_000_000L;
    /**
     * This is a squared distance, so comparing it against squared pointer movement needs no square
     * root. 16 corresponds to a 4 pixel radius.
     */
    private static final double BODY_PART_CLICK_DRAG_THRESHOLD_SQUARED = 16.0;
    static final long MARKETPLACE_EMOTE_SWITCH_COOLDOWN_NANOS = 350_000_000L;
    /**
     * Integer division gives 33_333_333 ns, which is about 30 refreshes per second. The leftover
     * third of a nanosecond is dropped.
     */
    private static final long HOVERED_EMOTE_SAMPLE_REFRESH_NANOS = 1_000_000_000L / 30L;
    private static final int MAXIMUM_PREPARED_FRAMES_PER_CARD = 3;
    private static final int MAXIMUM_SHARED_CARD_POSES = 6;
    private static final int MAXIMUM_VARIANT_VIEWS = 1_024;
    private static final int GROUP_SHOPS_PER_ROW = 3;
    private static final int SESSION_ERROR_ICON_SIZE = 22;
    private static final int SESSION_ERROR_PANEL_WIDTH = 320;
    private static final int SESSION_ERROR_PANEL_HEADER_HEIGHT = 30;
    private static final int SESSION_ERROR_ROW_GAP = 4;
    static final double HEADER_CATEGORY_TEXT_SCALE = 1.45;
    private static final double HEADER_BALANCE_TEXT_SCALE = 1.2;
    private static final double ENTRY_CATEGORY_TEXT_SCALE = 1.6;
    private static final float ENTRY_PLAYER_HEAD_HEIGHT = 0.34f;
    private static final float ENTRY_GAZE_YAW_PER_PIXEL = 0.18f;
    private static final float ENTRY_GAZE_PITCH_PER_PIXEL = 0.12f;
    /**
     * Each card runs 480 ms. If each of the four entry cards starts one 80 ms stagger after the
     * previous one, the last starts at 240 ms and finishes at 720 ms.
     */
    static final long ENTRY_CARD_DURATION_NANOS = 480_000_000L;
    static final long ENTRY_CARD_STAGGER_NANOS = 80_000_000L;
    static final long SCENE_TRANSITION_DURATION_NANOS = 700_000_000L;
    static final long CLOAK_TURN_DURATION_NANOS = 240_000_000L;
    static final float CLOAK_PREVIEW_YAW_DEGREES = 135.0f;
    private static final int EQUIPPED_VISIBLE_SLOT_LIMIT = 6;
    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeUi");
    private static final WardrobeSessionErrorLog SESSION_ERROR_LOG = WardrobeSessionErrorLog.session();
    private static final int HANDLE_SIZE = 9;
    private static final int STATUS_VISIBLE_MILLIS = 3_000;
    private static final double NUDGE = 0.005;
    private static final float CARD_PLAYER_HEIGHT_SCALE = 0.42f;
    private static final float CARD_PLAYER_WIDTH_SCALE = 0.4f;
    private static final double EMOTE_CARD_BODY_HEIGHT_FILL = 0.82;
    private static final float DOLL_CENTER_Y = 0.9f;
    private static final float DOLL_BODY_PITCH_DEGREES = -10.0f;
    private static final class_2960 WARDROBE_LOGO_SPRITE = SybevexResourceIds.id("wardrobe/logo");
    private static final class_2960 STAR_CURRENCY_SPRITE = SybevexResourceIds.id("wardrobe/currency_star");
    private static final List<class_2960> WARDROBE_ENTRY_CATEGORY_SPRITES = List.of(
            SybevexResourceIds.id("wardrobe/entry_accessories"),
            SybevexResourceIds.id("wardrobe/entry_body"),
            SybevexResourceIds.id("wardrobe/entry_emotes"),
            SybevexResourceIds.id("wardrobe/entry_outfits"));
    /**
     * Spans 0.75 wide, 1.8 tall and 0.5 deep, centred on x and z.
     */
    private static final PreviewBounds MANNEQUIN_BOUNDS = new PreviewBounds(-0.375, 0.0, -0.25, 0.375, 1.8, 0.25);
    /**
     * Spans 1.0 wide, 1.55 tall from 0.2 up, and 0.9 deep.
     */
    private static final PreviewBounds CAPE_THUMBNAIL_BOUNDS = new PreviewBounds(-0.5, 0.2, -0.45, 0.5, 1.75, 0.45);
    private static final String STAR_CURRENCY_ID = "sybevex:stars";
    private static final String[] CART_AMOUNT_SUFFIXES = {"K", "M", "B"};
    private static final long DEVELOPER_COIN_GRANT = 1_000L;
    private static final int EXCLUSIVE_BADGE_GOLD = -11442;
    private static final int EXCLUSIVE_BADGE_TEXT = -13950720;
    private static final int MAX_CREATOR_AVATARS = 128;
    /**
     * 65_536 bytes is 64 KiB per avatar. The group icon limit below is 1 MiB.
     */
    private static final int MAX_CREATOR_AVATAR_BYTES = 65_536;
    private static final int MAX_GROUP_ICON_BYTES = 1_048_576;
    /**
     * This value is the client's connect timeout. HttpClient does not apply it to waiting for a
     * response, which is bounded only by a timeout set on each request.
     */
    private static final Duration CREATOR_AVATAR_TIMEOUT = Duration.ofSeconds(5L);
    // Creator avatars are fetched without following redirects
    private static final HttpClient CREATOR_AVATAR_HTTP = HttpClient.newBuilder()
            .connectTimeout(CREATOR_AVATAR_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * The pattern has no anchors, so the 3 to 16 character limit holds only for whole-string
     * matching such as matches(). With find(), a longer name containing a valid run would pass.
     */
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final List<CosmeticPreviewCamera> WEBSITE_CAMERA_PRESETS = List.of(
            new CosmeticPreviewCamera(180.0, -5.0, 1.8, 1.7),
            new CosmeticPreviewCamera(180.0, -8.0, 1.35, 1.25),
            new CosmeticPreviewCamera(180.0, -8.0, 1.35, 0.55),
            new CosmeticPreviewCamera(180.0, -10.0, 1.0, 0.9));
    /**
     * Static fields initialise in textual order, so this list must stay declared before
     * FILLER_COSMETIC_NAMES; moving it below would make the name stream run on null during class
     * initialisation.
     */
    private static final List<FillerCosmetic> FILLER_COSMETICS = createFillerCosmetics();
    private static final List<String> FILLER_COSMETIC_NAMES = FILLER_COSMETICS.stream()
            .map(FillerCosmetic::name).toList();

    private enum WardrobeTab { MARKETPLACE, INVENTORY }

    private enum CreationOrder {
        NEWEST("Date: New"), OLDEST("Date: Old");
        private final String label;
        CreationOrder(String label) { this.label = label; }
        String label() { return label; }
        /**
         * Wraps by modulo, so NEWEST goes to OLDEST and OLDEST goes back to NEWEST. Adding a
         * constant extends the cycle with no other change.
         */
        CreationOrder next() { return values()[(ordinal() + 1) % values().length]; }
    }

    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        /**
         * The shorter constructors leave source and, here, value null, so readers of a Hotspot
         * must allow for both.
         */
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record NumberHotspot(PixelRect rect, String control, double value, String format, String suffix) {}

    private record OutfitNameEdit(String outfitId, String text) {
        /**
         * Records are immutable, so an edit returns a new instance that keeps the same outfit id.
         */
        OutfitNameEdit withText(String changed) {
            return new OutfitNameEdit(outfitId, changed);
        }
    }

    private record CardVariant(String id, String displayName, List<Integer> previewColors, Path source) {
        private CardVariant(String id, String displayName, List<Integer> previewColors) {
            this(id, displayName, previewColors, null);
        }

        private CardVariant {
            if (id == null || id.isBlank() || displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Card variants require identity and display text");
            }
            // List.copyOf throws on a null list or a null colour and returns an unmodifiable list.
            // Later changes to the caller's list therefore do not reach the variant.
            previewColors = List.copyOf(previewColors);
            // The count is checked after copying, so two or four colours fail here even when every
            // entry is non-null.
            if (previewColors.size() != 3) {
                throw new IllegalArgumentException("Card variants require three preview colors");
            }
        }
    }

    private record CosmeticTryOn(String key, LocalCosmeticCatalogue.Entry entry, String textureVariantId) {
        private CosmeticTryOn {
            // A blank key is rejected, but textureVariantId only has to be non-null, so an empty
            // variant id is accepted.
            if (key == null || key.isBlank()) throw new IllegalArgumentException("Try-on key must not be blank");
            Objects.requireNonNull(entry, "entry");
            Objects.requireNonNull(textureVariantId, "textureVariantId");
        }
    }

    private record FillerCosmetic(String name, String creator, MarketplaceListing listing, List<CardVariant> variants,
            CosmeticPreviewCamera camera, boolean emote) {
        private FillerCosmetic {
            // List.copyOf rejects a null variants list or a null variant. A missing camera is
            // reported explicitly.
            variants = List.copyOf(variants);
            if (camera == null) {
                throw new IllegalArgumentException("Filler camera is required");
            }
        }
    }

    private record CardPackageKey(Path source, String fingerprint) {
        private CardPackageKey {
            // The null check runs first so a null source fails with the "source" message.
            // Normalising lets two spellings of the same path produce equal keys.
            source = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
            Objects.requireNonNull(fingerprint, "fingerprint");
        }
    }

    /**
     * Every field takes part in record equality, so a pose cached under one resource revision is
     * not matched once the revision changes.
     */
    private record CardPoseKey(
        class_8685.class_7920 modelType,
        String animationState,
        long animationSample,
        long resourceRevision
    ) {}

    private record PublishedThumbnailKey(String identity, String thumbnailPath, long generation) {
        private PublishedThumbnailKey(String identity, String thumbnailPath) {
            // This constructor stamps the current thumbnail generation. After the generation
            // changes, newly built keys no longer equal keys stored earlier, including those in
            // failedPublishedThumbnails.
            this(identity, thumbnailPath, SybevexWardrobeRuntime.thumbnailGeneration());
        }

        private PublishedThumbnailKey {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(thumbnailPath, "thumbnailPath");
        }
    }

    private record MarketplaceEmoteHover(int cardIndex, String cosmeticId) {
        private MarketplaceEmoteHover {
            // A negative index is rejected, so the -1 "nothing selected" values used by the card
            // and slot fields can never turn into a hover key.
            if (cardIndex < 0) throw new IllegalArgumentException("Card index must be non-negative");
            Objects.requireNonNull(cosmeticId, "cosmeticId");
        }
    }

    private record EquippedEmoteHover(int slotIndex, String previewKey) {
        private EquippedEmoteHover {
            if (slotIndex < 0) throw new IllegalArgumentException("Slot index must be non-negative");
            Objects.requireNonNull(previewKey, "previewKey");
        }
    }

    /**
     * Cached views are matched only by these fields. Any new filter that changes the listed
     * entries has to be added here, or a stale list keeps being returned.
     */
    private record CosmeticViewKey(long catalogueRevision, WardrobeTab tab, AccessoryScope accessoryScope,
            BodyPartFilter bodyPartFilter, CreationOrder creationOrder, PriceOrder priceOrder,
            boolean groupViewOpen, String selectedGroupId) {}

    private record EmoteViewKey(long catalogueRevision, WardrobeTab tab, BodyPartFilter bodyPartFilter,
            CreationOrder creationOrder, PriceOrder priceOrder, boolean groupViewOpen) {}

    /**
     * A change to either the catalogue revision or the snapshot revision produces a different key,
     * so the cached variant list is not reused.
     */
    private record VariantViewKey(long catalogueRevision, long snapshotRevision, WardrobeTab tab, Path source) {}

    private record CapeCycleKey(WardrobeTab tab, Path source) {
        private CapeCycleKey {
            // A null source throws NullPointerException here. Normalising gives equal keys for
            // equivalent paths, just like CardPackageKey.
            source = source.toAbsolutePath().normalize();
        }
    }

    private record CreatorAvatar(class_2960 textureId, int width, int height) {}

    private final class_437 parent;
    private final boolean inGameOverlay;
    private final FabricUiHost retainedUi;
    private final LocalCosmeticCatalogue catalogue = new LocalCosmeticCatalogue();
    private final CosmeticPreviewPlanner previewPlanner = new CosmeticPreviewPlanner();
    private final List<Hotspot> hotspots = new ArrayList<>();
    private final List<Hotspot> cardCycleHotspots = new ArrayList<>();
    private final List<NumberHotspot> numberHotspots = new ArrayList<>();
    private final List<PlayerRenderState> boundCardPreviewStates = new ArrayList<>();
    /**
     * At most 32 card previews are resident at once.
     */
    private final WardrobePreviewLifecycle<Path, CardResident> cardPreviews =
            new WardrobePreviewLifecycle<>(MAXIMUM_CARD_PREVIEW_RESIDENTS);
    private final WardrobePreviewLifecycle<PublishedThumbnailKey, WardrobeEmoteThumbnailTexture> publishedThumbnails =
            new WardrobePreviewLifecycle<>(MAXIMUM_PUBLISHED_THUMBNAIL_RESIDENTS, true);
    private final WardrobeHoverPreviewGate<MarketplaceEmoteHover> marketplaceEmoteHover =
            new WardrobeHoverPreviewGate<>(MARKETPLACE_EMOTE_HOVER_DWELL_NANOS, MARKETPLACE_EMOTE_SWITCH_COOLDOWN_NANOS);
    private final WardrobeHoverPreviewGate<EquippedEmoteHover> equippedEmoteHover =
            new WardrobeHoverPreviewGate<>(MARKETPLACE_EMOTE_HOVER_DWELL_NANOS, MARKETPLACE_EMOTE_SWITCH_COOLDOWN_NANOS);
    /**
     * Poses are shared between cards, and at most six are prepared at a time.
     */
    private final WardrobePreparedCache<CardPoseKey, SybevexPlayerPose> cardPoses =
            new WardrobePreparedCache<>(MAXIMUM_SHARED_CARD_POSES);
    private final Map<Path, SybevexWardrobeRuntime.LoadIssue> cardReviewIssues = new LinkedHashMap<>();
    private final Map<String, MarketplaceListing> marketplaceListings = new LinkedHashMap<>();
    /**
     * A LinkedHashMap keeps avatars in insertion order, while the loading and failed sets are
     * unordered.
     */
    private final Map<String, CreatorAvatar> creatorAvatars = new LinkedHashMap<>();
    private final Set<String> loadingCreatorAvatars = new HashSet<>();
    private final Set<String> failedCreatorAvatars = new HashSet<>();
    private final Map<String, String> selectedVariants = new LinkedHashMap<>();
    private final Set<String> purchasedFillerVariants = new HashSet<>();
    private final Set<String> purchasedMarketplaceVariants = new HashSet<>();
    private final Map<String, CosmeticTryOn> cosmeticTryOns = new LinkedHashMap<>();
    private final Map<String, String> loadedOutfitSelections = new LinkedHashMap<>();
    private final Set<String> hoveredOutfitTryOnKeys = new LinkedHashSet<>();
    private final Set<String> outfitCardTryOnKeys = new LinkedHashSet<>();
    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private final WardrobeVariantSelection variantSelection = new WardrobeVariantSelection();
    private final WardrobeEquippedHover equippedHover = new WardrobeEquippedHover();
    /**
     * The stored CardPackageKey keeps the fingerprint that failed, not only the path.
     */
    private final Map<Path, CardPackageKey> failedCardPreviews = new LinkedHashMap<>();
    private final Set<PublishedThumbnailKey> failedPublishedThumbnails = new HashSet<>();
    private final Set<String> failedHoveredEmotePreviews = new HashSet<>();
    private final WardrobeDerivedViewCache<CosmeticViewKey, List<LocalCosmeticCatalogue.Entry>> cosmeticView =
            new WardrobeDerivedViewCache<>();
    private final WardrobeDerivedViewCache<EmoteViewKey, List<LocalEmoteWheelStore.Candidate>> emoteView =
            new WardrobeDerivedViewCache<>();
    private final WardrobePreparedCache<VariantViewKey, List<CardVariant>> variantViews =
            new WardrobePreparedCache<>(MAXIMUM_VARIANT_VIEWS);
    private final WardrobePreparedCache<VariantViewKey, List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>>> capePresentationViews =
            new WardrobePreparedCache<>(MAXIMUM_VARIANT_VIEWS);
    private final WardrobeCapeCycle<CapeCycleKey> capeCycles = new WardrobeCapeCycle<>(MAXIMUM_VARIANT_VIEWS);
    private List<LocalCosmeticCatalogue.Entry> marketplaceEntries = List.of();
    private List<LocalCosmeticCatalogue.Entry> inventoryEntries = List.of();
    private List<LocalEmoteWheelStore.Candidate> emoteEntries = List.of();
    private Map<Path, LocalCosmeticCatalogue.Entry> catalogueBySource = Map.of();
    private long catalogueRevision;
    /**
     * Captured when the screen is constructed, so later comparisons detect runtime changes made
     * while it is open.
     */
    private long observedThumbnailGeneration = SybevexWardrobeRuntime.thumbnailGeneration();
    private long observedWardrobeSnapshotRevision = SybevexWardrobeRuntime.revision();
    private long observedPreviewOwnershipRevision = ServerVerifiedCosmeticRuntime.revision();
    private long observedResourceRevision = WardrobeUiThemeRuntime.resourceRevision();
    private SybevexWardrobeRuntime.Snapshot groupCatalogueSnapshot;
    private List<WardrobeGroupCatalogue.Group<LocalCosmeticCatalogue.Entry>> cachedWardrobeGroups = List.of();
    private List<SybevexWardrobeRuntime.LoadIssue> importReviewIssues = List.of();
    private List<SybevexWardrobeRuntime.LoadIssue> renderReviewIssues = List.of();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiScale.Viewport viewport;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeDevState devState;
    private WardrobeTab tab;
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private AccessoryScope accessoryScope = AccessoryScope.ALL;
    private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
    private CreationOrder creationOrder = CreationOrder.NEWEST;
    private PriceOrder priceOrder = PriceOrder.ANY;
    private LocalCosmeticCatalogue.Entry selectedEntry;
    private LocalEmoteWheelStore.Candidate selectedEmote;
    private LocalEmoteWheelStore.Assignment selectedWheelEmote;
    private Path selectedEquippedSource;
    private String selectedTryOnKey;
    /**
     * -1 means no wheel slot is selected. EquippedEmoteHover refuses negative slots.
     */
    private int selectedEmoteWheelSlot = -1;
    private long selectedEmotePreviewStartedNanos;
    private int emoteAssignmentTargetSlot = -1;
    private long testCoinBalance;
    private final IncrementalNumber coinBalanceAnimation = new IncrementalNumber(0L);
    private boolean coinBalanceInitialized;
    /**
     * -1 means no card is selected.
     */
    private int selectedCard = -1;
    private LocalSavedOutfitStore.Outfit loadedOutfit;
    private LocalSavedOutfitStore.Outfit hoveredOutfitPreview;
    private String selectedLoadedOutfitAccessory;
    private OutfitNameEdit outfitNameEdit;
    private int cataloguePage;
    /**
     * Being static, this value is shared by all instances and survives after the screen closes.
     */
    private static String pendingGiftTarget;
    private String giftTarget;
    private boolean giftNavigationConfigured;
    private boolean giftLocationPending;
    private final WardrobeGiftHighlight giftHighlight = new WardrobeGiftHighlight();
    private int equippedScrollIndex;
    private int equippedScrollMaximum;
    private int catalogueRowStride;
    private double catalogueScrollOffset;
    private double catalogueScrollTarget;
    private double catalogueScrollMaximum;
    private long catalogueScrollFrameNanos;
    private long catalogueScrollInputNanos;
    private boolean catalogueSnapPending;
    private boolean pageSizeMenu;
    private boolean coinMenuOpen;
    private boolean groupViewOpen;
    private String selectedGroupId;
    private boolean inventoryScanStarted;
    private boolean inventoryScanning;
    private boolean coreOperationBusy;
    private long inventoryScanGeneration;
    /**
     * Starts at -1 so the first observed revision of zero or more always counts as a change.
     */
    private long observedServerInventoryRevision = -1L;
    private long observedRenderIssueRevision = -1L;
    private int reviewIssueCursor;
    private boolean emoteScanStarted;
    private boolean emoteScanning;
    private long emoteScanGeneration;
    private boolean creatorAvatarsDisposed;
    private boolean editingLayout;
    private boolean fillerCosmetics;
    private boolean observedDeveloperMode;
    private CardEditorTab cardEditorTab = CardEditorTab.COSMETICS;
    private CatalogueEditorElement catalogueEditorElement = CatalogueEditorElement.MARKETPLACE;
    private String expandedVariantCard = "";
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
    private PixelRect hotspotClipRect;
    private PixelRect catalogueScrollTrackRect;
    private PixelRect catalogueScrollThumbRect;
    private PixelRect coinBalanceRect;
    private PixelRect coinMenuRect;
    private PixelRect purchasePromptRect;
    private PixelRect promoCodePromptRect;
    private PixelRect skinSourcePromptRect;
    private WardrobeSettingsPopup settingsPopup;
    private long coinHoverStartedNanos;
    private NumberEdit numberEdit;
    private TextEdit textEdit;
    private double activeBackgroundOpacity = 1.0;
    private boolean rotatingActor;
    private long keyboardTurnFrameNanos;
    /**
     * -1 marks that no cloak turn is running. A started turn lasts CLOAK_TURN_DURATION_NANOS, 240
     * ms.
     */
    private long cloakTurnStartedNanos = -1L;
    private float cloakTurnFromYawDegrees;
    private long turnHintStartedNanos;
    private BodyPartFilter hoveredBodyPart;
    private Hotspot soundHoveredHotspot;
    private long bodyPartHoverStartedNanos;
    private BodyPartFilter pressedBodyPart;
    private double bodyPartPressX;
    private double bodyPartPressY;
    private boolean bodyPartPressDragged;

    /** Whether the catalogue scrollbar thumb is currently following the mouse. */
    private boolean draggingCatalogueScrollbar;
    private double catalogueScrollGrabOffset;
    private VanillaPlayerPoseSampler cardPoseSampler;
    private EmoteCardSample hoveredEmoteSample;
    private VanillaPlayerPoseSampler dollPoseSampler;
    private class_2960 capePreviewBodyTextureId;
    private PlayerRenderState boundDollState;
    private WardrobePreviewBatchState activePreviewBatch;
    private float dollYawDegrees = 24.0F;
    private float animationTicks;
    private boolean promoCodeOpen;
    private boolean promoCodeClaimed;
    private String promoCodeInput = "";
    private SybevexWardrobeRuntime.PromoPreview promoCodePreview;
    private SybevexSkinRuntime.State skinState = SybevexSkinRuntime.state();
    private SkinSourceStep skinSourceStep = SkinSourceStep.NONE;
    private String skinSourceInput = "";
    private SkinImportDraft skinImportDraft;
    private SkinImportPreview skinImportPreview;
    private String skinDraftSource = "";
    private long skinDraftGeneration;
    private boolean skinDraftLoading;
    private boolean skinImportResourcePacks;
    private UUID skinDraftAccount;
    private String skinImportModel = "wide";
    private Path pendingSkinFile;
    private boolean skinOperationBusy;
    private boolean skinRefreshStarted;
    private final WardrobePreviousSkin previousSkin;
    private final WardrobeUndoHistory<AccessoryEditState> accessoryHistory = new WardrobeUndoHistory<>();
    private AccessoryEditState pendingAccessoryEdit;
    private boolean accessoryHistoryBusy;
    /**
     * While above zero, undo, redo and accessory actions are refused.
     */
    private int pendingTryOnLoads;
    private String status = "";
    private boolean statusError;
    private String displayedStatus = "";
    private boolean displayedStatusError;
    private long statusStartedNanos;
    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel =
            new WardrobeSessionErrorLog.PanelState();
    private List<WardrobeSessionErrorLog.Entry> sessionErrorEntries = List.of();
    /**
     * -1 marks that no snapshot has been compared yet, so the first refresh normally takes one.
     */
    private long observedSessionErrorRevision = -1L;
    private double sessionErrorScrollOffset;
    private double sessionErrorScrollTarget;
    private PixelRect sessionErrorIconRect;
    private PixelRect sessionErrorPanelRect;
    private PixelRect sessionErrorScrollRect;
    private int sessionErrorContentHeight;
    private boolean openingSoundPlayed;
    private boolean closingSoundPlayed;
    private boolean closingRequested;
    private CompletableFuture<Void> closingSync;
    private WardrobeScenePhase scenePhase;
    private TransitionOrigin transitionOrigin = TransitionOrigin.ENTRY;
    private WardrobeSection transitionFromSection = WardrobeSection.ACCESSORIES;
    private WardrobeSection pendingSection = WardrobeSection.ACCESSORIES;
    private long sceneOpenedNanos;
    private long sceneTransitionStartedNanos;
    private double sceneTransitionProgress;
    private boolean transitionSectionApplied;
    private boolean renderingEntryScene;
    private boolean previewCapeVisible = true;
    private boolean previewCapeElytra;
    private boolean previewCapeViewChanged;
    private boolean capeSelectionPending;
    /**
     * Per-cape cycle position and prepared presentations, each holding up to 64 entries.
     */
    private final WardrobeCapeCycle<String> minecraftCapeCycles = new WardrobeCapeCycle<>(64);
    private final WardrobePreparedCache<MinecraftCapeService.Cape, List<WardrobeCapePresentation.Entry<MinecraftCapeService.Cape>>> minecraftCapeViews = new WardrobePreparedCache<>(64);

    private WardrobeQuickMenuScreen(class_437 parent, boolean inGameOverlay) {
        super(class_2561.method_43470("Sybevex Wardrobe"));
        this.section = WardrobeQuickMenuScreen.WardrobeSection.ACCESSORIES;
        this.accessoryScope = WardrobeQuickMenuScreen.AccessoryScope.ALL;
        this.bodyPartFilter = WardrobeQuickMenuScreen.BodyPartFilter.ALL;
        this.selectedElement = "catalogue";
        this.dragMode = WardrobeQuickMenuScreen.DragMode.NONE;
        this.dollYawDegrees = 24.0F;
        this.promoCodeInput = "";
        this.skinState = SybevexSkinRuntime.state();
        this.skinSourceStep = WardrobeQuickMenuScreen.SkinSourceStep.NONE;
        this.skinSourceInput = "";
        this.skinDraftSource = "";
        this.skinImportModel = "wide";
        this.status = "";
        this.displayedStatus = "";
        this.sessionErrorEntries = List.of();
        this.observedSessionErrorRevision = -1L;
        this.transitionOrigin = WardrobeQuickMenuScreen.TransitionOrigin.ENTRY;
        this.transitionFromSection = WardrobeQuickMenuScreen.WardrobeSection.ACCESSORIES;
        this.pendingSection = WardrobeQuickMenuScreen.WardrobeSection.ACCESSORIES;
        this.previewCapeVisible = true;
        this.parent = parent;
        this.inGameOverlay = inGameOverlay;
        class_310 client = class_310.method_1551();
        // Takes the skin from the local player when one exists. Otherwise it waits synchronously on
        // the client's own skin lookup, so construction can block until that lookup completes.
        class_8685 entrySkin = client.field_1724 != null
            ? client.field_1724.method_52814()
            : NativePlayerSkinRenderCache.createLookup(client.method_53462(), true).get();
        // The entry skin is captured before any wardrobe state is applied, so it reflects what was
        // worn on entry.
        this.previousSkin = SybevexSkinRuntime.captureWardrobeSkin(entrySkin);
        this.retainedUi = FabricUiHost.create(class_310.method_1551(), FabricUiImageResolver.NONE, FabricUiPreviewDelegate.NO_OP);
        this.tab = WardrobeQuickMenuScreen.WardrobeTab.INVENTORY;
        // The overlay skips the entry scene and starts in the workspace with the doll selected. The
        // temporary-world scene starts at ENTRY with the catalogue selected, which overrides the
        // earlier default.
        this.scenePhase = inGameOverlay ? WardrobeQuickMenuScreen.WardrobeScenePhase.WORKSPACE : WardrobeQuickMenuScreen.WardrobeScenePhase.ENTRY;
        this.sceneOpenedNanos = System.nanoTime();
        this.renderingEntryScene = !inGameOverlay;
        this.selectedElement = inGameOverlay ? "player_doll" : "catalogue";
        this.layout = WardrobeUiLayoutRuntime.layout();
        this.observedDeveloperMode = SybevexDevMode.enabled();
        // The coin balance is reset before the dev state is applied. In developer mode it starts
        // from the developer balance, not a remote one.
        this.resetCoinBalance(activeCoinBalance(this.observedDeveloperMode, 0L));
        this.applyDevState(WardrobeDevStateRuntime.state());
        this.giftTarget = pendingGiftTarget;
        pendingGiftTarget = null;
        this.syncPreviewCapeVisibility();
        // Only the temporary-world scene enters emote preview. The overlay leaves it untouched.
        if (!inGameOverlay) {
            WardrobeActorEmotePreviewRuntime.enterWardrobe();
        }
    }
    /**
     * Clears the gift target in both places: the pending hand-off and the screen currently open, if
     * it is a wardrobe.
     */
    public static void clearGiftTarget() { pendingGiftTarget = null; if (class_310.method_1551().field_1755 instanceof WardrobeQuickMenuScreen wardrobe) { wardrobe.giftTarget = null; wardrobe.giftLocationPending = false; } }

    /**
     * A null id throws here, before any screen is opened.
     */
    public static void openGift(class_310 minecraft, class_437 parent, String cosmeticId) { pendingGiftTarget = Objects.requireNonNull(cosmeticId); open(minecraft, parent); }

    // Jumps the wardrobe to the tab, section and filter that show the gifted cosmetic once scans are done.
    private void configureGiftNavigation() {
        // Runs at most once per screen, and only after both scans have finished. It is called every
        // tick, so a gift that is not owned yet is simply retried on the next tick.
        if (this.giftTarget == null || this.giftNavigationConfigured || this.inventoryScanning || this.emoteScanning) return;
        SybevexWardrobeRuntime.Snapshot snapshot = SybevexWardrobeRuntime.snapshot();
        SybevexWardrobeRuntime.Item item = snapshot.items().stream().filter(value -> value.owned() && this.giftTarget.equals(value.cosmeticId())).findFirst().orElse(null);
        boolean emote = snapshot.emotes().stream().anyMatch(value -> value.owned() && this.giftTarget.equals(value.cosmeticId()));
        if (item == null && !emote) return;
        this.tab = WardrobeQuickMenuScreen.WardrobeTab.INVENTORY;
        this.fillerCosmetics = false;
        // Emote takes priority over item. When emote is true, item may be null, but the conditional
        // never evaluates the item branch. When emote is false, item is non-null because of the
        // early return above.
        this.applySection(emote ? WardrobeQuickMenuScreen.WardrobeSection.EMOTES : "morph".equals(item.accessoryType()) || "body".equals(item.assetKind()) ? WardrobeQuickMenuScreen.WardrobeSection.BODY : WardrobeQuickMenuScreen.WardrobeSection.ACCESSORIES, false);
        // Capes go to CAPES. Other items go to the scope whose body group matches, and fall back to
        // ALL when none does.
        if (item != null && this.section == WardrobeQuickMenuScreen.WardrobeSection.ACCESSORIES) this.accessoryScope = "cape".equals(item.assetKind()) ? WardrobeQuickMenuScreen.AccessoryScope.CAPES : Arrays.stream(WardrobeQuickMenuScreen.AccessoryScope.values()).filter(scope -> scope.bodyGroup != null && scope.bodyGroup.equals(item.bodyGroup())).findFirst().orElse(WardrobeQuickMenuScreen.AccessoryScope.ALL);
        // Morph packages keep the current body-part filter. Plain body parts with no matching token
        // fall back to HEAD.
        if (item != null && this.section == WardrobeQuickMenuScreen.WardrobeSection.BODY && item.morphPackageId() == null) this.bodyPartFilter = Arrays.stream(WardrobeQuickMenuScreen.BodyPartFilter.values()).filter(filter -> filter.token != null && filter.token.equals(item.bodyGroup())).findFirst().orElse(WardrobeQuickMenuScreen.BodyPartFilter.HEAD);
        // The derived views are cleared so that the new tab, section and filters rebuild them. The
        // scene jumps straight to the workspace so the gifted card is reachable.
        this.cosmeticView.clear(); this.emoteView.clear(); this.scenePhase = WardrobeQuickMenuScreen.WardrobeScenePhase.WORKSPACE; this.renderingEntryScene = false; this.giftNavigationConfigured = true; this.giftLocationPending = true;
    }

    /**
     * An emote card matches on its item id. A cosmetic card matches on its own id or on any owned
     * variant.
     */
    private boolean giftCard(LocalCosmeticCatalogue.Entry entry, LocalEmoteWheelStore.Candidate emote) { if (this.giftTarget == null) return false; if (emote != null) return SybevexWardrobeRuntime.emoteItem(emote).map(item -> this.giftTarget.equals(item.cosmeticId())).orElse(false); return entry != null && (SybevexWardrobeRuntime.cosmeticId(entry).filter(this.giftTarget::equals).isPresent() || SybevexWardrobeRuntime.ownedVariants(entry).stream().anyMatch(item -> this.giftTarget.equals(item.cosmeticId()))); }

    private void renderGiftGlow(class_332 graphics, WardrobeQuickMenuScreen.PixelRect card, boolean hovered) {
        double pulse = this.giftHighlight.opacity(System.nanoTime(), hovered);
        if (pulse <= 0.0) return;
        // Draws five concentric rectangles from spread 4 inward. At pulse 1.0 the alphas are 29, 43,
        // 57 and 71, and the innermost one is 255. Each alpha is shifted into the top byte of the
        // fixed colour.
        for (int spread = 4; spread >= 0; spread--) graphics.method_49601(card.x() - spread, card.y() - spread, card.width() + spread * 2, card.height() + spread * 2, ((int)(pulse * (spread == 0 ? 255 : 85 - spread * 14))) << 24 | 0xc294fa);
    }

    static void openEmotes(class_310 minecraft, int targetSlot) {
        // open may start a temporary world instead of installing this screen, so the current screen
        // is checked before configuring it.
        open(minecraft, null);
        if (minecraft.field_1755 instanceof WardrobeQuickMenuScreen wardrobe) {
            wardrobe.applySection(WardrobeQuickMenuScreen.WardrobeSection.EMOTES, true);
            // Slots outside 0 to 6 are ignored, and the section still switches to emotes.
            if (targetSlot >= 0 && targetSlot < 7) {
                wardrobe.selectEmoteWheelSlot(targetSlot);
            }
        }
    }

    public static void open(class_310 minecraft, class_437 parent) {
        // With no world loaded, the temporary world is opened and no screen is built here. Inside an
        // active temporary world, preview mode is entered and the screen is built as a non-overlay.
        // Any other world gets the overlay.
        if (minecraft.field_1687 == null) {
            WardrobeTemporaryWorld.open(minecraft);
        } else {
            boolean temporaryWorld = WardrobeTemporaryWorld.isActive();
            if (temporaryWorld) {
                WardrobeTemporaryWorld.enterPreviewMode(minecraft);
            }

            minecraft.method_1507(new WardrobeQuickMenuScreen(parent, !temporaryWorld));
        }
    }

    @Override
    public void method_49589() {
        super.method_49589();
        this.retainedUi.open();
    }

    protected void method_25426() {
        // Init can run more than once per screen, for example after a resize. The preview caches are
        // reopened each time, but the opening sound plays only once.
        this.cardPreviews.reopen();
        this.publishedThumbnails.reopen();
        if (!this.openingSoundPlayed) {
            WardrobeSounds.open(this.field_22787);
            this.openingSoundPlayed = true;
        }

        this.refreshViewport();
        if (SybevexDevMode.enabled()) {
            LocalEquippedCosmeticRuntime.ensureLoaded();
        }

        // Both scans share one remote refresh future. The started flags keep a repeated init from
        // rescanning.
        if (!this.inventoryScanStarted || !this.emoteScanStarted) {
            CompletableFuture<SybevexWardrobeRuntime.Snapshot> remote = SybevexWardrobeRuntime.refresh();
            if (!this.inventoryScanStarted) {
                this.refreshInventory(remote);
            }

            if (!this.emoteScanStarted) {
                this.refreshEmotes(remote);
            }
        }
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        // Records whether a layout drag was in progress before drag state is dropped, so the layout
        // can still be saved after the resize.
        boolean interruptedLayoutEdit = this.editingLayout && this.dragMode != WardrobeQuickMenuScreen.DragMode.NONE;
        this.dragMode = WardrobeQuickMenuScreen.DragMode.NONE;
        this.rotatingActor = false;
        this.draggingCatalogueScrollbar = false;
        this.dragStartRect = null;
        // Every cached pixel rect is in the old screen coordinates. They are cleared so that no hit
        // test uses stale bounds before the next render.
        this.opacitySliderRect = null;
        this.defaultYawSliderRect = null;
        this.defaultPitchSliderRect = null;
        this.layoutWindowRect = null;
        this.purchasePromptRect = null;
        this.promoCodePromptRect = null;
        this.catalogueScrollTrackRect = null;
        this.catalogueScrollThumbRect = null;
        this.sybevexLogoRect = null;
        this.sessionErrorIconRect = null;
        this.sessionErrorPanelRect = null;
        this.sessionErrorScrollRect = null;
        // Ends any slider drag inside the popup, which would otherwise keep tracking the mouse in
        // the old coordinates.
        if (this.settingsPopup != null) {
            this.settingsPopup.mouseReleased();
        }

        // Cleared before super so that refreshViewport recomputes from the new size.
        this.viewport = null;
        super.method_25410(minecraft, width, height);
        this.refreshViewport();
        if (interruptedLayoutEdit) {
            this.persistLayout("Layout percentages kept after viewport resize");
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        this.retainedUi.tick();
        this.configureGiftNavigation();
        if (this.skinState != SybevexSkinRuntime.state()) {
            this.skinState = SybevexSkinRuntime.state();
        }
        WardrobeTemporaryWorld.setPreviewActorCrouching(this.field_22787, this.previewCrouching());
        this.finishDismissedSettingsPopup();
        this.finishAccessoryEdit();
        // While closing, only the sync wait runs. Layout, balance, scans and animation ticks are
        // frozen.
        if (this.closingRequested) {
            this.continueClosingWhenSynchronized();
        } else {
            // The stored layout is reloaded only while nothing is being dragged, so an in-progress
            // drag is not overwritten.
            if (this.dragMode == WardrobeQuickMenuScreen.DragMode.NONE) {
                this.layout = WardrobeUiLayoutRuntime.layout();
            }

            boolean developerMode = SybevexDevMode.enabled();
            if (!developerMode) {
                long remoteBalance = activeCoinBalance(false, SybevexWardrobeRuntime.snapshot().balanceStars());
                if (remoteBalance != this.testCoinBalance) {
                    // The first accepted balance is silent. Only later changes play the currency sound.
                    boolean notify = this.coinBalanceInitialized;
                    this.acceptCoinBalance(remoteBalance);
                    if (notify) {
                        WardrobeSounds.currencyChange(this.field_22787);
                    }
                }
            }

            long serverRevision = ServerVerifiedCosmeticRuntime.revision();
            // The revision is observed only when no scan is running. A change that arrives mid-scan
            // triggers a rescan after the scan finishes.
            if (!this.inventoryScanning && serverRevision != this.observedServerInventoryRevision) {
                this.observedServerInventoryRevision = serverRevision;
                this.refreshInventory();
            }

            long renderRevision = LocalEquippedCosmeticRuntime.renderIssueRevision();
            if (renderRevision != this.observedRenderIssueRevision) {
                this.observedRenderIssueRevision = renderRevision;
                this.renderReviewIssues = LocalEquippedCosmeticRuntime.renderIssues();
                recordReviewIssues(this.renderReviewIssues);
                // A new issue set restarts the review cursor at the first issue.
                this.reviewIssueCursor = 0;
                if (!this.renderReviewIssues.isEmpty()) {
                    this.status = reviewIssueStatus(0, this.combinedReviewIssues());
                    this.statusError = true;
                }
            }

            // Toggling developer mode cancels layout editing and dragging and resets the balance. It
            // also clears the scan flags and rescans from a fresh refresh. Leaving developer mode
            // suspends developer cosmetics first.
            if (developerMode != this.observedDeveloperMode) {
                this.observedDeveloperMode = developerMode;
                this.editingLayout = false;
                this.dragMode = WardrobeQuickMenuScreen.DragMode.NONE;
                this.rotatingActor = false;
                this.inventoryScanStarted = false;
                this.emoteScanStarted = false;
                if (!developerMode) {
                    LocalEquippedCosmeticRuntime.suspendDeveloperCosmetics();
                }

                this.resetCoinBalance(activeCoinBalance(developerMode, 0L));
                CompletableFuture<SybevexWardrobeRuntime.Snapshot> remote = SybevexWardrobeRuntime.refresh();
                this.refreshInventory(remote);
                this.refreshEmotes(remote);
            }

            this.applyDevState(WardrobeDevStateRuntime.state());
            this.animationTicks++;
        }
    }

    private void applyDevState(WardrobeDevState next) {
        WardrobeActorSkinRuntime.applyDevState(next);
        // Fillers take effect only in developer mode, whatever the dev state says.
        boolean effectiveFillers = SybevexDevMode.enabled() && next.fillersEnabled();
        if (!next.equals(this.devState) || this.fillerCosmetics != effectiveFillers) {
            boolean fillerChanged = this.fillerCosmetics != effectiveFillers;
            // On the first call devState is null, so the catalogue scroll is not reset.
            boolean catalogueChanged = this.devState != null
                && (this.devState.cosmeticCount() != next.cosmeticCount() || this.devState.cosmeticsPerPage() != next.cosmeticsPerPage());
            this.devState = next;
            WardrobeTemporaryWorld.applyDevActorState(class_310.method_1551(), next);
            WardrobeActorCosmeticPreviewRuntime.applyDevState(next);
            WardrobeActorEmotePreviewRuntime.applyDevState(next);
            this.fillerCosmetics = effectiveFillers;
            if (catalogueChanged) {
                this.resetCatalogueScroll();
            }

            // Switching between filler and real data drops the expanded card, the selection and the
            // emote target slot. Those refer to the other data set.
            if (fillerChanged) {
                this.expandedVariantCard = "";
                this.clearObjectSelection();
                this.emoteAssignmentTargetSlot = -1;
                this.status = this.fillerCosmetics ? "Dev Room filler data enabled" : "Showing real wardrobe data";
                this.statusError = false;
            }
        }
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.theme = WardrobeUiThemeRuntime.current();
        // Only the overlay draws a background here: the frame from the live world, then a
        // full-screen scrim.
        if (this.inGameOverlay) {
            graphics.method_51452();
            this.method_57734(class_310.method_1551().method_60646().method_60637(true));
            graphics.method_25294(0, 0, this.field_22789, this.field_22790, this.theme.inGameScrim());
        }
    }

    private enum WardrobeScenePhase {
        ENTRY,
        TRANSITION,
        WORKSPACE
    }

    private enum TransitionOrigin {
        ENTRY,
        WORKSPACE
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
         * ALL and CAPES return before bodyGroup is read, so their null body group is never
         * dereferenced. A null candidate body group never matches a body-part scope.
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
     * acceptsText covers URL and USERNAME, and needsModel adds FILE_MODEL to those.
     */
    private enum SkinSourceStep {
        NONE,
        CHOOSE,
        FILE_MODEL,
        URL,
        USERNAME;

        boolean acceptsText() {
            return this == URL || this == USERNAME;
        }

        boolean needsModel() {
            return this == FILE_MODEL || acceptsText();
        }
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

    private record AccessoryEditState(
        WardrobeAccessoryState equipment,
        Map<String, CosmeticTryOn> tryOns,
        Map<Integer, String> fillers,
        List<WardrobePurchaseBasket.Item> basket,
        Map<String, String> outfitSelections
    ) {}

    private record EmoteCardSample(
            String previewKey,
            ImportedEmote emote,
            long sampledAtNanos,
            PlayerRenderState renderState,
            EmoteActorPose actorPose,
            EmotePreviewScreen.ActorClipFraming framing) {
    }

    /** Gaze direction in degrees. */
    record DollGaze(
            float yawDegrees,
            float pitchDegrees
    ) {
    }

    @Override
    public void method_25394(
            final class_332 graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        this.synchronizeCardPreviewGenerations();
        this.cardPreviews.beginFrame();
        this.publishedThumbnails.beginFrame();
        // Every beginFrame above is paired with an endFrame in this finally, so an exception or
        // the early return on close still ends the frame for both preview lifecycles.
        try {
            // While closing, only a scrim and the saving message are drawn. Doll state, card
            // previews and hotspots are still released, so nothing stays clickable behind the
            // message.
            if (this.closingRequested) {
                this.theme = WardrobeUiThemeRuntime.current();
                this.releaseDollState();
                this.releaseCardPreviewStates();
                this.hotspots.clear();
                this.cardCycleHotspots.clear();
                graphics.method_25294(0, 0, this.field_22789, this.field_22790, this.theme.inGameScrim());
                graphics.method_25300(
                        this.field_22793,
                        WardrobeTemporaryWorld.savingMessage().getString(),
                        this.field_22789 / 2,
                        // 9 is the font line height
                        this.field_22790 / 2 - 9 / 2,
                        this.theme.text()
                );
                super.method_25394(graphics, mouseX, mouseY, partialTick);
                return;
            }
            this.refreshViewport();
            // One timestamp is shared by keyboard rotation, the scene and the cloak turn so they
            // agree within a frame.
            final long sceneNowNanos = System.nanoTime();
            this.updateKeyboardRotation(sceneNowNanos);
            // Math.floor rather than an int cast keeps negative UI coordinates rounding down, so
            // -0.5 becomes -1 rather than 0.
            final int uiMouseX = (int) Math.floor(this.uiXCoordinate(mouseX));
            final int uiMouseY = (int) Math.floor(this.uiYCoordinate(mouseY));
            this.updateWardrobeScene(sceneNowNanos, uiMouseX, uiMouseY);
            this.updateCloakPreviewTurn(sceneNowNanos);
            this.advanceCatalogueScroll();
            this.theme = WardrobeUiThemeRuntime.current();
            this.releaseDollState();
            this.releaseCardPreviewStates();
            this.hotspots.clear();
            this.cardCycleHotspots.clear();
            // Hit rects are rebuilt by this frame's element rendering. Clearing them first keeps a
            // rect from an element that is no longer drawn from catching input.
            this.hotspotClipRect = null;
            this.catalogueScrollTrackRect = null;
            this.catalogueScrollThumbRect = null;
            this.numberHotspots.clear();
            this.opacitySliderRect = null;
            this.defaultYawSliderRect = null;
            this.defaultPitchSliderRect = null;
            this.layoutWindowRect = null;
            final float uiScale = this.uiRenderScale();
            this.retainedUi.render(
                    this.retainedRoot(uiScale),
                    this.retainedViewport(uiScale),
                    WardrobeUiThemeRuntime.retainedCurrent(),
                    graphics,
                    this.field_22793
            );
            // The scroll offset is kept in unscaled UI units and multiplied by the render scale to
            // match the retained tree's pixel space.
            this.retainedUi.scrollTo(RETAINED_CATALOGUE_LIST_ID, this.catalogueScrollOffset * uiScale, false);
            // The push here is balanced by the pop in the finally below. Widgets drawn by super
            // are therefore outside the wardrobe offset and scale.
            graphics.method_51448().method_22903();
            NativeGui.translate(graphics, this.viewport().guiOffsetX(), this.viewport().guiOffsetY());
            NativeGui.scale(graphics, uiScale);
            try {
                for (final String id : this.visibleElementsByZ()) {
                    this.renderElement(graphics, id, uiMouseX, uiMouseY, partialTick);
                }
                if (this.renderingEntryScene) {
                    this.renderWardrobeEntryScene(graphics, uiMouseX, uiMouseY, sceneNowNanos);
                }
                if (!this.renderingEntryScene && !this.promoCodeOpen) {
                    this.renderGlobalCartBuyButton(graphics, uiMouseX, uiMouseY);
                }
                if (this.editingLayout) {
                    this.renderSelectionOutline(graphics);
                }
                if (!this.renderingEntryScene && !this.promoCodeOpen) {
                    this.renderStatus(graphics);
                }
                this.renderCoinOverlay(graphics, this.pixels("catalogue"), uiMouseX, uiMouseY);
                if (this.purchaseBasket.prompt() != null) {
                    this.renderPurchasePrompt(graphics, uiMouseX, uiMouseY, partialTick);
                }
                if (this.settingsPopup != null) {
                    this.settingsPopup.render(graphics, this.field_22793, this.theme, this.uiWidth(), this.uiHeight(), uiMouseX, uiMouseY);
                }
                if (this.skinSourceStep != SkinSourceStep.NONE) {
                    this.renderSkinSourcePopup(graphics, uiMouseX, uiMouseY);
                }
                this.renderSessionErrorLog(graphics, uiMouseX, uiMouseY);
            } finally {
                graphics.method_51448().method_22909();
            }
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            // Drawn after super so the fade covers the widgets too.
            this.renderWardrobeSceneFade(graphics);
        } finally {
            this.publishedThumbnails.endFrame();
            this.cardPreviews.endFrame();
        }
    }

    /**
     * Size is the UI size in GUI pixels: a 400x240 UI at scale 1.5 gives 600x360 at the viewport
     * offset.
     */
    private UiRect retainedViewport(final float uiScale) {
        return new UiRect(
                this.viewport().guiOffsetX(),
                this.viewport().guiOffsetY(),
                this.uiWidth() * (double) uiScale,
                this.uiHeight() * (double) uiScale
        );
    }

    private UiNode retainedRoot(final float uiScale) {
        final List<UiNode> layers = new ArrayList<>();
        for (final String elementId : this.visibleElementsByZ()) {
            final WardrobeUiLayoutStore.Rect rect = this.effectiveLayoutRect(elementId);
            layers.add(retainedElementLayer(
                    elementId,
                    rect,
                    this.retainedElementStyle(elementId, rect.opacity()),
                    this.retainedElementContents(elementId, uiScale)
            ));
        }
        // The skin source layer is added last so it sits above every element layer.
        if (this.skinSourceStep != SkinSourceStep.NONE) {
            layers.add(this.retainedSkinSourceLayer());
        }
        return UiComponents.overlay(
                RETAINED_ROOT_ID,
                LayoutSpec.fill(LayoutDirection.OVERLAY),
                UiStyle.none(),
                layers.toArray(UiNode[]::new)
        );
    }

    private UiNode[] retainedElementContents(final String elementId, final float uiScale) {
        return switch (elementId) {
            case "catalogue" -> new UiNode[]{this.retainedCatalogueList(uiScale)};
            // Equipped cosmetics and the emote wheel get a row of card slots.
            case "equipped_cosmetics" -> new UiNode[]{
                    retainedCardSlots("equipped", Math.min(EQUIPPED_VISIBLE_SLOT_LIMIT, LocalEquippedCosmeticRuntime.equippedCapacity()))
            };
            case "emote_wheel" -> new UiNode[]{
                    retainedCardSlots("emote-wheel", 7)
            };
            case "header" -> new UiNode[]{UiComponents.panel(
                    retainedId("header/toolbar-slot"),
                    LayoutSpec.builder(LayoutDirection.ROW)
                            .percentSize(0.36, 1.0)
                            .alignment(LayoutAlignment.CENTER, LayoutAlignment.STRETCH)
                            .build(),
                    UiStyle.none(),
                    new UiNode[0]
            )};
            default -> new UiNode[0];
        };
    }

    private UiNode retainedCatalogueList(final float uiScale) {
        // Skins in the marketplace tab always list zero items. Filler cosmetics replace the real
        // count only when dev state exists.
        final int itemCount = this.section == WardrobeSection.BODY && this.bodyPartFilter == BodyPartFilter.SKINS
                ? this.tab == WardrobeTab.MARKETPLACE
                ? 0
                : skinCatalogueItemCount(this.skinState, this.previousSkin.visible())
                : this.fillerCosmetics && this.devState != null
                ? this.devState.cosmeticCount()
                : this.visibleCosmeticEntries().size() + this.visibleEmoteEntries().size();
        // Card height is the row stride minus the gap, falling back to 88 when the stride does not
        // exceed the gap, such as while it is still 0. The result is scaled and floored at 24.
        // Stride 100, gap 12, scale 1.5 gives 88 * 1.5 = 132.
        final int gap = this.layout.cardLayout().gapPixels();
        final double itemHeight = Math.max(
                24.0,
                (this.catalogueRowStride > gap ? this.catalogueRowStride - gap : 88) * (double) uiScale
        );
        return UiComponents.virtualList(
                RETAINED_CATALOGUE_LIST_ID,
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .percentSize(1.0, 1.0)
                        .padding(new Insets(0.0, 1.0, 0.0, 1.0))
                        .build(),
                UiStyle.none(),
                ScrollSpec.vertical(),
                new VirtualListSpec(
                        itemCount,
                        this.section == WardrobeSection.OUTFITS ? 3 : 4,
                        itemHeight,
                        gap * (double) uiScale,
                        gap * (double) uiScale,
                        this::retainedCatalogueCard
                )
        );
    }

    private UiNode retainedSkinSourceLayer() {
        // The switch covers every step, and NONE yields no slots.
        final List<String> controls = switch (this.skinSourceStep) {
            case NONE -> List.of();
            case CHOOSE -> List.of("file", "url", "username", "close");
            case FILE_MODEL -> List.of("file-name", "preview", "model", "resource-packs", "save", "close");
            case URL, USERNAME -> List.of("input", "load", "preview", "model", "resource-packs", "save", "close");
        };
        // The resource-packs slot exists only when EmfMixinPlugin reports itself installed.
        final UiNode[] slots = controls.stream()
                .filter(name -> !name.equals("resource-packs") || EmfMixinPlugin.isInstalled())
                .map(name -> UiComponents.panel(
                        retainedId("skins/source-popup/" + name),
                        LayoutSpec.builder(LayoutDirection.COLUMN)
                                .preferredSize(-1.0, 22.0)
                                .build(),
                        UiStyle.none(),
                        new UiNode[0]
                ))
                .toArray(UiNode[]::new);
        return UiComponents.panel(
                retainedId("skins/source-popup"),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .percentSize(0.4, 0.4)
                        .alignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER)
                        .gap(4.0)
                        .build(),
                UiStyle.none(),
                slots
        );
    }

    private UiNode retainedCatalogueCard(final int index) {
        return UiComponents.overlay(
                retainedId("catalogue/card-" + index),
                LayoutSpec.fill(LayoutDirection.OVERLAY),
                UiStyle.none(),
                new UiNode[]{
                        UiComponents.panel(
                                retainedId("catalogue/card-" + index + "/preview-slot"),
                                LayoutSpec.builder(LayoutDirection.COLUMN)
                                        .percentSize(1.0, 0.72)
                                        .alignment(LayoutAlignment.STRETCH, LayoutAlignment.START)
                                        .build(),
                                UiStyle.none(),
                                new UiNode[0]
                        ),
                        UiComponents.panel(
                                retainedId("catalogue/card-" + index + "/details-slot"),
                                LayoutSpec.builder(LayoutDirection.COLUMN)
                                        .percentSize(1.0, 0.28)
                                        .alignment(LayoutAlignment.STRETCH, LayoutAlignment.END)
                                        .build(),
                                UiStyle.none(),
                                new UiNode[0]
                        )
                }
        );
    }

    private static UiNode retainedCardSlots(final String path, final int count) {
        // A negative count yields an empty row instead of failing on array creation.
        final UiNode[] slots = new UiNode[Math.max(0, count)];
        for (int index = 0; index < slots.length; index++) {
            slots[index] = UiComponents.panel(
                    retainedId(path + "/card-slot-" + index),
                    LayoutSpec.builder(LayoutDirection.COLUMN)
                            .preferredSize(0.0, -1.0)
                            .grow(1.0)
                            .build(),
                    UiStyle.none(),
                    new UiNode[0]
            );
        }
        return UiComponents.panel(
                retainedId(path + "/card-slots"),
                LayoutSpec.builder(LayoutDirection.ROW)
                        .percentSize(1.0, 1.0)
                        .gap(2.0)
                        .build(),
                UiStyle.none(),
                slots
        );
    }

    private UiStyle retainedElementStyle(final String elementId, final double opacity) {
        // && binds tighter than ||, so the profile gets a surface only while editing the layout or
        // with a detail selected. The other three always do.
        final boolean surface = "catalogue".equals(elementId)
                || "equipped_cosmetics".equals(elementId)
                || "emote_wheel".equals(elementId)
                || "profile".equals(elementId) && (this.editingLayout || this.hasDetailSelection());
        if (!surface) {
            return UiStyle.none();
        }
        final String color = "color.surface";
        return new UiStyle(color, "color.text", "typography.body", "metric.radius.small", null, true, opacity)
                .withShape(color, "color.outline", "metric.stroke.hairline");
    }

    /**
     * Places a styled surface panel at the rect's fractional position and size, using spacer panels
     * for the top and left offsets.
     */
    static UiNode retainedElementLayer(
            final String elementId,
            final WardrobeUiLayoutStore.Rect rect,
            final UiStyle style,
            final UiNode... children
    ) {
        // The rect fields are fractions of the parent. A top spacer of height y and a left spacer
        // of width x push the surface into place. A rect of x 0.1, y 0.2, w 0.5, h 0.3 starts 10%
        // in and 20% down, spanning half the width and 30% of the height.
        Objects.requireNonNull(elementId, "elementId");
        Objects.requireNonNull(rect, "rect");
        final UiNode surface = UiComponents.panel(
                retainedSurfaceId(elementId),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .percentSize(rect.width(), 1.0)
                        .build(),
                Objects.requireNonNull(style, "style"),
                Objects.requireNonNull(children, "children")
        );
        final UiNode row = UiComponents.panel(
                retainedId("layer/" + elementId + "/row"),
                LayoutSpec.builder(LayoutDirection.ROW)
                        .percentSize(1.0, rect.height())
                        .build(),
                UiStyle.none(),
                new UiNode[]{
                        UiComponents.panel(
                                retainedId("layer/" + elementId + "/left-space"),
                                LayoutSpec.builder(LayoutDirection.COLUMN)
                                        .percentSize(rect.x(), 1.0)
                                        .build(),
                                UiStyle.none(),
                                new UiNode[0]
                        ),
                        surface
                }
        );
        return UiComponents.panel(
                retainedId("layer/" + elementId),
                LayoutSpec.fill(LayoutDirection.COLUMN),
                UiStyle.none(),
                new UiNode[]{
                        UiComponents.panel(
                                retainedId("layer/" + elementId + "/top-space"),
                                LayoutSpec.builder(LayoutDirection.COLUMN)
                                        .percentSize(1.0, rect.y())
                                        .build(),
                                UiStyle.none(),
                                new UiNode[0]
                        ),
                        row
                }
        );
    }

    /**
     * Shared by layer building and any lookup of a surface, so both produce the same id.
     */
    static Identifier retainedSurfaceId(final String elementId) {
        return retainedId("surface/" + Objects.requireNonNull(elementId, "elementId"));
    }

    private static Identifier retainedId(final String path) {
        return Identifier.of("sybevex", "wardrobe/" + path);
    }

    private void updateWardrobeScene(final long nowNanos, final int mouseX, final int mouseY) {
        // The in-game overlay skips the entry presentation and opens straight into the finished
        // workspace.
        if (this.inGameOverlay) {
            this.scenePhase = WardrobeScenePhase.WORKSPACE;
            this.renderingEntryScene = false;
            this.sceneTransitionProgress = 1.0;
            return;
        }
        final boolean motion = wardrobeMotionEnabled(this.field_22787.field_1690.method_42453().method_41753());
        // Captured before the phase can switch to WORKSPACE below, so the frame that completes a
        // transition still pushes the final camera state.
        final boolean presentationActive = this.scenePhase != WardrobeScenePhase.WORKSPACE;
        double cameraProgress = this.scenePhase == WardrobeScenePhase.ENTRY ? 0.0 : 1.0;
        // The entry spring runs over 480 ms and a transition over 700 ms. Without motion both jump
        // to 1.0.
        final double entryProgress = motion
                ? snappySpring(sceneTransitionProgress(this.sceneOpenedNanos, nowNanos, 480_000_000L))
                : 1.0;
        if (this.scenePhase == WardrobeScenePhase.TRANSITION) {
            this.sceneTransitionProgress = motion
                    ? sceneTransitionProgress(this.sceneTransitionStartedNanos, nowNanos, SCENE_TRANSITION_DURATION_NANOS)
                    : 1.0;
            // The pending section is applied once, when the transition reaches its midpoint.
            if (!this.transitionSectionApplied && this.sceneTransitionProgress >= 0.5) {
                this.applySection(this.pendingSection, true);
                this.transitionSectionApplied = true;
            }
            // Only a transition out of the entry scene animates the camera. One started in the
            // workspace keeps the camera at 1.0.
            if (this.transitionOrigin == TransitionOrigin.ENTRY) {
                cameraProgress = smoothTransition(this.sceneTransitionProgress);
            }
            if (this.sceneTransitionProgress >= 1.0) {
                // Covers progress jumping from below 0.5 straight to 1.0, for example with motion
                // disabled, so the section is never skipped.
                if (!this.transitionSectionApplied) {
                    this.applySection(this.pendingSection, true);
                }
                this.transitionSectionApplied = true;
                this.scenePhase = WardrobeScenePhase.WORKSPACE;
                cameraProgress = 1.0;
            }
        } else {
            this.sceneTransitionProgress = this.scenePhase == WardrobeScenePhase.WORKSPACE ? 1.0 : 0.0;
        }
        // && binds tighter than ||. The entry scene stays drawn through the first half of an
        // entry-origin transition, up to the same point where the section switches.
        this.renderingEntryScene = this.scenePhase == WardrobeScenePhase.ENTRY
                || this.scenePhase == WardrobeScenePhase.TRANSITION
                && this.transitionOrigin == TransitionOrigin.ENTRY
                && this.sceneTransitionProgress < 0.5;
        if (presentationActive) {
            // The doll follows the cursor only in the ENTRY phase and only when the title-screen
            // display allows tracking at this mouse position.
            final DollGaze gaze = wardrobeEntryCursorGaze(
                    wardrobeEntryPlayerLane(this.uiWidth(), this.uiHeight()),
                    mouseX,
                    mouseY,
                    this.scenePhase == WardrobeScenePhase.ENTRY && TitleScreenPlayerDisplay.shouldTrackMouse(
                            this.field_22787.method_1569(),
                            this.uiWidth(),
                            this.uiHeight(),
                            mouseX,
                            mouseY
                    )
            );
            WardrobeTemporaryWorld.updatePreviewPresentation(
                    this.field_22787,
                    cameraProgress,
                    entryProgress,
                    gaze.yawDegrees(),
                    gaze.pitchDegrees(),
                    this.workspaceSceneCameraFocus()
            );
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
            double rawProgress = wardrobeMotionEnabled(field_22787.field_1690.method_42453().method_41753().doubleValue())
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
                    int textWidth = scaledPixels(field_22793.method_27525(label), ENTRY_CATEGORY_TEXT_SCALE);
                    int textHeight = scaledPixels(9, ENTRY_CATEGORY_TEXT_SCALE);
                    int iconSize = wardrobeEntryCategoryIconSize(displayed);
                    int contentGap = Math.max(6, Math.min(10, displayed.height() / 24));
                    int contentHeight = iconSize + contentGap + textHeight;
                    int contentTop = displayed.y() + centeredContentOffset(displayed.height(), contentHeight);
                    NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED, WARDROBE_ENTRY_CATEGORY_SPRITES.get(cardIndex),
                            displayed.x() + centeredContentOffset(displayed.width(), iconSize),
                            contentTop, iconSize, iconSize, backgroundColor(0xFFFFFFFF, opacity));
                    scaledText(graphics, label,
                            displayed.x() + centeredContentOffset(displayed.width(), textWidth),
                            contentTop + iconSize + contentGap, backgroundColor(theme.text(), opacity), ENTRY_CATEGORY_TEXT_SCALE, true);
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
        long delay = Math.max(0, index) * ENTRY_CARD_STAGGER_NANOS;
        return sceneTransitionProgress(openedNanos + delay, nowNanos, ENTRY_CARD_DURATION_NANOS);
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
        float headY = playerLane.y() + playerLane.height() * ENTRY_PLAYER_HEAD_HEIGHT;
        // Yaw is positive when the cursor is left of the head, clamped to ±45°. A cursor 100 units
        // left turns the head 18°.
        float yaw = trackMouse ? Math.max(-45.0f, Math.min(45.0f, (headX - mouseX) * ENTRY_GAZE_YAW_PER_PIXEL)) : 0.0f;
        // Pitch is clamped unevenly, -25° up to 30° down. The head sits 34% down the lane.
        float pitch = trackMouse ? Math.max(-25.0f, Math.min(30.0f, (mouseY - headY) * ENTRY_GAZE_PITCH_PER_PIXEL)) : 0.0f;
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
        int balanceWidth = Math.max(66, Math.min(126, scaledPixels(field_22793.method_27525(headerText(balanceLabel)), HEADER_BALANCE_TEXT_SCALE) + 28));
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
        String fitted = fit(label, Math.max(1, (int) Math.floor((box.width() - 12) / HEADER_CATEGORY_TEXT_SCALE)));
        class_2561 headerLabel = headerText(fitted);
        int textWidth = scaledPixels(field_22793.method_27525(headerLabel), HEADER_CATEGORY_TEXT_SCALE);
        int textHeight = scaledPixels(9, HEADER_CATEGORY_TEXT_SCALE);
        int color = hovered && !active ? theme.accent() : theme.text();
        scaledText(graphics, headerLabel, box.x() + centeredContentOffset(box.width(), textWidth),
                box.y() + centeredContentOffset(box.height(), textHeight), color, HEADER_CATEGORY_TEXT_SCALE, true);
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

    /**
     * The hovered body part must stay the same for half a second (500,000,000 ns) before its
     * highlight appears.
     */
    private static final long BODY_PART_HIGHLIGHT_DELAY_NANOS = 500_000_000L;

    private enum PreviewBatchKind {
        SKIN_IMPORT,
        CATALOGUE,
        EQUIPPED,
        EMOTES
    }
    private static final double DOLL_TILT_DEGREES = -10.0;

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
                    new Vector3f(0F, DOLL_CENTER_Y, 0F),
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
        float byHeight = Math.max(1, canvas.height() - 2) * CARD_PLAYER_HEIGHT_SCALE;
        float byWidth = Math.max(1, canvas.width() - 2) * CARD_PLAYER_WIDTH_SCALE;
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
        int top = Math.round(canvas.y() + canvas.height() / 2F - playerScale * DOLL_CENTER_Y);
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

    record CardPreviewFrame(double centerX, double centerY, double centerZ, float scale) {}
    record CardOrbit(double yawDegrees, double pitchDegrees) {}

    private static String outfitAccessoryCategory(SybevexWardrobeRuntime.Item item) {
        if ("cape".equals(item.assetKind())) return "Cape";
        String bodyGroup = item.bodyGroup();
        if (bodyGroup == null || bodyGroup.isBlank()) return "Accessory";
        // Capitalises only the first letter, so "torso" becomes "Torso".
        return bodyGroup.substring(0, 1).toUpperCase(Locale.ROOT) + bodyGroup.substring(1);
    }

    private static String outfitVariantLabel(
            LocalCosmeticCatalogue.Entry entry,
            String variantId
    ) {
        // Falls back to "Default" when no texture variant has the given id.
        return entry.metadata().textureVariants().stream()
                .filter(variant -> variant.id().equals(variantId))
                .map(TextureVariantMetadata::displayName)
                .findFirst()
                .orElse("Default");
    }

    /**
     * Only owned items count. Returns null when none matches.
     */
    private SybevexWardrobeRuntime.Item wardrobeItem(String cosmeticId) {
        return SybevexWardrobeRuntime.snapshot().items().stream()
                .filter(item -> item.cosmeticId().equals(cosmeticId) && item.owned())
                .findFirst()
                .orElse(null);
    }

    /**
     * Minecraft capes appear only on the owned inventory tab, outside filler mode, in the
     * accessories section with the capes scope.
     */
    static boolean showsMinecraftCapes(boolean owned, boolean filler, WardrobeSection section, AccessoryScope scope) {
        return owned && !filler && section == WardrobeSection.ACCESSORIES && scope == AccessoryScope.CAPES;
    }

    private List<MinecraftCapeService.Cape> visibleMinecraftCapes() {
        // Returning early avoids triggering a cape load when the cards are not shown.
        if (!showsMinecraftCapes(tab == WardrobeTab.INVENTORY, fillerCosmetics, section, accessoryScope)) {
            return List.of();
        }
        MinecraftCapeRuntime.ensureLoaded();
        return MinecraftCapeRuntime.capes();
    }

    private void renderMinecraftCapeCard(class_332 graphics, PixelRect card, MinecraftCapeService.Cape cape, int mouseX,
            int mouseY) {
        int detailsHeight = cardDetailsHeight(null);
        // Insets the canvas 3 pixels on each side and keeps it at least 10 pixels tall. Example: a
        // 100x120 card with 30 pixels of details gives a 94x84 canvas.
        PixelRect canvas = new PixelRect(card.x() + 3, card.y() + 3, card.width() - 6,
                Math.max(10, card.height() - detailsHeight - 6));
        boolean hovered = card.contains(mouseX, mouseY);
        List<WardrobeCapePresentation.Entry<MinecraftCapeService.Cape>> sequence = minecraftCapeViews.getOrCompute(cape,
                () -> minecraftCapePresentations(cape));
        WardrobeCapePresentation.Entry<MinecraftCapeService.Cape> presentation = sequence.get(minecraftCapeCycles.index(cape.id(),
                sequence.size(), System.nanoTime(), false));
        extractMinecraftCapePreview(graphics, canvas, presentation, hovered, mouseX, mouseY);
        // An equipped Sybevex cape takes precedence over the active Minecraft cape
        boolean equipped = cape.active() && !hasEquippedSybevexCape();
        renderCardDetails(graphics, card, canvas, cape.name(), "Minecraft", null, null);
        // Index -1 marks a card with no list position; the cape id travels in the value field
        // instead.
        addHotspot(new Hotspot(card, Action.SELECT_MINECRAFT_CAPE, -1, null, cape.id()));
        cardCycleHotspots.add(new Hotspot(card, Action.TOGGLE_MINECRAFT_CAPE_VIEW, -1, null, cape.id()));
        boolean frameHovered = equippedHover.frameHover("minecraft-cape:" + cape.id(), equipped, hovered);
        // The hover highlight is suppressed while the cape runtime is busy, because selection does
        // nothing then.
        renderCardFrame(graphics, card, equipped, true,
                frameHovered && !MinecraftCapeRuntime.busy()
                && cardActionHovered(Action.SELECT_MINECRAFT_CAPE, mouseX, mouseY));
    }

    static List<WardrobeCapePresentation.Entry<MinecraftCapeService.Cape>> minecraftCapePresentations(MinecraftCapeService.Cape cape) {
        return WardrobeCapePresentation.sequence(List.of(new WardrobeCapePresentation.Product(cape.id(), cape.name(),
                cape, List.of(new WardrobeCapePresentation.Texture("default", "Default")))));
    }

    private void extractMinecraftCapePreview(class_332 graphics, PixelRect canvas,
            WardrobeCapePresentation.Entry<MinecraftCapeService.Cape> presentation, boolean hovered, int mouseX,
            int mouseY) {
        // A canvas under 3 pixels in either direction draws nothing.
        if (canvas.width() >= 3 && canvas.height() >= 3) {
            class_2960 texture = MinecraftCapeRuntime.texture(presentation.product().value());
            if (texture == null) {
                // Texture still loading: show a placeholder
                graphics.method_25300(field_22793, "...", canvas.x() + canvas.width() / 2,
                        canvas.y() + Math.max(3, canvas.height() / 2 - 4), theme.muted());
                return;
            }
            try {
                if (cardPoseSampler == null) {
                    cardPoseSampler = new VanillaPlayerPoseSampler(field_22787);
                }
                // Falls back to a fixed model type when there is no local player.
                class_8685.class_7920 modelType = field_22787.field_1724 == null ? class_8685.class_7920.field_41123
                        : field_22787.field_1724.method_52814().comp_1629();
                PlayerRenderState state = cardPoseSampler.samplePlayerSkinRenderState(VanillaPlayerPreviewState.IDLE,
                        hovered ? animationTicks : 0.0F, modelType);
                if (hovered) {
                    WardrobeCapePreviewState.apply(state, presentation.view());
                    prepareCardPreviewState(state, true);
                } else {
                    prepareCapeThumbnailState(state, modelType, presentation.view());
                }
                NativeCosmeticTextureRegistry.CapeTexture capeTexture = new NativeCosmeticTextureRegistry.CapeTexture(texture,
                        true);
                NativeCosmeticPreviewRegistry.bindCape(state, capeTexture);
                boundCardPreviewStates.add(state);
                PlayerCapeTextureRuntime.applyTo(state, capeTexture);
                if (!hovered) {
                    extractCapeThumbnailPart(graphics, state, canvas,
                            presentation.view() == WardrobeCapePresentation.View.CAPE ? 156.0 : -156.0);
                    return;
                }
                CosmeticPreviewCamera camera = cardMannequinCamera(CosmeticPreviewCamera.DEFAULT, true, true);
                CardOrbit orbit = cardOrbit(camera, canvas.x(), canvas.y(), canvas.width(), canvas.height(), mouseX,
                        mouseY, true, layout.cardLayout());
                Quaternionf cameraRotation = new Quaternionf().rotateX((float) Math.toRadians(orbit.pitchDegrees()))
                        .rotateY((float) Math.toRadians(orbit.yawDegrees()));
                // Rotates half a turn about Z before applying the orbit so the model renders
                // upright.
                Quaternionf entityRotation = new Quaternionf().rotateZ(3.1415927F).mul(cameraRotation);
                CardPreviewFrame frame = cardPreviewFrame(MANNEQUIN_BOUNDS, true, canvas.width(), canvas.height(),
                        camera.zoom() * layout.cardLayout().previewZoom(), camera.targetYBlocks());
                extractUiEntity(graphics, state, frame.scale(), cardPreviewTranslation(frame, entityRotation),
                        entityRotation, cameraRotation, canvas, 1);
            } catch (RuntimeException failure) {
                setError("Minecraft cape preview failed safely", failure);
            }
        }
    }

    private static boolean hasEquippedSybevexCape() {
        SybevexWardrobeRuntime.Snapshot snapshot = SybevexWardrobeRuntime.snapshot();
        return snapshot.items().stream()
                .anyMatch(item -> "cape".equals(item.assetKind())
                && snapshot.equippedCosmeticIds().contains(item.cosmeticId()));
    }

    private void selectMinecraftCape(String id) {
        // The pending flag blocks a second selection while the unequip chain is still running.
        if (!capeSelectionPending && !MinecraftCapeRuntime.busy()) {
            MinecraftCapeService.Cape cape = MinecraftCapeRuntime.capes().stream()
                    .filter(candidate -> candidate.id().equals(id)).findFirst().orElse(null);
            if (cape == null) {
                return;
            }
            // Selecting the already-active cape unequips it
            if (cape.active() && !hasEquippedSybevexCape()) {
                MinecraftCapeRuntime.select(null);
                WardrobeSounds.destroy(field_22787);
                clearObjectSelection();
                status = "Minecraft cape unequipped. Saved when you leave the wardrobe.";
                statusError = false;
                return;
            }
            class_320 owner = field_22787.method_1548();
            capeSelectionPending = true;
            clearObjectSelection();
            status = "Selecting Minecraft cape...";
            statusError = false;
            // Unequip every equipped Sybevex cape first, aborting if the account changes meanwhile
            CompletableFuture<Void> change = CompletableFuture.completedFuture(null);
            SybevexWardrobeRuntime.Snapshot snapshot = SybevexWardrobeRuntime.snapshot();
            for (SybevexWardrobeRuntime.Item item : snapshot.items()) {
                if ("cape".equals(item.assetKind()) && snapshot.equippedCosmeticIds().contains(item.cosmeticId())) {
                    // thenCompose runs the unequips one after another, and the account is checked
                    // again before each one. The first failure skips the remaining steps.
                    change = change.thenCompose(ignored -> {
                        if (field_22787.method_1548() != owner) {
                            return CompletableFuture.failedFuture(new IllegalStateException("Minecraft account changed"));
                        }
                        return SybevexWardrobeRuntime.unequip(item.cosmeticId()).thenApply(next -> null);
                    });
                }
            }
            // Completion is handled on the client thread
            change.whenCompleteAsync((ignored, failure) -> {
                // Cleared before the account check, so a changed account cannot leave selection
                // locked.
                capeSelectionPending = false;
                if (field_22787.method_1548() != owner) {
                    return;
                }
                statusError = failure != null;
                status = failure == null ? "Minecraft cape selected. Saved when you leave the wardrobe."
                        : "Could not remove the Sybevex cape. Select the Minecraft cape again to retry.";
                if (failure == null) {
                    // The cape is selected even if the wardrobe has closed meanwhile. Only the
                    // sound and preview updates need this screen to still be open.
                    MinecraftCapeRuntime.select(id);
                    if (field_22787.field_1755 != this) {
                        return;
                    }
                    WardrobeSounds.equip(field_22787);
                    previewCapeVisible = true;
                    syncPreviewCapeVisibility();
                    faceCloakPreview();
                }
            }, ((class_1255) (Object) field_22787)::execute);
        }
    }

    record CatalogueWindow(int startIndex, int itemCount, int page, int pageCount, int rows, int scrollRow) {}

    /**
     * Draws the locker grid for the current tab and section: header, filters, optional group-shop
     * rows, cards and navigation. Page and scroll fields are updated as a side effect.
     */
    private void renderCatalogue(
            final class_332 graphics,
            final PixelRect rect,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        panel(graphics, rect, theme.surface(), theme.border(), theme.panelSprite());
        final WardrobeSceneText sceneText = tab == WardrobeTab.MARKETPLACE
                ? layout.marketplaceText() : layout.inventoryText();
        if (sceneText.titleVisible()) {
            final String title = section == WardrobeSection.EMOTES ? "EMOTE LOCKER" : "LOCKER";
            graphics.method_51433(field_22793, title, rect.x() + 10, rect.y() + 8, theme.text(), false);
        }
        if (sceneText.subTextVisible()) {
            graphics.method_51433(
                    field_22793,
                    fit(sceneText.subText(), rect.width() - 20),
                    rect.x() + 10,
                    rect.y() + 20,
                    theme.muted(),
                    false);
        }
        final WardrobeCardLayout cardLayout = layout.cardLayout();
        final LocalEmoteWheelRuntime wheelRuntime = LocalEmoteWheelRuntime.instance();
        // Loaded before taking the snapshot. With no snapshot, every local emote gets slot -1.
        wheelRuntime.ensureLoaded();
        final LocalEmoteWheelStore.Snapshot wheelSnapshot = wheelRuntime.snapshot().orElse(null);
        final WardrobeCatalogueLayout headerLayout = layout.catalogueLayout();
        final int headerBottom = Math.max(
                catalogueElementBox(rect, headerLayout.marketplaceTab()).bottom(),
                catalogueElementBox(rect, headerLayout.inventoryTab()).bottom());
        if (groupViewOpen) {
            // No emote card is hovered while the group view covers the grid.
            marketplaceEmoteHover.update(null, System.nanoTime());
            renderGroupCatalogue(
                    graphics,
                    rect,
                    headerBottom,
                    mouseX,
                    mouseY,
                    partialTick);
            return;
        }
        final List<PixelRect> accessoryButtons = section == WardrobeSection.ACCESSORIES
                ? accessoryScopeButtonRects(rect, headerBottom) : List.of();
        // Filter or sort buttons sit below the accessory scope buttons when those are shown, and
        // below the header otherwise.
        final int filterAnchor = accessoryButtons.isEmpty() ? headerBottom : accessoryButtons.getLast().bottom();
        final List<PixelRect> filterButtons = section == WardrobeSection.BODY
                ? bodyPartFilter == BodyPartFilter.SKINS
                    ? skinBodyPartButtonRects(rect, filterAnchor)
                    : catalogueFilterButtonRects(rect, filterAnchor, tab == WardrobeTab.MARKETPLACE)
                : catalogueSortButtonRects(rect, filterAnchor, tab == WardrobeTab.MARKETPLACE);
        // filterButtons.getLast() throws on an empty list, so each of the three button-rect
        // helpers must return at least one rect for every section and tab.
        final int contentTop = catalogueContentTop(
                rect.y(),
                headerBottom,
                accessoryButtons.isEmpty() ? headerBottom : accessoryButtons.getLast().bottom(),
                filterButtons.getLast().bottom());
        // The skin view returns early, but it still draws the filter and header controls after its
        // content.
        if (section == WardrobeSection.BODY && bodyPartFilter == BodyPartFilter.SKINS) {
            renderSkinCatalogue(graphics, rect, contentTop, mouseX, mouseY, partialTick);
            renderCatalogueFilterControls(graphics, filterButtons, mouseX, mouseY);
            renderCatalogueHeaderControls(graphics, rect, mouseX, mouseY);
            return;
        }
        final int gap = cardLayout.gapPixels();
        // Four columns share the width after three gaps, with at least 96 px to split and at least
        // 22 px per card. For example, width 427 and gap 4 give (400 - 12) / 4 = 97.
        final int cardWidth = Math.max(22, (Math.max(96, rect.width() - 27) - gap * 3) / 4);
        // 27 px are kept below the viewport, where the Refresh and Review buttons sit (bottom - 20
        // to bottom - 3). The viewport is never shorter than 36 px.
        final int availableHeight = Math.max(36, rect.bottom() - contentTop - 27);
        final int cardHeight = catalogueCardHeight(availableHeight, gap);
        final List<LocalCosmeticCatalogue.Entry> cosmeticEntries = visibleCosmeticEntries();
        final List<LocalEmoteWheelStore.Candidate> visibleEmotes = visibleEmoteEntries();
        final List<MinecraftCapeService.Cape> minecraftCapes = visibleMinecraftCapes();
        // Locate the gifted card so the catalogue can jump to its page and row.
        int giftIndex = -1;
        if (giftLocationPending) {
            for (int i = 0; i < cosmeticEntries.size(); i++) {
                if (giftCard(cosmeticEntries.get(i), null)) {
                    giftIndex = i;
                    break;
                }
            }
            // Emotes are searched only when no cosmetic matched, and their index is offset past
            // the cosmetic entries. Minecraft capes are never searched.
            if (giftIndex < 0) {
                for (int i = 0; i < visibleEmotes.size(); i++) {
                    if (giftCard(null, visibleEmotes.get(i))) {
                        giftIndex = cosmeticEntries.size() + i;
                        break;
                    }
                }
            }
            if (giftIndex >= 0) {
                // Math.max keeps a zero page size from dividing by zero. For example, gift index
                // 37 with 16 per page lands on page 2.
                cataloguePage = giftIndex / Math.max(1, devState.cosmeticsPerPage());
            }
        }
        // Filler mode takes its count from the dev state and ignores the real lists.
        final int itemCount = fillerCosmetics
                ? devState.cosmeticCount()
                : cosmeticEntries.size() + visibleEmotes.size() + minecraftCapes.size();
        final CatalogueWindow window = catalogueWindow(itemCount, cataloguePage, devState.cosmeticsPerPage(), 0, 3);
        final List<WardrobeGroupCatalogue.Group<LocalCosmeticCatalogue.Entry>> groupShops =
                tab == WardrobeTab.MARKETPLACE && !fillerCosmetics
                        ? WardrobeGroupCatalogue.shops(wardrobeGroups()) : List.of();
        final boolean showGroupShops = !groupShops.isEmpty();
        final int groupShopRows = WardrobeGroupCatalogue.shopRowCount(window.rows(), showGroupShops);
        final int visualRows = window.rows() + groupShopRows;
        // The page the window settled on is stored back.
        cataloguePage = window.page();
        // One stride, card height plus gap, places every row and sets the scroll range, so both
        // must be computed from the same value.
        catalogueRowStride = cardHeight + gap;
        catalogueScrollMaximum = catalogueMaximumScroll(visualRows, catalogueRowStride, gap, availableHeight);
        if (giftIndex >= 0) {
            // Row within the page, at four cards per row. For example, startIndex 16 and giftIndex
            // 37 give row (37 - 16) / 4 = 5, clamped to the scroll range.
            final int row = (giftIndex - window.startIndex()) / 4;
            // Target and offset are set to the same value, so the view lands on the gift row at
            // once.
            catalogueScrollTarget = catalogueScrollOffset = clamp(row * (double) catalogueRowStride, 0.0, catalogueScrollMaximum);
            // Cleared only when the gift card was found. If it is not found, the search runs again
            // on the next frame.
            giftLocationPending = false;
            // Only cosmetic entries can change variant. An emote gift just scrolls into view. The
            // variant switches to the wardrobe item's source only when it differs from the card's
            // current source.
            if (giftIndex < cosmeticEntries.size()) {
                final SybevexWardrobeRuntime.Item target = SybevexWardrobeRuntime.snapshot().items().stream()
                        .filter(item -> giftTarget.equals(item.cosmeticId()))
                        .findFirst()
                        .orElse(null);
                if (target != null && !target.entry().source().equals(cosmeticEntries.get(giftIndex).source())) {
                    selectVariant(giftIndex, target.entry().source(), "default");
                }
            }
        }
        // Clamped every frame because the maximum changes with the page, the group-shop rows and
        // the panel size.
        catalogueScrollTarget = clamp(catalogueScrollTarget, 0.0, catalogueScrollMaximum);
        catalogueScrollOffset = clamp(catalogueScrollOffset, 0.0, catalogueScrollMaximum);
        // The || binds after the &&, so filler mode never shows the loading text even while a scan
        // is running.
        if (!inventoryScanning && !emoteScanning || fillerCosmetics) {
            // The empty-locker text appears only on the inventory tab with no items, and only when
            // capes are not part of the view or the cape runtime is idle with no error. Otherwise
            // the cape status below explains the empty grid.
            if (tab == WardrobeTab.INVENTORY && itemCount == 0
                    && (!showsMinecraftCapes(true, fillerCosmetics, section, accessoryScope)
                    || (!MinecraftCapeRuntime.busy() && MinecraftCapeRuntime.error().isEmpty()))) {
                graphics.method_51433(
                        field_22793,
                        "No Owned " + (accessoryScope == AccessoryScope.CAPES
                                && section == WardrobeSection.ACCESSORIES ? "Capes" : section.label())
                                + " found.",
                        rect.x() + 10,
                        contentTop + 6,
                        theme.muted(),
                        false);
                graphics.method_51433(
                        field_22793,
                        SybevexDevMode.enabled()
                                ? "Add .sybevex files to sybevex/dev/cosmetics or sybevex/dev/capes."
                                : "Connect to Sybevex to sync ownership.",
                        rect.x() + 10,
                        contentTop + 18,
                        theme.muted(),
                        false);
            }
        } else {
            graphics.method_51433(
                    field_22793,
                    "Loading locker...",
                    rect.x() + 10,
                    contentTop + 6,
                    theme.muted(),
                    false);
        }
        // A cape error replaces the status text. The loading message appears only while no capes
        // have arrived.
        if (showsMinecraftCapes(tab == WardrobeTab.INVENTORY, fillerCosmetics, section, accessoryScope)) {
            final String capeStatus = MinecraftCapeRuntime.error();
            if (!capeStatus.isEmpty()) {
                status = capeStatus;
            } else if (MinecraftCapeRuntime.busy() && minecraftCapes.isEmpty()) {
                status = "Loading Minecraft capes...";
            }
        }
        final PixelRect contentViewport = new PixelRect(
                rect.x() + 7,
                contentTop,
                rect.width() - 15,
                availableHeight);
        PixelRect nsfwTooltipAnchor = null;
        // Set only while the scissor is active. The finally block clears it and ends the preview
        // batch even if a card throws.
        hotspotClipRect = contentViewport;
        NativeScissor.enable(
                graphics,
                contentViewport.x(),
                contentViewport.y(),
                contentViewport.right(),
                contentViewport.bottom());
        // One timestamp is shared by every card in this frame, so preview timing is consistent
        // across the grid.
        final long cardPreviewNanos = System.nanoTime();
        try {
            // Advances by one for every 16 indices the page starts at. For example, startIndex 32
            // gives base 2, so each page shows different promoted shops.
            final int promotionBase = window.startIndex() / 16;
            for (int shopRow = 0; shopRow < groupShopRows; shopRow++) {
                final int visualRow = WardrobeGroupCatalogue.visualRowForShopRow(shopRow);
                final int y = contentTop + (int) Math.round(visualRow * (double) catalogueRowStride - catalogueScrollOffset);
                final PixelRect promotion = new PixelRect(
                        rect.x() + 8,
                        y,
                        cardWidth * 4 + gap * 3,
                        cardHeight);
                // Only promotion rows that overlap the viewport are drawn.
                if (promotion.bottom() > contentTop && promotion.y() < contentTop + availableHeight) {
                    renderMarketplaceGroupShopRow(
                            graphics,
                            promotion,
                            WardrobeGroupCatalogue.promotedShops(groupShops, promotionBase + shopRow, 3),
                            mouseX,
                            mouseY);
                }
            }
            renderCatalogueCardBackgrounds(
                    graphics,
                    rect,
                    contentTop,
                    availableHeight,
                    cardWidth,
                    cardHeight,
                    gap,
                    window,
                    showGroupShops,
                    cosmeticEntries,
                    visibleEmotes,
                    mouseX,
                    mouseY,
                    cardPreviewNanos);
            beginPreviewBatch(PreviewBatchKind.CATALOGUE, contentViewport);
            for (int localIndex = 0; localIndex < window.itemCount(); localIndex++) {
                final int pageRow = localIndex / 4;
                final int visualRow =
                        WardrobeGroupCatalogue.visualRowForCatalogueRow(pageRow, showGroupShops);
                final int index = window.startIndex() + localIndex;
                final int column = localIndex % 4;
                final int x = rect.x() + 8 + column * (cardWidth + gap);
                final int y = contentTop + (int) Math.round(visualRow * (double) catalogueRowStride - catalogueScrollOffset);
                final PixelRect card = new PixelRect(x, y, cardWidth, cardHeight);
                // Previews are requested for cards up to one row stride above or below the
                // viewport, so they can load before scrolling brings the card into view. Cards
                // with a package thumbnail need no preview.
                final boolean nearViewport = card.bottom() > contentTop - catalogueRowStride
                        && card.y() < contentTop + availableHeight + catalogueRowStride;
                if (nearViewport && !fillerCosmetics && index < cosmeticEntries.size()) {
                    final LocalCosmeticCatalogue.Entry nearby = cosmeticEntries.get(index);
                    if (morphPackageThumbnailItem(nearby) == null) {
                        requestCardPreview(nearby);
                    }
                }
                // The preview request above has already run, so a card skipped here can still have
                // its preview loaded.
                if (card.right() > rect.right() - 11 || card.bottom() <= contentTop || card.y() >= contentTop + availableHeight) {
                    continue;
                }
                // Catalogue indices run cosmetics first, then emotes, then Minecraft capes, so the
                // cape index is negative for the first two groups and is only used when it falls
                // inside the cape list.
                final int minecraftCapeIndex = index - cosmeticEntries.size() - visibleEmotes.size();
                if (!fillerCosmetics && minecraftCapeIndex >= 0 && minecraftCapeIndex < minecraftCapes.size()) {
                    renderMinecraftCapeCard(
                            graphics,
                            card,
                            minecraftCapes.get(minecraftCapeIndex),
                            mouseX,
                            mouseY);
                    continue;
                }
                final boolean cardHovered = card.contains(mouseX, mouseY);
                final FillerCosmetic filler = fillerCosmetics ? fillerAt(index) : null;
                final LocalCosmeticCatalogue.Entry entry =
                        !fillerCosmetics && index < cosmeticEntries.size()
                        ? cosmeticEntries.get(index) : null;
                final int emoteIndex = index - cosmeticEntries.size();
                final LocalEmoteWheelStore.Candidate emoteEntry = !fillerCosmetics
                        && emoteIndex >= 0 && emoteIndex < visibleEmotes.size()
                        ? visibleEmotes.get(emoteIndex) : null;
                final boolean emote = filler != null ? filler.emote() : emoteEntry != null;
                // Emote cards never have variants.
                final List<CardVariant> variants = emote
                        ? List.of()
                        : filler == null ? variantsFor(entry) : filler.variants();
                // Only the marketplace tab has listings. Inventory cards pass a null listing.
                final MarketplaceListing listing = tab == WardrobeTab.MARKETPLACE
                        ? filler != null
                        ? fillerListing(index, filler)
                        : emoteEntry != null ? listingFor(emoteEntry) : listingFor(entry)
                        : null;
                final int detailsHeight = cardDetailsHeight(listing);
                final PixelRect canvas = new PixelRect(card.x() + 3, card.y() + 3, card.width() - 6,
                        Math.max(10, card.height() - detailsHeight - 6));
                final SybevexWardrobeRuntime.Item packageThumbnailItem = morphPackageThumbnailItem(entry);
                final boolean hovered = card.contains(mouseX, mouseY);
                final boolean previewHovered = canvas.contains(mouseX, mouseY);
                if (filler != null && filler.emote()) {
                    renderEmoteThumbnailFallback(graphics, canvas);
                } else if (fillerCosmetics) {
                    extractFillerCardPreview(
                            graphics,
                            canvas,
                            filler.camera(),
                            previewHovered,
                            mouseX,
                            mouseY,
                            partialTick);
                } else if (emoteEntry != null) {
                    final SybevexWardrobeRuntime.EmoteItem item =
                            SybevexWardrobeRuntime.emoteItem(emoteEntry).orElse(null);
                    final MarketplaceEmoteHover hover =
                            item == null ? null : new MarketplaceEmoteHover(index, item.cosmeticId());
                    // The animated preview runs only while the gate holds this exact card index
                    // and cosmetic id, and never for ids whose preview already failed.
                    if (hover != null
                            && marketplaceEmoteHover.isActive(hover)
                            && !failedHoveredEmotePreviews.contains(item.cosmeticId())) {
                        retainEmoteThumbnail(item);
                        extractHoveredEmoteCardPreview(
                                graphics,
                                item.cosmeticId(),
                                item,
                                emoteEntry.emote(),
                                canvas,
                                mouseX,
                                mouseY,
                                true,
                                partialTick,
                                cardPreviewNanos,
                                marketplaceEmoteHover.activeSinceNanos());
                    } else {
                        renderEmoteCardThumbnail(graphics, item, canvas);
                    }
                } else if (entry == null) {
                    // A non-filler slot with no entry shows a plus sign.
                    graphics.method_25300(field_22793, "+", canvas.x() + canvas.width() / 2,
                            canvas.y() + Math.max(3, canvas.height() / 2 - 4), theme.muted());
                } else if (packageThumbnailItem != null) {
                    renderMorphPackageThumbnail(graphics, packageThumbnailItem, canvas);
                } else {
                    final CardPreviewSelection preview =
                            cardPreviewSelection(index, entry, cardPreviewNanos, cardHovered);
                    requestCardPreview(preview.entry());
                    extractCardPreview(
                            graphics,
                            preview,
                            canvas,
                            previewHovered,
                            mouseX,
                            mouseY,
                            partialTick);
                }
                String name = filler != null
                        ? fillerName(index, filler)
                        : emoteEntry != null ? emoteEntry.emote().displayName()
                        : entry == null ? "Preview " + (index + 1) : entry.metadata().displayName();
                final String bodySlot = entry == null ? null : bodyPartCardSlot(cosmeticEntries, index);
                if (bodySlot != null) {
                    name = name + " (" + bodySlotLabel(bodySlot) + ")";
                }
                final String creator = filler != null
                        ? filler.creator()
                        : emoteEntry != null
                        ? SybevexWardrobeRuntime.emoteItem(emoteEntry)
                                .map(item -> item.packageData().creatorName())
                                .orElse("Local Emote")
                        : entry == null
                        ? "Catalogue pending" : entry.metadata().creatorName();
                final SybevexWardrobeRuntime.CreatorIdentity creatorIdentity = filler != null
                        ? null
                        : emoteEntry != null ? SybevexWardrobeRuntime.emoteItem(emoteEntry)
                        .map(SybevexWardrobeRuntime.EmoteItem::creator)
                        .orElse(null)
                                : entry == null ? null
                                        : SybevexWardrobeRuntime.item(entry)
                                                .map(SybevexWardrobeRuntime.Item::creator)
                                                .orElse(null);
                final String key = cardKey(index, entry);
                final String variantId = selectedVariantId(key);
                // An emote with no wardrobe item counts as owned.
                final boolean owned = emoteEntry != null
                        ? SybevexWardrobeRuntime.emoteItem(emoteEntry)
                                .map(SybevexWardrobeRuntime.EmoteItem::owned).orElse(true)
                        : filler != null ? ownsFillerVariant(index, variantId) : ownsVariant(entry, variantId);
                // Only owned, non-filler cards can show a favorite icon.
                final String favoriteId = owned && filler == null
                        ? emoteEntry != null
                        ? SybevexWardrobeRuntime.emoteItem(emoteEntry)
                                .map(SybevexWardrobeRuntime.EmoteItem::cosmeticId).orElse(null)
                        : entry == null
                                ? null
                                : SybevexWardrobeRuntime.cosmeticId(entry).orElse(null)
                        : null;
                final int emoteSlot = !emote ? -1 : filler != null
                        ? fillerLoadout.assignedEmoteSlot(index)
                        : wheelSnapshot == null || emoteEntry == null ? -1
                                : assignedEmoteSlot(wheelSnapshot, emoteEntry.projectId());
                final boolean equipped = emote
                        ? emoteSlot >= 0 : filler != null
                        ? fillerLoadout.hasAccessory(index, fillerVariantKey(index, variantId))
                        : isBodyPackageView(entry) ? isBodyPackageEquipped(entry) : isEquipped(entry, variantId);
                final boolean promoExclusive =
                        filler == null && promoExclusive(entry, emoteEntry);
                addHotspot(new Hotspot(card, Action.SELECT_CARD, index));
                renderCardDetails(graphics, card, canvas, name, creator, creatorIdentity, listing);
                final WardrobeCardLayout.WardrobeCardElement markerElement =
                        promoExclusive ? layout.cardLayout().emoteFlagElement()
                                : layout.cardLayout().variantElement();
                PixelRect variantBox = cardElementBox(card, layout.cardLayout().variantElement());
                final PixelRect exclusiveBox = cardElementBox(card, layout.cardLayout().emoteFlagElement());
                // The variant palette moves aside only for exclusive cosmetics. Exclusive emotes
                // have no palette.
                if (promoExclusive && !emote) {
                    variantBox = avoidExclusiveBadge(variantBox, exclusiveBox);
                }
                // Price and marker are ordered by their layout z values, and the later one paints
                // over the earlier. On equal z the price is drawn first.
                final boolean priceFirst =
                        layout.cardLayout().priceElement().z() <= markerElement.z();
                if (priceFirst) {
                    renderCardPrice(graphics, card, canvas, listing, owned);
                }
                if (!emote) {
                    renderVariantPalette(
                            graphics,
                            variantBox,
                            variants,
                            key,
                            index,
                            entry == null ? null : entry.source(),
                            mouseX,
                            mouseY);
                }
                if (showExclusiveBadge(promoExclusive)) {
                    renderExclusiveFlag(graphics, exclusiveBox);
                }
                if (!priceFirst) {
                    renderCardPrice(graphics, card, canvas, listing, owned);
                }
                if (!equipped && !owned && selectedCard == index) {
                    roundedFill(graphics, card, owned ? theme.accent() : theme.text(), theme.borderSprite());
                }
                if (listing != null && listing.sale() != null && !owned) {
                    renderSalePresentation(
                            graphics,
                            card,
                            canvas,
                            listing,
                            variants,
                            key,
                            mouseX,
                            mouseY);
                }
                if (tab == WardrobeTab.MARKETPLACE
                        && !owned
                        && cardPurchaseQueued(index, entry, emoteEntry, filler)) {
                    renderCardTryOnRemove(graphics, card, index, mouseX, mouseY);
                }
                if (showNsfwBadge(listing)) {
                    final PixelRect badge = renderNsfwBadge(graphics, canvas);
                    // The badge must also be inside the viewport, because a badge on a partly
                    // scrolled card can be cut off by the scissor. The tooltip itself is drawn
                    // last, after the scissor is removed.
                    if (badge.contains(mouseX, mouseY) && contentViewport.contains(mouseX, mouseY)) {
                        nsfwTooltipAnchor = badge;
                    }
                }
                if (emoteSlot >= 0) {
                    renderEmoteSlotBadge(graphics, canvas, emoteSlot);
                }
                if (bodySlot != null) {
                    renderBodySlotBadge(graphics, canvas, bodySlot);
                }
                // The cape check comes first, so a cape card toggles its view instead of cycling
                // variants. Other cards cycle only with more than one variant.
                if (isCapeEntry(entry)) {
                     cardCycleHotspots.add(
                        new Hotspot(card, Action.TOGGLE_SYBEVEX_CAPE_VIEW, index, entry.source(), entry.source().toString()));
                } else if (variants.size() > 1) {
                    cardCycleHotspots.add(new Hotspot(card, Action.CYCLE_CARD_VARIANT, index,
                            entry == null ? null : entry.source()));
                }
                // Emote frames use the project id as the key, so the hover state follows the
                // emote, not the card slot.
                final String frameKey = emoteEntry == null ? key : "emote:" + emoteEntry.projectId();
                final boolean frameHovered = equippedHover.frameHover(frameKey, equipped, hovered);
                // The hover frame is suppressed on local emote cards while the wheel runtime is
                // busy.
                renderCardFrame(
                        graphics,
                        card,
                        equipped,
                        owned,
                        frameHovered
                                && (!emote || filler != null || !LocalEmoteWheelRuntime.instance().isBusy())
                                && cardActionHovered(Action.SELECT_CARD, mouseX, mouseY));
                if (giftCard(entry, emoteEntry)) {
                    renderGiftGlow(graphics, card, cardHovered && contentViewport.contains(mouseX, mouseY));
                }
                if (favoriteId != null && LocalWardrobeFavoritesRuntime.instance().isFavorite(favoriteId)) {
                    WardrobeFavoriteIcon.render(graphics, card);
                }
            }
        } finally {
            finishPreviewBatch();
            hotspotClipRect = null;
            graphics.method_44380();
        }
        // The 0.05 margin keeps fractional scroll offsets at either end from showing a fade.
        if (catalogueScrollOffset > 0.05) {
            renderCatalogueFade(graphics, contentViewport, true);
        }
        if (catalogueScrollOffset < catalogueScrollMaximum - 0.05) {
            renderCatalogueFade(graphics, contentViewport, false);
        }
        renderCatalogueNavigation(graphics, rect, window, contentTop, availableHeight, mouseX, mouseY);
        customButton(graphics, new PixelRect(rect.right() - 67, rect.bottom() - 20, 60, 17),
                inventoryScanning || emoteScanning ? "Syncing..." : "Refresh", Action.REFRESH_WARDROBE,
                mouseX, mouseY, false);
        final int reviewCount = combinedReviewIssues().size();
        // The Review button appears only when there are issues to review.
        if (reviewCount > 0) {
            customButton(
                    graphics,
                    new PixelRect(rect.right() - 141, rect.bottom() - 20, 68, 17),
                    "Review (" + reviewCount + ")", Action.REVIEW_ISSUES, mouseX, mouseY, false);
        }
        // Controls are drawn after the scissor is removed, so they paint over cards and are not
        // clipped to the viewport.
        renderCatalogueFilterControls(graphics, filterButtons, mouseX, mouseY);
        if (!accessoryButtons.isEmpty()) {
            renderAccessoryScopeControls(graphics, accessoryButtons, mouseX, mouseY);
        }
        renderCatalogueHeaderControls(graphics, rect, mouseX, mouseY);
        if (nsfwTooltipAnchor != null) {
            renderNsfwTooltip(graphics, nsfwTooltipAnchor, rect);
        }
    }

    private void renderMarketplaceGroupShopRow(class_332 graphics, PixelRect row, List<WardrobeGroupCatalogue.Group<LocalCosmeticCatalogue.Entry>> shops, int mouseX, int mouseY) {
        backgroundFill(graphics, row, theme.floatingSurface(), theme.floatingSurfaceSprite());
        var gap = Math.max(3, layout.cardLayout().gapPixels());
        var labelWidth = Math.max(56, Math.min(120, row.width() / 5));
        var label = new PixelRect(row.x() + 4, row.y() + 4, Math.max(24, labelWidth - 8), Math.max(20, row.height() - 8));
        graphics.method_25300(field_22793, fit("GROUP SHOPS", label.width() - 4), label.x() + label.width() / 2, label.y() + Math.max(3, label.height() / 2 - 9), theme.accent());
        graphics.method_25300(field_22793, fit("Browse creators", label.width() - 4), label.x() + label.width() / 2, label.y() + Math.max(13, label.height() / 2 + 4), theme.muted());
        // The label hotspot is added before the empty check, so the groups link works even with no
        // shops.
        addHotspot(new Hotspot(label, Action.GROUPS, -1));
        if (shops.isEmpty()) return;
        var shopLeft = row.x() + labelWidth;
        var shopRight = row.right() - 4;
        // Show only as many shops as fit at roughly 80 pixels each.
        var visibleShops = Math.min(shops.size(), Math.max(1, (shopRight - shopLeft) / 80));
        // The last shop takes the pixels left over from integer division. Example: 400 px span,
        // gap 3, five or more shops gives 5 visible, available 388, width 77, and the fifth card
        // 80 wide.
        var available = Math.max(1, shopRight - shopLeft - gap * (visibleShops - 1));
        var shopWidth = Math.max(1, available / visibleShops);
        for (var index = 0; index < visibleShops; index++) {
            var shop = shops.get(index);
            var x = shopLeft + index * (shopWidth + gap);
            // The last card stretches to shopRight so rounding never leaves a gap at the right
            // edge.
            var width = index == visibleShops - 1 ? Math.max(1, shopRight - x) : shopWidth;
            var card = new PixelRect(x, row.y() + 4, width, Math.max(20, row.height() - 8));
            var hovered = card.contains(mouseX, mouseY);
            backgroundFill(graphics, card, hovered ? theme.cardHover() : theme.card(), hovered ? theme.cardHoverSprite() : theme.cardSprite());
            var identity = groupCreatorIdentity(shop);
            var iconSize = Math.max(12, Math.min(52, Math.min(card.height() - 10, card.width() / 3)));
            var iconX = card.x() + 6;
            var iconY = card.y() + (card.height() - iconSize) / 2;
            renderCreatorHead(graphics, shop.name(), identity, iconX, iconY, iconSize, iconSize);
            var textX = iconX + iconSize + 6;
            var textWidth = Math.max(4, card.right() - textX - 4);
            var centerY = card.y() + card.height() / 2;
            graphics.method_51433(field_22793, fit(shop.name(), textWidth), textX, centerY - 15, theme.text(), false);
            graphics.method_51433(field_22793, fit(shop.itemCount() + " shop item" + (shop.itemCount() == 1 ? "" : "s"), textWidth), textX, centerY - 2, theme.muted(), false);
            graphics.method_51433(field_22793, fit("Open Shop >", textWidth), textX, centerY + 11, theme.accent(), false);
            addHotspot(new Hotspot(card, Action.OPEN_GROUP, -1, null, shop.id()));
        }
    }

    private void renderGroupCatalogue(class_332 graphics, PixelRect rect, int headerBottom, int mouseX, int mouseY, float partialTick) {
        var contentTop = catalogueContentTop(rect.y(), headerBottom);
        // The bottom 27 pixels are kept for the Refresh button; the viewport is never shorter than
        // 36.
        var viewport = new PixelRect(rect.x() + 7, contentTop, rect.width() - 15, Math.max(36, rect.bottom() - contentTop - 27));
        if (selectedGroupId == null) renderGroupDirectory(graphics, viewport, mouseX, mouseY);
        else renderGroupPage(graphics, viewport, mouseX, mouseY, partialTick);
        // The 0.05 margin keeps a fade from showing when the offset sits within a fraction of a
        // pixel of either end.
        if (catalogueScrollOffset > 0.05) renderCatalogueFade(graphics, viewport, true);
        if (catalogueScrollOffset < catalogueScrollMaximum - 0.05) renderCatalogueFade(graphics, viewport, false);
        renderCatalogueScrollbar(graphics, rect, contentTop, viewport.height());
        customButton(graphics, new PixelRect(rect.right() - 67, rect.bottom() - 20, 60, 17), !inventoryScanning && !emoteScanning ? "Refresh" : "Syncing...", Action.REFRESH_WARDROBE, mouseX, mouseY, false);
        renderCatalogueHeaderControls(graphics, rect, mouseX, mouseY);
    }

    private void renderGroupDirectory(class_332 graphics, PixelRect viewport, int mouseX, int mouseY) {
        var groups = wardrobeGroups();
        var gap = Math.max(3, layout.cardLayout().gapPixels());
        var columns = GROUP_SHOPS_PER_ROW;
        var cardWidth = Math.max(36, (viewport.width() - 4 - gap * (columns - 1)) / columns);
        var cardHeight = 66;
        var rowStride = cardHeight + gap;
        // Ceiling division. Example: 7 groups in 3 columns gives 3 rows.
        var rows = (groups.size() + columns - 1) / columns;
        var titleHeight = 30;
        // The trailing gap after the last row is not counted; the 18 pixel minimum leaves room for
        // the empty-list message.
        var contentHeight = titleHeight + Math.max(18, rows * rowStride - gap);
        // Must run before originY is computed so the offset is already clamped to the new content
        // height.
        prepareGroupScroll(contentHeight, rowStride, viewport.height());
        var originY = viewport.y() - (int) Math.round(catalogueScrollOffset);
        hotspotClipRect = viewport;
        NativeScissor.enable(graphics, viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
        try {
            graphics.method_51433(field_22793, "GROUPS", viewport.x() + 3, originY + 2, theme.text(), false);
            graphics.method_51433(field_22793, fit("Browse creator storefronts and their published cosmetics.", viewport.width() - 6), viewport.x() + 3, originY + 14, theme.muted(), false);
            if (groups.isEmpty()) graphics.method_51433(field_22793, "No creator groups are available yet.", viewport.x() + 3, originY + titleHeight + 4, theme.muted(), false);
            for (var index = 0; index < groups.size(); index++) {
                var group = groups.get(index);
                var row = index / columns;
                var column = index % columns;
                var card = new PixelRect(viewport.x() + 2 + column * (cardWidth + gap), originY + titleHeight + row * rowStride, cardWidth, cardHeight);
                // Cards fully outside the viewport are skipped and so get no hotspot.
                if (card.bottom() <= viewport.y() || card.y() >= viewport.bottom()) continue;
                var hovered = card.contains(mouseX, mouseY);
                backgroundFill(graphics, card, hovered ? theme.cardHover() : theme.card(), hovered ? theme.cardHoverSprite() : theme.cardSprite());
                var identity = groupCreatorIdentity(group);
                var iconSize = Math.max(20, Math.min(48, card.height() - 12));
                var iconX = card.x() + 7;
                var iconY = card.y() + (card.height() - iconSize) / 2;
                renderCreatorHead(graphics, group.name(), identity, iconX, iconY, iconSize, iconSize);
                var textX = iconX + iconSize + 7;
                var textWidth = Math.max(4, card.right() - textX - 5);
                graphics.method_51433(field_22793, fit(group.name(), textWidth), textX, card.y() + 11, theme.text(), false);
                graphics.method_51433(field_22793, fit(group.itemCount() + " published", textWidth), textX, card.y() + 27, theme.muted(), false);
                var capeCount = group.capes().isEmpty() ? "No Capes" : group.capes().size() + " Cape" + (group.capes().size() == 1 ? "" : "s");
                graphics.method_51433(field_22793, fit(capeCount, textWidth), textX, card.y() + 40, group.capes().isEmpty() ? theme.muted() : theme.accent(), false);
                addHotspot(new Hotspot(card, Action.OPEN_GROUP, -1, null, group.id()));
            }
        } finally { hotspotClipRect = null; graphics.method_44380(); }
    }

    private void renderGroupPage(class_332 graphics, PixelRect viewport, int mouseX, int mouseY, float partialTick) {
        var group = wardrobeGroup(selectedGroupId).orElse(null);
        if (group == null) {
            // With no group, scrolling is reset to a short fixed content height.
            prepareGroupScroll(36, 36, viewport.height());
            graphics.method_51433(field_22793, "This group is no longer available.", viewport.x() + 4, viewport.y() + 5, theme.muted(), false);
            customButton(graphics, new PixelRect(viewport.x() + 4, viewport.y() + 20, 80, 16), "Back to Groups", Action.BACK_TO_GROUPS, mouseX, mouseY, false);
            return;
        }
        var gap = Math.max(3, layout.cardLayout().gapPixels());
        var columns = 4;
        var cardWidth = Math.max(22, (viewport.width() - 4 - gap * (columns - 1)) / columns);
        // Card height is held between 80 and 150 whatever catalogueCardHeight returns.
        var cardHeight = Math.max(80, Math.min(150, catalogueCardHeight(viewport.height(), gap)));
        var rowStride = cardHeight + gap;
        var capeRows = (group.capes().size() + columns - 1) / columns;
        var cosmeticRows = (group.cosmetics().size() + columns - 1) / columns;
        // Taken once so every card on this page uses the same preview time.
        var cardPreviewNanos = System.nanoTime();
        var infoHeight = 74;
        var contentHeight = infoHeight + gap;
        // Each non-empty section adds a 15 pixel header plus its rows. Example: 5 capes in 4
        // columns adds 15 + 2 row strides.
        if (capeRows > 0) contentHeight += 15 + capeRows * rowStride;
        if (cosmeticRows > 0) contentHeight += 15 + cosmeticRows * rowStride;
        // With both sections empty, 28 pixels are reserved for the no-cosmetics message.
        if (capeRows == 0 && cosmeticRows == 0) contentHeight += 28;
        prepareGroupScroll(contentHeight, rowStride, viewport.height());
        var originY = viewport.y() - (int) Math.round(catalogueScrollOffset);
        hotspotClipRect = viewport;
        NativeScissor.enable(graphics, viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
        try {
            var info = new PixelRect(viewport.x() + 2, originY, viewport.width() - 5, infoHeight);
            backgroundFill(graphics, info, theme.card(), theme.cardSprite());
            var identity = groupCreatorIdentity(group);
            var iconSize = Math.min(54, info.height() - 12);
            renderCreatorHead(graphics, group.name(), identity, info.x() + 7, info.y() + 7, iconSize, iconSize);
            var textX = info.x() + iconSize + 15;
            var textWidth = Math.max(20, info.right() - textX - 100);
            graphics.method_51433(field_22793, fit(group.name(), textWidth), textX, info.y() + 10, theme.text(), false);
            graphics.method_51433(field_22793, fit("Group ID: " + group.id(), textWidth), textX, info.y() + 25, theme.muted(), false);
            graphics.method_51433(field_22793, fit(group.itemCount() + " published cosmetic" + (group.itemCount() == 1 ? "" : "s"), textWidth), textX, info.y() + 38, theme.muted(), false);
            graphics.method_51433(field_22793, fit("Creator storefront - More group information coming soon", textWidth), textX, info.y() + 51, theme.accent(), false);
            customButton(graphics, new PixelRect(info.right() - 91, info.y() + 8, 84, 17), "Back to Groups", Action.BACK_TO_GROUPS, mouseX, mouseY, false);
            var cursorY = info.bottom() + gap;
            // Cosmetic indices continue after the capes, so each card on the page gets a distinct
            // index for selection and hotspots.
            var selectedIndex = 0;
            if (!group.capes().isEmpty()) {
                graphics.method_51433(field_22793, "CAPES", viewport.x() + 3, cursorY + 2, theme.accent(), false);
                cursorY += 15;
                renderGroupCosmeticSection(graphics, group.capes(), selectedIndex, viewport, cursorY, cardWidth, cardHeight, rowStride, gap, columns, mouseX, mouseY, partialTick, cardPreviewNanos);
                cursorY += capeRows * rowStride;
                selectedIndex += group.capes().size();
            }
            if (!group.cosmetics().isEmpty()) {
                graphics.method_51433(field_22793, "COSMETICS", viewport.x() + 3, cursorY + 2, theme.text(), false);
                cursorY += 15;
                renderGroupCosmeticSection(graphics, group.cosmetics(), selectedIndex, viewport, cursorY, cardWidth, cardHeight, rowStride, gap, columns, mouseX, mouseY, partialTick, cardPreviewNanos);
            }
            // Uses itemCount rather than the two lists; when shown, the message sits just below
            // the last section drawn.
            if (group.itemCount() == 0) graphics.method_51433(field_22793, "This group has no published cosmetics yet.", viewport.x() + 3, cursorY + 6, theme.muted(), false);
        } finally { hotspotClipRect = null; graphics.method_44380(); }
    }

    private void renderGroupCosmeticSection(class_332 graphics, List<LocalCosmeticCatalogue.Entry> entries, int firstIndex, PixelRect viewport, int top, int cardWidth, int cardHeight, int rowStride, int gap, int columns, int mouseX, int mouseY, float partialTick, long cardPreviewNanos) {
        for (var localIndex = 0; localIndex < entries.size(); localIndex++) {
            var row = localIndex / columns;
            var column = localIndex % columns;
            // top is the section's first row in scrolled coordinates; cards are tested against the
            // viewport individually.
            var card = new PixelRect(viewport.x() + 2 + column * (cardWidth + gap), top + row * rowStride, cardWidth, cardHeight);
            if (card.bottom() <= viewport.y() || card.y() >= viewport.bottom()) continue;
            renderGroupCosmeticCard(graphics, entries.get(localIndex), firstIndex + localIndex, card, mouseX, mouseY, partialTick, cardPreviewNanos);
        }
    }

    private void renderGroupCosmeticCard(class_332 graphics, LocalCosmeticCatalogue.Entry entry, int index, PixelRect card, int mouseX, int mouseY, float partialTick, long cardPreviewNanos) {
        var hovered = card.contains(mouseX, mouseY);
        backgroundFill(graphics, card, hovered ? theme.cardHover() : theme.card(), hovered ? theme.cardHoverSprite() : theme.cardSprite());
        var listing = listingFor(entry);
        var detailsHeight = cardDetailsHeight(listing);
        var canvas = new PixelRect(card.x() + 3, card.y() + 3, card.width() - 6, Math.max(10, card.height() - detailsHeight - 6));
        var previewHovered = canvas.contains(mouseX, mouseY);
        backgroundFill(graphics, canvas, hovered ? theme.previewCanvasHover() : theme.previewCanvas(), hovered ? theme.previewCanvasHoverSprite() : theme.previewCanvasSprite());
        var variants = variantsFor(entry);
        // The preview is requested before it is drawn on the canvas.
        var preview = cardPreviewSelection(index, entry, cardPreviewNanos, hovered);
        requestCardPreview(preview.entry());
        extractCardPreview(graphics, preview, canvas, previewHovered, mouseX, mouseY, partialTick);
        var item = SybevexWardrobeRuntime.item(entry).orElse(null);
        var creatorIdentity = item == null ? null : item.creator();
        var creator = creatorIdentity == null ? entry.metadata().creatorName() : creatorIdentity.name();
        addHotspot(new Hotspot(card, Action.SELECT_CARD, index));
        renderCardDetails(graphics, card, canvas, entry.metadata().displayName(), creator, creatorIdentity, listing);
        // The card key and selected variant decide ownership, equipped state and the palette
        // shown.
        var key = cardKey(index, entry);
        var variantId = selectedVariantId(key);
        var owned = ownsVariant(entry, variantId);
        renderCardPrice(graphics, card, canvas, listing, owned);
        renderVariantPalette(graphics, cardElementBox(card, layout.cardLayout().variantElement()), variants, key, index, entry.source(), mouseX, mouseY);
        var equipped = isEquipped(entry, variantId);
        if (!equipped && !owned && selectedCard == index) roundedFill(graphics, card, owned ? theme.accent() : theme.text(), theme.borderSprite());
        // The try-on removal control only appears for items not owned.
        if (!owned && cardPurchaseQueued(index, entry, null, null)) renderCardTryOnRemove(graphics, card, index, mouseX, mouseY);
        // Sale styling needs a listing with a sale and an item not owned.
        if (listing != null && listing.sale() != null && !owned) renderSalePresentation(graphics, card, canvas, listing, variants, key, mouseX, mouseY);
        if (showNsfwBadge(listing)) renderNsfwBadge(graphics, canvas);
        var frameHovered = equippedHover.frameHover(key, equipped, hovered);
        renderCardFrame(graphics, card, equipped, owned, frameHovered && cardActionHovered(Action.SELECT_CARD, mouseX, mouseY));
    }

    private void prepareGroupScroll(int contentHeight, int rowStride, int viewportHeight) {
        // Group views are always shown as one scrolled page, so the page index is reset.
        cataloguePage = 0;
        // The stride is kept at 1 or more so it is never zero.
        catalogueRowStride = Math.max(1, rowStride);
        // Never negative. Example: content 300 in a 200 viewport allows 100 pixels of scroll.
        catalogueScrollMaximum = Math.max(0, contentHeight - viewportHeight);
        // Target and offset are both clamped so a shorter page does not leave either past the new
        // end.
        catalogueScrollTarget = clamp(catalogueScrollTarget, 0, catalogueScrollMaximum);
        catalogueScrollOffset = clamp(catalogueScrollOffset, 0, catalogueScrollMaximum);
    }

    private static SybevexWardrobeRuntime.CreatorIdentity groupCreatorIdentity(WardrobeGroupCatalogue.Group<?> group) {
        // Group creators use the "group" kind with the group's id, name and icon.
        return new SybevexWardrobeRuntime.CreatorIdentity("group", group.id(), group.name(), group.iconUri());
    }

    private PixelRect renderNsfwBadge(class_332 graphics, PixelRect canvas) {
        var label = "[NSFW]";
        // Badge width follows the label's text width plus 8 pixels of padding.
        var badge = new PixelRect(canvas.x() + 3, canvas.y() + 3, field_22793.method_1727(label) + 8, 13);
        backgroundFill(graphics, badge, theme.error(), theme.dangerSprite());
        graphics.method_25300(field_22793, label, badge.x() + badge.width() / 2, badge.y() + 3, theme.text());
        return badge;
    }

    private void renderEmoteSlotBadge(class_332 graphics, PixelRect canvas, int slot) {
        var label = emoteSlotBadgeLabel(slot);
        // Nothing is drawn for slots with no label or on canvases under 10 pixels either way.
        if (label.isEmpty() || canvas.width() < 10 || canvas.height() < 10) return;
        // Badge side is held between 9 and 16 and stays 2 pixels inside the canvas where it can.
        var size = Math.max(9, Math.min(16, Math.min(canvas.width() - 2, canvas.height() - 2)));
        var badge = new PixelRect(canvas.right() - size - 1, canvas.bottom() - size - 1, size, size);
        backgroundFill(graphics, badge, equippedOutlineColor(theme.border()), theme.genericSprite());
        graphics.method_25300(field_22793, label, badge.x() + badge.width() / 2, badge.y() + Math.max(1, (badge.height() - 8) / 2), theme.text());
    }

    /**
     * Slots 0 to 6 show as "1" to "7"; any other slot gives an empty label.
     */
    static String emoteSlotBadgeLabel(int slot) { return slot >= 0 && slot < 7 ? Integer.toString(slot + 1) : "";
    }

    /**
     * Outline color is the theme border passed through adjustRgb with -40.
     */
    static int equippedOutlineColor(int themeBorder) { return adjustRgb(themeBorder, -40);
    }

    private record CatalogueHeaderControl(
        WardrobeCatalogueLayout.Element element,
        Action action,
        String label,
        boolean active,
        boolean pageMenu
    ) {
    }

    private void renderNsfwTooltip(class_332 graphics, PixelRect anchor, PixelRect catalogue) {
        final var message = nsfwVisibilityWarning();
        // Never wider than the catalogue minus 12, however long the message; fit trims the text to
        // match.
        final var tooltipWidth = Math.min(catalogue.width() - 12, this.field_22793.method_1727(message) + 10);
        // Min first, then max: the tooltip follows the anchor but stays 6 px inside the catalogue,
        // and the left edge wins when space is too narrow.
        final var x = Math.max(
            catalogue.x() + 6,
            Math.min(catalogue.right() - tooltipWidth - 6, anchor.x())
        );
        var y = anchor.bottom() + 3;
        // Flips above the anchor when it would cross the catalogue's bottom margin. 19 is the 16
        // px height plus the 3 px gap.
        if (y + 16 > catalogue.bottom() - 6) {
            y = anchor.y() - 19;
        }
        final var tooltip = new PixelRect(x, y, tooltipWidth, 16);
        backgroundFill(
            graphics,
            tooltip,
            theme.floatingSurface(),
            theme.floatingSurfaceSprite()
        );
        graphics.method_25300(
            this.field_22793,
            fit(message, tooltip.width() - 6),
            tooltip.x() + tooltip.width() / 2,
            tooltip.y() + 4,
            theme.text()
        );
    }

    static boolean showNsfwBadge(MarketplaceListing listing) {
        return listing != null && listing.nsfw();
    }

    static String nsfwVisibilityWarning() {
        return "This item is marked as mature content.";
    }

    private void renderCatalogueHeaderControls(class_332 graphics, PixelRect catalogue, int mouseX, int mouseY) {
        final var header = layout.catalogueLayout();
        customButton(
            graphics,
            catalogueElementBox(catalogue, header.marketplaceTab()),
            "Wardrobe",
            Action.INVENTORY,
            mouseX,
            mouseY,
            tab == WardrobeTab.INVENTORY && !groupViewOpen
        );
        customButton(
            graphics,
            catalogueElementBox(catalogue, header.inventoryTab()),
            "Marketplace",
            Action.MARKETPLACE,
            mouseX,
            mouseY,
            tab == WardrobeTab.MARKETPLACE && !groupViewOpen
        );
        final var controls = new ArrayList<>(List.of(
            new CatalogueHeaderControl(
                header.pageSizeButton(),
                Action.TOGGLE_PAGE_SIZE,
                devState.cosmeticsPerPage() + " / page",
                pageSizeMenu,
                false
            )
        ));
        // This entry has no action or label. It only carries the element's position and z into
        // renderPageSizeMenu.
        if (pageSizeMenu) {
            controls.add(new CatalogueHeaderControl(
                header.pageSizeMenu(),
                null,
                "",
                false,
                true
            ));
        }
        // Lower z draws first so higher z ends up on top. List.sort is stable, so equal z keeps
        // insertion order, with the button before its menu.
        controls.sort((left, right) -> Integer.compare(left.element().z(), right.element().z()));
        for (final var control : controls) {
            final var box = catalogueElementBox(catalogue, control.element());
            if (control.pageMenu()) {
                renderPageSizeMenu(graphics, box, mouseX, mouseY);
                continue;
            }
            customButton(
                graphics,
                box,
                control.label(),
                control.action(),
                mouseX,
                mouseY,
                control.active()
            );
        }
    }

    private void renderPageSizeMenu(class_332 graphics, PixelRect box, int mouseX, int mouseY) {
        backgroundFill(graphics, box, theme.floatingSurface(), theme.floatingSurfaceSprite());
        // The box minus a 1 px inset is split into three equal rows. Leftover pixels from integer
        // division stay empty at the bottom. Example: height 50 gives rows of 16 from y+1 to y+49.
        final var optionHeight = Math.max(1, (box.height() - 2) / 3);
        var optionY = box.y() + 1;
        for (int perPage : List.of(16, 32, 64)) {
            customButton(
                graphics,
                new PixelRect(box.x() + 1, optionY, box.width() - 2, optionHeight),
                "[" + perPage + "]",
                Action.SET_PAGE_SIZE,
                mouseX,
                mouseY,
                perPage == devState.cosmeticsPerPage(),
                true,
                Integer.toString(perPage)
            );
            optionY += optionHeight;
        }
    }

    private void renderCoinBalance(class_332 graphics, PixelRect box, int mouseX, int mouseY) {
        final var hovered = box.contains(mouseX, mouseY);
        if (coinMenuOpen || hovered) {
            backgroundFill(
                graphics,
                box,
                theme.cardHover(),
                theme.cardHoverSprite()
            );
        }
        // The coin icon is 4 px shorter than the box, clamped to 7..13 px, and centred vertically
        // with at least 1 px above it.
        final var coinSize = Math.max(7, Math.min(13, box.height() - 4));
        final var coinX = box.x() + 5;
        final var coinY = box.y() + Math.max(1, (box.height() - coinSize) / 2);
        renderCoinIcon(graphics, coinX, coinY, coinSize);
        final var textX = coinX + coinSize + 4;
        // Text is drawn at scale 1.2, so the free space is divided by 1.2 to get the unscaled
        // width fit expects. Example: 70 px free gives 58.
        final var maxTextWidth = Math.max(1, (int) Math.floor((box.right() - textX - 4) / HEADER_BALANCE_TEXT_SCALE));
        final var value = fit(
            coinBalanceLabel(displayedCoinBalance(), SybevexDevMode.enabled()),
            maxTextWidth
        );
        scaledText(
            graphics,
            headerText(value),
            textX,
            currencyTextY(coinY, coinSize, scaledPixels(this.field_22793.field_2000, HEADER_BALANCE_TEXT_SCALE)),
            theme.text(),
            HEADER_BALANCE_TEXT_SCALE,
            true
        );
        // Registered every frame, hovered or not.
        addHotspot(new Hotspot(box, Action.OPEN_STARS_PAGE, -1));
    }

    private void renderCoinOverlay(class_332 graphics, PixelRect catalogue, int mouseX, int mouseY) {
        // Cleared first so a closed menu leaves no stale rectangle for later frames.
        coinMenuRect = null;
        final var balance = coinBalanceRect;
        // Without a balance rect there is nothing to anchor to, so the hover timer resets.
        if (balance == null) {
            coinHoverStartedNanos = 0L;
            return;
        }
        if (!coinMenuOpen) {
            if (!balance.contains(mouseX, mouseY)) {
                coinHoverStartedNanos = 0L;
                return;
            }
            final var now = System.nanoTime();
            // 0 means "not hovering"; the first hovered frame starts the delay.
            if (coinHoverStartedNanos == 0L) {
                coinHoverStartedNanos = now;
            }
            if (coinTooltipReady(
                coinHoverStartedNanos,
                now,
                layout.catalogueLayout().coinHoverDelayMillis()
            )) {
                renderExactCoinTooltip(graphics, catalogue, balance);
            }
            return;
        }
        // While the menu is open the hover tooltip is suppressed, and the delay restarts from zero
        // after it closes.
        coinHoverStartedNanos = 0L;
        final var menuWidth = Math.max(142, balance.width());
        // Holds two text lines plus three 16 px buttons at y+29, y+47 and y+65, which end at y+81
        // with 5 px to spare.
        final var menuHeight = 86;
        // Right-aligned to the balance box but kept 4 px inside the catalogue. The left margin
        // wins when the catalogue is narrower than the menu.
        final var x = Math.max(
            catalogue.x() + 4,
            Math.min(balance.right() - menuWidth, catalogue.right() - menuWidth - 4)
        );
        var y = balance.bottom() + 3;
        // Opens above the balance when there is no room below.
        if (y + menuHeight > catalogue.bottom() - 3) {
            y = balance.y() - menuHeight - 3;
        }
        final var menu = new PixelRect(x, y, menuWidth, menuHeight);
        coinMenuRect = menu;
        // Opacity is the header rect's opacity times the compact-view opacity, e.g. 0.8 * 0.5 =
        // 0.4.
        roundedFill(
            graphics,
            menu,
            backgroundColor(
                theme.editorSurface(),
                effectiveLayoutRect("header").opacity()
                    * layout.catalogueLayout().coinCompactViewOpacity()
            ),
            theme.editorSurfaceSprite()
        );
        roundedFill(graphics, menu, theme.border(), theme.borderSprite());
        graphics.method_51433(
            this.field_22793,
            fit(layout.catalogueLayout().coinCompactViewText(), menu.width() - 14),
            menu.x() + 7,
            menu.y() + 6,
            theme.text(),
            false
        );
        graphics.method_51433(
            this.field_22793,
            exactCoinBalance(displayedCoinBalance(), SybevexDevMode.enabled()) + " Stars",
            menu.x() + 7,
            menu.y() + 17,
            theme.muted(),
            false
        );
        renderCoinMenuButton(
            graphics,
            new PixelRect(menu.x() + 5, menu.y() + 29, menu.width() - 10, 16),
            "Buy Stars",
            Action.BUY_COINS,
            mouseX,
            mouseY
        );
        renderCoinMenuButton(
            graphics,
            new PixelRect(menu.x() + 5, menu.y() + 47, menu.width() - 10, 16),
            "View transactions",
            Action.VIEW_COIN_TRANSACTIONS,
            mouseX,
            mouseY
        );
        renderCoinMenuButton(
            graphics,
            new PixelRect(menu.x() + 5, menu.y() + 65, menu.width() - 10, 16),
            "Redeem Code",
            Action.OPEN_PROMO_CODE,
            mouseX,
            mouseY
        );
    }

    private void renderCoinMenuButton(
        class_332 graphics,
        PixelRect button,
        String label,
        Action action,
        int mouseX,
        int mouseY
    ) {
        final var hovered = button.contains(mouseX, mouseY);
        backgroundFill(
            graphics,
            button,
            hovered ? theme.cardHover() : theme.card(),
            hovered ? theme.cardHoverSprite() : theme.cardSprite()
        );
        graphics.method_51433(
            this.field_22793,
            fit(label, button.width() - 10),
            button.x() + 5,
            button.y() + Math.max(3, (button.height() - 8) / 2),
            theme.text(),
            true
        );
        addHotspot(new Hotspot(button, action, -1));
    }

    private void renderExactCoinTooltip(class_332 graphics, PixelRect catalogue, PixelRect balance) {
        final var value = exactCoinBalance(displayedCoinBalance(), SybevexDevMode.enabled())
            + " Stars";
        final var width = this.field_22793.method_1727(value) + 10;
        final var x = Math.max(
            catalogue.x() + 3,
            Math.min(balance.right() - width, catalogue.right() - width - 3)
        );
        // Unlike the mature-content tooltip, this one is never flipped or narrowed. Its width
        // follows the text alone.
        final var y = balance.bottom() + 3;
        final var tooltip = new PixelRect(x, y, width, 16);
        backgroundFill(
            graphics,
            tooltip,
            theme.floatingSurface(),
            theme.floatingSurfaceSprite()
        );
        graphics.method_25300(
            this.field_22793,
            value,
            tooltip.x() + tooltip.width() / 2,
            tooltip.y() + 4,
            theme.text()
        );
    }

    /**
     * Values up to 99,999 are shown exactly. Larger ones are truncated, not rounded, to whole
     * thousands: 123,999 becomes "123k" and 1,500,000 becomes "1500k". Negative values take the
     * exact path.
     */
    static String coinBalanceLabel(long amount) {
        if (amount <= 99_999L) {
            return exactCoinBalance(amount);
        }
        return amount / 1_000L + "k";
    }

    private void renderDollParticles(
        class_332 graphics,
        PixelRect canvas,
        WardrobeActorEmotePreviewRuntime.RenderFrame emoteFrame
    ) {
        final var particles = CosmeticEffectRuntime.sampleWardrobeParticles(
            emoteFrame.emote(),
            emoteFrame.timelineMillis(),
            emoteFrame.mirrored()
        );
        if (particles.isEmpty()) {
            return;
        }
        final var yawRadians = Math.toRadians(dollYawDegrees);
        final var sine = Math.sin(yawRadians);
        final var cosine = Math.cos(yawRadians);
        final var playerScale = dollPlayerScale(canvas);
        final var rootX = canvas.x() + canvas.width() * 0.5;
        final var rootY = canvas.y() + canvas.height() * 0.5 + DOLL_CENTER_Y * playerScale;
        NativeScissor.enable(graphics, canvas.x(), canvas.y(), canvas.right(), canvas.bottom());
        try {
            for (final var particle : particles) {
                final var position = particle.position();
                // Rotates the particle around the vertical axis by the doll's yaw and keeps only
                // the horizontal screen component; depth is discarded.
                final var screenX = position.x() * cosine + position.z() * sine;
                // Size is at least 2 px and at most half the canvas width, but never below 2 even
                // on very narrow canvases.
                final var screenSize = Math.max(
                    2,
                    Math.min(
                        Math.max(2, canvas.width() / 2),
                        (int) Math.round(particle.size() * playerScale)
                    )
                );
                final var x = (int) Math.round(rootX + screenX * playerScale - screenSize / 2.0);
                // Screen y grows downwards, so particle height is subtracted. Both coordinates
                // shift by half the size to centre the square.
                final var y = (int) Math.round(rootY - position.y() * playerScale - screenSize / 2.0);
                final var tint = particleColor(particle.rgba());
                // Alpha zero, which also covers an invalid rgba array, draws nothing.
                if (tint >>> 24 == 0) {
                    continue;
                }
                if (particle.appearance() == null) {
                    roundedFill(
                        graphics,
                        new PixelRect(x, y, screenSize, screenSize),
                        tint,
                        theme.accentSprite()
                    );
                    continue;
                }
                final var binding = SybevexParticleTextureRuntime.guiBinding(
                    particle.appearance(),
                    particle.ordinal()
                );
                NativeBlit.blit(
                    graphics,
                    NativePipeline.GUI_TEXTURED,
                    binding.texture(),
                    x,
                    y,
                    binding.u(),
                    binding.v(),
                    screenSize,
                    screenSize,
                    binding.width(),
                    binding.height(),
                    binding.textureWidth(),
                    binding.textureHeight(),
                    tint
                );
            }
        } finally {
            // Runs even if a draw throws, closing the scissor opened above so it cannot clip later
            // rendering.
            graphics.method_44380();
        }
    }

    /**
     * Packs clamped channels as ARGB. Example: {1.0, 0.5, 0.0, 1.0} gives 0xFFFF8000, since 0.5 *
     * 255 = 127.5 rounds to 128. A null array or one not of length 4 gives 0, fully transparent.
     */
    static int particleColor(double[] rgba) {
        if (rgba == null || rgba.length != 4) {
            return 0;
        }
        final var red = colorChannel(rgba[0]);
        final var green = colorChannel(rgba[1]);
        final var blue = colorChannel(rgba[2]);
        final var alpha = colorChannel(rgba[3]);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Clamps to [0, 1] before scaling. A NaN channel ends up as 0 because Math.round(NaN) is 0.
     */
    private static int colorChannel(double value) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 255.0);
    }

    /**
     * developerMode does not change the label.
     */
    static String coinBalanceLabel(long amount, boolean developerMode) {
        return coinBalanceLabel(amount);
    }

    /**
     * developerMode does not change the result; a negative server balance shows as 0.
     */
    static long activeCoinBalance(boolean developerMode, long serverBalance) {
        return Math.max(0L, serverBalance);
    }

    private void renderSkinCatalogue(
        class_332 graphics,
        PixelRect rect,
        int contentTop,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        // At least 36 px tall. 27 px stay free at the bottom, where the Refresh button sits at
        // bottom-20.
        final var availableHeight = Math.max(36, rect.bottom() - contentTop - 27);
        if (tab == WardrobeTab.MARKETPLACE) {
            // The Marketplace tab shows only a placeholder. Scroll state is zeroed so switching
            // tabs does not carry an old offset.
            catalogueScrollMaximum = 0.0;
            catalogueScrollOffset = 0.0;
            catalogueScrollTarget = 0.0;
            graphics.method_25300(
                this.field_22793,
                "Coming Soon",
                rect.x() + rect.width() / 2,
                contentTop + Math.max(18, availableHeight / 2 - 8),
                theme.text()
            );
            graphics.method_25300(
                this.field_22793,
                "New skins will arrive in the Marketplace later.",
                rect.x() + rect.width() / 2,
                contentTop + Math.max(32, availableHeight / 2 + 8),
                theme.muted()
            );
            return;
        }
        final var saved = selectableSkins(skinState);
        final var accountChoice = activeSkin(skinState) != null;
        final var previousChoice = previousSkin.visible();
        final var itemCount = skinCatalogueItemCount(skinState, previousChoice);
        // Eight items per page: four columns by two rows.
        final var window = catalogueWindow(
            itemCount,
            cataloguePage,
            8,
            0,
            0
        );
        // Keeps the page the window settled on, so the next frame starts from it.
        cataloguePage = window.page();
        final var gap = layout.cardLayout().gapPixels();
        final var availableWidth = Math.max(96, rect.width() - 27);
        // Four columns share the width left after three gaps. Example: 200 px and gap 4 give cards
        // 47 px wide.
        final var cardWidth = Math.max(22, (availableWidth - gap * 3) / 4);
        final var cardHeight = Math.max(42, (availableHeight - gap) / 2);
        catalogueRowStride = cardHeight + gap;
        // This catalogue pages instead of scrolling, so scroll state stays at zero.
        catalogueScrollMaximum = 0.0;
        catalogueScrollOffset = 0.0;
        catalogueScrollTarget = 0.0;
        final var contentViewport = new PixelRect(
            rect.x() + 7,
            contentTop,
            rect.width() - 15,
            availableHeight
        );
        // Hotspots added while cards draw are clipped to this viewport. It is cleared in finally
        // so later hotspots are not clipped.
        hotspotClipRect = contentViewport;
        NativeScissor.enable(
            graphics,
            contentViewport.x(),
            contentViewport.y(),
            contentViewport.right(),
            contentViewport.bottom()
        );
        try {
            final var cards = new ArrayList<PixelRect>();
            for (int localIndex = 0; localIndex < window.itemCount(); localIndex++) {
                final var x = rect.x() + 8 + localIndex % 4 * (cardWidth + gap);
                final var y = contentTop + (localIndex / 4) * (cardHeight + gap);
                final var card = new PixelRect(x, y, cardWidth, cardHeight);
                cards.add(card);
                // Cards crossing the right inset or the viewport bottom are skipped. The second
                // loop uses the same test so backgrounds and contents stay in step.
                if (card.right() <= rect.right() - 11 && card.bottom() <= contentViewport.bottom()) {
                    backgroundFill(graphics, card, theme.card(), theme.cardSprite());
                }
            }
            // Backgrounds are drawn before the batch opens, so previews land over them.
            beginPreviewBatch(PreviewBatchKind.CATALOGUE, contentViewport);
            // Item 0 is the current skin, item 1 the previous skin when shown, the last item adds a skin.
            for (int localIndex = 0; localIndex < cards.size(); localIndex++) {
                final var itemIndex = window.startIndex() + localIndex;
                final var card = cards.get(localIndex);
                if (card.right() > rect.right() - 11 || card.bottom() > contentViewport.bottom()) {
                    continue;
                }
                // The add-skin check comes first, so it wins over the other roles when indices
                // overlap.
                if (itemIndex == itemCount - 1) {
                    renderAddSkinCard(graphics, card, mouseX, mouseY);
                } else if (previousChoice && itemIndex == 1) {
                    renderPreviousSkinCard(graphics, card, mouseX, mouseY, partialTick);
                } else {
                    final var current = itemIndex == 0;
                    // The previous-skin slot takes item 1 only when shown, so every later item
                    // moves down by one. Item 0 is the current card and is never shifted.
                    final var normalIndex = itemIndex
                        - (previousChoice && !current ? 1 : 0);
                    // With the account skin listed, normal index 1 is the account card and saved
                    // skins start at normal index 2; without it they start at 1. Example with both
                    // extra slots shown: item 3 gives normal 2 and saved index 0.
                    final var savedIndex = normalIndex - 1
                        - (accountChoice ? 1 : 0);
                    // A null stored skin here stands for the account skin, shown as "Minecraft
                    // Skin" / "Account". saved.get needs savedIndex below saved.size(), so
                    // itemCount must count exactly these slots.
                    final var stored = current
                        ? activeSkin(skinState)
                        : accountChoice && normalIndex == 1
                            ? null
                            : saved.get(savedIndex);
                    renderSkinCard(graphics, card, stored, current, mouseX, mouseY, partialTick, localIndex);
                }
            }
        } finally {
            finishPreviewBatch();
            hotspotClipRect = null;
            graphics.method_44380();
        }
        renderCatalogueNavigation(
            graphics,
            rect,
            window,
            contentTop,
            availableHeight,
            mouseX,
            mouseY
        );
        customButton(
            graphics,
            new PixelRect(rect.right() - 67, rect.bottom() - 20, 60, 17),
            skinOperationBusy ? "Syncing..." : "Refresh",
            Action.REFRESH_SKINS,
            mouseX,
            mouseY,
            false
        );
    }

    private void renderSkinCard(
        class_332 graphics,
        PixelRect card,
        SybevexSkinRuntime.Stored stored,
        boolean current,
        int mouseX,
        int mouseY,
        float partialTick,
        int slot
    ) {
        final var hovered = card.contains(mouseX, mouseY);
        // The current card reserves 16 px on top for its title. Other cards reserve 27 px at the
        // bottom for the name and model lines at bottom-24 and bottom-12.
        final var titleHeight = current ? 16 : 4;
        final var detailHeight = current ? 4 : 27;
        final var canvas = new PixelRect(
            card.x() + 3,
            card.y() + titleHeight,
            card.width() - 6,
            Math.max(12, card.height() - titleHeight - detailHeight)
        );
        if (current) {
            graphics.method_25300(
                this.field_22793,
                "Current Skin",
                card.x() + card.width() / 2,
                card.y() + 4,
                theme.text()
            );
        }
        extractSkinPreview(graphics, canvas, stored, hovered, mouseX, mouseY, partialTick);
        if (!current) {
            final var name = stored == null ? "Minecraft Skin" : stored.name();
            graphics.method_25300(
                this.field_22793,
                fit(name, card.width() - 8),
                card.x() + card.width() / 2,
                card.bottom() - 24,
                theme.text()
            );
            // Any model other than "slim" shows as "Wide".
            final var model = stored == null
                ? "Account"
                : stored.skin().model().equals("slim") ? "Slim" : "Wide";
            graphics.method_25300(
                this.field_22793,
                model,
                card.x() + card.width() / 2,
                card.bottom() - 12,
                theme.muted()
            );
        }
        final var selectionValue = skinCardSelectionValue(stored, current);
        // A current card with no stored skin gets no selection hotspot.
        if (selectionValue != null) {
            addHotspot(new Hotspot(
                card,
                Action.SELECT_SKIN,
                -1,
                null,
                selectionValue
            ));
        }
        // Drawn after the preview and text so the frame sits on top.
        renderCardFrame(graphics, card, current, true, hovered);
        if (stored != null) {
            // Only stored skins can be deleted. The key includes the slot so each visible card's
            // button is distinct.
            renderStorageDeleteButton(
                graphics,
                card,
                mouseX,
                mouseY,
                "skin-delete-" + slot,
                Action.DELETE_SKIN,
                stored.skin().id()
            );
        }
    }

    private void renderPreviousSkinCard(
        class_332 graphics,
        PixelRect card,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        final var hovered = card.contains(mouseX, mouseY);
        // Same 4 px top and 27 px bottom reserve as non-current skin cards.
        final var canvas = new PixelRect(
            card.x() + 3,
            card.y() + 4,
            card.width() - 6,
            Math.max(12, card.height() - 31)
        );
        extractSkinPreview(graphics, canvas, null, hovered, mouseX, mouseY, partialTick, true);
        graphics.method_25300(
            this.field_22793,
            "Previous",
            card.x() + card.width() / 2,
            card.bottom() - 24,
            theme.text()
        );
        graphics.method_25300(
            this.field_22793,
            fit("Before Wardrobe", card.width() - 8),
            card.x() + card.width() / 2,
            card.bottom() - 12,
            theme.muted()
        );
        addHotspot(new Hotspot(
            card,
            Action.SELECT_SKIN,
            -1,
            null,
            "previous"
        ));
        renderCardFrame(graphics, card, false, true, hovered);
    }

    /**
     * Current card: "account" when a stored skin is active, null otherwise. Other cards: their
     * skin id, or "account" for the account-skin card.
     */
    static String skinCardSelectionValue(
        SybevexSkinRuntime.Stored stored,
        boolean current
    ) {
        if (current) {
            return stored == null ? null : "account";
        }
        return stored == null ? "account" : stored.skin().id();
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

    private enum PriceOrder {
        ANY("Price: Any"),
        LOW_TO_HIGH("Price: Low"),
        HIGH_TO_LOW("Price: High");

        private final String label;
        PriceOrder(String label) { this.label = label; }
        String label() { return label; }

        /**
         * Long.MAX_VALUE always sorts last, even for HIGH_TO_LOW, and two such values compare
         * equal. ANY sorts ascending like LOW_TO_HIGH.
         */
        int compare(long left, long right) {
            if (left == Long.MAX_VALUE || right == Long.MAX_VALUE) {
                return left == right ? 0 : left == Long.MAX_VALUE ? 1 : -1;
            }
            int ascending = Long.compare(left, right);
            return this == HIGH_TO_LOW ? -ascending : ascending;
        }

        PriceOrder next() { return values()[(ordinal() + 1) % values().length]; }
    }

    private void renderCatalogueCardBackgrounds(class_332 graphics, PixelRect rect, int contentTop, int availableHeight,
                                                int cardWidth, int cardHeight, int gap, CatalogueWindow window,
                                                boolean showGroupShops,
                                                List<LocalCosmeticCatalogue.Entry> cosmeticEntries,
                                                List<LocalEmoteWheelStore.Candidate> visibleEmotes,
                                                int mouseX, int mouseY, long nowNanos) {
        MarketplaceEmoteHover hoveredEmote = null;
        // Hover previews are off in filler mode, while editing the layout, and while any prompt,
        // popup, promo-code box or error panel is open.
        boolean hoverEnabled = tab == WardrobeTab.MARKETPLACE && !fillerCosmetics && !editingLayout
                && !promoCodeOpen && purchaseBasket.prompt() == null && settingsPopup == null
                && !sessionErrorPanel.open();
        for (int localIndex = 0; localIndex < window.itemCount(); localIndex++) {
            // The grid has four columns, so localIndex 5 falls in row 1, column 1.
            int pageRow = localIndex / 4;
            int visualRow = WardrobeGroupCatalogue.visualRowForCatalogueRow(pageRow, showGroupShops);
            int index = window.startIndex() + localIndex;
            int column = localIndex % 4;
            PixelRect card = new PixelRect(
                    rect.x() + 8 + column * (cardWidth + gap),
                    contentTop + (int) Math.round((visualRow * (double) catalogueRowStride) - catalogueScrollOffset),
                    cardWidth,
                    cardHeight
            );
            // Skips cards that reach into the 11px right margin kept for the scrollbar, and cards
            // lying wholly above or below the viewport. Partly visible cards are still drawn.
            if (card.right() > rect.right() - 11 || card.bottom() <= contentTop
                    || card.y() >= contentTop + availableHeight) continue;
            boolean hovered = card.contains(mouseX, mouseY);
            backgroundFill(graphics, card, hovered ? theme.cardHover() : theme.card(),
                    hovered ? theme.cardHoverSprite() : theme.cardSprite());
            FillerCosmetic filler = fillerCosmetics ? fillerAt(index) : null;
            LocalCosmeticCatalogue.Entry entry = !fillerCosmetics && index < cosmeticEntries.size()
                    ? cosmeticEntries.get(index) : null;
            // Emotes follow the cosmetic entries in one index space, so index
            // cosmeticEntries.size() + k is emote k. A negative emoteIndex means the slot is a
            // cosmetic entry.
            int emoteIndex = index - cosmeticEntries.size();
            LocalEmoteWheelStore.Candidate emoteEntry = !fillerCosmetics
                    && emoteIndex >= 0 && emoteIndex < visibleEmotes.size()
                    ? visibleEmotes.get(emoteIndex) : null;
            if (hoverEnabled && hovered && emoteEntry != null) {
                SybevexWardrobeRuntime.EmoteItem item = SybevexWardrobeRuntime
                        .emoteItem(emoteEntry).orElse(null);
                if (item != null) hoveredEmote = new MarketplaceEmoteHover(index, item.cosmeticId());
            }
            // Listings exist only on the marketplace tab. A filler slot takes priority, then an
            // emote, then a cosmetic entry.
            MarketplaceListing listing = tab == WardrobeTab.MARKETPLACE
                    ? filler != null ? fillerListing(index, filler)
                    : emoteEntry != null ? listingFor(emoteEntry) : listingFor(entry) : null;
            int detailsHeight = cardDetailsHeight(listing);
            PixelRect canvas = new PixelRect(card.x() + 3, card.y() + 3, card.width() - 6,
                    Math.max(10, card.height() - detailsHeight - 6));
            backgroundFill(graphics, canvas, hovered ? theme.previewCanvasHover() : theme.previewCanvas(),
                    hovered ? theme.previewCanvasHoverSprite() : theme.previewCanvasSprite());
        }
        // Runs on every call, including when nothing is hovered, so the gate also receives null
        // once the hover ends. When several hovered cards match, the last one wins.
        marketplaceEmoteHover.update(hoveredEmote, nowNanos);
    }

    private void resetCoinBalance(long balance) {
        testCoinBalance = activeCoinBalance(SybevexDevMode.enabled(), balance);
        coinBalanceAnimation.jumpTo(testCoinBalance);
        // Clears initialised so the next accepted balance also jumps instead of animating.
        coinBalanceInitialized = false;
    }

    /** Animates balance changes once initialised; the first accepted balance is shown immediately. */
    private void acceptCoinBalance(long balance) {
        long next = activeCoinBalance(SybevexDevMode.enabled(), balance);
        // A repeated balance only marks the animation initialised, so an animation already running
        // is not restarted.
        if (next == testCoinBalance && coinBalanceAnimation.target() == next) {
            coinBalanceInitialized = true;
            return;
        }
        testCoinBalance = next;
        // The first balance after a reset jumps straight to its value. Only later changes animate
        // from the currently shown value.
        if (coinBalanceInitialized) coinBalanceAnimation.animateTo(next, System.nanoTime());
        else coinBalanceAnimation.jumpTo(next);
        coinBalanceInitialized = true;
    }

    private void changeCoinBalance(long balance) {
        // Sets initialised first so that an explicit change animates even when no balance had been
        // accepted yet.
        coinBalanceInitialized = true;
        acceptCoinBalance(balance);
    }

    private long displayedCoinBalance() { return coinBalanceAnimation.value(System.nanoTime()); }

    /** Developer coin grant; saturates at {@link Long#MAX_VALUE} instead of overflowing. */
    static long developerCoinGrant(long balance) {
        // Negative balances count as 0, so -50 gives 1000. Any balance above Long.MAX_VALUE - 1000
        // gives Long.MAX_VALUE.
        long current = Math.max(0L, balance);
        return current > Long.MAX_VALUE - 1000L ? Long.MAX_VALUE : current + 1000L;
    }

    /** Purchases use the clamped balance regardless of developer mode. */
    static long availablePurchaseBalance(boolean developerMode, long balance) {
        return Math.max(0L, balance);
    }


    /** True once the tooltip delay has elapsed since the hover started. */
    static boolean coinTooltipReady(long startedNanos, long nowNanos, int delayMillis) {
        // Zero means no hover has started. The delay is widened to long before multiplying, so 500
        // ms becomes 500,000,000 ns without int overflow. Subtracting the timestamps keeps the
        // check correct across a nanoTime wraparound.
        return startedNanos != 0L && nowNanos - startedNanos >= delayMillis * 1_000_000L;
    }

    /** Groups every three digits with a comma using the root locale. */
    static String exactCoinBalance(long amount) {
        // Negative amounts print as 0. The root locale always gives comma grouping, so 1234567
        // becomes "1,234,567" in every locale.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }

    private static String exactCoinBalance(long amount, boolean developerMode) {
        return exactCoinBalance(amount);
    }

    private static PixelRect catalogueElementBox(PixelRect catalogue, WardrobeCatalogueLayout.Element element) {
        // Element coordinates are fractions of the catalogue box. For example, width 200 and x
        // 0.25 place the element 50px from the left.
        int x = catalogue.x() + (int) Math.round(catalogue.width() * element.x());
        int y = catalogue.y() + (int) Math.round(catalogue.height() * element.y());
        int width = Math.max(4, (int) Math.round(catalogue.width() * element.width()));
        int height = Math.max(4, (int) Math.round(catalogue.height() * element.height()));
        // Clamps to the catalogue's right and bottom edges, but the 4px minimum still wins, so an
        // element that starts near the edge can overflow it.
        if (x + width > catalogue.right()) width = Math.max(4, catalogue.right() - x);
        if (y + height > catalogue.bottom()) height = Math.max(4, catalogue.bottom() - y);
        return new PixelRect(x, y, width, height);
    }

    static int catalogueContentTop(int catalogueY, int... headerBottoms) {
        // Content starts at least 55px below the catalogue top and 5px below the lowest header.
        // For example, catalogueY 10 with a header bottom of 70 gives 75.
        int contentTop = catalogueY + 55;
        for (int bottom : headerBottoms) {
            contentTop = Math.max(contentTop, bottom + 5);
        }
        return contentTop;
    }

    static List<PixelRect> accessoryScopeButtonRects(PixelRect catalogue, int headerBottom) {
        // One button per scope in values() order, the same order renderAccessoryScopeControls
        // draws them in.
        return catalogueControlRow(catalogue, headerBottom, AccessoryScope.values().length, 20);
    }

    /** Body-part row followed by the sorting row beneath it. */
    static List<PixelRect> catalogueFilterButtonRects(PixelRect catalogue, int headerBottom, boolean includePrice) {
        List<PixelRect> bodyParts = catalogueControlRow(catalogue, headerBottom, 6, 16);
        // The sorting row always has the date button and adds the price button only when
        // includePrice is set, giving at most 8 rects.
        List<PixelRect> sorting = catalogueControlRow(catalogue, bodyParts.getLast().bottom(),
                includePrice ? 2 : 1, 16);
        List<PixelRect> controls = new ArrayList<>(8);
        controls.addAll(bodyParts);
        controls.addAll(sorting);
        return List.copyOf(controls);
    }

    static List<PixelRect> skinBodyPartButtonRects(PixelRect catalogue, int headerBottom) {
        return catalogueControlRow(catalogue, headerBottom, 6, 16);
    }

    static List<PixelRect> catalogueSortButtonRects(PixelRect catalogue, int headerBottom, boolean includePrice) {
        return catalogueControlRow(catalogue, headerBottom, includePrice ? 2 : 1, 16);
    }

    /** Evenly spaced buttons across the catalogue width; the last one takes any leftover pixels. */
    private static List<PixelRect> catalogueControlRow(PixelRect catalogue, int headerBottom, int count, int height) {
        // Buttons are at least 7px wide, so a narrow catalogue can push them past the right edge.
        // For x 0, width 200 and count 6: left 7, right 193, available 171, width 28, and the last
        // button sits at x 162 with width 31.
        int gap = 3;
        int left = catalogue.x() + 7;
        int right = catalogue.right() - 7;
        // Keeps the row at least 36px below the catalogue top and 3px below the header.
        int top = Math.max(catalogue.y() + 36, headerBottom + 3);
        int available = Math.max(count * 7, right - left - gap * (count - 1));
        int width = Math.max(7, available / count);
        List<PixelRect> buttons = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int x = left + index * (width + gap);
            int buttonWidth = index == count - 1 ? Math.max(7, right - x) : width;
            buttons.add(new PixelRect(x, top, buttonWidth, height));
        }
        return List.copyOf(buttons);
    }

    private void renderAccessoryScopeControls(class_332 graphics, List<PixelRect> buttons, int mouseX, int mouseY) {
        AccessoryScope[] scopes = AccessoryScope.values();
        // Draws only as many scopes as there are rects.
        for (int index = 0; index < Math.min(scopes.length, buttons.size()); index++) {
            AccessoryScope scope = scopes[index];
            customButton(graphics, buttons.get(index), scope.label(), Action.FILTER_ACCESSORY_SCOPE, mouseX, mouseY,
                    accessoryScope == scope, false, scope.name());
        }
    }

    private void renderCatalogueFilterControls(class_332 graphics, List<PixelRect> buttons, int mouseX, int mouseY) {
        int offset = 0;
        // In the body section the first six rects are the body-part buttons, so the sort buttons
        // start at index 6. The rects must come from catalogueFilterButtonRects in the same order.
        if (section == WardrobeSection.BODY) {
            List<BodyPartFilter> bodyFilters = List.of(BodyPartFilter.ALL, BodyPartFilter.HEAD, BodyPartFilter.TORSO,
                    BodyPartFilter.ARMS, BodyPartFilter.LEGS, BodyPartFilter.SKINS);
            for (int index = 0; index < bodyFilters.size(); index++) {
                BodyPartFilter filter = bodyFilters.get(index);
                customButton(graphics, buttons.get(index), filter.shortLabel(), Action.SELECT_BODY_PART,
                        mouseX, mouseY, bodyPartFilter == filter, false, filter.token());
            }
            // Skins have no sorting controls.
            if (bodyPartFilter == BodyPartFilter.SKINS) return;
            offset = bodyFilters.size();
        }
        customButton(graphics, buttons.get(offset), creationOrder.label(), Action.FILTER_DATE, mouseX, mouseY,
                creationOrder != CreationOrder.NEWEST);
        // The price button reads buttons.get(offset + 1), so on the marketplace tab the caller
        // must have built the rects with includePrice set to true.
        if (tab != WardrobeTab.MARKETPLACE) return;
        customButton(graphics, buttons.get(offset + 1), priceOrder.label(), Action.FILTER_PRICE, mouseX, mouseY,
                priceOrder != PriceOrder.ANY);
    }

    private void renderCatalogueNavigation(class_332 graphics, PixelRect rect, CatalogueWindow window, int contentTop,
                                           int contentHeight, int mouseX, int mouseY) {
        int footerY = rect.bottom() - 20;
        // The page index is zero-based but shown one-based.
        String pageLabel = "Page " + (window.page() + 1) + " / " + window.pageCount();
        int labelWidth = field_22793.method_1727(pageLabel) + 10;
        int center = rect.x() + rect.width() / 2;
        // The arrow buttons, 20px wide, sit 4px outside the label's padded width on each side.
        customButton(graphics, new PixelRect(center - labelWidth / 2 - 24, footerY, 20, 17), "<",
                Action.PREVIOUS_PAGE, mouseX, mouseY, false);
        graphics.method_25300(field_22793, pageLabel, center, footerY + 5, theme.muted());
        customButton(graphics, new PixelRect(center + labelWidth / 2 + 4, footerY, 20, 17), ">",
                Action.NEXT_PAGE, mouseX, mouseY, false);
        renderCatalogueScrollbar(graphics, rect, contentTop, contentHeight);
    }

    /** Thumb size is proportional to the visible share of the scrollable content. */
    private void renderCatalogueScrollbar(class_332 graphics, PixelRect rect, int contentTop, int contentHeight) {
        int trackHeight = Math.max(8, contentHeight);
        PixelRect track = new PixelRect(rect.right() - 7, contentTop, 4, trackHeight);
        // The track and thumb rects are kept in fields for later hit tests against the drawn
        // positions.
        catalogueScrollTrackRect = track;
        backgroundFill(graphics, track, theme.card(), theme.cardSprite());
        // The thumb shares the track in proportion to the visible content. Track 100 with maximum
        // 300 gives a thumb of 100*100/400 = 25. Offset 150 then places it 38px down, from 75 *
        // 0.5 = 37.5 rounded.
        int thumbHeight = catalogueScrollMaximum <= 0.0 ? track.height()
                : Math.max(8, (int) Math.round(
                track.height() * track.height() / (track.height() + catalogueScrollMaximum)));
        int travel = track.height() - thumbHeight;
        int thumbY = track.y() + (catalogueScrollMaximum <= 0.0 ? 0
                : (int) Math.round(travel * catalogueScrollOffset / catalogueScrollMaximum));
        catalogueScrollThumbRect = new PixelRect(track.x(), thumbY, track.width(), thumbHeight);
        roundedFill(graphics, catalogueScrollThumbRect, theme.accent(), theme.accentSprite());
    }

    /** Fades the surface colour in or out line by line along the top or bottom edge of the viewport. */
    private void renderCatalogueFade(class_332 graphics, PixelRect viewport, boolean top) {
        // The fade is a quarter of the viewport height, clamped to 1 to 18 rows.
        int height = Math.min(18, Math.max(1, viewport.height() / 4));
        int base = theme.surface();
        int baseAlpha = base >>> 24 & 0xff;
        for (int offset = 0; offset < height; offset++) {
            double progress = (offset + 1.0) / height;
            // At the top edge the first row gets strength (height-1)/height and the last row 0. At
            // the bottom edge the last row gets full strength.
            double strength = top ? 1.0 - progress : progress;
            int alpha = (int) Math.round(baseAlpha * activeBackgroundOpacity * strength);
            int y = top ? viewport.y() + offset : viewport.bottom() - height + offset;
            // Keeps the surface RGB and replaces only its alpha byte.
            graphics.method_25294(viewport.x(), y, viewport.right(), y + 1, base & 0xffffff | alpha << 24);
        }
    }

    /**
     * These heights must match the branches of renderCardDetails. CREATOR_STACK is 35, or 45 with
     * a visible sale, plus whatever scaledPixels(22, priceScale) adds beyond 22.
     */
    private int cardDetailsHeight(MarketplaceListing listing) {
        if (listing == null) return 25;
        if (listing.sale() != null
                && layout.saleDisplayMode() == WardrobeUiLayoutStore.SaleDisplayMode.BOTTOM_STRIP) {
            return 25;
        }
        return switch (layout.priceDisplayMode()) {
            case IN_FRAME_RIGHT -> 25;
            case DETAILS_GRID -> 29;
            case CREATOR_STACK -> listing.sale() != null
                    && layout.saleDisplayMode() != WardrobeUiLayoutStore.SaleDisplayMode.HOVER_INFO
                    ? 45 + scaledPixels(22, layout.cardLayout().priceScale()) - 22
                    : 35 + scaledPixels(22, layout.cardLayout().priceScale()) - 22;
        };
    }

    private void renderCardDetails(class_332 graphics, PixelRect card, PixelRect canvas,
                                   String name, String creator,
                                   SybevexWardrobeRuntime.CreatorIdentity creatorIdentity,
                                   MarketplaceListing listing) {
        int x = card.x() + 4;
        int y = canvas.bottom() + 2;
        int width = card.width() - 8;
        if (listing == null) {
            graphics.method_51433(field_22793, fit(name, width), x, y, theme.text(), false);
            renderCreatorName(graphics, creator, creatorIdentity, x, y + 10, width);
            return;
        }
        if (listing.sale() != null
                && layout.saleDisplayMode() == WardrobeUiLayoutStore.SaleDisplayMode.BOTTOM_STRIP) {
            graphics.method_51433(field_22793, fit(name, width), x, y, theme.text(), false);
            renderCreatorName(graphics, creator, creatorIdentity, x, y + 10, width);
            return;
        }
        switch (layout.priceDisplayMode()) {
            case IN_FRAME_RIGHT -> {
                graphics.method_51433(field_22793, fit(name, width), x, y, theme.text(), false);
                renderCreatorName(graphics, creator, creatorIdentity, x, y + 10, width);
            }
            case CREATOR_STACK -> {
                graphics.method_51433(field_22793, fit(name, width), x, y, theme.text(), false);
                renderCreatorName(graphics, creator, creatorIdentity, x, y + 10, width);
            }
            case DETAILS_GRID -> {
                double priceScale = layout.cardLayout().priceScale();
                // The price cell is at least 30px wide and at most half the width, but never below
                // 30. The name and creator cells take the rest, less a 3px gap.
                int priceWidth = Math.min(
                        Math.max(30, priceContentWidth(listing.price(), priceScale)
                                + scaledPixels(8, priceScale)),
                        Math.max(30, width / 2));
                int leftWidth = Math.max(8, width - priceWidth - 3);
                int gridHeight = Math.max(18, card.bottom() - y - 3);
                // Splits the grid into two rows with a 2px gap. The creator row takes any odd
                // leftover pixel.
                int rowHeight = Math.max(8, (gridHeight - 2) / 2);
                PixelRect nameCell = new PixelRect(x, y, leftWidth, rowHeight);
                PixelRect creatorCell = new PixelRect(x, y + rowHeight + 2,
                        leftWidth, Math.max(8, gridHeight - rowHeight - 2));
                PixelRect priceCell = new PixelRect(card.right() - priceWidth - 4, y,
                        priceWidth, gridHeight);
                backgroundFill(graphics, nameCell, theme.card(), theme.cardSprite());
                backgroundFill(graphics, creatorCell, theme.card(), theme.cardSprite());
                graphics.method_51433(field_22793, fit(name, nameCell.width() - 6),
                        nameCell.x() + 3, nameCell.y() + 2, theme.text(), false);
                renderCreatorName(graphics, creator, creatorIdentity, creatorCell.x() + 3,
                        creatorCell.y() + 2, creatorCell.width() - 6);
            }
        }
    }

    record CreatorAvatarSource(String key, URI uri, int expectedSize, int maximumBytes) {}

    private void renderCreatorName(
            final class_332 graphics,
            final String creator,
            final SybevexWardrobeRuntime.CreatorIdentity creatorIdentity,
            final int x,
            final int y,
            final int width
    ) {
        final dev.sybevex.editor.core.WardrobeCardLayout.CreatorHeadLayout head = layout.cardLayout().creatorHead();
        // Rounded layout sizes are clamped to at least 1 pixel.
        final int headWidth = Math.max(1, (int) Math.round(head.resolvedWidth()));
        final int headHeight = Math.max(1, (int) Math.round(head.resolvedHeight()));
        final int offsetX = (int) Math.round(head.resolvedOffsetX());
        final int offsetY = (int) Math.round(head.resolvedOffsetY());
        final int headX = head.side() == dev.sybevex.editor.core.WardrobeCardLayout.CreatorHeadSide.LEFT
                ? x + offsetX : x + width - headWidth + offsetX;
        // 9 is the font's line height
        final int headY = y + (9 - headHeight) / 2 + offsetY;
        final int textX = head.side() == dev.sybevex.editor.core.WardrobeCardLayout.CreatorHeadSide.LEFT
                ? headX + headWidth + 2 : x;
        // With the head on the right, the name fills the space before it. For example, width 50
        // with a 9-pixel head and offset 0 gives headX = x + 41 and textWidth 39. A value of 0 or
        // less skips the name, but the head is still drawn.
        final int textWidth = head.side() == dev.sybevex.editor.core.WardrobeCardLayout.CreatorHeadSide.LEFT
                ? x + width - textX : headX - textX - 2;
        renderCreatorHead(graphics, creator, creatorIdentity, headX, headY, headWidth, headHeight);
        final boolean group = creatorIdentity != null && "group".equals(creatorIdentity.kind());
        if (textWidth > 0) {
            graphics.method_51433(field_22793, fit(creator, textWidth), textX, y,
                    group ? theme.accent() : theme.muted(), false);
        }
        // The group hotspot spans the full width and the vertical union of the text line and the
        // head. Index -1 marks it as not tied to a card.
        if (group && creatorIdentity.id() != null) {
            final int hotspotTop = Math.min(y, headY);
            final int hotspotBottom = Math.max(y + 9, headY + headHeight);
            addHotspot(new Hotspot(new PixelRect(x, hotspotTop, width, hotspotBottom - hotspotTop),
                    Action.OPEN_GROUP, -1, null, creatorIdentity.id()));
        }
    }

    private void renderCreatorHead(
            final class_332 graphics,
            final String creator,
            final SybevexWardrobeRuntime.CreatorIdentity creatorIdentity,
            final int x,
            final int y,
            final int width,
            final int height
    ) {
        final CreatorAvatar avatar = creatorAvatar(creator, creatorIdentity);
        if (avatar != null) {
            NativeBlit.blit(graphics, NativePipeline.GUI_TEXTURED, avatar.textureId(),
                    x, y, 0.0f, 0.0f, width, height, avatar.width(), avatar.height(),
                    avatar.width(), avatar.height(), 0xFFFFFFFF);
        } else if (creatorIdentity != null && "group".equals(creatorIdentity.kind())) {
            NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED, WARDROBE_LOGO_SPRITE,
                    x, y, width, height, 0xFFFFFFFF);
        } else {
            // A name-based UUID gives each creator name the same fallback head on every frame.
            final UUID fallbackId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + creator).getBytes(StandardCharsets.UTF_8));
            final class_8685 fallback = class_1068.method_4648(fallbackId);
            // The fallback head stays square and is centred in the head box.
            final int size = Math.min(width, height);
            FabricPlayerHeadRenderer.draw(graphics, fallback, x + (width - size) / 2, y + (height - size) / 2, size);
        }
    }

    private CreatorAvatar creatorAvatar(
            final String creator,
            final SybevexWardrobeRuntime.CreatorIdentity creatorIdentity
    ) {
        final CreatorAvatarSource source = creatorAvatarSource(creator, creatorIdentity);
        if (source == null) {
            return null;
        }
        final CreatorAvatar cached = creatorAvatars.get(source.key());
        if (cached != null) {
            return cached;
        }
        // The 128 cap counts both loaded and in-flight avatars. Failed keys are never retried
        // while this screen exists. Set.add returning false stops a second request for a key that
        // is already loading.
        if (!creatorAvatarsDisposed && !failedCreatorAvatars.contains(source.key())
                && creatorAvatars.size() + loadingCreatorAvatars.size() < MAX_CREATOR_AVATARS
                && loadingCreatorAvatars.add(source.key())) {
            requestCreatorAvatar(source);
        }
        // Returns null while the avatar is loading or has failed, so the caller draws the
        // fallback.
        return null;
    }

    private void requestCreatorAvatar(final CreatorAvatarSource source) {
        // The supplier cannot throw checked exceptions, so failures are wrapped. An interrupt
        // re-sets the thread flag before the failure is reported.
        CompletableFuture.supplyAsync(() -> {
            try {
                return downloadCreatorAvatar(source);
            } catch (final IOException exception) {
                throw new CompletionException(exception);
            } catch (final InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new CompletionException(exception);
            }
        }, class_156.method_27958()).whenCompleteAsync((image, failure) -> {
            // Leaves the loading set on every path, which frees room under the 128 cap after both
            // success and failure.
            loadingCreatorAvatars.remove(source.key());
            if (failure != null || image == null) {
                failedCreatorAvatars.add(source.key());
                return;
            }
            // Rechecked here because the screen may have been disposed, or the cap filled, while
            // the download ran. Nothing else owns the image, so it is closed.
            if (creatorAvatarsDisposed || creatorAvatars.size() >= MAX_CREATOR_AVATARS) {
                image.close();
                return;
            }
            // Hashing the key to a name UUID gives every key, including URI-based group keys, a
            // fixed and valid texture path.
            final class_2960 textureId = SybevexResourceIds.id("dynamic/creator_avatar/"
                    + UUID.nameUUIDFromBytes(source.key().getBytes(StandardCharsets.UTF_8)));
            final class_1043 texture;
            try {
                // If construction throws, the image is closed here. After this point, failure
                // paths close only the texture.
                texture = new NativeDynamicTexture(() -> "Sybevex creator avatar " + source.key(), image);
            } catch (final RuntimeException | Error exception) {
                image.close();
                failedCreatorAvatars.add(source.key());
                return;
            }
            // If registration or the cache insert throws, the texture is closed and the key is
            // marked failed. The exception still propagates.
            boolean registered = false;
            try {
                field_22787.method_1531().method_4616(textureId, texture);
                creatorAvatars.put(source.key(),
                        new CreatorAvatar(textureId, image.method_4307(), image.method_4323()));
                registered = true;
            } finally {
                if (!registered) {
                    texture.close();
                    failedCreatorAvatars.add(source.key());
                }
            }
        }, field_44944);
    }

    /**
     * The name is checked against PLAYER_NAME before being joined into the URL, so it cannot add
     * path segments or a query.
     */
    static URI creatorAvatarUri(final String creator) {
        if (creator == null || !PLAYER_NAME.matcher(creator).matches()) {
            throw new IllegalArgumentException("Creator must be a valid Minecraft player name");
        }
        return URI.create("https://mc-heads.net/avatar/" + creator + "/16.png");
    }

    static CreatorAvatarSource creatorAvatarSource(
            final String creator,
            final SybevexWardrobeRuntime.CreatorIdentity identity
    ) {
        // This moderation-test identity always resolves to the fixed SampleStudio avatar.
        if (identity != null && "minecraft".equals(identity.kind())
                && "sybevex:moderation-test".equals(identity.id())) {
            return new CreatorAvatarSource(
                    "minecraft:samplestudio", creatorAvatarUri("SampleStudio"), 16, MAX_CREATOR_AVATAR_BYTES);
        }
        // The group key prefers the id and falls back to the icon URI. Group icons must be 256 by
        // 256 pixels and at most 1 MiB.
        if (identity != null && "group".equals(identity.kind())) {
            return new CreatorAvatarSource("group:"
                    + (identity.id() == null ? identity.iconUri() : identity.id()),
                    identity.iconUri(), 256, MAX_GROUP_ICON_BYTES);
        }
        // For non-group identities, creator must be non-null. Names that fail the pattern get no
        // download and use the fallback head.
        if (!PLAYER_NAME.matcher(creator).matches()) {
            return null;
        }
        // The key is lower-cased with Locale.ROOT so name case variants share one cache entry,
        // while the URI keeps the original case.
        return new CreatorAvatarSource("minecraft:" + creator.toLowerCase(Locale.ROOT),
                creatorAvatarUri(creator), 16, MAX_CREATOR_AVATAR_BYTES);
    }

    private static class_1011 downloadCreatorAvatar(final CreatorAvatarSource source)
            throws IOException, InterruptedException {
        final HttpRequest request = HttpRequest.newBuilder(source.uri())
                .timeout(CREATOR_AVATAR_TIMEOUT)
                .header("Accept", "image/png")
                .header("User-Agent", "Sybevex-Mod/0.2")
                .GET()
                .build();
        final HttpResponse<InputStream> response = CREATOR_AVATAR_HTTP.send(
                request, HttpResponse.BodyHandlers.ofInputStream());
        // try-with-resources closes the body on every path, including non-200 responses.
        try (final InputStream input = response.body()) {
            if (response.statusCode() != 200) {
                throw new IOException("Creator avatar service returned HTTP " + response.statusCode());
            }
            // Reading one byte past the limit detects oversized bodies without reading them fully.
            // With a 64 KiB limit, up to 65537 bytes are read, and 65537 is rejected. An empty
            // body is rejected too.
            final byte[] bytes = input.readNBytes(source.maximumBytes() + 1);
            if (bytes.length == 0 || bytes.length > source.maximumBytes()) {
                throw new IOException("Creator avatar exceeded its response limit");
            }
            final class_1011 image = class_1011.method_49277(bytes);
            // Both dimensions must equal expectedSize exactly. The decoded image is closed before
            // throwing so it is not leaked.
            if (image.method_4307() != source.expectedSize() || image.method_4323() != source.expectedSize()) {
                final int width = image.method_4307();
                final int height = image.method_4323();
                image.close();
                throw new IOException("Creator avatar must be " + source.expectedSize() + "x"
                        + source.expectedSize() + " pixels, not " + width + "x" + height);
            }
            return image;
        }
    }

    private void renderCardPrice(
            final class_332 graphics,
            final PixelRect card,
            final PixelRect canvas,
            final MarketplaceListing listing,
            final boolean owned
    ) {
        // Prices appear only on the marketplace tab. Owned items show "Owned" even without a
        // listing.
        if (tab != WardrobeTab.MARKETPLACE || (!owned && listing == null)) {
            return;
        }
        final PixelRect priceBox = cardPriceBox(card, canvas, listing);
        backgroundFill(graphics, priceBox, theme.floatingSurface(), theme.floatingSurfaceSprite());
        final PixelRect content = inset(priceBox, layout.cardLayout().pricePaddingPixels());
        if (owned) {
            final String label = "Owned";
            // The "Owned" scale is the smallest of the configured scale, the width fit and the
            // height fit, with text 8 pixels tall. For example, 20 free pixels and a 30-pixel
            // label cap the scale at 0.67. An empty content box gives 0, and nothing is drawn.
            final double scale = Math.min(layout.cardLayout().priceScale(),
                    Math.min((double) content.width() / field_22793.method_1727(label), content.height() / 8.0D));
            if (scale <= 0.0D) {
                return;
            }
            scaledText(graphics, label,
                    content.x() + centeredContentOffset(content.width(),
                            scaledPixels(field_22793.method_1727(label), scale)),
                    content.y() + centeredContentOffset(content.height(), scaledPixels(8, scale)),
                    theme.text(), scale);
        } else {
            renderPrice(graphics, content, listing, true);
        }
    }

    private void renderPrice(
            final class_332 graphics,
            final PixelRect box,
            final MarketplaceListing listing,
            final boolean centered
    ) {
        final boolean compactSale = listing.sale() != null
                && (layout.saleDisplayMode() == dev.sybevex.editor.core.WardrobeUiLayoutStore.SaleDisplayMode.HOVER_INFO
                || layout.saleDisplayMode() == dev.sybevex.editor.core.WardrobeUiLayoutStore.SaleDisplayMode.SLASHED_PRICE);
        // Slashed-price sales use their own single-row layout.
        if (listing.sale() != null && layout.saleDisplayMode()
                == dev.sybevex.editor.core.WardrobeUiLayoutStore.SaleDisplayMode.SLASHED_PRICE) {
            renderSlashedSalePrice(graphics, box, listing, centered);
            return;
        }
        final double requestedScale = layout.cardLayout().priceScale();
        final int infoWidth = compactSale
                ? Math.min(box.width(), scaledPixels(10, layout.cardLayout().discountScale())) : 0;
        // Reserve room for the info circle on both sides so the centred price stays clear of it.
        final MarketplaceListing.Price current = listing.price();
        // The info circle's width plus 1 is reserved on both sides. An info width of 10 removes 22
        // pixels from the fit width.
        final int symmetricInfoSpace = infoWidth == 0 ? 0 : (infoWidth + 1) * 2;
        double scale = fittedPriceScale(current, requestedScale, box.width() - symmetricInfoSpace);
        int currentWidth = priceContentWidth(current, scale);
        int currentX = centered ? box.x() + centeredContentOffset(box.width(), currentWidth) : box.x();
        // Two-line sale layout: current price on top, original 10 scaled pixels below. Both use
        // the smaller of their fitted scales so they match in size.
        if (listing.sale() != null && !compactSale) {
            final MarketplaceListing.Price original = listing.sale().originalPrice();
            scale = Math.min(fittedPriceScale(current, requestedScale, box.width()),
                    fittedPriceScale(original, requestedScale, box.width()));
            currentWidth = priceContentWidth(current, scale);
            currentX = centered ? box.x() + centeredContentOffset(box.width(), currentWidth) : box.x();
            final int originalWidth = priceContentWidth(original, scale);
            final int originalX = centered ? box.x() + centeredContentOffset(box.width(), originalWidth) : box.x();
            final int originalY = box.y() + 1 + scaledPixels(10, scale);
            renderPriceValue(graphics, current, currentX, box.y() + 1, theme.text(), scale);
            final int originalTextX = renderPriceValue(graphics, original, originalX, originalY, theme.muted(), scale);
            final int originalTextY = priceTextY(original, originalY, scale);
            // The strike line covers scaled rows 4 to 5 of the 8-pixel original text.
            graphics.method_25294(originalTextX, originalTextY + scaledPixels(4, scale),
                    originalX + originalWidth, originalTextY + scaledPixels(5, scale), theme.error());
        } else {
            // Centred vertically, but never closer than 1 pixel to the box top.
            renderPriceValue(graphics, current, currentX,
                    box.y() + Math.max(1, (box.height() - scaledPixels(8, scale)) / 2), theme.text(), scale);
        }
    }

    private void renderSalePresentation(
            final class_332 graphics,
            final PixelRect card,
            final PixelRect canvas,
            final MarketplaceListing listing,
            final List<CardVariant> variants,
            final String cardKey,
            final int mouseX,
            final int mouseY
    ) {
        final PixelRect variantBox = cardElementBox(card, layout.cardLayout().variantElement());
        final int paletteHeight = variantPaletteHeight(variantBox, variants, cardKey);
        // Only cards with more than three variants can expand.
        final boolean expanded = expandedVariantCard.equals(cardKey) && variants.size() > 3;
        switch (layout.saleDisplayMode()) {
            case BADGE_LEFT -> renderSaleBadge(graphics, canvas, listing.sale().discountPercent(),
                    false, canvas.y() + 6 + paletteHeight);
            case VARIANT_ADJACENT -> renderSaleBadge(graphics, canvas, listing.sale().discountPercent(),
                    true, expanded ? canvas.y() + 6 + paletteHeight : canvas.y() + 3);
            case BOTTOM_STRIP -> renderSaleStrip(graphics, canvas, listing);
            case HOVER_INFO -> renderSaleInfo(graphics, card,
                    inset(cardPriceBox(card, canvas, listing), layout.cardLayout().pricePaddingPixels()),
                    listing.sale().discountPercent(), mouseX, mouseY);
            // Other modes, such as SLASHED_PRICE, are drawn by the price renderer.
            default -> {
            }
        }
    }

    private PixelRect cardPriceBox(
            final PixelRect card,
            final PixelRect canvas,
            final MarketplaceListing listing
    ) {
        final int x = card.x() + 4;
        final int y = canvas.bottom() + 2;
        final int width = card.width() - 8;
        return cardElementBox(card, layout.cardLayout().priceElement());
    }

    /**
     * Element positions and sizes are fractions of the card. Width is clipped to the card's right
     * edge but never below 4. For example, on a 100-pixel card, x 0.5 and width 0.6 give 60, which
     * is clipped to 50.
     */
    private PixelRect cardElementBox(final PixelRect card, final WardrobeCardLayout.WardrobeCardElement element) {
        final int x = card.x() + (int) Math.round(card.width() * element.x());
        final int y = card.y() + (int) Math.round(card.height() * element.y());
        int width = Math.max(4, (int) Math.round(card.width() * element.width()));
        int height = Math.max(4, (int) Math.round(card.height() * element.height()));
        if (x + width > card.right()) {
            width = Math.max(4, card.right() - x);
        }
        if (y + height > card.bottom()) {
            // Shrink to the card's bottom edge, but never below the minimum height.
            height = Math.max(4, card.bottom() - y);
        }
        return new PixelRect(x, y, width, height);
    }

    private void renderSaleInfo(
            final class_332 graphics,
            final PixelRect card,
            final PixelRect priceBox,
            final int discount,
            final int mouseX,
            final int mouseY
    ) {
        final double scale = layout.cardLayout().discountScale();
        // The circle is 10 scaled pixels, capped by the box height but never smaller than 5.
        final int size = Math.min(scaledPixels(10, scale), Math.max(5, priceBox.height()));
        final PixelRect info = new PixelRect(priceBox.right() - size,
                priceBox.y() + centeredContentOffset(priceBox.height(), size), size, size);
        saleInfoCircle(graphics, info);
        final int infoWidth = scaledPixels(field_22793.method_1727("i"), scale);
        scaledText(graphics, "i", info.x() + (info.width() - infoWidth) / 2,
                info.y() + Math.max(0, (info.height() - scaledPixels(8, scale)) / 2), theme.text(), scale);
        if (!info.contains(mouseX, mouseY)) {
            return;
        }
        final String label = discount + "% OFF";
        final int width = scaledPixels(field_22793.method_1727(label) + 8, scale);
        final int height = scaledPixels(13, scale);
        // The tooltip keeps a 2-pixel margin inside the card. If it is wider than the card, the
        // left margin wins.
        final int x = Math.max(card.x() + 2, Math.min(info.right() - width, card.right() - width - 2));
        int y = info.bottom() + 2;
        // If the tooltip has no room below the circle, it flips above it.
        if (y + height > card.bottom()) {
            y = info.y() - height - 2;
        }
        final PixelRect tooltip = new PixelRect(x, y, width, height);
        backgroundFill(graphics, tooltip, theme.error(), theme.dangerSprite());
        final int labelWidth = scaledPixels(field_22793.method_1727(label), scale);
        scaledText(graphics, label, tooltip.x() + (tooltip.width() - labelWidth) / 2,
                tooltip.y() + Math.max(0, (height - scaledPixels(8, scale)) / 2), theme.text(), scale);
    }

    private void renderSlashedSalePrice(
            final class_332 graphics,
            final PixelRect box,
            final MarketplaceListing listing,
            final boolean centered
    ) {
        double priceScale = layout.cardLayout().priceScale();
        double discountScale = layout.cardLayout().discountScale();
        final MarketplaceListing.Price original = listing.sale().originalPrice();
        final MarketplaceListing.Price current = listing.price();
        final String discount = listing.sale().discountPercent() + "%";
        int originalWidth = priceContentWidth(original, priceScale);
        int currentWidth = priceContentWidth(current, priceScale);
        int circleSize = Math.max(scaledPixels(14, discountScale),
                scaledPixels(field_22793.method_1727(discount) + 4, discountScale));
        int gap = Math.max(2, scaledPixels(3, priceScale));
        int totalWidth = originalWidth + currentWidth + circleSize + gap * 3;
        if (totalWidth > box.width()) {
            // Both scales shrink by the same factor, with a floor of 0.05. For example, a 60-pixel
            // box and a 120-pixel total give 0.5. Widths are then recomputed, and rounding can
            // still leave the total a pixel or two wide.
            final double factor = Math.max(0.05, (double) box.width() / totalWidth);
            priceScale *= factor;
            discountScale *= factor;
            originalWidth = priceContentWidth(original, priceScale);
            currentWidth = priceContentWidth(current, priceScale);
            circleSize = Math.max(scaledPixels(14, discountScale),
                    scaledPixels(field_22793.method_1727(discount) + 4, discountScale));
            gap = Math.max(1, scaledPixels(3, priceScale));
            totalWidth = originalWidth + currentWidth + circleSize + gap * 3;
        }
        final int x = centered ? box.x() + centeredContentOffset(box.width(), totalWidth) : box.x();
        final int y = box.y() + Math.max(1,
                (box.height() - Math.max(circleSize, scaledPixels(8, priceScale))) / 2);
        // Text is centred vertically against the discount circle.
        final int textY = y + Math.max(0, (circleSize - scaledPixels(8, priceScale)) / 2);
        final int originalTextX = renderPriceValue(graphics, original, x, textY, theme.muted(), priceScale);
        final int originalTextY = priceTextY(original, textY, priceScale);
        graphics.method_25294(originalTextX, originalTextY + scaledPixels(4, priceScale),
                x + originalWidth, originalTextY + scaledPixels(5, priceScale), theme.error());
        final int currentX = x + originalWidth + gap;
        renderPriceValue(graphics, current, currentX, textY, theme.text(), priceScale);
        final int circleX = currentX + currentWidth + gap;
        saleInfoCircle(graphics, new PixelRect(circleX, y, circleSize, circleSize));
        final int circleTextWidth = scaledPixels(field_22793.method_1727(discount), discountScale);
        scaledText(graphics, discount, circleX + centeredContentOffset(circleSize, circleTextWidth),
                y + Math.max(0, (circleSize - scaledPixels(8, discountScale)) / 2), theme.text(), discountScale);
    }

    private void renderSaleBadge(
            class_332 graphics,
            PixelRect canvas,
            int discount,
            boolean right,
            int requestedY
    ) {
        String label = discount + "% OFF";
        double scale = layout.cardLayout().discountScale();
        // The sine is mapped to 0..1 and rounded, so pulse is always 0 or 1, and the badge grows
        // by 2 pixels on each axis while it is 1.
        int pulse = (int) Math.round((Math.sin(animationTicks * 0.16D) + 1.0D) * 0.5D);
        int labelWidth = scaledPixels(field_22793.method_1727(label), scale);
        int width = labelWidth + scaledPixels(8, scale) + pulse * 2;
        int height = scaledPixels(13, scale) + pulse * 2;
        int x = right ? canvas.right() - width - 3 : canvas.x() + 3;
        // The floor of canvas.y() + 2 keeps the clamp range from inverting when the canvas is
        // shorter than the badge.
        int maximumY = Math.max(canvas.y() + 2, canvas.bottom() - height - 2);
        // Shifts the badge up by the pulse, so it grows around its requested position instead of
        // only downward.
        int y = Math.max(canvas.y() + 2, Math.min(maximumY, requestedY - pulse));
        PixelRect badge = new PixelRect(x, y, width, height);
        backgroundFill(graphics, badge, theme.error(), theme.genericSprite());
        scaledText(
                graphics,
                label,
                badge.x() + (badge.width() - labelWidth) / 2,
                badge.y() + Math.max(1, (badge.height() - scaledPixels(8, scale)) / 2),
                theme.text(),
                scale
        );
    }

    private void renderSaleStrip(class_332 graphics, PixelRect canvas, MarketplaceListing listing) {
        double scale = layout.cardLayout().discountScale();
        int pulse = (int) Math.round((Math.sin(animationTicks * 0.16D) + 1.0D) * 0.5D);
        // The strip takes the taller of the discount-scaled and price-scaled heights, so both
        // texts fit.
        int stripHeight = Math.max(scaledPixels(23, scale), scaledPixels(24, layout.cardLayout().priceScale()));
        PixelRect strip = new PixelRect(
                canvas.x() + 3,
                canvas.bottom() - stripHeight - 3,
                Math.max(20, canvas.width() - 6),
                stripHeight
        );
        backgroundFill(graphics, strip, theme.floatingSurface(), theme.floatingSurfaceSprite());
        String label = listing.sale().discountPercent() + "% OFF";
        int labelWidth = scaledPixels(field_22793.method_1727(label), scale);
        // The discount block is at least 28 pixels wide and leaves 18 pixels of the strip for the
        // price.
        int discountWidth = Math.min(
                strip.width() - 18,
                Math.max(28, labelWidth + scaledPixels(8, scale) + pulse * 2)
        );
        graphics.method_25294(strip.x(), strip.y() - pulse, strip.x() + discountWidth, strip.bottom() + pulse, theme.error());
        // fit works on unscaled text, so the available width is divided by the scale before
        // fitting.
        String fitted = fit(label, (int) ((discountWidth - 4) / scale));
        int fittedWidth = scaledPixels(field_22793.method_1727(fitted), scale);
        scaledText(
                graphics,
                fitted,
                strip.x() + (discountWidth - fittedWidth) / 2,
                strip.y() + Math.max(1, (strip.height() - scaledPixels(8, scale)) / 2),
                theme.text(),
                scale
        );
        renderPrice(graphics, new PixelRect(strip.x() + discountWidth, strip.y(), strip.width() - discountWidth, strip.height()), listing, true);
    }

    private int variantPaletteHeight(PixelRect canvas, List<CardVariant> variants, String cardKey) {
        if (variants.isEmpty()) {
            return 0;
        }
        // Repeats the sizing rules of renderVariantPalette, so the reserved height matches what
        // that method draws. Only cards with more than three variants can expand.
        boolean expanded = expandedVariantCard.equals(cardKey) && variants.size() > 3;
        int visible = expanded ? variants.size() : Math.min(3, variants.size());
        int columns = expanded ? expandedVariantColumns(visible) : visible;
        int rows = expanded ? expandedVariantRows(visible) : 1;
        // Fits the columns into the card width minus 10, with a minimum of 6 pixels and a maximum
        // of the layout size. For example, a width of 100 with 3 columns gives 90 / 3 - 2 = 28.
        int swatch = Math.min(
                layout.cardLayout().variantSizePixels(),
                Math.max(6, (canvas.width() - 10) / Math.max(1, columns) - 2)
        );
        // For example, 8 expanded variants use 5 columns and 2 rows, giving 4 + 2 * swatch + 2.
        return Math.min(canvas.height() - 6, 4 + rows * swatch + Math.max(0, rows - 1) * 2);
    }

    /**
     * Formats an exact price, in Stars or with a generic currency sign.
     */
    static String priceLabel(MarketplaceListing.Price price) {
        // Zero is shown as free. Only the "sybevex:stars" currency is labeled Stars, and any other
        // currency gets the generic sign.
        if (price.units() == 0) {
            return "[FREE]";
        }
        return STAR_CURRENCY_ID.equals(price.currencyId())
                ? price.formattedUnits() + " Stars"
                : "¤ " + price.formattedUnits();
    }

    /**
     * Presents cart totals with a compact amount.
     */
    static String cartPriceLabel(MarketplaceListing.Price price) {
        if (price.units() == 0) {
            return "[FREE]";
        }
        String amount = compactCartAmount(price.units());
        return STAR_CURRENCY_ID.equals(price.currencyId()) ? amount + " Stars" : "¤ " + amount;
    }

    static String compactCartAmount(long units) {
        // Negative units are clamped to 0. Amounts up to 9_999 are shown exactly and never
        // abbreviated.
        long amount = Math.max(0L, units);
        if (amount <= 9_999L) {
            return exactCoinBalance(amount);
        }
        long divisor = 1_000L;
        int suffixIndex = 0;
        // Stops at the last suffix, so very large amounts stay in B with a long whole part. For
        // example, 5_000_000_000_000 prints as "5000B".
        while (amount / divisor >= 1_000L && suffixIndex < CART_AMOUNT_SUFFIXES.length - 1) {
            divisor *= 1_000L;
            suffixIndex++;
        }
        // Rounds to tenths of the chosen unit. For example, 12_345 gives 123 tenths with divisor
        // 1_000, which prints as "12.3K".
        long tenths = Math.round(amount * 10.0D / divisor);
        // Rounding can reach 1000 of the current unit, so the amount moves to the next suffix. For
        // example, 999_950 gives 10_000 tenths of K, which becomes 10 tenths of M and prints as
        // "1M".
        if (tenths >= 10_000L && suffixIndex < CART_AMOUNT_SUFFIXES.length - 1) {
            divisor *= 1_000L;
            suffixIndex++;
            tenths = Math.round(amount * 10.0D / divisor);
        }
        long fraction = tenths % 10L;
        // A zero tenth is dropped, so 2_000 thousand prints as "2M" rather than "2.0M".
        return tenths / 10L + (fraction == 0L ? "" : "." + fraction) + CART_AMOUNT_SUFFIXES[suffixIndex];
    }

    static String priceAmountLabel(MarketplaceListing.Price price) {
        if (price.units() == 0) {
            return "[FREE]";
        }
        return STAR_CURRENCY_ID.equals(price.currencyId()) ? price.formattedUnits() : "¤ " + price.formattedUnits();
    }

    static boolean usesCoinIcon(MarketplaceListing.Price price) {
        // Only positive Stars prices show the coin icon.
        return price.units() > 0 && STAR_CURRENCY_ID.equals(price.currencyId());
    }

    static String balanceLabel(MarketplaceListing.Price balance) {
        return balance.formattedUnits();
    }

    /**
     * Prefers the runtime item's listing and falls back to the cached marketplace listing.
     */
    private MarketplaceListing listingFor(LocalCosmeticCatalogue.Entry entry) {
        if (entry == null) {
            return null;
        }
        // The runtime listing wins over the cached one, which is looked up by project id. Returns
        // null when neither exists.
        MarketplaceListing authoritative = SybevexWardrobeRuntime.item(entry)
                .map(SybevexWardrobeRuntime.Item::listing)
                .orElse(null);
        return authoritative != null ? authoritative : marketplaceListings.get(entry.metadata().projectId());
    }

    /**
     * Checks the emote when one is given, otherwise the cosmetic.
     */
    private static boolean promoExclusive(LocalCosmeticCatalogue.Entry cosmetic, LocalEmoteWheelStore.Candidate emote) {
        // When an emote is given, the cosmetic is ignored. A missing runtime item counts as not
        // promo exclusive.
        if (emote != null) {
            return SybevexWardrobeRuntime.emoteItem(emote).map(SybevexWardrobeRuntime.EmoteItem::promoExclusive).orElse(false);
        }
        return SybevexWardrobeRuntime.item(cosmetic).map(SybevexWardrobeRuntime.Item::promoExclusive).orElse(false);
    }

    private static MarketplaceListing listingFor(LocalEmoteWheelStore.Candidate entry) {
        // An emote without a runtime item is shown with a listing of 75 Stars.
        return SybevexWardrobeRuntime.emoteItem(entry)
                .map(SybevexWardrobeRuntime.EmoteItem::listing)
                .orElseGet(() -> new MarketplaceListing(
                        MarketplaceListing.CosmeticType.EMOTE,
                        entry.projectId(),
                        new MarketplaceListing.Price("sybevex:stars", 75)
                ));
    }

    /**
     * Uses only the variants of the active tab, cached per catalogue and runtime revision.
     */
    private List<CardVariant> variantsFor(LocalCosmeticCatalogue.Entry entry) {
        if (entry == null) {
            return List.of();
        }
        return variantViews.getOrCompute(variantViewKey(entry), () -> computeVariantsFor(entry));
    }

    private VariantViewKey variantViewKey(LocalCosmeticCatalogue.Entry entry) {
        return new VariantViewKey(
                catalogueRevision,
                SybevexWardrobeRuntime.revision(),
                tab,
                entry.source().toAbsolutePath().normalize()
        );
    }

    /**
     * Prepares one sequence-capable presentation for every authorized cape revision in the current tab.
     */
    private List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>> capePresentationsFor(LocalCosmeticCatalogue.Entry entry) {
        if (!isCapeEntry(entry)) {
            return List.of();
        }
        return capePresentationViews.getOrCompute(variantViewKey(entry), () -> computeCapePresentations(entry));
    }

    private List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>> computeCapePresentations(
            LocalCosmeticCatalogue.Entry entry
    ) {
        List<SybevexWardrobeRuntime.Item> authorized = switch (tab) {
            case MARKETPLACE -> SybevexWardrobeRuntime.variants(entry);
            case INVENTORY -> SybevexWardrobeRuntime.ownedVariants(entry);
        };
        List<WardrobeCapePresentation.Product<LocalCosmeticCatalogue.Entry>> products = new ArrayList<>();
        for (SybevexWardrobeRuntime.Item item : authorized) {
            // Only cape items among the tab's authorized variants become presentations.
            if ("cape".equals(item.assetKind())) {
                products.add(capePresentationProduct(item.entry(), item.cosmeticId()));
            }
        }
        // With no cape items, the entry itself is used, identified by its cosmetic id or its
        // normalized path, so the sequence never starts empty.
        if (products.isEmpty()) {
            String identity = SybevexWardrobeRuntime.cosmeticId(entry)
                    .orElse(entry.source().toAbsolutePath().normalize().toString());
            products.add(capePresentationProduct(entry, identity));
        }
        return WardrobeCapePresentation.sequence(products);
    }

    private static WardrobeCapePresentation.Product<LocalCosmeticCatalogue.Entry> capePresentationProduct(
            LocalCosmeticCatalogue.Entry entry,
            String identity
    ) {
        List<WardrobeCapePresentation.Texture> textures = entry.metadata().textureVariants().stream()
                .map(variant -> new WardrobeCapePresentation.Texture(variant.id(), variant.displayName()))
                .toList();
        return new WardrobeCapePresentation.Product<>(
                identity,
                entry.metadata().displayName(),
                entry,
                textures
        );
    }

    private List<CardVariant> computeVariantsFor(LocalCosmeticCatalogue.Entry entry) {
        List<SybevexWardrobeRuntime.Item> grouped = switch (tab) {
            case MARKETPLACE -> SybevexWardrobeRuntime.variants(entry);
            case INVENTORY -> SybevexWardrobeRuntime.ownedVariants(entry);
        };
        // A single grouped item falls through to the entry's texture variants.
        if (grouped.size() > 1) {
            // Each grouped runtime item becomes its own variant, keyed by cosmetic id.
            List<CardVariant> variants = new ArrayList<>(grouped.size());
            for (SybevexWardrobeRuntime.Item item : grouped) {
                variants.add(new CardVariant(
                        item.cosmeticId(),
                        item.entry().metadata().displayName(),
                        WardrobeVariantPalette.colors(item, "default"),
                        item.entry().source()
                ));
            }
            return List.copyOf(variants);
        }
        List<TextureVariantMetadata> metadata = entry.metadata().textureVariants();
        List<CardVariant> variants = new ArrayList<>(metadata.size());
        for (int index = 0; index < metadata.size(); index++) {
            TextureVariantMetadata variant = metadata.get(index);
            // Described preview colors win. Otherwise the runtime palette is used, and without a
            // runtime item the index-based fallback.
            List<Integer> colors = variant.previewColors().isEmpty()
                    ? SybevexWardrobeRuntime.item(entry)
                    .map(item -> WardrobeVariantPalette.colors(item, variant.id()))
                    .orElse(fallbackVariantColors(index))
                    : variant.previewColors();
            variants.add(new CardVariant(
                    variant.id(),
                    variant.displayName(),
                    colors
            ));
        }
        return List.copyOf(variants);
    }

    static boolean showsVariantPalette(boolean cape, int count, int width, int height) {
        return !cape && count > 0 && width >= 24 && height >= 16;
    }

    private void renderVariantPalette(
            class_332 graphics,
            PixelRect canvas,
            List<CardVariant> variants,
            String cardKey,
            int cardIndex,
            java.nio.file.Path source,
            int mouseX,
            int mouseY
    ) {
        LocalCosmeticCatalogue.Entry entry = source == null ? null : entryForSource(source);
        if (!showsVariantPalette(isCapeEntry(entry), variants.size(), canvas.width(), canvas.height())) {
            // Capes, empty variant lists and small cards get no palette.
            return;
        }
        boolean expanded = expandedVariantCard.equals(cardKey) && variants.size() > 3;
        int visible = expanded ? variants.size() : Math.min(3, variants.size());
        int columns = expanded ? expandedVariantColumns(visible) : visible;
        int rows = expanded ? expandedVariantRows(visible) : 1;
        int swatch = Math.min(
                layout.cardLayout().variantSizePixels(),
                Math.max(6, (canvas.width() - 10) / Math.max(1, columns) - 2)
        );
        int gap = 2;
        int paletteWidth = 4 + columns * swatch + Math.max(0, columns - 1) * gap;
        // The "+N" toggle appears only while collapsed with more than three variants. It counts
        // the hidden ones.
        int toggleWidth = !expanded && variants.size() > 3 ? 18 : 0;
        paletteWidth += toggleWidth == 0 ? 0 : toggleWidth + gap;
        int paletteHeight = 4 + rows * swatch + Math.max(0, rows - 1) * gap;
        PixelRect palette = new PixelRect(
                canvas.x() + 3,
                canvas.y() + 3,
                Math.min(canvas.width() - 6, paletteWidth),
                Math.min(canvas.height() - 6, paletteHeight)
        );
        backgroundFill(graphics, palette, theme.floatingSurface(), theme.floatingSurfaceSprite());

        String selected = selectedVariantId(cardKey);
        // A variant with its own source marks the list as built from grouped runtime items.
        boolean grouped = variants.stream().anyMatch(variant -> variant.source() != null);
        // Grouped variants are selected by the entry's cosmetic id.
        if (grouped && entry != null) {
            selected = SybevexWardrobeRuntime.cosmeticId(entry).orElse(selected);
        }
        // Grouped and filler cards preview exactly what is selected. Only texture variants of a
        // real entry consult variantSelection.
        String previewed = grouped ? selected : source == null ? selected : variantSelection.previewed(source, selected);
        for (int index = 0; index < visible; index++) {
            int column = index % columns;
            int row = index / columns;
            PixelRect swatchRect = new PixelRect(
                    palette.x() + 2 + column * (swatch + gap),
                    palette.y() + 2 + row * (swatch + gap),
                    swatch,
                    swatch
            );
            CardVariant variant = variants.get(index);
            // Ownership comes from each variant's own runtime item when grouped. Otherwise it
            // comes from the filler or entry ownership checks.
            renderVariantSwatch(graphics, swatchRect, variant, variant.id().equals(selected), variant.id().equals(previewed), grouped
                    ? SybevexWardrobeRuntime.item(entryForSource(variant.source()))
                            .map(SybevexWardrobeRuntime.Item::owned)
                            .orElse(false)
                    : source == null ? ownsFillerVariant(cardIndex, variant.id()) : ownsVariant(entry, variant.id()));
            int padding = layout.cardLayout().variantPaddingPixels();
            // The clickable area extends the swatch by the layout padding on every side.
            PixelRect interaction = new PixelRect(
                    swatchRect.x() - padding,
                    swatchRect.y() - padding,
                    swatchRect.width() + padding * 2,
                    swatchRect.height() + padding * 2
            );
            // Grouped variants carry their own source with the value "default". Texture variants
            // carry the card source and the variant id.
            addHotspot(new Hotspot(
                    interaction,
                    Action.SELECT_VARIANT,
                    cardIndex,
                    variant.source() == null ? source : variant.source(),
                    variant.source() == null ? variant.id() : "default"
            ));
        }
        if (!expanded && variants.size() > 3) {
            // The toggle width is capped by the room left in the palette after the visible
            // swatches.
            PixelRect toggle = new PixelRect(
                    palette.x() + 2 + columns * (swatch + gap),
                    palette.y() + 2,
                    Math.min(toggleWidth, palette.right() - palette.x() - 2 - columns * (swatch + gap)),
                    swatch
            );
            boolean hovered = toggle.contains(mouseX, mouseY);
            backgroundFill(
                    graphics,
                    toggle,
                    hovered ? theme.cardHover() : theme.card(),
                    hovered ? theme.cardHoverSprite() : theme.cardSprite()
            );
            graphics.method_25300(
                    field_22793,
                    "+" + (variants.size() - 3),
                    toggle.x() + toggle.width() / 2,
                    toggle.y() + Math.max(1, (toggle.height() - 8) / 2),
                    theme.text()
            );
            addHotspot(new Hotspot(toggle, Action.TOGGLE_VARIANTS, cardIndex, source));
        }
    }

    private void renderVariantSwatch(
            class_332 graphics,
            PixelRect swatch,
            CardVariant variant,
            boolean selected,
            boolean previewed,
            boolean owned
    ) {
        // The border shows owned first, then selected, then previewed, then plain.
        roundedFill(
                graphics,
                swatch,
                owned ? theme.accent() : selected ? theme.text() : previewed ? theme.blue() : theme.border(),
                theme.borderSprite()
        );
        PixelRect colors = inset(swatch, 1);
        // The last stripe runs to the right edge to absorb the remainder. For example, an inner
        // width of 10 gives stripes of 3, 3 and 4. CardVariant guarantees the three colors.
        int stripeWidth = Math.max(1, colors.width() / 3);
        for (int index = 0; index < 3; index++) {
            int left = colors.x() + index * stripeWidth;
            int right = index == 2 ? colors.right() : Math.min(colors.right(), left + stripeWidth);
            graphics.method_25294(left, colors.y(), right, colors.bottom(), variant.previewColors().get(index));
        }
        if (owned) {
            roundedFill(graphics, swatch, theme.accent(), theme.borderSprite());
        }
    }

    /**
     * Fallback colors picked by variant index, used when no preview colors are described.
     */
    private static List<Integer> fallbackVariantColors(int index) {
        int[] colors = {
                0xFF8F6BFF, 0xFF4DB7FF, 0xFF54D6A0, 0xFFFFC857, 0xFFFF6B81,
                0xFFB28DFF, 0xFF4D7CFE, 0xFF8BC34A, 0xFFFF8A4C, 0xFFD65DB1
        };
        // floorMod cycles the ten bases and keeps negative indexes in range.
        int base = colors[Math.floorMod(index, colors.length)];
        // Each base yields a lighter shade at +24 and a darker one at -30 per channel.
        return List.of(base, adjustRgb(base, 24), adjustRgb(base, -30));
    }

    static int expandedVariantColumns(int variantCount) {
        // Throws outside 1..512, so expanding a card with more than 512 variants fails here.
        if (variantCount < 1 || variantCount > MAXIMUM_CARD_VARIANTS) {
            throw new IllegalArgumentException("variantCount is outside the cosmetic limit");
        }
        return Math.min(5, variantCount);
    }

    static int expandedVariantRows(int variantCount) {
        int columns = expandedVariantColumns(variantCount);
        // Ceiling division. For example, 12 variants over 5 columns give 3 rows.
        return (variantCount + columns - 1) / columns;
    }

    private static int adjustRgb(int color, int delta) {
        int red = Math.max(0, Math.min(255, (color >> 16 & 255) + delta));
        int green = Math.max(0, Math.min(255, (color >> 8 & 255) + delta));
        int blue = Math.max(0, Math.min(255, (color & 255) + delta));
        // Each channel is clamped to 0..255, and alpha is always forced opaque. For example,
        // 0xFFFFC857 with +24 gives 0xFFFFE06F.
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private String selectedVariantId(String cardKey) {
        // Cards with no recorded selection use "default".
        return selectedVariants.getOrDefault(cardKey, "default");
    }

    private String previewVariantId(String cardKey, java.nio.file.Path source) {
        return variantSelection.previewed(source, selectedVariantId(cardKey));
    }

    private static String cardKey(int index, LocalCosmeticCatalogue.Entry entry) {
        // Filler cards are keyed by index. Entries are keyed by normalized absolute path, so
        // different spellings of one file share selection state.
        return entry == null ? "filler:" + index : "cosmetic:" + entry.source().toAbsolutePath().normalize();
    }

    private boolean cardActionHovered(Action action, int mouseX, int mouseY) {
        if (coreOperationBusy || capeSelectionPending || editingLayout) {
            // No card action counts as hovered while busy, picking a cape or editing the layout.
            return false;
        }

        // Walks hotspots from the most recently added, the one drawn on top, downward.
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            if (hotspot.rect().contains(mouseX, mouseY)) {
                // The first rect containing the point decides, so an overlapping hotspot with
                // another action hides the ones below it.
                return hotspot.action() == action;
            }
        }
        return false;
    }

    /**
     * Frame color from equip, ownership and hover state; 0 means no frame.
     */
    static int cardFrameColor(boolean equipped, boolean owned, boolean hovered) {
        // Equipped cards are always framed, with a separate hover color. Unequipped cards are
        // framed only when owned and hovered.
        if (equipped) {
            return hovered ? 0xFFEF6464 : 0xFFF4BE55;
        }
        return owned && hovered ? 0xFFB5BAC3 : 0;
    }

    static void renderCardFrame(
            class_332 graphics,
            PixelRect card,
            boolean equipped,
            boolean owned,
            boolean hovered
    ) {
        // A color of 0 leaves the card unframed.
        int color = cardFrameColor(equipped, owned, hovered);
        if (color == 0) {
            return;
        }
        for (PixelRect segment : equippedFrameSegments(card)) {
            graphics.method_25294(segment.x(), segment.y(), segment.right(), segment.bottom(), color);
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
        int visibleSlots = Math.min(EQUIPPED_VISIBLE_SLOT_LIMIT, capacity);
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
                                    ? LocalEquippedCosmeticRuntime.equippedTextureVariant(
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

    /**
     * Every input that can change the prepared geometry, render data or cape texture is part of
     * this key, including the three observed revisions, so a change to any of them misses the old
     * prepared entry.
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
            long resourceRevision) {
    }

    private record PreparedCardPreview(
            PreviewGeometry geometry,
            NativeCosmeticRenderData renderData,
            NativeCosmeticTextureRegistry.CapeTexture capeTexture,
            WardrobeCapePresentation.View capeView) {
    }

    private void renderAccessoryFitButton(class_332 graphics, PixelRect area,
                                          WardrobeCardLayout.WardrobeCardElement cornerButton,
                                          LocalCosmeticCatalogue.Entry entry, int slotIndex, int mouseX, int mouseY) {
        // The fit button appears only over a hovered card whose item is owned,
        // placement-adjustable and currently equipped.
        if (!area.contains(mouseX, mouseY)) {
            return;
        }
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(entry).orElse(null);
        if (item == null || !item.owned() || !item.placementAdjustable()
                || !SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().contains(item.cosmeticId())) {
            return;
        }
        PixelRect button = accessoryFitCornerBounds(area, cornerButton);
        // The slot index keeps the button id distinct for each card.
        renderFitIconButton(
                graphics,
                button,
                mouseX,
                mouseY,
                "equipped-adjust-" + slotIndex,
                entry.source());
    }

    /**
     * The corner button's x, y and width are fractions of the card, with y measured up from the
     * bottom edge. Example: a 100x80 area with x 0.85, width 0.1 and y 0.05 gives a right inset of
     * 5, a bottom inset of 4 and a 15 px square ending 5 px from the right and 4 px from the
     * bottom.
     */
    static PixelRect accessoryFitCornerBounds(PixelRect area,
                                              WardrobeCardLayout.WardrobeCardElement cornerButton) {
        int rightInset = Math.max(
                0,
                (int) Math.round((1 - cornerButton.x() - cornerButton.width()) * area.width()));
        int bottomInset = Math.max(0, (int) Math.round(cornerButton.y() * area.height()));
        // The size stays between 1 and 15 px; when the insets leave no room the 1 px button can
        // fall outside the area's left or top edge.
        int size = Math.max(1, Math.min(15, Math.min(
                area.width() - rightInset,
                area.height() - bottomInset)));
        return new PixelRect(
                area.right() - rightInset - size,
                area.bottom() - bottomInset - size,
                size,
                size);
    }

    /**
     * Order matters here: the source is retained first, a package that already failed with the
     * same fingerprint is not retried, a changed fingerprint clears the failure, and a resident
     * built from an older package is invalidated and retained again before a new request starts.
     */
    private void requestCardPreview(LocalCosmeticCatalogue.Entry entry) {
        Path source = entry.source().toAbsolutePath().normalize();
        CardPackageKey packageKey = cardPackageKey(entry);
        cardPreviews.retain(source);
        CardPackageKey failedKey = failedCardPreviews.get(source);
        if (packageKey.equals(failedKey)) {
            return;
        }
        if (failedKey != null) {
            failedCardPreviews.remove(source);
        }
        CardResident current = cardPreviews.resident(source).orElse(null);
        if (current != null) {
            if (current.packageKey().equals(packageKey)) {
                return;
            }
            cardPreviews.invalidate(source);
            cardPreviews.retain(source);
        }
        long request = cardPreviews.beginRequest(source);
        // A request id of 0 means no request was started for this source, so nothing is imported.
        if (request == 0L) {
            return;
        }
        CompletableFuture<ImportedCosmetic> previewImport = SybevexWardrobeRuntime.imported(entry)
                        .or(() -> ServerVerifiedCosmeticRuntime.imported(entry))
                .map(CompletableFuture::completedFuture)
                .orElseGet(() -> CompletableFuture.supplyAsync(() -> {
                    // The checked import failure is wrapped so supplyAsync can rethrow it;
                    // rootCause unwraps it again when the issue is reported.
                    try {
                        return new EditorSession().importFile(source);
                    } catch (Exception failure) {
                        throw new CompletionException(failure);
                    }
                }, class_156.method_18349()));
        // The result is dropped if this screen is no longer the current one or if completeRequest
        // rejects the request id, so an import that finishes after being superseded never replaces
        // a newer resident.
        previewImport.whenCompleteAsync((imported, failure) -> {
                    if (field_22787.field_1755 != this) {
                        return;
                    }
                    if (!cardPreviews.completeRequest(source, request)) {
                        return;
                    }
                    if (failure == null && imported != null) {
                        cardReviewIssues.remove(source);
                        cardPreviews.install(source, new CardResident(
                                packageKey,
                                imported,
                                new NativeCosmeticTextureRegistry(field_22787)));
                        return;
                    }
                    // Recording the failed package key stops requestCardPreview from re-importing
                    // the same broken package every frame; only a new fingerprint for this source
                    // clears it.
                    failedCardPreviews.put(source, packageKey);
                    addCardReviewIssue(
                            entry,
                            SybevexWardrobeRuntime.LoadIssueStage.IMPORT,
                            "package import",
                            rootCause(failure));
                    setCosmeticError(
                            "Could not build preview for " + entry.fileName(),
                            cardReviewId(entry),
                            asException(rootCause(failure)));
                }, field_44944);
    }

    private void extractCardPreview(
            class_332 graphics,
            CardPreviewSelection selection,
            PixelRect canvas,
            boolean hovered,
            int mouseX,
            int mouseY,
            float partialTick) {
        extractCardPreview(
                graphics,
                selection.entry(),
                selection.textureVariantId(),
                canvas,
                hovered,
                mouseX,
                mouseY,
                partialTick,
                selection.interactive(),
                selection.productVariantId(),
                selection.presentation());
    }

    private void extractCardPreview(
            class_332 graphics,
            LocalCosmeticCatalogue.Entry entry,
            String textureVariantId,
            PixelRect canvas,
            boolean hovered,
            int mouseX,
            int mouseY,
            float partialTick) {
        extractCardPreview(
                graphics,
                entry,
                textureVariantId,
                canvas,
                hovered,
                mouseX,
                mouseY,
                partialTick,
                false,
                cardProductIdentity(entry),
                null);
    }

    private void extractCardPreview(
            class_332 graphics,
            LocalCosmeticCatalogue.Entry entry,
            String textureVariantId,
            PixelRect canvas,
            boolean hovered,
            int mouseX,
            int mouseY,
            float partialTick,
            boolean keepMannequinVisible) {
        extractCardPreview(
                graphics,
                entry,
                textureVariantId,
                canvas,
                hovered,
                mouseX,
                mouseY,
                partialTick,
                keepMannequinVisible,
                cardProductIdentity(entry),
                null);
    }

    private void extractCardPreview(
            class_332 graphics,
            LocalCosmeticCatalogue.Entry entry,
            String textureVariantId,
            PixelRect canvas,
            boolean hovered,
            int mouseX,
            int mouseY,
            float partialTick,
            boolean keepMannequinVisible,
            String productVariantId,
            WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry> presentation) {
        Path source = entry.source().toAbsolutePath().normalize();
        CardResident resident = cardPreviews.resident(source).orElse(null);
        // Without a resident, or with a canvas under 3 px in either direction, only a "..."
        // placeholder is drawn, at least 3 px below the top.
        if (resident == null || canvas.width() < 3 || canvas.height() < 3) {
            graphics.method_25300(
                    field_22793,
                    "...",
                    canvas.x() + canvas.width() / 2,
                    canvas.y() + Math.max(3, canvas.height() / 2 - 4),
                    theme.muted());
            return;
        }
        try {
            if (cardPoseSampler == null) {
                cardPoseSampler = new VanillaPlayerPoseSampler(field_22787);
            }
            class_8685.class_7920 modelType = cardModelType(resident.cosmetic());
            // Unhovered cards all sample tick 0 under "idle_static", so they share one pose and
            // one prepared result. Hovered cards floor the live ticks, for example 41.7 becomes
            // sample 41, so the pose cached in the first frame of a tick is reused until the next
            // whole tick.
            float sampleTicks = hovered ? animationTicks + partialTick : 0.0F;
            long animationSample = hovered ? (long) Math.floor(sampleTicks) : 0L;
            String animationState = hovered ? "idle_live" : "idle_static";
            PlayerRenderState state = cardPoseSampler.samplePlayerSkinRenderState(
                    VanillaPlayerPreviewState.IDLE,
                    sampleTicks,
                    modelType);
            CardPoseKey poseKey = new CardPoseKey(
                    modelType,
                    animationState,
                    animationSample,
                    observedResourceRevision);
            SybevexPlayerPose playerPose = cardPoses.getOrCompute(poseKey,
                    () -> cardPoseSampler.sample(state));
            ImportedTextureVariant textureVariant = cardTextureVariant(
                    resident.cosmetic(), textureVariantId);
            // Cape assets get empty combined render data and are drawn through the prepared cape
            // texture instead.
            boolean cape = "cape".equals(resident.cosmetic().assetKind());
            WardrobeCapePresentation.View capeView = presentation == null ? null : presentation.view();
            CardPreparationKey preparationKey = new CardPreparationKey(
                    resident.packageKey(),
                    productVariantId,
                    textureVariant.id(),
                    capeView,
                    modelType,
                    animationState,
                    animationSample,
                    observedWardrobeSnapshotRevision,
                    observedPreviewOwnershipRevision,
                    observedResourceRevision);
            PreparedCardPreview prepared = resident.prepare(preparationKey, () -> {
                PreviewGeometry geometry = previewPlanner.planReflectedModelX(resident.cosmetic(),
                        playerPose.anchors(),
                        modelType == class_8685.class_7920.field_41122);
                NativeCosmeticRenderData renderData = cape
                        ? NativeCosmeticRenderData.combine(List.of())
                        : resident.textures().prepare(
                        resident.cosmetic(),
                        geometry,
                        playerPose.anchor(CosmeticAnchors.ROOT),
                        textureVariant);
                NativeCosmeticTextureRegistry.CapeTexture capeTexture = cape
                        ? resident.textures().prepareCape(resident.cosmetic(), textureVariant)
                        : null;
                return new PreparedCardPreview(geometry, renderData, capeTexture, capeView);
            });
            // An unhovered cape card with a presentation view is drawn as a dedicated cape
            // thumbnail rather than on the mannequin.
            if (cape && !hovered && !keepMannequinVisible && capeView != null) {
                extractCapeThumbnail(graphics, state, modelType, prepared.renderData(), resident.cosmetic(),
                        prepared.capeTexture(), canvas, prepared.capeView());
                return;
            }
            boolean showMannequin = hovered || keepMannequinVisible;
            // Capes and items in the back body slot count as rear wearables; they also never show
            // the "3D" badge.
            boolean rearWearable = cape
                    || entry.metadata().bodySlots().contains("sybevex:slot/back");
            prepareCardPreviewState(state, showMannequin);
            NativeCosmeticPreviewRegistry.bind(
                    state,
                    prepared.renderData(),
                    resident.cosmetic(),
                    prepared.capeTexture());
            if (cape && capeView != null) {
                WardrobeCapePreviewState.applyEquipment(state, capeView);
            }
            if (cape) {
                PlayerCapeTextureRuntime.applyTo(state, prepared.capeTexture());
            }
            // Every state bound to preview data is recorded in boundCardPreviewStates.
            boundCardPreviewStates.add(state);
            CosmeticPreviewCamera authoredCamera = previewCamera(entry);
            CosmeticPreviewCamera camera = cardMannequinCamera(
                    authoredCamera,
                    showMannequin,
                    rearWearable);
            CardOrbit orbit = cardOrbit(
                    camera,
                    canvas.x(),
                    canvas.y(),
                    canvas.width(),
                    canvas.height(),
                    mouseX,
                    mouseY,
                    hovered,
                    layout.cardLayout());
            Quaternionf cameraRotation = new Quaternionf()
                    .rotateX((float) Math.toRadians(orbit.pitchDegrees()))
                    .rotateY((float) Math.toRadians(orbit.yawDegrees()));
            // Flip the entity upright for GUI space before applying the camera orbit.
            Quaternionf entityRotation = new Quaternionf()
                    .rotateZ(3.1415927F).mul(cameraRotation);
            // The effective zoom is the camera zoom multiplied by the layout's preview zoom.
            CardPreviewFrame frame = cardPreviewFrame(
                    prepared.geometry().bounds(),
                    showMannequin,
                    canvas.width(),
                    canvas.height(),
                    camera.zoom() * layout.cardLayout().previewZoom(),
                    camera.targetYBlocks());
            Vector3f translation = cardPreviewTranslation(frame, entityRotation);
            extractUiEntity(graphics, state, frame.scale(), translation, entityRotation, cameraRotation,
                    canvas, 1);
            // The badge needs a hovered card that is at least 26 px tall.
            if (hovered && !rearWearable && canvas.height() >= 26) {
                graphics.method_51433(
                        field_22793,
                        "3D",
                        canvas.x() + 4,
                        canvas.y() + 4,
                        theme.blue(),
                        false);
            }
        } catch (RuntimeException failure) {
            // The failure is keyed to the current package and the resident is invalidated, so the
            // card shows the placeholder and is not rebuilt until the package fingerprint changes.
            failedCardPreviews.put(source, cardPackageKey(entry));
            cardPreviews.invalidate(source);
            addCardReviewIssue(
                    entry,
                    SybevexWardrobeRuntime.LoadIssueStage.RENDER,
                    "card preview",
                    failure);
            setCosmeticError("Card preview failed safely", cardReviewId(entry), failure);
        }
    }

    /**
     * Lays out four equal boxes: the gap is a twentieth of the available width clamped to 12..32,
     * and each box is clamped to 1..116 px. Example: bounds 0..400 give a gap of 20, boxes 85 wide
     * and a 400 px group.
     */
    static List<PixelRect> headerCategoryBoxes(
            PixelRect header, int leftBound, int rightBound, int height) {
        int available = Math.max(4, rightBound - leftBound);
        int gap = Math.min(32, Math.max(12, available / 20));
        int width = Math.max(1, Math.min(116, (available - gap * 3) / 4));
        int groupWidth = width * 4 + gap * 3;
        int centered = header.x() + (header.width() - groupWidth) / 2;
        // The group is pulled left so it ends by rightBound, then pushed right to leftBound; when
        // the group is wider than the bounds, leftBound wins.
        int start = Math.max(leftBound, Math.min(centered, rightBound - groupWidth));
        int y = header.y() + (header.height() - height) / 2;
        return List.of(
                new PixelRect(start, y, width, height),
                new PixelRect(start + width + gap, y, width, height),
                new PixelRect(start + (width + gap) * 2, y, width, height),
                new PixelRect(start + (width + gap) * 3, y, width, height));
    }

    private void extractCapeThumbnail(
            class_332 graphics,
            PlayerRenderState capeState,
            class_8685.class_7920 modelType,
            NativeCosmeticRenderData renderData,
            ImportedCosmetic cosmetic,
            NativeCosmeticTextureRegistry.CapeTexture capeTexture,
            PixelRect canvas,
            WardrobeCapePresentation.View view) {
        prepareCapeThumbnailState(capeState, modelType, view);
        boolean ready = bindCapeThumbnailState(
                capeState,
                renderData,
                cosmetic,
                capeTexture);
        // A CAPE view is seen from yaw 156 and any other view from -156. The placeholder is drawn
        // on top when the state does not control the elytra.
        extractCapeThumbnailPart(
                graphics,
                capeState,
                canvas,
                view == WardrobeCapePresentation.View.CAPE ? 156D : -156D);
        if (!ready) {
            graphics.method_25300(
                    field_22793,
                    "...",
                    canvas.x() + canvas.width() / 2,
                    canvas.y() + Math.max(3, canvas.height() / 2 - 4),
                    theme.muted());
        }
    }

    private boolean bindCapeThumbnailState(
            PlayerRenderState state,
            NativeCosmeticRenderData renderData,
            ImportedCosmetic cosmetic,
            NativeCosmeticTextureRegistry.CapeTexture capeTexture) {
        NativeCosmeticPreviewRegistry.bind(
                state,
                renderData,
                cosmetic,
                capeTexture);
        PlayerCapeTextureRuntime.applyTo(state, capeTexture);
        boundCardPreviewStates.add(state);
        return PlayerCapeTextureRuntime.controlsElytra(state);
    }

    private void prepareCapeThumbnailState(
            PlayerRenderState state, class_8685.class_7920 modelType,
            WardrobeCapePresentation.View view) {
        // The skin is swapped for an isolated body on a blank texture so the thumbnail shows the
        // cape without the player's skin.
        state.skin = transparentCapePreviewSkin(state.skin, modelType);
        WardrobeCapePreviewState.apply(state, view);
    }

    private class_8685 transparentCapePreviewSkin(
            class_8685 source, class_8685.class_7920 modelType) {
        class_2960 textureId = capePreviewBodyTextureId;
        if (textureId == null) {
            textureId = registerCapePreviewBodyTexture();
            capePreviewBodyTextureId = textureId;
        }
        return PreviewMannequinSkin.withIsolatedBody(source, modelType, textureId);
    }

    /**
     * Registered once per screen under a random dashless UUID path so screens never share an id.
     * The image is closed if the texture cannot be built, and the texture is closed if
     * registration throws.
     */
    private class_2960 registerCapePreviewBodyTexture() {
        class_2960 textureId = SybevexResourceIds.id(
                "dynamic/cape_preview_body/"
                        + UUID.randomUUID().toString().replace("-", ""));
        class_1011 image = new class_1011(64, 64, true);
        // Every pixel of the 64x64 body image is set to 0.
        NativePixels.fill(image, 0, 0, 64, 64, 0);
        class_1043 texture;
        boolean registered = false;
        try {
            texture = new NativeDynamicTexture(
                    () -> "Sybevex cape thumbnail body",
                    image);
        } catch (RuntimeException | Error failure) {
            image.close();
            throw failure;
        }
        try {
            field_22787.method_1531().method_4616(textureId, texture);
            registered = true;
            return textureId;
        } finally {
            if (!registered) {
                texture.close();
            }
        }
    }

    private void extractCapeThumbnailPart(class_332 graphics, PlayerRenderState state,
                                          PixelRect canvas, double yawDegrees) {
        // Cape thumbnails use a fixed pitch of -8, fixed bounds, and 1.45 times the layout preview
        // zoom.
        CardOrbit orbit = new CardOrbit(yawDegrees, -8);
        Quaternionf cameraRotation = new Quaternionf()
                .rotateX((float) Math.toRadians(orbit.pitchDegrees()))
                .rotateY((float) Math.toRadians(orbit.yawDegrees()));
        Quaternionf entityRotation = new Quaternionf()
                .rotateZ(3.1415927F).mul(cameraRotation);
        CardPreviewFrame frame = cardPreviewFrame(
                CAPE_THUMBNAIL_BOUNDS,
                false,
                canvas.width(),
                canvas.height(),
                1.45 * layout.cardLayout().previewZoom());
        extractUiEntity(
                graphics,
                state,
                frame.scale(),
                cardPreviewTranslation(frame, entityRotation),
                entityRotation,
                cameraRotation,
                canvas,
                0);
    }

    /**
     * An unknown variant id falls back to the first variant; a cosmetic with no variants throws,
     * and the caller's RuntimeException handler catches that.
     */
    private static ImportedTextureVariant cardTextureVariant(
            ImportedCosmetic cosmetic, String textureVariantId) {
        try {
            return cosmetic.textureVariant(textureVariantId);
        } catch (IllegalArgumentException unavailable) {
            return cosmetic.textureVariants().getFirst();
        }
    }

    /**
     * The wardrobe cosmetic id is used when known, otherwise the normalized source path, so each
     * card still has a stable identity.
     */
    private static String cardProductIdentity(LocalCosmeticCatalogue.Entry entry) {
        return SybevexWardrobeRuntime.cosmeticId(entry)
                .orElse(entry.source().toAbsolutePath().normalize().toString());
    }

    private void extractFillerCardPreview(
            class_332 graphics,
            PixelRect canvas,
            CosmeticPreviewCamera camera,
            boolean hovered,
            int mouseX,
            int mouseY,
            float partialTick) {
        if (canvas.width() < 3 || canvas.height() < 3) {
            return;
        }
        try {
            if (cardPoseSampler == null) {
                cardPoseSampler = new VanillaPlayerPoseSampler(field_22787);
            }
            // Without a local player the model type falls back to field_41123.
            class_8685.class_7920 modelType = field_22787.field_1724 == null
                    ? class_8685.class_7920.field_41123
                    : field_22787.field_1724.method_52814().comp_1629();
            PlayerRenderState state = cardPoseSampler.samplePlayerSkinRenderState(
                    VanillaPlayerPreviewState.IDLE,
                    animationTicks + partialTick,
                    modelType);
            // Filler cards always show the mannequin, and their failures go to setError rather
            // than into the per-card review issues.
            prepareCardPreviewState(state, true);
            CardOrbit orbit = cardOrbit(
                    camera,
                    canvas.x(),
                    canvas.y(),
                    canvas.width(),
                    canvas.height(),
                    mouseX,
                    mouseY,
                    hovered,
                    layout.cardLayout());
            Quaternionf cameraRotation = new Quaternionf()
                    .rotateX((float) Math.toRadians(orbit.pitchDegrees()))
                    .rotateY((float) Math.toRadians(orbit.yawDegrees()));
            Quaternionf entityRotation = new Quaternionf()
                    .rotateZ(3.1415927F).mul(cameraRotation);
            CardPreviewFrame frame = cardPreviewFrame(
                    MANNEQUIN_BOUNDS,
                    true,
                    canvas.width(),
                    canvas.height(),
                    camera.zoom() * layout.cardLayout().previewZoom(),
                    camera.targetYBlocks());
            Vector3f translation = cardPreviewTranslation(frame, entityRotation);
            extractUiEntity(
                    graphics,
                    state,
                    frame.scale(),
                    translation,
                    entityRotation,
                    cameraRotation,
                    canvas,
                    1);
        } catch (RuntimeException failure) {
            setError("Filler mannequin preview failed safely", failure);
        }
    }

    static List<String> fillerCosmeticNames() {
        return FILLER_COSMETIC_NAMES;
    }

    /**
     * Counts are returned in the same order as fillerCosmeticNames.
     */
    static List<Integer> fillerVariantCounts() {
        return FILLER_COSMETICS.stream()
                .map(filler -> filler.variants().size())
                .toList();
    }

    static List<Integer> fillerDiscountPercents() {
        return FILLER_COSMETICS.stream()
                .map(filler -> filler.listing().sale().discountPercent())
                .toList();
    }

    static List<CosmeticPreviewCamera> fillerCameraPresets() {
        return FILLER_COSMETICS.stream().map(FillerCosmetic::camera).toList();
    }

    static List<Boolean> fillerEmoteFlags() {
        return FILLER_COSMETICS.stream().map(FillerCosmetic::emote).toList();
    }

    /**
     * Clamps a requested page and scroll row into range. pageSize must be positive. An empty
     * catalogue still reports one page. Rows hold four cards. Example: 10 items, page size 8,
     * requested page 5 gives pages 2, page 1, start 8, count 2, rows 1, scroll 0.
     */
    static CatalogueWindow catalogueWindow(
            int totalItems,
            int requestedPage,
            int pageSize,
            int requestedScrollRow,
            int visibleRows
    ) {
        int total = Math.max(0, totalItems);
        int pages = Math.max(1, (total + pageSize - 1) / pageSize);
        int page = Math.max(0, Math.min(pages - 1, requestedPage));
        int start = page * pageSize;
        int count = Math.min(pageSize, Math.max(0, total - start));
        int rows = (count + 3) / 4;
        int scroll = Math.max(0, Math.min(Math.max(0, rows - visibleRows), requestedScrollRow));
        return new CatalogueWindow(start, count, page, pages, rows, scroll);
    }

    /**
     * Sized so about 3.2 rows fit after three gaps, never below 36. Example: viewport 200, gap 4
     * gives 58.
     */
    static int catalogueCardHeight(int viewportHeight, int gap) {
        return Math.max(36, (int) Math.floor((viewportHeight - gap * 3.0) / 3.2));
    }

    /**
     * The last row's trailing gap is not scrollable. Example: 5 rows, stride 62, gap 4, viewport
     * 200 gives 106.
     */
    static double catalogueMaximumScroll(int rows, int rowStride, int gap, int viewportHeight) {
        return Math.max(0.0, rows * (double) rowStride - gap - viewportHeight);
    }

    /**
     * Rounds to the nearest row boundary, then clamps. The clamped maximum need not itself be a
     * boundary. A non-positive stride would divide by zero, so it returns 0.
     */
    static double catalogueSnapOffset(double target, double maximum, int rowStride) {
        if (rowStride <= 0) {
            return 0.0;
        }
        double snapped = Math.round(target / rowStride) * (double) rowStride;
        return Math.max(0.0, Math.min(maximum, snapped));
    }

    /**
     * Exponential approach at rate 14 per second, driven by elapsed time so speed does not depend
     * on frame rate. Example: at 1/60 s it covers about 20.8% of the gap. Within 0.05 it lands
     * exactly on target so the animation ends.
     */
    static double catalogueSmoothOffset(double current, double target, double elapsedSeconds) {
        double progress = 1.0 - Math.exp(-14.0 * Math.max(0.0, elapsedSeconds));
        double next = current + (target - current) * progress;
        return Math.abs(target - next) < 0.05 ? target : next;
    }

    /**
     * Maps the dragged thumb linearly onto 0..maximum. grabOffset keeps the point where the thumb
     * was grabbed under the pointer. Example: track at 10, travel 100, pointer 70, grab 10 gives
     * half of maximum.
     */
    static double catalogueThumbOffset(
            double pointerY,
            double grabOffset,
            int trackY,
            int travel,
            double maximum
    ) {
        if (travel <= 0 || maximum <= 0) {
            return 0.0;
        }
        double thumbY = clamp(pointerY - grabOffset, trackY, trackY + travel);
        return maximum * (thumbY - trackY) / travel;
    }

    /**
     * Every fourth item (indexes 3 and 7) is an emote, and item i has i + 1 variants. All arrays
     * must match names in length. Discounts are drawn once, from 10 to 90 inclusive, when the
     * class initialises.
     */
    private static List<FillerCosmetic> createFillerCosmetics() {
        String[] names = {
                "Lorem Mantle", "Ipsum Halo", "Dolor Wings", "Sit Amet Cape",
                "Consectetur Crown", "Adipiscing Aura", "Elit Visor", "Sed Boots",
                "Tempor Tail", "Incididunt Charm"
        };
        String[] slugs = {
                "lorem_mantle", "ipsum_halo", "dolor_wings", "sit_amet_cape",
                "consectetur_crown", "adipiscing_aura", "elit_visor", "sed_boots",
                "tempor_tail", "incididunt_charm"
        };
        String[] creators = {
                "Lorem Studio", "Ipsum Works", "Dolor Forge", "Amet Atelier",
                "Consectetur Co.", "Adipiscing Lab", "Elit House", "Sed Supply",
                "Tempor Team", "Incididunt Inc."
        };
        long[] prices = {55, 75, 95, 120, 180, 250, 400, 650, 900, 1_500};
        List<FillerCosmetic> fillers = new ArrayList<>(names.length);
        for (int item = 0; item < names.length; item++) {
            boolean emote = item % 4 == 3;
            int variantCount = item + 1;
            List<CardVariant> variants = new ArrayList<>(variantCount);
            for (int variant = 0; variant < variantCount; variant++) {
                variants.add(new CardVariant(
                        variant == 0 ? "default" : "variant_" + (variant + 1),
                        variant == 0 ? "Default" : "Color " + (variant + 1),
                        fallbackVariantColors(item + variant)
                ));
            }
            fillers.add(new FillerCosmetic(
                    names[item],
                    creators[item],
                    MarketplaceListing.discounted(
                            emote ? MarketplaceListing.CosmeticType.EMOTE : MarketplaceListing.CosmeticType.ACCESSORY,
                            "sybevex:filler/" + slugs[item],
                            new MarketplaceListing.Price("sybevex:stars", prices[item]),
                            ThreadLocalRandom.current().nextInt(10, 91)
                    ),
                    variants,
                    WEBSITE_CAMERA_PRESETS.get(item % WEBSITE_CAMERA_PRESETS.size()),
                    emote
            ));
        }
        return List.copyOf(fillers);
    }

    /**
     * floorMod wraps negative indexes too. Example: -1 gives the last filler.
     */
    private static FillerCosmetic fillerAt(int index) {
        return FILLER_COSMETICS.get(Math.floorMod(index, FILLER_COSMETICS.size()));
    }

    /**
     * Past the first cycle a 1-based number is appended. Example: index 12 with fillerAt(12) gives
     * "Dolor Wings 13".
     */
    private static String fillerName(int index, FillerCosmetic filler) {
        return index < FILLER_COSMETICS.size() ? filler.name() : filler.name() + " " + (index + 1);
    }

    private MarketplaceListing fillerListing(int index, FillerCosmetic filler) {
        MarketplaceListing listing = filler.listing();
        // && binds tighter than ||, so oneThirdSales applies to indexes 0, 3, 6 and so on.
        // devState must be set before this runs. An unsold listing keeps its original price with
        // no sale.
        boolean sale = devState.allSales() || devState.oneThirdSales() && index % 3 == 0;
        return sale || listing.sale() == null
                ? listing
                : new MarketplaceListing(
                listing.cosmeticType(),
                listing.contentId(),
                listing.sale().originalPrice(),
                null,
                listing.nsfw()
        );
    }

    private void renderExclusiveFlag(class_332 graphics, PixelRect area) {
        if (area.width() < 2 || area.height() < 2) {
            return;
        }
        backgroundFill(graphics, area, exclusiveBadgeColor(), theme.genericSprite());
        graphics.method_25300(
                this.field_22793,
                "E",
                area.x() + area.width() / 2,
                area.y() + Math.max(1, (area.height() - 8) / 2),
                EXCLUSIVE_BADGE_TEXT
        );
    }

    static int exclusiveBadgeColor() {
        return EXCLUSIVE_BADGE_GOLD;
    }

    static boolean showExclusiveBadge(boolean promoExclusive) {
        return promoExclusive;
    }

    /**
     * Overlap uses strict comparisons, so touching edges do not count. The strip starts 2 pixels
     * right of the badge and is kept as is, overlapping, if under 24 pixels would remain.
     */
    private static PixelRect avoidExclusiveBadge(PixelRect variants, PixelRect badge) {
        boolean overlap = variants.right() > badge.x()
                && badge.right() > variants.x()
                && variants.bottom() > badge.y()
                && badge.bottom() > variants.y();
        if (!overlap) {
            return variants;
        }
        int shiftedX = badge.right() + 2;
        int shiftedWidth = variants.right() - shiftedX;
        return shiftedWidth >= 24
                ? new PixelRect(shiftedX, variants.y(), shiftedWidth, variants.height())
                : variants;
    }

    private class_8685.class_7920 cardModelType(ImportedCosmetic cosmetic) {
        CosmeticModelVariant variant = cosmetic.metadata().modelVariant();
        if (variant == CosmeticModelVariant.SLIM) {
            return class_8685.class_7920.field_41122;
        }
        if (variant == CosmeticModelVariant.WIDE) {
            return class_8685.class_7920.field_41123;
        }
        // Explicit metadata wins. Otherwise this follows field_1724, and falls back to the WIDE
        // value when field_1724 is null.
        return field_22787.field_1724 == null
                ? class_8685.class_7920.field_41123
                : field_22787.field_1724.method_52814().comp_1629();
    }

    /**
     * When the runtime has no fingerprint, projectId:sourceRevision stands in, so a new revision
     * of the same file gets a new key.
     */
    private static CardPackageKey cardPackageKey(LocalCosmeticCatalogue.Entry entry) {
        Path source = entry.source().toAbsolutePath().normalize();
        String fingerprint = SybevexWardrobeRuntime.packageFingerprint(entry).orElseGet(
                () -> entry.metadata().projectId() + ":" + entry.metadata().sourceRevision()
        );
        return new CardPackageKey(source, fingerprint);
    }

    /**
     * Any change in the thumbnail generation, wardrobe revision, ownership revision or resource
     * revision drops every per-card cache and clears the failure sets, so previews that failed
     * before are retried. The observed values are stored only at the end, so a throw part-way
     * leaves them stale and the next call repeats the reset.
     */
    private void synchronizeCardPreviewGenerations() {
        long thumbnailGeneration = SybevexWardrobeRuntime.thumbnailGeneration();
        long wardrobeRevision = SybevexWardrobeRuntime.revision();
        long ownershipRevision = ServerVerifiedCosmeticRuntime.revision();
        long resourceRevision = WardrobeUiThemeRuntime.resourceRevision();
        if (thumbnailGeneration == observedThumbnailGeneration
                && wardrobeRevision == observedWardrobeSnapshotRevision
                && ownershipRevision == observedPreviewOwnershipRevision
                && resourceRevision == observedResourceRevision) {
            return;
        }
        releaseCardPreviewStates();
        cardPreviews.invalidateAll();
        cardPoses.clear();
        variantViews.clear();
        capePresentationViews.clear();
        capeCycles.restartAutomatic();
        minecraftCapeCycles.restartAutomatic();
        minecraftCapeViews.clear();
        // Published thumbnails are fully discarded only when resources change. Otherwise they are
        // pruned to the ones the current snapshot still names, keyed by id plus path, so a changed
        // thumbnail path drops the old entry.
        if (resourceRevision != observedResourceRevision) {
            publishedThumbnails.invalidateAll();
        }
        Set<PublishedThumbnailKey> authorizedThumbnails = new HashSet<>();
        SybevexWardrobeRuntime.Snapshot current = SybevexWardrobeRuntime.snapshot();
        for (SybevexWardrobeRuntime.EmoteItem item : current.emotes()) {
            if (item.thumbnailPath() != null) {
                authorizedThumbnails.add(new PublishedThumbnailKey(
                        "emote:" + item.cosmeticId(), item.thumbnailPath()));
            }
        }
        for (SybevexWardrobeRuntime.Item item : current.items()) {
            if (item.morphPackageThumbnailPath() != null) {
                authorizedThumbnails.add(new PublishedThumbnailKey(
                        "morph-package:" + item.morphPackageId(), item.morphPackageThumbnailPath()));
            }
        }
        publishedThumbnails.retainOnly(authorizedThumbnails);
        failedPublishedThumbnails.clear();
        marketplaceEmoteHover.reset();
        equippedEmoteHover.reset();
        hoveredEmoteSample = null;
        failedHoveredEmotePreviews.clear();
        cardPoseSampler = null;
        failedCardPreviews.clear();
        observedThumbnailGeneration = thumbnailGeneration;
        observedWardrobeSnapshotRevision = wardrobeRevision;
        observedPreviewOwnershipRevision = ownershipRevision;
        observedResourceRevision = resourceRevision;
    }

    /**
     * The scale is fitted to the bounding box's 3D diagonal, so the model stays inside the canvas
     * at any orbit angle. A NaN or near-zero diagonal falls back to 1. Example: mannequin alone,
     * diagonal about 2.013, canvas 100x120, zoom 1 gives byHeight 44.55 and byWidth 39.92, so the
     * scale is 39.92.
     */
    static CardPreviewFrame cardPreviewFrame(
            PreviewBounds cosmeticBounds,
            boolean includeMannequin,
            int canvasWidth,
            int canvasHeight,
            double zoom
    ) {
        PreviewBounds bounds = includeMannequin ? unionBounds(cosmeticBounds, MANNEQUIN_BOUNDS) : cosmeticBounds;
        double centerX = (bounds.minX() + bounds.maxX()) * 0.5;
        double centerY = (bounds.minY() + bounds.maxY()) * 0.5;
        double centerZ = (bounds.minZ() + bounds.maxZ()) * 0.5;
        double diameter = Math.sqrt(
                bounds.width() * bounds.width()
                        + bounds.height() * bounds.height()
                        + bounds.depth() * bounds.depth()
        );
        if (!Double.isFinite(diameter) || diameter < 0.01) {
            diameter = 1.0;
        }
        // One pixel is kept free on each side, and the model fills 76% of the height or 82% of the
        // width, whichever is tighter.
        double byHeight = Math.max(1, canvasHeight - 2) * 0.76 / diameter;
        double byWidth = Math.max(1, canvasWidth - 2) * 0.82 / diameter;
        float scale = (float) Math.max(0.01, Math.min(byHeight, byWidth) * zoom);
        return new CardPreviewFrame(centerX, centerY, centerZ, scale);
    }

    /**
     * With the mannequin, the vertical centre is pinned to targetYBlocks so figures sit at the
     * same height on every card. The scale still comes from the fitted union bounds.
     */
    static CardPreviewFrame cardPreviewFrame(
            PreviewBounds cosmeticBounds,
            boolean includeMannequin,
            int canvasWidth,
            int canvasHeight,
            double zoom,
            double targetYBlocks
    ) {
        CardPreviewFrame fitted = cardPreviewFrame(
                cosmeticBounds, includeMannequin, canvasWidth, canvasHeight, zoom
        );
        return new CardPreviewFrame(
                fitted.centerX(),
                includeMannequin ? targetYBlocks : fitted.centerY(),
                fitted.centerZ(),
                fitted.scale()
        );
    }

    /**
     * Pointer offset from the canvas centre is normalised to -1..1, and reaching an edge swings
     * half the layout's range. Example: a 60 degree yaw range with the pointer on the right edge
     * adds 30 degrees, negated when previewXInverted. Pitch is clamped to ±45 both before and
     * after the tilt.
     */
    static CardOrbit cardOrbit(
            CosmeticPreviewCamera camera,
            int canvasX,
            int canvasY,
            int canvasWidth,
            int canvasHeight,
            double mouseX,
            double mouseY,
            boolean hovered,
            WardrobeCardLayout cardLayout
    ) {
        double baseYaw = wrapDegrees(
                CosmeticPreviewCameraProjection.entityYawDegrees(camera.yawDegrees())
                        + cardLayout.defaultYawDegrees()
        );
        double basePitch = clamp(camera.pitchDegrees() + cardLayout.defaultPitchDegrees(), -45.0, 45.0);
        // A canvas under 2 pixels would make the normalisation divide by about zero, so it keeps
        // the base angles.
        if (!hovered || canvasWidth < 2 || canvasHeight < 2) {
            return new CardOrbit(baseYaw, basePitch);
        }
        double horizontal = clamp(
                (mouseX - (canvasX + canvasWidth * 0.5)) / (canvasWidth * 0.5), -1.0, 1.0
        );
        double vertical = clamp(
                (mouseY - (canvasY + canvasHeight * 0.5)) / (canvasHeight * 0.5), -1.0, 1.0
        );
        return new CardOrbit(
                wrapDegrees(baseYaw + horizontal * cardLayout.yawRangeDegrees() * 0.5
                        * (cardLayout.previewXInverted() ? -1.0 : 1.0)),
                clamp(basePitch + vertical * cardLayout.pitchRangeDegrees() * 0.5
                        * (cardLayout.previewYInverted() ? -1.0 : 1.0), -45.0, 45.0)
        );
    }

    /**
     * The negated centre is rotated with the entity, so the bounds centre lands on the pivot at
     * any orbit angle.
     */
    static Vector3f cardPreviewTranslation(CardPreviewFrame frame, Quaternionf entityRotation) {
        return entityRotation.transform(new Vector3f(
                (float) -frame.centerX(),
                (float) -frame.centerY(),
                (float) -frame.centerZ()
        ));
    }

    private void beginPreviewBatch(
            PreviewBatchKind kind,
            PixelRect clipArea
    ) {
        // Only one batch may be open, because activePreviewBatch holds a single batch.
        if (activePreviewBatch != null) {
            throw new IllegalStateException("Wardrobe preview batches cannot be nested");
        }
        class_8030 bounds = screenRectangle(pictureInPictureRect(clipArea));
        activePreviewBatch = switch (kind) {
            case SKIN_IMPORT -> new WardrobePreviewBatchState.SkinImport(bounds);
            case CATALOGUE -> new WardrobePreviewBatchState.Catalogue(bounds);
            case EQUIPPED -> new WardrobePreviewBatchState.Equipped(bounds);
            case EMOTES -> new WardrobePreviewBatchState.Emotes(bounds);
        };
    }

    /**
     * The field is cleared before freeze(), so a throwing freeze still leaves no open batch.
     * Calling this with no batch does nothing.
     */
    private void finishPreviewBatch() {
        WardrobePreviewBatchState batch = activePreviewBatch;
        activePreviewBatch = null;
        if (batch != null) {
            batch.freeze();
        }
    }

    private void extractUiEntity(
            class_332 graphics,
            PlayerRenderState state,
            float canvasScale,
            Vector3f translation,
            Quaternionf entityRotation,
            Quaternionf cameraRotation,
            PixelRect canvas,
            int requestedInset
    ) {
        PixelRect renderArea = pictureInPictureRect(inset(canvas, requestedInset));
        WardrobePreviewBatchState batch = activePreviewBatch;
        // The batched path needs an open batch and a sink-capable graphics. If add() returns
        // false, drawing falls through to the immediate path below.
        if (batch != null && graphics instanceof WardrobePreviewBatchSink sink) {
            class_8030 destination = screenRectangle(renderArea);
            class_8030 scissor = intersection(
                    screenRectangle(pictureInPictureRect(canvas)), batch.bounds()
            );
            // The canvas lies entirely outside the batch bounds, so nothing is drawn on either
            // path.
            if (scissor == null) {
                return;
            }
            // Full-bright packed light so previews are not darkened by world lighting.
            NativeRenderStates.light(state, 15_728_880);
            if (batch.add(
                    state,
                    canvasScale * uiRenderScale(),
                    translation,
                    entityRotation,
                    cameraRotation,
                    destination,
                    scissor
            )) {
                if (batch.register()) {
                    sink.sybevex$addWardrobePreviewBatch(batch);
                }
                batch.submitLast();
                return;
            }
        }
        // The scissor covers the whole canvas while the entity draws into the inset area, so the
        // inset shrinks the drawing, not the clip.
        NativeScissor.enable(graphics, canvas.x(), canvas.y(), canvas.right(), canvas.bottom());
        try {
            NativeGuiEntityPreview.render(
                    graphics,
                    state,
                    canvasScale * uiRenderScale(),
                    translation,
                    entityRotation,
                    cameraRotation,
                    renderArea.x(),
                    renderArea.y(),
                    renderArea.right(),
                    renderArea.bottom()
            );
        } finally {
            graphics.method_44380();
        }
    }

    /**
     * Each edge is converted and rounded on its own, so neighbouring rects share edges. Width and
     * height are at least 1.
     */
    private PixelRect pictureInPictureRect(PixelRect canvasRect) {
        WardrobeUiScale.Viewport currentViewport = viewport();
        int left = Math.round(currentViewport.guiXCoordinate(canvasRect.x()));
        int top = Math.round(currentViewport.guiYCoordinate(canvasRect.y()));
        int right = Math.round(currentViewport.guiXCoordinate(canvasRect.right()));
        int bottom = Math.round(currentViewport.guiYCoordinate(canvasRect.bottom()));
        return new PixelRect(
                left,
                top,
                Math.max(1, right - left),
                Math.max(1, bottom - top)
        );
    }

    private static PreviewBounds unionBounds(PreviewBounds left, PreviewBounds right) {
        return new PreviewBounds(
                Math.min(left.minX(), right.minX()),
                Math.min(left.minY(), right.minY()),
                Math.min(left.minZ(), right.minZ()),
                Math.max(left.maxX(), right.maxX()),
                Math.max(left.maxY(), right.maxY()),
                Math.max(left.maxZ(), right.maxZ())
        );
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

    /** Top-level card editing categories. */
    private enum CardEditorTab {
        CATALOGUE,
        COSMETICS,
        EMOTES,
        CREATOR
    }

    private void renderCardLayoutTools(class_332 context, PixelRect toolbar, int mouseX, int mouseY) {
        int width = toolbar.width();
        int height = toolbar.height();
        int x = toolbar.x();
        int y = toolbar.y();
        PixelRect popup = new PixelRect(x, y, width, height);
        panel(context, popup, theme.editorSurface(), theme.blue(), theme.editorSurfaceSprite());

        WardrobeCardLayout card = layout.cardLayout();
        // Tabs are clamped to 38..55px and the catalogue button to 92..110px. tabsX right-aligns
        // the row: three 4px gaps plus an 8px right margin make the 20. At width 320, tabs are 55,
        // the button is 110 and tabsX is x+25.
        int tabWidth = Math.min(55, Math.max(38, (width - 142) / 3));
        int buttonsWidth = Math.min(110, Math.max(92, width - tabWidth * 3 - 28));
        int tabsX = x + width - buttonsWidth - tabWidth * 3 - 20;
        customButton(
            context,
            new PixelRect(tabsX, y + 3, buttonsWidth, 18),
            "Catalogue Buttons",
            Action.CARD_CATALOGUE,
            mouseX,
            mouseY,
            cardEditorTab == CardEditorTab.CATALOGUE
        );
        customButton(
            context,
            new PixelRect(tabsX + buttonsWidth + 4, y + 3, tabWidth, 18),
            "Cosmetic",
            Action.CARD_COSMETICS,
            mouseX,
            mouseY,
            cardEditorTab == CardEditorTab.COSMETICS
        );
        customButton(
            context,
            new PixelRect(tabsX + buttonsWidth + tabWidth + 8, y + 3, tabWidth, 18),
            "Emote",
            Action.CARD_EMOTES,
            mouseX,
            mouseY,
            cardEditorTab == CardEditorTab.EMOTES
        );
        customButton(
            context,
            new PixelRect(tabsX + buttonsWidth + tabWidth * 2 + 12, y + 3, tabWidth, 18),
            "Creator",
            Action.CARD_CREATOR,
            mouseX,
            mouseY,
            cardEditorTab == CardEditorTab.CREATOR
        );

        if (cardEditorTab == CardEditorTab.CATALOGUE) {
            renderCatalogueLayoutTools(context, popup, mouseX, mouseY);
            return;
        }
        if (cardEditorTab == CardEditorTab.CREATOR) {
            renderCreatorHeadTools(context, popup, mouseX, mouseY);
            return;
        }

        boolean emotes = cardEditorTab == CardEditorTab.EMOTES;
        // names and controls are paired by index and must stay the same length and order.
        String[] names = {
            "Width",
            "Height",
            "Gap",
            emotes ? "Camera zoom" : "Zoom",
            "Yaw orbit",
            "Pitch orbit",
            "Price font",
            "Discount font",
            "Variant size",
            "Hit pad",
            "Price pad"
        };
        String[] controls = {
            "width",
            "height",
            "gap",
            emotes ? "emoteZoom" : "zoom",
            "yaw",
            "pitch",
            "price",
            "discount",
            "variant",
            "padding",
            "pricePadding"
        };
        // Two columns with a 6px gutter. Eleven controls fill six rows of 18px from y+25, so the
        // last row starts at y+115, above the yaw slider at y+134.
        int cellWidth = (width - 22) / 2;
        for (int index = 0; index < controls.length; index++) {
            int cellX = x + 8 + (index % 2) * (cellWidth + 6);
            int rowY = y + 25 + (index / 2) * 18;
            context.method_51433(field_22793, names[index], cellX, rowY + 5, theme.text(), false);
            // The chip id carries a "card." prefix, but the -/+ buttons send the bare control plus
            // "-" or "+".
            renderNumberChip(context, cellX + Math.min(72, Math.max(50, field_22793.method_1727(names[index]) + 6)),
                rowY, "", "card." + controls[index], cardMainValue(card, controls[index]),
                cardMainFormat(controls[index]), cardMainSuffix(controls[index]));
            cardToolButton(context, cellX + cellWidth - 42, rowY, "-", controls[index] + "-", mouseX, mouseY);
            cardToolButton(context, cellX + cellWidth - 20, rowY, "+", controls[index] + "+", mouseX, mouseY);
        }

        // These rects are refreshed only when the cosmetic or emote tab renders. After the
        // Catalogue or Creator tab returns early they keep the last values drawn.
        defaultYawSliderRect = renderCardAngleSlider(
            context,
            x + 8,
            y + 134,
            width - 16,
            "Default yaw",
            card.defaultYawDegrees(),
            -180.0D,
            180.0D
        );
        defaultPitchSliderRect = renderCardAngleSlider(
            context,
            x + 8,
            y + 156,
            width - 16,
            "Default pitch",
            card.defaultPitchDegrees(),
            -45.0D,
            45.0D
        );
        // The two child boxes share the grid's column split and 6px gutter. Five 18px rows from
        // y+194 end before the footer at y+285.
        renderCardChildTools(context, x + 8, y + 180, (width - 22) / 2, "Price", "priceBox", card.priceElement(),
            mouseX, mouseY);
        renderCardChildTools(
            context,
            x + 14 + (width - 22) / 2,
            y + 180,
            (width - 22) / 2,
            cardEditorTab == CardEditorTab.EMOTES ? "Exclusive flag" : "Variants",
            cardEditorTab == CardEditorTab.EMOTES ? "flagBox" : "variantBox",
            cardEditorTab == CardEditorTab.EMOTES ? card.emoteFlagElement() : card.variantElement(),
            mouseX,
            mouseY
        );
        int footerWidth = (width - 20) / 2;
        // The two footer buttons split the width with a 4px gap between them.
        customButton(
            context,
            new PixelRect(x + 8, y + 285, footerWidth, 18),
            "Price style: " + layout.priceDisplayMode().label(),
            Action.CYCLE_PRICE_DISPLAY,
            mouseX,
            mouseY,
            false
        );
        customButton(
            context,
            new PixelRect(x + 12 + footerWidth, y + 285, footerWidth, 18),
            "Sale: " + layout.saleDisplayMode().label(),
            Action.CYCLE_SALE_DISPLAY,
            mouseX,
            mouseY,
            false
        );
    }

    private void renderCardChildTools(
        class_332 context,
        int x,
        int y,
        int width,
        String label,
        String prefix,
        WardrobeCardLayout.WardrobeCardElement element,
        int mouseX,
        int mouseY
    ) {
        context.method_51433(field_22793, label + " box", x, y, theme.text(), false);
        String[] names = {"X", "Y", "W", "H", "Z"};
        String[] controls = {"x", "y", "w", "h", "z"};
        for (int index = 0; index < controls.length; index++) {
            int rowY = y + 14 + index * 18;
            context.method_51433(field_22793, names[index], x, rowY + 3, theme.text(), false);
            String control = prefix + "." + controls[index];
            renderNumberChip(
                context,
                x + 18,
                rowY,
                "",
                control,
                cardChildValue(element, controls[index]),
                cardChildFormat(controls[index]),
                "z".equals(controls[index]) ? "" : "%"
            );
            cardToolButton(context, x + width - 42, rowY, "-", prefix + "." + controls[index] + "-", mouseX, mouseY);
            cardToolButton(context, x + width - 20, rowY, "+", prefix + "." + controls[index] + "+", mouseX, mouseY);
        }
    }

    private int renderNumberChip(
        class_332 context,
        int x,
        int y,
        String label,
        String control,
        double value,
        String format,
        String suffix
    ) {
        // Edit state is matched by control id, so every chip drawn in a frame needs a unique id.
        boolean editing = numberEdit != null && numberEdit.control().equals(control);
        String valueText = editing
            ? numberEdit.text() + (animationTicks % 20.0F < 10.0F ? "|" : "")
            : String.format(Locale.ROOT, format, value) + suffix;
        String text = label.isBlank() ? valueText : label + " " + valueText;
        int chipWidth = Math.max(31, field_22793.method_1727(text) + 8);
        PixelRect rect = new PixelRect(x, y, chipWidth, 18);
        backgroundFill(context, rect, editing ? theme.accent() : theme.card(), theme.cardSprite());
        context.method_25300(field_22793, fit(text, chipWidth - 4), x + chipWidth / 2, y + 5, theme.text());
        // A hotspot is appended on every call, so the list holds every chip drawn since it was
        // last cleared.
        numberHotspots.add(new NumberHotspot(rect, control, value, format, suffix));
        // Returns the x for the next chip, leaving a 4px gap.
        return x + chipWidth + 4;
    }

    private static double cardMainValue(WardrobeCardLayout card, String control) {
        return switch (control) {
            // Fractions are shown as percentages: a widthFraction of 0.25 shows as 25. Unknown
            // controls read as 0.
            case "width" -> card.widthFraction() * 100.0D;
            case "height" -> card.heightFraction() * 100.0D;
            case "gap" -> card.gapPixels();
            case "zoom" -> card.previewZoom() * 100.0D;
            case "emoteZoom" -> card.emotePreviewZoom() * 100.0D;
            case "yaw" -> card.yawRangeDegrees();
            case "pitch" -> card.pitchRangeDegrees();
            case "price" -> card.priceScale() * 100.0D;
            case "discount" -> card.discountScale() * 100.0D;
            case "variant" -> card.variantSizePixels();
            case "padding" -> card.variantPaddingPixels();
            case "pricePadding" -> card.pricePaddingPixels();
            default -> 0.0D;
        };
    }

    private static String cardMainFormat(String control) {
        return switch (control) {
            // Every control formats with no decimals. Formatter rounds half up, so 25.5 shows as
            // "26".
            case "width", "height", "zoom", "price", "discount" -> "%.0f";
            default -> "%.0f";
        };
    }

    private static String cardMainSuffix(String control) {
        return switch (control) {
            // emoteZoom shares the percent suffix with zoom, although only zoom is listed in
            // cardMainFormat.
            case "width", "height", "zoom", "emoteZoom" -> "%";
            case "price", "discount" -> "%";
            case "gap", "variant", "padding", "pricePadding" -> "px";
            case "yaw", "pitch" -> "deg";
            default -> "";
        };
    }

    private static double cardChildValue(WardrobeCardLayout.WardrobeCardElement element, String control) {
        return switch (control) {
            // Position and size fractions show as percentages with one decimal. z is shown raw
            // and, in renderCardChildTools, without a suffix.
            case "x" -> element.x() * 100.0D;
            case "y" -> element.y() * 100.0D;
            case "w" -> element.width() * 100.0D;
            case "h" -> element.height() * 100.0D;
            case "z" -> element.z();
            default -> 0.0D;
        };
    }

    private static String cardChildFormat(String control) {
        return "z".equals(control) ? "%.0f" : "%.1f";
    }

    private void cardToolButton(
        class_332 context,
        int x,
        int y,
        String label,
        String value,
        int mouseX,
        int mouseY
    ) {
        customButton(context, new PixelRect(x, y, 18, 18), label, Action.CARD_SETTING, mouseX, mouseY, false, false, value);
    }

    private static String percent(double value) {
        // Shows a fraction as a whole percentage: 0.125 becomes "13%".
        return String.format(Locale.ROOT, "%.0f%%", value * 100.0D);
    }

    static int scaledPixels(int pixels, double scale) {
        // The result never drops below 1px, so tiny scales cannot hide an icon. For example, 8px
        // at scale 0.05 rounds to 0 and becomes 1.
        return Math.max(1, (int) Math.round(pixels * scale));
    }

    private void renderCreatorHeadTools(class_332 context, PixelRect panel, int mouseX, int mouseY) {
        WardrobeCardLayout.CreatorHeadLayout head = layout.cardLayout().creatorHead();
        int x = panel.x() + 8;
        int y = panel.y() + 32;
        context.method_51433(
            field_22793,
            "CREATOR PLAYER HEAD",
            x,
            y,
            theme.text(),
            false
        );
        context.method_51433(field_22793, "Default 9px height matches the creator font.", x, y + 13,
            theme.muted(), false);

        PixelRect sideButton = new PixelRect(x, y + 30, Math.min(150, panel.width() - 16), 18);
        customButton(
            context,
            sideButton,
            "Name side: " + head.side().token(),
            Action.CARD_CREATOR_SIDE,
            mouseX,
            mouseY,
            false
        );

        String[] labels = {"X offset", "Y offset", "Width", "Height"};
        String[] controls = {"x", "y", "w", "h"};
        for (int index = 0; index < controls.length; index++) {
            // Pixel rows are 22px apart from y+58, so the last starts at y+124, before the percent
            // header at y+151.
            int rowY = y + 58 + index * 22;
            context.method_51433(field_22793, labels[index], x, rowY + 5, theme.text(), false);
            String control = "creatorHead." + controls[index];
            renderNumberChip(
                context,
                x + 72,
                rowY,
                "",
                control,
                creatorHeadValue(head, controls[index]),
                "%.0f",
                "px"
            );
            // The -/+ buttons are right-aligned to the panel edge, not placed after the chip.
            cardToolButton(
                context,
                panel.right() - 50,
                rowY,
                "-",
                "creatorHead." + controls[index] + "-",
                mouseX,
                mouseY
            );
            cardToolButton(
                context,
                panel.right() - 28,
                rowY,
                "+",
                "creatorHead." + controls[index] + "+",
                mouseX,
                mouseY
            );
        }

        context.method_51433(field_22793, "PRECISE PERCENT ADJUSTMENTS", x, y + 151,
            theme.muted(), false);
        String[] percentLabels = {"X precise", "Y precise", "Width precise", "Height precise"};
        String[] percentControls = {"xPercent", "yPercent", "widthPercent", "heightPercent"};
        for (int index = 0; index < percentControls.length; index++) {
            // Percent rows use two decimals and continue the 22px spacing from y+164.
            int rowY = y + 164 + index * 22;
            context.method_51433(field_22793, percentLabels[index], x, rowY + 5,
                theme.text(), false);
            String control = "creatorHead." + percentControls[index];
            renderNumberChip(
                context,
                x + 88,
                rowY,
                "",
                control,
                creatorHeadValue(head, percentControls[index]),
                "%.2f",
                "%"
            );
            cardToolButton(context, panel.right() - 50, rowY, "-", control + "-", mouseX, mouseY);
            cardToolButton(context, panel.right() - 28, rowY, "+", control + "+", mouseX, mouseY);
        }
    }

    private static double creatorHeadValue(
        WardrobeCardLayout.CreatorHeadLayout head,
        String control
    ) {
        return switch (control) {
            case "x" -> head.offsetX();
            case "y" -> head.offsetY();
            case "w" -> head.width();
            case "h" -> head.height();
            case "xPercent" -> head.offsetXPercent();
            case "yPercent" -> head.offsetYPercent();
            case "widthPercent" -> head.widthPercent();
            case "heightPercent" -> head.heightPercent();
            default -> 0.0D;
        };
    }

    static double fittedTextScale(int textWidth, double requestedScale, int availableWidth) {
        // A zero-width text would divide by zero, so the requested scale is kept as is.
        if (textWidth <= 0) {
            return requestedScale;
        }
        // The scale only ever shrinks, never grows, and never goes below 0.01. Text 200px wide in
        // 100px at a requested 1.0 gives 0.5.
        return Math.min(requestedScale, Math.max(0.01D, (double) availableWidth / (double) textWidth));
    }

    static int centeredContentOffset(int containerSize, int contentSize) {
        // Integer division truncates toward zero, and the result is negative when the content is
        // larger than the container.
        return (containerSize - contentSize) / 2;
    }

    static class_2561 headerText(String text) {
        return class_2561.method_43470(text)
            .method_27694(style -> style.method_10982(true));
    }

    private void scaledText(class_332 context, String text, int x, int y, int color, double scale) {
        scaledText(context, text, x, y, color, scale, false);
    }

    private void scaledText(
        class_332 context,
        String text,
        int x,
        int y,
        int color,
        double scale,
        boolean shadow
    ) {
        // Translate comes before scale, so x and y stay in unscaled canvas pixels while the glyphs
        // are scaled around that origin.
        context.method_51448().method_22903();
        NativeGui.translate(context, x, y);
        NativeGui.scale(context, (float) scale);
        try {
            context.method_51433(field_22793, text, 0, 0, color, shadow);
        } finally {
            context.method_51448().method_22909();
        }
    }

    private void scaledText(
        class_332 context,
        class_2561 text,
        int x,
        int y,
        int color,
        double scale,
        boolean shadow
    ) {
        context.method_51448().method_22903();
        NativeGui.translate(context, x, y);
        NativeGui.scale(context, (float) scale);
        try {
            context.method_51439(field_22793, text, 0, 0, color, shadow);
        } finally {
            context.method_51448().method_22909();
        }
    }

    private int priceContentWidth(MarketplaceListing.Price price, double scale) {
        int width = scaledPixels(field_22793.method_1727(priceAmountLabel(price)), scale);
        if (!usesCoinIcon(price)) {
            return width;
        }
        // The icon and the gap are scaled separately, exactly as renderPriceValue draws them, so
        // the measured width matches the drawn width.
        return scaledPixels(8, scale) + scaledPixels(2, scale) + width;
    }

    private double fittedPriceScale(MarketplaceListing.Price price, double requestedScale, int availableWidth) {
        // The unscaled 10 is the 8px icon plus the 2px gap used when drawing.
        int baseWidth = field_22793.method_1727(priceAmountLabel(price)) + (usesCoinIcon(price) ? 10 : 0);
        return fittedTextScale(baseWidth, requestedScale, availableWidth);
    }

    private int renderPriceValue(
        class_332 context,
        MarketplaceListing.Price price,
        int x,
        int y,
        int color,
        double scale
    ) {
        int textX = x;
        int textY = priceTextY(price, y, scale);
        if (usesCoinIcon(price)) {
            int coinSize = scaledPixels(8, scale);
            renderCoinIcon(context, x, y, coinSize);
            textX += coinSize + scaledPixels(2, scale);
        }
        scaledText(context, priceAmountLabel(price), textX, textY, color, scale);
        // Returns where the amount text starts, after any icon, not where it ends.
        return textX;
    }

    private int priceTextY(MarketplaceListing.Price price, int y, double scale) {
        if (!usesCoinIcon(price)) {
            return y;
        }
        return currencyTextY(
            y,
            scaledPixels(8, scale),
            scaledPixels(field_22793.field_2000, scale)
        );
    }

    private void renderCoinIcon(class_332 context, int x, int y, int size) {
        NativeBlit.blitSprite(
            context,
            NativePipeline.GUI_TEXTURED,
            STAR_CURRENCY_SPRITE,
            x,
            y,
            size,
            size,
            -1
        );
    }

    static int currencyTextY(int iconY, int iconSize, int textHeight) {
        // The text is centred on the icon, then nudged down 1px. At scale 1 with an 8px icon and
        // 9px text, (8-9)/2 truncates to 0, so the text sits at iconY+1.
        return iconY + centeredContentOffset(iconSize, textHeight) + 1;
    }

    private void renderSelectionOutline(class_332 context) {
        PixelRect selected = pixels(selectedElement);
        roundedFill(context, selected, theme.accent(), theme.borderSprite());
        // Order matters: the inset blue fill covers the accent fill and leaves a 1px accent
        // border.
        roundedFill(context, inset(selected, 1), theme.blue(), theme.borderSprite());
        roundedFill(context, resizeHandle(selected), theme.accent(), theme.accentSprite());
        // The label sits 11px above the outline, but never higher than y=2.
        context.method_51433(field_22793, selectedElement, selected.x() + 3, Math.max(2, selected.y() - 11), theme.text(), false);
    }

    private int toolButton(
        class_332 context,
        int x,
        int y,
        int buttonWidth,
        String label,
        Action action,
        int mouseX,
        int mouseY
    ) {
        customButton(context, new PixelRect(x, y, buttonWidth, 18), label, action, mouseX, mouseY, false);
        // Returns the x for the next button, leaving a 4px gap.
        return x + buttonWidth + 4;
    }

    /**
     * Only error statuses are drawn, as a fading toast. Any other status, or a blank one, resets
     * displayedStatus, so raising the same error again restarts its timer.
     */
    private void renderStatus(class_332 context) {
        if (statusError && !status.isBlank()) {
            // The fade clock restarts only when the text or the error flag changes, so redrawing
            // the same error every frame does not keep it alive forever.
            if (!status.equals(displayedStatus) || statusError != displayedStatusError) {
                displayedStatus = status;
                displayedStatusError = statusError;
                statusStartedNanos = System.nanoTime();
            }
            WardrobeToastLayout toastLayout = layout.toast();
            long elapsedMillis = Math.max(0L, (System.nanoTime() - statusStartedNanos) / 1_000_000L);
            double opacity = toastOpacity(
                elapsedMillis,
                Math.max(STATUS_VISIBLE_MILLIS, toastLayout.visibleMillis()),
                toastLayout.fadeMillis()
            );
            // Once the fade reaches zero the status itself is cleared, so the toast does not
            // reappear on the next frame.
            if (opacity <= 0.0D) {
                status = "";
                statusError = false;
                displayedStatus = "";
                return;
            }
            int canvasWidth = uiWidth();
            int canvasHeight = uiHeight();
            int statusWidth = Math.min(canvasWidth - 12, field_22793.method_1727(status) + 16);
            int centerX = (int) Math.round(toastLayout.centerX() * canvasWidth);
            // topY is a fraction of the height left after the 19px toast, so 1.0 puts the toast
            // flush with the bottom edge instead of below it.
            int y = (int) Math.round(toastLayout.topY() * Math.max(0, canvasHeight - 19));
            PixelRect toast = new PixelRect(
                Math.max(4, Math.min(canvasWidth - statusWidth - 4, centerX - statusWidth / 2)),
                Math.max(4, y),
                statusWidth,
                19
            );
            SybevexToastSkin.surface(
                context,
                toast.x(),
                toast.y(),
                toast.width(),
                toast.height(),
                opacity
            );
            context.method_25300(
                field_22793,
                fit(status, statusWidth - 10),
                toast.x() + toast.width() / 2,
                toast.y() + 5,
                backgroundColor(statusError ? theme.error() : -1710619, opacity)
            );
        } else {
            displayedStatus = "";
        }
    }

    private void renderSessionErrorLog(class_332 graphics, int mouseX, int mouseY) {
        // Cleared so the error-log hotspots are not trimmed by a clip rect left over from earlier
        // drawing.
        hotspotClipRect = null;
        refreshSessionErrorEntries();
        int w = uiWidth();
        int h = uiHeight();
        int iconSize = SESSION_ERROR_ICON_SIZE;
        int margin = 8;
        // Icon is anchored to the bottom-right corner but kept at least 4 px from the top-left
        // edges on tiny screens.
        int iconX = Math.max(4, w - iconSize - margin);
        int iconY = Math.max(4, h - iconSize - margin);
        sessionErrorIconRect = new PixelRect(iconX, iconY, iconSize, iconSize);
        sessionErrorPanelRect = null;
        sessionErrorScrollRect = null;

        if (sessionErrorPanel.open()) {
            // Width is held between 150 and 320. For example, w = 200 gives 184.
            int panelWidth = Math.min(SESSION_ERROR_PANEL_WIDTH, Math.max(150, w - 16));
            int headerHeight = SESSION_ERROR_PANEL_HEADER_HEIGHT;
            int footerHeight = 8;
            // Scroll area is 80 to 260 px tall. For example, h = 200 gives 200 - 30 - 42 = 128.
            int scrollHeight = Math.min(260, Math.max(80, h - headerHeight - 42));
            int panelHeight = headerHeight + scrollHeight + footerHeight;
            // Panel's right edge lines up with the icon's right edge, and the panel sits 6 px
            // above the icon.
            int panelX = Math.max(4, iconX + iconSize - panelWidth);
            int panelY = Math.max(4, iconY - panelHeight - 6);
            sessionErrorPanelRect = new PixelRect(panelX, panelY, panelWidth, panelHeight);
            sessionErrorScrollRect = new PixelRect(panelX + 6, panelY + headerHeight, Math.max(1, panelWidth - 12), scrollHeight);

            backgroundFill(graphics, sessionErrorPanelRect, theme.editorSurface(), theme.editorSurfaceSprite());
            graphics.method_51433(field_22793, "WARDROBE ERRORS  " + sessionErrorEntries.size(), panelX + 8, panelY + 8, theme.text(), false);
            graphics.method_51433(field_22793, "Newest first", panelX + 8, panelY + 19, theme.muted(), false);
            int headerButtonHeight = 17;
            customButton(graphics, new PixelRect(panelX + panelWidth - 25, panelY + 6, 18, headerButtonHeight), "X", Action.TOGGLE_ERROR_LOG, mouseX, mouseY, false);
            if (!sessionErrorEntries.isEmpty()) {
                customButton(graphics, new PixelRect(panelX + panelWidth - 82, panelY + 6, 52, headerButtonHeight), "Clear", Action.CLEAR_ERROR_LOG, mouseX, mouseY, false);
            }

            int rowGap = SESSION_ERROR_ROW_GAP;
            sessionErrorContentHeight = 0;
            // Must add up heights exactly as the drawing loop below lays them out. Gaps come only
            // between rows, so two plain collapsed rows give 32 + 4 + 32 = 68.
            for (int index = sessionErrorEntries.size() - 1; index >= 0; index--) {
                sessionErrorContentHeight += sessionErrorRowHeight(sessionErrorEntries.get(index));
                if (index > 0) sessionErrorContentHeight += rowGap;
            }
            double maximumScroll = sessionErrorMaximumScroll();
            // Re-clamped every frame because content height shrinks when a row collapses or
            // entries are removed.
            sessionErrorScrollTarget = clamp(sessionErrorScrollTarget, 0.0D, maximumScroll);
            // Eases toward the target by 35% of the remaining distance each frame. With a target
            // of 100 from 0, the offset goes 35, then 57.75.
            sessionErrorScrollOffset += (sessionErrorScrollTarget - sessionErrorScrollOffset) * 0.35D;
            // Clamped again in case the maximum dropped below the current offset.
            sessionErrorScrollOffset = clamp(sessionErrorScrollOffset, 0.0D, maximumScroll);
            // The finally below ends this clip even if drawing a row throws.
            NativeScissor.enable(graphics, sessionErrorScrollRect.x(), sessionErrorScrollRect.y(), sessionErrorScrollRect.right(), sessionErrorScrollRect.bottom());
            try {
                int y = sessionErrorScrollRect.y() - (int) Math.round(sessionErrorScrollOffset);
                // Walks the snapshot from last to first, which is the order the "Newest first"
                // header promises.
                for (int index = sessionErrorEntries.size() - 1; index >= 0; index--) {
                    WardrobeSessionErrorLog.Entry entry = sessionErrorEntries.get(index);
                    int rowHeight = sessionErrorRowHeight(entry);
                    PixelRect row = new PixelRect(sessionErrorScrollRect.x(), y, sessionErrorScrollRect.width(), rowHeight);
                    // Rows wholly outside the scroll area are skipped, so they are neither drawn
                    // nor clickable.
                    if (row.bottom() > sessionErrorScrollRect.y() && row.y() < sessionErrorScrollRect.bottom()) {
                        boolean expanded = entry.id() == sessionErrorPanel.expandedId();
                        backgroundFill(graphics, row, expanded ? theme.cardHover() : theme.card(), expanded ? theme.cardHoverSprite() : theme.cardSprite());
                        // Row hotspot is added before its Copy and X buttons. Because clicks are
                        // scanned newest-first, those buttons take precedence over expanding the
                        // row.
                        addHotspot(new Hotspot(row, Action.EXPAND_ERROR, -1, null, Long.toString(entry.id())));
                        int deleteWidth = 18;
                        int copyWidth = 42;
                        customButton(graphics, new PixelRect(row.right() - deleteWidth - 4, row.y() + 4, deleteWidth, 17), "X", Action.DELETE_ERROR, mouseX, mouseY, false, false, Long.toString(entry.id()));
                        customButton(graphics, new PixelRect(row.right() - deleteWidth - copyWidth - 8, row.y() + 4, copyWidth, 17), "Copy", Action.COPY_ERROR, mouseX, mouseY, false, false, Long.toString(entry.id()));
                        // Leaves room for both buttons plus padding, with at least 24 px for the
                        // summary.
                        int textWidth = Math.max(24, row.width() - copyWidth - deleteWidth - 24);
                        String occurrences = entry.occurrenceCount() > 1 ? " x" + entry.occurrenceCount() : "";
                        graphics.method_51433(field_22793, fit(entry.summary() + occurrences, textWidth), row.x() + 6, row.y() + 7, theme.text(), false);
                        int detailY = row.y() + 19;
                        if (!entry.cosmeticId().isBlank()) {
                            graphics.method_51433(field_22793, fit("Cosmetic ID: " + entry.cosmeticId(), row.width() - 12), row.x() + 6, detailY, theme.muted(), false);
                            detailY += 10;
                        }
                        graphics.method_51433(field_22793, fit("Reason: " + entry.reason(), row.width() - 12), row.x() + 6, detailY, theme.muted(), false);
                        if (expanded) {
                            List<String> diagnostic = sessionErrorDiagnosticLines(entry);
                            // Expanded block starts 3 px below the collapsed part. The title takes
                            // 11 px and each line 9 px, matching the extra 17 + lines * 9 in
                            // sessionErrorRowHeight.
                            int contentY = row.y() + sessionErrorCollapsedRowHeight(entry) + 3;
                            graphics.method_51433(field_22793, "Full diagnostic:", row.x() + 6, contentY, theme.text(), false);
                            for (int line = 0; line < diagnostic.size(); line++) {
                                graphics.method_51433(field_22793, fit(diagnostic.get(line), row.width() - 12), row.x() + 6, contentY + 11 + line * 9, theme.muted(), false);
                            }
                        }
                    }
                    y += rowHeight + rowGap;
                }
            } finally {
                graphics.method_44380();
            }
            if (sessionErrorEntries.isEmpty()) {
                graphics.method_51433(field_22793, "No Wardrobe errors captured this session.", sessionErrorScrollRect.x() + 6, sessionErrorScrollRect.y() + 8, theme.muted(), false);
            } else if (maximumScroll > 0.0D) {
                graphics.method_51433(field_22793, "Scroll for older errors", sessionErrorPanelRect.x() + 8, sessionErrorPanelRect.bottom() - 11, theme.muted(), false);
            }
        }

        int errorCount = sessionErrorEntries.size();
        boolean hovered = sessionErrorIconRect.contains(mouseX, mouseY);
        roundedFill(graphics, sessionErrorIconRect, errorCount > 0 ? theme.error() : hovered ? theme.cardHover() : theme.card(), errorCount > 0 ? theme.dangerSprite() : hovered ? theme.cardHoverSprite() : theme.cardSprite());
        graphics.method_25300(field_22793, "!", sessionErrorIconRect.x() + sessionErrorIconRect.width() / 2, sessionErrorIconRect.y() + 6, theme.text());
        if (errorCount > 0) {
            // Badge widens once the count needs two digits.
            int badgeWidth = errorCount > 9 ? 16 : 11;
            PixelRect badge = new PixelRect(sessionErrorIconRect.right() - badgeWidth + 2, sessionErrorIconRect.y() - 4, badgeWidth, 11);
            roundedFill(graphics, badge, theme.accent(), theme.accentSprite());
            graphics.method_25300(field_22793, Integer.toString(errorCount), badge.x() + badge.width() / 2, badge.y() + 2, theme.text());
        }
        // Added after the panel hotspots, so it wins any overlap with them.
        addHotspot(new Hotspot(sessionErrorIconRect, Action.TOGGLE_ERROR_LOG, -1));
    }

    private void refreshSessionErrorEntries() {
        long revision = SESSION_ERROR_LOG.revision();
        // Skips re-snapshotting on frames where the log has not changed.
        if (revision == observedSessionErrorRevision) return;
        sessionErrorEntries = SESSION_ERROR_LOG.snapshot();
        observedSessionErrorRevision = revision;
        sessionErrorPanel.clearIfMissing(sessionErrorEntries);
        // An empty log resets scrolling so a later first entry appears at the top.
        if (sessionErrorEntries.isEmpty()) {
            sessionErrorScrollOffset = 0.0D;
            sessionErrorScrollTarget = 0.0D;
        }
    }

    private static class_8030 screenRectangle(PixelRect rect) {
        return new class_8030(rect.x(), rect.y(), rect.width(), rect.height());
    }

    private static class_8030 intersection(class_8030 first, class_8030 second) {
        int left = Math.max(first.method_49620(), second.method_49620());
        int top = Math.max(first.method_49618(), second.method_49618());
        int right = Math.min(first.method_49621(), second.method_49621());
        int bottom = Math.min(first.method_49619(), second.method_49619());
        // Unlike PixelRect.intersection, this returns null for no overlap, including rects that
        // only touch.
        return right <= left || bottom <= top ? null : new class_8030(left, top, right - left, bottom - top);
    }

    private int sessionErrorRowHeight(WardrobeSessionErrorLog.Entry entry) {
        int collapsedHeight = sessionErrorCollapsedRowHeight(entry);
        if (entry.id() != sessionErrorPanel.expandedId()) {
            return collapsedHeight;
        }
        int diagnosticLines = sessionErrorDiagnosticLines(entry).size();
        // For example, a collapsed height of 32 with 2 diagnostic lines gives 32 + 17 + 18 = 67.
        return collapsedHeight + 17 + diagnosticLines * 9;
    }

    private static int sessionErrorCollapsedRowHeight(WardrobeSessionErrorLog.Entry entry) {
        // The extra 10 px fit the "Cosmetic ID" line drawn only when that id is not blank.
        return entry.cosmeticId().isBlank() ? 32 : 42;
    }

    private List<String> sessionErrorDiagnosticLines(WardrobeSessionErrorLog.Entry entry) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, and \R splits on any line-break style.
        for (String paragraph : entry.displayDiagnostic().split("\\R", -1)) {
            // Blank paragraphs become a single space so they still take one line instead of
            // vanishing.
            String remaining = paragraph.isBlank() ? " " : paragraph;
            // Hard-wraps every 56 characters, so a 120-character paragraph becomes 56, 56 and 8.
            for (int start = 0; start < remaining.length(); start += 56) {
                lines.add(remaining.substring(start, Math.min(remaining.length(), start + 56)));
            }
        }
        if (lines.isEmpty()) {
            lines.add("No further diagnostic was provided");
        }
        return lines;
    }

    private double sessionErrorMaximumScroll() {
        if (sessionErrorScrollRect == null) return 0.0D;
        return Math.max(0.0D, sessionErrorContentHeight - sessionErrorScrollRect.height());
    }

    /**
     * Full opacity up to and including visibleMillis, then a linear fade to 0 over fadeMillis.
     * With 1000/250, an elapsed time of 1125 gives 0.5.
     */
    static double toastOpacity(long elapsedMillis, int visibleMillis, int fadeMillis) {
        if (elapsedMillis < 0L || visibleMillis < 0 || fadeMillis < 0) {
            throw new IllegalArgumentException("Toast timing must be non-negative");
        }
        if (elapsedMillis <= visibleMillis) return 1.0D;
        // The long cast keeps visibleMillis + fadeMillis from overflowing int.
        if (fadeMillis == 0 || elapsedMillis >= (long) visibleMillis + fadeMillis) return 0.0D;
        return 1.0D - (double) (elapsedMillis - visibleMillis) / fadeMillis;
    }

    static double turnHintOpacity(long elapsedNanos) {
        // Negative elapsed time is treated as 0 rather than reaching the exception, then
        // nanoseconds are converted to milliseconds.
        return toastOpacity(Math.max(0L, elapsedNanos) / 1_000_000L, TURN_HINT_VISIBLE_MILLIS, TURN_HINT_FADE_MILLIS);
    }

    static PixelRect accessoryFitIconBounds(PixelRect row) {
        // Square icon of 1 to 15 px, right-aligned and vertically centred. For example, a 100x20
        // row gives 15 px at y + 2.
        int size = Math.max(1, Math.min(15, Math.min(row.width(), row.height())));
        return new PixelRect(row.right() - size, row.y() + (row.height() - size) / 2, size, size);
    }

    private void renderFitIconButton(class_332 graphics, PixelRect natural, int mouseX, int mouseY, String region, Path source) {
        // Natural UI rect is scaled into screen space as the default for the authored region.
        UiRect authored = MenuUiRuntime.region("wardrobe", region, new UiRect(
                viewport().guiOffsetX() + natural.x() * uiRenderScale(),
                viewport().guiOffsetY() + natural.y() * uiRenderScale(),
                natural.width() * uiRenderScale(),
                natural.height() * uiRenderScale()), field_22789, field_22790);
        // Maps the authored screen rect back into UI pixels. Width and height never fall below 1
        // after rounding.
        PixelRect button = new PixelRect(
                (int) Math.round((authored.x() - viewport().guiOffsetX()) / uiRenderScale()),
                (int) Math.round((authored.y() - viewport().guiOffsetY()) / uiRenderScale()),
                Math.max(1, (int) Math.round(authored.width() / uiRenderScale())),
                Math.max(1, (int) Math.round(authored.height() / uiRenderScale())));
        boolean hovered = button.contains(mouseX, mouseY);
        try (MenuUiArtwork.Scope owner = MenuUiArtwork.element("sybevex:wardrobe/" + region)) {
            renderAccessoryFitIcon(graphics, button,
                    coreOperationBusy ? theme.muted() : theme.text(), theme.accent(), hovered);
        }
        addHotspot(new Hotspot(button, Action.ACCESSORY_FIT, -1, source));
    }

    static void renderAccessoryFitIcon(class_332 graphics, PixelRect button, int color, int outline, boolean hovered) {
        if (hovered) {
            // One-pixel outline. The side strips skip the top and bottom rows so the corners are
            // not drawn twice.
            graphics.method_25294(button.x(), button.y(), button.right(), button.y() + 1, outline);
            graphics.method_25294(button.x(), button.bottom() - 1, button.right(), button.bottom(), outline);
            graphics.method_25294(button.x(), button.y() + 1, button.x() + 1, button.bottom() - 1, outline);
            graphics.method_25294(button.right() - 1, button.y() + 1, button.right(), button.bottom() - 1, outline);
        }
        // Leaves a 2 px margin on each side and is capped at the pattern's native 11 px.
        int size = Math.max(1, Math.min(11, Math.min(button.width(), button.height()) - 4));
        int offsetX = button.x() + (button.width() - size) / 2;
        int offsetY = button.y() + (button.height() - size) / 2;
        // Scale the 11x11 pixel pattern into the available square.
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
                if (ACCESSORY_ADJUST_PIXELS[y].charAt(x) != '#') continue;
                // Integer scaling. At size 7, column 0 maps to 0..0 and draws nothing, so some
                // pattern pixels drop out below 11 px.
                graphics.method_25294(offsetX + x * size / 11,
                        offsetY + y * size / 11,
                        offsetX + (x + 1) * size / 11,
                        offsetY + (y + 1) * size / 11, color);
            }
        }
    }

    private static final String[] ACCESSORY_ADJUST_PIXELS = {
            "......###..",
            "###########",
            "......###..",
            "...........",
            "..###......",
            "###########",
            "..###......",
            "...........",
            "......###..",
            "###########",
            "......###.."
    };

    private void customButton(class_332 graphics, PixelRect rect, String label, Action action, int mouseX, int mouseY, boolean active) {
        customButton(graphics, rect, label, action, mouseX, mouseY, active, false);
    }

    private void customButton(class_332 graphics, PixelRect rect, String label, Action action, int mouseX, int mouseY, boolean active, boolean element) {
        customButton(graphics, rect, label, action, mouseX, mouseY, active, element, null);
    }

    private void customButton(class_332 graphics, PixelRect rect, String label, Action action, int mouseX, int mouseY, boolean active, boolean element, String value) {
        // Colour priority is active, then hovered, then normal. The sprite choice below must
        // follow the same order.
        int fill = active ? theme.accent() : rect.contains(mouseX, mouseY) ? theme.cardHover() : theme.card();
        class_2960 sprite = active ? theme.accentSprite() : rect.contains(mouseX, mouseY) ? theme.cardHoverSprite() : theme.cardSprite();
        if (element) {
            elementBackgroundFill(graphics, rect, fill, sprite);
        } else {
            backgroundFill(graphics, rect, fill, sprite);
        }
        // Vertically centres an 8 px label, never closer than 3 px to the top.
        graphics.method_25300(field_22793, fit(label, rect.width() - 4), rect.x() + rect.width() / 2, rect.y() + Math.max(3, (rect.height() - 8) / 2), theme.text());
        addHotspot(new Hotspot(rect, action, -1, null, value));
    }

    private void addHotspot(Hotspot hotspot) {
        // While a clip rect is set, hotspots are trimmed to it, and ones that fall wholly outside
        // are dropped.
        if (hotspotClipRect != null) {
            PixelRect clipped = hotspot.rect().intersection(hotspotClipRect);
            if (clipped.width() <= 0 || clipped.height() <= 0) return;
            hotspot = new Hotspot(clipped, hotspot.action(), hotspot.index(), hotspot.source(), hotspot.value());
        }
        hotspots.add(hotspot);
    }

    private boolean handleSessionErrorClick(int button, double pixelX, double pixelY) {
        if (button != 0) return false;
        // Scanned from last added to first so the topmost-drawn control wins.
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            if (sessionErrorAction(hotspot.action()) && hotspot.rect().contains(pixelX, pixelY)) {
                activate(hotspot.action(), hotspot.index(), hotspot.source(), hotspot.value());
                return true;
            }
        }
        // Clicks inside the open panel that miss every control are still consumed.
        return sessionErrorPanel.open() && sessionErrorPanelRect != null && sessionErrorPanelRect.contains(pixelX, pixelY);
    }

    private static boolean sessionErrorAction(Action action) {
        return action == Action.TOGGLE_ERROR_LOG || action == Action.CLEAR_ERROR_LOG || action == Action.EXPAND_ERROR || action == Action.COPY_ERROR || action == Action.DELETE_ERROR;
    }

    private static final String DOLL_ID = "player_doll";

    private enum DragMode {
        NONE,
        MOVE,
        RESIZE,
        OPACITY,
        DEFAULT_YAW,
        DEFAULT_PITCH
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

    /**
     * Picks whichever wheel axis moved more. A positive delta steps back one entry and a negative
     * one steps forward, always clamped to 0..maximum, and a negative maximum counts as 0. A zero
     * delta only re-clamps. For example, current 2, maximum 3 and deltaY 1.0 gives 1.
     */
    static int nextEquippedScrollIndex(int current, int maximum, double scrollDeltaX, double scrollDeltaY) {
        double delta = Math.abs(scrollDeltaY) >= Math.abs(scrollDeltaX) ? scrollDeltaY : scrollDeltaX;
        if (delta == 0.0) return Math.max(0, Math.min(current, maximum));
        int next = current + (delta > 0.0 ? -1 : 1);
        return Math.max(0, Math.min(next, Math.max(0, maximum)));
    }

    /**
     * Only limits of 6 and 18 are accepted, and anything else throws. The result is how many
     * accessories must be dropped, never negative: 20 accessories against 18 gives 2, and 4
     * against 6 gives 0.
     */
    static int outfitAccessoryRemovalCount(int accessoryCount, int cosmeticLimit) {
        if (accessoryCount < 0 || (cosmeticLimit != 6 && cosmeticLimit != 18))
            throw new IllegalArgumentException("Outfit accessory limit is invalid");
        return Math.max(0, accessoryCount - cosmeticLimit);
    }

    /**
     * Cues are independent, so both "unequip" and "equip" can appear. Current {a,b} and target
     * {b,c} give both. "select" is used only when nothing is added or removed and the skin id is
     * unchanged. Set.copyOf does not keep the insertion order, so callers must not rely on cue
     * order.
     */
    static Set<String> outfitApplicationSoundCues(
            Set<String> current,
            Set<String> target,
            String currentSkinId,
            String targetSkinId) {
        var cues = new LinkedHashSet<String>();
        if (current.stream().anyMatch(id -> !target.contains(id)))
            cues.add("unequip");
        if (target.stream().anyMatch(id -> !current.contains(id)) || !Objects.equals(currentSkinId, targetSkinId))
            cues.add("equip");
        if (cues.isEmpty()) cues.add("select");
        return Set.copyOf(cues);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        if (closingRequested) return true;
        refreshViewport();
        // The session error panel scrolls when the pointer is over its list.
        if (sessionErrorPanel.open() && sessionErrorScrollRect != null
                && sessionErrorScrollRect.contains(uiXCoordinate(mouseX), uiYCoordinate(mouseY))) {
            // Each wheel unit moves the list 34 pixels, and scrolling up lowers the offset,
            // clamped to 0..sessionErrorMaximumScroll().
            sessionErrorScrollTarget = clamp(
                    sessionErrorScrollTarget - scrollDeltaY * 34.0,
                    0.0,
                    sessionErrorMaximumScroll());
            return true;
        }
        // While the settings popup is open, wheel input is swallowed here. A standalone screen
        // only scrolls once it reaches the WORKSPACE phase.
        if (settingsPopup != null) return true;
        if (!inGameOverlay && scenePhase != WardrobeScenePhase.WORKSPACE) return true;
        if ((section == WardrobeSection.ACCESSORIES || section == WardrobeSection.OUTFITS) && equippedScrollMaximum > 0
                && pixels("equipped_cosmetics").contains(uiXCoordinate(mouseX), uiYCoordinate(mouseY))) {
            equippedScrollIndex = nextEquippedScrollIndex(
                    equippedScrollIndex, equippedScrollMaximum, scrollDeltaX, scrollDeltaY);
            return true;
        }
        advanceCatalogueScroll();
        if (pixels("catalogue").contains(uiXCoordinate(mouseX), uiYCoordinate(mouseY))) {
            // Each wheel step moves 0.72 of a row; snapping to whole rows is left pending.
            double delta = -scrollDeltaY * catalogueRowStride * 0.72D;
            catalogueScrollTarget = clamp(catalogueScrollTarget + delta, 0, catalogueScrollMaximum);
            catalogueScrollInputNanos = System.nanoTime();
            catalogueSnapPending = true;
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    private boolean beginCatalogueScrollbarDrag(double mouseX, double mouseY) {
        if (catalogueScrollMaximum <= 0.0 || catalogueScrollTrackRect == null
                || catalogueScrollThumbRect == null)
            return false;
        // The hitbox is the track widened by 4 pixels on each side, which makes a thin scrollbar
        // easier to grab.
        var hitbox = new PixelRect(catalogueScrollTrackRect.x()-4, catalogueScrollTrackRect.y(),
                catalogueScrollTrackRect.width()+8, catalogueScrollTrackRect.height());
        if (!hitbox.contains(mouseX, mouseY))
            return false;
        draggingCatalogueScrollbar = true;
        // Pressing on the thumb keeps the grabbed point under the cursor. Pressing elsewhere on
        // the track centres the thumb on the cursor.
        catalogueScrollGrabOffset = mouseY>=catalogueScrollThumbRect.y()&&mouseY<catalogueScrollThumbRect.bottom()
                ? mouseY-catalogueScrollThumbRect.y() : catalogueScrollThumbRect.height()*0.5D;
        updateCatalogueScrollbarDrag(mouseY);
        return true;
    }

    private void updateCatalogueScrollbarDrag(double mouseY) {
        int travel = catalogueScrollTrackRect.height()-catalogueScrollThumbRect.height();
        // Offset and target are set together, so the list follows the thumb with no easing.
        // Snapping waits until release, where the offset is snapped to whole rows.
        catalogueScrollOffset = catalogueScrollTarget = catalogueThumbOffset(mouseY,
                catalogueScrollGrabOffset, catalogueScrollTrackRect.y(), travel, catalogueScrollMaximum);
        catalogueScrollFrameNanos = System.nanoTime();
        catalogueSnapPending = false;
    }

    private Hotspot variantHotspotAt(double x, double y) {
        return hotspotAt(Action.SELECT_VARIANT, x, y);
    }

    private boolean activateCardCycle(double x, double y) {
        // Searched from last to first, like hotspotAt, so the most recently added card cycle wins.
        for (int index = cardCycleHotspots.size() - 1; index >= 0; index--) {
            var hotspot = cardCycleHotspots.get(index);
            if (hotspot.rect().contains(x, y)) {
                activate(hotspot.action(), hotspot.index(), hotspot.source(), hotspot.value());
                return true;
            }
        }
        return false;
    }

    private Hotspot hotspotAt(Action action, double x, double y) {
        // Later hotspots are searched first, so controls added last win.
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            var hotspot = hotspots.get(index);
            if (hotspot.action() == action && hotspot.rect().contains(x, y)) return hotspot;
        }
        return null;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        var event = NativeInput.mouse(mouseX, mouseY, button);
        if (closingRequested) return true;
        refreshViewport();
        if (sessionErrorPanel.open() && sessionErrorPanelRect != null
                && sessionErrorPanelRect.contains(uiXCoordinate(event.x()), uiYCoordinate(event.y())))
            return true;
        if (settingsPopup != null) {
            if (event.button() == 0)
                settingsPopup.mouseDragged(uiXCoordinate(event.x()), uiYCoordinate(event.y()));
            return true;
        }
        if (event.button() == 0 && draggingCatalogueScrollbar) {
            updateCatalogueScrollbarDrag(uiYCoordinate(event.y()));
            return true;
        }
        if (event.button() == 0 && rotatingActor) {
            turnHintStartedNanos = System.nanoTime();
            if (pressedBodyPart != null) {
                double uiX = uiXCoordinate(event.x()), uiY = uiYCoordinate(event.y());
                double deltaX = uiX - bodyPartPressX, deltaY = uiY - bodyPartPressY;
                // 16 is 4 squared, so moving more than 4 UI pixels from the press turns a
                // body-part click into a drag.
                if (deltaX * deltaX + deltaY * deltaY > BODY_PART_CLICK_DRAG_THRESHOLD_SQUARED)
                    bodyPartPressDragged = true;
            }
            // dragX is divided by uiRenderScale() first, so the turn settings work on UI-space
            // distance.
            double fixedDragX = LocalClientSettingsRuntime.playerPreviewTurnSettings().horizontalDrag(dragX/uiRenderScale());
            if (inGameOverlay)
                dollYawDegrees = wrapDegrees(dollYawDegrees - (float) fixedDragX * 0.8F);
            else WardrobeTemporaryWorld.rotatePreviewActor(field_22787, fixedDragX);
            return true;
        }
        if (event.button() == 0 && editingLayout && dragMode != DragMode.NONE) {
            if (dragMode == DragMode.OPACITY) {
                updateOpacity(uiXCoordinate(event.x()));
                return true;
            }
            if (dragMode == DragMode.DEFAULT_YAW || dragMode == DragMode.DEFAULT_PITCH) {
                updateDefaultAngle(uiXCoordinate(event.x()), dragMode == DragMode.DEFAULT_YAW);
                return true;
            }
            // Deltas are fractions of the UI size measured from the drag start, so moves do not
            // accumulate rounding. Math.max(1, ...) avoids division by zero on an empty viewport.
            double deltaX = (uiXCoordinate(event.x()) - dragStartX) / Math.max(1, uiWidth());
            double deltaY = (uiYCoordinate(event.y()) - dragStartY) / Math.max(1, uiHeight());
            var changed = dragMode == DragMode.MOVE ? dragStartRect.moveBy(deltaX, deltaY)
                    : dragStartRect.resizeBy(deltaX, deltaY);
            // The layout is persisted only on mouse release.
            layout = layout.withRect(selectedElement, changed);
            return true;
        }
        return super.method_25403(event.x(), event.y(), event.button(), dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        var event = NativeInput.mouse(mouseX, mouseY, button);
        if (closingRequested) return true;
        // While the error panel is open, every release is swallowed, whereas drags are swallowed
        // only over the panel.
        if (sessionErrorPanel.open()) return true;
        if (settingsPopup != null) {
            if (event.button() == 0) settingsPopup.mouseReleased();
            return true;
        }
        if (event.button() == 0 && draggingCatalogueScrollbar) {
            draggingCatalogueScrollbar = false;
            catalogueScrollTarget = catalogueSnapOffset(catalogueScrollOffset, catalogueScrollMaximum, catalogueRowStride);
            catalogueScrollFrameNanos = System.nanoTime();
            return true;
        }
        if (event.button() == 0 && rotatingActor) {
            rotatingActor = false;
            // Press state is cleared before selectBodyPart runs, so the selection always starts
            // with no press pending.
            var clickedBodyPart = bodyPartClickEligible(pressedBodyPart,bodyPartPressDragged)?pressedBodyPart:null;
            pressedBodyPart = null;
            bodyPartPressDragged = false;
            if (clickedBodyPart != null) selectBodyPart(clickedBodyPart);
            return true;
        }
        if (event.button() == 0 && dragMode != DragMode.NONE) {
            dragMode = DragMode.NONE;
            // Releasing after any layout drag mode saves the layout.
            persistLayout("Layout saved");
            return true;
        }
        return super.method_25406(event.x(), event.y(), event.button());
    }

    private AccessoryEditState captureAccessoryEdit() {
        // Only basket items whose key matches a current try-on, or "filler:" plus an equipped
        // filler key, belong to this state. Replay then swaps just those items and leaves the rest
        // of the basket alone.
        Set<String> keys=new HashSet<>(cosmeticTryOns.keySet()); fillerLoadout.accessories().values().forEach(key->keys.add("filler:"+key));
        return new AccessoryEditState(WardrobeAccessoryState.capture(), Map.copyOf(cosmeticTryOns), fillerLoadout.accessories(),
                purchaseBasket.items().stream().filter(item->keys.contains(item.key())).toList(), Map.copyOf(loadedOutfitSelections));
    }

    private void finishAccessoryEdit() {
        // Recording is deferred while any operation, try-on load or the settings popup is pending.
        // Because it returns silently, a later call records the same before-state once everything
        // has settled.
        if(pendingAccessoryEdit==null||accessoryHistoryBusy||coreOperationBusy||LocalEquippedCosmeticRuntime.isBusy()||pendingTryOnLoads>0||settingsPopup!=null) return;
        accessoryHistory.record(pendingAccessoryEdit, captureAccessoryEdit());
        pendingAccessoryEdit=null;
    }

    private void failAccessoryEdit() {
        if (pendingAccessoryEdit==null) return;
        accessoryHistory.failed(pendingAccessoryEdit, captureAccessoryEdit());
        pendingAccessoryEdit=null;
    }

    static int accessoryHistoryShortcut(int key, int modifiers) {
        // Ctrl or Super without Alt: Y redoes, Z undoes, Shift+Z redoes.
        if ((modifiers & 10)!=0&&(modifiers&4)==0) {
            if (key==89) return 1;
            if (key==90) return (modifiers&1)!=0?1:-1;
        }
        return 0;
    }

    private void replayAccessoryEdit(boolean forward) {
        if (accessoryHistoryBusy||coreOperationBusy||skinOperationBusy||pendingTryOnLoads>0
                ||LocalEquippedCosmeticRuntime.isBusy()||inventoryScanning)
        {
            status="Wait for the current change to finish.";
            statusError=false;
            return;
        }
        // A pending edit is recorded first, so the history being peeked already contains it.
        finishAccessoryEdit();
        var before=captureAccessoryEdit();
        WardrobeUndoHistory.Change<AccessoryEditState> change;
        try {
            // peek may throw IllegalStateException, and its message is shown to the user as an
            // error.
            change=accessoryHistory.peek(forward, before);
        } catch (IllegalStateException failure) {
            status=failure.getMessage();
            statusError=true;
            return;
        }
        if (change==null) {
            status=forward?"Nothing to redo.":"Nothing to undo.";
            statusError=false;
            return;
        }
        var target=forward?change.after():change.before();

        // Both flags stay set until the completion stage runs on field_44944, which blocks further
        // edits and replays in the meantime. They are cleared before the failure branch, so a
        // failed replay does not leave the screen locked.
        accessoryHistoryBusy=true;
        coreOperationBusy=true;
        status=forward?"Redoing accessory change...":"Undoing accessory change...";
        statusError=false;

        // Restore the equipment first, then re-apply the target's try-on previews.
        target.equipment().restore(field_44944).thenComposeAsync(ignored->{
            var previews=new ArrayList<CompletableFuture<?>>();
            for(var tryOn:target.tryOns().values())
                previews.add(WardrobeActorCosmeticPreviewRuntime.putTryOn(tryOn.key(),tryOn.entry(),tryOn.textureVariantId()));
            return CompletableFuture.allOf(previews.toArray(CompletableFuture[]::new));
        },field_44944).whenCompleteAsync((ignored,failure)->{
            accessoryHistoryBusy=false;
            coreOperationBusy=false;
            if(failure!=null){
                // A failed replay may have changed the actor part way: put the before-state try-ons
                // back, and drop the history if the equipment no longer matches.
                if(!before.equipment().equals(WardrobeAccessoryState.capture()))
                    accessoryHistory.clear();
                for(var key:target.tryOns().keySet()) if(!before.tryOns().containsKey(key))
                    WardrobeActorCosmeticPreviewRuntime.removeTryOn(key);
                before.tryOns().values().forEach(tryOn->WardrobeActorCosmeticPreviewRuntime.putTryOn(
                        tryOn.key(),tryOn.entry(),tryOn.textureVariantId()).exceptionally(reconcileFailure->null));
                status="Could not "+(forward?"redo":"undo")+": "+rootCause(failure).getMessage();
                statusError=true;
                return;
            }

            for(var key:List.copyOf(cosmeticTryOns.keySet())) if(!target.tryOns().containsKey(key))
                WardrobeActorCosmeticPreviewRuntime.removeTryOn(key);
            // Swap the before-state's basket items for the target's.
            before.basket().forEach(item->purchaseBasket.remove(item.key()));
            target.basket().forEach(purchaseBasket::put);
            cosmeticTryOns.clear();
            cosmeticTryOns.putAll(target.tryOns());
            fillerLoadout.accessories().keySet().forEach(fillerLoadout::removeAccessory);
            target.fillers().forEach(fillerLoadout::equipAccessory);
            loadedOutfitSelections.clear();
            loadedOutfitSelections.putAll(target.outfitSelections());
            clearObjectSelection();

            // The equipment is checked again after the restore. If it drifted, the history is
            // dropped rather than left pointing at a state that no longer matches.
            if(!target.equipment().equals(WardrobeAccessoryState.capture())){
                accessoryHistory.clear();
                status="Accessories changed while syncing. History was reset.";
                statusError=true;
                return;
            }
            // The history position advances only on full success, so after a failure the same
            // change can be retried.
            accessoryHistory.complete(forward, change);
            WardrobeSounds.select(field_22787);
            status=(forward?"Accessory change redone":"Accessory change undone")+
                    " \u00b7 "+(forward?"Ctrl+Z to undo":"Ctrl+Y to redo");
            statusError=false;
        },field_44944);
    }

    private void activate(Action action, int index, Path source, String value) {
        if (accessoryHistoryBusy || pendingTryOnLoads>0) {
            status="Wait for the accessory change to finish.";
            statusError=false;
            return;
        }
        finishAccessoryEdit();
        // A before-snapshot is taken only when the action can actually run and is one that changes
        // accessories. The closing finishAccessoryEdit records it, or defers it if the action
        // started async work.
        if(!editingLayout&&!coreOperationBusy&&!LocalEquippedCosmeticRuntime.isBusy())
            switch(action){
                case LOAD_OUTFIT,WEAR_OUTFIT,REMOVE_OUTFIT_ACCESSORY,SELECT_VARIANT,CYCLE_CARD_VARIANT,
                        SELECT_CARD,REMOVE_CARD_TRY_ON,ITEM_ACTION,SIDE_LEFT,SIDE_RIGHT,BACK_VISIBILITY,
                        ACCESSORY_FIT,UNEQUIP,UNEQUIP_FILLER,REMOVE_TRY_ON ->pendingAccessoryEdit=captureAccessoryEdit();
                default -> {
                }
            }
        activateAction(action,index,source,value);
        finishAccessoryEdit();
    }

    /**
     * Immutable: withText returns a new edit and leaves this one unchanged.
     */
    private record TextEdit(String text) {
        TextEdit withText(String changed) {
            return new TextEdit(changed);
        }
    }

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

    /**
     * The gates run in a fixed order: the build-profile outfit gate, then the busy gate, then the
     * developer gate, then the click sound, then the dispatch. An action stopped by an earlier
     * gate sets its own status and never reaches the later steps.
     */
    private void activateAction(Action action, int index, Path source, String value) {
        // Outfit actions are only available in development builds
        if (!SybevexBuildProfile.development()) {
            // This check comes before the busy check, so in non-development builds outfit actions
            // always report "Coming soon", even while a Core operation is running.
            switch (action) {
                case SAVE_OUTFIT,
                        LOAD_OUTFIT,
                        EDIT_OUTFIT_NAME,
                        SELECT_OUTFIT_ACCESSORY,
                        WEAR_OUTFIT,
                        REMOVE_OUTFIT_ACCESSORY,
                        DELETE_OUTFIT -> {
                    status = "Coming soon";
                    statusError = false;
                    return;
                }
                default -> {
                }
            }
        }
        // While busy, only EXIT, session-error actions and skin-popup actions get through.
        // Everything else is refused with a non-error status.
        if (coreOperationBusy && action != Action.EXIT && !sessionErrorAction(action) && !skinPopupAction(action)) {
            status = "Wait for the current Core operation.";
            statusError = false;
            return;
        }
        // A refused developer action also leaves layout editing, so the editor does not stay open
        // once developer tools are off.
        if (developerOnly(action) && !SybevexDevMode.enabled()) {
            editingLayout = false;
            status = "Developer tools are disabled for this session";
            statusError = true;
            return;
        }
        // The listed actions get no generic click. TOGGLE_PREVIEW_CAPE plays its own equip or
        // destroy sound further down.
        switch (action) {
            case SELECT_MINECRAFT_CAPE,
                    LOAD_OUTFIT,
                    SELECT_OUTFIT_ACCESSORY,
                    WEAR_OUTFIT,
                    REMOVE_OUTFIT_ACCESSORY,
                    TOGGLE_PREVIEW_CAPE,
                    SELECT_VARIANT,
                    SELECT_CARD,
                    ITEM_ACTION,
                    UNEQUIP,
                    UNEQUIP_FILLER,
                    REMOVE_TRY_ON -> {}
            default -> WardrobeSounds.click(field_22787);
        }
        switch (action) {
            case TOGGLE_LAYOUT -> {
                // Any drag or actor rotation in progress is cancelled on both entering and
                // leaving. The layout is persisted only on leaving.
                editingLayout = !editingLayout;
                dragMode = DragMode.NONE;
                rotatingActor = false;
                if (!editingLayout) {
                    persistLayout("Layout saved");
                }
            }
            case CYCLE_PRICE_DISPLAY -> {
                // Each cycle is persisted at once, so the mode survives even if layout editing is
                // never toggled off.
                WardrobeUiLayoutStore.PriceDisplayMode mode = layout.priceDisplayMode().next();
                layout = layout.withPriceDisplayMode(mode);
                persistLayout("Price layout: " + mode.label());
            }
            case CYCLE_SALE_DISPLAY -> {
                WardrobeUiLayoutStore.SaleDisplayMode mode = layout.saleDisplayMode().next();
                layout = layout.withSaleDisplayMode(mode);
                persistLayout("Sale layout: " + mode.label());
            }
            case CARD_CATALOGUE -> cardEditorTab = CardEditorTab.CATALOGUE;
            case CARD_COSMETICS -> cardEditorTab = CardEditorTab.COSMETICS;
            case CARD_EMOTES -> cardEditorTab = CardEditorTab.EMOTES;
            case CARD_CREATOR -> cardEditorTab = CardEditorTab.CREATOR;
            case CARD_CREATOR_SIDE -> {
                layout = layout.withCardLayout(
                        layout.cardLayout().changeCreatorHead(layout.cardLayout().creatorHead().toggleSide()));
                persistLayout("Creator head side saved");
            }
            case CARD_SETTING -> adjustCardLayout(value);
            case PANEL_SETTING -> adjustPanelSetting(value);
            case PANEL_CAPTION -> {
                textEdit = new TextEdit(selectedPanelLayout().text().subText());
                status = "Type the panel caption, then press Enter";
                statusError = false;
            }
            case CATALOGUE_MARKETPLACE -> catalogueEditorElement = CatalogueEditorElement.MARKETPLACE;
            case CATALOGUE_INVENTORY -> catalogueEditorElement = CatalogueEditorElement.INVENTORY;
            case CATALOGUE_BALANCE -> catalogueEditorElement = CatalogueEditorElement.BALANCE;
            case CATALOGUE_PAGE_BUTTON -> catalogueEditorElement = CatalogueEditorElement.PAGE_BUTTON;
            case CATALOGUE_PAGE_MENU -> catalogueEditorElement = CatalogueEditorElement.PAGE_MENU;
            case OPEN_STARS_PAGE -> {
                coinMenuOpen = false;
                pageSizeMenu = false;
                try {
                    SybevexWardrobeRuntime.openStarsPage();
                    status = "Opening Stars in your browser";
                    statusError = false;
                } catch (SybevexWardrobeRuntime.UnavailableException unavailable) {
                    status = "The Sybevex Stars page is unavailable";
                    statusError = true;
                }
            }
            case BUY_COINS -> {
                if (SybevexDevMode.enabled()) {
                    changeCoinBalance(developerCoinGrant(testCoinBalance));
                    WardrobeSounds.currencyChange(field_22787);
                    status = "Added 1,000 development Stars";
                    statusError = false;
                } else {
                    // Re-enters activateAction, so the build, busy and developer gates and the
                    // click sound run again for OPEN_STARS_PAGE.
                    activateAction(Action.OPEN_STARS_PAGE, -1, null, null);
                }
            }
            case CONFIRM_PURCHASE -> confirmPurchase();
            case CANCEL_PURCHASE -> cancelPurchase();
            case VIEW_COIN_TRANSACTIONS -> {
                try {
                    SybevexWardrobeRuntime.openTransactionHistory();
                    status = "Opening transaction history in your browser";
                    statusError = false;
                } catch (SybevexWardrobeRuntime.UnavailableException unavailable) {
                    status = "Connect to Sybevex to view transaction history";
                    statusError = true;
                }
            }
            case OPEN_PROMO_CODE -> openPromoCode();
            case PASTE_PROMO_CODE -> pastePromoCode();
            case PREVIEW_PROMO_CODE -> previewPromoCode();
            case CHANGE_PROMO_CODE -> {
                promoCodePreview = null;
                promoCodeClaimed = false;
                status = "Enter another Promo Code";
                statusError = false;
            }
            case REDEEM_PROMO_CODE -> redeemPromoCode();
            case CLOSE_PROMO_CODE -> closePromoCode();
            case REFRESH_WARDROBE -> refreshWardrobe();
            case SELECT_MINECRAFT_CAPE -> selectMinecraftCape(value);
            case TOGGLE_MINECRAFT_CAPE_VIEW -> {
                // The value is a cape id. If no known cape has that id, nothing is toggled.
                MinecraftCapeService.Cape cape = MinecraftCapeRuntime.capes().stream()
                        .filter(item -> item.id().equals(value))
                        .findFirst()
                        .orElse(null);
                if (cape != null) {
                    minecraftCapeCycles.toggle(cape.id(), minecraftCapePresentations(cape).size(), System.nanoTime());
                }
            }
            case TOGGLE_SYBEVEX_CAPE_VIEW -> {
                // The value must be a path string, and a null value throws. Only cape entries with
                // at least one presentation are toggled.
                LocalCosmeticCatalogue.Entry entry = entryForSource(Path.of(value));
                if (isCapeEntry(entry)) {
                    List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>> sequence =
                            capePresentationsFor(entry);
                    if (!sequence.isEmpty()) {
                        // The key pairs the current tab with the entry's source, so the same cape
                        // cycles independently in each tab.
                        capeCycles.toggle(new CapeCycleKey(tab, entry.source()), sequence.size(), System.nanoTime());
                    }
                }
            }
            case SAVE_OUTFIT -> saveCurrentOutfit();
            case LOAD_OUTFIT -> loadOutfit(value);
            case EDIT_OUTFIT_NAME -> beginOutfitNameEdit(value);
            case SELECT_OUTFIT_ACCESSORY -> selectLoadedOutfitAccessory(value);
            case WEAR_OUTFIT -> wearLoadedOutfit();
            case REMOVE_OUTFIT_ACCESSORY -> removeLoadedOutfitAccessory(value);
            case REVIEW_ISSUES -> reviewNextIssue();
            case TOGGLE_ERROR_LOG -> sessionErrorPanel.toggle();
            case CLEAR_ERROR_LOG -> clearSessionErrors();
            case EXPAND_ERROR -> toggleExpandedSessionError(value);
            case COPY_ERROR -> copySessionError(value);
            case DELETE_ERROR -> deleteSessionError(value);
            case FILTER_ACCESSORY_SCOPE -> {
                // The value must be an exact AccessoryScope constant name such as "HEAD". Any
                // other string throws IllegalArgumentException.
                accessoryScope = AccessoryScope.valueOf(value);
                filtersChanged();
            }
            case TOGGLE_PREVIEW_CAPE -> {
                // The preview is turned toward the cloak before the visibility flips. The sound
                // and status then describe the new state.
                faceCloakPreview();
                previewCapeVisible = !previewCapeVisible;
                if (previewCapeVisible) {
                    WardrobeSounds.equip(field_22787);
                } else {
                    WardrobeSounds.destroy(field_22787);
                }
                syncPreviewCapeVisibility();
                status = previewCapeVisible ? "Cape shown in the wardrobe preview" : "Cape hidden in the wardrobe preview";
                statusError = false;
            }
            case TOGGLE_PREVIEW_CAPE_VIEW -> {
                WardrobeSounds.select(field_22787);
                // previewCapeViewChanged is set and never cleared here. Here the sync runs before
                // facing, the reverse of TOGGLE_PREVIEW_CAPE.
                previewCapeElytra = !previewCapeElytra;
                previewCapeViewChanged = true;
                syncPreviewCapeVisibility();
                faceCloakPreview();
                status = previewCapeElytra ? "Previewing elytra" : "Previewing cape";
                statusError = false;
            }
            case ADD_SKIN -> openSkinSourcePopup();
            case PREVIEW_SKIN_SOURCE -> loadSkinImportDraft();
            // This can only become true while EmfMixinPlugin is installed. Without it the flag is
            // always reset to false.
            case TOGGLE_SKIN_RESOURCE_PACKS -> skinImportResourcePacks =
                    EmfMixinPlugin.isInstalled() && !skinImportResourcePacks;
            case SKIN_FROM_FILE -> chooseSkinFile();
            case SKIN_FROM_URL -> openSkinTextSource(SkinSourceStep.URL);
            case SKIN_FROM_USERNAME -> openSkinTextSource(SkinSourceStep.USERNAME);
            // Any model value other than "wide" flips to "wide".
            case TOGGLE_SKIN_MODEL -> skinImportModel = skinImportModel.equals("wide") ? "slim" : "wide";
            case PASTE_SKIN_SOURCE -> pasteSkinSource();
            case IMPORT_SKIN -> importEnteredSkinSource();
            case CANCEL_SKIN_SOURCE -> closeSkinSourcePopup();
            case SELECT_SKIN -> equipSkin(value);
            case DELETE_SKIN -> deleteStoredSkin(value);
            case DELETE_OUTFIT -> deleteSavedOutfit(value);
            case REFRESH_SKINS -> refreshSkins();
            case SELECT_BODY_PART -> selectBodyPart(BodyPartFilter.fromToken(value));
            case FILTER_DATE -> {
                creationOrder = creationOrder.next();
                filtersChanged();
            }
            case FILTER_PRICE -> {
                priceOrder = priceOrder.next();
                filtersChanged();
            }
            case TOGGLE_VARIANTS -> toggleVariants(index, source);
            case SELECT_VARIANT -> selectVariant(index, source, value);
            case CYCLE_CARD_VARIANT -> cycleCardVariant(index, source);
            case FREE_ROAM -> {
                if (freeRoamAvailable()) {
                    // Holding shift in a development build opens package import instead of free
                    // roam.
                    if (SybevexBuildProfile.development() && WardrobePackageImport.shiftDown(field_22787)) {
                        // Messages starting with "Scene rejected:" are shown as errors. The
                        // supplier reports false once closing has been requested.
                        WardrobePackageImport.choose(field_22787, message -> {
                            status = message;
                            statusError = message.startsWith("Scene rejected:");
                        }, () -> !closingRequested);
                    } else {
                        WardrobeTemporaryWorld.enterFreeRoamMode(field_22787);
                    }
                }
            }
            case SECTION_ACCESSORIES -> beginSectionTransition(WardrobeSection.ACCESSORIES);
            case SECTION_EMOTES -> beginSectionTransition(WardrobeSection.EMOTES);
            case SECTION_BODY -> beginSectionTransition(WardrobeSection.BODY);
            case SECTION_OUTFITS -> beginSectionTransition(WardrobeSection.OUTFITS);
            case EXIT -> method_25419();
            case MARKETPLACE -> switchTab(WardrobeTab.MARKETPLACE);
            case INVENTORY -> switchTab(WardrobeTab.INVENTORY);
            case GROUPS -> openGroupDirectory();
            case OPEN_GROUP -> openGroup(value);
            case BACK_TO_GROUPS -> backToGroupDirectory();
            case PREVIOUS_PAGE -> {
                // The page is clamped at 0 going back. No upper bound is applied when going
                // forward.
                cataloguePage = Math.max(0, cataloguePage - 1);
                resetCatalogueScroll();
            }
            case NEXT_PAGE -> {
                cataloguePage++;
                resetCatalogueScroll();
            }
            case TOGGLE_PAGE_SIZE -> {
                // The page-size menu and the coin menu are never open together: opening one closes
                // the other. OPEN_STARS_PAGE closes both.
                pageSizeMenu = !pageSizeMenu;
                coinMenuOpen = false;
            }
            // The value must be a decimal integer, for example "24". Anything else throws
            // NumberFormatException.
            case SET_PAGE_SIZE -> setPageSize(Integer.parseInt(value));
            case SELECT_CARD -> selectCardAndToggle(index);
            case REMOVE_CARD_TRY_ON -> removeCardTryOn(index);
            case OPEN_PURCHASE -> openPurchasePrompt();
            case OPEN_SINGLE_PURCHASE -> openSelectedPurchasePrompt();
            case SELECT_EMOTE_SLOT -> selectEmoteWheelSlot(index);
            case SELECT_EQUIPPED -> selectEquippedCosmetic(source);
            case SELECT_FILLER_EQUIPPED -> selectEquippedFiller(index);
            case SELECT_TRY_ON -> selectTryOnCosmetic(source);
            case ITEM_ACTION -> useSelectedItem();
            case TOGGLE_FAVORITE -> toggleSelectedFavorite();
            case SIDE_LEFT -> configureSelectedSide(CosmeticSettings.Side.LEFT);
            case SIDE_RIGHT -> configureSelectedSide(CosmeticSettings.Side.RIGHT);
            case BACK_VISIBILITY -> openSelectedBackVisibility();
            case ACCESSORY_FIT -> {
                // The given source is selected first so the fit dialog opens for it. A null source
                // keeps the current selection.
                if (source != null) {
                    selectEquippedCosmetic(source);
                }
                openSelectedAccessoryFit();
            }
            case EMOTE_MIRROR -> toggleSelectedEmoteMirror();
            case UNEQUIP -> unequipSource(source);
            case UNEQUIP_FILLER -> unequipFiller(index);
            case REMOVE_TRY_ON -> removeTryOnCosmetic(source);
            // Each press nudges the selected element by 0.005 in layout units, so ten presses move
            // it 0.05. Z changes by 1 per press.
            case LEFT -> adjust(layout.rect(selectedElement).moveBy(-NUDGE, 0));
            case RIGHT -> adjust(layout.rect(selectedElement).moveBy(NUDGE, 0));
            case UP -> adjust(layout.rect(selectedElement).moveBy(0, -NUDGE));
            case DOWN -> adjust(layout.rect(selectedElement).moveBy(0, NUDGE));
            case NARROWER -> adjust(layout.rect(selectedElement).resizeBy(-NUDGE, 0));
            case WIDER -> adjust(layout.rect(selectedElement).resizeBy(NUDGE, 0));
            case SHORTER -> adjust(layout.rect(selectedElement).resizeBy(0, -NUDGE));
            case TALLER -> adjust(layout.rect(selectedElement).resizeBy(0, NUDGE));
            case Z_LOWER -> adjust(layout.rect(selectedElement).changeZ(-1));
            case Z_RAISE -> adjust(layout.rect(selectedElement).changeZ(1));
            case IMPORT -> importLayout();
            case EXPORT -> exportLayout();
            case RESET -> resetLayout();
        }
    }

    /**
     * These are the only actions usable while editing the layout: editor controls, the error log,
     * exit, nudges, and import, export and reset. Every other action returns false.
     */
    private static boolean availableWhileEditing(Action action) {
        return switch (action) {
            case TOGGLE_LAYOUT,
                    CYCLE_PRICE_DISPLAY,
                    CYCLE_SALE_DISPLAY,
                    CARD_CATALOGUE,
                    CARD_COSMETICS,
                    CARD_EMOTES,
                    CARD_CREATOR,
                    CARD_CREATOR_SIDE,
                    CARD_SETTING,
                    PANEL_SETTING,
                    PANEL_CAPTION,
                    CATALOGUE_MARKETPLACE,
                    CATALOGUE_INVENTORY,
                    CATALOGUE_BALANCE,
                    CATALOGUE_PAGE_BUTTON,
                    CATALOGUE_PAGE_MENU,
                    TOGGLE_ERROR_LOG,
                    CLEAR_ERROR_LOG,
                    EXPAND_ERROR,
                    COPY_ERROR,
                    DELETE_ERROR,
                    EXIT,
                    LEFT,
                    RIGHT,
                    UP,
                    DOWN,
                    NARROWER,
                    WIDER,
                    SHORTER,
                    TALLER,
                    Z_LOWER,
                    Z_RAISE,
                    IMPORT,
                    EXPORT,
                    RESET -> true;
            default -> false;
        };
    }

    private void saveCurrentOutfit() {
        SybevexWardrobeRuntime.Snapshot snapshot = SybevexWardrobeRuntime.snapshot();
        Map<String, String> selections = new LinkedHashMap<>();
        for (SybevexWardrobeRuntime.Item item : snapshot.items()) {
            if (item.owned() && snapshot.equippedCosmeticIds().contains(item.cosmeticId())) {
                selections.put(
                        item.cosmeticId(),
                        LocalEquippedCosmeticRuntime.equippedTextureVariant(item.entry().source()).orElse("default")
                );
            }
        }
        // The empty check runs first. With 7 accessories and a capacity of 5, the message asks to
        // remove 2.
        int limit = LocalEquippedCosmeticRuntime.equippedCapacity();
        if (selections.isEmpty()) {
            this.status = "Equip at least one accessory before saving an outfit";
            this.statusError = true;
            return;
        }
        if (selections.size() > limit) {
            this.status = "Remove " + (selections.size() - limit) + " accessories before saving this wardrobe";
            this.statusError = true;
            return;
        }
        try {
            SybevexSkinRuntime.Stored active = activeSkin(this.skinState);
            // The default name counts existing outfits, so with 3 saved the new one is "Outfit 4".
            LocalSavedOutfitStore.Outfit saved = LocalSavedOutfitRuntime.instance().save(
                    "Outfit " + (LocalSavedOutfitRuntime.instance().snapshot().outfits().size() + 1),
                    active == null ? null : active.skin().id(),
                    selections
            );
            // The loaded view is rebuilt from the stored outfit, so it shows exactly what was
            // saved.
            this.loadedOutfit = saved;
            this.loadedOutfitSelections.clear();
            this.loadedOutfitSelections.putAll(saved.selections());
            this.status = "Saved " + saved.name();
            this.statusError = false;
        } catch (LocalSavedOutfitStore.DuplicateOutfitException duplicate) {
            this.status = duplicate.getMessage();
            this.statusError = true;
        } catch (IOException | RuntimeException failure) {
            this.status = "Could not save this outfit: " + rootCause(failure).getMessage();
            this.statusError = true;
        }
    }

    private void beginOutfitNameEdit(String outfitId) {
        // Clicking the outfit already being edited keeps the text typed so far.
        if (this.outfitNameEdit != null && this.outfitNameEdit.outfitId().equals(outfitId)) {
            return;
        }
        LocalSavedOutfitStore.Outfit outfit = LocalSavedOutfitRuntime.instance().snapshot().outfits().stream()
                .filter(candidate -> candidate.id().equals(outfitId)).findFirst().orElse(null);
        if (outfit == null) {
            this.status = "That saved outfit is no longer available";
            this.statusError = true;
            return;
        }
        this.outfitNameEdit = new OutfitNameEdit(outfit.id(), outfit.name());
        this.status = "Editing outfit name · Enter to save";
        this.statusError = false;
    }

    private void commitOutfitNameEdit() {
        if (this.outfitNameEdit == null) {
            return;
        }
        // Whitespace-only names are rejected. The edit stays open on any failure so the text can
        // be corrected.
        final String name = this.outfitNameEdit.text().strip();
        if (name.isEmpty()) {
            this.status = "Outfit names cannot be empty";
            this.statusError = true;
            return;
        }
        try {
            LocalSavedOutfitStore.Outfit renamed = LocalSavedOutfitRuntime.instance()
                    .rename(this.outfitNameEdit.outfitId(), name);
            // Keeps the loaded outfit's name in step with the rename.
            if (this.loadedOutfit != null && this.loadedOutfit.id().equals(renamed.id())) {
                this.loadedOutfit = renamed;
            }
            this.outfitNameEdit = null;
            this.status = "Renamed outfit to " + renamed.name();
            this.statusError = false;
        } catch (IOException | RuntimeException failure) {
            this.status = "Could not rename outfit: " + rootCause(failure).getMessage();
            this.statusError = true;
        }
    }

    private void cancelOutfitNameEdit() {
        this.outfitNameEdit = null;
        this.status = "Outfit name edit cancelled";
        this.statusError = false;
    }

    private void selectLoadedOutfitAccessory(String cosmeticId) {
        if (!this.loadedOutfitSelections.containsKey(cosmeticId)) {
            return;
        }
        this.selectedLoadedOutfitAccessory = cosmeticId;
        SybevexWardrobeRuntime.Item item = wardrobeItem(cosmeticId);
        if (item != null) {
            WardrobeSounds.select(this.field_22787);
            this.status = "Selected " + item.entry().metadata().displayName();
            this.statusError = false;
        }
    }

    private void loadOutfit(String outfitId) {
        LocalSavedOutfitStore.Outfit outfit = LocalSavedOutfitRuntime.instance()
                .snapshot().outfits().stream().filter(candidate -> candidate.id().equals(outfitId)).findFirst().orElse(null);
        if (outfit == null) {
            this.status = "That saved outfit is no longer available";
            this.statusError = true;
            return;
        }
        // This must run before the selections are refilled, because it finds the old "outfit:"
        // try-ons through the current selection keys.
        clearLoadedOutfitTryOns();
        this.loadedOutfit = outfit;
        int unavailable = 0;
        // Unresolvable accessories are counted but not added, so they are neither previewed nor
        // counted against capacity.
        for (Map.Entry<String, String> selection : outfit.selections().entrySet()) {
            SybevexWardrobeRuntime.Item item = wardrobeItem(selection.getKey());
            if (item == null) {
                unavailable++;
                continue;
            }
            this.loadedOutfitSelections.put(selection.getKey(), selection.getValue());
            putCosmeticTryOn("outfit:" + selection.getKey(), item.entry(), selection.getValue());
        }
        // The first accessory in saved order becomes selected, or null if none resolved.
        this.selectedLoadedOutfitAccessory = this.loadedOutfitSelections.keySet().stream().findFirst().orElse(null);
        this.equippedScrollIndex = 0;
        // For example, 6 loaded accessories with a capacity of 4 give 2 to remove. Math.max keeps
        // this at 0 when the outfit fits.
        int removeCount = Math.max(
                0,
                this.loadedOutfitSelections.size() - LocalEquippedCosmeticRuntime.equippedCapacity()
        );
        // Being over capacity takes precedence over reporting skipped accessories.
        if (removeCount > 0) {
            this.status = "Outfit loaded for preview · remove " + removeCount
                    + " accessories before saving the wardrobe";
            this.statusError = true;
        } else if (unavailable > 0) {
            this.status = "Outfit loaded · " + unavailable + " unavailable accessories were skipped";
            this.statusError = true;
        } else {
            this.status = "Outfit loaded · choose Wear outfit to apply it";
            this.statusError = false;
        }
        WardrobeSounds.select(this.field_22787);
    }

    private void syncHoveredOutfitPreview(LocalSavedOutfitStore.Outfit outfit) {
        // Outfits are compared by id, so repeated calls with the same outfit, or with null twice,
        // do nothing.
        if (Objects.equals(this.hoveredOutfitPreview == null ? null : this.hoveredOutfitPreview.id(), outfit == null ? null : outfit.id())) {
            return;
        }

        clearHoveredOutfitPreview();
        if (outfit == null) {
            return;
        }
        this.hoveredOutfitPreview = outfit;
        for (Map.Entry<String, String> selection : outfit.selections().entrySet()) {
            SybevexWardrobeRuntime.Item item = wardrobeItem(selection.getKey());
            if (item == null) {
                // A saved outfit may reference a wardrobe item that cannot be resolved; skip that accessory.
                continue;
            }

            // The "outfit-hover:" prefix keeps hover previews apart from the loaded outfit's
            // "outfit:" try-ons, so clearing one leaves the other.
            String key = "outfit-hover:" + selection.getKey();
            this.hoveredOutfitTryOnKeys.add(key);
            // A failed preview is swallowed. The key is already recorded, so clearing the hover
            // still removes it.
            WardrobeActorCosmeticPreviewRuntime.putTryOn(key, item.entry(), selection.getValue())
                    .exceptionally(failure -> null);
        }
        WardrobeActorCosmeticPreviewRuntime.setDollOutfitPreviewKeys(this.hoveredOutfitTryOnKeys);
    }

    private void clearHoveredOutfitPreview() {
        this.hoveredOutfitTryOnKeys.forEach(WardrobeActorCosmeticPreviewRuntime::removeTryOn);
        this.hoveredOutfitTryOnKeys.clear();
        this.hoveredOutfitPreview = null;
        WardrobeActorCosmeticPreviewRuntime.setDollOutfitPreviewKeys(null);
    }

    private void removeLoadedOutfitAccessory(String cosmeticId) {
        if (this.loadedOutfitSelections.remove(cosmeticId) == null) {
            return;
        }
        removeQueuedTryOn("outfit:" + cosmeticId);
        if (cosmeticId.equals(this.selectedLoadedOutfitAccessory)) {
            // If the removed accessory was selected, selection moves to the first remaining one,
            // or null.
            this.selectedLoadedOutfitAccessory = this.loadedOutfitSelections.keySet().stream().findFirst().orElse(null);
        }
        WardrobeSounds.destroy(this.field_22787);
        // The status is recomputed after each removal, for example 5 left with a capacity of 4
        // still needs 1 more.
        int removeCount = Math.max(
                0,
                this.loadedOutfitSelections.size() - LocalEquippedCosmeticRuntime.equippedCapacity()
        );
        this.status = removeCount == 0
                ? "Outfit now fits your wardrobe · ready to wear"
                : "Remove " + removeCount + " more accessories before saving the wardrobe";
        this.statusError = removeCount > 0;
    }

    private void wearLoadedOutfit() {
        if (this.loadedOutfit == null || this.loadedOutfitSelections.isEmpty()) {
            return;
        }
        LocalSavedOutfitStore.Outfit outfit = this.loadedOutfit;
        // Outfits saved without a skin skip this check. Otherwise the saved skin must still
        // resolve before anything is changed.
        if (outfit.skinId() != null && outfitSkin(outfit, this.skinState) == null) {
            this.status = "The skin saved with this outfit is no longer available";
            this.statusError = true;
            return;
        }
        int limit = LocalEquippedCosmeticRuntime.equippedCapacity();
        if (this.loadedOutfitSelections.size() > limit) {
            this.status = "Remove " + (this.loadedOutfitSelections.size() - limit)
                    + " accessories before saving the wardrobe";
            this.statusError = true;
            return;
        }
        // A second apply while one is running would interleave two chains. This is reported as a
        // wait, not an error.
        if (this.coreOperationBusy || this.skinOperationBusy) {
            this.status = "Wait for the current Core operation.";
            this.statusError = false;
            return;
        }

        // Only equipped ids that still match a wardrobe item are considered. Any other equipped id
        // is never unequipped here.
        Set<String> wearableIds = SybevexWardrobeRuntime.snapshot().items().stream()
                .map(SybevexWardrobeRuntime.Item::cosmeticId)
                .collect(Collectors.toUnmodifiableSet());
        Set<String> current = SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().stream()
                .filter(wearableIds::contains)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> target = new LinkedHashSet<>(this.loadedOutfitSelections.keySet());
        // Sound cues are worked out from the state before any change is made, because the runtime
        // state will differ once the operations finish.
        Set<String> soundCues = outfitApplicationSoundCues(
                current,
                target,
                this.skinState.activeSkinId(),
                outfit.skinId()
        );
        // The chain starts from an already completed snapshot so each loop below can append a step
        // the same way. All unequips are queued before any equip, so slots are freed before new
        // accessories take them under the capacity limit.
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> operation = CompletableFuture.completedFuture(
                SybevexWardrobeRuntime.snapshot()
        );
        for (String cosmeticId : current) {
            if (!target.contains(cosmeticId)) {
                operation = operation.thenCompose(ignored -> SybevexWardrobeRuntime.unequip(cosmeticId));
            }
        }
        for (String cosmeticId : target) {
            if (!current.contains(cosmeticId)) {
                operation = operation.thenCompose(ignored -> SybevexWardrobeRuntime.equip(cosmeticId));
            }
        }
        // Skin activation runs last and gets the equipment revision of the snapshot left by the
        // final step. When nothing needs equipping or unequipping, that is the initial snapshot.
        CompletableFuture<SybevexSkinRuntime.State> outfitOperation = operation.thenCompose(snapshot ->
                SybevexSkinRuntime.activate(outfit.skinId(), snapshot.equipmentRevision())
        );
        this.coreOperationBusy = true;
        this.skinOperationBusy = true;
        this.status = "Applying " + outfit.name() + "...";
        this.statusError = false;
        // The busy flags are reset before the screen check, so they never stay set after this
        // screen has been replaced.
        outfitOperation.whenCompleteAsync((nextSkinState, failure) -> {
            this.coreOperationBusy = false;
            this.skinOperationBusy = false;
            // The result only updates this screen while it is still the one being shown.
            if (this.field_22787.field_1755 != this) {
                return;
            }
            if (failure == null) {
                this.skinState = nextSkinState;
                if (soundCues.contains("select")) {
                    this.previousSkin.changed();
                }
                // Try-ons are removed only on success. The selections stay loaded, so a failed
                // attempt can be retried.
                removeLoadedOutfitTryOns();
                this.status = "Wearing " + outfit.name();
                this.statusError = false;
                if (soundCues.contains("unequip")) WardrobeSounds.destroy(this.field_22787);
                if (soundCues.contains("equip")) WardrobeSounds.equip(this.field_22787);
                if (soundCues.contains("select")) WardrobeSounds.select(this.field_22787);
            } else {
                failAccessoryEdit();
                this.status = "Could not wear this outfit: " + rootCause(failure).getMessage();
                this.statusError = true;
            }
        }, this.field_44944);
    }

    private void clearLoadedOutfitTryOns() {
        removeLoadedOutfitTryOns();
        this.loadedOutfitSelections.clear();
        this.selectedLoadedOutfitAccessory = null;
    }

    private void removeLoadedOutfitTryOns() {
        // Only the try-ons are removed here. The selections are left for the caller to clear or
        // keep.
        for (String cosmeticId : List.copyOf(this.loadedOutfitSelections.keySet())) {
            removeQueuedTryOn("outfit:" + cosmeticId);
        }
    }

    private void clearSessionErrors() {
        SESSION_ERROR_LOG.clear();
        this.sessionErrorPanel.clearExpanded();
        // Offset and target are both reset so neither points into the cleared list.
        this.sessionErrorScrollOffset = 0.0D;
        this.sessionErrorScrollTarget = 0.0D;
        this.status = "Wardrobe session errors cleared";
        this.statusError = false;
    }

    private void toggleExpandedSessionError(String encodedId) {
        long id = sessionErrorId(encodedId);
        WardrobeSessionErrorLog.Entry entry = SESSION_ERROR_LOG.find(id);
        if (entry == null) {
            return;
        }

        this.sessionErrorPanel.toggleExpanded(id);
        // Expanding or collapsing an entry changes the maximum scroll, so the target is clamped
        // again.
        this.sessionErrorScrollTarget = clamp(
                this.sessionErrorScrollTarget,
                0.0D,
                sessionErrorMaximumScroll()
        );
    }

    private void copySessionError(String encodedId) {
        WardrobeSessionErrorLog.Entry entry = SESSION_ERROR_LOG.find(sessionErrorId(encodedId));
        if (entry == null) {
            return;
        }

        this.field_22787.field_1774.method_1455(entry.clipboardText());
        this.status = "Copied full sanitized wardrobe error";
        this.statusError = false;
    }

    private void deleteSessionError(String encodedId) {
        long id = sessionErrorId(encodedId);
        if (!SESSION_ERROR_LOG.remove(id)) {
            return;
        }

        // Drops the expanded state of entries that no longer exist.
        this.sessionErrorPanel.clearIfMissing(SESSION_ERROR_LOG.snapshot());
        this.status = "Removed wardrobe session error";
        this.statusError = false;
    }

    /**
     * Null and non-numeric ids both give -1.
     */
    private static long sessionErrorId(String encodedId) {
        if (encodedId == null) {
            return -1L;
        }

        try {
            return Long.parseLong(encodedId);
        } catch (NumberFormatException ignored) {
            // Malformed ids map to an id that matches no entry.
            return -1L;
        }
    }

    /**
     * Applies one step button. Catalogue header controls also end in "+" or "-", so they are
     * routed first by prefix. Every other control changes the card layout. An unknown or null
     * control leaves it as it was but still saves.
     */
    private void adjustCardLayout(String control) {
        if (isCatalogueChildControl(control)) {
            layout = layout.withCatalogueLayout(changedCatalogueChild(control));
            persistLayout("Catalogue header layout saved");
            return;
        }
        WardrobeCardLayout variant = layout.cardLayout();
        // A string switch throws on null, so null is mapped to "" and falls through to default.
        variant = switch (control == null ? "" : control) {
            // Card geometry steps by 0.02, a fraction of the card. Gap, sizes and paddings step by
            // whole units. Zoom and scale step by 0.10. Yaw steps by 15 and pitch by 10.
            case "width-" -> variant.resizeBy(-0.02, 0.0);
            case "width+" -> variant.resizeBy(0.02, 0.0);
            case "height-" -> variant.resizeBy(0.0, -0.02);
            case "height+" -> variant.resizeBy(0.0, 0.02);
            case "gap-" -> variant.changeGap(-1);
            case "gap+" -> variant.changeGap(1);
            case "zoom-" -> variant.changeZoom(-0.10);
            case "zoom+" -> variant.changeZoom(0.10);
            case "emoteZoom-" -> variant.changeEmoteZoom(-0.10);
            case "emoteZoom+" -> variant.changeEmoteZoom(0.10);
            case "yaw-" -> variant.changeYawRange(-15.0);
            case "yaw+" -> variant.changeYawRange(15.0);
            case "pitch-" -> variant.changePitchRange(-10.0);
            case "pitch+" -> variant.changePitchRange(10.0);
            case "price-" -> variant.changePriceScale(-0.10);
            case "price+" -> variant.changePriceScale(0.10);
            case "discount-" -> variant.changeDiscountScale(-0.10);
            case "discount+" -> variant.changeDiscountScale(0.10);
            case "variant-" -> variant.changeVariantSize(-1);
            case "variant+" -> variant.changeVariantSize(1);
            case "padding-" -> variant.changeVariantPadding(-1);
            case "padding+" -> variant.changeVariantPadding(1);
            case "pricePadding-" -> variant.changePricePadding(-1);
            case "pricePadding+" -> variant.changePricePadding(1);
            case "priceBox.x-" -> variant.changePriceElement(variant.priceElement().moveBy(-0.02, 0.0));
            case "priceBox.x+" -> variant.changePriceElement(variant.priceElement().moveBy(0.02, 0.0));
            case "priceBox.y-" -> variant.changePriceElement(variant.priceElement().moveBy(0.0, -0.02));
            case "priceBox.y+" -> variant.changePriceElement(variant.priceElement().moveBy(0.0, 0.02));
            case "priceBox.w-" -> variant.changePriceElement(variant.priceElement().resizeBy(-0.02, 0.0));
            case "priceBox.w+" -> variant.changePriceElement(variant.priceElement().resizeBy(0.02, 0.0));
            case "priceBox.h-" -> variant.changePriceElement(variant.priceElement().resizeBy(0.0, -0.02));
            case "priceBox.h+" -> variant.changePriceElement(variant.priceElement().resizeBy(0.0, 0.02));
            case "priceBox.z-" -> variant.changePriceElement(variant.priceElement().changeZ(-1));
            case "priceBox.z+" -> variant.changePriceElement(variant.priceElement().changeZ(1));
            case "variantBox.x-" -> variant.changeVariantElement(variant.variantElement().moveBy(-0.02, 0.0));
            case "variantBox.x+" -> variant.changeVariantElement(variant.variantElement().moveBy(0.02, 0.0));
            case "variantBox.y-" -> variant.changeVariantElement(variant.variantElement().moveBy(0.0, -0.02));
            case "variantBox.y+" -> variant.changeVariantElement(variant.variantElement().moveBy(0.0, 0.02));
            case "variantBox.w-" -> variant.changeVariantElement(variant.variantElement().resizeBy(-0.02, 0.0));
            case "variantBox.w+" -> variant.changeVariantElement(variant.variantElement().resizeBy(0.02, 0.0));
            case "variantBox.h-" -> variant.changeVariantElement(variant.variantElement().resizeBy(0.0, -0.02));
            case "variantBox.h+" -> variant.changeVariantElement(variant.variantElement().resizeBy(0.0, 0.02));
            case "variantBox.z-" -> variant.changeVariantElement(variant.variantElement().changeZ(-1));
            case "variantBox.z+" -> variant.changeVariantElement(variant.variantElement().changeZ(1));
            case "flagBox.x-" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().moveBy(-0.02, 0.0));
            case "flagBox.x+" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().moveBy(0.02, 0.0));
            case "flagBox.y-" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().moveBy(0.0, -0.02));
            case "flagBox.y+" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().moveBy(0.0, 0.02));
            case "flagBox.w-" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().resizeBy(-0.02, 0.0));
            case "flagBox.w+" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().resizeBy(0.02, 0.0));
            case "flagBox.h-" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().resizeBy(0.0, -0.02));
            case "flagBox.h+" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().resizeBy(0.0, 0.02));
            case "flagBox.z-" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().changeZ(-1));
            case "flagBox.z+" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().changeZ(1));
            // Creator head offsets and sizes step by 1 here, and the typed path rounds them to
            // whole numbers.
            case "creatorHead.x-" -> variant.changeCreatorHead(variant.creatorHead().moveBy(-1, 0));
            case "creatorHead.x+" -> variant.changeCreatorHead(variant.creatorHead().moveBy(1, 0));
            case "creatorHead.y-" -> variant.changeCreatorHead(variant.creatorHead().moveBy(0, -1));
            case "creatorHead.y+" -> variant.changeCreatorHead(variant.creatorHead().moveBy(0, 1));
            case "creatorHead.w-" -> variant.changeCreatorHead(variant.creatorHead().resizeBy(-1, 0));
            case "creatorHead.w+" -> variant.changeCreatorHead(variant.creatorHead().resizeBy(1, 0));
            case "creatorHead.h-" -> variant.changeCreatorHead(variant.creatorHead().resizeBy(0, -1));
            case "creatorHead.h+" -> variant.changeCreatorHead(variant.creatorHead().resizeBy(0, 1));
            // The percent geometry is rebuilt from all four current values with one of them moved
            // by 0.10. No clamp is applied on this path, unlike the typed path in
            // changedCreatorHead.
            case "creatorHead.xPercent-" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent() - 0.10, variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent()));
            case "creatorHead.xPercent+" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent() + 0.10, variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent()));
            case "creatorHead.yPercent-" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent() - 0.10,
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent()));
            case "creatorHead.yPercent+" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent() + 0.10,
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent()));
            case "creatorHead.widthPercent-" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent() - 0.10, variant.creatorHead().heightPercent()));
            case "creatorHead.widthPercent+" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent() + 0.10, variant.creatorHead().heightPercent()));
            case "creatorHead.heightPercent-" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent() - 0.10));
            case "creatorHead.heightPercent+" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent() + 0.10));
            default -> variant;
        };
        // The card layout is saved even when the switch hit default.
        layout = layout.withCardLayout(variant);
        persistLayout("Catalogue card layout saved");
    }

    private void beginNumberEdit(NumberHotspot hotspot) {
        // Replaces any open edit without committing it, so its text is lost.
        numberEdit = new NumberEdit(hotspot.control(), editableNumber(hotspot.value(), hotspot.format()));
        status = "Editing " + hotspot.control();
        statusError = false;
    }

    /**
     * Ends the open edit whether or not it succeeds. The field is cleared before parsing, so a bad
     * entry closes the editor and keeps the old value.
     */
    private void commitNumberEdit() {
        NumberEdit edit = numberEdit;
        if (edit == null) return;
        numberEdit = null;
        try {
            // The text is trimmed before parsing. Double.parseDouble also accepts forms such as
            // "NaN" and "Infinity", which pass on to applyNumberEdit.
            double value = Double.parseDouble(edit.text().trim());
            applyNumberEdit(edit.control(), value);
            // Saving happens only after the value applied without an exception. A failed apply
            // leaves layout unassigned and unsaved.
            persistLayout("Layout value saved");
        } catch (NumberFormatException error) {
            status = "Enter a number for " + edit.control();
            statusError = true;
        } catch (IllegalArgumentException error) {
            setError("Could not set value", error);
        }
    }

    /**
     * Prefixes are checked in this order and the first match wins. A control that matches none
     * changes nothing, yet commitNumberEdit still saves. Only "card." and "panel." have their
     * prefix stripped; the other branches get the full control.
     */
    private void applyNumberEdit(String control, double value) {
        if (control.startsWith("element.")) {
            layout = layout.withRect(selectedElement, changedElementRect(control, value));
        } else if (control.startsWith("card.")) {
            layout = layout.withCardLayout(changedCardLayout(control.substring("card.".length()), value));
        } else if (control.startsWith("priceBox.") || control.startsWith("variantBox.") || control.startsWith("flagBox.")) {
            layout = layout.withCardLayout(changedCardChild(control, value));
        } else if (control.startsWith("creatorHead.")) {
            layout = layout.withCardLayout(changedCreatorHead(control, value));
        } else if (control.startsWith("panel.")) {
            changeSelectedPanel(control.substring("panel.".length()), value);
        } else if (isCatalogueChildControl(control)) {
            layout = layout.withCatalogueLayout(changedCatalogueChild(control, value));
        }
    }
    /**
     * Actions listed here are for developers only. Any action not listed is treated as available
     * to everyone.
     */
    private static boolean developerOnly(Action action) {
        return switch (action) {
            case TOGGLE_LAYOUT, CYCLE_PRICE_DISPLAY, CYCLE_SALE_DISPLAY,
                    CARD_CATALOGUE, CARD_COSMETICS, CARD_EMOTES, CARD_CREATOR, CARD_CREATOR_SIDE, CARD_SETTING,
                    PANEL_SETTING, PANEL_CAPTION,
                    CATALOGUE_MARKETPLACE, CATALOGUE_INVENTORY, CATALOGUE_BALANCE,
                    CATALOGUE_PAGE_BUTTON, CATALOGUE_PAGE_MENU, LEFT, RIGHT, UP, DOWN, NARROWER, WIDER, SHORTER,
                    TALLER, Z_LOWER, Z_RAISE, IMPORT, EXPORT, RESET -> true;
            default -> false;
        };
    }

    /**
     * Typed values for creator head controls. Percent fields are clamped and stored as typed, with
     * no division by 100: offsets to -100..100 and sizes to -75..200. Pixel fields go through
     * roundedInt with bounds -64..64 for x and y and 4..32 for width and height.
     */
    private WardrobeCardLayout changedCreatorHead(String control, double value) {
        WardrobeCardLayout current = layout.cardLayout();
        WardrobeCardLayout.CreatorHeadLayout head = current.creatorHead();
        if (control.endsWith("Percent")) {
            // "creatorHead.xPercent" and "creatorHead.yPercent" end in "xPercent" or "yPercent".
            // "widthPercent" and "heightPercent" do not, so they get the size range.
            double minimum = control.endsWith("xPercent") || control.endsWith("yPercent") ? -100.0 : -75.0;
            double maximum = control.endsWith("xPercent") || control.endsWith("yPercent") ? 100.0 : 200.0;
            double changed = clamp(value, minimum, maximum);
            WardrobeCardLayout.CreatorHeadLayout result = switch (control) {
                case "creatorHead.xPercent" -> head.changePercentGeometry(
                        changed, head.offsetYPercent(), head.widthPercent(), head.heightPercent());
                case "creatorHead.yPercent" -> head.changePercentGeometry(
                        head.offsetXPercent(), changed, head.widthPercent(), head.heightPercent());
                case "creatorHead.widthPercent" -> head.changePercentGeometry(
                        head.offsetXPercent(), head.offsetYPercent(), changed, head.heightPercent());
                case "creatorHead.heightPercent" -> head.changePercentGeometry(
                        head.offsetXPercent(), head.offsetYPercent(), head.widthPercent(), changed);
                default -> head;
            };
            return current.changeCreatorHead(result);
        }
        int changed = roundedInt(value, control.endsWith(".x") || control.endsWith(".y") ? -64 : 4,
                control.endsWith(".x") || control.endsWith(".y") ? 64 : 32);
        WardrobeCardLayout.CreatorHeadLayout result = switch (control) {
            // All nine fields are copied by position, keeping side and the percent fields. A
            // change to the record's component order must be matched here.
            case "creatorHead.x" -> new WardrobeCardLayout.CreatorHeadLayout(head.side(), changed,
                    head.offsetY(), head.width(), head.height(), head.offsetXPercent(),
                    head.offsetYPercent(), head.widthPercent(), head.heightPercent());
            case "creatorHead.y" -> new WardrobeCardLayout.CreatorHeadLayout(head.side(), head.offsetX(),
                    changed, head.width(), head.height(), head.offsetXPercent(), head.offsetYPercent(),
                    head.widthPercent(), head.heightPercent());
            case "creatorHead.w" -> new WardrobeCardLayout.CreatorHeadLayout(head.side(), head.offsetX(),
                    head.offsetY(), changed, head.height(), head.offsetXPercent(),
                    head.offsetYPercent(), head.widthPercent(), head.heightPercent());
            case "creatorHead.h" -> new WardrobeCardLayout.CreatorHeadLayout(head.side(), head.offsetX(),
                    head.offsetY(), head.width(), changed, head.offsetXPercent(),
                    head.offsetYPercent(), head.widthPercent(), head.heightPercent());
            default -> head;
        };
        return current.changeCreatorHead(result);
    }

    /**
     * Accepts null, since adjustCardLayout passes its raw control.
     */
    private static boolean isCatalogueChildControl(String control) {
        return control != null && (control.startsWith("marketTab.") || control.startsWith("inventoryTab.")
                || control.startsWith("balance.") || control.startsWith("pageButton.")
                || control.startsWith("pageMenu."));
    }

    /**
     * Turns a step control such as "balance.x+" into a typed value. Its last character is taken as
     * the sign, and anything but "+" counts as a decrease. The step is added to
     * catalogueChildValue's result and then goes through the typed path, so 2 means 0.02 for
     * geometry after division by 100. z steps by 1.
     */
    private WardrobeCatalogueLayout changedCatalogueChild(String control) {
        boolean increase = control.endsWith("+");
        String valueControl = control.substring(0, control.length() - 1);
        String field = valueControl.substring(valueControl.indexOf('.') + 1);
        double current = catalogueChildValue(catalogueElement(valueControl), field);
        double step = "z".equals(field) ? 1.0 : 2.0;
        return changedCatalogueChild(valueControl, current + (increase ? step : -step));
    }

    /**
     * Any control without a market, inventory, page button or page menu prefix falls through to
     * the coin balance, including "balance.". The prefix order must match catalogueElement.
     */
    private WardrobeCatalogueLayout changedCatalogueChild(String control, double value) {
        WardrobeCatalogueLayout current = layout.catalogueLayout();
        String field = control.substring(control.indexOf('.') + 1);
        WardrobeCatalogueLayout.Element existing = catalogueElement(control);
        WardrobeCatalogueLayout.Element changed = changedCatalogueChildElement(existing, field, value);
        if (control.startsWith("marketTab.")) {
            return current.changeMarketplaceTab(changed);
        }
        if (control.startsWith("inventoryTab.")) {
            return current.changeInventoryTab(changed);
        }
        if (control.startsWith("pageButton.")) {
            return current.changePageSizeButton(changed);
        }
        if (control.startsWith("pageMenu.")) {
            return current.changePageSizeMenu(changed);
        }
        return current.changeCoinBalance(changed);
    }

    /**
     * Uses the same prefix order and the same coin balance fallback as changedCatalogueChild, so
     * that read and write reach the same element.
     */
    private WardrobeCatalogueLayout.Element catalogueElement(String control) {
        WardrobeCatalogueLayout current = layout.catalogueLayout();
        if (control.startsWith("marketTab.")) {
            return current.marketplaceTab();
        }
        if (control.startsWith("inventoryTab.")) {
            return current.inventoryTab();
        }
        if (control.startsWith("pageButton.")) {
            return current.pageSizeButton();
        }
        if (control.startsWith("pageMenu.")) {
            return current.pageSizeMenu();
        }
        return current.coinBalance();
    }

    /**
     * value is in percent, so it is divided by 100 and clamped to keep the element inside 0..1
     * using the other current fields. For example, with width 0.30 a typed x of 90 gives 0.90,
     * which is clamped to 0.70. Width and height never go below 0.015. z is the raw value rounded
     * into -20..20.
     */
    private static WardrobeCatalogueLayout.Element changedCatalogueChildElement(
            WardrobeCatalogueLayout.Element existing, String field, double value) {
        double percent = value / 100.0;
        return switch (field) {
            case "x" -> new WardrobeCatalogueLayout.Element(
                    clamp(percent, 0.0, 1.0 - existing.width()), existing.y(), existing.width(), existing.height(), existing.z());
            case "y" -> new WardrobeCatalogueLayout.Element(
                    existing.x(), clamp(percent, 0.0, 1.0 - existing.height()), existing.width(), existing.height(), existing.z());
            case "w" -> new WardrobeCatalogueLayout.Element(
                    existing.x(), existing.y(), clamp(percent, 0.015, 1.0 - existing.x()), existing.height(), existing.z());
            case "h" -> new WardrobeCatalogueLayout.Element(
                    existing.x(), existing.y(), existing.width(), clamp(percent, 0.015, 1.0 - existing.y()), existing.z());
            case "z" -> new WardrobeCatalogueLayout.Element(
                    existing.x(), existing.y(), existing.width(), existing.height(), roundedInt(value, -20, 20));
            default -> existing;
        };
    }

    /**
     * Works like the catalogue elements, but for the selected rect: sizes never go below 0.04 and
     * z is bounded to -100..100. Opacity is divided by 100 and handed to withOpacity without a
     * clamp here. For example, with width 0.25 a typed x of 80 gives 0.75.
     */
    private WardrobeUiLayoutStore.Rect changedElementRect(String control, double value) {
        WardrobeUiLayoutStore.Rect rect = layout.rect(selectedElement);
        double percent = value / 100.0;
        return switch (control) {
            case "element.x" -> new WardrobeUiLayoutStore.Rect(clamp(percent, 0.0, 1.0 - rect.width()), rect.y(),
                    rect.width(), rect.height(), rect.z(), rect.opacity());
            case "element.y" -> new WardrobeUiLayoutStore.Rect(rect.x(), clamp(percent, 0.0, 1.0 - rect.height()),
                    rect.width(), rect.height(), rect.z(), rect.opacity());
            case "element.w" -> new WardrobeUiLayoutStore.Rect(rect.x(), rect.y(),
                    clamp(percent, 0.04, 1.0 - rect.x()), rect.height(), rect.z(), rect.opacity());
            case "element.h" -> new WardrobeUiLayoutStore.Rect(rect.x(), rect.y(), rect.width(),
                    clamp(percent, 0.04, 1.0 - rect.y()), rect.z(), rect.opacity());
            case "element.z" -> new WardrobeUiLayoutStore.Rect(rect.x(), rect.y(), rect.width(), rect.height(),
                    roundedInt(value, -100, 100), rect.opacity());
            case "element.opacity" -> rect.withOpacity(value / 100.0);
            default -> rect;
        };
    }
    /**
     * Immutable. withText returns a copy that keeps the same control.
     */
    private record NumberEdit(String control, String text) {
        NumberEdit withText(String changed) { return new NumberEdit(this.control, changed); }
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
                : Math.min(Math.max(0L, nowNanos - keyboardTurnFrameNanos), MAXIMUM_KEYBOARD_TURN_FRAME_NANOS);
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
                (left ? -1.0 : 1.0) * KEYBOARD_TURN_PIXELS_PER_SECOND * elapsedNanos / 1_000_000_000.0);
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
        if (!wardrobeMotionEnabled(field_22787.field_1690.method_42453().method_41753())) {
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
        if (!wardrobeMotionEnabled(field_22787.field_1690.method_42453().method_41753())) {
            applyCloakPreviewYaw(CLOAK_PREVIEW_YAW_DEGREES);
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
        double progress = sceneTransitionProgress(cloakTurnStartedNanos, nowNanos, CLOAK_TURN_DURATION_NANOS);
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
        float distance = wrapDegrees(CLOAK_PREVIEW_YAW_DEGREES - fromYawDegrees);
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

    /**
     * Selects a card and toggles its item (try-on, emote slot or use) in the same click.
     */
    private void selectCardAndToggle(int card) {
        // Card clicks are ignored while a cape selection is pending.
        if (capeSelectionPending) {
            return;
        }
        selectCard(card);
        FillerCosmetic filler = selectedFiller();
        if (selectedEmote != null) {
            WardrobeSounds.select(field_22787);
            SybevexWardrobeRuntime.EmoteItem server = SybevexWardrobeRuntime.emoteItem(selectedEmote)
                    .orElse(null);
            // An unowned server emote toggles as a try-on. Owned or local emotes toggle their
            // wheel slot instead.
            if (server != null && !server.owned()) {
                toggleSelectedEmoteTryOn(server);
                return;
            }
            LocalEmoteWheelStore.Snapshot snapshot = LocalEmoteWheelRuntime.instance()
                    .snapshot().orElse(null);
            // Without a wheel snapshot the emote counts as unassigned and is assigned.
            int assignedSlot = snapshot == null
                    ? -1 : assignedEmoteSlot(snapshot, selectedEmote.projectId());
            if (assignedSlot >= 0) {
                clearEmoteSlot(assignedSlot);
            } else {
                assignSelectedEmote();
            }
            return;
        }
        if (filler != null && filler.emote()) {
            WardrobeSounds.select(field_22787);
            int assignedSlot = fillerLoadout.assignedEmoteSlot(card);
            if (assignedSlot >= 0) {
                clearEmoteSlot(assignedSlot);
            } else {
                assignSelectedFillerEmote(filler);
            }
            return;
        }

        // Owned items are used directly. Unowned ones toggle between queued and taken off.
        String variantId = selectedVariantId(cardKey(card, selectedEntry));
        boolean owned = filler != null ? ownsFillerVariant(card, variantId)
                : ownsVariant(selectedEntry, variantId);
        if (owned) {
            useSelectedItem();
        } else {
            WardrobeSounds.select(field_22787);
            if (selectedPurchaseQueued()) {
                takeOffSelectedTryOn();
            } else {
                queueSelectedPurchase(filler, variantId);
            }
        }
    }

    private void changeSelectedPanel(String key, double value) {
        WardrobePanelLayout panel = selectedPanelLayout();
        WardrobeCardLayout.WardrobeCardElement card = panel.card();
        WardrobeCardLayout.WardrobeCardElement remove = panel.removeButton();
        WardrobeCardLayout.WardrobeCardElement buy = panel.buyButton();
        // Slider values are percentages mapped into 0..1. Example: 50 becomes 0.5, and with
        // card.x() at 0.2 the card moves by 0.3. moveBy and resizeBy take deltas, so the current
        // value is subtracted from the target.
        double unit = clamp(value / 100.0, 0.0, 1.0);
        WardrobePanelLayout changed = switch (key) {
            case "x" -> panel.withCard(card.moveBy(unit - card.x(), 0.0));
            case "y" -> panel.withCard(card.moveBy(0.0, unit - card.y()));
            case "w" -> panel.withCard(card.resizeBy(unit - card.width(), 0.0));
            case "h" -> panel.withCard(card.resizeBy(0.0, unit - card.height()));
            // Z values and the gap use the raw value, not the percentage, held to the bounds
            // passed to roundedInt.
            case "z" -> panel.withCard(card.changeZ(roundedInt(value, -20, 20) - card.z()));
            case "gap" -> panel.withGap(roundedInt(value, 0, 24));
            case "opacity" -> panel.withOpacity(unit);
            case "removeX" -> panel.withRemoveButton(remove.moveBy(unit - remove.x(), 0.0));
            case "removeY" -> panel.withRemoveButton(remove.moveBy(0.0, unit - remove.y()));
            case "removeW" -> panel.withRemoveButton(remove.resizeBy(unit - remove.width(), 0.0));
            case "removeH" -> panel.withRemoveButton(remove.resizeBy(0.0, unit - remove.height()));
            case "removeZ" -> panel.withRemoveButton(remove.changeZ(roundedInt(value, -20, 20) - remove.z()));
            case "buyX" -> panel.withBuyButton(buy.moveBy(unit - buy.x(), 0.0));
            case "buyY" -> panel.withBuyButton(buy.moveBy(0.0, unit - buy.y()));
            case "buyW" -> panel.withBuyButton(buy.resizeBy(unit - buy.width(), 0.0));
            case "buyH" -> panel.withBuyButton(buy.resizeBy(0.0, unit - buy.height()));
            case "buyZ" -> panel.withBuyButton(buy.changeZ(roundedInt(value, -20, 20) - buy.z()));
            case "colorR" -> panel.withSelectionColorRgb(replaceColorComponent(panel.selectionColorRgb(), 16, value));
            case "colorG" -> panel.withSelectionColorRgb(replaceColorComponent(panel.selectionColorRgb(), 8, value));
            case "colorB" -> panel.withSelectionColorRgb(replaceColorComponent(panel.selectionColorRgb(), 0, value));
            default -> panel;
        };
        // Any element other than the emote wheel writes into the equipped panel. Edits here stay
        // in memory, since this method does not call persistLayout.
        layout = "emote_wheel".equals(selectedElement)
                ? layout.withEmoteWheelPanel(changed)
                : layout.withEquippedPanel(changed);
        // The preview is restored only while an equipped source is selected and the equipped panel
        // is being edited.
        if (selectedEquippedSource != null && "equipped_cosmetics".equals(selectedElement)) {
            restoreSelectedPreview();
        }
    }

    /**
     * Replaces one 8-bit channel at the given shift. Example: rgb 0x123456, shift 8, value 200
     * gives 0x12C856.
     */
    static int replaceColorComponent(int rgb, int shift, double value) {
        int component = roundedInt(value, 0, 255);
        return (rgb & ~(0xFF << shift)) | (component << shift);
    }

    private void adjustPanelSetting(String action) {
        WardrobePanelLayout panel = selectedPanelLayout();
        WardrobePanelLayout changed = switch (action == null ? "" : action) {
            case "title" -> panel.withText(panel.text().withTitleVisible(!panel.text().titleVisible()));
            case "subtext" ->
                    panel.withText(panel.text().withSubTextVisible(!panel.text().subTextVisible()));
            // Flow only cycles for the emote wheel. For the equipped panel this action leaves the
            // panel unchanged.
            case "flow" -> "emote_wheel".equals(selectedElement) ? panel.withFlow(panel.flow().next()) : panel;
            // Reset replaces the whole panel with its default, including text, colours and
            // buttons.
            case "reset" -> "emote_wheel".equals(selectedElement)
                    ? WardrobePanelLayout.EMOTE_WHEEL
                    : WardrobePanelLayout.EQUIPPED_COSMETICS;
            default -> panel;
        };
        layout = "emote_wheel".equals(selectedElement)
                ? layout.withEmoteWheelPanel(changed)
                : layout.withEquippedPanel(changed);
        persistLayout("Panel settings saved");
    }

    /**
     * textEdit must be non-null here. It is cleared before saving so the caption editor closes
     * even if saving reports a problem.
     */
    private void commitPanelCaption() {
        WardrobePanelLayout panel = selectedPanelLayout().withText(
                selectedPanelLayout().text().withSubText(textEdit.text()));
        layout = "emote_wheel".equals(selectedElement)
                ? layout.withEmoteWheelPanel(panel)
                : layout.withEquippedPanel(panel);
        textEdit = null;
        persistLayout("Panel caption saved");
    }

    /**
     * Purchases queued without a mode also try the item on.
     */
    private String queueSelectedPurchase(FillerCosmetic filler, String variantId) {
        return queueSelectedPurchase(filler, variantId, true);
    }

    private String queueSelectedPurchase(
            FillerCosmetic filler, String variantId, boolean tryOn
    ) {
        MarketplaceListing listing;
        String purchaseKey;
        String name;
        if (filler != null) {
            listing = fillerListing(selectedCard, filler);
            purchaseKey = "filler:" + fillerVariantKey(selectedCard, variantId);
            name = filler.name();
        } else {
            if (selectedEntry == null) {
                return null;
            }
            listing = listingFor(selectedEntry);
            // Without a listing, only dev mode continues, using a local placeholder price of 125
            // sybevex:stars. Otherwise the status reports an error and nothing is queued.
            if (listing == null) {
                if (!SybevexDevMode.enabled()) {
                    status = "This Cosmetic is not currently purchasable.";
                    statusError = true;
                    return null;
                }
                listing = new MarketplaceListing(
                        MarketplaceListing.CosmeticType.ACCESSORY,
                        "sybevex:local-preview",
                        new MarketplaceListing.Price("sybevex:stars", 125L));
            }
            purchaseKey = purchaseKey(selectedEntry, variantId);
            name = selectedEntry.metadata().displayName();
        }
        try {
            // The filler accessory on this card is read before equipping replaces it. This lets a
            // switch to another variant drop the old variant's cart entry below.
            String previousFillerVariant = tryOn && filler != null && !filler.emote()
                    ? fillerLoadout.accessories().get(selectedCard) : null;
            // Capacity is checked before anything is put in the basket, so a refusal leaves the
            // cart unchanged. A key that is already tried on is not counted again. Example: with
            // capacity 3 and 3 applied, a new key fails but re-applying an existing key passes.
            if (tryOn && filler == null && selectedEntry != null
                    && !cosmeticTryOns.containsKey(purchaseKey)
                    && appliedCosmeticCount() >= LocalEquippedCosmeticRuntime.equippedCapacity()) {
                throw new IllegalStateException("All " + LocalEquippedCosmeticRuntime.equippedCapacity()
                        + " equipped cosmetic slots are occupied");
            }
            // The item is queued before the filler accessory is equipped. Line 292 undoes the
            // queueing when the loadout refuses it.
            purchaseBasket.put(new WardrobePurchaseBasket.Item(
                    purchaseKey, name, listing.price()));
            if (tryOn && filler != null && !filler.emote()
                    && !fillerLoadout.equipAccessory(selectedCard,
                    fillerVariantKey(selectedCard, variantId))) {
                purchaseBasket.remove(purchaseKey);
                throw new IllegalStateException("Equipped Cosmetics is full");
            }
            if (previousFillerVariant != null
                    && !previousFillerVariant.equals(fillerVariantKey(selectedCard, variantId))) {
                purchaseBasket.remove("filler:" + previousFillerVariant);
            }
            if (tryOn && filler == null && selectedEntry != null) {
                putCosmeticTryOn(purchaseKey, selectedEntry, variantId);
            }
            status = (tryOn ? "Try-on applied · " : "Added to cart · ")
                    + purchaseBasket.items().size()
                    + " unowned item(s) ready to buy";
            statusError = false;
            return purchaseKey;
        } catch (IllegalStateException full) {
            status = full.getMessage();
            statusError = true;
            return null;
        }
    }

    /**
     * A known cosmetic id gives a "core:" key that does not include variantId. Only entries
     * without an id get a variant-specific "market:" key.
     */
    private static String purchaseKey(
            LocalCosmeticCatalogue.Entry entry, String variantId) {
        String cosmeticId = SybevexWardrobeRuntime.cosmeticId(entry).orElse(null);
        return cosmeticId == null
                ? "market:" + marketplaceVariantKey(entry, variantId)
                : "core:" + cosmeticId;
    }

    /**
     * Sources are compared as normalized absolute paths. A tried-on cosmetic that is also equipped
     * therefore fills one slot, not two. Filler accessories are added only while filler cards are
     * shown.
     */
    private int appliedCosmeticCount() {
        Set<Path> sources = new LinkedHashSet<>();
        LocalEquippedCosmeticRuntime.equippedEntries().stream()
                .map(entry -> entry.source().toAbsolutePath().normalize())
                .forEach(sources::add);
        cosmeticTryOns.values().stream()
                .map(tryOn -> tryOn.entry().source().toAbsolutePath().normalize())
                .forEach(sources::add);
        return sources.size() + (fillerCosmetics ? fillerLoadout.accessories().size() : 0);
    }

    private void putCosmeticTryOn(
            String key,
            LocalCosmeticCatalogue.Entry entry,
            String textureVariantId
    ) {
        CosmeticTryOn requested = new CosmeticTryOn(key, entry, textureVariantId);
        cosmeticTryOns.put(key, requested);
        pendingTryOnLoads++;
        // The try-on is recorded and counted before the asynchronous load starts. The completion
        // runs on field_44944 and decrements pendingTryOnLoads whether the load succeeds or fails.
        WardrobeActorCosmeticPreviewRuntime.putTryOn(key, entry, textureVariantId)
                .whenCompleteAsync((imported, failure) -> {
                    pendingTryOnLoads--;
                    // The identity check makes a failure roll back only the request it belongs to.
                    // If the same key was tried on again while this load ran, the newer try-on and
                    // its basket entry stay.
                    if (failure != null && cosmeticTryOns.get(key) == requested) {
                        cosmeticTryOns.remove(key);
                        purchaseBasket.remove(key);
                        // The error is only reported while field_22787.field_1755 is still this
                        // screen. The rollback above happens either way.
                        if (field_22787.field_1755 == this) {
                            setCosmeticError("Could not keep "
                                    + entry.metadata().displayName() + " tried on",
                                    cardReviewId(entry), asException(rootCause(failure)));
                        }
                        return;
                    }
                }, field_44944);
    }

    private void removeQueuedTryOn(String key) {
        purchaseBasket.remove(key);
        CosmeticTryOn removed = cosmeticTryOns.remove(key);
        WardrobeActorCosmeticPreviewRuntime.removeTryOn(key);
        // The selection is cleared only when the removed try-on was the selected one.
        if (removed != null && removed.key().equals(selectedTryOnKey)) {
            selectedTryOnKey = null;
        }
    }

    /**
     * The lookup compares normalized paths. The first match in insertion order wins.
     */
    private CosmeticTryOn cosmeticTryOn(Path source) {
        if (source == null) {
            return null;
        }
        Path normalized = source.toAbsolutePath().normalize();
        return cosmeticTryOns.values().stream()
                .filter(tryOn -> tryOn.entry().source().toAbsolutePath().normalize().equals(normalized))
                .findFirst()
                .orElse(null);
    }

    private boolean cardPurchaseQueued(
            int index,
            LocalCosmeticCatalogue.Entry entry,
            LocalEmoteWheelStore.Candidate emote,
            FillerCosmetic filler
    ) {
        if (filler != null) {
            return purchaseBasket.contains("filler:" + fillerVariantKey(index,
                    selectedVariantId(cardKey(index, null))));
        }
        if (emote != null) {
            return SybevexWardrobeRuntime.emoteItem(emote)
                    .map(item -> purchaseBasket.contains("core:" + item.cosmeticId()))
                    .orElse(false);
        }
        return entry != null && queuedVariantFamily(entry, index);
    }

    private void renderCardTryOnRemove(
            class_332 graphics, PixelRect card, int index, int mouseX, int mouseY
    ) {
        PixelRect remove = cardTryOnRemoveBounds(card, mouseX, mouseY);
        if (remove == null) {
            return;
        }
        graphics.method_25300(field_22793, "X",
                remove.x() + remove.width() / 2,
                remove.y() + 3,
                theme.text());
        addHotspot(new Hotspot(remove, Action.REMOVE_CARD_TRY_ON, index));
    }

    /**
     * The 13 by 13 button appears only while the card is hovered, inset 2 pixels from the top and
     * right. Example: card (100,50,80,60) gives (165,52,13,13).
     */
    static PixelRect cardTryOnRemoveBounds(PixelRect card, int mouseX, int mouseY) {
        return card.contains(mouseX, mouseY)
                ? new PixelRect(card.right() - 15, card.y() + 2, 13, 13)
                : null;
    }

    private void removeCardTryOn(int index) {
        List<LocalCosmeticCatalogue.Entry> cosmetics = visibleCosmeticEntries();
        if (fillerCosmetics) {
            // In filler mode the index is bounded by devState.cosmeticCount() rather than the
            // visible catalogue.
            if (index < 0 || index >= devState.cosmeticCount()) {
                return;
            }
            FillerCosmetic filler = fillerAt(index);
            String variantId = selectedVariantId(cardKey(index, null));
            purchaseBasket.remove("filler:" + fillerVariantKey(index, variantId));
            if (!filler.emote()) {
                fillerLoadout.removeAccessory(index);
            }
            if (selectedCard == index) {
                clearObjectSelection();
            }
            status = "Took off " + filler.name() + " · removed from cart";
            statusError = false;
            return;
        }

        if (index >= 0 && index < cosmetics.size()) {
            LocalCosmeticCatalogue.Entry entry = cosmetics.get(index);
            removeQueuedVariantFamily(entry, index);
            if (selectedCard == index) {
                clearObjectSelection();
            }
            status = "Took off " + entry.metadata().displayName() + " · removed from cart";
            statusError = false;
            return;
        }
        // Card indices list cosmetics first, then emotes. Example: with 4 cosmetics, index 5 is
        // the second visible emote.
        int emoteIndex = index - cosmetics.size();
        List<LocalEmoteWheelStore.Candidate> visibleEmotes = visibleEmoteEntries();
        if (emoteIndex >= 0 && emoteIndex < visibleEmotes.size()) {
            LocalEmoteWheelStore.Candidate emote = visibleEmotes.get(emoteIndex);
            SybevexWardrobeRuntime.emoteItem(emote)
                    .ifPresent(item -> purchaseBasket.remove("core:" + item.cosmeticId()));
            if (selectedCard == index) {
                clearObjectSelection();
            }
            status = "Took off " + emote.emote().displayName()
                    + " · removed from cart";
            statusError = false;
        }
    }

    private boolean selectedPurchaseQueued() {
        if (selectedEmote != null) {
            return SybevexWardrobeRuntime.emoteItem(selectedEmote)
                    .map(item -> purchaseBasket.contains("core:" + item.cosmeticId()))
                    .orElse(false);
        }
        FillerCosmetic filler = selectedFiller();
        if (filler != null) {
            return purchaseBasket.contains("filler:"
                    + fillerVariantKey(selectedCard, selectedVariantId(
                    cardKey(selectedCard, null))));
        }
        if (selectedEntry == null) {
            return false;
        }
        return purchaseBasket.contains(purchaseKey(selectedEntry,
                selectedVariantId(cardKey(selectedCard, selectedEntry))));
    }

    /**
     * With several server variants, any variant in the cart marks the card as queued. Otherwise
     * only the currently selected variant is checked.
     */
    private boolean queuedVariantFamily(LocalCosmeticCatalogue.Entry entry, int cardIndex) {
        List<SybevexWardrobeRuntime.Item> variants = SybevexWardrobeRuntime.variants(entry);
        if (variants.size() > 1) {
            return variants.stream().anyMatch(item ->
                    purchaseBasket.contains("core:" + item.cosmeticId()));
        }
        return purchaseBasket.contains(purchaseKey(entry,
                selectedVariantId(cardKey(cardIndex, entry))));
    }

    /**
     * Every variant key of a multi-variant entry is removed, so taking the card off clears the
     * cart, the try-on map and the preview for all of its variants.
     */
    private void removeQueuedVariantFamily(
            LocalCosmeticCatalogue.Entry entry, int cardIndex
    ) {
        List<SybevexWardrobeRuntime.Item> variants = SybevexWardrobeRuntime.variants(entry);
        if (variants.size() > 1) {
            for (SybevexWardrobeRuntime.Item item : variants) {
                removeQueuedTryOn("core:" + item.cosmeticId());
            }
            return;
        }
        removeQueuedTryOn(purchaseKey(entry,
                selectedVariantId(cardKey(cardIndex, entry))));
    }

    private void takeOffSelectedTryOn() {
        if (selectedEmote != null) {
            // The name is captured before the selection is cleared, for the status message.
            String name = selectedEmote.emote().displayName();
            SybevexWardrobeRuntime.emoteItem(selectedEmote)
                    .ifPresent(item -> purchaseBasket.remove("core:" + item.cosmeticId()));
            clearObjectSelection();
            status = "Took off " + name + " · removed from cart";
            statusError = false;
            return;
        }
        FillerCosmetic filler = selectedFiller();
        if (filler != null) {
            String name = filler.name();
            // The key is built before clearObjectSelection, which would change what selectedCard
            // refers to.
            String key = fillerVariantKey(selectedCard,
                    selectedVariantId(cardKey(selectedCard, null)));
            purchaseBasket.remove("filler:" + key);
            if (!filler.emote()) {
                fillerLoadout.removeAccessory(selectedCard);
            }
            clearObjectSelection();
            status = "Took off " + name + " · removed from cart";
            statusError = false;
            return;
        }
        if (selectedEntry == null) {
            return;
        }
        String name = selectedEntry.metadata().displayName();
        removeQueuedVariantFamily(selectedEntry, selectedCard);
        clearObjectSelection();
        status = "Took off " + name + " · removed from cart";
        statusError = false;
    }

    private void renderPurchaseItemCard(class_332 graphics, PixelRect card, WardrobePurchaseBasket.Item item,
                                        int mouseX, int mouseY, float partialTick) {
        backgroundFill(graphics, card, theme.card(), theme.cardSprite());
        // The canvas is inset 3 units from the card and leaves the bottom 29 units for the label
        // at -22 and the price at -11. Its height never drops below 12.
        PixelRect canvas = new PixelRect(card.x() + 3, card.y() + 3, card.width() - 6,
            Math.max(12, card.height() - 29));
        backgroundFill(graphics, canvas, theme.previewCanvas(), theme.previewCanvasSprite());
        FillerCosmetic filler = selectedFiller();
        if (filler != null) {
            if (filler.emote()) renderEmoteThumbnailFallback(graphics, canvas);
            else extractFillerCardPreview(graphics, canvas, filler.camera(), false, mouseX, mouseY, partialTick);
        } else if (selectedEntry != null) {
            requestCardPreview(selectedEntry);
            extractCardPreview(graphics, selectedEntry, selectedVariantId(cardKey(selectedCard, selectedEntry)),
                canvas, canvas.contains(mouseX, mouseY), mouseX, mouseY, partialTick);
        } else if (selectedEmote != null) {
            renderEmoteCardThumbnail(graphics, SybevexWardrobeRuntime.emoteItem(selectedEmote).orElse(null), canvas);
        }
        graphics.method_25300(field_22793, fit(item.label(), card.width() - 6), card.x() + card.width() / 2,
            card.bottom() - 22, theme.text());
        int priceWidth = priceContentWidth(item.price(), 1.0);
        renderPriceValue(graphics, item.price(), card.x() + centeredContentOffset(card.width(), priceWidth),
            card.bottom() - 11, theme.muted(), 1.0);
    }

    /**
     * Basket errors come as IllegalStateException, and their message becomes the status text.
     */
    private void openPurchasePrompt() {
        try {
            purchaseBasket.open(availablePurchaseBalance(SybevexDevMode.enabled(), testCoinBalance));
            status = "Review your purchase";
            statusError = false;
        } catch (IllegalStateException invalid) {
            status = invalid.getMessage();
            statusError = true;
        }
    }

    private void openSinglePurchase(String key) {
        if (key == null) return;
        try {
            purchaseBasket.openSingle(key, availablePurchaseBalance(SybevexDevMode.enabled(), testCoinBalance));
            status = "Review this item";
            statusError = false;
        } catch (IllegalStateException invalid) {
            status = invalid.getMessage();
            statusError = true;
        }
    }

    private void openSelectedPurchasePrompt() {
        // Purchases open only from the marketplace tab and never while a Core operation is in
        // flight.
        if (tab != WardrobeTab.MARKETPLACE || coreOperationBusy) return;
        String key = selectedPurchaseKey();
        if (key == null) {
            status = "This item is not currently purchasable.";
            statusError = true;
            return;
        }
        if (!purchaseBasket.contains(key)) {
            if (selectedEmote != null) {
                SybevexWardrobeRuntime.EmoteItem item = SybevexWardrobeRuntime.emoteItem(selectedEmote).orElse(null);
                if (item == null || item.owned() || item.listing() == null) {
                    status = "This emote is not currently purchasable.";
                    statusError = true;
                    return;
                }
                purchaseBasket.put(new WardrobePurchaseBasket.Item(key, selectedEmote.emote().displayName(),
                    item.listing().price()));
            } else {
                SybevexWardrobeRuntime.Item selectedItem = selectedEntry == null ? null
                    : SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
                // A Morph Package item puts every unowned, listed item of its package into the
                // basket and opens the full prompt. A package with fewer than two such items is
                // refused.
                if (selectedItem != null && selectedItem.morphPackageId() != null) {
                    List<SybevexWardrobeRuntime.Item> packageItems = SybevexWardrobeRuntime.snapshot().items().stream()
                        .filter(item -> selectedItem.morphPackageId().equals(item.morphPackageId()))
                        .filter(item -> !item.owned() && item.listing() != null)
                        .toList();
                    if (packageItems.size() < 2) {
                        status = "This Morph Package is not currently purchasable.";
                        statusError = true;
                        return;
                    }
                    for (SybevexWardrobeRuntime.Item packageItem : packageItems) {
                        purchaseBasket.put(new WardrobePurchaseBasket.Item("core:" + packageItem.cosmeticId(),
                            packageItem.entry().metadata().displayName(), packageItem.listing().price()));
                    }
                    openPurchasePrompt();
                    return;
                }
                // Returns null when the selection cannot be queued. That case ends here, so
                // openSinglePurchase is never called with a null key.
                key = queueSelectedPurchase(selectedFiller(),
                    selectedVariantId(cardKey(selectedCard, selectedEntry)), false);
                if (key == null) return;
            }
        }
        openSinglePurchase(key);
    }

    /**
     * Keys are "core:" followed by the cosmetic id for emotes, "filler:" followed by the filler
     * variant key for filler cards, or whatever purchaseKey returns for catalogue entries. Null
     * means the selection cannot be bought.
     */
    private String selectedPurchaseKey() {
        if (selectedEmote != null) {
            return SybevexWardrobeRuntime.emoteItem(selectedEmote)
                .filter(item -> !item.owned() && item.listing() != null)
                .map(item -> "core:" + item.cosmeticId())
                .orElse(null);
        }
        FillerCosmetic filler = selectedFiller();
        if (filler != null) return "filler:" + fillerVariantKey(selectedCard, selectedVariantId(cardKey(selectedCard, null)));
        if (selectedEntry == null) return null;
        return purchaseKey(selectedEntry, selectedVariantId(cardKey(selectedCard, selectedEntry)));
    }

    private void confirmPurchase() {
        confirmPurchase(false);
    }

    /**
     * Purchases take two calls: the first arms the confirm against the prompt's revision and
     * total, and a later call goes through only once confirmReady allows it. The securityChecked
     * flag is true only when this method re-enters itself after the security refresh below.
     */
    private void confirmPurchase(boolean securityChecked) {
        if (coreOperationBusy) return;
        WardrobePurchaseBasket.Prompt prompt = purchaseBasket.prompt();
        if (prompt == null) return;
        try {
            long now = class_156.method_658();
            if (!purchaseBasket.confirmArmed()) {
                purchaseBasket.armConfirm(now, prompt.revision(), prompt.total().units());
                status = "Confirm unlocks in 2 seconds";
                statusError = false;
                return;
            }
            // Calls made before the armed confirm is ready do nothing. The status text tells the
            // user this takes 2 seconds.
            if (!purchaseBasket.confirmReady(now)) return;
            // Only "core:" keys go to the Core purchase. distinct() folds repeated ids, so a
            // repeated id also fails the size check further down.
            List<String> cosmeticIds = prompt.items().stream()
                .map(WardrobePurchaseBasket.Item::key)
                .filter(key -> key.startsWith("core:"))
                .map(key -> key.substring("core:".length()))
                .distinct()
                .toList();
            // Set only when the ids are exactly the unowned, listed items of one Morph Package. In
            // that case the package is charged as one product priced at the prompt total, not as
            // one price per item.
            String morphPackageId = morphPackageForExactPurchase(cosmeticIds);
            long[] productPrices = morphPackageId == null
                ? prompt.items().stream().mapToLong(item -> item.price().units()).toArray()
                : new long[]{prompt.total().units()};
            // If any Core product costs more than 9999 units, security is refreshed once before
            // going on. The busy flag blocks other purchase actions while the refresh runs.
            if (!securityChecked && !cosmeticIds.isEmpty()
                    && Arrays.stream(productPrices).anyMatch(price -> price > 9999L)) {
                coreOperationBusy = true;
                SybevexWardrobeRuntime.refreshSecurity().whenCompleteAsync((security, failure) -> {
                    coreOperationBusy = false;
                    // Drops the result if the user left this screen or the basket now holds a
                    // different prompt, so a stale check never confirms a new prompt.
                    if (field_22787.field_1755 != this || purchaseBasket.prompt() != prompt) return;
                    if (failure != null) {
                        status = "Could not check security. Try again.";
                        statusError = true;
                        return;
                    }
                    confirmPurchase(true);
                }, field_44944);
                return;
            }
            // When an unlock is needed, the security screen calls back into the one-argument
            // confirmPurchase. That re-entry skips the price-triggered security refresh.
            if (SybevexWardrobeRuntime.paidPurchaseUnlockRequired(productPrices)) {
                field_22787.method_1507(new SybevexSecurityUnlockScreen(this, "Verification Required",
                    "Enter MFA to complete your purchase", this::confirmPurchase));
                return;
            }
            purchaseBasket.beginConfirm(availablePurchaseBalance(SybevexDevMode.enabled(), testCoinBalance),
                    prompt.revision(), prompt.total().units(), now);
            if (!cosmeticIds.isEmpty()) {
                // A basket that mixes Core items with filler or marketplace keys throws here. The
                // catch below then fails the basket that beginConfirm has just started.
                if (cosmeticIds.size() != prompt.items().size()) {
                    throw new IllegalStateException("Purchase contains an item outside the Core catalogue");
                }
                coreOperationBusy = true;
                CompletableFuture<SybevexWardrobeRuntime.Snapshot> operation =
                        morphPackageId == null ? SybevexWardrobeRuntime.purchaseMany(cosmeticIds)
                        : SybevexWardrobeRuntime.purchaseMorphPackage(morphPackageId);
                // On success, coreOperationBusy stays set until the equip step finishes, so no new
                // purchase can start during that step.
                operation.whenCompleteAsync((snapshot, failure) -> {
                    if (field_22787.field_1755 != this) return;
                    if (failure == null) {
                        changeCoinBalance(snapshot.balanceStars());
                        WardrobeSounds.purchase(field_22787, cosmeticIds.size());
                        WardrobeActorEmotePreviewRuntime.purchase();
                        purchaseBasket.complete();
                        List<String> wearableIds =
                                SybevexWardrobeRuntime.newlyPurchasedWearables(snapshot, cosmeticIds);
                        status = wearableIds.isEmpty() ? "Purchase complete" : "Purchase complete · equipping...";
                        statusError = false;
                        SybevexWardrobeRuntime.equipNewlyPurchasedWearables(cosmeticIds)
                            .whenCompleteAsync((equipped, equipFailure) -> {
                                // Cleared before the screen check, so the busy flag is released
                                // even if the user has left this screen.
                                coreOperationBusy = false;
                                if (field_22787.field_1755 != this) return;
                                inventoryScanStarted = false;
                                refreshInventory();
                                status = equipFailure == null
                                    ? (wearableIds.isEmpty() ? "Purchase complete" : "Purchase complete · equipped automatically")
                                    : "Purchase complete · select remaining items to Equip";
                                statusError = false;
                            }, field_44944);
                    } else {
                        coreOperationBusy = false;
                        purchaseBasket.fail();
                        setError("Purchase failed; " + purchaseBasket.items().size()
                            + " item(s) remain in your cart", asException(rootCause(failure)));
                    }
                }, field_44944);
                return;
            }
            // This path runs only when the prompt has no Core items. Nothing goes over the
            // network: filler variants are recorded locally, marketplace variants are recorded
            // only in dev mode, and the test coin balance is reduced by the total.
            for (WardrobePurchaseBasket.Item item : prompt.items()) {
                if (item.key().startsWith("filler:")) {
                    String key = item.key().substring("filler:".length());
                    purchasedFillerVariants.add(key);
                } else if (SybevexDevMode.enabled() && item.key().startsWith("market:")) {
                    purchasedMarketplaceVariants.add(item.key().substring("market:".length()));
                }
            }
            changeCoinBalance(testCoinBalance - prompt.total().units());
            WardrobeSounds.purchase(field_22787, prompt.items().size());
            WardrobeActorEmotePreviewRuntime.purchase();
            purchaseBasket.complete();
            status = "Purchase complete · items remain applied";
            statusError = false;
        } catch (IllegalStateException invalid) {
            purchaseBasket.fail();
            status = invalid.getMessage();
            statusError = true;
        }
    }

    /**
     * Returns a package id only if at least two distinct ids were requested, every id is in the
     * snapshot, all share one package, and the ids equal that package's unowned, listed items. Any
     * partial or mixed set returns null and is bought item by item.
     */
    private static String morphPackageForExactPurchase(List<String> cosmeticIds) {
        Set<String> requested = Set.copyOf(cosmeticIds);
        if (requested.size() < 2) return null;
        List<SybevexWardrobeRuntime.Item> requestedItems = SybevexWardrobeRuntime.snapshot().items().stream()
                .filter(item -> requested.contains(item.cosmeticId()))
                .toList();
        if (requestedItems.size() != requested.size()) return null;
        String packageId = requestedItems.getFirst().morphPackageId();
        if (packageId == null || requestedItems.stream().anyMatch(item -> !packageId.equals(item.morphPackageId()))) {
            return null;
        }
        Set<String> availablePackageItems = SybevexWardrobeRuntime.snapshot().items().stream()
                .filter(item -> packageId.equals(item.morphPackageId()))
                .filter(item -> !item.owned() && item.listing() != null)
                .map(SybevexWardrobeRuntime.Item::cosmeticId)
                .collect(Collectors.toSet());
        return requested.equals(availablePackageItems) ? packageId : null;
    }

    /**
     * Only the prompt is cancelled. The status says try-ons are kept.
     */
    private void cancelPurchase() {
        purchaseBasket.cancel();
        status = "Purchase cancelled · try-ons kept";
        statusError = false;
    }

    private void renderSkinSourcePopup(class_332 graphics, int mouseX, int mouseY) {
        // Width is uiWidth minus 40, kept between 220 and 310. For example, uiWidth 300 gives 260
        // and uiWidth 200 gives 220.
        int width = Math.min(310, Math.max(220, uiWidth() - 40));
        int height = skinSourceStep == SkinSourceStep.CHOOSE ? 142 : Math.min(340, uiHeight() - 24);
        PixelRect popup = new PixelRect((uiWidth() - width) / 2, (uiHeight() - height) / 2, width, height);
        skinSourcePromptRect = popup;
        // A loaded draft is dropped when the typed source or the signed-in account no longer
        // matches the one it was loaded for.
        if (!skinDraftSource.isEmpty() && (!skinDraftSource.equals(skinImportSourceKey())
                || !field_22787.method_1548().method_44717().equals(skinDraftAccount))) {
            discardSkinImportDraft();
        }
        graphics.method_25294(0, 0, uiWidth(), uiHeight(), 0x88000000);
        panel(graphics, popup, theme.surface(), theme.accent(), theme.panelSprite());
        graphics.method_25300(field_22793, "Add a new skin", popup.x() + popup.width() / 2, popup.y() + 14,
            theme.text());
        skinImportButton(graphics, "close", new PixelRect(popup.right() - 25, popup.y() + 7, 18, 18), "×",
            Action.CANCEL_SKIN_SOURCE, mouseX, mouseY, false, !skinOperationBusy);

        if (skinSourceStep == SkinSourceStep.CHOOSE) {
            graphics.method_25300(field_22793, "Get it from a file, URL, or Minecraft username.",
                popup.x() + popup.width() / 2, popup.y() + 32, theme.muted());
            int buttonWidth = popup.width() - 32;
            skinImportButton(graphics, "file", new PixelRect(popup.x() + 16, popup.y() + 52, buttonWidth, 22),
                "From file", Action.SKIN_FROM_FILE, mouseX, mouseY, false, true);
            skinImportButton(graphics, "url", new PixelRect(popup.x() + 16, popup.y() + 78, buttonWidth, 22),
                "From URL", Action.SKIN_FROM_URL, mouseX, mouseY, false, true);
            skinImportButton(graphics, "username",
                new PixelRect(popup.x() + 16, popup.y() + 104, buttonWidth, 22),
                "From username", Action.SKIN_FROM_USERNAME, mouseX, mouseY, false, true);
            return;
        }

        // An error status takes the hint's place, so errors show inside the popup.
        String hint = statusError ? status : switch (skinSourceStep) {
            case URL -> "Paste a public HTTPS URL for a raw 64x64 PNG.";
            case USERNAME -> "Enter a Minecraft Java username.";
            case FILE_MODEL -> "Preview your skin, then save it.";
            case NONE, CHOOSE -> "";
        };
        graphics.method_25300(field_22793, fit(hint, popup.width() - 24), popup.x() + popup.width() / 2,
            popup.y() + 32, statusError ? theme.error() : theme.muted());

        if (skinSourceStep == SkinSourceStep.FILE_MODEL) {
            PixelRect file = skinImportRegion("file-name",
                new PixelRect(popup.x() + 16, popup.y() + 50, popup.width() - 32, 22));
            backgroundFill(graphics, file, theme.previewCanvas(), theme.previewCanvasSprite());
            String fileName = pendingSkinFile == null ? "Minecraft skin PNG"
                : pendingSkinFile.getFileName().toString();
            graphics.method_25300(field_22793, fit(fileName, file.width() - 10), file.x() + file.width() / 2,
                file.y() + 7, pendingSkinFile == null ? theme.muted() : theme.text());
        } else {
            PixelRect input = skinImportRegion("input",
                new PixelRect(popup.x() + 16, popup.y() + 50, popup.width() - 96, 22));
            backgroundFill(graphics, input, theme.previewCanvas(), theme.previewCanvasSprite());
            String placeholder = skinSourceStep == SkinSourceStep.URL
                ? "https://example.com/skin.png" : "Minecraft username";
            String shown = skinSourceInput.isEmpty() ? placeholder : fit(skinSourceInput, input.width() - 10);
            graphics.method_51433(field_22793, shown, input.x() + 5, input.y() + 7,
                skinSourceInput.isEmpty() ? theme.muted() : theme.text(), false);
            // The cursor is shown for 10 ticks out of every 20, and it is hidden while saving.
            if (!skinOperationBusy && animationTicks % 20 < 10) {
                graphics.method_51433(field_22793, "|", input.x() + 5 + field_22793.method_1727(shown), input.y() + 7,
                    theme.text(), false);
            }
            skinImportButton(graphics, "load", new PixelRect(popup.right() - 76, input.y(), 60, input.height()),
                "Preview", Action.PREVIEW_SKIN_SOURCE, mouseX, mouseY, false,
                !skinDraftLoading && !skinOperationBusy);
        }

        PixelRect preview = skinImportRegion("preview", new PixelRect(popup.x() + 16, popup.y() + 78,
            popup.width() - 32, Math.max(40, popup.height() - 149)));
        backgroundFill(graphics, preview, theme.previewCanvas(), theme.previewCanvasSprite());
        renderSkinImportPreview(graphics, preview, mouseX, mouseY);

        boolean resourcePacksAvailable = EmfMixinPlugin.isInstalled();
        // With the ETF/EMF toggle, a 310-wide popup gives packsWidth 67 and bodyWidth 310 - 32 -
        // 75 = 203.
        int packsWidth = resourcePacksAvailable ? (popup.width() - 40) / 4 : 0;
        int bodyWidth = popup.width() - 32 - (resourcePacksAvailable ? packsWidth + 8 : 0);
        skinImportButton(graphics, "model", new PixelRect(popup.x() + 16, popup.bottom() - 59, bodyWidth, 22),
            "Body Type: " + (skinImportModel.equals("slim") ? "Slim" : "Wide"), Action.TOGGLE_SKIN_MODEL,
            mouseX, mouseY, false, !skinOperationBusy && skinImportDraft != null);
        if (resourcePacksAvailable) {
            skinImportButton(graphics, "resource-packs",
                new PixelRect(popup.right() - 16 - packsWidth, popup.bottom() - 59, packsWidth, 22),
                "ETF/EMF", Action.TOGGLE_SKIN_RESOURCE_PACKS, mouseX, mouseY,
                skinImportResourcePacks, !skinOperationBusy);
        }
        skinImportButton(graphics, "save", new PixelRect(popup.x() + 16, popup.bottom() - 29,
            popup.width() - 32, 22), skinOperationBusy ? "Saving..." : "Save Skin", Action.IMPORT_SKIN,
            mouseX, mouseY, true, !skinOperationBusy && !skinDraftLoading && skinImportDraft != null);
    }

    /**
     * Maps the GUI-unit rectangle to scaled screen pixels so MenuUiRuntime can replace it with an
     * authored region, then maps the result back. The result is clipped to the popup, which
     * renderSkinSourcePopup must set before calling this. The clip can bring a size that was held
     * at a minimum of 1 back down to 0.
     */
    private PixelRect skinImportRegion(String name, PixelRect natural) {
        UiRect authored = MenuUiRuntime.region("wardrobe", "skins/source-popup/" + name,
            new UiRect(
                viewport().guiOffsetX() + natural.x() * uiRenderScale(),
                viewport().guiOffsetY() + natural.y() * uiRenderScale(),
                natural.width() * uiRenderScale(),
                natural.height() * uiRenderScale()), field_22789, field_22790);
        return new PixelRect(
            (int) Math.round((authored.x() - viewport().guiOffsetX()) / uiRenderScale()),
            (int) Math.round((authored.y() - viewport().guiOffsetY()) / uiRenderScale()),
            Math.max(1, (int) Math.round(authored.width() / uiRenderScale())),
            Math.max(1, (int) Math.round(authored.height() / uiRenderScale()))).intersection(skinSourcePromptRect);
    }

    private void skinImportButton(class_332 graphics, String name, PixelRect natural, String label, Action action, int mouseX, int mouseY, boolean purple, boolean enabled) {
        PixelRect bounds = skinImportRegion(name, natural);
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element("sybevex:wardrobe/skins/source-popup/" + name)) {
            graphics.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), purple ? 0xFF9955FF : 0xFF080808);
            // 9 is the font's line height; the label is centred vertically in the button.
            graphics.method_25300(field_22793, fit(label, bounds.width() - 4), bounds.x() + bounds.width() / 2, bounds.y() + (bounds.height() - 9) / 2, enabled ? 0xFFFFFFFF : 0xFFB8A6CC);
        }
        // Disabled buttons are drawn but get no hotspot, so clicks on them do nothing.
        if (enabled) addHotspot(new Hotspot(bounds, action, -1));
    }

    private void renderSkinImportPreview(class_332 graphics, PixelRect canvas, int mouseX, int mouseY) {
        if (skinImportDraft == null) {
            graphics.method_25300(field_22793, skinDraftLoading ? "Loading skin..." : "Load a skin to preview it", canvas.x() + canvas.width() / 2, canvas.y() + canvas.height() / 2, theme.muted());
            return;
        }
        try {
            // Created lazily; discarding the draft resets it to null.
            if (skinImportPreview == null) skinImportPreview = new SkinImportPreview();
            PlayerRenderState state = skinImportPreview.state(skinImportDraft, skinImportModel, skinImportResourcePacks, animationTicks);
            boundCardPreviewStates.add(state);
            CardOrbit orbit = cardOrbit(CosmeticPreviewCamera.DEFAULT, canvas.x(), canvas.y(),
                canvas.width(), canvas.height(), mouseX, mouseY, canvas.contains(mouseX, mouseY),
                layout.cardLayout());
            // Pitch first, then yaw; the model is flipped upright by a half turn around Z.
            Quaternionf camera = new Quaternionf()
                .rotateX((float) java.lang.Math.toRadians(orbit.pitchDegrees()))
                .rotateY((float) java.lang.Math.toRadians(orbit.yawDegrees()));
            Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).mul(camera);
            CardPreviewFrame frame = cardPreviewFrame(MANNEQUIN_BOUNDS, true, canvas.width(), canvas.height(), CosmeticPreviewCamera.DEFAULT.zoom(), CosmeticPreviewCamera.DEFAULT.targetYBlocks());
            beginPreviewBatch(PreviewBatchKind.SKIN_IMPORT, canvas);
            try {
                extractUiEntity(graphics, state, frame.scale(), cardPreviewTranslation(frame, rotation), rotation, camera, canvas, 1);
            } finally {
                finishPreviewBatch();
            }
        } catch (IOException | RuntimeException exception) {
            graphics.method_25300(field_22793, "Preview unavailable", canvas.x() + canvas.width() / 2, canvas.y() + canvas.height() / 2, theme.error());
        }
    }

    private String skinImportSourceKey() {
        // The key combines step and input, e.g. "URL:<stripped text>" or "FILE_MODEL:<path>".
        // Editing the input therefore invalidates a loaded preview for saving.
        return skinSourceStep + ":" + (skinSourceStep == SkinSourceStep.FILE_MODEL ? pendingSkinFile : skinSourceInput.strip());
    }

    private void discardSkinImportDraft() {
        // A new generation makes any pending load drop its result.
        skinDraftGeneration++;
        skinDraftLoading = false;
        skinDraftSource = "";
        skinDraftAccount = null;
        // The draft is closed before the reference is dropped; the preview built from it is
        // dropped too.
        if (skinImportDraft != null) skinImportDraft.close();
        skinImportDraft = null;
        skinImportPreview = null;
    }

    private void loadSkinImportDraft() {
        // Skip the reload when the same source key is already loading, so repeated clicks don't
        // restart it. A load for a different key goes ahead and supersedes the old one.
        if (skinOperationBusy || (skinDraftLoading && skinDraftSource.equals(skinImportSourceKey()))) return;
        if (skinSourceStep != SkinSourceStep.FILE_MODEL && !skinSourceStep.acceptsText()) return;
        discardSkinImportDraft();
        // Captured before the async load so the callback can tell whether a later discard has
        // superseded it.
        long expected = skinDraftGeneration;
        UUID account = field_22787.method_1548().method_44717();
        skinDraftAccount = account;
        skinDraftSource = skinImportSourceKey();
        skinDraftLoading = true;
        statusError = false;
        // A file path is passed only for the file step, and the username flag is set only for the
        // username step.
        SkinImportDraft.load(skinSourceStep == SkinSourceStep.FILE_MODEL ? pendingSkinFile : null, skinSourceInput.strip(), skinSourceStep == SkinSourceStep.USERNAME).whenCompleteAsync((draft, failure) -> {
            // A newer generation or a switched account means this result is stale. The draft is
            // closed here because nothing else holds a reference to it.
            if (expected != skinDraftGeneration || !account.equals(field_22787.method_1548().method_44717())) {
                if (draft != null) draft.close();
                return;
            }
            skinDraftLoading = false;
            if (failure != null) {
                setSkinError("Could not preview this skin", failure);
                return;
            }
            skinImportDraft = draft;
            // The draft's own arm model replaces the current choice.
            skinImportModel = draft.model;
            statusError = false;
        }, field_44944);
    }

    private static boolean skinPopupAction(Action action) {
        return switch (action) {
            case PREVIEW_SKIN_SOURCE, TOGGLE_SKIN_RESOURCE_PACKS, SKIN_FROM_FILE, SKIN_FROM_URL,
                SKIN_FROM_USERNAME, TOGGLE_SKIN_MODEL, PASTE_SKIN_SOURCE, IMPORT_SKIN,
                CANCEL_SKIN_SOURCE -> true;
            default -> false;
        };
    }

    private void openSkinSourcePopup() {
        // Skin import is not offered on the marketplace tab or while a skin operation runs.
        if (tab == WardrobeTab.MARKETPLACE || skinOperationBusy) return;
        discardSkinImportDraft();
        skinImportResourcePacks = false;
        skinSourceStep = SkinSourceStep.CHOOSE;
        skinSourceInput = "";
        pendingSkinFile = null;
        status = "Choose where to get your new skin";
        statusError = false;
    }

    private void openSkinTextSource(SkinSourceStep step) {
        discardSkinImportDraft();
        skinSourceStep = step;
        skinSourceInput = "";
    }

    private void closeSkinSourcePopup() {
        if (skinOperationBusy) return;
        discardSkinImportDraft();
        skinSourceStep = SkinSourceStep.NONE;
        skinSourceInput = "";
        pendingSkinFile = null;
        skinSourcePromptRect = null;
    }

    private void pasteSkinSource() {
        if (!skinSourceStep.acceptsText()) return;
        String pasted = field_22787.field_1774.method_1460().strip();
        // URLs may be up to 2048 chars and usernames up to 16. Pastes that are too long or contain
        // control characters are ignored silently, leaving the input unchanged.
        int limit = skinSourceStep == SkinSourceStep.URL ? 2048 : 16;
        if (pasted.length() <= limit && pasted.chars().noneMatch(Character::isISOControl)) skinSourceInput = pasted;
    }

    private void chooseSkinFile() {
        if (skinOperationBusy) return;
        try {
            String selected;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                // flip() resets the position to 0 with the limit at 1, so the native dialog sees
                // exactly one filter.
                filters.put(stack.UTF8("*.png")).flip();
                selected = TinyFileDialogs.tinyfd_openFileDialog("Choose a Minecraft skin", field_22787.field_1697.toPath().toString(), filters, "Minecraft skin (*.png)", false);
            }
            if (selected != null) {
                pendingSkinFile = Path.of(selected);
                skinSourceStep = SkinSourceStep.FILE_MODEL;
                loadSkinImportDraft();
            }
        } catch (RuntimeException exception) {
            setSkinError("Could not open that skin file", exception);
        }
    }

    private void importEnteredSkinSource() {
        if (skinOperationBusy) return;
        // Saving needs a finished draft built from exactly the current source key and for the
        // account now signed in. Otherwise the preview shown might not be what gets saved.
        if (skinImportDraft == null || skinDraftLoading || !skinDraftSource.equals(skinImportSourceKey())
            || !field_22787.method_1548().method_44717().equals(skinDraftAccount)) {
            status = "Preview the skin before saving."; statusError = true; return;
        }
        runSkinOperation(SybevexSkinRuntime.saveDraft(skinImportDraft, skinImportModel), "Skin saved. Select it to wear.", true);
    }

    private void equipSkin(String id) {
        if (skinOperationBusy || coreOperationBusy || id == null) return;
        // The wardrobe skin is readied first. "previous" restores it, "account" activates with
        // null, and any other id is treated as a stored skin.
        CompletableFuture<SybevexSkinRuntime.State> operation = SybevexSkinRuntime.readyWardrobeSkin(previousSkin)
            .thenCompose(ignored -> id.equals("previous")
                ? SybevexSkinRuntime.restoreWardrobeSkin(previousSkin)
                : id.equals("account") ? SybevexSkinRuntime.activate(null) : SybevexSkinRuntime.activateEverywhere(id));
        runSkinOperation(operation.thenApply(next -> {
            // Runs only on success, since thenApply is skipped when the chain fails.
            previousSkin.changed();
            return next;
        }), id.equals("previous") ? "Previous skin restored."
            : id.equals("account") ? "Minecraft account skin equipped." : "Skin equipped in Minecraft and synced to Sybevex players.", false);
    }

    private void deleteStoredSkin(String id) {
        // Ignored unless the id is one of the currently known stored skins.
        if (skinOperationBusy || coreOperationBusy || id == null || skinState.skins().stream().noneMatch(item -> item.skin().id().equals(id))) return;
        runSkinOperation(SybevexSkinRuntime.delete(id), "Skin deleted from storage.", false);
    }

    private void deleteSavedOutfit(String id) {
        if (skinOperationBusy || coreOperationBusy || id == null) return;
        try {
            LocalSavedOutfitRuntime.instance().delete(id);
            // Deleting the loaded outfit also removes its try-ons.
            if (loadedOutfit != null && loadedOutfit.id().equals(id)) {
                clearLoadedOutfitTryOns();
                loadedOutfit = null;
            }
            if (outfitNameEdit != null && outfitNameEdit.outfitId().equals(id)) outfitNameEdit = null;
            status = "Outfit deleted from storage.";
            statusError = false;
        } catch (IOException | RuntimeException exception) {
            status = "Could not delete outfit: " + rootCause(exception).getMessage();
            statusError = true;
        }
    }

    private void refreshSkins() {
        if (skinOperationBusy) return;
        runSkinOperation(SybevexSkinRuntime.refresh(), "Skin slots refreshed.", false);
    }

    private void runSkinOperation(CompletableFuture<SybevexSkinRuntime.State> operation, String success, boolean closePopup) {
        skinOperationBusy = true;
        status = "Syncing skins..."; statusError = false;
        operation.whenCompleteAsync((next, failure) -> {
            skinOperationBusy = false;
            // The busy flag is cleared even if the screen has been replaced, so a reopened screen
            // is not left locked.
            if (field_22787.field_1755 != this) return;
            if (failure == null) {
                skinState = next;
                // The skin list may have changed size, so paging restarts at the first page.
                cataloguePage = 0;
                status = success;
                statusError = false;
                if (closePopup) closeSkinSourcePopup();
            } else setSkinError("Could not sync skins", failure);
        }, field_44944);
    }

    private void setSkinError(String fallback, Throwable failure) {
        Throwable cause = failure;
        while (cause.getCause() != null) cause = cause.getCause();
        status = cause.getMessage() == null ? fallback : cause.getMessage();
        statusError = true;
    }

    public void method_29638(List<Path> files) {
        // Drops count only on the skins filter outside the marketplace tab, and only when no skin
        // operation is running.
        if (bodyPartFilter != BodyPartFilter.SKINS || tab == WardrobeTab.MARKETPLACE
            || skinOperationBusy) return;
        // Exactly one file is accepted; zero or several set an error.
        if (files.size() != 1) { status = "Drop one skin PNG at a time"; statusError = true; return; }
        pendingSkinFile = files.getFirst();
        skinSourceInput = "";
        skinSourceStep = SkinSourceStep.FILE_MODEL;
        status = "Choose wide or slim arms for this skin";
        statusError = false;
        loadSkinImportDraft();
    }

    private void openPromoCode() {
        coinMenuOpen = false;
        pageSizeMenu = false;
        promoCodeOpen = true;
        promoCodeClaimed = false;
        promoCodeInput = "";
        promoCodePreview = null;
        status = "Enter a Promo Code to preview its reward";
        statusError = false;
    }

    private void closePromoCode() {
        promoCodeOpen = false;
        promoCodeClaimed = false;
        promoCodeInput = "";
        promoCodePreview = null;
        promoCodePromptRect = null;
    }

    private void previewPromoCode() {
        // Only one preview per open popup; opening or closing the popup clears it.
        if (promoCodePreview != null) return;
        String code;
        try {
            code = SybevexWardrobeRuntime.normalizePromoCode(promoCodeInput);
        } catch (IllegalArgumentException invalid) {
            status = invalid.getMessage();
            statusError = true;
            return;
        }
        // The normalised code replaces what was typed, so redeem uses the same form that was
        // previewed.
        promoCodeInput = code;
        coreOperationBusy = true;
        status = "Checking Promo Code reward";
        statusError = false;
        SybevexWardrobeRuntime.previewPromoCode(code).whenCompleteAsync((preview, failure) -> {
            coreOperationBusy = false;
            // The result is ignored if the screen changed or the promo popup was closed meanwhile.
            // The busy flag is still released.
            if (field_22787.field_1755 != this || !promoCodeOpen) return;
            if (failure != null) {
                setError("Could not preview Promo Code", asException(rootCause(failure)));
                return;
            }
            promoCodePreview = preview;
            promoCodeClaimed = false;
            status = preview.redeemed() ? "This Promo Code was already redeemed"
                : preview.redeemable() ? "Reward previewed without claiming it"
                : "You already own this Promo Code reward";
            statusError = false;
        }, field_44944);
    }

    private void promoCodeInputChanged() {
        status = "Enter a Promo Code to preview its reward";
        statusError = false;
    }

    private void pastePromoCode() {
        String pasted = field_22787.field_1774.method_1460().strip()
            .toUpperCase(Locale.ROOT);
        // After upper-casing, only 1 to 12 letters or digits are accepted. For example, " ab12 "
        // becomes "AB12", while "AB-12" is ignored.
        if (!pasted.matches("[A-Z0-9]{1,12}")) return;
        promoCodeInput = pasted;
        promoCodeInputChanged();
    }

    private void redeemPromoCode() {
        SybevexWardrobeRuntime.PromoPreview preview = promoCodePreview;
        // Redeeming requires a preview that is neither already redeemed nor unredeemable.
        if (preview == null || preview.redeemed() || !preview.redeemable()) return;
        coreOperationBusy = true;
        SybevexWardrobeRuntime.redeemPromoCode(preview.code()).whenCompleteAsync((snapshot, failure) -> {
            coreOperationBusy = false;
            if (field_22787.field_1755 != this || !promoCodeOpen) return;
            if (failure != null) {
                setError("Could not redeem Promo Code", asException(rootCause(failure)));
                return;
            }
            changeCoinBalance(snapshot.balanceStars());
            promoCodeClaimed = true;
            // Resetting the scan flags lets inventory and emotes scan again. Both refreshes share
            // one remote refresh future.
            inventoryScanStarted = false;
            emoteScanStarted = false;
            CompletableFuture<SybevexWardrobeRuntime.Snapshot> remote = SybevexWardrobeRuntime.refresh();
            refreshInventory(remote);
            refreshEmotes(remote);
            WardrobeSounds.currencyChange(field_22787);
            WardrobeActorEmotePreviewRuntime.purchase();
            status = "Redeemed " + preview.rewardName();
            statusError = false;
        }, field_44944);
    }

    private static boolean purchaseAction(Action action) {
        return action == Action.CONFIRM_PURCHASE || action == Action.CANCEL_PURCHASE
            || action == Action.BUY_COINS;
    }

    private static boolean promoCodeAction(Action action) {
        return action == Action.PASTE_PROMO_CODE || action == Action.PREVIEW_PROMO_CODE
            || action == Action.CHANGE_PROMO_CODE || action == Action.REDEEM_PROMO_CODE
            || action == Action.CLOSE_PROMO_CODE;
    }

    /**
     * Cards list cosmetics first, then emotes. With 5 cosmetics and 3 emotes, card 7 maps to emote
     * 2, while cards 4 and 8 map to -1.
     */
    static int emoteCatalogueIndex(int cardIndex, int cosmeticCount, int emoteCount) {
        int emoteIndex = cardIndex - cosmeticCount;
        return emoteIndex >= 0 && emoteIndex < emoteCount ? emoteIndex : -1;
    }

    private void assignSelectedEmote() {
        LocalEmoteWheelRuntime runtime = LocalEmoteWheelRuntime.instance();
        LocalEmoteWheelStore.Snapshot snapshot = runtime.snapshot().orElse(null);
        // A missing snapshot or a busy runtime is not an error. Loading is requested and the user
        // retries.
        if (snapshot == null || runtime.isBusy()) {
            status = "Wait for the emote wheel to finish loading";
            statusError = false;
            runtime.ensureLoaded();
            return;
        }
        LocalEmoteWheelStore.Candidate requested = selectedEmote;
        // Already on the wheel, so nothing is assigned and the pending target slot is cleared.
        // Slots are shown 1-based.
        int existingSlot = assignedEmoteSlot(snapshot, requested.projectId());
        if (existingSlot >= 0) {
            emoteAssignmentTargetSlot = -1;
            status = requested.emote().displayName() + " is already in slot " + (existingSlot + 1);
            statusError = false;
            return;
        }
        List<Boolean> assigned = snapshot.slots().stream().map(LocalEmoteWheelStore.Slot::assigned).toList();
        // emoteAssignmentTargetSlot is -1 when no particular slot was requested.
        int slot = emoteAssignmentSlot(assigned, emoteAssignmentTargetSlot);
        status = "Assigning " + requested.emote().displayName() + " to slot " + (slot + 1);
        runtime.assign(slot, requested).whenCompleteAsync((saved, failure) -> {
            if (field_22787.field_1755 != this) return;
            if (failure == null) {
                emoteAssignmentTargetSlot = -1;
                status = "Added " + requested.emote().displayName() + " to emote wheel slot " + (slot + 1);
                statusError = false;
            } else setCosmeticError("Could not update the emote wheel", requested.projectId(), asException(rootCause(failure)));
        }, field_44944);
    }

    private void toggleSelectedEmoteTryOn(SybevexWardrobeRuntime.EmoteItem item) {
        // Owned or missing items go to the emote wheel instead of the try-on basket.
        if (item == null || item.owned()) { assignSelectedEmote(); return; }
        String key = "core:" + item.cosmeticId();
        // The basket key is "core:" plus the cosmetic id. A second toggle takes the item off
        // again.
        if (purchaseBasket.contains(key)) {
            takeOffSelectedTryOn(); return;
        }
        purchaseBasket.put(new WardrobePurchaseBasket.Item(key, selectedEmote.emote().displayName(), item.listing().price()));
        status = "Trying on " + selectedEmote.emote().displayName() + " \u00b7 " + purchaseBasket.items().size() + " unowned item(s) ready to buy";
        statusError = false;
    }

    private void clearEmoteSlot(int slot) {
        // Filler slots are cleared locally and synchronously; only real wheel slots go through the
        // runtime.
        Integer fillerIndex = fillerCosmetics ? fillerLoadout.emoteAt(slot) : null;
        if (fillerIndex != null) {
            fillerLoadout.clearEmote(slot);
            removeFillerFromBasket(fillerIndex);
            if (selectedEmoteWheelSlot == slot) clearObjectSelection();
            if (emoteAssignmentTargetSlot == slot) emoteAssignmentTargetSlot = -1;
            // Slots are shown to the user counting from 1.
            status = "Emote wheel slot " + (slot + 1) + " cleared";
            statusError = false;
            return;
        }
        LocalEmoteWheelRuntime runtime = LocalEmoteWheelRuntime.instance();
        // Only one runtime operation at a time; a second request is refused with a plain status
        // rather than an error.
        if (runtime.isBusy()) {
            status = "Wait for the current emote-wheel operation.";
            statusError = false;
            return;
        }
        status = "Removing emote from slot " + (slot + 1) + "...";
        runtime.clear(slot).whenCompleteAsync((saved, failure) -> {
            // The callback runs later on field_44944; it changes nothing if field_22787.field_1755
            // no longer refers to this screen.
            if (field_22787.field_1755 != this) return;
            if (failure == null) {
                WardrobeSounds.destroy(field_22787);
                if (selectedEmoteWheelSlot == slot) clearObjectSelection();
                if (emoteAssignmentTargetSlot == slot) emoteAssignmentTargetSlot = -1;
                status = "Emote wheel slot " + (slot + 1) + " cleared";
                statusError = false;
            } else {
                setError("Could not clear the emote wheel", asException(rootCause(failure)));
            }
        }, field_44944);
    }

    private void toggleVariants(int index, Path source) {
        LocalCosmeticCatalogue.Entry entry = source == null ? null : entryForSource(source);
        String key = cardKey(index, entry);
        // A single key means at most one card shows its variants; choosing the open card again
        // closes it.
        expandedVariantCard = expandedVariantCard.equals(key) ? "" : key;
        status = expandedVariantCard.isEmpty() ? "Closed color variants" : "Showing every color variant";
        statusError = false;
    }
    private void selectVariant(int index, Path source, String textureVariantId) {
        if (textureVariantId == null || textureVariantId.isBlank()) return;
        List<LocalCosmeticCatalogue.Entry> visible = visibleCosmeticEntries();
        // A valid index resolves through the visible list; otherwise the card is found by its
        // source path.
        LocalCosmeticCatalogue.Entry entry = index >= 0 && index < visible.size() ? visible.get(index)
                : source == null ? null : entryForSource(source);
        String key = cardKey(index, entry);
        List<CardVariant> variants = entry == null
                ? index < 0 || index >= devState.cosmeticCount() ? List.<CardVariant>of() : fillerAt(index).variants()
                : variantsFor(entry);
        CardVariant chosen = variants.stream().filter(variant -> variant.source() == null
                ? variant.id().equals(textureVariantId) : sameSource(variant.source(), source)).findFirst().orElse(null);
        if (chosen == null) return;
        // A variant with a source is a separate catalogue entry and replaces the card's entry; one
        // without a source is a texture id within the same entry.
        if (chosen.source() != null) {
            // Worked out before anything is removed, because removing the queued family changes
            // what this check would see.
            boolean replaceQueuedVariant = entry != null && queuedVariantFamily(entry, index);
            LocalCosmeticCatalogue.Entry chosenEntry = entryForSource(chosen.source());
            // Returns before touching the queue, so a missing entry leaves the card and basket
            // unchanged.
            if (chosenEntry == null) return;
            if (replaceQueuedVariant) removeQueuedVariantFamily(entry, index);
            if (!replaceVariantCardEntry(entry, chosenEntry)) return;
            selectedCard = index;
            selectedEntry = chosenEntry;
            selectedVariants.put(cardKey(index, chosenEntry), "default");
            expandedVariantCard = "";
            previewSelectedItem();
            if (tab == WardrobeTab.INVENTORY && equippedVariantSibling(entry, chosenEntry)) useSelectedItem();
            else WardrobeSounds.select(field_22787);
            // The purchase is queued again only when an earlier variant was queued and the new one
            // is not owned.
            if (replaceQueuedVariant && !owns(chosenEntry)) queueSelectedPurchase(null, "default");
            return;
        }
        WardrobeSounds.select(field_22787);
        boolean replaceQueuedVariant = entry != null && queuedVariantFamily(entry, index);
        if (replaceQueuedVariant) {
            removeQueuedVariantFamily(entry, index);
        }
        selectedVariants.put(key, textureVariantId);
        if (source != null) {
            variantSelection.commit(source, textureVariantId);
        }
        variantSelection.clearHover();
        expandedVariantCard = "";
        if (entry == null) {
            status = "Filler variant: " + chosen.displayName();
            statusError = false;
            return;
        }
        // Preview follows the change only when this card relates to the current selection.
        boolean activeTryOn = actorPreviewAllowed(source, selectedEntry == null ? null : selectedEntry.source(),
                variantGroupId(entry), variantGroupId(selectedEntry));
        if (activeTryOn) previewSelectedItem();
        if (replaceQueuedVariant && !ownsVariant(entry, textureVariantId)) {
            queueSelectedPurchase(null, textureVariantId);
        }
    }

    private void cycleCardVariant(int index, Path source) {
        LocalCosmeticCatalogue.Entry entry = source == null ? null : entryForSource(source);
        List<CardVariant> variants = entry == null
                ? index < 0 || index >= devState.cosmeticCount() ? List.<CardVariant>of() : fillerAt(index).variants()
                : variantsFor(entry);
        // Fewer than two variants leave nothing to cycle to.
        if (variants.size() < 2) {
            return;
        }
        String selected = selectedVariantId(cardKey(index, entry));
        // Stays 0 when the stored selection matches no variant, so cycling then moves to the
        // second variant.
        int active = 0;
        for (int candidate = 0; candidate < variants.size(); candidate++) {
            CardVariant variant = variants.get(candidate);
            if (variant.source() == null ? variant.id().equals(selected) : sameSource(variant.source(), source)) {
                active = candidate;
                break;
            }
        }
        CardVariant next = variants.get(nextVariantIndex(variants.size(), active));
        selectVariant(index, next.source() == null ? source : next.source(), next.id());
    }

    static int nextVariantIndex(int variantCount, int activeIndex) {
        // Wraps to the first variant after the last: with 3 variants, active 2 gives 0. A count
        // below 1 gives 0.
        return variantCount < 1 ? 0 : Math.floorMod(activeIndex + 1, variantCount);
    }

    private LocalCosmeticCatalogue.Entry entryForSource(Path source) {
        // Lookups use the absolute, normalized path, so map keys must be stored in that same form
        // to match.
        Path normalized = source.toAbsolutePath().normalize();
        LocalCosmeticCatalogue.Entry visible = catalogueBySource.get(normalized);
        return visible != null ? visible
                : SybevexWardrobeRuntime.item(normalized).map(SybevexWardrobeRuntime.Item::entry).orElse(null);
    }

    private List<LocalCosmeticCatalogue.Entry> visibleCosmeticEntries() {
        // catalogueRevision is part of the key, so a catalogue change produces a new key even when
        // every filter is unchanged.
        CosmeticViewKey key = new CosmeticViewKey(catalogueRevision, tab, accessoryScope, bodyPartFilter, creationOrder, priceOrder,
                groupViewOpen, selectedGroupId);
        return cosmeticView.get(key, this::computeVisibleCosmeticEntries);
    }

    private List<LocalCosmeticCatalogue.Entry> computeVisibleCosmeticEntries() {
        // An open group shows its own ordered items and skips every filter and sort below.
        if (groupViewOpen && selectedGroupId != null) {
            return wardrobeGroup(selectedGroupId).map(WardrobeGroupCatalogue.Group::orderedItems).orElseGet(List::of);
        }
        List<LocalCosmeticCatalogue.Entry> filtered = new ArrayList<>(bodyPartCatalogueEntries());
        filtered.removeIf(entry -> !matchesCosmeticFilters(entry));
        if (section == WardrobeSection.BODY && bodyPartFilter == BodyPartFilter.ALL) {
            // Entries unknown to the runtime are dropped here but kept in the other sections.
            filtered.removeIf(entry -> SybevexWardrobeRuntime.item(entry)
                    .map(item -> !bodyAllShowsPackage(item.morphPackageId(), item.defaultVariant())).orElse(true));
        } else if (section != WardrobeSection.BODY) {
            filtered.removeIf(entry -> SybevexWardrobeRuntime.item(entry)
                    .map(item -> item.morphPackageId() != null && !item.defaultVariant()).orElse(false));
        }

        // In the marketplace a price order takes precedence over the creation order; OLDEST is the
        // reverse of the incoming order.
        if (tab == WardrobeTab.MARKETPLACE && priceOrder != PriceOrder.ANY) {
            filtered.sort((left, right) -> priceOrder.compare(priceUnits(listingFor(left)), priceUnits(listingFor(right))));
        } else if (creationOrder == CreationOrder.OLDEST) {
            Collections.reverse(filtered);
        }
        // In the inventory, "Date: New" lists favorites first.
        return orderPairedBodyPackageMembers(tab == WardrobeTab.INVENTORY && creationOrder == CreationOrder.NEWEST
                ? WardrobeFavoriteOrdering.favoritesFirst(filtered,
                        entry -> SybevexWardrobeRuntime.cosmeticId(entry).orElse(null),
                        LocalWardrobeFavoritesRuntime.instance().favorites())
                : filtered);
    }
    /** Body All only retains the package default; complete package cards are
     * selected instead through Heads, Torsos, Arms and Legs. */
    static boolean bodyAllShowsPackage(String morphPackageId, boolean defaultVariant) {
        return morphPackageId != null && defaultVariant;
    }

    private List<LocalCosmeticCatalogue.Entry> bodyPartCatalogueEntries() {
        if (section != WardrobeSection.BODY || bodyPartFilter == BodyPartFilter.ALL) {
            return tab == WardrobeTab.MARKETPLACE ? marketplaceEntries : inventoryEntries;
        }
        // Each morph item gets one card per slot matching the filter, and at least one.
        List<LocalCosmeticCatalogue.Entry> entries = new ArrayList<>();
        SybevexWardrobeRuntime.snapshot().items().stream()
                .filter(item -> tab == WardrobeTab.MARKETPLACE ? item.listing() != null : item.owned())
                .filter(item -> "morph".equals(item.accessoryType()))
                .filter(item -> item.morphPackageId() != null || item.variantGroupId() == null || item.defaultVariant())
                .forEach(item -> {
                    int cards = bodyPartCardSlots(MorphAppearanceContract
                            .slots(item.packageData().imported().appearance()), bodyPartFilter).size();
                    // An item with no slot matching the filter still gets one card; the repeated
                    // entries are what bodyPartCardSlot counts to pick a slot.
                    for (int card = 0; card < Math.max(1, cards); card++) entries.add(item.entry());
                });
        return List.copyOf(entries);
    }
    /** The morph slots, in card order, that the given body-part filter shows. */
    static List<String> bodyPartCardSlots(Set<String> morphSlots, BodyPartFilter filter) {
        List<String> ordered = switch (filter) {
            case HEAD -> List.of("head");
            case TORSO -> List.of("torso");
            case ARMS -> List.of("left_arm", "right_arm");
            case LEGS -> List.of("left_leg", "right_leg");
            default -> List.of();
        };
        // Keeps the fixed left-before-right order and only slots the morph actually has; ALL and
        // other filters give an empty list.
        return ordered.stream().filter(morphSlots::contains).toList();
    }
    /** Return a body slot only for cards generated by the body catalogue. */
    private String bodyPartCardSlot(List<LocalCosmeticCatalogue.Entry> entries, int index) {
        if (section != WardrobeSection.BODY || bodyPartFilter == BodyPartFilter.ALL
                || index < 0 || index >= entries.size()) return null;
        LocalCosmeticCatalogue.Entry entry = entries.get(index);
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(entry)
                .orElse(null);
        if (item == null || item.morphPackageId() == null) return null;
        List<String> slots = bodyPartCardSlots(MorphAppearanceContract
                .slots(item.packageData().imported().appearance()), bodyPartFilter);
        if (slots.isEmpty()) return null;
        int occurrence = 0;
        // Cards for one item are the same entry object repeated back to back, so counting
        // identical neighbours gives this card's position within its item. With ARMS and both arms
        // present, [E, E] yields left_arm at the first index and right_arm at the second.
        for (int previous = index - 1; previous >= 0 && entries.get(previous) == entry; previous--) occurrence++;
        // Clamped so extra repeats beyond the slot list reuse the last slot instead of going out
        // of range.
        return slots.get(Math.min(occurrence, slots.size() - 1));
    }
    /** A short label for the slot represented by a catalogue card. */
    static String bodySlotLabel(String morphSlot) {
        // Null and unknown slots fall back to the generic "Body" label.
        return switch (morphSlot == null ? "" : morphSlot) {
            case "head" -> "Head";
            case "torso" -> "Torso";
            case "left_arm" -> "L Arm";
            case "right_arm" -> "R Arm";
            case "left_leg" -> "L Leg";
            case "right_leg" -> "R Leg";
            default -> "Body";
        };
    }
    private void renderBodySlotBadge(class_332 graphics, PixelRect canvas, String morphSlot) {
        // Only paired slots get a side badge; head and torso cards show none.
        String label = switch (morphSlot) {
            case "left_arm", "left_leg" -> "L";
            case "right_arm", "right_leg" -> "R";
            default -> null;
        };
        if (label == null) return;
        PixelRect badge = new PixelRect(canvas.x() + 3, canvas.y() + 3, 12, 12);
        roundedFill(graphics, badge, theme.accent(), theme.genericSprite());
        graphics.method_25300(field_22793, label, badge.x() + badge.width() / 2,
                badge.y() + 2, theme.text());
    }
    /** Keep a left/right package adjacent while preserving package ordering. */
    private List<LocalCosmeticCatalogue.Entry> orderPairedBodyPackageMembers(
            List<LocalCosmeticCatalogue.Entry> entries) {
        if (section != WardrobeSection.BODY
                || (bodyPartFilter != BodyPartFilter.ARMS && bodyPartFilter != BodyPartFilter.LEGS)) {
            return List.copyOf(entries);
        }
        // A LinkedHashMap keeps groups in the order their first member appeared, so the earlier
        // sort or favorites order survives between packages.
        Map<String, List<LocalCosmeticCatalogue.Entry>> groups = new LinkedHashMap<>();
        for (LocalCosmeticCatalogue.Entry entry : entries) {
            SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(entry)
                    .orElse(null);
            String key = item != null && item.morphPackageId() != null
                    ? "package:" + item.morphPackageId()
                    : "item:" + entry.source().toAbsolutePath().normalize();
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry);
        }
        List<LocalCosmeticCatalogue.Entry> ordered = new ArrayList<>(entries.size());
        for (List<LocalCosmeticCatalogue.Entry> group : groups.values()) {
            // List.sort is stable: within a group left comes before right, and members with equal
            // order keep their incoming order.
            group.sort((left, right) -> Integer.compare(pairedBodySlotOrder(SybevexWardrobeRuntime.item(left)
                    .map(SybevexWardrobeRuntime.Item::morphSlot).orElse(null)),
                    pairedBodySlotOrder(SybevexWardrobeRuntime.item(right)
                    .map(SybevexWardrobeRuntime.Item::morphSlot).orElse(null))));
            ordered.addAll(group);
        }
        return List.copyOf(ordered);
    }
    /** The numeric slot order used by paired-body package expansion. */
    static int pairedBodySlotOrder(String morphSlot) {
        return switch (morphSlot == null ? "" : morphSlot) {
            case "left_arm", "left_leg" -> 0;
            case "right_arm", "right_leg" -> 1;
            default -> 2;
        };
    }

    private List<LocalEmoteWheelStore.Candidate> visibleEmoteEntries() {
        EmoteViewKey key = new EmoteViewKey(catalogueRevision, tab, bodyPartFilter, creationOrder, priceOrder, groupViewOpen);
        return emoteView.get(key, this::computeVisibleEmoteEntries);
    }

    private List<LocalEmoteWheelStore.Candidate> computeVisibleEmoteEntries() {
        // Emotes never appear inside a group view or under a specific body-part filter.
        if (groupViewOpen) return List.of();
        if (!section.showsEmotes() || bodyPartFilter != BodyPartFilter.ALL) {
            return List.of();
        }
        List<LocalEmoteWheelStore.Candidate> filtered = new ArrayList<>(emoteEntries);
        if (tab == WardrobeTab.MARKETPLACE && priceOrder != PriceOrder.ANY) {
            filtered.sort((left, right) -> priceOrder.compare(priceUnits(listingFor(left)), priceUnits(listingFor(right))));
        } else if (creationOrder == CreationOrder.OLDEST) {
            Collections.reverse(filtered);
        }
        return tab == WardrobeTab.INVENTORY && creationOrder == CreationOrder.NEWEST
                ? WardrobeFavoriteOrdering.favoritesFirst(filtered,
                        candidate -> SybevexWardrobeRuntime.emoteItem(candidate)
                                .map(SybevexWardrobeRuntime.EmoteItem::cosmeticId).orElse(null),
                        LocalWardrobeFavoritesRuntime.instance().favorites())
                : List.copyOf(filtered);
    }

    static int assignedEmoteSlot(LocalEmoteWheelStore.Snapshot snapshot, String projectId) {
        for (LocalEmoteWheelStore.Slot slot : snapshot.slots()) {
            // projectId is bound eagerly by the method reference, so it must not be null. Returns
            // the first matching slot index, or -1 when none match.
            if (slot.assignment().map(LocalEmoteWheelStore.Assignment::projectId)
                    .filter(projectId::equals).isPresent()) return slot.index();
        }
        return -1;
    }

    /** The selected slot if it is one of the first seven, else the first free one of them, else slot zero. */
    static int emoteAssignmentSlot(List<Boolean> assigned, int selectedSlot) {
        // The wheel layout is fixed at eight slots; any other size is rejected outright.
        if (assigned.size() != 8) {
            throw new IllegalArgumentException("Emote wheel needs exactly eight slots");
        }
        if (selectedSlot >= 0 && selectedSlot < 7) return selectedSlot;
        for (int index = 0; index < 7; index++) {
            if (!assigned.get(index)) return index;
        }
        return 0;
    }

    private void catalogueEntriesChanged() {
        // Math.incrementExact throws ArithmeticException rather than wrapping, so the revision
        // never silently returns to an earlier value.
        catalogueRevision = Math.incrementExact(catalogueRevision);
        Map<Path, LocalCosmeticCatalogue.Entry> bySource = new LinkedHashMap<>();
        // Inventory entries go in first and putIfAbsent keeps the first one, so when a path
        // appears on both tabs, the inventory entry wins.
        inventoryEntries.forEach(entry -> bySource.putIfAbsent(
                entry.source().toAbsolutePath().normalize(), entry));
        marketplaceEntries.forEach(entry -> bySource.putIfAbsent(
                entry.source().toAbsolutePath().normalize(), entry));
        catalogueBySource = Map.copyOf(bySource);
        // Every derived view is built from the entry lists, so all of them are dropped together
        // whenever those lists change.
        cosmeticView.clear();
        emoteView.clear();
        variantViews.clear();
        capePresentationViews.clear();
        capeCycles.restartAutomatic();
        minecraftCapeCycles.restartAutomatic();
        minecraftCapeViews.clear();
    }

    private boolean matchesCosmeticFilters(LocalCosmeticCatalogue.Entry entry) {
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(entry).orElse(null);
        // Without a runtime item, the body group comes from the metadata slots, the kind comes
        // from the folder name, and the accessory type is null.
        String bodyGroup = item == null ? inferredBodyGroup(entry) : item.bodyGroup();
        String assetKind = item == null ? (localCapeSource(entry.source()) ? "cape" : "accessory") : item.assetKind();
        String accessoryType = item == null ? null : item.accessoryType();
        if (!section.showsCosmetic(assetKind, accessoryType)) return false;
        // The accessories section filters by scope only. The body-part filter applies only in the
        // BODY section, and other sections pass once showsCosmetic accepts them.
        if (section == WardrobeSection.ACCESSORIES) return accessoryScope.matches(assetKind, bodyGroup);
        return section != WardrobeSection.BODY || bodyPartFilter.matches(bodyGroup,
                item == null ? null : item.morphPackageId(), item == null ? null : item.morphSlot());
    }

    private boolean showsInCurrentSection(LocalCosmeticCatalogue.Entry entry) {
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(entry).orElse(null);
        String assetKind = item == null ? (localCapeSource(entry.source()) ? "cape" : "accessory") : item.assetKind();
        return section.showsCosmetic(assetKind, item == null ? null : item.accessoryType());
    }

    private static String inferredBodyGroup(LocalCosmeticCatalogue.Entry entry) {
        java.util.List<String> slots = entry.metadata().bodySlots();
        // The first match wins. An entry listing both head and body slots is grouped as "head".
        if (slots.contains("sybevex:slot/head")) return "head";
        if (slots.contains("sybevex:slot/body") || slots.contains("sybevex:slot/back"))
            return "torso";
        if (slots.contains("sybevex:slot/arms")) return "arms";
        if (slots.contains("sybevex:slot/legs")) return "legs";
        if (slots.contains("sybevex:slot/multi")) return "multi";
        return null;
    }

    private static long priceUnits(MarketplaceListing listing) {
        // A missing listing sorts after every priced one.
        return listing == null ? Long.MAX_VALUE : listing.price().units();
    }

    /**
     * A selected filler counts as a detail selection just like a catalogue entry or an emote.
     */
    private boolean hasDetailSelection() {
        return selectedFiller() != null || selectedEntry != null || selectedEmote != null || selectedWheelEmote != null;
    }

    private void selectEmoteWheelSlot(int index) {
        WardrobeSounds.select(field_22787);
        // A filler emote in the slot takes precedence over the wheel's own assignment.
        Integer fillerIndex = fillerCosmetics ? fillerLoadout.emoteAt(index) : null;
        LocalEmoteWheelStore.Assignment assignment = LocalEmoteWheelRuntime.instance().snapshot()
                .flatMap(snapshot -> snapshot.slot(index).assignment())
                .orElse(null);
        // This resets selectedEmoteWheelSlot to -1, so the branches below must set the slot again
        // after this call.
        clearObjectSelection();
        if (fillerIndex != null) {
            emoteAssignmentTargetSlot = -1;
            selectedCard = fillerIndex;
            selectedEmoteWheelSlot = index;
            status = "Selected " + fillerAt(fillerIndex).name();
        } else if (assignment == null) {
            emoteAssignmentTargetSlot = index;
            // Slots are shown one-based, so index 0 reads as "slot 1".
            status = "Empty emote slot " + (index + 1) + " ready for assignment";
        } else {
            emoteAssignmentTargetSlot = -1;
            selectedEmoteWheelSlot = index;
            selectedWheelEmote = assignment;
            selectedEmotePreviewStartedNanos = System.nanoTime();
            // Forget any earlier failure for this emote so that selecting it again retries the
            // hover preview.
            failedHoveredEmotePreviews.remove(equippedEmoteHover(index, assignment.emote()).previewKey());
            hoveredEmoteSample = null;
            WardrobeActorEmotePreviewRuntime.preview(assignment.emote());
            status = "Selected " + assignment.emote().displayName();
        }
        statusError = false;
    }
    private void selectEquippedCosmetic(Path source) {
        LocalCosmeticCatalogue.Entry entry = LocalEquippedCosmeticRuntime.equippedEntries().stream()
                .filter(candidate -> sameSource(candidate.source(), source))
                .findFirst()
                .orElse(null);
        // The selection is cleared even when the source is no longer equipped. The sound only
        // plays when an entry is found.
        clearObjectSelection();
        emoteAssignmentTargetSlot = -1;
        if (entry == null) return;

        WardrobeSounds.select(field_22787);
        selectedEntry = entry;
        selectedEquippedSource = entry.source().toAbsolutePath().normalize();
        String variant = LocalEquippedCosmeticRuntime.equippedTextureVariant(entry.source()).orElse("default");
        // Equipped cosmetics are not grid cards, so their variant is stored under card index -1.
        selectedVariants.put(cardKey(-1, entry), variant);
        // The selection colour is used only while the hovered equipped row is this entry.
        // Otherwise 0 is passed.
        WardrobeActorCosmeticPreviewRuntime.preview(entry, variant, sameSource(equippedHover.source(), entry.source())
                ? layout.equippedPanel().selectionColor() : 0);
        applySelectedPreviewCamera(entry);
        status = "Selected equipped " + entry.metadata().displayName();
        statusError = false;
    }
    private void selectTryOnCosmetic(Path source) {
        CosmeticTryOn tryOn = cosmeticTryOn(source);
        clearObjectSelection();
        emoteAssignmentTargetSlot = -1;
        if (tryOn == null) return;

        WardrobeSounds.select(field_22787);

        selectedTryOnKey = tryOn.key();
        selectedEntry = tryOn.entry();
        // This is -1 when the entry is not in the current filtered view.
        selectedCard = visibleCosmeticEntries().indexOf(tryOn.entry());
        selectedVariants.put(cardKey(selectedCard, selectedEntry), tryOn.textureVariantId());
        previewSelectedItem();
        status = "Selected tried-on " + selectedEntry.metadata().displayName();
        statusError = false;
    }

    private void removeTryOnCosmetic(Path source) {
        CosmeticTryOn tryOn = cosmeticTryOn(source);
        if (tryOn == null) return;
        // Capture this before removal, because removeQueuedTryOn changes the try-on state.
        boolean selected = tryOn.key().equals(selectedTryOnKey);
        removeQueuedTryOn(tryOn.key());
        WardrobeSounds.destroy(field_22787);
        if (selected) clearObjectSelection();
        status = "Took off " + tryOn.entry().metadata().displayName() + " \u00b7 removed from cart";
        statusError = false;
    }

    private void assignSelectedFillerEmote(FillerCosmetic filler) {
        // Assigning an emote that is already on the wheel only reports its slot. It is not an
        // error.
        int existingSlot = fillerLoadout.assignedEmoteSlot(selectedCard);
        if (existingSlot >= 0) {
            status = filler.name() + " is already in slot " + (existingSlot + 1);
            statusError = false;
            return;
        }
        LocalEmoteWheelStore.Snapshot snapshot = LocalEmoteWheelRuntime.instance().snapshot().orElse(null);
        // A slot is taken when either the emote wheel or the filler loadout holds it.
        List<Boolean> assigned = new ArrayList<>(8);
        for (int slot = 0; slot < 8; slot++)
            assigned.add(snapshot != null && snapshot.slot(slot).assigned()
                    || slot < 7 && fillerLoadout.emoteAt(slot) != null);
        int slot = emoteAssignmentSlot(assigned, emoteAssignmentTargetSlot);
        String variantId = selectedVariantId(cardKey(selectedCard, null));
        // An owned variant is never queued for purchase. For an unowned one, a null key means
        // queueing failed, and the method returns before the loadout is touched.
        String queuedKey = ownsFillerVariant(selectedCard, variantId) ? null
                : queueSelectedPurchase(filler, variantId);
        if (!ownsFillerVariant(selectedCard, variantId) && queuedKey == null) return;
        // Read the current occupant before assigning, so that its basket entry can be removed once
        // the new assignment succeeds.
        Integer replaced = fillerLoadout.emoteAt(slot);
        if (!fillerLoadout.assignEmote(slot, selectedCard)) return;
        if (replaced != null) removeFillerFromBasket(replaced);
        emoteAssignmentTargetSlot = -1;
        selectedEmoteWheelSlot = slot;
        status = "Added " + filler.name() + " to emote wheel slot " + (slot + 1);
        statusError = false;
    }

    private void removeFillerFromBasket(int fillerIndex) {
        // The basket key has the form "filler:" + variant key, which is the same form
        // unequipFiller removes.
        purchaseBasket.remove("filler:" + fillerVariantKey(fillerIndex, selectedVariantId(cardKey(fillerIndex, null))));
    }

    private void selectEquippedFiller(int index) {
        clearObjectSelection();
        emoteAssignmentTargetSlot = -1;
        if (!fillerCosmetics || fillerAt(index).emote()
                || !fillerLoadout.accessories().containsKey(index)) return;
        selectedCard = index;
        status = "Selected equipped " + fillerAt(index).name();
        statusError = false;
    }

    private void unequipFiller(int index) {
        String variantKey = fillerLoadout.accessories().get(index);
        // Nothing is removed from the basket unless the accessory was equipped and its removal
        // succeeded.
        if (variantKey == null || !fillerLoadout.removeAccessory(index)) return;
        WardrobeSounds.destroy(field_22787);
        purchaseBasket.remove("filler:" + variantKey);
        if (selectedCard == index) clearObjectSelection();
        status = "Removed " + fillerAt(index).name() + " try-on";
        statusError = false;
    }

    private void clearObjectSelection() {
        selectedCard = -1;
        selectedEntry = null;
        selectedEmote = null;
        selectedWheelEmote = null;
        selectedEquippedSource = null;
        selectedTryOnKey = null;
        selectedEmoteWheelSlot = -1;
        selectedEmotePreviewStartedNanos = 0L;
        WardrobeActorEmotePreviewRuntime.clear();
        WardrobeActorCosmeticPreviewRuntime.clear();
    }

    private static boolean sameSource(Path first, Path second) {
        return first != null && second != null
                && first.toAbsolutePath().normalize().equals(second.toAbsolutePath().normalize());
    }

    /**
     * A hovered swatch replaces the card's entry only when it is the same file or belongs to the
     * same non-null variant group.
     */
    private LocalCosmeticCatalogue.Entry cardPreviewEntry(LocalCosmeticCatalogue.Entry entry) {
        WardrobeVariantSelection.Hovered hovered = variantSelection.hovered().orElse(null);
        if (hovered == null) return entry;
        LocalCosmeticCatalogue.Entry candidate = entryForSource(hovered.source());
        return candidate != null && actorPreviewAllowed(candidate.source(), entry.source(),
                variantGroupId(candidate), variantGroupId(entry)) ? candidate : entry;
    }

    private CardPreviewSelection cardPreviewSelection(int cardIndex, LocalCosmeticCatalogue.Entry entry,
                                                      long nowNanos, boolean cardInteraction) {
        LocalCosmeticCatalogue.Entry previewEntry = cardPreviewEntry(entry);
        WardrobeVariantSelection.Hovered hovered = variantSelection.hovered().orElse(null);
        LocalCosmeticCatalogue.Entry hoveredEntry = hovered == null
                ? null : entryForSource(hovered.source());
        boolean hoveredApplies = hoveredEntry != null && actorPreviewAllowed(hoveredEntry.source(),
                entry.source(), variantGroupId(hoveredEntry), variantGroupId(entry));
        boolean interacting = cardInteraction || hoveredApplies || selectedCard == cardIndex
                || expandedVariantCard.equals(cardKey(cardIndex, entry));
        List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>> sequence =
                capePresentationsFor(entry);
        // Non-cape entries have no presentation sequence. They preview directly, with no cycling.
        if (sequence.isEmpty())
            return CardPreviewSelection.interactive(previewEntry, previewVariantId(
                    cardKey(cardIndex, previewEntry), previewEntry.source()), false);
        // The tab is part of the key, so the same cape cycles independently on the marketplace and
        // inventory tabs.
        CapeCycleKey key = new CapeCycleKey(tab, entry.source());
        WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry> active = sequence.get(
                capeCycles.index(key, sequence.size(), nowNanos, false));
        return CardPreviewSelection.presentation(active, interacting);
    }

    static int capeVariantCycleIndex(int variantCount, long nowNanos) {
        return WardrobeCapePresentation.cycleIndex(variantCount, nowNanos);
    }

    private static boolean isCapeEntry(LocalCosmeticCatalogue.Entry entry) {
        if (entry == null) return false;
        boolean authoritative = SybevexWardrobeRuntime.item(entry)
                .map(item -> "cape".equals(item.assetKind())).orElse(false);
        if (authoritative) return true;
        // Without a runtime item, fall back to the folder the source sits in.
        return localCapeSource(entry.source());
    }

    /**
     * True when the immediate parent folder is named "capes" in any case, e.g.
     * "packs/Capes/red.json". A path with no parent is false.
     */
    static boolean localCapeSource(Path source) {
        if (source == null) return false;
        Path parent = source.getParent();
        return parent != null && parent.getFileName() != null
                && "capes".equalsIgnoreCase(parent.getFileName().toString());
    }

    private static String variantGroupId(LocalCosmeticCatalogue.Entry entry) {
        return entry == null ? null : SybevexWardrobeRuntime.item(entry)
                .map(SybevexWardrobeRuntime.Item::variantGroupId).orElse(null);
    }

    /**
     * swatchSource must not be null. Two entries with no variant group only match when their paths
     * are equal.
     */
    static boolean actorPreviewAllowed(Path swatchSource,
                                               Path selectedSource,
                                               String swatchVariantGroupId,
                                               String selectedVariantGroupId) {
        if (selectedSource == null)
            return false;
        if (swatchSource.toAbsolutePath().normalize().equals(selectedSource.toAbsolutePath().normalize()))
            return true;
        return swatchVariantGroupId != null && swatchVariantGroupId.equals(selectedVariantGroupId);
    }

    private void previewSelectedItem() {
        if (selectedEntry == null) return;
        LocalCosmeticCatalogue.Entry requested = selectedEntry;
        applySelectedPreviewCamera(requested);
        status = "Loading " + requested.metadata().displayName()
                + (inGameOverlay ? " on your doll..." : " in the wardrobe...");
        statusError = false;

        String textureVariantId = selectedVariantId(cardKey(selectedCard, requested));
        WardrobeActorCosmeticPreviewRuntime.preview(requested, textureVariantId)
                .whenCompleteAsync((imported, failure) -> {
                    // Identity checks drop stale completions. They are ignored if the screen was
                    // closed or replaced, or if another entry was selected while loading.
                    if (field_22787.field_1755 != this || selectedEntry != requested) {
                        return;
                    }
                    if (failure == null) {
                        status = "Trying on " + requested.metadata().displayName()
                                + (inGameOverlay ? " on your doll" : " in the wardrobe");
                        statusError = false;
                    } else {
                        setCosmeticError("Could not try on cosmetic", cardReviewId(requested),
                                asException(rootCause(failure)));
                    }
                }, field_44944);

    }

    private void applySelectedPreviewCamera(LocalCosmeticCatalogue.Entry entry) {
        CosmeticPreviewCamera camera = previewCamera(entry);
        // Only the overlay doll uses the projected yaw. The world actor receives the camera's raw
        // yaw.
        double projectedYaw = CosmeticPreviewCameraProjection.entityYawDegrees(camera.yawDegrees());
        if (inGameOverlay) {
            dollYawDegrees = (float) projectedYaw;
        } else {
            WardrobeTemporaryWorld.orientPreviewActor(field_22787, camera.yawDegrees());
        }
    }

    /**
     * This changes only the current tab's list and only the first entry with a matching path. When
     * nothing matches, it returns false, and the lists and caches stay untouched.
     */
    private boolean replaceVariantCardEntry(LocalCosmeticCatalogue.Entry current,
                                            LocalCosmeticCatalogue.Entry replacement) {
        List<LocalCosmeticCatalogue.Entry> source = tab == WardrobeTab.MARKETPLACE
                ? marketplaceEntries : inventoryEntries;
        List<LocalCosmeticCatalogue.Entry> changed = new ArrayList<>(source.size());
        boolean replaced = false;
        for (LocalCosmeticCatalogue.Entry entry : source) {
            if (!replaced && sameSource(entry.source(), current.source())) {
                changed.add(replacement);
                replaced = true;
            } else {
                changed.add(entry);
            }
        }
        if (!replaced)
            return false;
        if (tab == WardrobeTab.MARKETPLACE)
            marketplaceEntries = List.copyOf(changed);
        else
            inventoryEntries = List.copyOf(changed);
        catalogueEntriesChanged();
        return true;
    }

    /**
     * True only when the newly selected variant is not equipped while some owned variant of the
     * previous entry is.
     */
    private static boolean equippedVariantSibling(LocalCosmeticCatalogue.Entry previous,
                                                  LocalCosmeticCatalogue.Entry selected) {
        String selectedId = SybevexWardrobeRuntime.cosmeticId(selected).orElse(null);
        if (selectedId == null
                || SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().contains(selectedId))
            return false;
        return SybevexWardrobeRuntime.ownedVariants(previous).stream()
                .map(SybevexWardrobeRuntime.Item::cosmeticId)
                .anyMatch(SybevexWardrobeRuntime.snapshot().equippedCosmeticIds()::contains);
    }

    /**
     * Unlike previewSelectedItem, this does not move the camera or change the status text.
     */
    private void restoreSelectedPreview() {
        if (selectedEntry == null) {
            WardrobeActorCosmeticPreviewRuntime.clear();
            return;
        }
        WardrobeActorCosmeticPreviewRuntime.preview(selectedEntry,
                selectedVariantId(cardKey(selectedCard, selectedEntry)),
                sameSource(equippedHover.source(), selectedEntry.source())
                        ? layout.equippedPanel().selectionColor() : 0);
    }

    /**
     * Checks run in priority order: an equipped wheel emote is cleared first, then filler emotes,
     * then catalogue emotes, then filler accessories, and catalogue entries come last. Reordering
     * them changes which action a click performs.
     */
    private void useSelectedItem() {
        FillerCosmetic filler = selectedFiller();
        if (equippedEmoteSelection(selectedEmoteWheelSlot, selectedWheelEmote != null,
                filler != null && filler.emote())) {
            clearEmoteSlot(selectedEmoteWheelSlot);
            return;
        }
        // An unowned filler emote toggles between queued purchase and try-on, instead of being
        // equipped.
        if (filler != null && filler.emote() && !ownsFillerVariant(selectedCard)) {
            if (selectedPurchaseQueued()) {
                takeOffSelectedTryOn();
            } else {
                assignSelectedFillerEmote(filler);
            }
            return;
        }

        if (selectedEmote != null) {
            SybevexWardrobeRuntime.EmoteItem item = SybevexWardrobeRuntime.emoteItem(selectedEmote).orElse(null);
            if (item != null && !item.owned()) {
                toggleSelectedEmoteTryOn(item);
                return;
            }
            String name = selectedEmote.emote().displayName();
            clearObjectSelection();
            status = "Took off " + name;
            statusError = false;
            return;
        }
        // Reaching the end of this method means a wheel emote or a filler emote is selected.
        if (selectedWheelEmote == null && (filler == null || !filler.emote())) {
            if (filler != null) {
                String key = fillerVariantKey(selectedCard);
                if (!ownsFillerVariant(selectedCard)) {
                    if (selectedPurchaseQueued()) {
                        takeOffSelectedTryOn();
                    } else {
                        queueSelectedPurchase(filler, selectedVariantId(cardKey(selectedCard, null)));
                    }
                    return;
                }
                // A true result from removeAccessory means the variant was equipped. Its basket
                // entry is dropped too, so it is not bought after being taken off. A false result
                // from equipAccessory is reported as the list being full, with no state change.
                if (fillerLoadout.removeAccessory(selectedCard)) {
                    purchaseBasket.remove("filler:" + key);
                    WardrobeSounds.destroy(field_22787);
                    status = "Unequipped " + filler.name() + " variant";
                } else if (fillerLoadout.equipAccessory(selectedCard, key)) {
                    WardrobeSounds.equip(field_22787);
                    status = "Equipped " + filler.name() + " variant";
                } else {
                    status = "Equipped Cosmetics is full";
                    statusError = true;
                    return;
                }
                statusError = false;
                return;
            }
            if (selectedEntry == null) {
                return;
            }
            String variantId = selectedVariantId(cardKey(selectedCard, selectedEntry));
            // Owned entries with an unowned variant and unowned entries take the same path:
            // preview, then queue, or take off if already queued. Equipped-source selections and
            // the inventory tab skip both branches.
            if (selectedEquippedSource == null && tab == WardrobeTab.MARKETPLACE && owns(selectedEntry)
                    && !ownsVariant(selectedEntry, variantId)) {
                if (selectedPurchaseQueued()) {
                    takeOffSelectedTryOn();
                } else {
                    previewSelectedItem();
                    queueSelectedPurchase(null, variantId);
                }
                return;
            }
            if (selectedEquippedSource == null && tab == WardrobeTab.MARKETPLACE && !owns(selectedEntry)) {
                if (selectedPurchaseQueued()) {
                    takeOffSelectedTryOn();
                } else {
                    previewSelectedItem();
                    queueSelectedPurchase(null, variantId);
                }
                return;
            }

            LocalCosmeticCatalogue.Entry requested = selectedEntry;
            SybevexWardrobeRuntime.Item requestedItem = SybevexWardrobeRuntime.item(requested).orElse(null);
            boolean packageAction = isBodyPackageView(requested);
            // In the body package view, equipped state comes from the whole morph package, not
            // from the single entry or its variant.
            boolean unequip = packageAction ? isBodyPackageEquipped(requested)
                    : isEquipped(requested, variantId);
            String coreCosmeticId = SybevexWardrobeRuntime.cosmeticId(requested).orElse(null);
            if (coreCosmeticId != null) {
                if (coreOperationBusy) {
                    status = "Wait for the current Core operation.";
                    statusError = false;
                    return;
                }
                // The flag is set before the call starts, so a second click cannot begin a
                // parallel Core operation. Every completion path clears it.
                coreOperationBusy = true;
                status = unequip ? "Unequipping..." : "Equipping...";
                String packageId = requestedItem == null ? null : requestedItem.morphPackageId();
                // Package and single-cosmetic operations must stay paired by the same unequip flag
                // that chose the status text.
                CompletableFuture<SybevexWardrobeRuntime.Snapshot> operation = packageAction
                        ? unequip ? SybevexWardrobeRuntime.unequipMorphPackage(packageId)
                        : SybevexWardrobeRuntime.equipMorphPackage(packageId)
                        : unequip ? SybevexWardrobeRuntime.unequip(coreCosmeticId)
                        : SybevexWardrobeRuntime.equip(coreCosmeticId);
                operation.whenCompleteAsync((snapshot, failure) -> {
                    // Cleared before the screen check, so the flag does not stay set when the
                    // result arrives after this screen is replaced.
                    coreOperationBusy = false;
                    // The result is dropped if field_22787.field_1755 no longer refers to this
                    // screen. Its fields would then no longer be shown.
                    if (field_22787.field_1755 != this) {
                        return;
                    }
                    if (failure == null) {
                        if (unequip) {
                            WardrobeSounds.destroy(field_22787);
                        } else {
                            WardrobeSounds.equip(field_22787);
                        }
                        // Selection is cleared only when the unequipped item is the one selected
                        // from the equipped list. Otherwise just the actor preview is reset.
                        if (unequip && sameSource(selectedEquippedSource, requested.source())) {
                            clearObjectSelection();
                        } else {
                            WardrobeActorCosmeticPreviewRuntime.clear();
                        }
                        status = (unequip ? "Unequipped " : "Equipped ")
                                + requested.metadata().displayName();
                        statusError = false;
                    } else {
                        setCosmeticError(unequip ? "Could not unequip cosmetic" : "Could not equip cosmetic",
                                coreCosmeticId, asException(rootCause(failure)));
                    }
                }, field_44944);
                return;
            }
            // The local locker path has no flag on this screen. Overlap is prevented only by
            // LocalEquippedCosmeticRuntime.isBusy().
            if (LocalEquippedCosmeticRuntime.isBusy()) {
                status = "Wait for the current locker operation.";
                statusError = false;
                return;
            }
            // An already equipped source only switches its texture variant instead of being
            // equipped a second time.
            boolean switchVariant = !unequip && LocalEquippedCosmeticRuntime.isEquipped(requested.source());
            status = unequip ? "Unequipping..." : "Equipping...";
            CompletableFuture<?> operation = unequip ? LocalEquippedCosmeticRuntime.unequip(requested.source())
                    : switchVariant
                            ? LocalEquippedCosmeticRuntime.selectTextureVariant(requested.source(), variantId)
                            : LocalEquippedCosmeticRuntime.equip(requested, variantId);
            operation.whenCompleteAsync((ignored, failure) -> {
                if (field_22787.field_1755 != this) {
                    return;
                }
                if (failure == null) {
                    if (unequip) {
                        WardrobeSounds.destroy(field_22787);
                    } else {
                        WardrobeSounds.equip(field_22787);
                    }
                    if (unequip && sameSource(selectedEquippedSource, requested.source())) {
                        clearObjectSelection();
                    } else {
                        WardrobeActorCosmeticPreviewRuntime.clear();
                    }
                    status = unequip ? "Unequipped " + requested.metadata().displayName()
                            : "Equipped " + requested.metadata().displayName();
                    statusError = false;
                } else {
                    setCosmeticError(unequip ? "Could not unequip cosmetic" : "Could not equip cosmetic",
                            cardReviewId(requested), asException(rootCause(failure)));
                }
            }, field_44944);
            return;
        }
        // If selectedWheelEmote is null, the check above guarantees a filler emote, so filler is
        // non-null here.
        String name = selectedWheelEmote != null ? selectedWheelEmote.emote().displayName() : filler.name();
        clearObjectSelection();
        status = "Took off " + name;
        statusError = false;
    }

    private void configureSelectedSide(CosmeticSettings.Side side) {
        if (selectedEntry == null || coreOperationBusy) {
            return;
        }
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
        // Sides can be chosen only for an equipped cosmetic whose settings enable sides.
        if (item == null || !item.packageData().imported().settings().sideEnabled()
                || !SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().contains(item.cosmeticId())) {
            status = "Equip this cosmetic before selecting its side.";
            statusError = true;
            return;
        }
        coreOperationBusy = true;
        status = "Selecting " + side.name().toLowerCase(Locale.ROOT) + " side...";
        SybevexWardrobeRuntime.configureSide(item.cosmeticId(), side).whenCompleteAsync((snapshot, failure) -> {
            coreOperationBusy = false;
            if (field_22787.field_1755 != this) {
                return;
            }
            if (failure == null) {
                status = "Sword side: " + side.name().toLowerCase(Locale.ROOT);
                statusError = false;
            } else {
                setCosmeticError("Could not select cosmetic side", item.cosmeticId(), asException(rootCause(failure)));
            }
        }, field_44944);
    }

    private void openSelectedBackVisibility() {
        if (selectedEntry == null || coreOperationBusy) {
            return;
        }
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
        SybevexWardrobeRuntime.Snapshot current = SybevexWardrobeRuntime.snapshot();
        if (item == null || !item.owned() || !"back".equals(item.equipmentType())
                || !current.equippedCosmeticIds().contains(item.cosmeticId())) {
            status = "Equip this owned Back before changing collision visibility.";
            statusError = true;
            return;
        }
        CosmeticSettings.HideWith creatorDefault = item.packageData().imported().settings().hideWith();
        // The effective value is the player's override when one exists, else the creator default.
        // The last argument tells the popup whether an override is present.
        CosmeticSettings.HideWith effective = current.equippedHideWith().getOrDefault(item.cosmeticId(),
                creatorDefault);
        settingsPopup = new BackAccessoryVisibilityPopup(item.cosmeticId(), creatorDefault, effective,
                current.hideWithOverrides().contains(item.cosmeticId()));
        closeTransientMenus();
    }

    private void openSelectedAccessoryFit() {
        if (selectedEntry == null || coreOperationBusy) {
            return;
        }
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
        if (item == null || !item.owned() || !item.placementAdjustable()
                || !SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().contains(item.cosmeticId())) {
            status = "Fit controls require an equipped, owned non-Morph Accessory.";
            statusError = true;
            return;
        }
        // Hover is cleared first, so a variant hover state does not stay visible under the popup.
        variantSelection.clearHover();
        PixelRect equipped = pixels("equipped_cosmetics");
        settingsPopup = new AccessoryFitPopup(item,
                new WardrobeSettingsPopup.Rect(equipped.x(), equipped.y(), equipped.width(), equipped.height()),
                pixels("catalogue").x());
        closeTransientMenus();
    }

    private void closeTransientMenus() {
        coinMenuOpen = false;
        pageSizeMenu = false;
        rotatingActor = false;
        draggingCatalogueScrollbar = false;
    }

    private void finishDismissedSettingsPopup() {
        if (settingsPopup == null || !settingsPopup.dismissed()) {
            return;
        }
        String completion = settingsPopup.completionStatus();
        boolean error = settingsPopup.completionError();
        // The popup is released before failAccessoryEdit runs. A blank completion leaves the
        // current status untouched.
        settingsPopup = null;
        if (error) {
            failAccessoryEdit();
        }
        if (!completion.isBlank()) {
            status = completion;
            statusError = error;
        }
    }

    private void toggleSelectedEmoteMirror() {
        // A wheel emote takes precedence over a catalogue emote candidate.
        ImportedEmote detail = selectedWheelEmote != null ? selectedWheelEmote.emote()
                : selectedEmote == null ? null : selectedEmote.emote();
        SybevexWardrobeRuntime.EmoteItem item = selectedCoreEmote(detail);
        SybevexWardrobeRuntime.Snapshot current = SybevexWardrobeRuntime.snapshot();
        if (coreOperationBusy || item == null || !item.owned()
                || !item.packageData().emote().emoteMirrorAllowed()
                || !current.equippedCosmeticIds().contains(item.cosmeticId())) {
            status = "Equip an author-enabled Emote before mirroring it.";
            statusError = true;
            return;
        }
        // An emote with no stored mirror setting counts as unmirrored, so the first toggle enables
        // it.
        boolean next = !current.equippedEmoteMirrors().getOrDefault(item.cosmeticId(), false);
        coreOperationBusy = true;
        status = next ? "Enabling mirrored performance..." : "Resetting performance mirror...";
        SybevexWardrobeRuntime.configureEmoteMirror(item.cosmeticId(), next).whenCompleteAsync((snapshot, failure) -> {
            coreOperationBusy = false;
            if (field_22787.field_1755 != this) {
                return;
            }
            if (failure == null) {
                WardrobeActorEmotePreviewRuntime.preview(item.packageData().emote());
                status = next ? "Mirrored performance enabled." : "Performance mirror reset.";
                statusError = false;
            } else {
                setCosmeticError("Could not change Emote mirror", item.cosmeticId(),
                        asException(rootCause(failure)));
            }
        }, field_44944);
    }

    private void toggleSelectedFavorite() {
        String cosmeticId = selectedFavoriteCosmeticId();
        if (cosmeticId == null) {
            status = "Only owned Sybevex cosmetics and emotes can be favorited.";
            statusError = true;
            return;
        }
        boolean favorite = LocalWardrobeFavoritesRuntime.instance().toggle(cosmeticId);
        // The catalogue is refreshed before the card is found again, because favoriting can change
        // the order of the visible entries.
        catalogueEntriesChanged();
        restoreFavoriteSelection(cosmeticId);
        status = favorite ? "Added to favorites" : "Removed from favorites";
        statusError = false;
    }

    private String selectedFavoriteCosmeticId() {
        ImportedEmote detail = selectedWheelEmote != null ? selectedWheelEmote.emote()
                : selectedEmote == null ? null : selectedEmote.emote();
        SybevexWardrobeRuntime.EmoteItem emote = selectedCoreEmote(detail);
        if (emote != null && emote.owned()) {
            return emote.cosmeticId();
        }
        SybevexWardrobeRuntime.Item item = selectedEntry == null ? null
                : SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
        return item != null && item.owned() ? item.cosmeticId() : null;
    }

    /**
     * Card indices put cosmetics first and emotes after them. With 3 visible cosmetics, the emote
     * at index 1 becomes card 4. If nothing matches, selectedCard keeps its old value.
     */
    private void restoreFavoriteSelection(String cosmeticId) {
        List<LocalCosmeticCatalogue.Entry> cosmetics = visibleCosmeticEntries();
        for (int index = 0; index < cosmetics.size(); index++) {
            if (SybevexWardrobeRuntime.cosmeticId(cosmetics.get(index))
                    .filter(cosmeticId::equals).isPresent()) {
                selectedCard = index;
                return;
            }
        }
        List<LocalEmoteWheelStore.Candidate> emotes = visibleEmoteEntries();
        for (int index = 0; index < emotes.size(); index++) {
            if (SybevexWardrobeRuntime.emoteItem(emotes.get(index))
                    .map(SybevexWardrobeRuntime.EmoteItem::cosmeticId)
                    .filter(cosmeticId::equals).isPresent()) {
                selectedCard = cosmetics.size() + index;
                return;
            }
        }
    }

    private boolean owns(LocalCosmeticCatalogue.Entry candidate) {
        if (ServerVerifiedCosmeticRuntime.owns(candidate)) {
            return true;
        }
        // Outside dev mode, only server-verified ownership counts.
        if (!SybevexDevMode.enabled()) {
            return false;
        }
        String projectId = candidate.metadata().projectId();
        Path source = candidate.source().toAbsolutePath().normalize();
        // && binds tighter than ||, so a blank projectId skips only the id match. A matching
        // normalized source path still counts as owned.
        return inventoryEntries.stream().anyMatch(owned ->
                !projectId.isBlank() && projectId.equals(owned.metadata().projectId())
                        || source.equals(owned.source().toAbsolutePath().normalize()));
    }

    private PixelRect renderCardAngleSlider(class_332 graphics, int x, int y, int width,
            String label, double value, double minimum, double maximum) {
        graphics.method_51433(field_22793, label, x, y + 5, theme.text(), false);
        // The value chip starts at least 78 px in, or 6 px past a longer label. The track starts
        // at least 104 px in, with a minimum width of 24 px.
        int valueX = x + Math.max(78, field_22793.method_1727(label) + 6);
        renderNumberChip(graphics, valueX, y, "", "card." + (label.contains("yaw") ? "defaultYaw"
                : "defaultPitch"), value, "%.0f", "deg");
        String text = label + " " + (int) Math.round(value) + "deg";
        int trackX = x + Math.max(104, field_22793.method_1727(text) + 8);
        PixelRect slider = new PixelRect(trackX, y, Math.max(24, x + width - trackX), 18);
        PixelRect track = new PixelRect(slider.x(), slider.y() + 7, slider.width(), 4);
        backgroundFill(graphics, track, theme.card(), theme.cardSprite());
        // Maps value onto the track. With value 0, range -180..180 and a width of 101, normalized
        // is 0.5 and the handle centre is slider.x() + 50.
        double normalized = (value - minimum) / (maximum - minimum);
        int handleX = slider.x() + (int) Math.round(normalized * (slider.width() - 1));
        roundedFill(graphics, new PixelRect(handleX - 4, y + 3, 8, 12), theme.accent(), theme.accentSprite());
        return slider;
    }

    private boolean ownsVariant(LocalCosmeticCatalogue.Entry entry, String variantId) {
        if (entry == null || !owns(entry)) {
            return false;
        }
        // Server-verified entries rely only on the server's variant ownership. The local rules
        // below do not apply to them.
        if (ServerVerifiedCosmeticRuntime.owns(entry)) {
            return ServerVerifiedCosmeticRuntime.ownsVariant(entry, variantId);
        }
        // Locally owned entries always own "default", any purchased variant, and whichever variant
        // is currently equipped.
        if ("default".equals(variantId)) {
            return true;
        }
        if (purchasedMarketplaceVariants.contains(marketplaceVariantKey(entry, variantId))) {
            return true;
        }
        return LocalEquippedCosmeticRuntime.equippedTextureVariant(entry.source())
                .filter(variantId::equals).isPresent();
    }

    private boolean isEquipped(LocalCosmeticCatalogue.Entry entry, String variantId) {
        if (entry == null) {
            return false;
        }
        // Core cosmetics are matched by id alone, so variantId is ignored for them.
        String cosmeticId = SybevexWardrobeRuntime.cosmeticId(entry).orElse(null);
        if (cosmeticId != null) {
            return SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().contains(cosmeticId);
        }
        return LocalEquippedCosmeticRuntime.isEquipped(entry.source())
                && LocalEquippedCosmeticRuntime.equippedTextureVariant(entry.source())
                        .filter(variantId::equals).isPresent();
    }

    /**
     * The package view applies only to owned items that have a morph package, in BODY with the ALL
     * filter. The thumbnail lookup below does not require ownership.
     */
    private boolean isBodyPackageView(LocalCosmeticCatalogue.Entry entry) {
        return section == WardrobeSection.BODY && bodyPartFilter == BodyPartFilter.ALL && entry != null
                && SybevexWardrobeRuntime.item(entry).filter(SybevexWardrobeRuntime.Item::owned)
                        .map(SybevexWardrobeRuntime.Item::morphPackageId).isPresent();
    }

    private SybevexWardrobeRuntime.Item morphPackageThumbnailItem(LocalCosmeticCatalogue.Entry entry) {
        if (section != WardrobeSection.BODY || bodyPartFilter != BodyPartFilter.ALL || entry == null) {
            return null;
        }
        return SybevexWardrobeRuntime.item(entry)
                .filter(item -> item.morphPackageId() != null)
                .filter(item -> item.morphPackageThumbnailPath() != null)
                .orElse(null);
    }

    private boolean isBodyPackageEquipped(LocalCosmeticCatalogue.Entry entry) {
        String packageId = SybevexWardrobeRuntime.item(entry).map(SybevexWardrobeRuntime.Item::morphPackageId)
                .orElse(null);
        return packageId != null && SybevexWardrobeRuntime.morphPackageEquipped(
                SybevexWardrobeRuntime.snapshot(), packageId);
    }

    private static String marketplaceVariantKey(LocalCosmeticCatalogue.Entry entry, String variantId) {
        return marketplaceVariantKey(entry.source(), variantId);
    }

    /**
     * The key is the SHA-256 hex (64 characters) of "<absolute normalized path>#<stripped
     * variantId>". Variant ids "gold" and " gold " therefore give the same key. A null argument
     * throws NullPointerException.
     */
    static String marketplaceVariantKey(Path source, String variantId) {
        String identity = Objects.requireNonNull(source, "source").toAbsolutePath().normalize() + "#"
                + Objects.requireNonNull(variantId, "variantId").strip();
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private record InventoryRefresh(
            SybevexWardrobeRuntime.Snapshot snapshot,
            List<LocalCosmeticCatalogue.Entry> marketplace,
            List<LocalCosmeticCatalogue.Entry> owned
    ) {
        private InventoryRefresh {
            marketplace = List.copyOf(marketplace);
            owned = List.copyOf(owned);
        }
    }

    private FillerCosmetic selectedFiller() {
        return fillerCosmetics && selectedCard >= 0 && selectedCard < devState.cosmeticCount()
                ? fillerAt(selectedCard) : null;
    }

    private boolean ownsFillerVariant(int index) {
        return ownsFillerVariant(index, selectedVariantId(cardKey(index, null)));
    }

    private boolean ownsFillerVariant(int index, String variantId) {
        // A recorded purchase counts even when developer-owned variants are switched off.
        if (purchasedFillerVariants.contains(fillerVariantKey(index, variantId))) {
            return true;
        }
        if (!devState.ownedVariants()) {
            return false;
        }
        List<CardVariant> variants = fillerAt(index).variants();
        // Every fourth filler owns all variants; the rest own a leading subset.
        int ownedCount = index % 4 == 0 ? variants.size() : 1 + Math.floorMod(index * 2, variants.size());
        return variants.subList(0, ownedCount).stream().anyMatch(variant -> variant.id().equals(variantId));
    }

    private String fillerVariantKey(int index) {
        return fillerVariantKey(index, selectedVariantId(cardKey(index, null)));
    }

    private String fillerVariantKey(int index, String variantId) {
        // The key has the form contentId/index#variantId. The index is included so two fillers sharing
        // a listing keep separate purchases.
        return fillerAt(index).listing().contentId() + "/" + index + "#" + variantId;
    }

    static String itemActionLabel(boolean marketplace, boolean selected, boolean owned, boolean equipped) {
        if (!selected) {
            return "Select an item";
        }
        if (marketplace && !owned) {
            return "Try On";
        }
        return equipped ? "Unequip" : "Equip";
    }

    static boolean equippedEmoteSelection(int selectedSlot, boolean selectedWheelEmote, boolean selectedFillerEmote) {
        // Only wheel slots 0 to 6 count as equipped. A negative slot means nothing is selected.
        return selectedSlot >= 0 && selectedSlot < 7 && (selectedWheelEmote || selectedFillerEmote);
    }

    static String emoteItemActionLabel(boolean equippedEmote) {
        return equippedEmote ? "Unequip" : "Take Off";
    }

    static String marketplaceVariantActionLabel(
            boolean marketplace,
            boolean selected,
            boolean itemOwned,
            boolean variantOwned,
            boolean equipped
    ) {
        if (!selected) {
            return "Select an item";
        }
        if (marketplace && !itemOwned) {
            return "Try On";
        }
        // An owned item whose selected variant is not owned still offers a try-on rather than an
        // equip.
        if (marketplace && !variantOwned) {
            return "Try On";
        }
        return equipped ? "Unequip" : "Equip";
    }

    static boolean showDetailPurchaseButton(boolean marketplace, boolean selected, boolean owned) {
        return marketplace && selected && !owned;
    }

    private void unequipSource(Path source) {
        if (source == null) {
            return;
        }
        LocalCosmeticCatalogue.Entry authoritativeEntry = entryForSource(source);
        String coreCosmeticId = SybevexWardrobeRuntime.cosmeticId(authoritativeEntry).orElse(null);
        if (coreCosmeticId != null) {
            // Only one Core operation runs at a time. A second request is turned away with a neutral
            // status, not an error.
            if (coreOperationBusy) {
                status = "Wait for the current Core operation.";
                statusError = false;
                return;
            }
            String name = authoritativeEntry.metadata().displayName();
            coreOperationBusy = true;
            status = "Unequipping " + name + "...";
            statusError = false;
            SybevexWardrobeRuntime.unequip(coreCosmeticId).whenCompleteAsync((snapshot, failure) -> {
                // Cleared before the screen check so the flag never stays set after the screen changes.
                coreOperationBusy = false;
                // Results that arrive after field_1755 stops referring to this screen are dropped.
                if (field_22787.field_1755 != this) {
                    return;
                }
                if (failure == null) {
                    WardrobeSounds.destroy(field_22787);
                    if (sameSource(selectedEquippedSource, source)) {
                        clearObjectSelection();
                    } else {
                        WardrobeActorCosmeticPreviewRuntime.clear();
                    }
                    status = "Unequipped " + name;
                    statusError = false;
                } else {
                    setCosmeticError("Could not unequip cosmetic", coreCosmeticId, asException(rootCause(failure)));
                }
            }, field_44944);
            return;
        }
        // The local runtime tracks its own busy state, so no flag is set on this path.
        if (LocalEquippedCosmeticRuntime.isBusy()) {
            status = "Wait for the current locker operation.";
            statusError = false;
            return;
        }
        Path normalized = source.toAbsolutePath().normalize();
        // The display name comes from the matching equipped entry, compared by normalized absolute
        // path. The file name is the fallback.
        String name = LocalEquippedCosmeticRuntime.equippedEntries().stream()
                .filter(entry -> entry.source().toAbsolutePath().normalize().equals(normalized))
                .map(entry -> entry.metadata().displayName())
                .findFirst()
                .orElse(source.getFileName().toString());
        // With no catalogue entry, the file name becomes the error id.
        String localCosmeticId = authoritativeEntry == null
                ? source.getFileName().toString() : cardReviewId(authoritativeEntry);
        status = "Unequipping " + name + "...";
        statusError = false;
        LocalEquippedCosmeticRuntime.unequip(source).whenCompleteAsync((ignored, failure) -> {
            if (field_22787.field_1755 != this) {
                return;
            }
            if (failure == null) {
                WardrobeSounds.destroy(field_22787);
                if (sameSource(selectedEquippedSource, source)) {
                    clearObjectSelection();
                } else {
                    WardrobeActorCosmeticPreviewRuntime.clear();
                }
                status = "Unequipped " + name;
                statusError = false;
            } else {
                setCosmeticError("Could not unequip cosmetic", localCosmeticId, asException(rootCause(failure)));
            }
        }, field_44944);
    }

    private void refreshWardrobe() {
        // Skin browsing has its own refresh and skips the cape and inventory work below.
        if (section == WardrobeSection.BODY && bodyPartFilter == BodyPartFilter.SKINS) {
            refreshSkins();
            return;
        }
        // A pending cape selection suppresses the refresh without any status message.
        if (capeSelectionPending) {
            return;
        }
        // Capes refresh even when an inventory or emote scan is already running.
        MinecraftCapeRuntime.refresh();
        if (inventoryScanning || emoteScanning) {
            status = "The wardrobe is already refreshing.";
            statusError = false;
            return;
        }
        status = "Refreshing wardrobe...";
        statusError = false;
        // Cleared before the new scan so its issues start from an empty review list and a cursor of 0.
        failedCardPreviews.clear();
        cardReviewIssues.clear();
        reviewIssueCursor = 0;
        // One remote future feeds both refreshes, so a single Core refresh is issued.
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> remote = SybevexWardrobeRuntime.refresh();
        refreshInventory(remote);
        refreshEmotes(remote);
    }

    private void refreshInventory() {
        refreshInventory(SybevexWardrobeRuntime.refresh());
    }

    private void refreshInventory(CompletableFuture<SybevexWardrobeRuntime.Snapshot> remote) {
        // Recorded up front so revision checks during the scan compare against the value seen at
        // request time.
        observedServerInventoryRevision = ServerVerifiedCosmeticRuntime.revision();
        inventoryScanStarted = true;
        inventoryScanning = true;
        boolean developerMode = SybevexDevMode.enabled();
        // Each request takes a new generation. Only the newest one may apply its result.
        long requestedGeneration = ++inventoryScanGeneration;
        if (developerMode) {
            // Keep developer-pool discovery available when the core connection is unavailable.
            remote = remote.exceptionally(ignored -> SybevexWardrobeRuntime.snapshot());
        }
        CompletableFuture<InventoryRefresh> scan = remote.thenCompose(snapshot -> {
            if (!developerMode) {
                return CompletableFuture.completedFuture(new InventoryRefresh(
                        snapshot,
                        snapshot.marketplaceEntries(),
                        snapshot.ownedEntries()
                ));
            }
            return CompletableFuture.supplyAsync(() -> {
                try {
                    List<LocalCosmeticCatalogue.Entry> developer = catalogue.scanPackages(field_22787.field_1697.toPath());
                    return new InventoryRefresh(
                            snapshot,
                            mergeOwnedAndDeveloper(snapshot.marketplaceEntries(), developer),
                            mergeOwnedAndDeveloper(snapshot.ownedEntries(), developer)
                    );
                } catch (Exception failure) {
                    // Scan failures are wrapped so they complete the future exceptionally and reach the
                    // handler below.
                    throw new CompletionException(failure);
                }
            }, class_156.method_18349());
        });
        scan.whenCompleteAsync((loaded, failure) -> {
            // Results are dropped if a newer scan started or developer mode was toggled meanwhile. In
            // that case this handler leaves inventoryScanning untouched.
            if (requestedGeneration != inventoryScanGeneration || developerMode != SybevexDevMode.enabled()) {
                return;
            }
            inventoryScanning = false;
            if (failure == null && loaded != null) {
                marketplaceEntries = loaded.marketplace();
                inventoryEntries = loaded.owned();
                importReviewIssues = loaded.snapshot().loadIssues();
                recordReviewIssues(importReviewIssues);
                reviewIssueCursor = 0;
                acceptCoinBalance(loaded.snapshot().balanceStars());
                // Read again after applying the scan, since the revision may have moved while it ran.
                observedServerInventoryRevision = ServerVerifiedCosmeticRuntime.revision();
                if (developerMode) {
                    replaceTestMarketplaceListings(loaded.marketplace());
                } else {
                    marketplaceListings.clear();
                }
                catalogueEntriesChanged();
                if (!loaded.snapshot().loadIssues().isEmpty()) {
                    status = partialLoadStatus(
                            loaded.snapshot().items().size() + loaded.snapshot().emotes().size(),
                            loaded.snapshot().loadIssues());
                    statusError = true;
                } else {
                    status = inventoryEntries.isEmpty()
                            ? (developerMode ? "No owned or developer cosmetics are available." : "No Owned Cosmetics yet.")
                            : "Loaded " + inventoryEntries.size() + " Owned Cosmetic" + (inventoryEntries.size() == 1 ? "" : "s");
                    statusError = false;
                }
            } else {
                Throwable cause = rootCause(failure);
                // A missing connection empties both lists and is logged, not raised as a general error.
                if (cause instanceof SybevexWardrobeRuntime.UnavailableException) {
                    marketplaceEntries = List.of();
                    inventoryEntries = List.of();
                    catalogueEntriesChanged();
                    status = "Connect Sybevex to use Marketplace and Owned Cosmetics.";
                    statusError = true;
                    SESSION_ERROR_LOG.record("Wardrobe connection unavailable", cause);
                } else {
                    setError("Could not load the Core wardrobe", asException(cause));
                }
            }
        }, field_44944);
    }

    static String partialLoadStatus(
            int loadedCount,
            List<SybevexWardrobeRuntime.LoadIssue> issues
    ) {
        // A null or empty issue list gives the plain count, for example "Loaded 1 wardrobe item".
        if (issues == null || issues.isEmpty()) {
            return "Loaded " + loadedCount + " wardrobe item" + (loadedCount == 1 ? "" : "s");
        }
        SybevexWardrobeRuntime.LoadIssue first = issues.getFirst();
        // For example, three issues produce " (+2 more)" after the first summary.
        String remaining = issues.size() == 1 ? "" : " (+" + (issues.size() - 1) + " more)";
        return "Loaded " + loadedCount + "; skipped " + issues.size()
                + " invalid item" + (issues.size() == 1 ? "" : "s")
                + ": " + first.summary() + remaining;
    }

    private List<SybevexWardrobeRuntime.LoadIssue> combinedReviewIssues() {
        // Issues are keyed by stage and cosmetic id. Later sources replace earlier ones: render over
        // card over import. A replaced key keeps its first position.
        Map<String, SybevexWardrobeRuntime.LoadIssue> combined = new LinkedHashMap<>();
        for (SybevexWardrobeRuntime.LoadIssue issue : importReviewIssues) {
            combined.put(issue.stage() + ":" + issue.cosmeticId(), issue);
        }
        for (SybevexWardrobeRuntime.LoadIssue issue : cardReviewIssues.values()) {
            combined.put(issue.stage() + ":" + issue.cosmeticId(), issue);
        }
        for (SybevexWardrobeRuntime.LoadIssue issue : renderReviewIssues) {
            combined.put(issue.stage() + ":" + issue.cosmeticId(), issue);
        }
        return List.copyOf(combined.values());
    }

    private static void recordReviewIssues(List<SybevexWardrobeRuntime.LoadIssue> issues) {
        for (SybevexWardrobeRuntime.LoadIssue issue : issues) {
            SESSION_ERROR_LOG.recordCosmetic(
                    "Wardrobe " + issue.stage().name().toLowerCase(Locale.ROOT)
                            + " review: " + issue.title(),
                    issue.cosmeticId(),
                    issue.message(),
                    issue.diagnostic());
        }
    }

    private void addCardReviewIssue(
            LocalCosmeticCatalogue.Entry entry,
            SybevexWardrobeRuntime.LoadIssueStage stage,
            String phase,
            Throwable failure
    ) {
        Path source = entry.source().toAbsolutePath().normalize();
        SybevexWardrobeRuntime.LoadIssue issue = new SybevexWardrobeRuntime.LoadIssue(
                cardReviewId(entry),
                entry.metadata().displayName(),
                entry.metadata().bodySlots().contains("sybevex:slot/back") ? "back" : "accessory",
                phase + " rejected: " + boundedReviewDiagnostic(failure, 236 - phase.length()),
                stage,
                WardrobeSessionErrorLog.fullDiagnostic(failure));
        // Re-adding an identical issue for the same source leaves the cursor and status alone.
        SybevexWardrobeRuntime.LoadIssue previous = cardReviewIssues.put(source, issue);
        if (issue.equals(previous)) {
            return;
        }
        reviewIssueCursor = 0;
        status = reviewIssueStatus(0, combinedReviewIssues());
        statusError = true;
    }

    private static String cardReviewId(LocalCosmeticCatalogue.Entry entry) {
        String projectId = entry.metadata().projectId();
        // A project id of 1 to 96 allowed characters is used as is.
        if (projectId.matches("[0-9A-Za-z_.:/-]{1,96}")) {
            return projectId;
        }
        // Disallowed characters become underscores, so "My Hat (2).json" turns into "My_Hat__2_.json".
        // Only an empty file name leaves this blank.
        String fallback = entry.fileName().replaceAll("[^0-9A-Za-z_.:/-]", "_");
        if (fallback.isBlank()) {
            fallback = "local-cosmetic";
        }
        // The fallback is cut to the same 96-character limit as project ids.
        return fallback.length() <= 96 ? fallback : fallback.substring(0, 96);
    }

    private static String boundedReviewDiagnostic(Throwable failure, int maximum) {
        Throwable current = rootCause(failure);
        // A null root cause or a blank message falls back to the generic text.
        String message = current == null ? "" : current.getMessage();
        String diagnostic = message == null || message.isBlank()
                ? "Unknown wardrobe validation error" : message.strip();
        return diagnostic.length() <= maximum ? diagnostic : diagnostic.substring(0, maximum);
    }

    private void reviewNextIssue() {
        List<SybevexWardrobeRuntime.LoadIssue> issues = combinedReviewIssues();
        if (issues.isEmpty()) {
            status = "No rejected wardrobe cosmetics to review.";
            statusError = false;
            reviewIssueCursor = 0;
            return;
        }
        // floorMod keeps a stale cursor valid after the list shrinks. For example, with 3 issues a
        // cursor of 5 shows index 2.
        int index = Math.floorMod(reviewIssueCursor, issues.size());
        status = reviewIssueStatus(index, issues);
        statusError = true;
        // Wraps around, so after the last issue the next review starts again at the first.
        reviewIssueCursor = (index + 1) % issues.size();
    }

    static String reviewIssueStatus(
            int index,
            List<SybevexWardrobeRuntime.LoadIssue> issues
    ) {
        if (issues == null || issues.isEmpty()) {
            return "No rejected wardrobe cosmetics";
        }
        // Callers must pass an index inside a non-empty list.
        if (index < 0 || index >= issues.size()) {
            throw new IllegalArgumentException("Review issue index is outside the list");
        }
        return "Review " + (index + 1) + "/" + issues.size()
                + " \u00b7 " + issues.get(index).summary();
    }

    private static List<LocalCosmeticCatalogue.Entry> mergeOwnedAndDeveloper(
            List<LocalCosmeticCatalogue.Entry> owned,
            List<LocalCosmeticCatalogue.Entry> developer
    ) {
        // Owned entries come first and win over developer entries with the same project id.
        Map<String, LocalCosmeticCatalogue.Entry> merged = new LinkedHashMap<>();
        for (LocalCosmeticCatalogue.Entry entry : owned) {
            merged.put(entry.metadata().projectId(), entry);
        }
        for (LocalCosmeticCatalogue.Entry entry : developer) {
            merged.putIfAbsent(entry.metadata().projectId(), entry);
        }
        return List.copyOf(merged.values());
    }

    private void refreshEmotes() {
        refreshEmotes(SybevexWardrobeRuntime.refresh());
    }

    private void refreshEmotes(CompletableFuture<SybevexWardrobeRuntime.Snapshot> remote) {
        emoteScanStarted = true;
        long requestedGeneration = ++emoteScanGeneration;
        boolean developerMode = SybevexDevMode.enabled();
        emoteScanning = true;
        if (developerMode) {
            // Keep developer-pool emote discovery independent of the core connection.
            remote = remote.exceptionally(ignored -> SybevexWardrobeRuntime.snapshot());
        }
        CompletableFuture<List<LocalEmoteWheelStore.Candidate>> load = remote.thenCompose(snapshot -> {
            // The tab is read when the snapshot arrives, not when the refresh was requested.
            List<LocalEmoteWheelStore.Candidate> server = tab == WardrobeTab.MARKETPLACE
                    ? snapshot.marketplaceEmoteEntries()
                    : snapshot.ownedEmoteEntries();
            if (!developerMode) {
                return CompletableFuture.completedFuture(server);
            }
            return LocalEmoteWheelRuntime.instance().scan().thenApply(scan -> {
                // Server emotes win over scanned developer emotes with the same project id and keep their
                // order.
                Map<String, LocalEmoteWheelStore.Candidate> merged = new LinkedHashMap<>();
                for (LocalEmoteWheelStore.Candidate candidate : server) {
                    merged.put(candidate.projectId(), candidate);
                }
                for (LocalEmoteWheelStore.Candidate candidate : scan.candidates()) {
                    merged.putIfAbsent(candidate.projectId(), candidate);
                }
                return List.copyOf(merged.values());
            });
        });
        load.whenCompleteAsync((loaded, failure) -> {
            // Stale or mode-switched results are discarded, as in the inventory scan.
            if (requestedGeneration != emoteScanGeneration || developerMode != SybevexDevMode.enabled()) {
                return;
            }
            emoteScanning = false;
            if (failure == null && loaded != null) {
                emoteEntries = loaded;
                catalogueEntriesChanged();
            } else {
                Throwable cause = rootCause(failure);
                SESSION_ERROR_LOG.record("Could not load wardrobe emotes", cause);
                LOGGER.log(System.Logger.Level.WARNING, "Could not load emotes for the wardrobe", cause);
            }
        }, field_44944);
    }

    private void replaceTestMarketplaceListings(List<LocalCosmeticCatalogue.Entry> entries) {
        marketplaceListings.clear();
        // Fixed development prices, cycled over the entries.
        long[] fixturePrices = {55L, 85L, 120L, 250L, 450L, 1500L};
        for (int index = 0; index < entries.size(); index++) {
            LocalCosmeticCatalogue.Entry entry = entries.get(index);
            String contentId = entry.metadata().projectId();
            try {
                // putIfAbsent keeps the first price when content ids repeat. For example, the eighth entry
                // (index 7) gets 85.
                marketplaceListings.putIfAbsent(
                        contentId,
                        new MarketplaceListing(
                                MarketplaceListing.CosmeticType.ACCESSORY,
                                contentId,
                                new MarketplaceListing.Price("sybevex:stars", fixturePrices[index % fixturePrices.length])));
            } catch (IllegalArgumentException invalidIdentity) {
                LOGGER.log(System.Logger.Level.WARNING,
                        "Skipping test marketplace price for non-canonical content id",
                        invalidIdentity);
            }
        }
    }

    private static Throwable rootCause(Throwable failure) {
        Throwable current = failure;
        // Peels nested CompletionException layers and stops at one that has no cause.
        while (current instanceof CompletionException completion && completion.getCause() != null) {
            current = completion.getCause();
        }
        return current;
    }

    private static Exception asException(Throwable failure) {
        // Non-Exception throwables, such as errors, are wrapped so callers always receive an
        // Exception.
        return failure instanceof Exception exception
                ? exception : new IllegalStateException("Wardrobe operation failed", failure);
    }

    private void adjust(WardrobeUiLayoutStore.Rect rect) {
        layout = layout.withRect(selectedElement, rect);
        persistLayout("Layout saved");
    }

    private void updateOpacity(double uiX) {
        if (opacitySliderRect == null) {
            return;
        }
        // The left edge maps to 0 and x + width - 1 maps to 1. For example, with width 101, x + 50
        // gives 0.5. Math.max avoids dividing by zero on narrow sliders.
        double opacity = (uiX - opacitySliderRect.x()) / Math.max(1.0D, opacitySliderRect.width() - 1.0D);
        // Unlike adjust, this does not persist the layout.
        layout = layout.withRect(selectedElement, layout.rect(selectedElement).withOpacity(opacity));
    }

    private static final int PROFILE_MINIMUM_PIXEL_HEIGHT = 76;
    private static final double OUTFITS_WARDROBE_LANE_FRACTION = 3.0 / 4.0;
    private static final double OUTFITS_OBJECT_LEFT_MARGIN = 0.02;
    private static final double OUTFITS_OBJECT_GAP = 0.025;
    private static final double OUTFITS_SMALLEST_WARDROBE_LANE = 0.12;
    private static final double OUTFITS_OBJECT_WIDTH_FRACTION = 0.6;
    private static final double OUTFITS_OBJECT_MINIMUM_WIDTH = 0.16;
    private static final double OUTFITS_OBJECT_MAXIMUM_WIDTH = 0.2;
    private static final double EMOTE_WHEEL_WIDTH = 0.36;
    private static final double EMOTE_WHEEL_Y = 0.105;
    private static final double EMOTE_WHEEL_HEIGHT = 0.105;
    private static final double EMOTE_WHEEL_HALF_WIDTH = 0.18;
    private static final double EMOTE_WHEEL_MAXIMUM_X = 0.64;

    private void updateDefaultAngle(double uiX, boolean yaw) {
        PixelRect slider = yaw ? defaultYawSliderRect : defaultPitchSliderRect;
        if (slider == null) {
            return;
        }
        // Maps the pointer to 0..1 across the slider, dividing by width minus one so the last
        // pixel reaches 1.0. For example, x 10, width 101 and uiX 60 give 50 / 100 = 0.5, which is
        // 0 degrees of yaw. A width of 0 or 1 falls back to a divisor of 1.
        double normalized = clamp((uiX - slider.x()) / Math.max(1.0, slider.width() - 1.0), 0.0, 1.0);
        double minimum = yaw ? -180.0 : -45.0;
        double maximum = yaw ? 180.0 : 45.0;
        // Yaw spans -180..180 and pitch -45..45, rounded to whole degrees before being stored in
        // the card layout.
        double degrees = Math.round(minimum + normalized * (maximum - minimum));
        WardrobeCardLayout card = layout.cardLayout();
        layout = layout.withCardLayout(yaw ? card.changeDefaultYaw(degrees) : card.changeDefaultPitch(degrees));
    }

    private void importLayout() {
        try {
            String selected;
            // The filter string and pointer buffer live on the stack frame only until this block
            // closes, so the dialog must run inside it. flip() leaves exactly one pattern in the
            // buffer.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.json")).flip();
                selected = TinyFileDialogs.tinyfd_openFileDialog(
                        "Import Sybevex wardrobe UI layout",
                        layoutDirectory() + File.separator,
                        filters,
                        "Sybevex UI layout (*.json)",
                        false
                );
            }
            // Null means the dialog was cancelled; the layout and status stay unchanged.
            if (selected == null) {
                return;
            }
            layout = WardrobeUiLayoutRuntime.importFrom(Path.of(selected));
            status = "Imported " + Path.of(selected).getFileName();
            statusError = false;
        } catch (Exception exception) {
            setError("Could not import layout", exception);
        }
    }

    private void exportLayout() {
        try {
            // The directory is created before the dialog so its suggested default path already
            // exists.
            Files.createDirectories(layoutDirectory());
            String selected;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.json")).flip();
                selected = TinyFileDialogs.tinyfd_saveFileDialog(
                        "Export Sybevex wardrobe UI layout",
                        layoutDirectory().resolve("wardrobe-ui-layout.json").toString(),
                        filters,
                        "Sybevex UI layout (*.json)"
                );
            }
            if (selected == null) {
                return;
            }
            // Appends ".json" unless the chosen name already ends with it in any letter case.
            Path destination = jsonPath(Path.of(selected));
            WardrobeUiLayoutRuntime.exportTo(destination);
            status = "Exported " + destination.getFileName();
            statusError = false;
        } catch (Exception exception) {
            setError("Could not export layout", exception);
        }
    }

    private void resetLayout() {
        try {
            layout = WardrobeUiLayoutRuntime.reset();
            // After a reset, the selection falls on an element that is visible in the current
            // mode.
            selectedElement = inGameOverlay ? "player_doll" : "actors";
            status = "Restored wardrobe-ui-layout3 defaults";
            statusError = false;
        } catch (Exception exception) {
            setError("Could not reset layout", exception);
        }
    }

    private void persistLayout(String success) {
        try {
            // The saved result replaces the in-memory layout. On failure the unsaved layout stays
            // and an error status is shown.
            layout = WardrobeUiLayoutRuntime.save(layout);
            status = success;
            statusError = false;
        } catch (Exception exception) {
            setError("Could not save layout", exception);
        }
    }

    private void setError(String prefix, Exception exception) {
        // Every error is logged to the session log, shown as a toast status and written to the
        // logger at WARNING.
        WardrobeSessionErrorLog.Entry entry = SESSION_ERROR_LOG.record(prefix, exception);
        status = entry.toastText();
        statusError = true;
        LOGGER.log(System.Logger.Level.WARNING, prefix, exception);
    }

    private void setCosmeticError(String prefix, String cosmeticId, Exception exception) {
        // The accessory edit is failed before the error is recorded.
        failAccessoryEdit();
        WardrobeSessionErrorLog.Entry entry = SESSION_ERROR_LOG.recordCosmetic(prefix, cosmeticId, exception);
        status = entry.toastText();
        statusError = true;
        LOGGER.log(System.Logger.Level.WARNING, prefix, exception);
    }

    private Path layoutDirectory() {
        Path parent = WardrobeUiLayoutRuntime.configFile().getParent();
        // Falls back to field_1697 of field_22787 when the config file path has no parent.
        return parent == null ? field_22787.field_1697.toPath() : parent;
    }

    private static Path jsonPath(Path selected) {
        String name = selected.getFileName().toString();
        // Locale.ROOT keeps the lower-casing independent of the user's locale, so "LAYOUT.JSON" is
        // kept as it is.
        return name.toLowerCase(Locale.ROOT).endsWith(".json") ? selected : selected.resolveSibling(name + ".json");
    }

    private List<String> visibleElementsByZ() {
        List<String> visible = new ArrayList<>();
        for (String id : WardrobeUiLayoutStore.ELEMENT_IDS) {
            // The entry scene shows only the header. "actors" is never drawn here, and the promo
            // panel stays hidden while the basket has a prompt.
            if (renderingEntryScene && !"header".equals(id)
                    || "layout_editor".equals(id) && !editingLayout
                    || "promo_code".equals(id) && (purchaseBasket.prompt() != null || !editingLayout && !promoCodeOpen)
                    || "actors".equals(id)
                    || "equipped_cosmetics".equals(id) && section == WardrobeSection.EMOTES
                    || "emote_wheel".equals(id) && section != WardrobeSection.EMOTES
                    || "player_doll".equals(id) && !inGameOverlay
                    || "free_roam".equals(id) && !freeRoamAvailable()
                    || "player_tip".equals(id) && (section == WardrobeSection.OUTFITS || !hasRotatableCharacter())) {
                continue;
            }
            visible.add(id);
        }
        // Sorted by ascending z.
        visible.sort((left, right) -> {
            int zOrder = Integer.compare(effectiveLayoutRect(left).z(), effectiveLayoutRect(right).z());
            if (zOrder != 0) {
                return zOrder;
            }
            // Keep declaration order stable when two containers share a z value.
            return Integer.compare(
                    WardrobeUiLayoutStore.ELEMENT_IDS.indexOf(left),
                    WardrobeUiLayoutStore.ELEMENT_IDS.indexOf(right)
            );
        });
        return visible;
    }

    private static boolean freeRoamAvailable() {
        return freeRoamAvailable(SybevexDevMode.available(), WardrobeTemporaryWorld.isActive(), SybevexDevMode.enabled());
    }

    static boolean freeRoamAvailable(boolean developmentBuild, boolean temporaryWorldActive, boolean developerModeActive) {
        // Free roam needs all three conditions at once.
        return developmentBuild && temporaryWorldActive && developerModeActive;
    }

    private int uiWidth() {
        return viewport().canvasWidth();
    }

    private int uiHeight() {
        return viewport().canvasHeight();
    }

    private float uiRenderScale() {
        return viewport().renderScale();
    }

    private double uiXCoordinate(double minecraftGuiCoordinate) {
        return viewport().canvasXCoordinate(minecraftGuiCoordinate);
    }

    private double uiYCoordinate(double minecraftGuiCoordinate) {
        return viewport().canvasYCoordinate(minecraftGuiCoordinate);
    }

    private void refreshViewport() {
        viewport = WardrobeUiScale.guiViewport(
                field_22789,
                field_22790,
                Math.max(1, (int) field_22787.method_22683().method_4495())
        );
    }

    private WardrobeUiScale.Viewport viewport() {
        // The viewport is built lazily on first use.
        if (viewport == null) {
            refreshViewport();
        }
        return viewport;
    }

    private PixelRect pixels(String id) {
        WardrobeUiLayoutStore.Rect rect = effectiveLayoutRect(id);
        WardrobeUiScale.Viewport currentViewport = viewport();
        int x = currentViewport.canvasEdgeX(rect.x());
        int y = currentViewport.canvasEdgeY(rect.y());
        // Right and bottom come from converting the far edges, not from scaling the size, so
        // neighbouring rects share pixel edges. Each size is at least 1 px.
        int right = currentViewport.canvasEdgeX(rect.x() + rect.width());
        int bottom = currentViewport.canvasEdgeY(rect.y() + rect.height());
        PixelRect pixels = new PixelRect(x, y, Math.max(1, right - x), Math.max(1, bottom - y));
        // Outside the layout editor, a short profile panel grows upward to a minimum pixel height.
        if ("profile".equals(id) && !editingLayout && pixels.height() < PROFILE_MINIMUM_PIXEL_HEIGHT) {
            // A panel ending at y 100 with height 40 becomes y 24, height 76. If the bottom is
            // above 76 px, y stops at 0 and the height equals the bottom.
            int expandedY = Math.max(0, pixels.bottom() - PROFILE_MINIMUM_PIXEL_HEIGHT);
            return new PixelRect(pixels.x(), expandedY, pixels.width(), Math.max(1, pixels.bottom() - expandedY));
        }
        return pixels;
    }

    private WardrobeUiLayoutStore.Rect effectiveLayoutRect(String id) {
        // Emote adjustments run first and outfit adjustments second. The two section checks
        // exclude each other, so at most one of them changes a rect. The outfit step reads the raw
        // catalogue rect, not a mirrored one.
        WardrobeUiLayoutStore.Rect configured = effectiveEmoteLayoutRect(
                id,
                layout.rect(id),
                layout.rect("player_doll"),
                section == WardrobeSection.EMOTES,
                editingLayout,
                inGameOverlay
        );
        return effectiveOutfitLayoutRect(
                id,
                configured,
                layout.rect("catalogue"),
                section == WardrobeSection.OUTFITS,
                editingLayout
        );
    }

    static WardrobeUiLayoutStore.Rect effectiveOutfitLayoutRect(
            String id,
            WardrobeUiLayoutStore.Rect configured,
            WardrobeUiLayoutStore.Rect catalogue,
            boolean outfits,
            boolean editing
    ) {
        if (!outfits || editing) {
            return configured;
        }
        // In the outfits section the catalogue keeps its right edge but shrinks to three quarters
        // of its width. For example, x 0.2 and width 0.8 give width 0.6 at x 0.4.
        double catalogueWidth = catalogue.width() * OUTFITS_WARDROBE_LANE_FRACTION;
        double catalogueX = catalogue.x() + catalogue.width() - catalogueWidth;
        if ("catalogue".equals(id)) {
            return new WardrobeUiLayoutStore.Rect(
                    catalogueX,
                    configured.y(),
                    catalogueWidth,
                    configured.height(),
                    configured.z(),
                    configured.opacity()
            );
        }
        if ("player_doll".equals(id)) {
            // Centre the doll between x 0.22 and the narrowed catalogue's left edge.
            double laneCenter = (0.22 + catalogueX) * 0.5;
            double maximumX = Math.max(0.0, catalogueX - configured.width() - OUTFITS_OBJECT_GAP);
            return new WardrobeUiLayoutStore.Rect(
                    clamp(laneCenter - configured.width() * 0.5, 0.0, maximumX),
                    configured.y(),
                    configured.width(),
                    configured.height(),
                    configured.z(),
                    configured.opacity()
            );
        }
        if (!"equipped_cosmetics".equals(id)) {
            return configured;
        }
        // The equipped list becomes a narrow column at the left margin, as tall as the catalogue.
        double maximumWidth = Math.max(
                OUTFITS_SMALLEST_WARDROBE_LANE,
                Math.min(1.0 - OUTFITS_OBJECT_LEFT_MARGIN, catalogueX - OUTFITS_OBJECT_LEFT_MARGIN - OUTFITS_OBJECT_GAP)
        );
        // A configured width of 0.3 becomes 0.18, which lies inside the 0.16..0.2 band and below
        // the lane limit.
        double width = Math.min(
                clamp(
                        configured.width() * OUTFITS_OBJECT_WIDTH_FRACTION,
                        OUTFITS_OBJECT_MINIMUM_WIDTH,
                        OUTFITS_OBJECT_MAXIMUM_WIDTH
                ),
                maximumWidth
        );
        return new WardrobeUiLayoutStore.Rect(
                OUTFITS_OBJECT_LEFT_MARGIN,
                catalogue.y(),
                width,
                catalogue.height(),
                configured.z(),
                configured.opacity()
        );
    }

    static WardrobeUiLayoutStore.Rect effectiveEmoteLayoutRect(
            String id,
            WardrobeUiLayoutStore.Rect configured,
            WardrobeUiLayoutStore.Rect playerDoll,
            boolean emotes,
            boolean editing,
            boolean inGameOverlay
    ) {
        if (!emotes || editing) {
            return configured;
        }
        // In the emotes section these panels swap sides. The doll swaps only in the in-game
        // overlay.
        if ("catalogue".equals(id) || "profile".equals(id)
                || "player_tip".equals(id)
                || "player_doll".equals(id) && inGameOverlay) {
            return mirrorHorizontal(configured);
        }
        if ("emote_wheel".equals(id)) {
            // The wheel centres on the doll's centre mirrored across the canvas. A doll at x 0.1
            // with width 0.2 has centre 0.2, which mirrors to 0.8, giving wheel x 0.62. The 0.64
            // cap is 1 - 0.36, so the wheel never passes the right edge.
            double centerX = 1.0 - playerDoll.x() - playerDoll.width() * 0.5;
            return new WardrobeUiLayoutStore.Rect(
                    clamp(
                            centerX - EMOTE_WHEEL_HALF_WIDTH,
                            0.0,
                            EMOTE_WHEEL_MAXIMUM_X
                    ),
                    EMOTE_WHEEL_Y,
                    EMOTE_WHEEL_WIDTH,
                    EMOTE_WHEEL_HEIGHT,
                    configured.z(),
                    configured.opacity()
            );
        }
        return configured;
    }

    private static WardrobeUiLayoutStore.Rect mirrorHorizontal(WardrobeUiLayoutStore.Rect rect) {
        // Reflects the rect about the canvas centre, so x 0.1 with width 0.3 becomes 0.6. The
        // clamp keeps the whole rect inside 0..1.
        double x = clamp(1.0 - rect.x() - rect.width(), 0.0, 1.0 - rect.width());
        return new WardrobeUiLayoutStore.Rect(
                x,
                rect.y(),
                rect.width(),
                rect.height(),
                rect.z(),
                rect.opacity()
        );
    }

    private static PixelRect resizeHandle(PixelRect rect) {
        // A 9 x 9 handle inside the rect's bottom-right corner.
        return new PixelRect(rect.right() - HANDLE_SIZE, rect.bottom() - HANDLE_SIZE, HANDLE_SIZE, HANDLE_SIZE);
    }

    private void panel(class_332 graphics, PixelRect rect, int fill, int border, class_2960 sprite) {
        roundedFill(graphics, rect, surfaceColor(fill, activeBackgroundOpacity, true), sprite);
        roundedFill(graphics, rect, border, theme.borderSprite());
    }

    private void backgroundFill(class_332 graphics, PixelRect rect, int color, class_2960 sprite) {
        roundedFill(graphics, rect, surfaceColor(color, activeBackgroundOpacity, false), sprite);
    }

    private void elementBackgroundFill(class_332 graphics, PixelRect rect, int color, class_2960 sprite) {
        roundedFill(graphics, rect, surfaceColor(color, activeBackgroundOpacity, true), sprite);
    }

    static int surfaceColor(int color, double opacity, boolean elementSurface) {
        // Only element surfaces take the background opacity; plain background fills keep their
        // colour exactly as given.
        return elementSurface ? backgroundColor(color, opacity) : color;
    }

    static int backgroundColor(int color, double opacity) {
        // The unsigned shift keeps the alpha byte positive for colours whose top bit is set. Only
        // alpha is scaled, so 0x80FFFFFF at opacity 0.5 becomes 0x40FFFFFF with RGB untouched.
        int alpha = color >>> 24 & 0xff;
        int adjustedAlpha = (int) Math.round(alpha * opacity);
        return (color & 0x00ffffff) | (adjustedAlpha << 24);
    }

    private static PixelRect inset(PixelRect rect, int requested) {
        // Each inset is capped at half of (size - 1), so at least one pixel remains. For example,
        // width 5 with a request of 4 insets by 2, leaving width 1.
        int xInset = Math.min(requested, Math.max(0, (rect.width() - 1) / 2));
        int yInset = Math.min(requested, Math.max(0, (rect.height() - 1) / 2));
        return new PixelRect(
                rect.x() + xInset,
                rect.y() + yInset,
                Math.max(1, rect.width() - xInset * 2),
                Math.max(1, rect.height() - yInset * 2)
        );
    }

    private static void roundedFill(
            class_332 graphics,
            PixelRect rect,
            int color,
            class_2960 sprite
    ) {
        // Zero-sized rects draw nothing.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        NativeBlit.blitSprite(
                graphics,
                NativePipeline.GUI_TEXTURED,
                sprite,
                rect.x(),
                rect.y(),
                rect.width(),
                rect.height(),
                color
        );
    }

    private void renderCatalogueLayoutTools(class_332 graphics, PixelRect popup,
                                            int mouseX, int mouseY) {
        int x = popup.x();
        int y = popup.y();
        int width = popup.width();
        // Three buttons share the row with an 8 px left margin and 4 px gaps. Width 240 gives 72
        // px each, ending at x + 232, but no button is narrower than 54.
        int choiceWidth = Math.max(54, (width - 24) / 3);
        customButton(graphics, new PixelRect(x + 8, y + 28, choiceWidth, 18), "Marketplace",
                Action.CATALOGUE_MARKETPLACE, mouseX, mouseY,
                catalogueEditorElement == CatalogueEditorElement.MARKETPLACE);
        customButton(graphics, new PixelRect(x + 12 + choiceWidth, y + 28, choiceWidth, 18), "Inventory",
                Action.CATALOGUE_INVENTORY, mouseX, mouseY,
                catalogueEditorElement == CatalogueEditorElement.INVENTORY);
        customButton(graphics, new PixelRect(x + 16 + choiceWidth * 2, y + 28, choiceWidth, 18), "Star balance",
                Action.CATALOGUE_BALANCE, mouseX, mouseY,
                catalogueEditorElement == CatalogueEditorElement.BALANCE);
        // Two buttons split the second row, so width 240 gives 110 px each.
        int secondWidth = (width - 20) / 2;
        customButton(graphics, new PixelRect(x + 8, y + 50, secondWidth, 18), "Count / Page",
                Action.CATALOGUE_PAGE_BUTTON, mouseX, mouseY,
                catalogueEditorElement == CatalogueEditorElement.PAGE_BUTTON);
        customButton(graphics, new PixelRect(x + 12 + secondWidth, y + 50, secondWidth, 18), "Opened box",
                Action.CATALOGUE_PAGE_MENU, mouseX, mouseY,
                catalogueEditorElement == CatalogueEditorElement.PAGE_MENU);

        WardrobeCatalogueLayout header = layout.catalogueLayout();
        WardrobeCatalogueLayout.Element element = switch (catalogueEditorElement) {
            case MARKETPLACE -> header.marketplaceTab();
            case INVENTORY -> header.inventoryTab();
            case BALANCE -> header.coinBalance();
            case PAGE_BUTTON -> header.pageSizeButton();
            case PAGE_MENU -> header.pageSizeMenu();
        };
        String prefix = switch (catalogueEditorElement) {
            case MARKETPLACE -> "marketTab";
            case INVENTORY -> "inventoryTab";
            case BALANCE -> "balance";
            case PAGE_BUTTON -> "pageButton";
            case PAGE_MENU -> "pageMenu";
        };
        renderCatalogueChildTools(graphics, x + 8, y + 80, width - 16,
                catalogueEditorElement.label(), prefix, element, mouseX, mouseY);
        graphics.method_51433(field_22793,
                "Each catalogue control has independent X / Y / W / H / Z values.",
                x + 8, y + 198, theme.muted(), false);
    }

    private void renderCatalogueChildTools(class_332 graphics, int x, int y, int width,
                                           String label, String prefix,
                                           WardrobeCatalogueLayout.Element element,
                                           int mouseX, int mouseY) {
        graphics.method_51433(field_22793, label + " subgroup", x, y, theme.text(), false);
        // Labels and control keys are parallel arrays and must stay in the same order.
        String[] names = {"X", "Y", "W", "H", "Z"};
        String[] controls = {"x", "y", "w", "h", "z"};
        for (int index = 0; index < controls.length; index++) {
            int rowY = y + 14 + index * 18;
            graphics.method_51433(field_22793, names[index], x, rowY + 3, theme.text(), false);
            String control = prefix + "." + controls[index];
            renderNumberChip(graphics, x + 18, rowY, "", control,
                    catalogueChildValue(element, controls[index]), cardChildFormat(controls[index]),
                    "z".equals(controls[index]) ? "" : "%");
            cardToolButton(graphics, x + width - 42, rowY, "-", control + "-", mouseX, mouseY);
            cardToolButton(graphics, x + width - 20, rowY, "+", control + "+", mouseX, mouseY);
        }
    }

    private static double catalogueChildValue(WardrobeCatalogueLayout.Element element, String control) {
        return switch (control) {
            case "x" -> element.x() * 100.0;
            case "y" -> element.y() * 100.0;
            case "w" -> element.width() * 100.0;
            case "h" -> element.height() * 100.0;
            case "z" -> element.z();
            // An unknown control key reads as 0.
            default -> 0.0;
        };
    }

    private void setPageSize(int value) {
        try {
            // The page size is saved first, so a failed save leaves the page, scroll and menu
            // untouched.
            devState = WardrobeDevStateRuntime.save(devState.withCosmeticsPerPage(value));
            cataloguePage = 0;
            resetCatalogueScroll();
            pageSizeMenu = false;
            status = "Showing " + value + " cosmetics per page";
            statusError = false;
        } catch (Exception failure) {
            setError("Could not save catalogue page size", failure);
        }
    }

    private void filtersChanged() {
        cataloguePage = 0;
        expandedVariantCard = "";
        clearObjectSelection();
        resetCatalogueScroll();
        // The status names the accessory scope in the accessories section and the body-part filter
        // in any other section. Price order appears only on the marketplace tab.
        status = "Filters · " + (section == WardrobeSection.ACCESSORIES ? "Accessory: " + accessoryScope.label() : bodyPartFilter.label())
                + " · " + creationOrder.label()
                + (tab == WardrobeTab.MARKETPLACE ? " · " + priceOrder.label() : "");
        statusError = false;
    }

    private BodyPartFilter dollBodyPartNavigationAt(double mouseX, double mouseY) {
        // Body-part navigation on the doll works only in the in-game overlay, in the body section,
        // outside the layout editor. Otherwise the result is null.
        if (editingLayout || !inGameOverlay || section != WardrobeSection.BODY) {
            return null;
        }
        PixelRect doll = pixels("player_doll");
        // A doll smaller than 3 px in either direction gives no hit.
        if (doll.width() < 3 || doll.height() < 3) {
            return null;
        }
        // The mouse position is floored to the pixel it lies in.
        return dollBodyPartAt(doll, dollPlayerScale(doll), (int) Math.floor(mouseX), (int) Math.floor(mouseY));
    }

    private void selectBodyPart(BodyPartFilter selected) {
        bodyPartFilter = Objects.requireNonNull(selected, "selected");
        WardrobeSounds.select(field_22787);
        filtersChanged();
        status = "Showing Body · " + bodyPartFilter.shortLabel();
        statusError = false;
        // Skins are refreshed only the first time Skins is selected. Selecting any other filter
        // closes the skin source popup.
        if (selected == BodyPartFilter.SKINS && !skinRefreshStarted) {
            skinRefreshStarted = true;
            refreshSkins();
        } else if (selected != BodyPartFilter.SKINS) {
            closeSkinSourcePopup();
        }
    }

    private void extractHoveredEmoteCardPreview(class_332 graphics, String previewKey, SybevexWardrobeRuntime.EmoteItem item, ImportedEmote emote, PixelRect canvas, int mouseX, int mouseY, boolean interactiveOrbit, float partialTick, long nowNanos, long previewStartedNanos) {
        // Canvases under 3 px in either dimension draw nothing. This leaves at least 1 px after
        // the 1 px inset.
        if (canvas.width() < 3 || canvas.height() < 3) return;
        try {
            EmoteCardSample sample = hoveredEmoteSample;
            if (sample == null || !previewKey.equals(sample.previewKey()) || emote != sample.emote()
                    || nowNanos < sample.sampledAtNanos()
                    || nowNanos - sample.sampledAtNanos() >= 33333333L) {
                if (cardPoseSampler == null) cardPoseSampler = new VanillaPlayerPoseSampler(field_22787);
                PlayerRenderState state = cardPoseSampler.samplePlayerSkinRenderState(
                        VanillaPlayerPreviewState.IDLE, animationTicks + partialTick);
                prepareCardPreviewState(state, true);
                // Elapsed time is clamped to zero if the preview start lies after now.
                long elapsedNanos = Math.max(0L, nowNanos - previewStartedNanos);
                EmoteActorPose actorPose = emote.sampleActor(1, loopingEmoteTimeline(emote, elapsedNanos));
                // The clip framing is reused while the key and the emote instance are unchanged,
                // so only the pose is resampled on each refresh.
                EmotePreviewScreen.ActorClipFraming framing = sample != null
                        && previewKey.equals(sample.previewKey())
                        && emote == sample.emote()
                        ? sample.framing()
                        : EmotePreviewScreen.calculateActorClipFraming(emote, 1);
                sample = new EmoteCardSample(
                        previewKey,
                        emote,
                        nowNanos,
                        state,
                        actorPose,
                        framing);
                hoveredEmoteSample = sample;
            }
            PlayerRenderState state = sample.renderState();
            PlayerAnimationRenderRegistry.bindEmoteActor(state, sample.actorPose());
            // The state is added on every call, including when the cached sample is reused, so the
            // same state can appear in the list more than once.
            boundCardPreviewStates.add(state);
            extractHoveredEmoteState(
                    graphics, state, sample.framing(), canvas, mouseX, mouseY, interactiveOrbit);
        } catch (RuntimeException failure) {
            // Keep the stable thumbnail fallback when the hovered clip cannot sample safely.
            failedHoveredEmotePreviews.add(previewKey);
            hoveredEmoteSample = null;
            renderEmoteCardThumbnail(graphics, item, canvas);
            setCosmeticError("Emote hover preview failed safely", previewKey, failure);
        }
    }

    /**
     * Converts elapsed nanoseconds to whole milliseconds and wraps by the clip duration. For
     * example, 3,200,000,000 ns is 3200 ms, which is 200 ms into a 1500 ms clip. A zero or
     * negative duration is raised to 1, so the result is always 0.
     */
    static long loopingEmoteTimeline(ImportedEmote emote, long elapsedNanos) {
        long duration = Math.max(1L, emote.durationMillis());
        return Math.floorMod(elapsedNanos / 1_000_000L, duration);
    }

    private void extractHoveredEmoteState(class_332 graphics, PlayerRenderState state,
                                          EmotePreviewScreen.ActorClipFraming framing, PixelRect canvas,
                                          int mouseX, int mouseY, boolean interactiveOrbit) {
        CosmeticPreviewCamera camera = CosmeticPreviewCamera.DEFAULT;
        CardOrbit orbit = cardOrbit(camera, canvas.x(), canvas.y(), canvas.width(), canvas.height(),
                mouseX, mouseY, interactiveOrbit, layout.cardLayout());
        Quaternionf cameraRotation = new Quaternionf()
                .rotateX((float) Math.toRadians(orbit.pitchDegrees()))
                .rotateY((float) Math.toRadians(orbit.yawDegrees()));
        // A half turn about Z is applied ahead of the camera rotation in the product.
        Quaternionf entityRotation = new Quaternionf()
                .rotateZ((float) Math.PI)
                .mul(cameraRotation);
        PixelRect renderArea = inset(canvas, 1);
        CardPreviewFrame frame = emoteCardPreviewFrame(
                framing.motionBounds(),
                framing.maximumActorHeight(),
                renderArea.width(),
                renderArea.height(),
                camera.zoom() * layout.cardLayout().emotePreviewZoom());
        extractUiEntity(graphics, state, frame.scale(), cardPreviewTranslation(frame, entityRotation),
                entityRotation, cameraRotation, canvas, 1);
    }

    static CardPreviewFrame emoteCardPreviewFrame(
            EmotePreviewScreen.SceneBounds bounds, double actorHeight,
            int canvasWidth, int canvasHeight, double zoom) {
        EmotePreviewScreen.SceneBounds checked = Objects.requireNonNull(bounds, "bounds");
        if (!Double.isFinite(actorHeight) || actorHeight <= 0.0) {
            throw new IllegalArgumentException("Emote card actor height must be positive and finite");
        }
        // Fits the actor to 82% of the canvas height, excluding a 2 px border. For example, a 100
        // px canvas and an actor height of 2.0 give 98 * 0.82 / 2.0 = 40.18. Canvases of 2 px or
        // less still count as 1 px.
        double fillScale = Math.max(1, canvasHeight - 2) * EMOTE_CARD_BODY_HEIGHT_FILL / actorHeight;
        // The floor of 0.01 keeps the scale positive even when zoom is zero or negative.
        float scale = (float) Math.max(0.01, fillScale * zoom);
        return new CardPreviewFrame(checked.centerX(), checked.centerY(), checked.centerZ(), scale);
    }

    private void renderEmoteCardThumbnail(class_332 graphics, SybevexWardrobeRuntime.EmoteItem item, PixelRect canvas) {
        if (canvas.width() < 3 || canvas.height() < 3) return;
        WardrobeEmoteThumbnailTexture texture = retainEmoteThumbnail(item);
        if (texture == null) {
            renderEmoteThumbnailFallback(graphics, canvas);
            return;
        }
        renderPublishedThumbnail(graphics, texture, canvas);
    }

    private void renderMorphPackageThumbnail(class_332 graphics, SybevexWardrobeRuntime.Item item, PixelRect canvas) {
        if (canvas.width() < 3 || canvas.height() < 3) return;
        WardrobeEmoteThumbnailTexture texture = retainPublishedThumbnail(
                new PublishedThumbnailKey("morph-package:" + item.morphPackageId(),
                        item.morphPackageThumbnailPath()),
                () -> SybevexWardrobeRuntime.loadMorphPackageThumbnail(item));
        if (texture == null) {
            graphics.method_25300(field_22793, "...",
                    canvas.x() + canvas.width() / 2,
                    canvas.y() + Math.max(3, canvas.height() / 2 - 4),
                    theme.muted());
            return;
        }
        renderPublishedThumbnail(graphics, texture, canvas);
    }

    private void renderPublishedThumbnail(class_332 graphics, WardrobeEmoteThumbnailTexture texture, PixelRect canvas) {
        // Example: a 70x56 canvas gives padding 56/14 = 4 and size min(62, 48) = 48. That places
        // the square at x+11 and y+4.
        int padding = Math.max(1, Math.min(canvas.width(), canvas.height()) / 14);
        int size = Math.max(1, Math.min(canvas.width() - padding * 2, canvas.height() - padding * 2));
        int x = canvas.x() + (canvas.width() - size) / 2;
        int y = canvas.y() + (canvas.height() - size) / 2;
        // The full 512x512 texture region is scaled into the size-by-size square.
        NativeBlit.blit(graphics, NativePipeline.GUI_TEXTURED,
                texture.textureId(), x, y, 0.0f, 0.0f,
                size, size, 512, 512,
                512, 512, -1);
    }

    private WardrobeEmoteThumbnailTexture retainEmoteThumbnail(SybevexWardrobeRuntime.EmoteItem item) {
        if (item == null || item.thumbnailPath() == null) return null;
        return retainPublishedThumbnail(
                new PublishedThumbnailKey("emote:" + item.cosmeticId(), item.thumbnailPath()),
                () -> SybevexWardrobeRuntime.loadEmoteThumbnail(item));
    }

    private WardrobeEmoteThumbnailTexture retainPublishedThumbnail(
            PublishedThumbnailKey key,
            Supplier<CompletableFuture<SybevexWardrobeRuntime.Thumbnail>> loader) {
        WardrobeEmoteThumbnailTexture texture = publishedThumbnails.resident(key).orElse(null);
        // Failed keys are never requested again. A retry happens only through a different key,
        // such as a new path or a new generation.
        if (texture == null && !failedPublishedThumbnails.contains(key)) {
            requestPublishedThumbnail(key, loader);
        }
        return texture;
    }

    private void requestPublishedThumbnail(PublishedThumbnailKey key,
                                           Supplier<CompletableFuture<SybevexWardrobeRuntime.Thumbnail>> loader) {
        // A zero token means nothing is tracked for this key, and the loader is not invoked.
        long request = publishedThumbnails.beginRequest(key);
        if (request == 0L) return;
        CompletableFuture<SybevexWardrobeRuntime.Thumbnail> loading;
        try {
            // A loader that throws, or that returns null, marks the key as failed at once, but
            // only if the token was still accepted.
            loading = Objects.requireNonNull(loader.get(), "thumbnail request");
        } catch (RuntimeException failure) {
            if (publishedThumbnails.completeRequest(key, request)) {
                failedPublishedThumbnails.add(key);
            }
            return;
        }
        // IOException is checked and cannot leave the lambda, so it is wrapped. It then arrives as
        // completionFailure in the next stage.
        loading.thenApplyAsync(thumbnail -> {
            try {
                return WardrobeEmoteThumbnailTexture.decode(thumbnail);
            } catch (IOException invalid) {
                throw new CompletionException(invalid);
            }
        }, class_156.method_27958()).whenCompleteAsync((decoded, completionFailure) -> {
            // If the token is no longer accepted, nothing will own the decoded image, so it is
            // closed here.
            if (!publishedThumbnails.completeRequest(key, request)) {
                if (decoded != null) decoded.close();
                return;
            }
            if (completionFailure != null || decoded == null) {
                failedPublishedThumbnails.add(key);
                return;
            }
            // The decoded image is closed once create returns, whether create succeeded or threw.
            try (WardrobeEmoteThumbnailTexture.Decoded resource = decoded) {
                publishedThumbnails.install(key,
                        WardrobeEmoteThumbnailTexture.create(field_22787, key.identity(), decoded));
            } catch (RuntimeException invalid) {
                failedPublishedThumbnails.add(key);
            }
        }, field_44944);
    }

    private void renderEmoteThumbnailFallback(class_332 graphics, PixelRect canvas) {
        // The spinner is at most 24 px across. Below 3 px nothing is drawn.
        int size = Math.min(
                24,
                Math.min(canvas.width() - 2, canvas.height() - 2));
        if (size < 3) return;
        double radius = size / 2.0 - 1.0;
        // The spinner turns only when this option value is above zero. Otherwise it is drawn still
        // at phase 0.
        boolean animated = field_22787.field_1690.method_42453().method_41753() > 0.0;
        // One full turn per second.
        double phase = animated ? System.nanoTime() % 1_000_000_000L / 1_000_000_000.0 * Math.PI * 2.0 : 0.0;
        int centerX = canvas.x() + canvas.width() / 2;
        int centerY = canvas.y() + canvas.height() / 2;
        for (int step = 0; step < 24; step++) {
            double angle = phase + step * Math.PI * 2.0 / 24.0;
            int x = centerX + (int) Math.round(Math.cos(angle) * radius);
            int y = centerY + (int) Math.round(Math.sin(angle) * radius);
            // Alpha ramps from 48 at step 0 to 255 at step 23 (48 + 207), giving a fading tail.
            int alpha = 48 + step * 207 / 23;
            graphics.method_25294(x, y, x + 1, y + 1, (theme.text() & 0xFFFFFF) | (alpha << 24));
        }
    }

    private void resetCatalogueScroll() {
        marketplaceEmoteHover.reset();
        hoveredEmoteSample = null;
        draggingCatalogueScrollbar = false;
        catalogueScrollOffset = 0.0;
        catalogueScrollTarget = 0.0;
        catalogueScrollMaximum = 0.0;
        catalogueScrollFrameNanos = 0L;
        catalogueScrollInputNanos = 0L;
        catalogueSnapPending = false;
    }

    private void advanceCatalogueScroll() {
        long now = System.nanoTime();
        // The first frame only records the time. Otherwise elapsed would be measured from zero and
        // the offset would jump.
        if (catalogueScrollFrameNanos == 0L) {
            catalogueScrollFrameNanos = now;
            return;
        }
        // The snap to a row boundary is applied only after 140 ms with no scroll input.
        if (catalogueSnapPending
                && now - catalogueScrollInputNanos >= 140000000L) {
            catalogueScrollTarget = catalogueSnapOffset(
                    catalogueScrollTarget, catalogueScrollMaximum, catalogueRowStride);
            catalogueSnapPending = false;
        }
        double elapsed = (now - catalogueScrollFrameNanos) / 1_000_000_000.0;
        catalogueScrollOffset = catalogueSmoothOffset(
                catalogueScrollOffset, catalogueScrollTarget, elapsed);
        catalogueScrollFrameNanos = now;
    }

    private void saleInfoCircle(class_332 graphics, PixelRect rect) {
        NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED,
                theme.saleInfoSprite(), rect.x(), rect.y(), rect.width(), rect.height(), theme.error());
    }

    private String fit(String value, int maximumWidth) {
        // The value is returned unchanged when the width is not positive or the value already
        // fits.
        if (maximumWidth <= 0 || field_22793.method_1727(value) <= maximumWidth) return value;
        String ellipsis = "…";
        int usable = Math.max(0, maximumWidth - field_22793.method_1727(ellipsis));
        StringBuilder output = new StringBuilder();
        // Characters are kept while the prefix fits in the width left after the ellipsis.
        for (int index = 0; index < value.length(); index++) {
            String next = output + String.valueOf(value.charAt(index));
            if (field_22793.method_1727(next) > usable) break;
            output.append(value.charAt(index));
        }
        return output + ellipsis;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Repeated close requests are ignored while a close is pending.
        if (closingRequested) return;
        // With the settings popup open, a close request only dismisses the popup and keeps the
        // wardrobe open.
        if (settingsPopup != null) {
            settingsPopup.cancel();
            finishDismissedSettingsPopup();
            return;
        }
        closingRequested = true;
        status = WardrobeTemporaryWorld.savingMessage().getString();
        statusError = false;
        continueClosingWhenSynchronized();
    }

    private void continueClosingWhenSynchronized() {
        // The close stays requested while any of these operations is busy. A later call is needed
        // to start the sync once they are all idle.
        if (!closingRequested || closingSync != null
                || coreOperationBusy || skinOperationBusy || accessoryHistoryBusy
                || LocalEquippedCosmeticRuntime.isBusy() || capeSelectionPending
                || MinecraftCapeRuntime.busy()
                || (settingsPopup != null && settingsPopup.busy())
                || LocalEmoteWheelRuntime.instance().isBusy()) {
            return;
        }
        // A non-null closingSync blocks a second sync from starting while this one is pending.
        closingSync = CompletableFuture.allOf(
                SybevexWardrobeRuntime.cloudSyncBarrier(),
                MinecraftCapeRuntime.save());
        closingSync.whenCompleteAsync((ignored, failure) -> {
            // If another screen has replaced this one, the result is ignored.
            if (field_22787.field_1755 != this) return;
            // On failure the close request is cleared, so closing again retries the whole sync.
            if (failure != null) {
                closingSync = null;
                closingRequested = false;
                status = "Minecraft cape was not saved. Close the wardrobe to retry.";
                statusError = true;
                return;
            }
            finishClose();
        }, field_44944);
    }

    private void finishClose() {
        // The close sound plays at most once, even if finishClose runs again.
        if (!closingSoundPlayed) {
            WardrobeSounds.close(field_22787);
            closingSoundPlayed = true;
        }
        if (WardrobeTemporaryWorld.isActive()) {
            WardrobeTemporaryWorld.close(field_22787);
        } else {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25432() {
        // The finally block makes sure the retained UI is deactivated and the superclass cleanup
        // runs, even if releasing any resource throws.
        try {
            discardSkinImportDraft();
            previousSkin.close();
            WardrobeTemporaryWorld.setPreviewActorCrouching(field_22787, false);
            if (settingsPopup != null) {
                settingsPopup.cancel();
                settingsPopup = null;
            }
            sessionErrorPanel.close();
            sessionErrorPanel.clearExpanded();
            sessionErrorIconRect = null;
            sessionErrorPanelRect = null;
            sessionErrorScrollRect = null;
            equippedHover.update(null);
            marketplaceEmoteHover.reset();
            equippedEmoteHover.reset();
            hoveredEmoteSample = null;
            WardrobeActorEmotePreviewRuntime.leaveWardrobe();
            rotatingActor = false;
            draggingCatalogueScrollbar = false;
            dragMode = DragMode.NONE;
            // Marked disposed before the avatar textures are released and the maps cleared.
            creatorAvatarsDisposed = true;
            for (CreatorAvatar avatar : creatorAvatars.values()) {
                field_22787.method_1531().method_4615(avatar.textureId());
            }
            creatorAvatars.clear();
            loadingCreatorAvatars.clear();
            failedCreatorAvatars.clear();
            releaseDollState();
            releaseCardPreviewStates();
            if (capePreviewBodyTextureId != null) {
                field_22787.method_1531().method_4615(capePreviewBodyTextureId);
                capePreviewBodyTextureId = null;
            }
            cardPreviews.close();
            publishedThumbnails.close();
            failedPublishedThumbnails.clear();
            failedHoveredEmotePreviews.clear();
            clearHoveredOutfitPreview();
            clearOutfitCardPreviews();
            cardPoses.clear();
            variantViews.clear();
            capePresentationViews.clear();
            capeCycles.clear();
            minecraftCapeCycles.clear();
            minecraftCapeViews.clear();
            WardrobeActorCosmeticPreviewRuntime.clearAll();
            WardrobeActorSkinRuntime.clear();
        } finally {
            retainedUi.deactivate();
            super.method_25432();
        }
    }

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
}
