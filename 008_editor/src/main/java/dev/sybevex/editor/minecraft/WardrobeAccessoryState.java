/*
 * Records which cloud and local accessories are equipped, together with each cloud item's side,
 * hide and placement settings, and later brings the runtimes back to that record. capture reads
 * SybevexWardrobeRuntime and LocalEquippedCosmeticRuntime. restore compares the current state with
 * the stored one, checks ownership and capacity up front, and then builds a single chain of
 * asynchronous steps on the given executor. Each step starts only after the previous one
 * completes, so a failing step stops all later ones.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Equipped cloud and local accessories with their settings, captured so they can be restored later. */
record WardrobeAccessoryState(
    Map<String, WardrobeAccessoryState.Equipped> cloud,
    Map<Path, WardrobeAccessoryState.Local> local
) {
    /**
     * The side, hide and placement values may be null when the snapshot has no entry for the id.
     * The two booleans record whether hide and placement are overridden.
     */
    record Equipped(
        CosmeticSettings.Side side,
        CosmeticSettings.HideWith hideWith,
        boolean hideOverride,
        CosmeticSettings.Placement placement,
        boolean placementOverride
    ) {}

    record Local(LocalCosmeticCatalogue.Entry entry, String variant) {}

    WardrobeAccessoryState {
        // Map.copyOf gives immutable maps and rejects null keys or values, but it does not keep
        // the insertion order built by capture.
        cloud = Map.copyOf(cloud);
        local = Map.copyOf(local);
    }

    static WardrobeAccessoryState capture() {
        var current = SybevexWardrobeRuntime.snapshot();
        var equippedSlots = new LinkedHashMap<String, Equipped>();
        for (var item : current.items()) {
            var cosmeticId = item.cosmeticId();
            // An id is captured only if it is both listed in items() and equipped; equipped ids
            // missing from items() are skipped.
            if (!current.equippedCosmeticIds().contains(cosmeticId)) continue;
            equippedSlots.put(cosmeticId, new Equipped(
                current.equippedSides().get(cosmeticId),
                current.equippedHideWith().get(cosmeticId),
                current.hideWithOverrides().contains(cosmeticId),
                current.equippedPlacements().get(cosmeticId),
                current.placementOverrides().contains(cosmeticId)
            ));
        }
        var local = new LinkedHashMap<Path, Local>();
        for (var entry : LocalEquippedCosmeticRuntime.equippedEntries()) {
            // Local entries that resolve to a cloud cosmetic id are left to the cloud map, so one
            // accessory is not recorded twice.
            if (SybevexWardrobeRuntime.cosmeticId(entry).isPresent()) continue;
            local.put(
                entry.source().toAbsolutePath().normalize(),
                new Local(
                    entry,
                    LocalEquippedCosmeticRuntime.equippedTextureVariant(entry.source())
                        .orElse("default")
                )
            );
        }
        return new WardrobeAccessoryState(equippedSlots, local);
    }
    CompletableFuture<Void> restore(Executor executor) {
        // Captures the live state; the steps below are chosen by comparing it with this record.
        var intended = capture();
        var catalogue = SybevexWardrobeRuntime.snapshot();
        for (var cloudId : this.cloud.keySet()) {
            var owned = catalogue.items().stream().anyMatch(item ->
                item.cosmeticId().equals(cloudId) && item.owned());
            if (!owned) {
                return CompletableFuture.failedFuture(
                    new IllegalStateException("An accessory is no longer available."));
            }
        }
        // The limit is checked against the full stored totals, not the difference from the current
        // state.
        if (this.cloud.size() + this.local.size() > LocalEquippedCosmeticRuntime.equippedCapacity()) {
            return CompletableFuture.failedFuture(
                new IllegalStateException("This change exceeds your accessory limit."));
        }

        // Unequip steps are chained before equip steps, which frees slots before new accessories
        // are added.
        CompletableFuture<Void> restoration = CompletableFuture.completedFuture(null);
        for (var cloudId : intended.cloud().keySet()) {
            if (!this.cloud.containsKey(cloudId)) {
                restoration = restoration.thenComposeAsync(ignored ->
                    SybevexWardrobeRuntime.unequip(cloudId).thenApply(next -> null), executor);
            }
        }
        for (var localPath : intended.local().keySet()) {
            if (!this.local.containsKey(localPath)) {
                restoration = restoration.thenComposeAsync(ignored ->
                    LocalEquippedCosmeticRuntime.unequip(localPath), executor);
            }
        }
        for (var target : this.cloud.entrySet()) {
            var cosmeticId = target.getKey();
            var settings = target.getValue();
            if (!intended.cloud().containsKey(cosmeticId)) {
                restoration = restoration.thenComposeAsync(ignored ->
                    SybevexWardrobeRuntime.equip(cosmeticId).thenApply(next -> null), executor);
            }
            // Settings are restored for every stored cloud item, including ones already equipped.
            // restoreSettings reads its snapshot only when its step runs, after any equip.
            restoration = restoration.thenComposeAsync(ignored ->
                restoreSettings(cosmeticId, settings, executor), executor);
        }
        for (var target : this.local.entrySet()) {
            var local = target.getValue();
            var previous = intended.local().get(target.getKey());
            // Local compares entry and variant, so unchanged items are skipped. A path that is not
            // equipped is equipped; otherwise only its texture variant is reselected.
            if (Objects.equals(previous, local)) continue;
            restoration = restoration.thenComposeAsync(ignored -> (previous == null
                    ? LocalEquippedCosmeticRuntime.equip(local.entry(), local.variant())
                    : LocalEquippedCosmeticRuntime.selectTextureVariant(target.getKey(), local.variant()))
                .thenApply(next -> null), executor);
        }
        return restoration;
    }

    private static CompletableFuture<Void> restoreSettings(
        String cosmeticId,
        Equipped desired,
        Executor executor
    ) {
        CompletableFuture<Void> restoration = CompletableFuture.completedFuture(null);
        var current = SybevexWardrobeRuntime.snapshot();
        // A null side means none was captured, so the current side is left as it is.
        if (desired.side() != null && !Objects.equals(desired.side(), current.equippedSides().get(cosmeticId))) {
            restoration = restoration.thenComposeAsync(ignored ->
                SybevexWardrobeRuntime.configureSide(cosmeticId, desired.side())
                    .thenApply(next -> null), executor);
        }
        // && binds tighter than ||, so an update happens when the override flag differs, or when
        // the override is on and the value differs. For example, desired off and current on leads
        // to resetHideWith.
        if (desired.hideOverride() != current.hideWithOverrides().contains(cosmeticId)
            || desired.hideOverride()
            && !Objects.equals(desired.hideWith(), current.equippedHideWith().get(cosmeticId))) {
            restoration = restoration.thenComposeAsync(ignored -> (desired.hideOverride()
                    ? SybevexWardrobeRuntime.configureHideWith(cosmeticId, desired.hideWith())
                    : SybevexWardrobeRuntime.resetHideWith(cosmeticId))
                .thenApply(next -> null), executor);
        }
        // Uses the same rule as hide: it updates on a flag mismatch, or on a value mismatch while
        // the override is on.
        if (desired.placementOverride() != current.placementOverrides().contains(cosmeticId)
            || desired.placementOverride()
            && !Objects.equals(desired.placement(), current.equippedPlacements().get(cosmeticId))) {
            restoration = restoration.thenComposeAsync(ignored -> (desired.placementOverride()
                    ? SybevexWardrobeRuntime.configurePlacement(cosmeticId, desired.placement())
                    : SybevexWardrobeRuntime.resetPlacement(cosmeticId))
                .thenApply(next -> null), executor);
        }
        return restoration;
    }
}
