package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.EmfMixinPlugin;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Wardrobe screen for browsing and trying on cosmetics. */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
	private static final Identifier RETAINED_ROOT_ID = retainedId("root");
	private static final Identifier RETAINED_CATALOGUE_LIST_ID = retainedId("catalogue/list");

	private final boolean inGameOverlay;
	private final FabricUiHost retainedUi;
	private final List<Hotspot> hotspots = new ArrayList<>();
	private final List<Hotspot> cardCycleHotspots = new ArrayList<>();
	private final List<NumberHotspot> numberHotspots = new ArrayList<>();
	private final WardrobePreviewLifecycle<Path, CardResident> cardPreviews = new WardrobePreviewLifecycle<>(32);
	private final WardrobePreviewLifecycle<PublishedThumbnailKey, WardrobeEmoteThumbnailTexture> publishedThumbnails =
			new WardrobePreviewLifecycle<>(32, true);
	private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
	private WardrobeUiLayoutStore.Layout layout;
	private WardrobeUiScale.Viewport viewport;
	private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
	private WardrobeDevState devState;
	private WardrobeTab tab;
	private WardrobeSection section = WardrobeSection.ACCESSORIES;
	private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
	private int catalogueRowStride;
	private double catalogueScrollOffset;
	private boolean editingLayout;
	private boolean fillerCosmetics;
	private PixelRect opacitySliderRect;
	private PixelRect defaultYawSliderRect;
	private PixelRect defaultPitchSliderRect;
	private PixelRect layoutWindowRect;
	private PixelRect hotspotClipRect;
	private PixelRect catalogueScrollTrackRect;
	private PixelRect catalogueScrollThumbRect;
	private WardrobeSettingsPopup settingsPopup;
	private boolean promoCodeOpen;
	private SybevexSkinRuntime.State skinState = SybevexSkinRuntime.state();
	private SkinSourceStep skinSourceStep = SkinSourceStep.NONE;
	private final WardrobePreviousSkin previousSkin;
	private boolean closingRequested;
	private WardrobeScenePhase scenePhase;
	private TransitionOrigin transitionOrigin = TransitionOrigin.ENTRY;
	private WardrobeSection pendingSection = WardrobeSection.ACCESSORIES;
	private long sceneOpenedNanos;
	private long sceneTransitionStartedNanos;
	private double sceneTransitionProgress;
	private boolean transitionSectionApplied;
	private boolean renderingEntryScene;

	private enum WardrobeScenePhase {
		ENTRY,
		TRANSITION,
		WORKSPACE
	}

	private enum TransitionOrigin {
		ENTRY,
		WORKSPACE
	}

	private enum WardrobeTab {
		MARKETPLACE,
		INVENTORY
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
					retainedCardSlots("equipped", Math.min(6, LocalEquippedCosmeticRuntime.equippedCapacity()))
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
					? sceneTransitionProgress(this.sceneTransitionStartedNanos, nowNanos, 700_000_000L)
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
}
