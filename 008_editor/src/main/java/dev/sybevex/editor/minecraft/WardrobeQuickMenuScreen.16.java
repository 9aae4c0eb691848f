package dev.sybevex.editor.minecraft;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.EditorSession;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedTextureVariant;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.PreviewBounds;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * Frame for the filler mannequin in blocks: 0.75 wide, 1.8 tall and 0.5 deep, with the feet at
     * y 0.
     */
    private static final PreviewBounds MANNEQUIN_BOUNDS = new PreviewBounds(
            -0.375,
            0.0,
            -0.25,
            0.375,
            1.8,
            0.25);
    /**
     * Wider cape frame from y 0.20 to 1.75, so the cape fills the thumbnail instead of the legs.
     */
    private static final PreviewBounds CAPE_THUMBNAIL_BOUNDS = new PreviewBounds(
            -0.50,
            0.20,
            -0.45,
            0.50,
            1.75,
            0.45);
    private static final List<FillerCosmetic> FILLER_COSMETICS = createFillerCosmetics();
    /**
     * Built once at class load in the same order as FILLER_COSMETICS.
     */
    private static final List<String> FILLER_COSMETIC_NAMES = FILLER_COSMETICS.stream()
            .map(FillerCosmetic::name)
            .toList();

    private final CosmeticPreviewPlanner previewPlanner = new CosmeticPreviewPlanner();
    private final List<PlayerRenderState> boundCardPreviewStates = new ArrayList<>();
    /**
     * Card residents are keyed by the absolute, normalized source path.
     */
    private final WardrobePreviewLifecycle<Path, CardResident> cardPreviews =
            new WardrobePreviewLifecycle<>(32);
    private final WardrobePreparedCache<CardPoseKey, SybevexPlayerPose> cardPoses =
            new WardrobePreparedCache<>(6);
    private final Map<Path, SybevexWardrobeRuntime.LoadIssue> cardReviewIssues = new LinkedHashMap<>();
    /**
     * Maps each source to the package key whose last import or render failed.
     */
    private final Map<Path, CardPackageKey> failedCardPreviews = new LinkedHashMap<>();
    /**
     * These revisions are part of every preparation key, so prepared cards computed under older
     * values are not reused.
     */
    private long observedWardrobeSnapshotRevision = SybevexWardrobeRuntime.revision();
    private long observedPreviewOwnershipRevision = ServerVerifiedCosmeticRuntime.revision();
    private long observedResourceRevision = WardrobeUiThemeRuntime.resourceRevision();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private VanillaPlayerPoseSampler cardPoseSampler;
    private class_2960 capePreviewBodyTextureId;
    private float animationTicks;

    /**
     * The source is made absolute and normalized so different spellings of the same file compare
     * equal; a null source or fingerprint fails with NullPointerException.
     */
    private record CardPackageKey(Path source, String fingerprint) {
        private CardPackageKey {
            source = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
            Objects.requireNonNull(fingerprint, "fingerprint");
        }
    }

    /**
     * The resource revision is part of the key so poses are sampled again after it changes.
     */
    private record CardPoseKey(
            class_8685.class_7920 modelType,
            String animationState,
            long animationSample,
            long resourceRevision) {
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

    record CardPreviewFrame(double centerX, double centerY, double centerZ, float scale) {
    }

    record CardOrbit(double yawDegrees, double pitchDegrees) {
    }

    /**
     * Rectangles are half-open: contains includes the left and top edges but excludes the right
     * and bottom, so x 10 with width 5 covers 10 up to but not including 15.
     */
    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right()
                    && pointY >= y && pointY < bottom();
        }

        /**
         * Disjoint rectangles give a zero width or height instead of a negative one, e.g.
         * (0,0,10,10) with (20,0,5,5) gives width 0 at x 20.
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(
                    left,
                    top,
                    Math.max(0, right - left),
                    Math.max(0, bottom - top));
        }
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

}
