package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.IncrementalNumber;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.LocalSavedOutfitStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.PreviewBounds;
import dev.sybevex.editor.core.WardrobeGroupCatalogue;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import net.minecraft.class_2960;
import net.minecraft.class_437;
import net.minecraft.class_8685;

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
}
