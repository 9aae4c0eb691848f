package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.PreviewBounds;
import dev.sybevex.editor.core.TextureVariantMetadata;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_1255;
import net.minecraft.class_2960;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8685;

import org.joml.Quaternionf;

/**
 * Quick wardrobe menu that renders cosmetic and Minecraft cape cards and handles selecting a
 * Minecraft cape.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * Mannequin box centered on x and z with its base at y = 0: 0.75 wide, 1.8 tall and 0.5 deep.
     */
    private static final PreviewBounds MANNEQUIN_BOUNDS = new PreviewBounds(-0.375, 0.0, -0.25, 0.375, 1.8, 0.25);

    private final List<Hotspot> cardCycleHotspots = new ArrayList<>();
    private final List<PlayerRenderState> boundCardPreviewStates = new ArrayList<>();

    private final WardrobeEquippedHover equippedHover = new WardrobeEquippedHover();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeTab tab;
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private AccessoryScope accessoryScope = AccessoryScope.ALL;
    private boolean fillerCosmetics;
    private VanillaPlayerPoseSampler cardPoseSampler;
    private float animationTicks;
    private String status = "";
    private boolean statusError;
    private boolean previewCapeVisible = true;
    private boolean capeSelectionPending;
    /**
     * Per-cape cycle position and prepared presentations, each holding up to 64 entries.
     */
    private final WardrobeCapeCycle<String> minecraftCapeCycles = new WardrobeCapeCycle<>(64);
    private final WardrobePreparedCache<MinecraftCapeService.Cape, List<WardrobeCapePresentation.Entry<MinecraftCapeService.Cape>>> minecraftCapeViews = new WardrobePreparedCache<>(64);

    private enum WardrobeTab {
        MARKETPLACE,
        INVENTORY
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

    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    record CardPreviewFrame(double centerX, double centerY, double centerZ, float scale) {}
    record CardOrbit(double yawDegrees, double pitchDegrees) {}

    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        boolean contains(double pointX, double pointY) {
            // Half-open bounds: a point on the right or bottom edge is outside.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
        PixelRect intersection(PixelRect o) {
            int nextX = Math.max(x, o.x()); int nextY = Math.max(y, o.y());
            int nextRight = Math.min(right(), o.right()); int nextBottom = Math.min(bottom(), o.bottom());
            // Rectangles that do not overlap give zero width or height rather than a negative
            // size.
            return new PixelRect(nextX, nextY, Math.max(0, nextRight - nextX), Math.max(0, nextBottom - nextY));
        }
    }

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
            class_2960 texture = MinecraftCapeRuntime.texture((MinecraftCapeService.Cape) presentation.product().value());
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
}
