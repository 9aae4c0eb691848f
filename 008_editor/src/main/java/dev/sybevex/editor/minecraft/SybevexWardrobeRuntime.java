/*
 * Keeps one static, lock-guarded copy of the wardrobe and routes every server call through the
 * configured Gateway. Refreshes are shared between concurrent callers, and commands are chained on
 * requestTail. Every reply passes through apply. apply rejects replies from an older generation,
 * drops replies with an older equipment revision, then pushes ownership to the server-verified
 * runtimes and the equipped selection to LocalEquippedCosmeticRuntime. Unsaved placement and
 * hide-with previews never go to the gateway; they are merged in only when the selection is
 * rebuilt. configure must come before any call, or calls fail with UnavailableException.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * The wardrobe state of the signed-in Sybevex account: the last server snapshot, the security
 * state and the local-only previews of unsaved settings. Commands go to the configured Gateway one
 * at a time, each carrying the equipment revision of the snapshot current when it runs. Every new
 * snapshot is published to the server-verified runtimes, so owned and equipped cosmetics reach the
 * renderer. All mutable static state is guarded by the class monitor.
 */
public final class SybevexWardrobeRuntime {
    /**
     * Only publishing failures are logged; they are not passed to callers.
     */
    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeRuntime");
    /** Products above this many stars need an unlocked security session when paid purchases are protected. */
    private static final long PAID_PURCHASE_UNLOCK_THRESHOLD = 9_999L;
    /**
     * Every published selection uses this texture variant.
     */
    private static final String DEFAULT_TEXTURE_VARIANT = "default";
    /**
     * Null until configure; disconnect keeps it, so a later session can start without configuring
     * again.
     */
    private static Gateway gateway;
    /**
     * Captured when a request starts. A reply is applied only while this value is unchanged, so
     * bumping it in configure or disconnect discards every older reply.
     */
    private static long generation;
    /**
     * Set by any applied or security reply, even one dropped for an older equipment revision;
     * cleared only by disconnect.
     */
    private static boolean connected;
    private static Snapshot snapshot = Snapshot.empty();
    /**
     * Bumped on every applied snapshot, on a balance change and on disconnect.
     */
    private static long revision;
    private static long thumbnailGeneration;
    /**
     * Reset by disconnect, so the first snapshot of a session always publishes ownership, even an
     * empty one.
     */
    private static boolean ownershipPublished;
    private static SecurityState securityState = SecurityState.unknown();
    /**
     * The refresh that late callers join. It is cleared on completion only if it is still the same
     * future, since disconnect may have replaced it.
     */
    private static CompletableFuture<Snapshot> refreshInFlight;
    /**
     * The end of the command chain. Each new command waits for it; it always completes normally.
     */
    private static CompletableFuture<Void> requestTail = CompletableFuture.completedFuture(null);
    /**
     * Keyed by cosmetic id, applied in selections over the saved values, and never sent to the
     * gateway.
     */
    private static final Map<String, CosmeticSettings.Placement> placementPreviews = new HashMap<>();
    private static final Map<String, CosmeticSettings.HideWith> hideWithPreviews = new HashMap<>();

    private SybevexWardrobeRuntime() {}

    /** A different gateway starts a new session, so replies from the previous one are rejected. */
    public static synchronized void configure(Gateway value) {
        Objects.requireNonNull(value, "value");
        // Passing the same instance again keeps the generation, so replies already in flight are
        // still accepted.
        if (gateway != value) {
            gateway = value;
            generation++;
        }
    }

    /**
     * Ends the session: the snapshot, security state and previews are dropped, queued replies are
     * rejected, and the server-verified ownership is cleared. Emote wheel slot preferences stay for
     * the next session.
     */
    public static synchronized void disconnect() {
        // Queued commands and running refreshes check this and fail with "Session changed."
        // instead of touching the emptied state.
        generation++;
        connected = false;
        snapshot = Snapshot.empty();
        // Screens that watch revision notice the session ending.
        revision++;
        thumbnailGeneration++;
        ownershipPublished = false;
        securityState = SecurityState.unknown();
        refreshInFlight = null;
        // New commands no longer wait behind the old session's chain.
        requestTail = CompletableFuture.completedFuture(null);
        placementPreviews.clear();
        hideWithPreviews.clear();
        ServerVerifiedCosmeticRuntime.clear();
        ServerVerifiedEmoteRuntime.disconnect();
    }

    /** True once the configured gateway has answered in this session. */
    public static synchronized boolean available() {
        // A configured gateway alone is not enough; some reply must have been applied since the
        // last disconnect.
        return gateway != null && connected;
    }

    public static synchronized Snapshot snapshot() {
        return snapshot;
    }

    /** Counts applied snapshots, so screens can notice any change. */
    public static synchronized long revision() {
        return revision;
    }

    /** Changes with each full refresh and session change, so failed thumbnails are tried again. */
    public static synchronized long thumbnailGeneration() {
        return thumbnailGeneration;
    }

    /** Callers arriving while a refresh runs share it instead of starting another. */
    public static CompletableFuture<Snapshot> refresh() {
        Gateway current;
        long expected;
        CompletableFuture<Snapshot> shared;
        synchronized (SybevexWardrobeRuntime.class) {
            // Joining callers get the same future, not a copy, so a failure reaches all of them.
            if (refreshInFlight != null) {
                return refreshInFlight;
            }
            // The failed future is not stored, so the next call after configure starts a real
            // refresh.
            if (gateway == null) {
                return unavailable();
            }
            current = gateway;
            expected = generation;
            shared = new CompletableFuture<>();
            refreshInFlight = shared;
        }
        // The identity check keeps a finished old refresh from clearing a newer one started after
        // disconnect.
        shared.whenComplete((ignored, failure) -> {
            synchronized (SybevexWardrobeRuntime.class) {
                if (refreshInFlight == shared) {
                    refreshInFlight = null;
                }
            }
        });
        // Refreshes do not wait on requestTail; they can overlap commands, and the equipment
        // revision check in apply decides which reply wins. A full refresh also bumps
        // thumbnailGeneration.
        call(current::refresh).thenApply(next -> apply(expected, next, true)).whenComplete((next, failure) -> {
            if (failure != null) {
                shared.completeExceptionally(failure);
            } else {
                shared.complete(next);
            }
        });
        return shared;
    }

    public static CompletableFuture<Snapshot> equip(String cosmeticId) {
        // The revision comes from the snapshot current when the command runs, so the reply of the
        // command queued before it is already counted.
        return command((source, current) -> source.equip(cosmeticId, current.equipmentRevision()), false);
    }

    public static CompletableFuture<Snapshot> unequip(String cosmeticId) {
        return command((source, current) -> source.unequip(cosmeticId, current.equipmentRevision()), false);
    }

    /** Equips every owned part of a body package in one request. */
    public static CompletableFuture<Snapshot> equipMorphPackage(String packageId) {
        // Sends every owned part, including parts already equipped. A package with no owned parts
        // throws inside the queued step, and call turns that into a failed future.
        return command((source, current) -> source.equipMany(
                morphPackageIds(current, packageId, false), current.equipmentRevision()), false);
    }

    public static CompletableFuture<Snapshot> unequipMorphPackage(String packageId) {
        // Only owned parts that are equipped right now are sent.
        return command((source, current) -> source.unequipMany(
                morphPackageIds(current, packageId, true), current.equipmentRevision()), false);
    }

    public static CompletableFuture<Snapshot> configureSide(String cosmeticId, CosmeticSettings.Side side) {
        return command((source, current) -> source.configureSide(cosmeticId, side, current.equipmentRevision()), false);
    }

    public static CompletableFuture<Snapshot> configureHideWith(String cosmeticId, CosmeticSettings.HideWith hideWith) {
        return command((source, current) -> source.configureHideWith(cosmeticId, hideWith, current.equipmentRevision()), false);
    }

    public static CompletableFuture<Snapshot> resetHideWith(String cosmeticId) {
        return command((source, current) -> source.resetHideWith(cosmeticId, current.equipmentRevision()), false);
    }

    public static CompletableFuture<Snapshot> configurePlacement(String cosmeticId, CosmeticSettings.Placement placement) {
        return command((source, current) -> source.configurePlacement(cosmeticId, placement, current.equipmentRevision()), false);
    }

    public static CompletableFuture<Snapshot> resetPlacement(String cosmeticId) {
        return command((source, current) -> source.resetPlacement(cosmeticId, current.equipmentRevision()), false);
    }

    /** Mirroring is stored as an override; turning it off resets the override. */
    public static CompletableFuture<Snapshot> configureEmoteMirror(String cosmeticId, boolean mirrored) {
        return command((source, current) -> mirrored
                ? source.configureEmoteMirror(cosmeticId, current.equipmentRevision())
                : source.resetEmoteMirror(cosmeticId, current.equipmentRevision()), false);
    }

    public static synchronized boolean emoteMirrored(String cosmeticId) {
        // A cosmetic with no entry counts as not mirrored.
        return Boolean.TRUE.equals(snapshot.equippedEmoteMirrors().get(cosmeticId));
    }

    public static CompletableFuture<Snapshot> purchase(String cosmeticId) {
        // Purchases carry no equipment revision, yet their reply still passes the revision check
        // in apply, with a full refresh.
        return command((source, current) -> source.purchase(cosmeticId), true);
    }

    public static CompletableFuture<Snapshot> purchaseMany(List<String> cosmeticIds) {
        // Copied at call time, so the caller may reuse the list; List.copyOf rejects null ids.
        List<String> checked = List.copyOf(cosmeticIds);
        return command((source, current) -> source.purchaseMany(checked), true);
    }

    public static CompletableFuture<Snapshot> purchaseMorphPackage(String packageId) {
        return command((source, current) -> source.purchaseMorphPackage(packageId), true);
    }

    /** Ids from the list that the snapshot holds as owned, unequipped wearables, in list order. */
    public static List<String> newlyPurchasedWearables(Snapshot current, List<String> cosmeticIds) {
        // The set drops repeated ids and keeps first positions. For example, ids [a, b, a] with a
        // owned and unequipped and b not owned give [a].
        Set<String> wearables = new LinkedHashSet<>();
        for (String cosmeticId : cosmeticIds) {
            current.items().stream()
                    .filter(item -> item.cosmeticId().equals(cosmeticId) && item.owned())
                    .filter(item -> !current.equippedCosmeticIds().contains(cosmeticId))
                    .findFirst()
                    .ifPresent(item -> wearables.add(cosmeticId));
        }
        return List.copyOf(wearables);
    }

    /** Equips what a purchase added, read from the snapshot current when the request runs. */
    public static CompletableFuture<Snapshot> equipNewlyPurchasedWearables(List<String> cosmeticIds) {
        List<String> checked = List.copyOf(cosmeticIds);
        return command((source, current) -> {
            List<String> wearables = newlyPurchasedWearables(current, checked);
            // With nothing to equip, the base snapshot itself is the reply; apply still counts it
            // as a new snapshot and bumps revision.
            return wearables.isEmpty()
                    ? CompletableFuture.completedFuture(current)
                    : source.equipMany(wearables, current.equipmentRevision());
        }, false);
    }

    public static synchronized boolean paidPurchaseUnlockRequired(long[] prices) {
        // An unlock that has run out counts as locked. An empty price array never requires an
        // unlock.
        return securityState.currentlyLocked()
                && securityState.preferences().paidPurchases()
                && java.util.Arrays.stream(prices).anyMatch(price -> price > PAID_PURCHASE_UNLOCK_THRESHOLD);
    }

    /** Upper-cases and strips a code; only 1 to 12 letters or digits are accepted. */
    public static String normalizePromoCode(String code) {
        // Locale.ROOT keeps case mapping independent of the user's locale. For example, " ab12 "
        // becomes "AB12", while null becomes "" and is rejected.
        String normalized = code == null ? "" : code.strip().toUpperCase(Locale.ROOT);
        if (!normalized.matches("[A-Z0-9]{1,12}")) {
            throw new IllegalArgumentException("Enter a Promo Code of 1 to 12 letters or digits.");
        }
        return normalized;
    }

    public static CompletableFuture<PromoPreview> previewPromoCode(String code) {
        // An invalid code throws here, synchronously, instead of returning a failed future. The
        // preview is not queued and does not change the snapshot.
        String normalized = normalizePromoCode(code);
        return gatewayCall(source -> source.previewPromoCode(normalized));
    }

    public static CompletableFuture<Snapshot> redeemPromoCode(String code) {
        String normalized = normalizePromoCode(code);
        // Queued like a purchase and answered with a full snapshot.
        return command((source, current) -> source.redeemPromoCode(normalized), true);
    }

    public static void openHomePage() {
        // Does nothing without a gateway; it does not check the session.
        Gateway current = currentGateway();
        if (current != null) current.openHomePage();
    }

    public static void openStarsPage() {
        Gateway current = currentGateway();
        if (current != null) current.openStarsPage();
    }

    public static void openTransactionHistory() {
        Gateway current = currentGateway();
        if (current != null) current.openTransactionHistory();
    }

    /** Completes once every command queued so far has finished; it never fails. */
    public static synchronized CompletableFuture<Void> cloudSyncBarrier() {
        // Covers only commands queued before this call, not refreshes, security calls or later
        // commands.
        return requestTail;
    }

    public static synchronized Optional<Item> item(LocalCosmeticCatalogue.Entry entry) {
        Objects.requireNonNull(entry, "entry");
        // All three must match: the absolute normalized source path, the project id and the source
        // revision, so an older revision of the same file finds nothing.
        Path source = normalize(entry.source());
        return snapshot.items().stream()
                .filter(item -> normalize(item.entry().source()).equals(source)
                        && item.entry().metadata().projectId().equals(entry.metadata().projectId())
                        && item.entry().metadata().sourceRevision() == entry.metadata().sourceRevision())
                .findFirst();
    }

    public static synchronized Optional<Item> item(Path source) {
        // Matches on the path alone and takes the first such item.
        Path normalized = normalize(Objects.requireNonNull(source, "source"));
        return snapshot.items().stream()
                .filter(item -> normalize(item.entry().source()).equals(normalized))
                .findFirst();
    }

    /** Matches like ServerVerifiedEmoteRuntime.find: source, asset file name, package hash and project id. */
    public static synchronized Optional<EmoteItem> emoteItem(LocalEmoteWheelStore.Candidate candidate) {
        Objects.requireNonNull(candidate, "candidate");
        Path source = normalize(candidate.source());
        // For example, an asset id "wave" matches only the candidate file name "wave.bbmodel".
        return snapshot.emotes().stream()
                .filter(item -> normalize(item.packageData().emote().source()).equals(source)
                        && (item.packageData().assetId() + ".bbmodel").equals(candidate.sourceFileName())
                        && item.packageData().packageHash().equals(candidate.packageHash())
                        && item.packageData().emote().projectId().equals(candidate.projectId()))
                .findFirst();
    }

    public static Optional<String> cosmeticId(LocalCosmeticCatalogue.Entry entry) {
        return item(entry).map(Item::cosmeticId);
    }

    public static Optional<ImportedCosmetic> imported(LocalCosmeticCatalogue.Entry entry) {
        return item(entry).map(item -> item.packageData().imported());
    }

    public static Optional<String> packageFingerprint(LocalCosmeticCatalogue.Entry entry) {
        return item(entry).map(item -> item.packageData().contentSha256());
    }

    /** The catalogue items of the entry's variant group, default variant first. */
    public static synchronized List<Item> variants(LocalCosmeticCatalogue.Entry entry) {
        Item item = item(entry).orElse(null);
        if (item == null) return List.of();
        if (item.variantGroupId() == null) return List.of(item);
        // false sorts before true, so the default variant comes first. Stream sorting is stable,
        // so the other variants keep their snapshot order.
        return snapshot.items().stream()
                .filter(candidate -> item.variantGroupId().equals(candidate.variantGroupId()))
                .sorted(Comparator.comparing(candidate -> !candidate.defaultVariant()))
                .toList();
    }

    public static List<Item> ownedVariants(LocalCosmeticCatalogue.Entry entry) {
        return variants(entry).stream().filter(Item::owned).toList();
    }

    /** True when the package has parts in the snapshot and every owned part is equipped. */
    public static boolean morphPackageEquipped(Snapshot current, String packageId) {
        // Unowned parts are ignored, and a package with no owned parts never counts as equipped.
        List<Item> parts = current.items().stream()
                .filter(item -> packageId.equals(item.morphPackageId()) && item.owned())
                .toList();
        return !parts.isEmpty() && parts.stream()
                .allMatch(item -> current.equippedCosmeticIds().contains(item.cosmeticId()));
    }

    public static CompletableFuture<Thumbnail> loadEmoteThumbnail(EmoteItem item) {
        // Thumbnail loads bypass the command queue and leave the snapshot unchanged.
        return gatewayCall(source -> source.loadThumbnail(item.thumbnailPath()));
    }

    public static CompletableFuture<Thumbnail> loadMorphPackageThumbnail(Item item) {
        return gatewayCall(source -> source.loadThumbnail(item.morphPackageThumbnailPath()));
    }

    /** Shows a placement on the wearer without saving it. */
    public static void previewPlacement(String cosmeticId, CosmeticSettings.Placement placement) {
        // The lock is released before reapplying, because reapplyCurrentEquipment takes it itself
        // and then publishes outside it.
        synchronized (SybevexWardrobeRuntime.class) {
            placementPreviews.put(Objects.requireNonNull(cosmeticId, "cosmeticId"),
                    Objects.requireNonNull(placement, "placement"));
        }
        reapplyCurrentEquipment();
    }

    public static void clearPlacementPreview() {
        synchronized (SybevexWardrobeRuntime.class) {
            placementPreviews.clear();
        }
        reapplyCurrentEquipment();
    }

    public static void previewHideWith(String cosmeticId, CosmeticSettings.HideWith hideWith) {
        synchronized (SybevexWardrobeRuntime.class) {
            hideWithPreviews.put(Objects.requireNonNull(cosmeticId, "cosmeticId"),
                    Objects.requireNonNull(hideWith, "hideWith"));
        }
        reapplyCurrentEquipment();
    }

    public static void clearHideWithPreview() {
        synchronized (SybevexWardrobeRuntime.class) {
            hideWithPreviews.clear();
        }
        reapplyCurrentEquipment();
    }

    /** The previewed placement, else the saved one, else identity. */
    public static synchronized CosmeticSettings.Placement effectivePlacement(Path source) {
        // A source with no catalogue item gets IDENTITY even when a preview exists.
        String cosmeticId = item(source).map(Item::cosmeticId).orElse(null);
        if (cosmeticId == null) return CosmeticSettings.Placement.IDENTITY;
        CosmeticSettings.Placement preview = placementPreviews.get(cosmeticId);
        // A preview wins even for a cosmetic that is not equipped.
        if (preview != null) return preview;
        return snapshot.equippedPlacements().getOrDefault(cosmeticId, CosmeticSettings.Placement.IDENTITY);
    }

    public static synchronized SecurityState securityState() {
        return securityState;
    }

    public static CompletableFuture<SecurityState> refreshSecurity() {
        return security(Gateway::securityState);
    }

    public static CompletableFuture<SecurityState> lockSecurity() {
        return security(Gateway::lockSecurity);
    }

    public static CompletableFuture<SecurityState> unlockSecurity(String code) {
        return security(source -> source.unlockSecurity(code));
    }

    public static CompletableFuture<SecurityState> updateSecurityPreferences(SecurityPreferences preferences) {
        return security(source -> source.updateSecurityPreferences(preferences));
    }

    public static CompletableFuture<Long> updateClientSettings(
            LocalClientSettingsStore.Snapshot clientSettings,
            boolean emfOverrideEnabled,
            boolean wfgPhysicsFixEnabled) {
        // Not queued and not session-checked; the reply is returned as is.
        return gatewayCall(source -> source.updateClientSettings(clientSettings, emfOverrideEnabled, wfgPhysicsFixEnabled));
    }

    public static CompletableFuture<Void> updateMenuPreferences(Map<String, String> preferences) {
        // Copied at call time; Map.copyOf rejects null keys and values.
        Map<String, String> checked = Map.copyOf(preferences);
        return gatewayCall(source -> source.updateMenuPreferences(checked));
    }

    /** Publishes the current equipment again, with any unsaved previews. */
    public static void reapplyCurrentEquipment() {
        List<LocalEquippedCosmeticRuntime.ServerEquipmentSelection> selections;
        synchronized (SybevexWardrobeRuntime.class) {
            // Outside a session nothing is published, so previews made then show up only after the
            // next applied snapshot.
            if (!connected) return;
            selections = selections(snapshot);
        }
        publishEquipment(selections);
    }

    /** A realtime balance change; a null balance is ignored. */
    public static synchronized void updateBalance(Long balanceStars) {
        // Unboxed for the comparison. An unchanged balance leaves revision alone, and the
        // equipment revision stays as it was.
        if (balanceStars == null || balanceStars == snapshot.balanceStars()) return;
        Snapshot current = snapshot;
        // Every other component is copied across; a new Snapshot component has to be added here
        // too.
        snapshot = new Snapshot(balanceStars, current.equipmentRevision(), current.items(), current.emotes(),
                current.equippedCosmeticIds(), current.equippedSides(), current.equippedHideWith(),
                current.hideWithOverrides(), current.equippedPlacements(), current.placementOverrides(),
                current.equippedEmoteMirrors(), current.emoteMirrorOverrides(), current.loadIssues(),
                current.cosmeticLimit());
        revision++;
    }

    private static synchronized Gateway currentGateway() {
        return gateway;
    }

    private static <T> CompletableFuture<T> unavailable() {
        return CompletableFuture.failedFuture(new UnavailableException("Sybevex wardrobe is not connected"));
    }

    /** A gateway that throws before returning a future is reported as a failed future. */
    private static <T> CompletableFuture<T> call(Supplier<CompletableFuture<T>> action) {
        try {
            // A null future becomes a failed future with a NullPointerException. Only
            // RuntimeExceptions are caught; Errors still propagate.
            return Objects.requireNonNull(action.get(), "gateway result");
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    private static <T> CompletableFuture<T> gatewayCall(java.util.function.Function<Gateway, CompletableFuture<T>> action) {
        Gateway current = currentGateway();
        // No generation is captured, so these replies are never checked against the session.
        if (current == null) return unavailable();
        return call(() -> action.apply(current));
    }

    private static CompletableFuture<SecurityState> security(
            java.util.function.Function<Gateway, CompletableFuture<SecurityState>> action) {
        long expected;
        Gateway current;
        synchronized (SybevexWardrobeRuntime.class) {
            if (gateway == null) return unavailable();
            current = gateway;
            expected = generation;
        }
        return call(() -> action.apply(current)).thenApply(state -> {
            synchronized (SybevexWardrobeRuntime.class) {
                // A reply that arrives after the session has changed fails instead of overwriting
                // the new session's security state.
                if (expected != generation) throw new IllegalStateException("Session changed.");
                securityState = Objects.requireNonNull(state, "state");
                // A security reply alone is enough to mark the session as connected.
                connected = true;
                return state;
            }
        });
    }

    /**
     * Commands run one at a time in call order. The queued step reads the snapshot when it runs, so
     * each command carries the equipment revision of the reply before it. A failed command leaves
     * the snapshot unchanged unless its failure carries the server's current equipment.
     */
    private static synchronized CompletableFuture<Snapshot> command(
            BiFunction<Gateway, Snapshot, CompletableFuture<Snapshot>> action,
            boolean fullRefresh) {
        // Checked when the command is queued. A gateway configured later does not revive this
        // call.
        if (gateway == null) return unavailable();
        Gateway current = gateway;
        // Captured at queue time, so a disconnect between queueing and running cancels the
        // command.
        long expected = generation;
        CompletableFuture<Snapshot> response = requestTail.thenCompose(ignored -> {
            Snapshot base;
            synchronized (SybevexWardrobeRuntime.class) {
                if (expected != generation) {
                    return CompletableFuture.failedFuture(new IllegalStateException("Session changed."));
                }
                // Read only now, after the previous command's reply has been applied.
                base = snapshot;
            }
            return call(() -> action.apply(current, base));
        }).handle((next, failure) -> {
            // apply can still throw "Session changed.", which fails this future.
            if (failure == null) return apply(expected, next, fullRefresh);
            // Unwrapped so that a CommandException wrapped by the chain is still recognised.
            Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                    ? failure.getCause() : failure;
            if (cause instanceof CommandException command && command.recovery() != null) {
                // The recovered state is adopted under the same generation and revision rules,
                // without a full refresh, and the caller still sees the failure.
                apply(expected, command.recovery(), false);
            }
            // Rethrown wrapped in a single CompletionException, so callers receive the original
            // failure.
            throw failure instanceof CompletionException completion ? completion : new CompletionException(failure);
        });
        // The tail swallows this command's failure, so the next one still runs.
        requestTail = response.handle((ignored, failure) -> null);
        return response;
    }

    /**
     * A reply with a lower equipment revision than the current snapshot is dropped and the current
     * snapshot returned; an equal revision replaces it.
     */
    private static Snapshot apply(long expectedGeneration, Snapshot next, boolean fullRefresh) {
        Objects.requireNonNull(next, "snapshot");
        List<LocalEquippedCosmeticRuntime.ServerEquipmentSelection> selections;
        synchronized (SybevexWardrobeRuntime.class) {
            // A reply from a previous session is refused and leaves every field unchanged.
            if (expectedGeneration != generation) throw new IllegalStateException("Session changed.");
            connected = true;
            // For example, with a current revision of 7, a reply with revision 5 is dropped and
            // the snapshot with revision 7 is returned, with no counters changed. An equal
            // revision replaces the snapshot, so purchase replies that leave equipment alone still
            // apply.
            if (next.equipmentRevision() < snapshot.equipmentRevision()) return snapshot;
            Snapshot previous = snapshot;
            snapshot = next;
            revision++;
            if (fullRefresh) thumbnailGeneration++;
            // Runs under the lock, so ownership is published in snapshot order.
            publishOwnership(previous, next);
            selections = selections(next);
        }
        // Published after the lock is released, from selections built under it.
        publishEquipment(selections);
        return next;
    }

    /** Replaces the verified ownership when the owned packages changed, and once per session. */
    private static void publishOwnership(Snapshot previous, Snapshot next) {
        List<ServerVerifiedCosmeticRuntime.OwnedCosmetic> cosmetics = ownedCosmetics(next);
        List<ServerVerifiedEmoteRuntime.OwnedEmote> emotes = ownedEmotes(next);
        // List equality depends on order, so the same packages in a new order are published again.
        if (ownershipPublished && cosmetics.equals(ownedCosmetics(previous)) && emotes.equals(ownedEmotes(previous))) {
            return;
        }
        // Set before publishing, so a failed publish is not retried until ownership changes or the
        // session restarts.
        ownershipPublished = true;
        try {
            // Each publish passes the target runtime's current revision plus one.
            ServerVerifiedCosmeticRuntime.replaceVerified(ServerVerifiedCosmeticRuntime.revision() + 1L, cosmetics);
        } catch (RuntimeException failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Could not publish owned cosmetics", failure);
        }
        try {
            ServerVerifiedEmoteRuntime.replaceVerified(ServerVerifiedEmoteRuntime.revision() + 1L, emotes);
        } catch (RuntimeException failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Could not publish owned emotes", failure);
        }
    }

    private static void publishEquipment(List<LocalEquippedCosmeticRuntime.ServerEquipmentSelection> selections) {
        try {
            LocalEquippedCosmeticRuntime.replaceServerEquipment(selections);
        } catch (RuntimeException failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Could not publish equipped cosmetics", failure);
        }
    }

    private static List<ServerVerifiedCosmeticRuntime.OwnedCosmetic> ownedCosmetics(Snapshot current) {
        // distinct removes identical packages, so variants sharing one package are published once.
        return current.items().stream().filter(Item::owned).map(Item::packageData).distinct().toList();
    }

    private static List<ServerVerifiedEmoteRuntime.OwnedEmote> ownedEmotes(Snapshot current) {
        Map<String, ServerVerifiedEmoteRuntime.OwnedEmote> byAsset = new LinkedHashMap<>();
        current.emotes().stream().filter(EmoteItem::owned).map(EmoteItem::packageData)
                .forEach(emote -> byAsset.putIfAbsent(emote.assetId(), emote));
        return List.copyOf(byAsset.values());
    }

    /** Equipped owned wearables in equipment order, with previews over the saved settings. */
    private static List<LocalEquippedCosmeticRuntime.ServerEquipmentSelection> selections(Snapshot current) {
        Map<String, Item> owned = new LinkedHashMap<>();
        for (Item item : current.items()) {
            // The first owned item for each cosmetic id is used.
            if (item.owned()) owned.putIfAbsent(item.cosmeticId(), item);
        }
        List<LocalEquippedCosmeticRuntime.ServerEquipmentSelection> selections = new ArrayList<>();
        for (String cosmeticId : current.equippedCosmeticIds()) {
            Item item = owned.get(cosmeticId);
            // Ids that are equipped but not owned, or not in the items list, are skipped.
            if (item == null) continue;
            // The order is preview, then saved value, then NONE; placement below follows the same
            // order ending in IDENTITY.
            CosmeticSettings.HideWith hideWith = hideWithPreviews.getOrDefault(cosmeticId,
                    current.equippedHideWith().getOrDefault(cosmeticId, CosmeticSettings.HideWith.NONE));
            CosmeticSettings.Placement placement = placementPreviews.getOrDefault(cosmeticId,
                    current.equippedPlacements().getOrDefault(cosmeticId, CosmeticSettings.Placement.IDENTITY));
            selections.add(new LocalEquippedCosmeticRuntime.ServerEquipmentSelection(item.entry(),
                    DEFAULT_TEXTURE_VARIANT, current.equippedSides().get(cosmeticId), hideWith, placement,
                    item.equipmentType()));
        }
        return selections;
    }

    private static List<String> morphPackageIds(Snapshot current, String packageId, boolean equipped) {
        // A null package id matches nothing, so it ends in the exception below.
        List<String> ids = current.items().stream()
                .filter(item -> item.owned() && packageId != null && packageId.equals(item.morphPackageId()))
                .map(Item::cosmeticId)
                .filter(id -> !equipped || current.equippedCosmeticIds().contains(id))
                .distinct()
                .toList();
        if (ids.isEmpty()) throw new IllegalArgumentException("That body package is not in your wardrobe.");
        return ids;
    }

    private static Path normalize(Path source) {
        // Relative paths resolve against the working directory, and "." or ".." segments are
        // removed; symbolic links are not resolved.
        return source.toAbsolutePath().normalize();
    }

    /** The Sybevex wardrobe service; SybevexWardrobeHttpClient talks to Core. */
    public interface Gateway {
        CompletableFuture<Snapshot> refresh();
        CompletableFuture<SecurityState> securityState();
        CompletableFuture<SecurityState> unlockSecurity(String code);
        CompletableFuture<SecurityState> lockSecurity();
        CompletableFuture<SecurityState> updateSecurityPreferences(SecurityPreferences preferences);
        CompletableFuture<Long> updateClientSettings(LocalClientSettingsStore.Snapshot clientSettings, boolean emfOverrideEnabled);
        CompletableFuture<Long> updateClientSettings(LocalClientSettingsStore.Snapshot clientSettings,
                boolean emfOverrideEnabled, boolean wfgPhysicsFixEnabled);
        CompletableFuture<Snapshot> purchase(String cosmeticId);
        CompletableFuture<Snapshot> purchaseMorphPackage(String packageId);
        CompletableFuture<Snapshot> purchaseMany(List<String> cosmeticIds);
        CompletableFuture<PromoPreview> previewPromoCode(String code);
        CompletableFuture<Snapshot> redeemPromoCode(String code);
        void openTransactionHistory();
        void openStarsPage();
        void openHomePage();
        CompletableFuture<Snapshot> equip(String cosmeticId, long expectedRevision);
        CompletableFuture<Snapshot> equipMany(List<String> cosmeticIds, long expectedRevision);
        CompletableFuture<Snapshot> unequip(String cosmeticId, long expectedRevision);
        CompletableFuture<Snapshot> unequipMany(List<String> cosmeticIds, long expectedRevision);
        CompletableFuture<Snapshot> configureSide(String cosmeticId, CosmeticSettings.Side side, long expectedRevision);
        CompletableFuture<Snapshot> configureHideWith(String cosmeticId, CosmeticSettings.HideWith hideWith, long expectedRevision);
        CompletableFuture<Snapshot> resetHideWith(String cosmeticId, long expectedRevision);
        CompletableFuture<Snapshot> configurePlacement(String cosmeticId, CosmeticSettings.Placement placement, long expectedRevision);
        CompletableFuture<Snapshot> resetPlacement(String cosmeticId, long expectedRevision);
        CompletableFuture<Snapshot> configureEmoteMirror(String cosmeticId, long expectedRevision);
        CompletableFuture<Snapshot> resetEmoteMirror(String cosmeticId, long expectedRevision);
        CompletableFuture<Thumbnail> loadThumbnail(String thumbnailPath);
        /** Stores the changed menu preferences with the account. */
        CompletableFuture<Void> updateMenuPreferences(Map<String, String> preferences);
    }

    /**
     * The reply model for refreshes and commands. equipmentRevision orders replies, and the
     * equipped ids fix the order of the published selection.
     */
    public record Snapshot(
            long balanceStars,
            long equipmentRevision,
            List<Item> items,
            List<EmoteItem> emotes,
            Set<String> equippedCosmeticIds,
            Map<String, CosmeticSettings.Side> equippedSides,
            Map<String, CosmeticSettings.HideWith> equippedHideWith,
            Set<String> hideWithOverrides,
            Map<String, CosmeticSettings.Placement> equippedPlacements,
            Set<String> placementOverrides,
            Map<String, Boolean> equippedEmoteMirrors,
            Set<String> emoteMirrorOverrides,
            List<LoadIssue> loadIssues,
            int cosmeticLimit
    ) {
        /** Copies are kept; equipped ids keep their equipment order. */
        public Snapshot {
            items = List.copyOf(items);
            emotes = List.copyOf(emotes);
            // A LinkedHashSet keeps the server's equipment order, which Set.copyOf would not, and
            // selections publishes in that order.
            equippedCosmeticIds = Collections.unmodifiableSet(new LinkedHashSet<>(equippedCosmeticIds));
            equippedSides = Map.copyOf(equippedSides);
            equippedHideWith = Map.copyOf(equippedHideWith);
            hideWithOverrides = Set.copyOf(hideWithOverrides);
            equippedPlacements = Map.copyOf(equippedPlacements);
            placementOverrides = Set.copyOf(placementOverrides);
            equippedEmoteMirrors = Map.copyOf(equippedEmoteMirrors);
            emoteMirrorOverrides = Set.copyOf(emoteMirrorOverrides);
            loadIssues = List.copyOf(loadIssues);
        }

        /** No stars, nothing loaded or equipped, and the base limit of 6. */
        public static Snapshot empty() {
            // Equipment revision 0, so the first reply of a session is never dropped as older.
            return new Snapshot(0L, 0L, List.of(), List.of(), Set.of(), Map.of(), Map.of(), Set.of(),
                    Map.of(), Set.of(), Map.of(), Set.of(), List.of(), 6);
        }

        /** One entry per variant group (its default variant, else its first item). */
        public List<LocalCosmeticCatalogue.Entry> marketplaceEntries() {
            return groupEntries(items);
        }

        public List<LocalCosmeticCatalogue.Entry> ownedEntries() {
            return groupEntries(items.stream().filter(Item::owned).toList());
        }

        public List<LocalEmoteWheelStore.Candidate> marketplaceEmoteEntries() {
            return emotes.stream().map(item -> ServerVerifiedEmoteRuntime.candidate(item.packageData())).toList();
        }

        public List<LocalEmoteWheelStore.Candidate> ownedEmoteEntries() {
            return emotes.stream().filter(EmoteItem::owned)
                    .map(item -> ServerVerifiedEmoteRuntime.candidate(item.packageData())).toList();
        }

        private static List<LocalCosmeticCatalogue.Entry> groupEntries(List<Item> source) {
            Map<String, Item> groups = new LinkedHashMap<>();
            for (Item item : source) {
                // The "item:" and "group:" prefixes keep a cosmetic id from colliding with a group
                // id.
                String key = item.variantGroupId() == null ? "item:" + item.cosmeticId() : "group:" + item.variantGroupId();
                Item present = groups.get(key);
                // The first item holds the slot until a default variant arrives, and a later
                // default never replaces an earlier one. For example, [b, a(default), c(default)]
                // in one group gives a. The group keeps the position of its first item.
                if (present == null || (!present.defaultVariant() && item.defaultVariant())) {
                    groups.put(key, item);
                }
            }
            return groups.values().stream().map(Item::entry).toList();
        }
    }

    public record Item(
            String cosmeticId,
            MarketplaceListing listing,
            boolean owned,
            ServerVerifiedCosmeticRuntime.OwnedCosmetic packageData,
            String variantDefaultId,
            String variantGroupId,
            boolean defaultVariant,
            String description,
            String assetKind,
            CosmeticPreviewCamera previewCamera,
            String bodyGroup,
            String accessoryType,
            boolean promoExclusive,
            CreatorIdentity creator,
            String morphPackageId,
            String morphSlot,
            String morphPackageThumbnailPath
    ) {
        public Item {
            // Both are required at construction; entry() reads packageData.
            Objects.requireNonNull(cosmeticId, "cosmeticId");
            Objects.requireNonNull(packageData, "packageData");
        }

        public LocalCosmeticCatalogue.Entry entry() {
            return packageData.entry();
        }

        /** Morphs replace body parts and have no wearer placement. */
        public boolean placementAdjustable() {
            return !morph();
        }

        /** cape, morph, back or accessory, as the equipment renderer names them. */
        public String equipmentType() {
            // Checked before morph, so an item whose asset kind is "cape" is a cape even when its
            // accessory type is "morph".
            if ("cape".equals(assetKind)) return "cape";
            if (morph()) return "morph";
            // Either the accessory type or a back body slot in the package metadata makes an item
            // "back".
            return "back".equals(accessoryType) || entry().metadata().bodySlots().contains("sybevex:slot/back")
                    ? "back" : "accessory";
        }

        private boolean morph() {
            return "morph".equals(accessoryType) || "body".equals(assetKind);
        }
    }

    public record EmoteItem(
            String cosmeticId,
            MarketplaceListing listing,
            boolean owned,
            ServerVerifiedEmoteRuntime.OwnedEmote packageData,
            String description,
            boolean promoExclusive,
            CreatorIdentity creator,
            String thumbnailPath
    ) {
        public EmoteItem {
            Objects.requireNonNull(cosmeticId, "cosmeticId");
            Objects.requireNonNull(packageData, "packageData");
        }
    }

    public record CreatorIdentity(String kind, String id, String name, URI iconUri) {}

    public enum LoadIssueStage { IMPORT, RENDER }

    public record LoadIssue(
            String cosmeticId,
            String title,
            String assetKind,
            String diagnostic,
            LoadIssueStage stage,
            String fullDiagnostic
    ) {
        public LoadIssue {
            Objects.requireNonNull(cosmeticId, "cosmeticId");
            Objects.requireNonNull(stage, "stage");
        }

        /** One line naming the item and why it was left out. */
        public String summary() {
            // A blank or missing title falls back to the cosmetic id.
            return (title == null || title.isBlank() ? cosmeticId : title) + ": " + message();
        }

        public String message() {
            return diagnostic == null || diagnostic.isBlank() ? "No further diagnostic was provided" : diagnostic;
        }
    }

    public record PromoPreview(String code, boolean redeemed, boolean redeemable, long stars, Item cosmetic, EmoteItem emote) {
        public String rewardName() {
            // A cosmetic reward is named first, then an emote; otherwise the stars, as "1 Star" or
            // "5 Stars", with 0 giving "0 Stars".
            if (cosmetic != null) return cosmetic.entry().metadata().displayName();
            if (emote != null) return emote.packageData().emote().displayName();
            return stars + (stars == 1L ? " Star" : " Stars");
        }
    }

    public record SecurityPreferences(boolean paidPurchases, boolean sensitiveActions, boolean settingsChanges) {}

    public record SecurityState(
            boolean locked,
            SecurityPreferences preferences,
            boolean preferencesMutable,
            long unlockDurationSeconds,
            Instant unlockExpiresAt
    ) {
        public SecurityState {
            Objects.requireNonNull(preferences, "preferences");
        }

        /** Before Core has answered: nothing protected, nothing to change. */
        static SecurityState unknown() {
            // Unlocked, with no expiry, so currentlyLocked is false and no unlock is ever
            // required.
            return new SecurityState(false, new SecurityPreferences(false, false, false), false, 0L, null);
        }

        /** Locked by Core, or an unlock that has run out since. */
        public boolean currentlyLocked() {
            // The expiry instant itself already counts as locked.
            return locked || (unlockExpiresAt != null && !Instant.now().isBefore(unlockExpiresAt));
        }

        public boolean hasActiveUnlock() {
            // Both this and currentlyLocked are false when the session is unlocked with no expiry.
            return !locked && unlockExpiresAt != null && Instant.now().isBefore(unlockExpiresAt);
        }

        /** Whole seconds left of the unlock, rounded up; 0 without an active unlock. */
        public long remainingSeconds() {
            if (!hasActiveUnlock()) return 0L;
            long millis = Duration.between(Instant.now(), unlockExpiresAt).toMillis();
            // For example, 1,500 ms left gives 2 seconds, and exactly 1,000 ms gives 1.
            return Math.max(0L, (millis + 999L) / 1000L);
        }
    }

    public record Thumbnail(String sha256, byte[] png) {
        public int byteSize() {
            return png.length;
        }
    }

    /** No signed-in wardrobe session is available. */
    public static class UnavailableException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public UnavailableException(String message) {
            super(message);
        }
    }

    /** A refused command; it may carry the server's current state to adopt. */
    public static class CommandException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * transient leaves the snapshot out of serialization, so a deserialized exception has a
         * null recovery.
         */
        private final transient Snapshot recovery;

        public CommandException(String message, Snapshot recovery) {
            super(message);
            this.recovery = recovery;
        }

        public Snapshot recovery() {
            return recovery;
        }
    }
}
