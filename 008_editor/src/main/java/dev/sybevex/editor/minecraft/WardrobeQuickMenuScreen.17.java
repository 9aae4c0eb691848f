package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticModelVariant;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.PreviewBounds;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8030;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * Blocks, feet at y 0: 0.75 wide, 1.8 tall, 0.5 deep.
     */
    private static final PreviewBounds MANNEQUIN_BOUNDS = new PreviewBounds(-0.375, 0.0, -0.25, 0.375, 1.8, 0.25);

    private static final List<FillerCosmetic> FILLER_COSMETICS = createFillerCosmetics();

    private final WardrobePreviewLifecycle<Path, CardResident> cardPreviews = new WardrobePreviewLifecycle<>(32);
    private final WardrobePreviewLifecycle<PublishedThumbnailKey, WardrobeEmoteThumbnailTexture> publishedThumbnails =
            new WardrobePreviewLifecycle<>(32, true);
    private final WardrobeHoverPreviewGate<MarketplaceEmoteHover> marketplaceEmoteHover = new WardrobeHoverPreviewGate<>(
            200_000_000L, 350_000_000L);
    private final WardrobeHoverPreviewGate<EquippedEmoteHover> equippedEmoteHover = new WardrobeHoverPreviewGate<>(
            200_000_000L, 350_000_000L);
    private final WardrobePreparedCache<CardPoseKey, SybevexPlayerPose> cardPoses = new WardrobePreparedCache<>(6);
    private final Map<Path, CardPackageKey> failedCardPreviews = new LinkedHashMap<>();
    private final Set<PublishedThumbnailKey> failedPublishedThumbnails = new HashSet<>();
    private final Set<String> failedHoveredEmotePreviews = new HashSet<>();
    private final WardrobePreparedCache<VariantViewKey, List<CardVariant>> variantViews = new WardrobePreparedCache<>(1_024);
    private final WardrobePreparedCache<VariantViewKey, List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>>>
            capePresentationViews = new WardrobePreparedCache<>(1_024);
    private final WardrobeCapeCycle<CapeCycleKey> capeCycles = new WardrobeCapeCycle<>(1_024);

    /**
     * Seeded from the current revisions, so the first sync resets nothing unless one has moved
     * since construction.
     */
    private long observedThumbnailGeneration = SybevexWardrobeRuntime.thumbnailGeneration();
    private long observedWardrobeSnapshotRevision = SybevexWardrobeRuntime.revision();
    private long observedPreviewOwnershipRevision = ServerVerifiedCosmeticRuntime.revision();
    private long observedResourceRevision = WardrobeUiThemeRuntime.resourceRevision();
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeDevState devState;
    private VanillaPlayerPoseSampler cardPoseSampler;
    private EmoteCardSample hoveredEmoteSample;
    private final WardrobeCapeCycle<String> minecraftCapeCycles = new WardrobeCapeCycle<>(64);
    private final WardrobePreparedCache<MinecraftCapeService.Cape,
            List<WardrobeCapePresentation.Entry<MinecraftCapeService.Cape>>> minecraftCapeViews =
            new WardrobePreparedCache<>(64);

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
                0xFF2B2100
        );
    }

    static int exclusiveBadgeColor() {
        return 0xFFFFD34E;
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

    private record CardVariant(
            String id,
            String displayName,
            List<Integer> previewColors,
            Path source
    ) {
        private CardVariant(String id, String displayName, List<Integer> previewColors) {
            this(id, displayName, previewColors, null);
        }

        private CardVariant(
                String id,
                String displayName,
                List<Integer> previewColors,
                Path source
        ) {
            // Both id and display text must be non-blank. The colour list is copied and must hold
            // exactly three entries. source may be null.
            if (id == null || id.isBlank() || displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Card variants require identity and display text");
            }
            previewColors = List.copyOf(previewColors);
            if (previewColors.size() != 3) {
                throw new IllegalArgumentException("Card variants require three preview colors");
            }
            this.id = id;
            this.displayName = displayName;
            this.previewColors = previewColors;
            this.source = source;
        }
    }

    private record FillerCosmetic(
            String name,
            String creator,
            MarketplaceListing listing,
            List<CardVariant> variants,
            CosmeticPreviewCamera camera,
            boolean emote
    ) {
        private FillerCosmetic {
            variants = List.copyOf(variants);
            if (camera == null) {
                throw new IllegalArgumentException("Filler camera is required");
            }
        }
    }

    record CatalogueWindow(
            int startIndex,
            int itemCount,
            int page,
            int pageCount,
            int rows,
            int scrollRow
    ) {
    }

    private record CardPackageKey(Path source, String fingerprint) {
        private CardPackageKey {
            // Normalised here as well, so keys built anywhere compare equal by path.
            source = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
            Objects.requireNonNull(fingerprint, "fingerprint");
        }
    }

    record CardPreviewFrame(
            double centerX,
            double centerY,
            double centerZ,
            float scale
    ) {
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double pointX, double pointY) {
            // Half-open: the right and bottom edges are outside.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            // Disjoint rects give zero width or height but keep the max left/top corner.
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }
}
