package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Quaternionf;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {

    private final class_437 parent;
    private final FabricUiHost retainedUi;

    /** Card preview render states that have been bound for rendering. */
    private final List<PlayerRenderState> boundCardPreviewStates = new ArrayList<>();
    private final WardrobePreviewLifecycle<Path, CardResident> cardPreviews =
            new WardrobePreviewLifecycle<>(32);
    private final WardrobePreviewLifecycle<PublishedThumbnailKey, WardrobeEmoteThumbnailTexture> publishedThumbnails =
            new WardrobePreviewLifecycle<>(32, true);
    private final WardrobeHoverPreviewGate<MarketplaceEmoteHover> marketplaceEmoteHover =
            new WardrobeHoverPreviewGate<>(
                    200000000L,
                    350000000L);
    private final WardrobeHoverPreviewGate<EquippedEmoteHover> equippedEmoteHover =
            new WardrobeHoverPreviewGate<>(
                    200000000L,
                    350000000L);
    private final WardrobePreparedCache<CardPoseKey, SybevexPlayerPose> cardPoses =
            new WardrobePreparedCache<>(6);
    private final Map<String, CreatorAvatar> creatorAvatars = new LinkedHashMap<>();
    private final java.util.Set<String> loadingCreatorAvatars = new HashSet<>();
    private final java.util.Set<String> failedCreatorAvatars = new HashSet<>();
    private final WardrobeEquippedHover equippedHover = new WardrobeEquippedHover();
    private final Set<PublishedThumbnailKey> failedPublishedThumbnails = new HashSet<>();
    private final Set<String> failedHoveredEmotePreviews = new HashSet<>();
    private final WardrobePreparedCache<VariantViewKey, List<CardVariant>> variantViews =
            new WardrobePreparedCache<>(1024);
    private final WardrobePreparedCache<VariantViewKey, List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>>>
            capePresentationViews = new WardrobePreparedCache<>(
                    1024);
    private final WardrobeCapeCycle<CapeCycleKey> capeCycles =
            new WardrobeCapeCycle<>(1024);
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
    private int catalogueRowStride;
    private double catalogueScrollOffset;
    private double catalogueScrollTarget;
    private double catalogueScrollMaximum;
    private long catalogueScrollFrameNanos;
    private long catalogueScrollInputNanos;
    private boolean catalogueSnapPending;
    private boolean coreOperationBusy;
    private boolean creatorAvatarsDisposed;
    private DragMode dragMode = DragMode.NONE;
    private WardrobeSettingsPopup settingsPopup;
    private boolean rotatingActor;
    private boolean draggingCatalogueScrollbar;
    private VanillaPlayerPoseSampler cardPoseSampler;
    private EmoteCardSample hoveredEmoteSample;
    private class_2960 capePreviewBodyTextureId;
    private float animationTicks;
    private boolean skinOperationBusy;
    private boolean skinRefreshStarted;
    private final WardrobePreviousSkin previousSkin;
    private boolean accessoryHistoryBusy;
    private String status = "";
    private boolean statusError;
    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel =
            new WardrobeSessionErrorLog.PanelState();
    private PixelRect sessionErrorIconRect;
    private boolean closingSoundPlayed;
    private boolean closingRequested;
    private CompletableFuture<Void> closingSync;
    private boolean capeSelectionPending;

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
        double fillScale = Math.max(1, canvasHeight - 2) * 0.82 / actorHeight;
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

    private record PublishedThumbnailKey(String identity, String thumbnailPath, long generation) {
        /**
         * The generation is read when the key is built. Keys made under a different generation are
         * never equal, which lets earlier failures and resident entries be bypassed.
         */
        private PublishedThumbnailKey(String identity, String thumbnailPath) {
            this(identity, thumbnailPath, SybevexWardrobeRuntime.thumbnailGeneration());
        }

        /**
         * Identity and path must be non-null. Both take part in key equality.
         */
        private PublishedThumbnailKey {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(thumbnailPath, "thumbnailPath");
        }
    }

    private record EmoteCardSample(
            String previewKey,
            ImportedEmote emote,
            long sampledAtNanos,
            PlayerRenderState renderState,
            EmoteActorPose actorPose,
            EmotePreviewScreen.ActorClipFraming framing) {
    }

    record CardPreviewFrame(double centerX, double centerY, double centerZ, float scale) {
    }

    record CardOrbit(double yawDegrees, double pitchDegrees) {
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        /**
         * The rectangle is half-open: the right and bottom edges are excluded.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            // Rectangles that do not overlap yield zero width or height, never a negative size.
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private enum WardrobeScenePhase {
        ENTRY,
        TRANSITION,
        WORKSPACE
    }

    private enum PreviewBatchKind {
        SKIN_IMPORT,
        CATALOGUE,
        EQUIPPED,
        EMOTES
    }
}
