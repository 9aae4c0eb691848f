package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import net.minecraft.class_156;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
  private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeUi");
  private static final WardrobeSessionErrorLog SESSION_ERROR_LOG = WardrobeSessionErrorLog.session();

  private enum WardrobeTab {
    MARKETPLACE,
    INVENTORY
  }

  private record CardVariant(String id, String displayName, List<Integer> previewColors, Path source) {
    private CardVariant(String id, String displayName, List<Integer> previewColors) {
      this(id, displayName, previewColors, null);
    }

    private CardVariant {
      if (id == null || id.isBlank() || displayName == null || displayName.isBlank()) {
        throw new IllegalArgumentException("Card variants require identity and display text");
      }
      // The list is copied before the size check so the check sees the stored value. A null list
      // or a null color is rejected here as well.
      previewColors = List.copyOf(previewColors);
      if (previewColors.size() != 3) {
        throw new IllegalArgumentException("Card variants require three preview colors");
      }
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
      // Copying rejects a null list or null variants. An empty list is accepted.
      variants = List.copyOf(variants);
      if (camera == null) {
        throw new IllegalArgumentException("Filler camera is required");
      }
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

  private final LocalCosmeticCatalogue catalogue = new LocalCosmeticCatalogue();
  private final Map<Path, SybevexWardrobeRuntime.LoadIssue> cardReviewIssues = new LinkedHashMap<>();
  private final Map<String, MarketplaceListing> marketplaceListings = new LinkedHashMap<>();
  private final Set<String> purchasedFillerVariants = new HashSet<>();
  private final Map<Path, CardPackageKey> failedCardPreviews = new LinkedHashMap<>();
  private List<LocalCosmeticCatalogue.Entry> marketplaceEntries = List.of();
  private List<LocalCosmeticCatalogue.Entry> inventoryEntries = List.of();
  private List<LocalEmoteWheelStore.Candidate> emoteEntries = List.of();
  private List<SybevexWardrobeRuntime.LoadIssue> importReviewIssues = List.of();
  private List<SybevexWardrobeRuntime.LoadIssue> renderReviewIssues = List.of();
  private WardrobeUiLayoutStore.Layout layout;
  private WardrobeDevState devState;
  private WardrobeTab tab;
  private WardrobeSection section = WardrobeSection.ACCESSORIES;
  private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
  private Path selectedEquippedSource;
  private int selectedCard = -1;
  private boolean inventoryScanStarted;
  private boolean inventoryScanning;
  private boolean coreOperationBusy;
  private long inventoryScanGeneration;
  private long observedServerInventoryRevision = -1L;
  private int reviewIssueCursor;
  private boolean emoteScanStarted;
  private boolean emoteScanning;
  private long emoteScanGeneration;
  private boolean fillerCosmetics;
  private String selectedElement = "catalogue";
  private PixelRect opacitySliderRect;
  private String status = "";
  private boolean statusError;
  private boolean capeSelectionPending;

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
}
