package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalSavedOutfitStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private record OutfitNameEdit(String outfitId, String text) {
        OutfitNameEdit withText(String changed) {
            return new OutfitNameEdit(this.outfitId, changed);
        }
    }

    private static final WardrobeSessionErrorLog SESSION_ERROR_LOG = WardrobeSessionErrorLog.session();
    /**
     * Maps cosmetic id to texture variant. Insertion order decides which accessory is selected
     * first.
     */
    private final Map<String, String> loadedOutfitSelections = new LinkedHashMap<>();
    /**
     * Keys of the try-ons added for the hovered outfit, used to remove exactly those later.
     */
    private final Set<String> hoveredOutfitTryOnKeys = new LinkedHashSet<>();
    private LocalSavedOutfitStore.Outfit loadedOutfit;
    private LocalSavedOutfitStore.Outfit hoveredOutfitPreview;
    private String selectedLoadedOutfitAccessory;
    private OutfitNameEdit outfitNameEdit;
    private int equippedScrollIndex;
    private boolean coreOperationBusy;
    private SybevexSkinRuntime.State skinState = SybevexSkinRuntime.state();
    private boolean skinOperationBusy;
    private final WardrobePreviousSkin previousSkin;
    private String status = "";
    private boolean statusError;
    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel = new WardrobeSessionErrorLog.PanelState();
    private double sessionErrorScrollOffset;
    private double sessionErrorScrollTarget;

    private void saveCurrentOutfit() {
        SybevexWardrobeRuntime.Snapshot snapshot = SybevexWardrobeRuntime.snapshot();
        Map<String, String> selections = new LinkedHashMap<>();
        for (SybevexWardrobeRuntime.Item item : snapshot.items()) {
            if (item.owned() && snapshot.equippedCosmeticIds().contains(item.cosmeticId())) {
                selections.put(
                        item.cosmeticId(),
                        LocalEquippedCosmeticRuntime.equippedTextureVariant(item.entry().source()).orElse("default")
                );
            }
        }
        // The empty check runs first. With 7 accessories and a capacity of 5, the message asks to
        // remove 2.
        int limit = LocalEquippedCosmeticRuntime.equippedCapacity();
        if (selections.isEmpty()) {
            this.status = "Equip at least one accessory before saving an outfit";
            this.statusError = true;
            return;
        }
        if (selections.size() > limit) {
            this.status = "Remove " + (selections.size() - limit) + " accessories before saving this wardrobe";
            this.statusError = true;
            return;
        }
        try {
            SybevexSkinRuntime.Stored active = activeSkin(this.skinState);
            // The default name counts existing outfits, so with 3 saved the new one is "Outfit 4".
            LocalSavedOutfitStore.Outfit saved = LocalSavedOutfitRuntime.instance().save(
                    "Outfit " + (LocalSavedOutfitRuntime.instance().snapshot().outfits().size() + 1),
                    active == null ? null : active.skin().id(),
                    selections
            );
            // The loaded view is rebuilt from the stored outfit, so it shows exactly what was
            // saved.
            this.loadedOutfit = saved;
            this.loadedOutfitSelections.clear();
            this.loadedOutfitSelections.putAll(saved.selections());
            this.status = "Saved " + saved.name();
            this.statusError = false;
        } catch (LocalSavedOutfitStore.DuplicateOutfitException duplicate) {
            this.status = duplicate.getMessage();
            this.statusError = true;
        } catch (IOException | RuntimeException failure) {
            this.status = "Could not save this outfit: " + rootCause(failure).getMessage();
            this.statusError = true;
        }
    }

    private void beginOutfitNameEdit(String outfitId) {
        // Clicking the outfit already being edited keeps the text typed so far.
        if (this.outfitNameEdit != null && this.outfitNameEdit.outfitId().equals(outfitId)) {
            return;
        }
        LocalSavedOutfitStore.Outfit outfit = LocalSavedOutfitRuntime.instance().snapshot().outfits().stream()
                .filter(candidate -> candidate.id().equals(outfitId)).findFirst().orElse(null);
        if (outfit == null) {
            this.status = "That saved outfit is no longer available";
            this.statusError = true;
            return;
        }
        this.outfitNameEdit = new OutfitNameEdit(outfit.id(), outfit.name());
        this.status = "Editing outfit name · Enter to save";
        this.statusError = false;
    }

    private void commitOutfitNameEdit() {
        if (this.outfitNameEdit == null) {
            return;
        }
        // Whitespace-only names are rejected. The edit stays open on any failure so the text can
        // be corrected.
        final String name = this.outfitNameEdit.text().strip();
        if (name.isEmpty()) {
            this.status = "Outfit names cannot be empty";
            this.statusError = true;
            return;
        }
        try {
            LocalSavedOutfitStore.Outfit renamed = LocalSavedOutfitRuntime.instance()
                    .rename(this.outfitNameEdit.outfitId(), name);
            // Keeps the loaded outfit's name in step with the rename.
            if (this.loadedOutfit != null && this.loadedOutfit.id().equals(renamed.id())) {
                this.loadedOutfit = renamed;
            }
            this.outfitNameEdit = null;
            this.status = "Renamed outfit to " + renamed.name();
            this.statusError = false;
        } catch (IOException | RuntimeException failure) {
            this.status = "Could not rename outfit: " + rootCause(failure).getMessage();
            this.statusError = true;
        }
    }

    private void cancelOutfitNameEdit() {
        this.outfitNameEdit = null;
        this.status = "Outfit name edit cancelled";
        this.statusError = false;
    }

    private void selectLoadedOutfitAccessory(String cosmeticId) {
        if (!this.loadedOutfitSelections.containsKey(cosmeticId)) {
            return;
        }
        this.selectedLoadedOutfitAccessory = cosmeticId;
        SybevexWardrobeRuntime.Item item = wardrobeItem(cosmeticId);
        if (item != null) {
            WardrobeSounds.select(this.field_22787);
            this.status = "Selected " + item.entry().metadata().displayName();
            this.statusError = false;
        }
    }

    private void loadOutfit(String outfitId) {
        LocalSavedOutfitStore.Outfit outfit = LocalSavedOutfitRuntime.instance()
                .snapshot().outfits().stream().filter(candidate -> candidate.id().equals(outfitId)).findFirst().orElse(null);
        if (outfit == null) {
            this.status = "That saved outfit is no longer available";
            this.statusError = true;
            return;
        }
        // This must run before the selections are refilled, because it finds the old "outfit:"
        // try-ons through the current selection keys.
        clearLoadedOutfitTryOns();
        this.loadedOutfit = outfit;
        int unavailable = 0;
        // Unresolvable accessories are counted but not added, so they are neither previewed nor
        // counted against capacity.
        for (Map.Entry<String, String> selection : outfit.selections().entrySet()) {
            SybevexWardrobeRuntime.Item item = wardrobeItem(selection.getKey());
            if (item == null) {
                unavailable++;
                continue;
            }
            this.loadedOutfitSelections.put(selection.getKey(), selection.getValue());
            putCosmeticTryOn("outfit:" + selection.getKey(), item.entry(), selection.getValue());
        }
        // The first accessory in saved order becomes selected, or null if none resolved.
        this.selectedLoadedOutfitAccessory = this.loadedOutfitSelections.keySet().stream().findFirst().orElse(null);
        this.equippedScrollIndex = 0;
        // For example, 6 loaded accessories with a capacity of 4 give 2 to remove. Math.max keeps
        // this at 0 when the outfit fits.
        int removeCount = Math.max(
                0,
                this.loadedOutfitSelections.size() - LocalEquippedCosmeticRuntime.equippedCapacity()
        );
        // Being over capacity takes precedence over reporting skipped accessories.
        if (removeCount > 0) {
            this.status = "Outfit loaded for preview · remove " + removeCount
                    + " accessories before saving the wardrobe";
            this.statusError = true;
        } else if (unavailable > 0) {
            this.status = "Outfit loaded · " + unavailable + " unavailable accessories were skipped";
            this.statusError = true;
        } else {
            this.status = "Outfit loaded · choose Wear outfit to apply it";
            this.statusError = false;
        }
        WardrobeSounds.select(this.field_22787);
    }

    private void syncHoveredOutfitPreview(LocalSavedOutfitStore.Outfit outfit) {
        // Outfits are compared by id, so repeated calls with the same outfit, or with null twice,
        // do nothing.
        if (Objects.equals(this.hoveredOutfitPreview == null ? null : this.hoveredOutfitPreview.id(), outfit == null ? null : outfit.id())) {
            return;
        }

        clearHoveredOutfitPreview();
        if (outfit == null) {
            return;
        }
        this.hoveredOutfitPreview = outfit;
        for (Map.Entry<String, String> selection : outfit.selections().entrySet()) {
            SybevexWardrobeRuntime.Item item = wardrobeItem(selection.getKey());
            if (item == null) {
                // A saved outfit may reference a wardrobe item that cannot be resolved; skip that accessory.
                continue;
            }

            // The "outfit-hover:" prefix keeps hover previews apart from the loaded outfit's
            // "outfit:" try-ons, so clearing one leaves the other.
            String key = "outfit-hover:" + selection.getKey();
            this.hoveredOutfitTryOnKeys.add(key);
            // A failed preview is swallowed. The key is already recorded, so clearing the hover
            // still removes it.
            WardrobeActorCosmeticPreviewRuntime.putTryOn(key, item.entry(), selection.getValue())
                    .exceptionally(failure -> null);
        }
        WardrobeActorCosmeticPreviewRuntime.setDollOutfitPreviewKeys(this.hoveredOutfitTryOnKeys);
    }

    private void clearHoveredOutfitPreview() {
        this.hoveredOutfitTryOnKeys.forEach(WardrobeActorCosmeticPreviewRuntime::removeTryOn);
        this.hoveredOutfitTryOnKeys.clear();
        this.hoveredOutfitPreview = null;
        WardrobeActorCosmeticPreviewRuntime.setDollOutfitPreviewKeys(null);
    }

    private void removeLoadedOutfitAccessory(String cosmeticId) {
        if (this.loadedOutfitSelections.remove(cosmeticId) == null) {
            return;
        }
        removeQueuedTryOn("outfit:" + cosmeticId);
        if (cosmeticId.equals(this.selectedLoadedOutfitAccessory)) {
            // If the removed accessory was selected, selection moves to the first remaining one,
            // or null.
            this.selectedLoadedOutfitAccessory = this.loadedOutfitSelections.keySet().stream().findFirst().orElse(null);
        }
        WardrobeSounds.destroy(this.field_22787);
        // The status is recomputed after each removal, for example 5 left with a capacity of 4
        // still needs 1 more.
        int removeCount = Math.max(
                0,
                this.loadedOutfitSelections.size() - LocalEquippedCosmeticRuntime.equippedCapacity()
        );
        this.status = removeCount == 0
                ? "Outfit now fits your wardrobe · ready to wear"
                : "Remove " + removeCount + " more accessories before saving the wardrobe";
        this.statusError = removeCount > 0;
    }

    private void wearLoadedOutfit() {
        if (this.loadedOutfit == null || this.loadedOutfitSelections.isEmpty()) {
            return;
        }
        LocalSavedOutfitStore.Outfit outfit = this.loadedOutfit;
        // Outfits saved without a skin skip this check. Otherwise the saved skin must still
        // resolve before anything is changed.
        if (outfit.skinId() != null && outfitSkin(outfit, this.skinState) == null) {
            this.status = "The skin saved with this outfit is no longer available";
            this.statusError = true;
            return;
        }
        int limit = LocalEquippedCosmeticRuntime.equippedCapacity();
        if (this.loadedOutfitSelections.size() > limit) {
            this.status = "Remove " + (this.loadedOutfitSelections.size() - limit)
                    + " accessories before saving the wardrobe";
            this.statusError = true;
            return;
        }
        // A second apply while one is running would interleave two chains. This is reported as a
        // wait, not an error.
        if (this.coreOperationBusy || this.skinOperationBusy) {
            this.status = "Wait for the current Core operation.";
            this.statusError = false;
            return;
        }

        // Only equipped ids that still match a wardrobe item are considered. Any other equipped id
        // is never unequipped here.
        Set<String> wearableIds = SybevexWardrobeRuntime.snapshot().items().stream()
                .map(SybevexWardrobeRuntime.Item::cosmeticId)
                .collect(Collectors.toUnmodifiableSet());
        Set<String> current = SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().stream()
                .filter(wearableIds::contains)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> target = new LinkedHashSet<>(this.loadedOutfitSelections.keySet());
        // Sound cues are worked out from the state before any change is made, because the runtime
        // state will differ once the operations finish.
        Set<String> soundCues = outfitApplicationSoundCues(
                current,
                target,
                this.skinState.activeSkinId(),
                outfit.skinId()
        );
        // The chain starts from an already completed snapshot so each loop below can append a step
        // the same way. All unequips are queued before any equip, so slots are freed before new
        // accessories take them under the capacity limit.
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> operation = CompletableFuture.completedFuture(
                SybevexWardrobeRuntime.snapshot()
        );
        for (String cosmeticId : current) {
            if (!target.contains(cosmeticId)) {
                operation = operation.thenCompose(ignored -> SybevexWardrobeRuntime.unequip(cosmeticId));
            }
        }
        for (String cosmeticId : target) {
            if (!current.contains(cosmeticId)) {
                operation = operation.thenCompose(ignored -> SybevexWardrobeRuntime.equip(cosmeticId));
            }
        }
        // Skin activation runs last and gets the equipment revision of the snapshot left by the
        // final step. When nothing needs equipping or unequipping, that is the initial snapshot.
        CompletableFuture<SybevexSkinRuntime.State> outfitOperation = operation.thenCompose(snapshot ->
                SybevexSkinRuntime.activate(outfit.skinId(), snapshot.equipmentRevision())
        );
        this.coreOperationBusy = true;
        this.skinOperationBusy = true;
        this.status = "Applying " + outfit.name() + "...";
        this.statusError = false;
        // The busy flags are reset before the screen check, so they never stay set after this
        // screen has been replaced.
        outfitOperation.whenCompleteAsync((nextSkinState, failure) -> {
            this.coreOperationBusy = false;
            this.skinOperationBusy = false;
            // The result only updates this screen while it is still the one being shown.
            if (this.field_22787.field_1755 != this) {
                return;
            }
            if (failure == null) {
                this.skinState = nextSkinState;
                if (soundCues.contains("select")) {
                    this.previousSkin.changed();
                }
                // Try-ons are removed only on success. The selections stay loaded, so a failed
                // attempt can be retried.
                removeLoadedOutfitTryOns();
                this.status = "Wearing " + outfit.name();
                this.statusError = false;
                if (soundCues.contains("unequip")) WardrobeSounds.destroy(this.field_22787);
                if (soundCues.contains("equip")) WardrobeSounds.equip(this.field_22787);
                if (soundCues.contains("select")) WardrobeSounds.select(this.field_22787);
            } else {
                failAccessoryEdit();
                this.status = "Could not wear this outfit: " + rootCause(failure).getMessage();
                this.statusError = true;
            }
        }, this.field_44944);
    }

    private void clearLoadedOutfitTryOns() {
        removeLoadedOutfitTryOns();
        this.loadedOutfitSelections.clear();
        this.selectedLoadedOutfitAccessory = null;
    }

    private void removeLoadedOutfitTryOns() {
        // Only the try-ons are removed here. The selections are left for the caller to clear or
        // keep.
        for (String cosmeticId : List.copyOf(this.loadedOutfitSelections.keySet())) {
            removeQueuedTryOn("outfit:" + cosmeticId);
        }
    }

    private void clearSessionErrors() {
        SESSION_ERROR_LOG.clear();
        this.sessionErrorPanel.clearExpanded();
        // Offset and target are both reset so neither points into the cleared list.
        this.sessionErrorScrollOffset = 0.0D;
        this.sessionErrorScrollTarget = 0.0D;
        this.status = "Wardrobe session errors cleared";
        this.statusError = false;
    }

    private void toggleExpandedSessionError(String encodedId) {
        long id = sessionErrorId(encodedId);
        WardrobeSessionErrorLog.Entry entry = SESSION_ERROR_LOG.find(id);
        if (entry == null) {
            return;
        }

        this.sessionErrorPanel.toggleExpanded(id);
        // Expanding or collapsing an entry changes the maximum scroll, so the target is clamped
        // again.
        this.sessionErrorScrollTarget = clamp(
                this.sessionErrorScrollTarget,
                0.0D,
                sessionErrorMaximumScroll()
        );
    }

    private void copySessionError(String encodedId) {
        WardrobeSessionErrorLog.Entry entry = SESSION_ERROR_LOG.find(sessionErrorId(encodedId));
        if (entry == null) {
            return;
        }

        this.field_22787.field_1774.method_1455(entry.clipboardText());
        this.status = "Copied full sanitized wardrobe error";
        this.statusError = false;
    }

    private void deleteSessionError(String encodedId) {
        long id = sessionErrorId(encodedId);
        if (!SESSION_ERROR_LOG.remove(id)) {
            return;
        }

        // Drops the expanded state of entries that no longer exist.
        this.sessionErrorPanel.clearIfMissing(SESSION_ERROR_LOG.snapshot());
        this.status = "Removed wardrobe session error";
        this.statusError = false;
    }

    /**
     * Null and non-numeric ids both give -1.
     */
    private static long sessionErrorId(String encodedId) {
        if (encodedId == null) {
            return -1L;
        }

        try {
            return Long.parseLong(encodedId);
        } catch (NumberFormatException ignored) {
            // Malformed ids map to an id that matches no entry.
            return -1L;
        }
    }
}
