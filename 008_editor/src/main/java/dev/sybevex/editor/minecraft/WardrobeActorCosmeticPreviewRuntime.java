/*
 * Holds the wardrobe's preview cosmetics and answers per-frame render questions for player render
 * states. It tracks one selected preview, try-ons keyed by string, development actor loadouts and
 * Friend actor loadouts. preview and putTryOn import in the background and finish through
 * minecraft.execute, where a generation counter or per-key request number drops results that a
 * newer call or a clear has superseded. Render states are tagged as dolls or outfit cards through
 * the bind and unbind methods. find, appearance, hidesVanillaCape and findCape combine those tags
 * with WardrobeTemporaryWorld actor indexes to choose which residents apply to a state. Each
 * resident owns a texture registry that is closed when the resident is replaced or cleared.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.CosmeticAnimationOption;
import dev.sybevex.editor.core.CosmeticAppearance;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.EditorSession;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1799;
import net.minecraft.class_591;
import net.minecraft.class_8685;

import org.joml.Matrix4f;

/**
 * Static-only holder; the private constructor prevents instances, and the shared state lives in
 * static fields guarded by the class monitor.
 */
public final class WardrobeActorCosmeticPreviewRuntime {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeActorCosmetics");
    private static final CosmeticPreviewPlanner PLANNER = new CosmeticPreviewPlanner();
    /**
     * Weak keys let a doll render state drop out once nothing else references it, even if
     * unbindDollState is never called.
     */
    private static final Set<PlayerRenderState> DOLL_STATES = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * A card's key set limits which try-ons it shows; find and appearance then also leave out the
     * selected preview and the equipped base for that state.
     */
    private static final Map<PlayerRenderState, Set<String>> OUTFIT_CARD_STATES = new WeakHashMap<>();
    /**
     * Insertion order is the draw order and the cape priority order; putting an existing key
     * replaces its value but keeps its original position.
     */
    private static final Map<String, TryOnResident> TRY_ONS = new LinkedHashMap<>();
    /**
     * Holds an entry only while an import for that key is pending; replaceTryOn and removeTryOn
     * drop it, and that makes any older pending import for the key stale.
     */
    private static final Map<String, Long> TRY_ON_REQUESTS = new LinkedHashMap<>();
    /**
     * Filled by applyDevState with one list for each actor index from 1 to 16; an index can map to
     * an empty list.
     */
    private static final Map<Integer, List<TryOnResident>> DEV_ACTORS = new LinkedHashMap<>();
    private static final Map<Integer, List<TryOnResident>> FRIEND_ACTORS = new LinkedHashMap<>();
    /**
     * Holds identities separately from FRIEND_ACTORS so that actorResidents can tell from the
     * source field which loadout map an index should use.
     */
    private static final Map<Integer, FriendIdentity> FRIEND_IDENTITIES = new LinkedHashMap<>();
    /**
     * The last actor list applied, compared by equals so that an unchanged dev state does not
     * reimport every file.
     */
    private static List<WardrobeDevState.Actor> configuredActors = List.of();
    private static TryOnResident selectedPreview;
    /**
     * Null lets dolls show every try-on, the selected preview and the equipped base; a non-null
     * set, even an empty one, restricts dolls to those try-on keys only.
     */
    private static Set<String> dollOutfitPreviewKeys;
    private static boolean previewCapeVisible = true;
    private static WardrobeCapePresentation.View previewCapeView;
    /**
     * Remembers the real chest item of every state whose chest slot currently holds the View
     * page's cape item.
     */
    private static final Map<PlayerRenderState, PreviewChestEquipment> PREVIEW_CHESTS = new WeakHashMap<>();
    /**
     * Incremented by each preview call and by clear; a pending preview applies only if the value
     * has not moved since its request.
     */
    private static long selectedGeneration;
    /**
     * One counter shared by all keys, so request numbers are never reused across different try-on
     * keys.
     */
    private static long requestSequence;

    private WardrobeActorCosmeticPreviewRuntime() {
    }

    /** Replaces the runtime Friend actors, kept apart from the development actors. */
    public static synchronized void replaceFriendActors(List<FriendActor> actors) {
        // Asserts the caller is on the render thread, because the old residents' textures are
        // closed here and the temporary world is updated below.
        RenderSystem.assertOnRenderThread();
        final var replacement = new LinkedHashMap<Integer, List<TryOnResident>>();
        final var identities = new LinkedHashMap<Integer, FriendIdentity>();
        // Everything is validated and built before any existing state is touched, so a duplicate
        // index or a bad selection throws and leaves the current Friend actors in place.
        for (var actor : List.copyOf(actors)) {
            // putIfAbsent returns the earlier identity when an index repeats, so two actors that
            // share index 5 fail here.
            if (identities.putIfAbsent(actor.actorIndex(),
                            new FriendIdentity(actor.minecraftUuid(), actor.minecraftName(),
                                    actor.source(), actor.skinModel(), actor.skinUrl())) != null) {
                throw new IllegalArgumentException("Wardrobe Friend actor indexes must be unique");
            }
            // Friend selections pass their own side and cosmetic type, and the outline is 0, so no
            // outline is drawn.
            replacement.put(actor.actorIndex(), actor.selections().stream()
                    .map(selection -> new TryOnResident(selection.cosmetic(), selection.cosmetic().source(),
                            selection.textureVariantId(), selection.side(), selection.cosmeticType(), 0))
                    .toList());
        }
        // The outgoing residents are closed before the maps are swapped, so their textures are
        // released even though the lists are discarded.
        FRIEND_ACTORS.values()
                .forEach(resident -> resident.forEach(WardrobeActorCosmeticPreviewRuntime::closeQuietly));
        FRIEND_ACTORS.clear();
        FRIEND_ACTORS.putAll(replacement);
        FRIEND_IDENTITIES.clear();
        FRIEND_IDENTITIES.putAll(identities);
        // Runs after both maps hold the new content, so WardrobeTemporaryWorld sees identities and
        // loadouts that match.
        WardrobeTemporaryWorld.applyFriendActorProfiles(net.minecraft.class_310.method_1551());
    }

    /** Clears every runtime Friend actor without disturbing the development actors. */
    public static synchronized void clearFriendActors() {
        RenderSystem.assertOnRenderThread();
        FRIEND_ACTORS.values()
                .forEach(resident -> resident.forEach(WardrobeActorCosmeticPreviewRuntime::closeQuietly));
        FRIEND_ACTORS.clear();
        FRIEND_IDENTITIES.clear();
        // Called after clearing so that the temporary world sees that no Friend identities remain.
        WardrobeTemporaryWorld.applyFriendActorProfiles(net.minecraft.class_310.method_1551());
    }

    static synchronized FriendIdentity friendIdentity(int actorIndex) {
        return FRIEND_IDENTITIES.get(actorIndex);
    }

    static synchronized boolean hasFriendActor(int actorIndex) {
        return FRIEND_IDENTITIES.containsKey(actorIndex);
    }

    static synchronized boolean usesRemoteSkin(int actorIndex) {
        var identity = FRIEND_IDENTITIES.get(actorIndex);
        // A "friend" source is always remote; a "placeholder" counts as remote only when it
        // carries a skin URL, so a placeholder with a null URL returns false.
        return identity != null && ("friend".equals(identity.source())
                || identity.skinUrl() != null);
    }

    /**
     * Uses the "default" texture variant and no outline.
     */
    static CompletableFuture<ImportedCosmetic> preview(LocalCosmeticCatalogue.Entry entry) {
        return preview(entry, "default");
    }

    static CompletableFuture<ImportedCosmetic> preview(
            LocalCosmeticCatalogue.Entry entry, String textureVariantId) {
        return preview(entry, textureVariantId, 0);
    }

    /**
     * An outlineColor of 0 means no outline; any other value goes to withOutline when the resident
     * renders.
     */
    static CompletableFuture<ImportedCosmetic> preview(
            LocalCosmeticCatalogue.Entry entry, String textureVariantId, int outlineColor) {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(textureVariantId, "textureVariantId");
        final var minecraft = net.minecraft.class_310.method_1551();
        final long requestedGeneration;
        synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
            // Claims a generation before importing; the lambda below compares it, so only the most
            // recent request can become the selected preview.
            requestedGeneration = ++selectedGeneration;
        }
        final var completion = new CompletableFuture<ImportedCosmetic>();
        // importEntry may already be complete when a cached import exists; the continuation still
        // goes through minecraft.execute, so the selection is swapped there and not on the import
        // thread.
        importEntry(entry).whenComplete((imported, failure) -> minecraft.execute(() -> {
            synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
                // Example: preview A takes generation 5 and preview B takes 6; if A's import
                // finishes last it sees 6 and fails, so B's selection stays. A call to clear in
                // between has the same effect.
                if (requestedGeneration != selectedGeneration) {
                    completion.completeExceptionally(new IllegalStateException(
                            "A newer wardrobe preview replaced this request"));
                    return;
                }
            }
            // A null result with no failure becomes an IllegalStateException through rootCause, so
            // the future never completes with null.
            if (failure != null || imported == null) {
                completion.completeExceptionally(rootCause(failure));
                return;
            }
            try {
                // Checks the variant before the resident is stored; an IllegalArgumentException
                // fails the future and leaves the current selection unchanged.
                imported.textureVariant(textureVariantId);
            } catch (IllegalArgumentException unavailable) {
                completion.completeExceptionally(unavailable);
                return;
            }
            // replaceSelected closes the previously selected resident's textures once the new one
            // is in place.
            replaceSelected(new TryOnResident(imported, entry.source(), textureVariantId, outlineColor));
            completion.complete(imported);
        }));
        return completion;
    }

    static CompletableFuture<ImportedCosmetic> putTryOn(
            String key, LocalCosmeticCatalogue.Entry entry, String textureVariantId) {
        return putTryOn(key, entry, textureVariantId, 0);
    }

    static CompletableFuture<ImportedCosmetic> putTryOn(
            String key, LocalCosmeticCatalogue.Entry entry,
            String textureVariantId, int outlineColor) {
        // The key is stripped, so " hat " and "hat" refer to the same try-on; a blank key throws
        // before any request is recorded.
        final var checkedKey = requiredKey(key);
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(textureVariantId, "textureVariantId");
        final var minecraft = net.minecraft.class_310.method_1551();
        final long request;
        synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
            request = ++requestSequence;
            // Overwriting the key's request number makes any earlier pending import for the same
            // key stale.
            TRY_ON_REQUESTS.put(checkedKey, request);
        }
        final var completion = new CompletableFuture<ImportedCosmetic>();
        importEntry(entry).whenComplete((imported, failure) -> minecraft.execute(() -> {
            synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
                // Objects.equals handles a missing entry, which appears after removeTryOn or
                // clearTryOns cancels the pending request.
                if (!Objects.equals(TRY_ON_REQUESTS.get(checkedKey), request)) {
                    completion.completeExceptionally(new IllegalStateException(
                            "This wardrobe try-on was replaced"));
                    return;
                }
            }
            if (failure != null || imported == null) {
                // A failed import removes the key entirely, so a try-on already shown under that
                // key is closed and removed and is not kept as a fallback.
                removeTryOn(checkedKey);
                completion.completeExceptionally(rootCause(failure));
                return;
            }
            try {
                imported.textureVariant(textureVariantId);
            } catch (IllegalArgumentException unavailable) {
                // An unavailable texture variant also removes whatever try-on the key held before
                // this call.
                removeTryOn(checkedKey);
                completion.completeExceptionally(unavailable);
                return;
            }
            // replaceTryOn clears the pending request and closes the resident the key held before.
            replaceTryOn(checkedKey, new TryOnResident(imported, entry.source(), textureVariantId, outlineColor));
            completion.complete(imported);
        }));
        return completion;
    }

    static void clear() {
        synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
            // Bumping the generation first makes any in-flight preview fail its staleness check
            // instead of restoring a selection after the clear.
            selectedGeneration++;
        }
        replaceSelected(null);
    }

    static void removeTryOn(String key) {
        final TryOnResident removed;
        synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
            // The key is checked inside the lock but before any change, so a blank key throws and
            // leaves both maps untouched.
            final var checkedKey = requiredKey(key);
            TRY_ON_REQUESTS.remove(checkedKey);
            removed = TRY_ONS.remove(checkedKey);
        }
        // Closing happens after the lock is released; closeQuietly ignores a null when the key had
        // no try-on.
        closeQuietly(removed);
    }

    static void clearTryOns() {
        final java.util.List<TryOnResident> removed;
        synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
            TRY_ON_REQUESTS.clear();
            // Values are copied before clearing so the residents can be closed outside the lock.
            removed = java.util.List.copyOf(TRY_ONS.values());
            TRY_ONS.clear();
        }
        removed.forEach(WardrobeActorCosmeticPreviewRuntime::closeQuietly);
    }

    /**
     * Resets everything except dev and Friend actors; setPreviewCapeView(null) also restores every
     * chest item that still holds the substituted cape.
     */
    static void clearAll() {
        clear();
        clearTryOns();
        synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
            OUTFIT_CARD_STATES.clear();
        }
        setDollOutfitPreviewKeys(null);
        setPreviewCapeVisible(true);
        setPreviewCapeView(null);
    }

    static synchronized void setDollOutfitPreviewKeys(Set<String> keys) {
        // Stores an unmodifiable copy, so later changes to the caller's set do not affect
        // rendering; null removes the doll restriction.
        dollOutfitPreviewKeys = keys == null ? null : Set.copyOf(keys);
    }

    static synchronized void applyDevState(WardrobeDevState state) {
        // Skipped when the actor list equals the last applied one, so calling this every frame
        // with an unchanged state costs only the comparison.
        if (state.actors().equals(configuredActors)) {
            return;
        }
        final var replacement = new LinkedHashMap<Integer, List<TryOnResident>>();
        // Every index from 1 to 16 gets an entry, even with no cosmetics, so actorResidents never
        // mixes in an old loadout for an index.
        for (int actorIndex = 1; actorIndex <= 16; actorIndex++) {
            final var residents = new ArrayList<TryOnResident>();
            for (var relative : state.actor(actorIndex).cosmetics()) {
                try {
                    final var source = WardrobeDevStateRuntime.resolveAsset(relative);
                    // A path that is not a regular file is skipped without a log entry; import
                    // errors are logged and skipped, so one bad file does not block the other
                    // cosmetics.
                    if (!java.nio.file.Files.isRegularFile(source)) {
                        continue;
                    }
                    // Imports run synchronously while the class lock is held, so every other
                    // synchronized call waits until all files are loaded.
                    final var imported = new EditorSession().importFile(source);
                    residents.add(new TryOnResident(imported, source, "default", 0));
                } catch (Exception failure) {
                    LOGGER.log(System.Logger.Level.WARNING,
                            "Could not load wardrobe actor cosmetic " + relative, failure);
                }
            }
            replacement.put(actorIndex, List.copyOf(residents));
        }
        // The old residents are closed only after the new ones are built, so an unexpected
        // exception during building leaves the previous actors usable.
        DEV_ACTORS.values().forEach(residents -> residents.forEach(WardrobeActorCosmeticPreviewRuntime::closeQuietly));
        DEV_ACTORS.clear();
        DEV_ACTORS.putAll(replacement);
        configuredActors = state.actors();
    }

    static synchronized void clearDevAssets() {
        DEV_ACTORS.values().forEach(residents -> residents.forEach(WardrobeActorCosmeticPreviewRuntime::closeQuietly));
        DEV_ACTORS.clear();
        // Resetting to an empty list makes a later applyDevState with the earlier actors reload
        // them instead of returning early.
        configuredActors = List.of();
    }

    static synchronized void bindDollState(PlayerRenderState state) {
        DOLL_STATES.add(Objects.requireNonNull(state, "state"));
    }

    static synchronized boolean isDollState(PlayerRenderState state) {
        return DOLL_STATES.contains(state);
    }

    static synchronized void unbindDollState(PlayerRenderState state) {
        DOLL_STATES.remove(Objects.requireNonNull(state, "state"));
        // Also puts back a chest item this state may still hold from the cape View substitution.
        restorePreviewChest(state);
    }

    static synchronized void bindOutfitCardState(PlayerRenderState state, Set<String> tryOnKeys) {
        // The keys are copied, so the card keeps the set it was bound with until it is bound again
        // or unbound.
        OUTFIT_CARD_STATES.put(Objects.requireNonNull(state, "state"), Set.copyOf(tryOnKeys));
    }

    static synchronized void unbindOutfitCardState(PlayerRenderState state) {
        OUTFIT_CARD_STATES.remove(Objects.requireNonNull(state, "state"));
    }

    /** Shows or hides the preview cape; hiding it restores every substituted chest item. */
    static synchronized void setPreviewCapeVisible(boolean visible) {
        previewCapeVisible = visible;
        if (!visible) {
            // Showing the cape again does not reapply anything here; substitution happens only on
            // the next applyPreviewCapeView call for each state.
            restorePreviewChests();
        }
    }

    /** Stores the View page's cape choice after restoring any previously substituted chest items. */
    static synchronized void setPreviewCapeView(WardrobeCapePresentation.View view) {
        // Restores before the new view is stored, so each remembered original is the real item and
        // not a cape from the older view.
        restorePreviewChests();
        previewCapeView = view;
    }

    /** Swaps a preview doll's or actor's chest item for the View page's cape, remembering the original. */
    static synchronized void applyPreviewCapeView(PlayerRenderState state) {
        // Restoring first stops repeated calls from stacking: the original recorded below is then
        // always the state's own chest item and not an earlier substitute.
        restorePreviewChest(state);
        // Substitutes only when a view is chosen, the cape is visible, the skin and its comp_1627
        // value exist, and the state is a doll or a preview actor.
        if (previewCapeView == null || !previewCapeVisible
                || state.skin == null || state.skin.comp_1627() == null
                || (!DOLL_STATES.contains(state)
                && !WardrobeTemporaryWorld.isPreviewActor(state.id))) {
            return;
        }
        final var original = state.chestItem;
        WardrobeCapePreviewState.applyEquipment(state, previewCapeView);
        // Both items are kept; the applied one lets a later restore check that nothing else has
        // replaced the chest item since.
        PREVIEW_CHESTS.put(state, new PreviewChestEquipment(original, state.chestItem));
    }

    private static void restorePreviewChest(PlayerRenderState state) {
        final var previous = PREVIEW_CHESTS.remove(state);
        // The reference comparison leaves a chest item alone if other code changed it after the
        // cape was applied.
        if (previous != null && state.chestItem == previous.applied()) {
            state.chestItem = previous.original();
        }
    }

    private static void restorePreviewChests() {
        // The keys are copied first because restorePreviewChest removes entries from the map being
        // iterated.
        for (var state : List.copyOf(PREVIEW_CHESTS.keySet())) {
            restorePreviewChest(state);
        }
    }

    private record PreviewChestEquipment(class_1799 original, class_1799 applied) {
    }

    /** Reports whether this preview doll or actor should hide its cape. */
    static synchronized boolean hidesPreviewCape(PlayerRenderState state) {
        final var checked = Objects.requireNonNull(state, "state");
        // Applies only while the preview cape is hidden, and only to dolls or preview actors;
        // other players are never affected.
        return !previewCapeVisible
                && (DOLL_STATES.contains(checked)
                        || WardrobeTemporaryWorld.isPreviewActor(checked.id));
    }

    static NativeCosmeticRenderData find(PlayerRenderState state, class_591<?> posedModel) {
        // In development builds, package NPC states are answered entirely by
        // WardrobePackageNpcRuntime.
        if (SybevexBuildProfile.development() && WardrobePackageNpcRuntime.owns(state)) {
            return WardrobePackageNpcRuntime.find(state, posedModel);
        }
        final int actorIndex = WardrobeTemporaryWorld.actorIndex(state.id);
        final boolean dollState;
        final List<TryOnResident> actorResidents;
        final Set<String> outfitPreviewKeys;
        final TryOnResident selected;
        final List<Map.Entry<String, TryOnResident>> persistent;
        // Snapshots the shared state under the lock; rendering below runs without it, so a slow
        // render does not block imports or other callers.
        synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
            dollState = DOLL_STATES.contains(state);
            actorResidents = actorResidents(actorIndex);
            outfitPreviewKeys = outfitPreviewKeys(state, dollState);
            // An outfit card or a restricted doll shows only its chosen keys, so the selected
            // preview is dropped for it.
            selected = outfitPreviewKeys != null ? null : selectedPreview;
            persistent = TRY_ONS.entrySet().stream()
                .filter(entry -> outfitPreviewKeys == null || outfitPreviewKeys.contains(entry.getKey()))
                .toList();
        }
        final boolean previewActor = WardrobeTemporaryWorld.isPreviewActor(state.id);
        // Outfit cards show try-ons even when they are neither dolls nor preview actors; equipped
        // cosmetics are added only for dolls and actors without an outfit key set.
        final boolean selectedEligible = previewActor
                || dollState || outfitPreviewKeys != null;
        final boolean equippedEligible =
                includesEquippedBase(dollState, previewActor) && outfitPreviewKeys == null;
        // Example: an ordinary player with no actor residents, not a doll and without a card has
        // every flag false, so this returns null before any pose is sampled.
        if (!hasPreviewContent(!actorResidents.isEmpty(), selectedEligible,
                selected != null, !persistent.isEmpty(), equippedEligible)) {
            return null;
        }
        final var modelType = state.skin.comp_1629();
        final boolean slim = modelType == class_8685.class_7920.field_41122;
        final var pose = VanillaPlayerPoseSampler.sampleModelPose(state, posedModel,
                new Matrix4f());
        // All try-ons share one idle wardrobe animation clock so they move together; -1 tells
        // actor residents to use their own clocks.
        final long wardrobeAnimationElapsedMillis = selectedEligible
                ? LocalEquippedCosmeticRuntime
                        .sampleIdleWardrobePreviewAnimation(state).currentElapsedMillis()
                : -1L;
        final var rendered = new ArrayList<NativeCosmeticRenderData>();
        // Actor residents render first; a failing actor cosmetic is logged and skipped but stays
        // loaded.
        for (var resident : actorResidents) {
            try {
                final var data = wardrobeAnimationElapsedMillis < 0L
                        ? resident.render(pose, slim)
                        : resident.render(pose, slim, wardrobeAnimationElapsedMillis);
                if (data != null && !data.isEmpty()) {
                    rendered.add(data);
                }
            } catch (RuntimeException failure) {
                LOGGER.log(System.Logger.Level.WARNING, "Actor cosmetic render failed", failure);
            }
        }
        if (equippedEligible) {
            // Collects the sources and variant groups of the shown try-ons and of the selected
            // preview, so the equipped layer leaves out an item that would otherwise appear twice.
            final var excluded = new LinkedHashSet<Path>();
            final var excludedVariantGroups = new LinkedHashSet<String>();
            for (var entry : persistent) {
                excludeEquippedSibling(entry.getValue(), excluded, excludedVariantGroups);
            }
            if (selected != null) {
                excludeEquippedSibling(selected, excluded, excludedVariantGroups);
            }
            final var equipped = LocalEquippedCosmeticRuntime.findIdleWardrobePreviewExcluding(
                    state, posedModel, excluded, excludedVariantGroups);
            if (equipped != null && !equipped.isEmpty()) {
                rendered.add(equipped);
            }
        }
        // Records the try-on sources actually drawn, so the selected preview is skipped when a
        // try-on already shows the same file.
        final var renderedSources = new LinkedHashSet<Path>();
        if (selectedEligible) {
            for (var entry : persistent) {
                final var resident = entry.getValue();
                try {
                    final var data = resident.render(pose, slim, wardrobeAnimationElapsedMillis);
                    if (data != null && !data.isEmpty()) {
                        rendered.add(data);
                        renderedSources.add(resident.source);
                    }
                } catch (RuntimeException failure) {
                    // A try-on that throws while rendering is removed and closed, so it does not
                    // fail again every frame.
                    removeTryOn(entry.getKey());
                }
            }
            if (selected != null && !renderedSources.contains(selected.source)) {
                try {
                    final var data = selected.render(pose, slim, wardrobeAnimationElapsedMillis);
                    if (data != null && !data.isEmpty()) {
                        rendered.add(data);
                    }
                } catch (RuntimeException failure) {
                    // A failing selected preview is cleared, which also cancels any pending
                    // preview request.
                    clear();
                }
            }
        }
        if (rendered.isEmpty()) {
            return null;
        }
        // A single piece is returned as it is; several pieces are merged into one render data
        // object.
        return rendered.size() == 1 ? rendered.getFirst() : NativeCosmeticRenderData.combine(rendered);
    }

    /** Only dolls and preview actors include the wearer's equipped cosmetics. */
    static boolean includesEquippedBase(boolean dollState, boolean previewActor) {
        return dollState || previewActor;
    }

    /** Reports whether anything would be rendered for a state with the given contents. */
    static boolean hasPreviewContent(boolean actorResidentsPresent, boolean selectedEligible,
            boolean selectedPresent, boolean persistentPresent, boolean equippedEligible) {
        // && binds tighter than ||, so try-ons or the selected preview count only for eligible
        // states; for example, an ineligible state with try-ons present and nothing else returns
        // false.
        return actorResidentsPresent || equippedEligible
                        || selectedEligible && (selectedPresent || persistentPresent);
    }

    /** Standalone try-ons must not be the same clothing item as the wearer's saved layer. */
    private static void excludeEquippedSibling(TryOnResident preview, Set<Path> excludedSources,
            Set<String> excludedVariantGroups) {
        // The source is always excluded; a variant group is excluded only when the wardrobe knows
        // an item for that source.
        excludedSources.add(preview.source);
        SybevexWardrobeRuntime.item(preview.source)
                .map(SybevexWardrobeRuntime.Item::variantGroupId)
                .ifPresent(excludedVariantGroups::add);
    }

    /** Returns the combined appearance of the residents shown on this state. */
    static synchronized CosmeticAppearance appearance(PlayerRenderState state) {
        if (SybevexBuildProfile.development() && WardrobePackageNpcRuntime.owns(state)) {
            // Mirrors find's eligibility, so the appearance matches what is rendered for the
            // state.
            return WardrobePackageNpcRuntime.appearance(state);
        }
        final boolean dollState = DOLL_STATES.contains(state);
        final boolean eligible =
                dollState || WardrobeTemporaryWorld.isPreviewActor(state.id);
        final var actorResidents = actorResidents(WardrobeTemporaryWorld.actorIndex(state.id));
        final Set<String> outfitPreviewKeys = outfitPreviewKeys(state, dollState);
        // A state that is not eligible, has no outfit keys and has no actor residents contributes
        // nothing.
        if (!eligible
                        && outfitPreviewKeys == null && actorResidents.isEmpty()) {
            return CosmeticAppearance.empty();
        }
        final var appearances = new ArrayList<CosmeticAppearance>();
        actorResidents.stream()
                .map(resident -> resident.cosmetic.appearance())
                .forEach(appearances::add);
        if (eligible && outfitPreviewKeys == null) {
            appearances.add(LocalEquippedCosmeticRuntime.idleWardrobeAppearance(state));
        }
        if (eligible || outfitPreviewKeys != null) {
            TRY_ONS.entrySet().stream()
                    .filter(entry -> outfitPreviewKeys == null || outfitPreviewKeys.contains(entry.getKey()))
                    .map(java.util.Map.Entry::getValue).map(resident -> resident.cosmetic.appearance())
                .forEach(appearances::add);
            // The selected preview is compared against every try-on's source, so it adds nothing
            // when any try-on already uses the same file.
            if (outfitPreviewKeys == null && selectedPreview != null && TRY_ONS.values().stream()
                    .noneMatch(resident -> resident.source.equals(selectedPreview.source))) {
                appearances.add(selectedPreview.cosmetic.appearance());
            }
        }
        return CosmeticAppearance.union(appearances);
    }

    /** Reports whether the residents shown on this state hide the vanilla cape. */
    static synchronized boolean hidesVanillaCape(PlayerRenderState state) {
        if (SybevexBuildProfile.development() && WardrobePackageNpcRuntime.owns(state)) {
            return WardrobePackageNpcRuntime.hidesCape(state);
        }
        // Uses the same resident list as findCape; the equipped base is not part of that list.
        return CosmeticLayeringPolicy.hidesVanillaCape(residentsFor(state), TryOnResident::cosmeticType);
    }

    /** Returns the texture of the topmost visible cape resident that supports the player model. */
    static synchronized NativeCosmeticTextureRegistry.CapeTexture findCape(PlayerRenderState state) {
        if (SybevexBuildProfile.development() && WardrobePackageNpcRuntime.owns(state)) {
            return WardrobePackageNpcRuntime.cape(state);
        }
        // Candidates are checked from last to first, so the latest visible cape wins: the selected
        // preview over try-ons, and later try-ons over earlier ones and over actor residents.
        final var residents = CosmeticLayeringPolicy.visibleWearables(
                residentsFor(state), TryOnResident::cosmeticType);
        // The player model type decides which cape residents qualify; a cape that does not support
        // it is skipped in favour of an earlier one.
        final boolean slim = state.skin.comp_1629()
                == class_8685.class_7920.field_41122;
        for (int index = residents.size() - 1; index >= 0; index--) {
            final var resident = residents.get(index);
            if (!"cape".equals(resident.cosmeticType())) {
                continue;
            }
            if (!resident.cosmetic.supportsPlayerModel(slim)) {
                continue;
            }
            try {
                return resident.capeTexture();
            } catch (RuntimeException failure) {
                LOGGER.log(System.Logger.Level.WARNING, "Actor cape texture failed", failure);
                return null;
            }
        }
        return null;
    }

    private static java.util.List<TryOnResident> residentsFor(PlayerRenderState state) {
        // Callers must hold the class lock, because the try-on maps and selectedPreview are read
        // directly; every caller shown is synchronized.
        final boolean dollState = DOLL_STATES.contains(state);
        final boolean eligible =
                dollState || WardrobeTemporaryWorld.isPreviewActor(state.id);
        final Set<String> outfitPreviewKeys = outfitPreviewKeys(state, dollState);
        final var residents =
                new ArrayList<>(actorResidents(WardrobeTemporaryWorld.actorIndex(state.id)));
        if (eligible || outfitPreviewKeys != null) {
            TRY_ONS.entrySet().stream()
                    .filter(entry -> outfitPreviewKeys == null || outfitPreviewKeys.contains(entry.getKey()))
                    .map(java.util.Map.Entry::getValue).forEach(residents::add);
            if (outfitPreviewKeys == null && selectedPreview != null && TRY_ONS.values().stream()
                    .noneMatch(resident -> resident.source.equals(selectedPreview.source))) {
                residents.add(selectedPreview);
            }
        }
        return java.util.List.copyOf(residents);
    }

    /** Returns the try-on keys bound to an outfit card, or the doll's outfit keys. */
    private static Set<String> outfitPreviewKeys(PlayerRenderState state, boolean dollState) {
        final var cardKeys = OUTFIT_CARD_STATES.get(state);
        // Card keys take precedence, so a state bound both as a doll and as a card uses its card
        // keys and ignores dollOutfitPreviewKeys.
        return cardKeys != null ? cardKeys : dollState ? dollOutfitPreviewKeys : null;
    }

    private static java.util.List<TryOnResident> actorResidents(int actorIndex) {
        final var identity = FRIEND_IDENTITIES.get(actorIndex);
        // Only a "friend" identity selects the Friend loadout; a placeholder identity at an index
        // falls back to that index's development cosmetics.
        return identity != null && "friend".equals(identity.source())
                ? FRIEND_ACTORS.getOrDefault(actorIndex, java.util.List.of())
                : DEV_ACTORS.getOrDefault(actorIndex, java.util.List.of());
    }

    private static CompletableFuture<ImportedCosmetic> importEntry(LocalCosmeticCatalogue.Entry entry) {
        // A cached import completes at once; otherwise the file is imported on the executor from
        // class_156.method_18349().
        final var verified = importedForPreview(entry);
        if (verified.isPresent()) {
            return CompletableFuture.completedFuture(verified.get());
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new EditorSession().importFile(entry.source());
            } catch (Exception failure) {
                // Checked import exceptions are wrapped so the future fails; rootCause unwraps
                // them again for callers.
                throw new java.util.concurrent.CompletionException(failure);
            }
        }, net.minecraft.class_156.method_18349());
    }

    /** Prefers the catalogue's import and falls back to the server-verified one. */
    static Optional<ImportedCosmetic> importedForPreview(
            LocalCosmeticCatalogue.Entry entry) {
        final var catalogue = SybevexWardrobeRuntime.imported(entry);
        // The catalogue's import wins when both exist; the server-verified one is used only when
        // the catalogue has none.
        return catalogue.isPresent() ? catalogue : ServerVerifiedCosmeticRuntime.imported(entry);
    }

    private static void replaceSelected(TryOnResident replacement) {
        final TryOnResident previous;
        synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
            previous = selectedPreview;
            // Swapped under the lock, with the old resident closed outside it so that closing
            // textures does not block other callers.
            selectedPreview = replacement;
        }
        closeQuietly(previous);
    }

    private static void replaceTryOn(String key, TryOnResident replacement) {
        final TryOnResident previous;
        synchronized (WardrobeActorCosmeticPreviewRuntime.class) {
            // The pending request is cleared together with the store, so a later stale completion
            // for this key cannot match.
            TRY_ON_REQUESTS.remove(key);
            previous = TRY_ONS.put(key, replacement);
        }
        closeQuietly(previous);
    }

    /**
     * Accepts null so callers can pass whatever a map removal returned; a runtime exception from
     * closing is ignored so the remaining residents still get closed.
     */
    private static void closeQuietly(TryOnResident resident) {
        if (resident == null) {
            return;
        }
        try {
            resident.close();
        } catch (RuntimeException ignored) {
        }
    }

    private static String requiredKey(String key) {
        final var checked = Objects.requireNonNull(key, "key").strip();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException("key must not be blank");
        }
        return checked;
    }

    private static Throwable rootCause(Throwable failure) {
        if (failure == null) {
            return new IllegalStateException("The preview returned no cosmetic");
        }
        Throwable current = failure;
        // Unwraps nested CompletionExceptions until it reaches another exception type or one
        // without a cause.
        while (current instanceof java.util.concurrent.CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Placement is looked up on each render, so placement changes for a source apply without
     * reimporting the cosmetic.
     */
    static CosmeticSettings.Placement tryOnPlacement(Path source) {
        return SybevexWardrobeRuntime.effectivePlacement(source);
    }

    static CosmeticAnimationOption previewAnimation(ImportedCosmetic cosmetic) {
        // Uses the cosmetic's automatic "idle" animation with no transition, so the preview starts
        // straight in the idle loop.
        return LocalEquippedCosmeticRuntime.automaticAnimation(
                        Objects.requireNonNull(cosmetic, "cosmetic"), "idle", null)
                .withoutTransition();
    }

    static long previewAnimationElapsedMillis(long startedNanos, long nowNanos) {
        // A clock going backwards is clamped to 0; for example, 2,500,000 ns elapsed gives 2 ms
        // after integer division.
        return Math.max(0L, nowNanos - startedNanos) / 1_000_000L;
    }

    /** One loaded wardrobe try-on. */
    private static final class TryOnResident implements AutoCloseable {
        private final ImportedCosmetic cosmetic;
        private final Path source;
        private final String textureVariantId;
        private final CosmeticSettings.Side side;
        private final String cosmeticType;
        private final int outlineColor;
        private final CosmeticAnimationOption animation;
        /**
         * The animation clock starts at construction, so a replaced try-on restarts its animation
         * from zero.
         */
        private final long animationStartedNanos = System.nanoTime();
        private NativeCosmeticTextureRegistry textures;

        private TryOnResident(ImportedCosmetic cosmetic, Path source, String textureVariantId, int outlineColor) {
            // Residents built this way have no requested side and a type inferred from the asset.
            this(cosmetic, source, textureVariantId, null, inferredCosmeticType(cosmetic), outlineColor);
        }

        private TryOnResident(
                ImportedCosmetic cosmetic, Path source, String textureVariantId,
                CosmeticSettings.Side side, String cosmeticType, int outlineColor) {
            this.cosmetic = Objects.requireNonNull(cosmetic, "cosmetic");
            // The animation is chosen once here and reused for every frame.
            this.animation = previewAnimation(cosmetic);
            // The path is made absolute and normalized so that source comparisons and exclusions
            // match the same file written in different forms.
            this.source = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
            this.textureVariantId = Objects.requireNonNull(textureVariantId, "textureVariantId");
            // The stored side is whatever the cosmetic's settings resolve from the requested side.
            this.side = cosmetic.settings().resolve(side);
            this.cosmeticType = Objects.requireNonNull(cosmeticType, "cosmeticType");
            this.outlineColor = outlineColor;
        }

        private NativeCosmeticRenderData render(SybevexPlayerPose pose, boolean slim) {
            return render(pose, slim, previewAnimationElapsedMillis(
                    animationStartedNanos, System.nanoTime()));
        }

        private NativeCosmeticRenderData render(
                SybevexPlayerPose pose, boolean slim, long animationElapsedMillis) {
            // Returns null for an unsupported player model; find treats null as nothing to draw.
            if (!cosmetic.supportsPlayerModel(slim)) {
                return null;
            }
            // Capes are drawn through capeTexture() instead.
            if ("cape".equals(cosmetic.assetKind())) {
                return null;
            }
            final var placement = tryOnPlacement(source);
            // Geometry is planned from the pose anchors, the current placement, its mirroring, the
            // animation time and the resolved side.
            final var geometry = PLANNER.planAffineReflectedModelX(
                    cosmetic, pose.affineAnchors(), placement.adjustment().placement(),
                    placement.mirrored(), animation, animationElapsedMillis, slim, side);
            if (textures == null) {
                textures = new NativeCosmeticTextureRegistry(
                        net.minecraft.class_310.method_1551());
            }
            var prepared = textures.prepare(cosmetic, geometry,
                    pose.anchor(CosmeticAnchors.ROOT),
                    cosmetic.textureVariant(textureVariantId));
            // Only a "morph" type gets the MORPH warping category; all other types, including
            // "cape" and "back", are treated as accessories.
            prepared = prepared.withWarpingCategory(
                    "morph".equals(cosmeticType)
                            ? NativeCosmeticRenderData.WarpingCategory.MORPH
                            : NativeCosmeticRenderData.WarpingCategory.ACCESSORY);
            // An outline colour of 0 leaves the prepared data without an outline.
            return outlineColor == 0 ? prepared : prepared.withOutline(outlineColor);
        }

        private NativeCosmeticTextureRegistry.CapeTexture capeTexture() {
            // Non-cape residents return null here; capes return null from render instead, so each
            // asset kind reaches only one drawing path.
            if (!"cape".equals(cosmetic.assetKind())) {
                return null;
            }
            if (textures == null) {
                textures = new NativeCosmeticTextureRegistry(
                        net.minecraft.class_310.method_1551());
            }
            return textures.prepareCape(cosmetic, cosmetic.textureVariant(textureVariantId));
        }

        private String cosmeticType() {
            return cosmeticType;
        }

        private static String inferredCosmeticType(ImportedCosmetic cosmetic) {
            // Only "cape", "back" or "accessory" can come from this inference; other types such as
            // "morph" come only through the six-argument constructor used for Friend selections.
            if ("cape".equals(cosmetic.assetKind())) {
                return "cape";
            }
            return cosmetic.metadata().bodySlots().contains("sybevex:slot/back") ? "back" : "accessory";
        }

        @Override
        public void close() {
            if (textures != null) {
                textures.close();
                // Nulling the field makes close safe to call twice.
                textures = null;
            }
        }
    }


    record FriendIdentity(UUID minecraftUuid, String minecraftName, String source,
                          String skinModel, String skinUrl) {
    }

    /** A Friend's identity and cosmetic selections for one resident actor. */
    public record FriendActor(int actorIndex, UUID minecraftUuid, String minecraftName,
                              String source, String skinModel, String skinUrl,
                              List<RemotePlayerCosmeticRuntime.Selection> selections) {
        public FriendActor {
            // Friend actors may use indexes 3 to 16 only, so indexes 1 and 2 always keep their
            // development cosmetics.
            if (actorIndex < 3 || actorIndex > 16) {
                throw new IllegalArgumentException("Friend actors must use actor 3 through actor 16");
            }
            Objects.requireNonNull(minecraftUuid, "minecraftUuid");
            // The name is stripped before checking, then must be 1 to 16 letters, digits or
            // underscores.
            minecraftName = Objects.requireNonNull(minecraftName, "minecraftName").strip();
            if (!minecraftName.matches("[A-Za-z0-9_]{1,16}")) {
                throw new IllegalArgumentException("Friend actor Minecraft name is invalid");
            }
            source = Objects.requireNonNull(source, "source");
            if (!Set.of("friend", "placeholder").contains(source)) {
                throw new IllegalArgumentException("Friend actor source is invalid");
            }
            // A null skin model is accepted; a non-null value must be "wide" or "slim".
            if (skinModel != null && !Set.of("wide", "slim").contains(skinModel)) {
                throw new IllegalArgumentException("Friend actor skin model is invalid");
            }
            if (skinUrl != null) {
                // URI.create also throws IllegalArgumentException for malformed text, so every bad
                // URL fails with the same exception type.
                final var uri = java.net.URI.create(skinUrl);
                if (!uri.isAbsolute() || !Set.of("http", "https").contains(uri.getScheme())) {
                    throw new IllegalArgumentException("Friend actor skin URL is invalid");
                }
            }
            if ("placeholder".equals(source)) {
                final var uuid = minecraftUuid.toString();
                // The UUID's last three digits must match the name suffix; for example, a UUID
                // ending 111111111007 requires the name SybevexNPC007.
                if (!uuid.matches("11111111-1111-1111-1111-111111111\\d{3}")
                        || !minecraftName.equals("SybevexNPC" + uuid.substring(uuid.length() - 3))) {
                    throw new IllegalArgumentException(
                            "Placeholder actor must use the reserved Sybevex NPC identity");
                }
            }
            // The copy rejects null entries and stops later changes by the caller; then 12
            // selections pass and 13 throw.
            selections = List.copyOf(selections);
            if (selections.size() > 12) {
                throw new IllegalArgumentException("Friend actor loadout exceeds twelve slots");
            }
        }
    }
}
