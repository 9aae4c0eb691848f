/*
 * Lists the cosmetic packages found by scanning the game directory, filters them by body-slot
 * category, previews the selected one on a posed player model and equips or unequips it through
 * LocalEquippedCosmeticRuntime. Each frame, the render pass rebuilds a retained UI tree from the
 * current state, copies each slot's bounds onto its widget, and then draws the player preview,
 * texture palette, hover mannequin and metadata panel directly. A selection is imported into a
 * pending trio of fields and moves into the active fields only after its textures have been
 * prepared once during rendering. Equip, texture-variant and hover-import work runs
 * asynchronously, and each callback checks a generation counter and whether this screen is still
 * current before it changes any state. method_25432 bumps those counters and closes the texture
 * registries.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.CosmeticMetadata;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.CosmeticSourceFormat;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.EditorSession;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedTextureVariant;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiImageResolver;
import dev.sybevex.editor.minecraft.ui.FabricUiPreviewDelegate;
import dev.sybevex.editor.minecraft.ui.FabricUiTheme;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Wardrobe screen that lists cosmetic packages from the game directory's sybevex/dev/cosmetics
 * folder, previews the selection on a posed player model and equips through
 * LocalEquippedCosmeticRuntime. The retained UI tree decides the layout, and the widgets are moved
 * into its slot bounds on every frame.
 */
public final class LocalCosmeticWardrobeScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * ARGB colours used by the direct drawing calls that run after the retained tree renders. The
     * alpha byte comes first, so a value starting 0xFF is opaque and 0xC5 or 0x66 is translucent.
     */
    private static final int PANEL = 0xC51A2025;
    private static final int VIEWPORT = 0x6610151A;
    private static final int BORDER = 0xCC52616A;
    private static final int TEXT = 0xFFE7ECEF;
    private static final int MUTED_TEXT = 0xFFA7B2B9;
    private static final int ERROR = 0xFFF07C78;
    /**
     * Pixel sizes shared by retainedRoot and the fallback branch of layout(). Both must keep the
     * same values, or the fallback rectangles used before the first render will disagree with the
     * retained bounds that replace them.
     */
    private static final int MARGIN = 10;
    private static final int GAP = 8;
    private static final int HEADER_HEIGHT = 80;
    private static final int FOOTER_HEIGHT = 20;
    private static final int CATEGORY_BAR_HEIGHT = 26;
    private static final int CATALOGUE_HEADER_HEIGHT = 20;
    private static final int SCROLL_BUTTON_HEIGHT = 18;
    /**
     * Compared against screen width minus both margins. A width of 280 gives 260 and the
     * side-by-side layout; a width of 279 gives 259 and the stacked layout.
     */
    private static final int MIN_WIDE_CONTENT_WIDTH = 260;
    /**
     * hoverCache keeps at most three imported cosmetics. The pointer must stay on one card for 200
     * ms before an import starts, and after it leaves, the hover model stays resident for 700 ms.
     */
    private static final int HOVER_CPU_CACHE_SIZE = 3;
    private static final long HOVER_DEBOUNCE_MILLIS = 200L;
    private static final long HOVER_RELEASE_MILLIS = 700L;
    /**
     * Both scales feed fixedPlayerScale, which takes the smaller of height-based and width-based
     * sizes, so the model fits whichever viewport side is tighter.
     */
    private static final float NATIVE_HEIGHT_SCALE = 0.42F;
    private static final float NATIVE_WIDTH_SCALE = 0.4F;
    /**
     * Vertical look-at target for the main preview, passed in the same slot where the hover
     * mannequin passes the camera's targetYBlocks.
     */
    private static final float FIXED_PLAYER_CENTER_Y = 0.9F;

    /**
     * Palette geometry used by both texturePalettePanel and textureSwatch, so drawing and click
     * hit-testing always agree on where each swatch sits.
     */
    private static final int PALETTE_SWATCH_SIZE = 18;
    private static final int PALETTE_COLUMNS = 4;
    private static final int PALETTE_PADDING = 5;
    private static final int PALETTE_GAP = 3;

    /**
     * Each slot id names both a node in retainedRoot and a key in retainedWidgets;
     * synchronizeRetainedWidgets uses that shared key to place each widget inside its node's
     * bounds.
     */
    private static final Identifier ROOT_ID = id("local-wardrobe/root");
    private static final Identifier PREVIEW_ID = id("local-wardrobe/preview");
    private static final Identifier CATEGORY_BAR_ID = id("local-wardrobe/category-bar");
    private static final Identifier CATALOGUE_PANEL_ID = id("local-wardrobe/catalogue-panel");
    private static final Identifier CATALOGUE_LIST_SLOT_ID = id("local-wardrobe/catalogue-list-slot");
    private static final Identifier SCROLL_UP_SLOT_ID = id("local-wardrobe/scroll-up-slot");
    private static final Identifier SCROLL_DOWN_SLOT_ID = id("local-wardrobe/scroll-down-slot");
    private static final Identifier REFRESH_SLOT_ID = id("local-wardrobe/refresh-slot");
    private static final Identifier FOLDER_SLOT_ID = id("local-wardrobe/folder-slot");
    private static final Identifier EQUIP_SLOT_ID = id("local-wardrobe/equip-slot");
    private static final Identifier EMOTES_SLOT_ID = id("local-wardrobe/emotes-slot");
    private static final Identifier SETTINGS_SLOT_ID = id("local-wardrobe/settings-slot");
    private static final Identifier DONE_SLOT_ID = id("local-wardrobe/done-slot");
    private static final Identifier TEXTURE_SLOT_ID = id("local-wardrobe/texture-slot");
    /**
     * Styles refer to theme tokens by name; FabricUiTheme.defaultTheme() is the theme passed at
     * render time.
     */
    private static final UiStyle ROOT_STYLE = UiStyle.none();
    private static final UiStyle PANEL_STYLE = surfaceStyle("color.surface", "metric.radius.medium");
    private static final UiStyle RAISED_STYLE = surfaceStyle("color.surface.raised", "metric.radius.medium");
    private static final UiStyle HEADING_STYLE = textStyle("color.text", "typography.heading");
    private static final UiStyle TEXT_STYLE = textStyle("color.text", "typography.body");
    private static final UiStyle MUTED_STYLE = textStyle("color.text.muted", "typography.body");

    private final class_437 parent;
    private final EditorSession session;
    private final LocalCosmeticCatalogue catalogue;
    private final CosmeticPreviewPlanner previewPlanner;
    private final Path gameDirectory;
    private final Path displayedCosmeticsDirectory;
    /**
     * Last load or prepare failure message per source path. It switches a card to the ERROR badge
     * and stops updateHoverPreview from retrying that file. Refresh trims it to the paths that
     * were scanned.
     */
    private final Map<Path, String> loadErrors = new LinkedHashMap<>();
    /**
     * The third constructor argument true makes this LinkedHashMap access-ordered, so each get
     * moves an entry to the end and the first entry in iteration is the least recently used;
     * rememberHoverImport evicts from the front.
     */
    private final Map<Path, ImportedCosmetic> hoverCache = new LinkedHashMap<>(16, 0.75F, true);
    private final Map<WardrobeCategory, class_4185> categoryButtons = new EnumMap<>(WardrobeCategory.class);
    private final FabricUiHost retainedUi;
    /**
     * Slot id to widget for everything placed by the retained layout. It is cleared at the start
     * of method_25426 so widgets from an earlier build are not repositioned.
     */
    private final Map<Identifier, class_339> retainedWidgets = new LinkedHashMap<>();
    private List<LocalCosmeticCatalogue.Entry> entries = List.of();
    private WardrobeCosmeticList catalogueList;
    private class_4185 equipButton;
    private class_4185 textureVariantButton;
    private VanillaPlayerPoseSampler poseSampler;
    private WardrobeCategory selectedCategory = WardrobeCategory.ALL;
    /**
     * highlightedEntry is the clicked card, activeEntry is the cosmetic whose textures are
     * prepared and shown, and the pending trio holds an import whose textures have not yet been
     * prepared during a frame.
     */
    private LocalCosmeticCatalogue.Entry highlightedEntry;
    private LocalCosmeticCatalogue.Entry activeEntry;
    private ImportedCosmetic activeCosmetic;
    private NativeCosmeticTextureRegistry activeTextures;
    private LocalCosmeticCatalogue.Entry pendingEntry;
    private ImportedCosmetic pendingCosmetic;
    private NativeCosmeticTextureRegistry pendingTextures;
    private NativeCosmeticTextureRegistry hoverTextures;
    /**
     * Hover state: candidate is the card under the pointer, the two timestamps drive debounce and
     * release, generation invalidates stale async imports, loadingSource is non-null while one
     * import runs, and the ready pair is what the mannequin draws.
     */
    private LocalCosmeticCatalogue.Entry hoverCandidate;
    private long hoverCandidateSinceMillis;
    private long hoverLastSeenMillis;
    private long hoverGeneration;
    private Path hoverLoadingSource;
    private LocalCosmeticCatalogue.Entry hoverReadyEntry;
    private ImportedCosmetic hoverReadyCosmetic;
    /**
     * Render states currently bound in NativeCosmeticPreviewRegistry. Each must be unbound before
     * it is replaced and when the screen closes, which the release methods handle.
     */
    private PlayerRenderState boundPreviewState;
    private PlayerRenderState boundHoverPreviewState;
    private String status = "Scanning the developer cosmetics folder...";
    private boolean statusError;
    private boolean catalogueScanned;
    private float animationTicks;
    /**
     * Source to select after the first successful scan; refreshCatalogue sets it to null after
     * that scan.
     */
    private Path preferredSource;
    /**
     * Snapshot of the runtime's equipped set and busy flag from the previous observeEquippedState
     * call, used to decide whether the whole card list needs rebuilding.
     */
    private Set<Path> observedEquippedSources = Set.of();
    private boolean equippedObservationInitialized;
    private boolean observedEquipBusy;
    /**
     * Non-null while an equip or unequip started here is in flight. It overrides the button label
     * and blocks refresh and further toggles.
     */
    private String equipOperationLabel;
    private long equipOperationGeneration;
    /**
     * "default" is only a placeholder; commitPendingPreview replaces it with the equipped variant
     * or the cosmetic's first variant.
     */
    private String activeTextureVariantId = "default";
    private String hoveredTextureVariantId;
    private boolean texturePaletteOpen;
    /**
     * Counters compared inside async callbacks. Incrementing one makes every callback already in
     * flight for that kind of operation return without effect.
     */
    private long textureVariantOperationGeneration;

    /**
     * Public entry point with no preferred source, so the first scan selects nothing unless a
     * selection was already pending.
     */
    public LocalCosmeticWardrobeScreen(class_437 parent) {
        this(parent, null);
    }

    /**
     * Opens the wardrobe with preferredSource, which refreshCatalogue selects first if the scan
     * finds it as a .sybevex package.
     */
    LocalCosmeticWardrobeScreen(class_437 parent, Path preferredSource) {
        this(
            parent,
            new EditorSession(),
            new LocalCosmeticCatalogue(),
            new CosmeticPreviewPlanner(),
            preferredSource
        );
    }

    /**
     * Accepts injected collaborators, for example substitute catalogues or planners; no preferred
     * source is set.
     */
    LocalCosmeticWardrobeScreen(
        class_437 parent,
        EditorSession session,
        LocalCosmeticCatalogue catalogue,
        CosmeticPreviewPlanner previewPlanner
    ) {
        this(parent, session, catalogue, previewPlanner, null);
    }

    private LocalCosmeticWardrobeScreen(
        class_437 parent,
        EditorSession session,
        LocalCosmeticCatalogue catalogue,
        CosmeticPreviewPlanner previewPlanner,
        Path preferredSource
    ) {
        // Every collaborator except preferredSource is required, so a null argument fails here
        // with the parameter name as the message.
        super(class_2561.method_43470("Wardrobe"));
        this.parent = Objects.requireNonNull(parent, "parent");
        this.session = Objects.requireNonNull(session, "session");
        this.catalogue = Objects.requireNonNull(catalogue, "catalogue");
        this.previewPlanner = Objects.requireNonNull(previewPlanner, "previewPlanner");
        this.preferredSource = preferredSource;
        class_310 client = class_310.method_1551();
        this.retainedUi = FabricUiHost.create(
            client,
            FabricUiImageResolver.NONE,
            FabricUiPreviewDelegate.NO_OP
        );
        // The active and hover previews each get their own registry, so clearing the hover model
        // never drops textures the main preview still uses. Pending registries are created per
        // selection.
        this.activeTextures = new NativeCosmeticTextureRegistry(client);
        this.hoverTextures = new NativeCosmeticTextureRegistry(client);
        this.gameDirectory = client.field_1697.toPath();
        // Shown in the header and status text. openSybevexFolder asks the catalogue for the
        // directory instead.
        this.displayedCosmeticsDirectory = gameDirectory.resolve("sybevex").resolve("dev").resolve("cosmetics");
    }

    /**
     * Builds every widget from scratch. If dev mode is off, it defers a switch back to the parent
     * through execute and only makes that switch if this screen is still current, so a screen
     * opened in between is not replaced.
     */
    @Override
    protected void method_25426() {
        retainedWidgets.clear();
        if (!SybevexDevMode.enabled()) {
            field_22787.execute(() -> {
                if (field_22787.field_1755 == this) {
                    field_22787.method_1507(parent);
                }
            });
            return;
        }
        LocalEquippedCosmeticRuntime.ensureLoaded();
        Layout layout = layout();
        categoryButtons.clear();
        // Keeps the catalogue's scroll offset across rebuilds; without this, every rebuild would
        // jump back to the top of the list.
        double retainedCatalogueScroll = catalogueList == null ? 0.0D : catalogueList.method_25341();

        // Split each toolbar row evenly; the last button takes the rounding remainder.
        int rowWidth = Math.max(4, field_22789 - MARGIN * 2);
        int primaryButtonWidth = Math.max(1, (rowWidth - GAP * 3) / 4);
        int lastPrimaryButtonWidth = Math.max(1, rowWidth - primaryButtonWidth * 3 - GAP * 3);
        int secondaryButtonWidth = Math.max(1, (rowWidth - GAP) / 2);
        int lastSecondaryButtonWidth = Math.max(1, rowWidth - secondaryButtonWidth - GAP);
        addRetainedWidget(REFRESH_SLOT_ID, class_4185.method_46430(
            class_2561.method_43470("Refresh"),
            button -> refreshCatalogue()
        ).method_46434(MARGIN, 32, primaryButtonWidth, 20).method_46431());
        addRetainedWidget(FOLDER_SLOT_ID, class_4185.method_46430(
            class_2561.method_43470("Open Dev Folder"),
            button -> openSybevexFolder()
        ).method_46434(MARGIN + primaryButtonWidth + GAP, 32, primaryButtonWidth, 20)
            .method_46436(class_7919.method_47407(class_2561.method_43470(
                "Open the developer cosmetic folder in your file manager")))
            .method_46431());
        equipButton = addRetainedWidget(EQUIP_SLOT_ID, class_4185.method_46430(
            class_2561.method_43470("Equip"),
            button -> toggleEquippedCosmetic()
        ).method_46434(MARGIN + primaryButtonWidth * 2 + GAP * 2, 32, primaryButtonWidth, 20)
            .method_46436(class_7919.method_47407(class_2561.method_43470(
                "Equip up to six developer cosmetics, or unequip the selected one")))
            .method_46431());
        addRetainedWidget(EMOTES_SLOT_ID, class_4185.method_46430(
            class_2561.method_43470("Emotes"),
            button -> openEmoteWheelSetup()
        ).method_46434(MARGIN + primaryButtonWidth * 3 + GAP * 3, 32, lastPrimaryButtonWidth, 20)
            .method_46436(class_7919.method_47407(class_2561.method_43470(
                "Set up the eight-slot wheel or open the full emote runner")))
            .method_46431());

        addRetainedWidget(SETTINGS_SLOT_ID, class_4185.method_46430(
            class_2561.method_43470("Settings"),
            button -> openSettings()
        ).method_46434(MARGIN, 56, secondaryButtonWidth, 20)
            .method_46436(class_7919.method_47407(class_2561.method_43470(
                "Configure Sybevex client and optional-mod compatibility settings")))
            .method_46431());

        addRetainedWidget(DONE_SLOT_ID, class_4185.method_46430(
            class_2561.method_43470("Done"),
            button -> method_25419()
        ).method_46434(MARGIN + secondaryButtonWidth + GAP, 56, lastSecondaryButtonWidth, 20).method_46431());

        // Caps the Colors button at 52 px but lets it shrink on narrow previews;
        // updateTextureVariantButton hides it unless the active cosmetic has more than one texture
        // variant.
        int textureButtonWidth = Math.min(52, Math.max(1, layout.preview().width() - 12));
        textureVariantButton = addRetainedWidget(TEXTURE_SLOT_ID, class_4185.method_46430(
            class_2561.method_43470("Colors"),
            button -> toggleTexturePalette()
        ).method_46434(layout.preview().right() - textureButtonWidth - 6, layout.preview().top() + 22, textureButtonWidth, 20)
            .method_46436(class_7919.method_47407(class_2561.method_43470("Open the texture palette")))
            .method_46431());

        // The list starts from the current filtered options and the highlighted source, and
        // reports clicks to selectEntry, which imports the clicked file.
        catalogueList = addRetainedWidget(CATALOGUE_LIST_SLOT_ID, new WardrobeCosmeticList(
            class_310.method_1551(),
            class_2561.method_43470("Development cosmetics"),
            layout.catalogue().left(),
            layout.catalogue().top(),
            layout.catalogue().width(),
            layout.catalogue().height(),
            catalogueOptions(),
            highlightedEntry == null ? null : highlightedEntry.source(),
            this::selectEntry
        ));
        catalogueList.method_25307(retainedCatalogueScroll);
        // Uses the same predicate as retainedRoot, so these widgets are only registered when their
        // slots exist in the tree; otherwise synchronizeRetainedWidgets would find no bounds for
        // them.
        if (showCatalogueScrollControls()) {
            addRetainedWidget(SCROLL_UP_SLOT_ID, class_4185.method_46430(
                class_2561.method_43470("^"),
                button -> scrollCatalogue(-1)
            ).method_46434(layout.scrollUp().left(), layout.scrollUp().top(), layout.scrollUp().width(), layout.scrollUp().height())
                .method_46431());
            addRetainedWidget(SCROLL_DOWN_SLOT_ID, class_4185.method_46430(
                class_2561.method_43470("v"),
                button -> scrollCatalogue(1)
            ).method_46434(layout.scrollDown().left(), layout.scrollDown().top(), layout.scrollDown().width(), layout.scrollDown().height())
                .method_46431());
        }
        addCategoryWidgets(layout.categoryBar());

        // Only the first build scans the folder; later builds reuse entries and the current
        // selection.
        if (!catalogueScanned) {
            refreshCatalogue();
        }
        // Labels and enabled states depend on runtime and selection state, which may have changed
        // while the widgets did not exist.
        updateEquipButton();
        updateTextureVariantButton();
    }

    @Override
    public void method_49589() {
        super.method_49589();
        retainedUi.open();
    }

    /**
     * Each tick advances the animation clock used for the idle pose and polls the runtime, so
     * equips finished elsewhere still update the buttons and badges.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        retainedUi.tick();
        animationTicks += 1.0F;
        observeEquippedState();
    }

    /**
     * The order matters: the retained render computes the slot bounds, the sync moves widgets into
     * them, and layout() then reads the same bounds. The player preview draws before
     * super.method_25394 so widgets sit above it, while the palette and hover mannequin draw
     * afterwards on top of the widgets.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        retainedUi.render(
            retainedRoot(),
            new UiRect(0.0D, 0.0D, field_22789, field_22790),
            FabricUiTheme.defaultTheme(),
            graphics,
            field_22793
        );
        synchronizeRetainedWidgets();
        Layout layout = layout();
        updateTexturePaletteHover(layout.preview(), mouseX, mouseY);
        // The hover binding from the previous frame is dropped every frame and re-bound only if
        // the mannequin is drawn again.
        releaseBoundHoverPreviewState();
        WardrobeCosmeticList.CardTarget hoverTarget = catalogueList == null ? null
            : catalogueList.cardAt(mouseX, mouseY).orElse(null);
        updateHoverPreview(hoverTarget);
        // A preview exception is turned into a status message instead of escaping the render pass;
        // the widgets and panels below still draw on that frame.
        try {
            extractNativePlayer(graphics, layout.preview(), partialTick);
        } catch (RuntimeException exception) {
            handlePreviewFailure(exception);
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        extractTexturePalette(graphics, layout.preview());
        if (hoverTarget != null) {
            try {
                extractHoverMannequin(graphics, hoverTarget, partialTick);
            } catch (RuntimeException exception) {
                failHoverPreview(hoverTarget.entry(), exception);
            }
        }
        // Information priority: the hovered card, then the active cosmetic, then the highlighted
        // card.
        LocalCosmeticCatalogue.Entry informationEntry = hoverTarget == null
            ? activeEntry == null ? highlightedEntry : activeEntry
            : hoverTarget.entry();
        extractMetadataPanel(graphics, layout.preview(), informationEntry);
        graphics.method_51433(
            this.field_22793,
            activeEntry == null
                ? "WARDROBE PREVIEW"
                : fit("WEARING IN PREVIEW: " + activeEntry.metadata().displayName(), Math.max(1, layout.preview().width() - 14)),
            layout.preview().left() + 7,
            layout.preview().top() + 7,
            MUTED_TEXT,
            false
        );
        // Drawn over the empty list area when no entries exist or none match the selected
        // category.
        if (filteredEntries().isEmpty()) {
            graphics.method_51433(
                this.field_22793,
                fit(emptyCatalogueMessage(), Math.max(1, layout.catalogue().width() - 12)),
                layout.catalogue().left() + 6,
                layout.catalogue().top() + 8,
                MUTED_TEXT,
                false
            );
        }
    }

    /**
     * Rebuilt on every frame from live state, including status text, card counts and the wide or
     * stacked arrangement. Slots are empty panels whose only role is to give a widget its bounds.
     */
    private UiNode retainedRoot() {
        UiNode header = UiComponents.panel(
            id("local-wardrobe/header"),
            LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(-1.0D, HEADER_HEIGHT)
                .padding(new Insets(4.0D, MARGIN, 4.0D, MARGIN))
                .build(),
            PANEL_STYLE,
            UiComponents.text(
                id("local-wardrobe/title"),
                field_22785.getString(),
                fixedHeightLayout(LayoutDirection.COLUMN, 20.0D, 0.0D),
                HEADING_STYLE
            ),
            UiComponents.text(
                id("local-wardrobe/folder"),
                "Folder: " + displayedCosmeticsDirectory,
                fixedHeightLayout(LayoutDirection.COLUMN, 12.0D, 0.0D),
                MUTED_STYLE
            ),
            UiComponents.panel(
                id("local-wardrobe/primary-toolbar"),
                fixedHeightLayout(LayoutDirection.ROW, 20.0D, GAP),
                UiStyle.none(),
                growingSlot(REFRESH_SLOT_ID, 20.0D),
                growingSlot(FOLDER_SLOT_ID, 20.0D),
                growingSlot(EQUIP_SLOT_ID, 20.0D),
                growingSlot(EMOTES_SLOT_ID, 20.0D)
            ),
            UiComponents.panel(
                id("local-wardrobe/secondary-toolbar"),
                fixedHeightLayout(LayoutDirection.ROW, 20.0D, GAP),
                UiStyle.none(),
                growingSlot(SETTINGS_SLOT_ID, 20.0D),
                growingSlot(DONE_SLOT_ID, 20.0D)
            )
        );
        // Overlay node holding the preview area; the texture slot is aligned to the end
        // horizontally and the start vertically, which places the Colors button in the preview's
        // top corner.
        UiNode preview = UiComponents.overlay(
            PREVIEW_ID,
            LayoutSpec.builder(LayoutDirection.OVERLAY)
                .preferredSize(-1.0D, 0.0D)
                .minimumSize(1.0D, 1.0D)
                .grow(1.0D)
                .padding(Insets.all(6.0D))
                .build(),
            RAISED_STYLE,
            UiComponents.panel(
                TEXTURE_SLOT_ID,
                LayoutSpec.builder(LayoutDirection.COLUMN)
                    .preferredSize(52.0D, 20.0D)
                    .alignment(LayoutAlignment.END, LayoutAlignment.START)
                    .build(),
                UiStyle.none()
            )
        );
        // One growing slot per enum constant, in declaration order, matching the order
        // addCategoryWidgets uses.
        List<UiNode> categorySlots = new ArrayList<>();
        for (WardrobeCategory category : WardrobeCategory.values()) {
            categorySlots.add(growingSlot(categorySlotId(category), 20.0D));
        }
        UiNode categoryBar = UiComponents.panel(
            CATEGORY_BAR_ID,
            LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(-1.0D, CATEGORY_BAR_HEIGHT)
                .padding(new Insets(3.0D, 4.0D, 3.0D, 4.0D))
                .gap(2.0D)
                .build(),
            PANEL_STYLE,
            categorySlots.toArray(UiNode[]::new)
        );
        // The stage's preferred size and its growth axis depend on wideLayout(), so it shares the
        // row with the catalogue when wide and the column when stacked.
        UiNode stage = UiComponents.panel(
            id("local-wardrobe/stage"),
            LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(wideLayout() ? 0.0D : -1.0D, wideLayout() ? -1.0D : 0.0D)
                .minimumSize(1.0D, 1.0D)
                .grow(1.0D)
                .gap(GAP)
                .build(),
            UiStyle.none(),
            preview,
            categoryBar
        );
        // The scroll slots are added only when the predicate allows them; layout() then finds no
        // bounds for them and falls back to a 1-pixel hidden rectangle.
        boolean showScrollControls = showCatalogueScrollControls();
        List<UiNode> catalogueChildren = new ArrayList<>();
        catalogueChildren.add(UiComponents.text(
            id("local-wardrobe/catalogue-count"),
            catalogueCountLabel(),
            LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0D, CATALOGUE_HEADER_HEIGHT).build(),
            MUTED_STYLE
        ));
        if (showScrollControls) {
            catalogueChildren.add(fullSlot(SCROLL_UP_SLOT_ID, SCROLL_BUTTON_HEIGHT));
        }
        catalogueChildren.add(UiComponents.panel(
            CATALOGUE_LIST_SLOT_ID,
            LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(-1.0D, 0.0D)
                .minimumSize(1.0D, 1.0D)
                .grow(1.0D)
                .build(),
            UiStyle.none()
        ));
        if (showScrollControls) {
            catalogueChildren.add(fullSlot(SCROLL_DOWN_SLOT_ID, SCROLL_BUTTON_HEIGHT));
        }
        // In the wide arrangement the catalogue takes 38% of the width, clamped to 140-270 px,
        // which is the same rule the fallback in layout() computes by hand.
        UiNode cataloguePanel = UiComponents.panel(
            CATALOGUE_PANEL_ID,
            wideLayout()
                ? LayoutSpec.builder(LayoutDirection.COLUMN)
                    .percentSize(0.38D, 1.0D)
                    .minimumSize(140.0D, 1.0D)
                    .maximumSize(270.0D, -1.0D)
                    .padding(Insets.all(3.0D))
                    .gap(2.0D)
                    .build()
                : LayoutSpec.builder(LayoutDirection.COLUMN)
                    .preferredSize(-1.0D, 0.0D)
                    .minimumSize(1.0D, 1.0D)
                    .grow(1.0D)
                    .padding(Insets.all(3.0D))
                    .gap(2.0D)
                    .build(),
            PANEL_STYLE,
            catalogueChildren.toArray(UiNode[]::new)
        );
        UiNode body = UiComponents.panel(
            id("local-wardrobe/body"),
            LayoutSpec.builder(wideLayout() ? LayoutDirection.ROW : LayoutDirection.COLUMN)
                .preferredSize(-1.0D, 0.0D)
                .grow(1.0D)
                .padding(new Insets(0.0D, MARGIN, 0.0D, MARGIN))
                .gap(GAP)
                .build(),
            UiStyle.none(),
            stage,
            cataloguePanel
        );
        // Errors use the normal text style and other statuses use the muted one, so a failure
        // stands out in the footer.
        UiNode footer = UiComponents.text(
            id("local-wardrobe/status"),
            status,
            LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0D, FOOTER_HEIGHT).build(),
            statusError ? TEXT_STYLE : MUTED_STYLE
        );
        return UiComponents.panel(
            ROOT_ID,
            LayoutSpec.fill(LayoutDirection.COLUMN),
            ROOT_STYLE,
            header,
            body,
            footer
        );
    }

    /**
     * Uses the same formula as the contentWidth check in layout()'s fallback branch, so the
     * retained tree and the fallback pick the same arrangement.
     */
    private boolean wideLayout() {
        return Math.max(2, field_22789 - MARGIN * 2) >= MIN_WIDE_CONTENT_WIDTH;
    }

    /**
     * Registers the widget both for slot placement and with the screen via method_37063, and
     * returns it so callers can keep a typed field.
     */
    private <T extends class_339> T addRetainedWidget(Identifier slotId, T widget) {
        retainedWidgets.put(slotId, widget);
        return method_37063(widget);
    }

    /**
     * Bounds are rounded to whole pixels with a minimum of 1. Slots missing from this frame's tree
     * are skipped. The cosmetic list receives width, height and y together through method_57714;
     * other widgets get x, y and width only, and keep the height they were built with.
     */
    private void synchronizeRetainedWidgets() {
        for (Map.Entry<Identifier, class_339> entry : retainedWidgets.entrySet()) {
            UiRect bounds = retainedUi.bounds(entry.getKey());
            if (bounds == null) {
                continue;
            }
            int x = (int) Math.round(bounds.x());
            int y = (int) Math.round(bounds.y());
            int widgetWidth = Math.max(1, (int) Math.round(bounds.width()));
            int widgetHeight = Math.max(1, (int) Math.round(bounds.height()));
            class_339 widget = entry.getValue();
            if (widget instanceof WardrobeCosmeticList list) {
                list.method_57714(widgetWidth, widgetHeight, y);
                list.method_46421(x);
            } else {
                widget.method_46421(x);
                widget.method_46419(y);
                widget.method_25358(widgetWidth);
            }
        }
    }

    /**
     * A row or column that fills the parent's width at a fixed height, with the given gap between
     * its children.
     */
    private static LayoutSpec fixedHeightLayout(LayoutDirection direction, double height, double gap) {
        return LayoutSpec.builder(direction)
            .preferredSize(-1.0D, height)
            .gap(gap)
            .build();
    }

    private static UiNode fullSlot(Identifier slotId, double height) {
        return UiComponents.panel(
            slotId,
            fixedHeightLayout(LayoutDirection.COLUMN, height, 0.0D),
            UiStyle.none()
        );
    }

    /**
     * Zero preferred width plus grow 1 means sibling slots share the row's free space equally.
     */
    private static UiNode growingSlot(Identifier slotId, double height) {
        return UiComponents.panel(
            slotId,
            LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(0.0D, height)
                .grow(1.0D)
                .build(),
            UiStyle.none()
        );
    }

    /**
     * For example, HEAD becomes "local-wardrobe/category-head". The same id is used for the tree
     * slot and the widget key.
     */
    private static Identifier categorySlotId(WardrobeCategory category) {
        return id("local-wardrobe/category-" + category.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Surface styles fill with the colour token and use rounding and opacity 0.98; text styles
     * have no fill.
     */
    private static UiStyle surfaceStyle(String colorToken, String radiusToken) {
        return new UiStyle(colorToken, "color.text", "typography.body", radiusToken, null,
            true, 0.98D);
    }

    private static UiStyle textStyle(String colorToken, String typographyToken) {
        return new UiStyle(null, colorToken, typographyToken, null, null, false, 1.0D);
    }

    private static Identifier id(String path) {
        return Identifier.of("sybevex", path);
    }

    /**
     * With the palette open, a left click on a swatch selects that variant and is consumed before
     * any widget underneath sees it. All other clicks pass to the superclass using the converted
     * event coordinates.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        NativeInput.doubleClick(this, event);
        if (event.button() == 0 && texturePaletteOpen) {
            ImportedTextureVariant selected = textureVariantAt(layout().preview(), event.x(), event.y());
            if (selected != null) {
                selectTextureVariant(selected);
                return true;
            }
        }
        return super.method_25402(event.x(), event.y(), event.button());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /**
     * The generations are bumped first so any equip or texture callback still in flight returns
     * early. Hover and pending state are dropped before the registries close, and the finally
     * block deactivates the retained UI and runs the superclass teardown even if closing
     * activeTextures throws.
     */
    @Override
    public void method_25432() {
        equipOperationGeneration += 1L;
        textureVariantOperationGeneration += 1L;
        releaseBoundPreviewState();
        releaseBoundHoverPreviewState();
        invalidateHoverPreview(true);
        discardPendingPreview();
        hoverTextures.close();
        try {
            activeTextures.close();
        } finally {
            retainedUi.deactivate();
            super.method_25432();
        }
    }

    /**
     * The return target is a newly built wardrobe on the same parent rather than this instance, so
     * coming back starts with catalogueScanned false and triggers a fresh scan.
     */
    private void openEmoteWheelSetup() {
        class_437 freshWardrobe = new LocalCosmeticWardrobeScreen(parent);
        field_22787.method_1507(new EmoteWheelSetupScreen(freshWardrobe));
    }

    private void openSettings() {
        class_437 freshWardrobe = new LocalCosmeticWardrobeScreen(parent);
        field_22787.method_1507(new SybevexSettingsScreen(freshWardrobe));
    }

    /**
     * Asks the catalogue to create or locate the directory before opening it, so a missing folder
     * is created first. Any failure, including runtime exceptions from the platform open call,
     * becomes a status error.
     */
    private void openSybevexFolder() {
        try {
            Path developerCosmetics = catalogue.ensureCosmeticsDirectory(gameDirectory);
            class_156.method_668().method_60932(developerCosmetics);
            status = "Opened developer cosmetics: " + developerCosmetics;
            statusError = false;
        } catch (IOException | EditorImportException | RuntimeException exception) {
            setError("Could not open developer cosmetics", exception);
        }
    }

    /**
     * If the active cosmetic is already equipped, the click unequips it; otherwise it equips,
     * which requires a loaded .sybevex package. The entry and generation are captured so the
     * callback reports on the cosmetic that was clicked even if the selection changed meanwhile,
     * and does nothing if a newer operation started or the screen was replaced.
     */
    private void toggleEquippedCosmetic() {
        if (equipOperationLabel != null || LocalEquippedCosmeticRuntime.isBusy()) {
            return;
        }
        boolean shouldUnequip = activeEntry != null && LocalEquippedCosmeticRuntime.isEquipped(activeEntry.source());
        if (!shouldUnequip && (!isPackaged(activeEntry) || activeCosmetic == null)) {
            return;
        }
        LocalCosmeticCatalogue.Entry selectedEntry = activeEntry;
        long operationGeneration = ++equipOperationGeneration;
        CompletableFuture<?> operation;
        if (shouldUnequip) {
            equipOperationLabel = "Unequipping...";
            operation = LocalEquippedCosmeticRuntime.unequip(selectedEntry.source());
        } else {
            equipOperationLabel = "Equipping...";
            operation = LocalEquippedCosmeticRuntime.equip(selectedEntry, activeTextureVariantId);
        }
        // Shows the "Equipping..." or "Unequipping..." label and disables the button before the
        // future can complete.
        updateEquipButton();
        operation.whenCompleteAsync((ignored, failure) -> {
            if (operationGeneration != equipOperationGeneration || field_22787.field_1755 != this) {
                return;
            }
            equipOperationLabel = null;
            if (failure != null) {
                setError(
                    shouldUnequip ? "Could not unequip cosmetic" : "Could not equip cosmetic",
                    rootCause(failure)
                );
            } else {
                statusError = false;
                status = shouldUnequip
                    ? "Cosmetic unequipped."
                    : "Equipped " + selectedEntry.metadata().displayName() + ". "
                        + LocalEquippedCosmeticRuntime.equippedCount() + "/"
                        + LocalEquippedCosmeticRuntime.equippedCapacity() + " cosmetic slots are occupied.";
            }
            observeEquippedState();
        }, field_44944);
    }

    /**
     * Clears the hover id so a swatch hovered before closing does not keep overriding the
     * previewed variant.
     */
    private void toggleTexturePalette() {
        texturePaletteOpen = !texturePaletteOpen;
        hoveredTextureVariantId = null;
    }

    /**
     * The chosen variant is shown at once. When the cosmetic is equipped, the runtime is updated
     * too, and a failure puts the previous id back; when it is not equipped, the change affects
     * only this preview.
     */
    private void selectTextureVariant(ImportedTextureVariant selected) {
        if (activeCosmetic == null || LocalEquippedCosmeticRuntime.isBusy()) {
            return;
        }
        String previous = activeTextureVariantId;
        activeTextureVariantId = selected.id();
        hoveredTextureVariantId = null;
        updateTextureVariantButton();
        if (activeEntry != null && LocalEquippedCosmeticRuntime.isEquipped(activeEntry.source())) {
            long operationGeneration = ++textureVariantOperationGeneration;
            LocalEquippedCosmeticRuntime.selectTextureVariant(
                activeEntry.source(),
                selected.id()
            ).whenCompleteAsync((ignored, failure) -> {
                if (operationGeneration != textureVariantOperationGeneration || field_22787.field_1755 != this) {
                    return;
                }
                if (failure != null) {
                    activeTextureVariantId = previous;
                    setError("Could not select texture variant", rootCause(failure));
                } else {
                    statusError = false;
                    status = "Selected texture " + selected.displayName() + ".";
                }
                updateTextureVariantButton();
                observeEquippedState();
            }, field_44944);
        } else {
            status = "Previewing texture " + selected.displayName() + ".";
        }
    }

    /**
     * The button is visible only when the active cosmetic has at least two variants and is
     * disabled while the runtime is busy. Losing availability also closes the palette so no
     * swatches can be hit.
     */
    private void updateTextureVariantButton() {
        if (textureVariantButton == null) {
            return;
        }
        boolean available = activeCosmetic != null && activeCosmetic.textureVariants().size() > 1;
        textureVariantButton.field_22764 = available;
        textureVariantButton.field_22763 = available && !LocalEquippedCosmeticRuntime.isBusy();
        if (available) {
            ImportedTextureVariant variant = activeCosmetic.textureVariant(activeTextureVariantId);
            textureVariantButton.method_25355(class_2561.method_43470("Colors"));
            textureVariantButton.method_47400(class_7919.method_47407(
                class_2561.method_43470("Open texture palette - selected " + variant.displayName())
            ));
        } else {
            texturePaletteOpen = false;
            hoveredTextureVariantId = null;
        }
    }

    /**
     * Runs every frame before the player is prepared, so hovering a swatch immediately previews
     * that variant through prepareSelectedCosmetic.
     */
    private void updateTexturePaletteHover(Rect preview, double mouseX, double mouseY) {
        ImportedTextureVariant hovered = textureVariantAt(preview, mouseX, mouseY);
        hoveredTextureVariantId = hovered == null ? null : hovered.id();
    }

    /**
     * Linear scan over the variants; swatches do not overlap, so the first hit is the only one.
     */
    private ImportedTextureVariant textureVariantAt(Rect preview, double mouseX, double mouseY) {
        if (!texturePaletteOpen || activeCosmetic == null) {
            return null;
        }
        List<ImportedTextureVariant> variants = activeCosmetic.textureVariants();
        for (int index = 0; index < variants.size(); index++) {
            if (textureSwatch(preview, index).contains(mouseX, mouseY)) {
                return variants.get(index);
            }
        }
        return null;
    }

    /**
     * A variant with exactly three preview colours is split into thirds; with width 18 the bands
     * span 0-6, 6-12 and 12-18. Other variants get one colour from textureVariantColor. The
     * outline shows hover first, then selection, then the plain border. The label names the
     * hovered variant, or the selected one when nothing is hovered.
     */
    private void extractTexturePalette(class_332 graphics, Rect preview) {
        if (!texturePaletteOpen || activeCosmetic == null || activeCosmetic.textureVariants().size() < 2) {
            return;
        }
        Rect panel = texturePalettePanel(preview);
        fillPanel(graphics, panel, 0xEE151B20);
        List<ImportedTextureVariant> variants = activeCosmetic.textureVariants();
        for (int index = 0; index < variants.size(); index++) {
            ImportedTextureVariant variant = variants.get(index);
            Rect swatch = textureSwatch(preview, index);
            if (variant.previewColors().size() == 3) {
                for (int colorIndex = 0; colorIndex < 3; colorIndex++) {
                    graphics.method_25294(
                        swatch.left() + swatch.width() * colorIndex / 3,
                        swatch.top(),
                        swatch.left() + swatch.width() * (colorIndex + 1) / 3,
                        swatch.bottom(),
                        variant.previewColors().get(colorIndex)
                    );
                }
            } else {
                graphics.method_25294(
                    swatch.left(),
                    swatch.top(),
                    swatch.right(),
                    swatch.bottom(),
                    textureVariantColor(variant.id(), index)
                );
            }
            int outline = variant.id().equals(hoveredTextureVariantId)
                ? 0xFF7CE8D0
                : variant.id().equals(activeTextureVariantId) ? TEXT : BORDER;
            graphics.method_49601(
                swatch.left() - 1,
                swatch.top() - 1,
                swatch.width() + 2,
                swatch.height() + 2,
                outline
            );
        }
        String shownId = hoveredTextureVariantId == null
            ? activeTextureVariantId : hoveredTextureVariantId;
        String label = activeCosmetic.textureVariant(shownId).displayName();
        graphics.method_51433(
            this.field_22793,
            fit(label, panel.width() - PALETTE_PADDING * 2),
            panel.left() + PALETTE_PADDING,
            panel.bottom() - 11,
            TEXT,
            false
        );
    }

    /**
     * Example with five variants: 4 columns and 2 rows, width 10+72+9 = 91, height 10+36+3+13 =
     * 62, where the extra 13 px holds the label line. The top sits 46 px below the preview top,
     * below the Colors button at +22 with height 20.
     */
    private Rect texturePalettePanel(Rect preview) {
        int count = activeCosmetic.textureVariants().size();
        int columns = Math.min(PALETTE_COLUMNS, count);
        int rows = (count + PALETTE_COLUMNS - 1) / PALETTE_COLUMNS;
        int panelWidth = PALETTE_PADDING * 2
            + columns * PALETTE_SWATCH_SIZE
            + Math.max(0, columns - 1) * PALETTE_GAP;
        int panelHeight = PALETTE_PADDING * 2
            + rows * PALETTE_SWATCH_SIZE
            + Math.max(0, rows - 1) * PALETTE_GAP + 13;
        return new Rect(preview.right() - panelWidth - 6, preview.top() + 46, panelWidth, panelHeight);
    }

    /**
     * Row-major placement: index 5 falls in column 1, row 1, so its left edge is panel left + 5 +
     * 21 and its top is panel top + 5 + 21.
     */
    private Rect textureSwatch(Rect preview, int index) {
        Rect panel = texturePalettePanel(preview);
        int column = index % PALETTE_COLUMNS;
        int row = index / PALETTE_COLUMNS;
        return new Rect(
            panel.left() + PALETTE_PADDING + column * (PALETTE_SWATCH_SIZE + PALETTE_GAP),
            panel.top() + PALETTE_PADDING + row * (PALETTE_SWATCH_SIZE + PALETTE_GAP),
            PALETTE_SWATCH_SIZE,
            PALETTE_SWATCH_SIZE
        );
    }

    /**
     * The first variant is always a fixed grey. Other variants take three 7-bit slices of the id
     * hash, each added to 80, so every channel stays between 80 and 207 and the swatch is never
     * near-black or near-white.
     */
    private static int textureVariantColor(String id, int index) {
        if (index == 0) {
            return 0xFF78838A;
        }
        int hash = id.hashCode();
        int red = 80 + ((hash >>> 16) & 0x7F);
        int green = 80 + ((hash >>> 8) & 0x7F);
        int blue = 80 + (hash & 0x7F);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    /**
     * The first call always rebuilds. After that, the card list is rebuilt only when the equipped
     * set or busy flag changes, because badges depend on them; otherwise only the equip button
     * label is refreshed.
     */
    private void observeEquippedState() {
        Set<Path> equippedSources = LocalEquippedCosmeticRuntime.equippedSources();
        boolean busy = LocalEquippedCosmeticRuntime.isBusy();
        boolean changed = !equippedObservationInitialized
            || !Objects.equals(observedEquippedSources, equippedSources)
            || observedEquipBusy != busy;
        equippedObservationInitialized = true;
        observedEquippedSources = equippedSources;
        observedEquipBusy = busy;
        if (changed) {
            rebuildCatalogueOptions();
        } else {
            updateEquipButton();
        }
        updateTextureVariantButton();
    }

    /**
     * Label priority: in-flight operation label, then "Loading..." while busy, then "Unequip",
     * "Slots Full" or "Equip (n/cap)". For example, at 6 of 6 with an unequipped active cosmetic,
     * the label reads "Slots Full" and the button is disabled. A pending load also disables it,
     * because the pending cosmetic has not yet become active.
     */
    private void updateEquipButton() {
        if (equipButton == null) {
            return;
        }
        boolean busy = LocalEquippedCosmeticRuntime.isBusy();
        boolean activeIsEquipped = activeEntry != null
            && LocalEquippedCosmeticRuntime.isEquipped(activeEntry.source());
        int equippedCount = LocalEquippedCosmeticRuntime.equippedCount();
        int capacity = LocalEquippedCosmeticRuntime.equippedCapacity();
        boolean capacityReached = equippedCount >= capacity;

        String label = equipOperationLabel;
        if (label == null && busy) {
            label = "Loading...";
        } else if (label == null) {
            label = activeIsEquipped
                ? "Unequip"
                : capacityReached ? "Slots Full" : "Equip (" + equippedCount + "/" + capacity + ")";
        }
        equipButton.method_25355(class_2561.method_43470(label));
        equipButton.field_22763 = !busy
            && equipOperationLabel == null
            && pendingEntry == null
            && activeEntry != null
            && (activeIsEquipped
                || (!capacityReached && isPackaged(activeEntry) && activeCosmetic != null));
    }

    private void scrollCatalogue(int rows) {
        if (catalogueList != null) {
            catalogueList.scrollByRows(rows);
        }
    }

    /**
     * Skips creation when the bar cannot give each of the seven categories 3 px plus padding
     * (width under 29) or is shorter than 8 px. For a 300 px bar the inner width is 292 and each
     * slot is (292-12)/7 = 40; a label that does not fit with 6 px to spare falls back to its
     * compact letter.
     */
    private void addCategoryWidgets(Rect bar) {
        WardrobeCategory[] categories = WardrobeCategory.values();
        if (bar.width() < categories.length * 3 + 8 || bar.height() < 8) {
            return;
        }
        int slotGap = 2;
        int innerLeft = bar.left() + 4;
        int innerWidth = Math.max(1, bar.width() - 8);
        int slotWidth = Math.max(1, (innerWidth - slotGap * (categories.length - 1)) / categories.length);
        int slotTop = bar.top() + 3;
        int slotHeight = Math.max(1, bar.height() - 6);
        for (int index = 0; index < categories.length; index++) {
            WardrobeCategory category = categories[index];
            String fullLabel = category.label();
            String label = this.field_22793.method_1727(fullLabel) + 6 <= slotWidth
                ? fullLabel : category.compactLabel();
            class_4185 categoryButton = class_4185.method_46430(
                class_2561.method_43470(label),
                button -> selectCategory(category)
            ).method_46434(innerLeft + index * (slotWidth + slotGap), slotTop, slotWidth, slotHeight)
                .method_46436(class_7919.method_47407(class_2561.method_43470(category.tooltip())))
                .method_46431();
            categoryButtons.put(category, categoryButton);
            addRetainedWidget(categorySlotId(category), categoryButton);
        }
        updateCategoryButtons();
    }

    /**
     * Rejects categories with no matching entries. The card list is rebuilt before the buttons so
     * the newly disabled selected button matches the shown list.
     */
    private void selectCategory(WardrobeCategory category) {
        if (!categoryAvailable(category)) {
            return;
        }
        selectedCategory = category;
        rebuildCatalogueOptions();
        updateCategoryButtons();
        statusError = false;
        status = category == WardrobeCategory.ALL
            ? "Showing all developer cosmetics."
            : "Showing cosmetics tagged for " + category.label().toLowerCase(Locale.ROOT) + ".";
    }

    /**
     * The selected category's button is disabled, as is any category that matches no entry.
     */
    private void updateCategoryButtons() {
        categoryButtons.forEach((category, button) ->
            button.field_22763 = category != selectedCategory && categoryAvailable(category)
        );
    }

    /**
     * ALL is always available even with no entries; other categories need at least one entry whose
     * metadata matches.
     */
    private boolean categoryAvailable(WardrobeCategory category) {
        return category == WardrobeCategory.ALL
            || entries.stream().anyMatch(category::matches);
    }

    /**
     * For ALL, the list returned is entries itself rather than a filtered copy.
     */
    private List<LocalCosmeticCatalogue.Entry> filteredEntries() {
        if (selectedCategory == WardrobeCategory.ALL) {
            return entries;
        }
        return entries.stream().filter(selectedCategory::matches).toList();
    }

    /**
     * For example, 3 visible of 10 entries gives "COSMETIC CARDS (3/10)", while an unfiltered list
     * gives "COSMETIC CARDS (10)".
     */
    private String catalogueCountLabel() {
        int visible = filteredEntries().size();
        return visible == entries.size()
            ? "COSMETIC CARDS (" + entries.size() + ")"
            : "COSMETIC CARDS (" + visible + "/" + entries.size() + ")";
    }

    private String emptyCatalogueMessage() {
        if (entries.isEmpty()) {
            return "No .sybevex files found. Convert .bbmodels in the C editor, then press Refresh.";
        }
        return "No cosmetics match the " + selectedCategory.label().toLowerCase(Locale.ROOT)
            + " filter.";
    }

    /**
     * The first scan always runs, but later refreshes wait while an equip operation is active. The
     * previous active, pending and preferred sources are captured before the hover and pending
     * state are discarded, so they can be matched against the new scan.
     */
    private void refreshCatalogue() {
        if (catalogueScanned && (equipOperationLabel != null || LocalEquippedCosmeticRuntime.isBusy())) {
            statusError = false;
            status = "Wait for the current equipment operation, then refresh again.";
            return;
        }
        boolean revalidateEquippedSelection = catalogueScanned;
        LocalCosmeticCatalogue.Entry previousActive = activeEntry;
        Path previousRequestedSource = pendingEntry == null ? null : pendingEntry.source();
        Path requestedPreferredSource = preferredSource;
        invalidateHoverPreview(true);
        discardPendingPreview();
        try {
            List<LocalCosmeticCatalogue.Entry> refreshed = catalogue.scanPackages(gameDirectory);
            entries = refreshed;
            catalogueScanned = true;
            preferredSource = null;
            updateCategoryButtons();
            // Drops error messages for files that no longer exist while keeping those for files
            // that do.
            loadErrors.keySet().retainAll(refreshed.stream().map(LocalCosmeticCatalogue.Entry::source).toList());
            LocalCosmeticCatalogue.Entry retained =
                findBySource(refreshed, previousActive == null ? null : previousActive.source());
            LocalCosmeticCatalogue.Entry retainedRequest = findBySource(refreshed, previousRequestedSource);
            LocalCosmeticCatalogue.Entry preferred =
                findBySource(refreshed, requestedPreferredSource);
            highlightedEntry = findBySource(
                refreshed,
                highlightedEntry == null ? null : highlightedEntry.source()
            );
            // If the active cosmetic's file vanished, the preview and highlight are cleared
            // instead of showing a model with no card.
            if (retained == null && previousActive != null) {
                clearActivePreview();
                highlightedEntry = null;
            }

            rebuildCatalogueOptions();
            // Only a rescan reloads the runtime from disk; the first scan relies on ensureLoaded
            // in method_25426.
            if (revalidateEquippedSelection) {
                LocalEquippedCosmeticRuntime.reloadFromDisk();
            }
            // Selection priority after a scan: the constructor's preferred source, then a
            // selection still loading before the refresh, then the previously active one. Only
            // .sybevex packages qualify.
            if (isPackaged(preferred)) {
                selectPackagedEntry(preferred);
            } else if (isPackaged(retainedRequest)) {
                selectPackagedEntry(retainedRequest);
            } else if (isPackaged(retained)) {
                selectPackagedEntry(retained);
            } else {
                statusError = false;
                // Status pluralization: one entry reads "Found 1 development cosmetic."; three
                // read "Found 3 development cosmetics. Select one to preview."
                status = refreshed.isEmpty()
                    ? "No cosmetics found in " + displayedCosmeticsDirectory + "."
                    : "Found " + refreshed.size() + " development cosmetic"
                        + (refreshed.size() == 1 ? "." : "s. Select one to preview.");
            }
        } catch (IOException | EditorImportException exception) {
            setError("Refresh failed", exception);
        }
    }

    private void selectEntry(LocalCosmeticCatalogue.Entry selected) {
        this.highlightedEntry = Objects.requireNonNull(selected, "selected");
        selectPackagedEntry(selected);
    }

    /**
     * Imports on the calling thread. Success stores the result as pending and resets the
     * animation; the active cosmetic stays on screen until the first frame prepares the pending
     * one. A failed import records the error and leaves the active preview untouched.
     */
    private void selectPackagedEntry(LocalCosmeticCatalogue.Entry selected) {
        discardPendingPreview();
        try {
            ImportedCosmetic imported = session.importFile(selected.source());
            pendingEntry = selected;
            pendingCosmetic = imported;
            pendingTextures = new NativeCosmeticTextureRegistry(class_310.method_1551());
            animationTicks = 0.0F;
            loadErrors.remove(selected.source());
            releaseBoundPreviewState();
            statusError = false;
            status = "Preparing " + imported.displayName() + " for the native preview...";
        } catch (EditorImportException exception) {
            loadErrors.put(selected.source(), message(exception));
            setError("Could not load " + selected.fileName(), exception);
        }
        rebuildCatalogueOptions();
    }

    /**
     * Resets every active-preview field, including palette state, and clears the active registry's
     * textures without closing the registry, which stays in use for later selections.
     */
    private void clearActivePreview() {
        discardPendingPreview();
        activeEntry = null;
        activeCosmetic = null;
        activeTextureVariantId = "default";
        hoveredTextureVariantId = null;
        texturePaletteOpen = false;
        releaseBoundPreviewState();
        activeTextures.clear();
    }

    /**
     * Cards that are empty, invalid or legacy end the hover. A card that stays the candidate uses
     * a ready model, skips retries after an error, takes a cached import, or starts a load once
     * the debounce has passed. A new card replaces the resident model and bumps the generation.
     * For example, if the pointer arrives at t=1000, the load starts on the first frame at t≥1200.
     */
    private void updateHoverPreview(WardrobeCosmeticList.CardTarget target) {
        long now = class_156.method_658();
        LocalCosmeticCatalogue.Entry desired = target == null ? null : target.entry();
        if (desired == null || !desired.validMetadata()
            || desired.format() == CosmeticSourceFormat.LEGACY_BBMODEL) {
            leaveHoverPreview(now);
            return;
        }
        hoverLastSeenMillis = now;
        if (hoverCandidate != null && sameSource(hoverCandidate, desired)) {
            if (hoverReadyCosmetic != null && sameSource(hoverReadyEntry, desired)) {
                return;
            }
            if (loadErrors.containsKey(desired.source())) {
                return;
            }
            ImportedCosmetic cached = hoverCache.get(desired.source());
            if (cached != null) {
                hoverReadyEntry = desired;
                hoverReadyCosmetic = cached;
                return;
            }
            if (hoverLoadingSource == null && now - hoverCandidateSinceMillis >= HOVER_DEBOUNCE_MILLIS) {
                beginHoverLoad(desired);
            }
            return;
        }
        clearHoverResident();
        hoverCandidate = desired;
        hoverCandidateSinceMillis = now;
        hoverGeneration += 1L;
        ImportedCosmetic cached = hoverCache.get(desired.source());
        if (cached != null) {
            hoverReadyEntry = desired;
            hoverReadyCosmetic = cached;
        }
    }

    /**
     * The resident model is kept for 700 ms after the pointer was last over a card, so moving
     * briefly between cards does not drop it. A last-seen value of 0, set by
     * invalidateHoverPreview, releases it immediately.
     */
    private void leaveHoverPreview(long now) {
        if (hoverCandidate != null) {
            hoverCandidate = null;
            hoverCandidateSinceMillis = 0L;
            hoverGeneration += 1L;
        }
        if (hoverReadyCosmetic != null && (hoverLastSeenMillis == 0L
            || now - hoverLastSeenMillis >= HOVER_RELEASE_MILLIS)) {
            clearHoverResident();
        }
    }

    /**
     * Each load uses its own EditorSession on the executor from class_156.method_18349, and the
     * checked import exception is wrapped so rootCause can unwrap it later. The callback clears
     * hoverLoadingSource before the staleness check, so a stale result still lets the next load
     * start; results for an old generation or another card are dropped.
     */
    private void beginHoverLoad(LocalCosmeticCatalogue.Entry entry) {
        Path source = entry.source();
        long generation = hoverGeneration;
        hoverLoadingSource = source;
        CompletableFuture.supplyAsync(() -> {
            try {
                return new EditorSession().importFile(source);
            } catch (EditorImportException exception) {
                throw new CompletionException(exception);
            }
        }, class_156.method_18349()).whenCompleteAsync((imported, failure) -> {
            hoverLoadingSource = null;
            if (field_22787.field_1755 != this || generation != hoverGeneration
                || hoverCandidate == null || !source.equals(hoverCandidate.source())) {
                return;
            }
            if (failure != null) {
                loadErrors.put(source, message(rootCause(failure)));
                hoverReadyEntry = null;
                hoverReadyCosmetic = null;
                setError("Could not load hover preview for " + entry.fileName(), rootCause(failure));
                rebuildCatalogueOptions();
                return;
            }
            rememberHoverImport(source, imported);
            loadErrors.remove(source);
            hoverReadyEntry = entry;
            hoverReadyCosmetic = imported;
            rebuildCatalogueOptions();
        }, field_44944);
    }

    /**
     * Remove followed by put moves the source to the most recent end. With A, B and C cached,
     * adding D evicts A unless A was read more recently than B.
     */
    private void rememberHoverImport(Path source, ImportedCosmetic imported) {
        hoverCache.remove(source);
        hoverCache.put(source, imported);
        while (hoverCache.size() > HOVER_CPU_CACHE_SIZE) {
            Iterator<Map.Entry<Path, ImportedCosmetic>> iterator = hoverCache.entrySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Draws only when the ready model belongs to the card under the pointer and the thumbnail is
     * at least 3 px. It uses the same idle pose as the main preview, but the camera rotation, zoom
     * factor and target height come from the cosmetic's metadata. An incompatible model type still
     * draws the avatar, just without the cosmetic.
     */
    private void extractHoverMannequin(
        class_332 graphics,
        WardrobeCosmeticList.CardTarget target,
        float partialTick
    ) {
        if (hoverReadyEntry == null || hoverReadyCosmetic == null
            || !sameSource(hoverReadyEntry, target.entry())
            || target.thumbnailWidth() < 3 || target.thumbnailHeight() < 3) {
            return;
        }
        if (poseSampler == null) {
            poseSampler = new VanillaPlayerPoseSampler(class_310.method_1551());
        }
        CosmeticMetadata metadata = hoverReadyCosmetic.metadata();
        PlayerRenderState avatarState = poseSampler.sampleRenderState(
            VanillaPlayerPreviewState.IDLE,
            animationTicks + partialTick
        );
        avatarState.bodyRot = 180.0F;
        if (isModelCompatible(hoverReadyCosmetic, avatarState.skin.comp_1629())) {
            SybevexPlayerPose playerPose = poseSampler.sample(avatarState);
            NativeCosmeticRenderData renderData = prepareCosmetic(
                hoverReadyCosmetic,
                hoverTextures,
                playerPose,
                avatarState.skin.comp_1629()
            );
            if (renderData != null) {
                NativeCosmeticPreviewRegistry.bind(avatarState, renderData, hoverReadyCosmetic);
                boundHoverPreviewState = avatarState;
            }
        }
        CosmeticPreviewCamera camera = metadata.previewCamera();
        Quaternionf cameraRotation = CosmeticPreviewCameraProjection.rotation(camera);
        Quaternionf entityRotation = new Quaternionf()
            .rotateZ((float) Math.PI)
            .mul(cameraRotation);
        Rect thumbnail = new Rect(
            target.thumbnailX(),
            target.thumbnailY(),
            target.thumbnailWidth(),
            target.thumbnailHeight()
        );
        NativeGuiEntityPreview.render(
            graphics,
            avatarState,
            fixedPlayerScale(thumbnail) * (float) camera.zoom(),
            new Vector3f(0.0F, (float) camera.targetYBlocks(), 0.0F),
            entityRotation,
            cameraRotation,
            thumbnail.left() + 1,
            thumbnail.top() + 1,
            thumbnail.right() - 1,
            thumbnail.bottom() - 1
        );
    }

    /**
     * Ignores failures for a card other than the ready one, so an exception tied to a stale card
     * cannot clear the current model.
     */
    private void failHoverPreview(LocalCosmeticCatalogue.Entry entry, RuntimeException exception) {
        if (hoverReadyEntry == null || !sameSource(hoverReadyEntry, entry)) {
            return;
        }
        loadErrors.put(entry.source(), message(exception));
        clearHoverResident();
        setError("Hover preview failed for " + entry.fileName(), exception);
        rebuildCatalogueOptions();
    }

    private void clearHoverResident() {
        releaseBoundHoverPreviewState();
        hoverReadyEntry = null;
        hoverReadyCosmetic = null;
        hoverTextures.clear();
    }

    /**
     * Bumping the generation invalidates any import in flight. The cache is cleared as well when
     * requested, which refresh and teardown do.
     */
    private void invalidateHoverPreview(boolean clearCache) {
        hoverGeneration += 1L;
        hoverCandidate = null;
        hoverCandidateSinceMillis = 0L;
        hoverLastSeenMillis = 0L;
        clearHoverResident();
        if (clearCache) {
            hoverCache.clear();
        }
    }

    /**
     * The previous binding is released every frame and re-bound only if preparation succeeds. The
     * avatar is turned to 180 degrees and viewed with a fixed camera pitched -10 degrees and yawed
     * 24 degrees; the entity rotation prepends a half-turn about Z to that camera rotation, as in
     * the hover mannequin. Drawing is inset 1 px inside the viewport.
     */
    private void extractNativePlayer(class_332 graphics, Rect viewport, float partialTick) {
        if (viewport.width() < 3 || viewport.height() < 3) {
            releaseBoundPreviewState();
            return;
        }
        if (poseSampler == null) {
            poseSampler = new VanillaPlayerPoseSampler(class_310.method_1551());
        }
        releaseBoundPreviewState();
        PlayerRenderState avatarState = poseSampler.sampleRenderState(
            VanillaPlayerPreviewState.IDLE,
            animationTicks + partialTick
        );
        avatarState.bodyRot = 180.0F;
        if (activeCosmetic != null || pendingCosmetic != null) {
            SybevexPlayerPose playerPose = poseSampler.sample(avatarState);
            NativeCosmeticRenderData renderData =
                prepareSelectedCosmetic(playerPose, avatarState.skin.comp_1629());
            if (renderData != null) {
                NativeCosmeticPreviewRegistry.bind(
                    avatarState,
                    renderData,
                    pendingCosmetic != null ? pendingCosmetic : activeCosmetic
                );
                boundPreviewState = avatarState;
            }
        }

        Quaternionf cameraRotation = new Quaternionf()
            .rotateX((float) Math.toRadians(-10.0D))
            .rotateY((float) Math.toRadians(24.0D));
        Quaternionf entityRotation = new Quaternionf()
            .rotateZ((float) Math.PI)
            .mul(cameraRotation);
        NativeGuiEntityPreview.render(
            graphics,
            avatarState,
            fixedPlayerScale(viewport),
            new Vector3f(0.0F, FIXED_PLAYER_CENTER_Y, 0.0F),
            entityRotation,
            cameraRotation,
            viewport.left() + 1,
            viewport.top() + 1,
            viewport.right() - 1,
            viewport.bottom() - 1
        );
    }

    private void handlePreviewFailure(RuntimeException exception) {
        releaseBoundPreviewState();
        setError("Preview failed safely", exception);
    }

    /**
     * A pending cosmetic is prepared first with its first variant; success promotes it to active,
     * and failure falls through to the current active cosmetic. The active cosmetic uses the
     * hovered swatch's variant when there is one, otherwise the selected variant.
     */
    private NativeCosmeticRenderData prepareSelectedCosmetic(
        SybevexPlayerPose playerPose,
        class_8685.class_7920 playerModelType
    ) {
        if (pendingEntry != null && pendingCosmetic != null && pendingTextures != null) {
            try {
                NativeCosmeticRenderData prepared = prepareCosmetic(
                    pendingCosmetic,
                    pendingTextures,
                    playerPose,
                    playerModelType,
                    pendingCosmetic.textureVariants().getFirst()
                );
                commitPendingPreview(playerModelType);
                return prepared;
            } catch (RuntimeException exception) {
                failPendingPreview(exception);
            }
        }

        if (activeEntry != null && activeCosmetic != null) {
            try {
                return prepareCosmetic(
                    activeCosmetic,
                    activeTextures,
                    playerPose,
                    playerModelType,
                    activeCosmetic.textureVariant(
                        hoveredTextureVariantId == null ? activeTextureVariantId : hoveredTextureVariantId)
                );
            } catch (RuntimeException exception) {
                failActivePreview(exception);
                return null;
            }
        }
        return null;
    }

    /**
     * Shorthand that always prepares the first texture variant, used by the hover mannequin.
     */
    private NativeCosmeticRenderData prepareCosmetic(
        ImportedCosmetic cosmetic,
        NativeCosmeticTextureRegistry textures,
        SybevexPlayerPose playerPose,
        class_8685.class_7920 playerModelType
    ) {
        return prepareCosmetic(
            cosmetic,
            textures,
            playerPose,
            playerModelType,
            cosmetic.textureVariants().getFirst()
        );
    }

    /**
     * Returns null for a model type the cosmetic does not support. Geometry is planned mirrored on
     * model X from the pose anchors, with the field_41122 comparison as the flag that
     * previewStatus calls slim, and textures are prepared relative to the ROOT anchor.
     */
    private NativeCosmeticRenderData prepareCosmetic(
        ImportedCosmetic cosmetic,
        NativeCosmeticTextureRegistry textures,
        SybevexPlayerPose playerPose,
        class_8685.class_7920 playerModelType,
        ImportedTextureVariant textureVariant
    ) {
        if (!isModelCompatible(cosmetic, playerModelType)) {
            return null;
        }
        PreviewGeometry geometry = previewPlanner.planReflectedModelX(
            cosmetic,
            playerPose.anchors(),
            playerModelType == class_8685.class_7920.field_41122
        );
        return textures.prepare(
            cosmetic,
            geometry,
            playerPose.anchor(CosmeticAnchors.ROOT),
            textureVariant
        );
    }

    /**
     * The registries are swapped before the old one is closed, so the active field never refers to
     * a closed registry. The variant comes from the runtime when the cosmetic is equipped with
     * one, otherwise from the first variant.
     */
    private void commitPendingPreview(class_8685.class_7920 playerModelType) {
        NativeCosmeticTextureRegistry previousTextures = activeTextures;
        activeTextures = pendingTextures;
        activeEntry = pendingEntry;
        activeCosmetic = pendingCosmetic;
        activeTextureVariantId = LocalEquippedCosmeticRuntime
            .equippedTextureVariant(activeEntry.source())
            .orElseGet(() -> activeCosmetic.textureVariants().getFirst().id());
        pendingTextures = null;
        pendingEntry = null;
        pendingCosmetic = null;
        previousTextures.close();
        loadErrors.remove(activeEntry.source());
        statusError = false;
        status = previewStatus(activeCosmetic, playerModelType);
        rebuildCatalogueOptions();
    }

    /**
     * Records the error against the file that failed, then closes its registry through
     * discardPendingPreview; the earlier active preview stays in place.
     */
    private void failPendingPreview(RuntimeException exception) {
        LocalCosmeticCatalogue.Entry failed = pendingEntry;
        if (failed != null) {
            loadErrors.put(failed.source(), message(exception));
        }
        discardPendingPreview();
        setError(failed == null ? "Could not prepare cosmetic" : "Could not prepare " + failed.fileName(), exception);
        rebuildCatalogueOptions();
    }

    /**
     * Unlike clearActivePreview, this keeps any pending selection and only clears the active
     * registry's textures, so the next selected cosmetic can reuse it.
     */
    private void failActivePreview(RuntimeException exception) {
        LocalCosmeticCatalogue.Entry failed = activeEntry;
        if (failed != null) {
            loadErrors.put(failed.source(), message(exception));
        }
        activeEntry = null;
        activeCosmetic = null;
        activeTextureVariantId = "default";
        hoveredTextureVariantId = null;
        texturePaletteOpen = false;
        activeTextures.clear();
        setError(failed == null ? "Preview failed safely" : "Preview failed for " + failed.fileName(), exception);
        rebuildCatalogueOptions();
    }

    /**
     * Closes the pending registry, because it is owned only by the pending selection and would
     * otherwise leak its textures.
     */
    private void discardPendingPreview() {
        if (pendingTextures != null) {
            pendingTextures.close();
        }
        pendingTextures = null;
        pendingEntry = null;
        pendingCosmetic = null;
    }

    /**
     * Keeps the highlight through rebuilds; every state change that alters badges calls this.
     */
    private void rebuildCatalogueOptions() {
        if (catalogueList != null) {
            catalogueList.replaceOptions(
                catalogueOptions(),
                highlightedEntry == null ? null : highlightedEntry.source()
            );
        }
        updateEquipButton();
    }

    /**
     * Secondary line priority: package error, load error, legacy conversion hint, then creator and
     * fit details. Badge priority: ERROR, SETUP, LOADING, EQUIPPED, PREVIEWING, then the slot
     * badge, so an equipped cosmetic that is also being previewed shows EQUIPPED.
     */
    private List<WardrobeCosmeticList.Option> catalogueOptions() {
        List<WardrobeCosmeticList.Option> options = new ArrayList<>(entries.size());
        for (LocalCosmeticCatalogue.Entry entry : filteredEntries()) {
            String loadError = loadErrors.get(entry.source());
            CosmeticMetadata metadata = entry.metadata();
            String secondary;
            if (!entry.validMetadata()) {
                secondary = "Package error: " + entry.diagnostic();
            } else if (loadError != null) {
                secondary = "Load error: " + loadError;
            } else if (entry.format() == CosmeticSourceFormat.LEGACY_BBMODEL) {
                secondary = "Not exported with plugin - click to convert";
            } else {
                secondary = "by " + metadata.creatorName()
                    + " - " + modelFitLabel(metadata)
                    + (metadata.textureVariants().size() > 1
                        ? " - " + metadata.textureVariants().size() + " textures" : "");
            }
            String badge;
            if (!entry.validMetadata() || loadError != null) {
                badge = "ERROR";
            } else if (entry.format() == CosmeticSourceFormat.LEGACY_BBMODEL) {
                badge = "SETUP";
            } else if (pendingEntry != null && pendingEntry.source().equals(entry.source())) {
                badge = "LOADING";
            } else if (LocalEquippedCosmeticRuntime.isEquipped(entry.source())) {
                badge = "EQUIPPED";
            } else if (activeEntry != null && activeEntry.source().equals(entry.source())) {
                badge = "PREVIEWING";
            } else {
                badge = bodySlotBadge(metadata, entry.format());
            }
            options.add(new WardrobeCosmeticList.Option(
                entry,
                class_2561.method_43470(metadata.displayName()),
                class_2561.method_43470(secondary),
                class_2561.method_43470(badge)
            ));
        }
        return options;
    }

    /**
     * Skipped on viewports under 96x72. The panel sits 6 px above the viewport bottom and holds
     * three text lines at font height plus 10 px of spacing.
     */
    private void extractMetadataPanel(class_332 graphics, Rect viewport, LocalCosmeticCatalogue.Entry entry) {
        if (entry == null || viewport.width() < 96 || viewport.height() < 72) {
            return;
        }
        CosmeticMetadata metadata = entry.metadata();
        int panelHeight = this.field_22793.field_2035 * 3 + 10;
        int panelLeft = viewport.left() + 6;
        int panelRight = viewport.right() - 6;
        int panelTop = viewport.bottom() - panelHeight - 6;
        graphics.method_25294(panelLeft, panelTop, panelRight, panelTop + panelHeight, 0xCC151A1F);
        graphics.method_49601(panelLeft, panelTop, Math.max(1, panelRight - panelLeft), panelHeight, BORDER);
        int textLeft = panelLeft + 5;
        int textWidth = Math.max(1, panelRight - textLeft - 5);
        graphics.method_51433(this.field_22793, fit(metadata.displayName(), textWidth), textLeft, panelTop + 4, TEXT, false);
        String details;
        if (!entry.validMetadata()) {
            details = "Invalid package metadata";
        } else if (entry.format() == CosmeticSourceFormat.LEGACY_BBMODEL) {
            details = "Legacy Blockbench source | conversion required";
        } else {
            details = "by " + metadata.creatorName() + " | "
                + modelFitLabel(metadata) + " | "
                + bodySlotSummary(metadata);
        }
        graphics.method_51433(
            this.field_22793,
            fit(details, textWidth),
            textLeft,
            panelTop + 5 + this.field_22793.field_2035,
            MUTED_TEXT,
            false
        );
        String description = metadataDescription(entry);
        graphics.method_51433(
            this.field_22793,
            fit(description, textWidth),
            textLeft,
            panelTop + 6 + this.field_22793.field_2035 * 2,
            entry.validMetadata() ? MUTED_TEXT : ERROR,
            false
        );
    }

    /**
     * Fallback order: diagnostic for invalid packages, legacy warning, description flattened to
     * one line, tags as "#a #b", project id, then a generic label.
     */
    private static String metadataDescription(LocalCosmeticCatalogue.Entry entry) {
        if (!entry.validMetadata()) {
            return entry.diagnostic();
        }
        CosmeticMetadata metadata = entry.metadata();
        if (entry.format() == CosmeticSourceFormat.LEGACY_BBMODEL) {
            return "Anchors, textures, or animations may be broken until this model is converted.";
        }
        if (!metadata.description().isBlank()) {
            return metadata.description().replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        }
        if (!metadata.tags().isEmpty()) {
            return "#" + String.join(" #", metadata.tags());
        }
        return metadata.projectId().isBlank() ? "Local cosmetic preview" : metadata.projectId();
    }

    /**
     * Zero or several slots give MULTI; a single "sybevex:slot/head" slot gives HEAD.
     */
    private static String bodySlotBadge(CosmeticMetadata metadata, CosmeticSourceFormat format) {
        if (format == CosmeticSourceFormat.LEGACY_BBMODEL) {
            return "LEGACY";
        }
        if (metadata.bodySlots().size() != 1) {
            return "MULTI";
        }
        return shortSlotName(metadata.bodySlots().get(0)).toUpperCase(Locale.ROOT);
    }

    private static boolean isModelCompatible(ImportedCosmetic cosmetic, class_8685.class_7920 playerModelType) {
        return cosmetic.supportsPlayerModel(playerModelType == class_8685.class_7920.field_41122);
    }

    /**
     * Names the current model type and states whether the cosmetic shows on it, so an incompatible
     * cosmetic explains why it is not visible.
     */
    private static String previewStatus(ImportedCosmetic cosmetic, class_8685.class_7920 playerModelType) {
        String wearer = playerModelType == class_8685.class_7920.field_41122 ? "slim" : "wide";
        if (isModelCompatible(cosmetic, playerModelType)) {
            return "Previewing " + cosmetic.displayName() + " on the " + wearer + " model.";
        }
        return cosmetic.displayName() + " is " + modelFitLabel(cosmetic.metadata())
            + " and is hidden on the current " + wearer + " model.";
    }

    /**
     * The switch has no default, so a new model variant constant will fail to compile until a
     * label is added here.
     */
    private static String modelFitLabel(CosmeticMetadata metadata) {
        return switch (metadata.modelVariant()) {
            case UNIVERSAL -> "wide + slim";
            case WIDE -> "wide only";
            case SLIM -> "slim only";
        };
    }

    private static String bodySlotSummary(CosmeticMetadata metadata) {
        if (metadata.bodySlots().isEmpty()) {
            return "unclassified";
        }
        return String.join(", ", metadata.bodySlots().stream()
            .map(LocalCosmeticWardrobeScreen::shortSlotName)
            .toList());
    }

    /**
     * Keeps the part after the last slash, so "sybevex:slot/head" becomes "head". A value without a
     * slash is returned as is.
     */
    private static String shortSlotName(String slot) {
        int separator = slot.lastIndexOf('/');
        return separator < 0 ? slot : slot.substring(separator + 1);
    }

    /**
     * Legacy Blockbench entries and null both return false, so only .sybevex packages can be
     * selected or equipped.
     */
    private static boolean isPackaged(LocalCosmeticCatalogue.Entry entry) {
        return entry != null && entry.format() == CosmeticSourceFormat.SYBEVEX_PACKAGE;
    }

    /**
     * Uses the retained bounds once the tree has rendered. Before that it computes rectangles by
     * hand: a 427x240 screen gives content 407x140, a catalogue width of 154, a stage width of
     * 245, a 26 px category bar and a 106 px preview; the 140 px catalogue panel is tall enough
     * for scroll buttons.
     */
    private Layout layout() {
        UiRect retainedPreview = retainedUi.bounds(PREVIEW_ID);
        UiRect retainedCategory = retainedUi.bounds(CATEGORY_BAR_ID);
        UiRect retainedPanel = retainedUi.bounds(CATALOGUE_PANEL_ID);
        UiRect retainedCatalogue = retainedUi.bounds(CATALOGUE_LIST_SLOT_ID);
        if (retainedPreview != null && retainedCategory != null && retainedPanel != null &&
            retainedCatalogue != null) {
            boolean showControls = showCatalogueScrollControls();
            Rect catalogue = rect(retainedCatalogue);
            Rect hidden = new Rect(catalogue.left(), catalogue.top(), 1, 1);
            UiRect retainedUp = retainedUi.bounds(SCROLL_UP_SLOT_ID);
            UiRect retainedDown = retainedUi.bounds(SCROLL_DOWN_SLOT_ID);
            return new Layout(
                rect(retainedPanel),
                catalogue,
                rect(retainedPreview),
                rect(retainedCategory),
                showControls && retainedUp != null ? rect(retainedUp) : hidden,
                showControls && retainedDown != null ? rect(retainedDown) : hidden,
                showControls && retainedUp != null && retainedDown != null
            );
        }
        int contentTop = HEADER_HEIGHT;
        int contentBottom = Math.max(contentTop + 2, field_22790 - FOOTER_HEIGHT);
        int contentHeight = Math.max(2, contentBottom - contentTop);
        int contentWidth = Math.max(2, field_22789 - MARGIN * 2);
        if (contentWidth >= MIN_WIDE_CONTENT_WIDTH) {
            int catalogueWidth = Math.max(140, Math.min(270, contentWidth * 38 / 100));
            catalogueWidth = Math.min(catalogueWidth, Math.max(1, contentWidth - GAP - 120));
            int stageWidth = Math.max(1, contentWidth - catalogueWidth - GAP);
            int categoryHeight = Math.min(CATEGORY_BAR_HEIGHT, Math.max(18, contentHeight / 3));
            int previewHeight = Math.max(1, contentHeight - categoryHeight - GAP);
            Rect preview = new Rect(MARGIN, contentTop, stageWidth, previewHeight);
            Rect categoryBar = new Rect(MARGIN, preview.bottom() + GAP, stageWidth, categoryHeight);
            Rect cataloguePanel = new Rect(MARGIN + stageWidth + GAP, contentTop, catalogueWidth, contentHeight);
            return withCatalogueControls(cataloguePanel, preview, categoryBar);
        }

        int categoryHeight = Math.min(CATEGORY_BAR_HEIGHT, Math.max(18, contentHeight / 4));
        int stackedHeight = Math.max(2, contentHeight - categoryHeight - GAP * 2);
        int previewHeight = Math.max(1, stackedHeight * 3 / 5);
        Rect preview = new Rect(MARGIN, contentTop, contentWidth, previewHeight);
        Rect categoryBar = new Rect(MARGIN, preview.bottom() + GAP, contentWidth, categoryHeight);
        int catalogueTop = categoryBar.bottom() + GAP;
        Rect cataloguePanel = new Rect(MARGIN, catalogueTop, contentWidth, Math.max(1, contentBottom - catalogueTop));
        return withCatalogueControls(cataloguePanel, preview, categoryBar);
    }

    /**
     * Recomputes heights arithmetically, so it works while the tree is still being built. In the
     * stacked arrangement a height of 300 gives content 200, preview 94, and a catalogue top of
     * 216, leaving 64 px, which is below 108, so the buttons are hidden.
     */
    private boolean showCatalogueScrollControls() {
        int contentTop = HEADER_HEIGHT;
        int contentBottom = Math.max(contentTop + 2, field_22790 - FOOTER_HEIGHT);
        int contentHeight = Math.max(2, contentBottom - contentTop);
        int catalogueHeight;
        if (wideLayout()) {
            catalogueHeight = contentHeight;
        } else {
            int categoryHeight = Math.min(CATEGORY_BAR_HEIGHT, Math.max(18, contentHeight / 4));
            int stackedHeight = Math.max(2, contentHeight - categoryHeight - GAP * 2);
            int previewHeight = Math.max(1, stackedHeight * 3 / 5);
            int catalogueTop = contentTop + previewHeight + GAP + categoryHeight + GAP;
            catalogueHeight = Math.max(1, contentBottom - catalogueTop);
        }
        return catalogueHeight >= 108;
    }

    /**
     * Rounds each edge on its own and derives the size from them, so rectangles that share an edge
     * stay adjacent. For example, x 10.4 with right 60.6 gives left 10 and width 51.
     */
    private static Rect rect(UiRect bounds) {
        int left = (int) Math.round(bounds.x());
        int top = (int) Math.round(bounds.y());
        return new Rect(
            left,
            top,
            Math.max(1, (int) Math.round(bounds.right()) - left),
            Math.max(1, (int) Math.round(bounds.bottom()) - top)
        );
    }

    /**
     * With a panel top of 80 and height 140, the up button spans 100-118, the down button starts
     * at 199, and the list runs from 120 with height 77. Panels under 108 px get no buttons, and
     * the list fills the space below the 20 px header.
     */
    private Layout withCatalogueControls(
        Rect cataloguePanel,
        Rect preview,
        Rect categoryBar
    ) {
        int innerLeft = cataloguePanel.left() + 3;
        int innerWidth = Math.max(1, cataloguePanel.width() - 6);
        boolean showControls = cataloguePanel.height() >= 108;
        if (!showControls) {
            Rect catalogue = new Rect(
                innerLeft,
                cataloguePanel.top() + CATALOGUE_HEADER_HEIGHT,
                innerWidth,
                Math.max(1, cataloguePanel.height() - CATALOGUE_HEADER_HEIGHT - 3)
            );
            Rect hiddenControl = new Rect(innerLeft, catalogue.top(), 1, 1);
            return new Layout(cataloguePanel, catalogue, preview, categoryBar,
                hiddenControl, hiddenControl, false);
        }

        Rect scrollUp = new Rect(innerLeft, cataloguePanel.top() + CATALOGUE_HEADER_HEIGHT,
            innerWidth, SCROLL_BUTTON_HEIGHT);
        Rect scrollDown = new Rect(innerLeft, cataloguePanel.bottom() - SCROLL_BUTTON_HEIGHT - 3,
            innerWidth, SCROLL_BUTTON_HEIGHT);
        int listTop = scrollUp.bottom() + 2;
        Rect catalogue = new Rect(innerLeft, listTop, innerWidth,
            Math.max(1, scrollDown.top() - listTop - 2));
        return new Layout(cataloguePanel, catalogue, preview, categoryBar, scrollUp, scrollDown, true);
    }

    /**
     * A 200x150 viewport gives min(148*0.42, 198*0.4) = 62.16; the scale never drops below 1.
     */
    private static float fixedPlayerScale(Rect viewport) {
        float byHeight = Math.max(1, viewport.height() - 2) * NATIVE_HEIGHT_SCALE;
        float byWidth = Math.max(1, viewport.width() - 2) * NATIVE_WIDTH_SCALE;
        return Math.max(1.0F, Math.min(byHeight, byWidth));
    }

    private static void fillPanel(class_332 graphics, Rect rect, int color) {
        graphics.method_25294(rect.left(), rect.top(), rect.right(), rect.bottom(), color);
        graphics.method_49601(rect.left(), rect.top(), rect.width(), rect.height(), BORDER);
    }

    /**
     * If the text is too wide, it is cut to the width left after "..." is reserved. When even
     * "..." does not fit, the content width becomes 0 and only the suffix remains.
     */
    private String fit(String value, int availableWidth) {
        if (this.field_22793.method_1727(value) <= availableWidth) {
            return value;
        }
        String suffix = "...";
        int contentWidth = Math.max(0, availableWidth - this.field_22793.method_1727(suffix));
        return this.field_22793.method_27523(value, contentWidth) + suffix;
    }

    private void setError(String prefix, Exception exception) {
        status = prefix + ": " + message(exception);
        statusError = true;
    }

    /**
     * Unwraps nested CompletionExceptions from async callbacks. A non-Exception Throwable at the
     * bottom is wrapped in a RuntimeException so setError can accept it.
     */
    private static Exception rootCause(Throwable failure) {
        Throwable current = failure;
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current instanceof Exception exception ? exception : new RuntimeException(current);
    }

    /**
     * Falls back to the exception's simple class name when the message is missing or blank, and
     * removes line breaks so the status stays on one line.
     */
    private static String message(Exception exception) {
        String value = exception.getMessage();
        return value == null || value.isBlank()
            ? exception.getClass().getSimpleName()
            : value.replace('\n', ' ').replace('\r', ' ');
    }

    private void releaseBoundPreviewState() {
        if (boundPreviewState != null) {
            NativeCosmeticPreviewRegistry.unbind(boundPreviewState);
            boundPreviewState = null;
        }
    }

    private void releaseBoundHoverPreviewState() {
        if (boundHoverPreviewState != null) {
            NativeCosmeticPreviewRegistry.unbind(boundHoverPreviewState);
            boundHoverPreviewState = null;
        }
    }

    /**
     * Compares paths with equals, without normalizing, which works because every entry path comes
     * from the same catalogue scan.
     */
    private static boolean sameSource(
        LocalCosmeticCatalogue.Entry first,
        LocalCosmeticCatalogue.Entry second
    ) {
        return first != null && second != null && first.source().equals(second.source());
    }

    private static boolean samePath(Path first, Path second) {
        return first != null && second != null
            && first.toAbsolutePath().normalize().equals(second.toAbsolutePath().normalize());
    }

    /**
     * Linear search by exact path; a null source returns null rather than matching anything.
     */
    private static LocalCosmeticCatalogue.Entry findBySource(
        List<LocalCosmeticCatalogue.Entry> candidates,
        Path source
    ) {
        if (source == null) {
            return null;
        }
        for (LocalCosmeticCatalogue.Entry candidate : candidates) {
            if (candidate.source().equals(source)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Each constant carries a full label, a one-letter fallback for narrow buttons, a tooltip, and
     * the exact body-slot ids it matches. ALL has an empty slot set, so matches() is false for it,
     * and callers check for ALL separately.
     */
    private enum WardrobeCategory {
        ALL("ALL", "*", Set.of(), "Show all developer cosmetics"),
        HEAD("HEAD", "H", Set.of("sybevex:slot/head"), "Show head cosmetics"),
        TORSO("TORSO", "T", Set.of("sybevex:slot/body"), "Show torso cosmetics"),
        BACK("BACK", "B", Set.of("sybevex:slot/back"), "Show back cosmetics"),
        ARMS("ARMS", "A", Set.of("sybevex:slot/arms"), "Show arm cosmetics"),
        LEGS("LEGS", "L", Set.of("sybevex:slot/legs"), "Show leg cosmetics"),
        FEET("FEET", "F", Set.of("sybevex:slot/feet"),
            "Feet filtering is reserved until the shared feet anchor is added");

        private final String label;
        private final String compactLabel;
        private final Set<String> slots;
        private final String tooltip;

        WardrobeCategory(String label, String compactLabel, Set<String> slots, String tooltip) {
            this.label = label;
            this.compactLabel = compactLabel;
            this.slots = slots;
            this.tooltip = tooltip;
        }

        String label() {
            return label;
        }

        String compactLabel() {
            return compactLabel;
        }

        String tooltip() {
            return tooltip;
        }

        /**
         * Invalid metadata never matches, so broken packages appear only under ALL.
         */
        boolean matches(LocalCosmeticCatalogue.Entry entry) {
            return entry.validMetadata()
                && entry.metadata().bodySlots().stream().anyMatch(slots::contains);
        }
    }

    /**
     * Rectangles for one frame's arrangement. When the scroll buttons are hidden, their rectangles
     * are 1-pixel placeholders at the list's top-left corner.
     */
    private record Layout(
        Rect cataloguePanel,
        Rect catalogue,
        Rect preview,
        Rect categoryBar,
        Rect scrollUp,
        Rect scrollDown,
        boolean showScrollControls
    ) {
    }

    /**
     * contains is half-open: Rect(10, 10, 18, 18) accepts x from 10 up to but not including 28, so
     * touching swatches never both match one point.
     */
    private record Rect(int left, int top, int width, int height) {
        boolean contains(double x, double y) {
            return x >= left && x < right() && y >= top && y < bottom();
        }

        int right() {
            return left + width;
        }

        int bottom() {
            return top + height;
        }
    }
}
