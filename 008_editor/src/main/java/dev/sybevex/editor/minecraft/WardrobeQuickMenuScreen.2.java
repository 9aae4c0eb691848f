package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiImageResolver;
import dev.sybevex.editor.minecraft.ui.FabricUiPreviewDelegate;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8685;

/**
 * Wardrobe screen. It runs either as an overlay over a live world or as a full scene inside the
 * wardrobe's temporary world. inGameOverlay is fixed at construction and selects which of the two
 * applies.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
   private final class_437 parent;
   private final boolean inGameOverlay;
   private final FabricUiHost retainedUi;
   private final WardrobePreviewLifecycle<Path, WardrobeQuickMenuScreen.CardResident> cardPreviews = new WardrobePreviewLifecycle<>(32);
   private final WardrobePreviewLifecycle<WardrobeQuickMenuScreen.PublishedThumbnailKey, WardrobeEmoteThumbnailTexture> publishedThumbnails = new WardrobePreviewLifecycle<>(32, true);
   private final WardrobeDerivedViewCache<WardrobeQuickMenuScreen.CosmeticViewKey, List<LocalCosmeticCatalogue.Entry>> cosmeticView = new WardrobeDerivedViewCache<>();
   private final WardrobeDerivedViewCache<WardrobeQuickMenuScreen.EmoteViewKey, List<LocalEmoteWheelStore.Candidate>> emoteView = new WardrobeDerivedViewCache<>();
   private List<SybevexWardrobeRuntime.LoadIssue> renderReviewIssues = List.of();
   private WardrobeUiLayoutStore.Layout layout;
   private WardrobeUiScale.Viewport viewport;
   private WardrobeQuickMenuScreen.WardrobeTab tab;
   private WardrobeQuickMenuScreen.WardrobeSection section;
   private WardrobeQuickMenuScreen.AccessoryScope accessoryScope;
   private WardrobeQuickMenuScreen.BodyPartFilter bodyPartFilter;
   /**
    * This is a one-shot hand-off from openGift to the next screen built. The constructor copies it
    * into giftTarget and then clears it, so a later plain open does not target the gift again.
    */
   private static String pendingGiftTarget;
   private String giftTarget;
   private boolean giftNavigationConfigured;
   private boolean giftLocationPending;
   private final WardrobeGiftHighlight giftHighlight;
   private boolean inventoryScanStarted;
   private boolean inventoryScanning;
   private boolean emoteScanStarted;
   private boolean emoteScanning;
   private boolean editingLayout;
   private boolean fillerCosmetics;
   private boolean observedDeveloperMode;
   private String selectedElement;
   private WardrobeQuickMenuScreen.DragMode dragMode;
   private WardrobeUiLayoutStore.Rect dragStartRect;
   private WardrobeQuickMenuScreen.PixelRect opacitySliderRect;
   private WardrobeQuickMenuScreen.PixelRect defaultYawSliderRect;
   private WardrobeQuickMenuScreen.PixelRect defaultPitchSliderRect;
   private WardrobeQuickMenuScreen.PixelRect layoutWindowRect;
   private WardrobeQuickMenuScreen.PixelRect sybevexLogoRect;
   private WardrobeQuickMenuScreen.PixelRect catalogueScrollTrackRect;
   private WardrobeQuickMenuScreen.PixelRect catalogueScrollThumbRect;
   private WardrobeQuickMenuScreen.PixelRect purchasePromptRect;
   private WardrobeQuickMenuScreen.PixelRect promoCodePromptRect;
   private WardrobeSettingsPopup settingsPopup;
   private boolean rotatingActor;
   private boolean draggingCatalogueScrollbar;
   private double catalogueScrollGrabOffset;
   private VanillaPlayerPoseSampler cardPoseSampler;
   private WardrobeQuickMenuScreen.EmoteCardSample hoveredEmoteSample;
   private VanillaPlayerPoseSampler dollPoseSampler;
   private class_2960 capePreviewBodyTextureId;
   private PlayerRenderState boundDollState;
   private WardrobePreviewBatchState activePreviewBatch;
   private float dollYawDegrees;
   private float animationTicks;
   private boolean promoCodeOpen;
   private boolean promoCodeClaimed;
   private String promoCodeInput;
   private SybevexWardrobeRuntime.PromoPreview promoCodePreview;
   private SybevexSkinRuntime.State skinState;
   private WardrobeQuickMenuScreen.SkinSourceStep skinSourceStep;
   private String skinSourceInput;
   private SkinImportDraft skinImportDraft;
   private SkinImportPreview skinImportPreview;
   private String skinDraftSource;
   private long skinDraftGeneration;
   private boolean skinDraftLoading;
   private boolean skinImportResourcePacks;
   private UUID skinDraftAccount;
   private String skinImportModel;
   private Path pendingSkinFile;
   private boolean skinOperationBusy;
   private boolean skinRefreshStarted;
   private final WardrobePreviousSkin previousSkin;
   private final WardrobeUndoHistory<WardrobeQuickMenuScreen.AccessoryEditState> accessoryHistory;
   private WardrobeQuickMenuScreen.AccessoryEditState pendingAccessoryEdit;
   private boolean accessoryHistoryBusy;
   private int pendingTryOnLoads;
   private String status;
   private boolean statusError;
   private String displayedStatus;
   private boolean displayedStatusError;
   private long statusStartedNanos;
   private final WardrobeSessionErrorLog.PanelState sessionErrorPanel;
   private List<WardrobeSessionErrorLog.Entry> sessionErrorEntries;
   private long observedSessionErrorRevision;
   private double sessionErrorScrollOffset;
   private double sessionErrorScrollTarget;
   private WardrobeQuickMenuScreen.PixelRect sessionErrorIconRect;
   private WardrobeQuickMenuScreen.PixelRect sessionErrorPanelRect;
   private WardrobeQuickMenuScreen.PixelRect sessionErrorScrollRect;
   private int sessionErrorContentHeight;
   private boolean openingSoundPlayed;
   private boolean closingSoundPlayed;
   private boolean closingRequested;
   private CompletableFuture<Void> closingSync;
   private WardrobeQuickMenuScreen.WardrobeScenePhase scenePhase;
   private WardrobeQuickMenuScreen.TransitionOrigin transitionOrigin;
   private WardrobeQuickMenuScreen.WardrobeSection transitionFromSection;
   private WardrobeQuickMenuScreen.WardrobeSection pendingSection;
   private long sceneOpenedNanos;
   private long sceneTransitionStartedNanos;
   private double sceneTransitionProgress;
   private boolean transitionSectionApplied;
   private boolean renderingEntryScene;
   private boolean previewCapeVisible;
   private boolean previewCapeElytra;
   private boolean previewCapeViewChanged;
   private boolean capeSelectionPending;
   private final WardrobeCapeCycle<String> minecraftCapeCycles;
   private final WardrobePreparedCache<MinecraftCapeService.Cape, List<WardrobeCapePresentation.Entry<MinecraftCapeService.Cape>>> minecraftCapeViews;

   private WardrobeQuickMenuScreen(class_437 parent, boolean inGameOverlay) {
      super(class_2561.method_43470("Sybevex Wardrobe"));
      this.section = WardrobeQuickMenuScreen.WardrobeSection.ACCESSORIES;
      this.accessoryScope = WardrobeQuickMenuScreen.AccessoryScope.ALL;
      this.bodyPartFilter = WardrobeQuickMenuScreen.BodyPartFilter.ALL;
      this.giftHighlight = new WardrobeGiftHighlight();
      this.selectedElement = "catalogue";
      this.dragMode = WardrobeQuickMenuScreen.DragMode.NONE;
      this.dollYawDegrees = 24.0F;
      this.promoCodeInput = "";
      this.skinState = SybevexSkinRuntime.state();
      this.skinSourceStep = WardrobeQuickMenuScreen.SkinSourceStep.NONE;
      this.skinSourceInput = "";
      this.skinDraftSource = "";
      this.skinImportModel = "wide";
      this.accessoryHistory = new WardrobeUndoHistory<>();
      this.status = "";
      this.displayedStatus = "";
      this.sessionErrorPanel = new WardrobeSessionErrorLog.PanelState();
      this.sessionErrorEntries = List.of();
      this.observedSessionErrorRevision = -1L;
      this.transitionOrigin = WardrobeQuickMenuScreen.TransitionOrigin.ENTRY;
      this.transitionFromSection = WardrobeQuickMenuScreen.WardrobeSection.ACCESSORIES;
      this.pendingSection = WardrobeQuickMenuScreen.WardrobeSection.ACCESSORIES;
      this.previewCapeVisible = true;
      this.minecraftCapeCycles = new WardrobeCapeCycle<>(64);
      this.minecraftCapeViews = new WardrobePreparedCache<>(64);
      this.parent = parent;
      this.inGameOverlay = inGameOverlay;
      class_310 client = class_310.method_1551();
      // Takes the skin from the local player when one exists. Otherwise it waits synchronously on
      // the client's own skin lookup, so construction can block until that lookup completes.
      class_8685 entrySkin = client.field_1724 != null
         ? client.field_1724.method_52814()
         : (class_8685)NativePlayerSkinRenderCache.createLookup(client.method_53462(), true).get();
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

   private static enum WardrobeScenePhase {
      ENTRY,
      TRANSITION,
      WORKSPACE
   }

   private static enum TransitionOrigin {
      ENTRY,
      WORKSPACE
   }

   private static enum WardrobeTab {
      MARKETPLACE,
      INVENTORY
   }

   static enum AccessoryScope {
      ALL(null, "All", false),
      HEAD("head", "Head", false),
      TORSO("torso", "Torso", false),
      ARMS("arms", "Arms", false),
      LEGS("legs", "Legs", false),
      CAPES(null, "Capes", true);

      private final String bodyGroup;
      private final String label;
      private final boolean capes;

      private AccessoryScope(String bodyGroup, String label, boolean capes) {
         this.bodyGroup = bodyGroup;
         this.label = label;
         this.capes = capes;
      }

      /**
       * ALL covers everything except capes, and CAPES covers only capes. The body scopes require a
       * non-cape with an equal group, so a null candidate group never matches.
       */
      boolean matches(String assetKind, String candidateBodyGroup) {
         if (this == ALL) {
            return !"cape".equals(assetKind);
         } else if (this.capes) {
            return "cape".equals(assetKind);
         } else {
            return !"cape".equals(assetKind) && this.bodyGroup.equals(candidateBodyGroup);
         }
      }

      String label() {
         return this.label;
      }
   }

   private static enum SkinSourceStep {
      NONE,
      CHOOSE,
      FILE_MODEL,
      URL,
      USERNAME;

      boolean acceptsText() {
         return this == URL || this == USERNAME;
      }

      /**
       * Every step that leads to an import needs a model: file, URL or username.
       */
      boolean needsModel() {
         return this == FILE_MODEL || this.acceptsText();
      }
   }

   static record PixelRect(int x, int y, int width, int height) {
      int right() {
         return this.x + this.width;
      }

      int bottom() {
         return this.y + this.height;
      }

      boolean contains(double pointX, double pointY) {
         // Right and bottom edges are exclusive. PixelRect(10, 10, 5, 5) contains x = 14.9 but not
         // 15.
         return pointX >= this.x && pointX < this.right() && pointY >= this.y && pointY < this.bottom();
      }

      WardrobeQuickMenuScreen.PixelRect intersection(WardrobeQuickMenuScreen.PixelRect other) {
         int left = Math.max(this.x, other.x());
         int top = Math.max(this.y, other.y());
         int right = Math.min(this.right(), other.right());
         int bottom = Math.min(this.bottom(), other.bottom());
         // Sizes are clamped at zero. Disjoint rects give an empty rect: (0,0,10,10) ∩ (20,0,5,5)
         // gives left 20 and right 10, so the width is 0.
         return new WardrobeQuickMenuScreen.PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
      }
   }

   /**
    * Snapshot of the equipment, try-ons, fillers, basket and outfit selections, kept together as
    * one undo step.
    */
   private record AccessoryEditState(
      WardrobeAccessoryState equipment,
      Map<String, WardrobeQuickMenuScreen.CosmeticTryOn> tryOns,
      Map<Integer, String> fillers,
      List<WardrobePurchaseBasket.Item> basket,
      Map<String, String> outfitSelections
   ) {
   }

   private record EmoteCardSample(
      String previewKey,
      ImportedEmote emote,
      long sampledAtNanos,
      PlayerRenderState renderState,
      EmoteActorPose actorPose,
      EmotePreviewScreen.ActorClipFraming framing
   ) {
   }
}
