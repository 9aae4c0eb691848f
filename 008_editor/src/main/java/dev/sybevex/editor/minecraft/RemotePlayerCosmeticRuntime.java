/*
 * Keeps cosmetic loadouts for other players on the client and turns them into wearable render
 * data, appearance changes and cape textures for each frame. Live loadouts arrive through replace
 * or replaceCore, replay loadouts through replaceReplay and admin previews through applyPreview.
 * The render queries choose one loadout per player through previewFor and loadoutFor, where a
 * replay loadout takes precedence over both a preview and a live loadout, and then filter it
 * through visibleSelections. All state sits in static maps keyed by player UUID or preview id, and
 * most entry points assert that they run on the render thread. Each Loadout lazily creates texture
 * registries, and the paths that drop a loadout close it first. recordSubmitted and
 * visibleSelections keep a per-player recording snapshot, which recordingLoadouts hands to
 * CosmeticRecordingBridge.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.core.CosmeticAppearance;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedTextureVariant;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.joml.Matrix4f;

public final class RemotePlayerCosmeticRuntime {
    /**
     * Live loadouts from replace and replaceCore, one per player. An empty selection list removes
     * the entry, so no empty loadout is ever stored here.
     */
    private static final Map<UUID, Loadout> LOADOUTS = new LinkedHashMap<>();
    /**
     * Replay loadouts set by replaceReplay. loadoutFor returns one of these ahead of a live
     * loadout, and previewFor ignores previews for any player listed here.
     */
    private static final Map<UUID, Loadout> REPLAY_LOADOUTS = new LinkedHashMap<>();
    /**
     * Project ids the viewer has hidden for each replay player. An entry is removed once its set
     * becomes empty, so a missing entry means every cosmetic is visible.
     */
    private static final Map<UUID, Set<String>> REPLAY_HIDDEN_COSMETICS = new LinkedHashMap<>();
    /**
     * Admin previews keyed by preview id. Insertion order matters, because previewFor keeps the
     * last preview whose subjects include the player.
     */
    private static final Map<String, PreviewLoadout> PREVIEWS = new LinkedHashMap<>();
    /**
     * Newest received animation signal for each player. When a player has none, render observes
     * the player's state locally instead.
     */
    private static final Map<UUID, AnimationSignal> ANIMATIONS = new LinkedHashMap<>();
    /**
     * Players passed to recordSubmitted. submittedPlayerIds returns a copy of this set.
     */
    private static final java.util.Set<UUID> SUBMITTED_PLAYERS = new java.util.LinkedHashSet<>();
    /**
     * Players whose live loadout is currently offered to recording. recordingLoadouts passes this
     * set to freezeVisibleLoadouts, so a change to it is followed by
     * CosmeticRecordingBridge.changed().
     */
    private static final java.util.Set<UUID> RECORDING_VISIBLE_PLAYERS = new java.util.LinkedHashSet<>();
    /**
     * Animation keys chosen for each player during its last render. An entry is removed when
     * nothing animated or nothing was drawn.
     */
    private static final Map<UUID, Set<String>> SELECTED_ANIMATIONS = new LinkedHashMap<>();
    /**
     * One planner shared by all render calls. It is reached only through render, whose callers
     * assert the render thread.
     */
    private static final dev.sybevex.editor.core.CosmeticPreviewPlanner PREVIEW_PLANNER =
            new dev.sybevex.editor.core.CosmeticPreviewPlanner();

    private RemotePlayerCosmeticRuntime() {
    }

    /**
     * Relay path. The stored loadout shows without an active presence tag, and clearRelay can drop
     * it.
     */
    public static void replace(UUID playerId, long revision, List<Selection> selections) {
        replace(playerId, revision, selections, false);
    }

    /**
     * Core path. The stored loadout is shown, offered to recording and reported by hasLoadout only
     * while PlayerTagRuntime marks the player active.
     */
    public static void replaceCore(UUID playerId, long revision,
                                   List<Selection> selections) {
        replace(playerId, revision, selections, true);
    }

    private static void replace(UUID playerId, long revision,
                                List<Selection> selections,
                                boolean requiresActivePresence) {
        RenderSystem.assertOnRenderThread();
        Objects.requireNonNull(playerId, "playerId");
        // List.copyOf rejects a null list or null elements and separates the stored list from the
        // caller's list.
        var checked = List.copyOf(selections);
        if (checked.size() > 12) {
            throw new IllegalArgumentException(
                    "Remote cosmetic loadout exceeds twelve slots"
            );
        }
        var previous = LOADOUTS.get(playerId);
        // Revision order only counts within the same path. With a core loadout at revision 5, a
        // core update at revision 5 or lower is ignored, while a relay update at revision 1 still
        // replaces it, and the same holds the other way round.
        var previousAuthoritative = previous != null
                && previous.requiresActivePresence == requiresActivePresence;
        if (previousAuthoritative && revision <= previous.revision) {
            return;
        }
        // The old textures are released and its effect and appearance state is cleared, so the new
        // Loadout starts with fresh clocks, trackers and registries. Animation signals and
        // submitted marks are kept.
        if (previous != null) {
            previous.close();
        }
        CosmeticEffectRuntime.clearPlayer(playerId);
        PlayerAppearanceRuntime.clearPlayer(playerId);
        // Only recordSubmitted adds players back to the recording set, so recording stops offering
        // this player until the player is submitted again.
        RECORDING_VISIBLE_PLAYERS.remove(playerId);
        SELECTED_ANIMATIONS.remove(playerId);
        // An empty list clears the player instead of storing a loadout, so hasLoadout then reports
        // false.
        if (checked.isEmpty()) {
            LOADOUTS.remove(playerId);
        } else {
            LOADOUTS.put(
                    playerId,
                    new Loadout(
                            revision,
                            checked,
                            requiresActivePresence
                    )
            );
        }
        CosmeticRecordingBridge.changed();
    }

    public static void applyPreview(String previewId,
                                    java.util.Set<UUID> subjects,
                                    Selection selection) {
        RenderSystem.assertOnRenderThread();
        requirePreviewId(previewId);
        // Set.copyOf folds duplicates before the size check, so 130 ids that include 3 repeats
        // count as 127 and pass. It also rejects null elements.
        var checkedSubjects = Set.copyOf(Objects.requireNonNull(subjects, "subjects"));
        if (
                checkedSubjects.isEmpty()
                        || checkedSubjects.size()
                        > 128
        ) {
            throw new IllegalArgumentException(
                    "Admin Preview subjects are outside their limit"
            );
        }
        // Re-applying an id closes its old loadouts. Because the entry is removed and then put
        // back, the preview moves to the end of the map and wins in previewFor.
        var previous = PREVIEWS.remove(previewId);
        if (previous != null) {
            previous.loadouts.values().forEach(Loadout::close);
        }
        // Each subject gets its own loadout, because the animation clock and the trackers follow
        // one player's movement.
        var loadouts = new LinkedHashMap<UUID, Loadout>();
        for (var subject : checkedSubjects) {
            // The two-argument Loadout has no presence requirement and no replay flag. The
            // Long.MAX_VALUE revision plays no part in preview lookups.
            loadouts.put(
                    subject,
                    new Loadout(
                            Long.MAX_VALUE,
                            List.of(
                                    Objects.requireNonNull(
                                            selection,
                                            "selection"
                                    )
                            )
                    )
            );
        }
        PREVIEWS.put(
                previewId,
                new PreviewLoadout(
                        checkedSubjects,
                        loadouts
                )
        );
        // Previewed subjects leave the recording set. recordSubmitted will not add them back while
        // previewFor still returns their preview.
        var recordingChanged = false;
        for (var subject : checkedSubjects) {
            recordingChanged |= RECORDING_VISIBLE_PLAYERS.remove(subject);
        }
        if (recordingChanged) {
            CosmeticRecordingBridge.changed();
        }
    }

    /**
     * After the id passes validation, an unknown id is a no-op.
     */
    public static void clearPreview(String previewId) {
        RenderSystem.assertOnRenderThread();
        requirePreviewId(previewId);
        var previous = PREVIEWS.remove(previewId);
        if (previous != null) {
            previous.loadouts.values().forEach(Loadout::close);
        }
    }

    /**
     * Closes every preview loadout before emptying the map, so no texture registry is left open.
     */
    public static void clearPreviews() {
        RenderSystem.assertOnRenderThread();
        for (var preview : PREVIEWS.values()) {
            preview.loadouts.values().forEach(Loadout::close);
        }
        PREVIEWS.clear();
    }

    /**
     * Drops all live loadouts, signals and recording marks and resets effect and appearance state.
     * Previews and replay loadouts stay in place.
     */
    public static void clear() {
        RenderSystem.assertOnRenderThread();
        for (var loadout : LOADOUTS.values()) {
            loadout.close();
        }
        LOADOUTS.clear();
        ANIMATIONS.clear();
        SUBMITTED_PLAYERS.clear();
        RECORDING_VISIBLE_PLAYERS.clear();
        SELECTED_ANIMATIONS.clear();
        CosmeticEffectRuntime.clear();
        PlayerAppearanceRuntime.clear();
        CosmeticRecordingBridge.changed();
    }

    /**
     * Only loadouts stored through replace, which do not require active presence, are closed and
     * removed; core loadouts survive. The entry is removed through the iterator so the map can
     * change while it is walked.
     */
    public static void clearRelay() {
        RenderSystem.assertOnRenderThread();
        var entries = LOADOUTS.entrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            if (entry.getValue().requiresActivePresence) {
                continue;
            }
            entry.getValue().close();
            entries.remove();
            clearPlayerProjection(entry.getKey());
        }
    }

    /**
     * An unknown player is allowed: the projection is cleared and recording is notified even when
     * no loadout existed.
     */
    public static void remove(UUID playerId) {
        RenderSystem.assertOnRenderThread();
        Objects.requireNonNull(playerId, "playerId");
        var previous = LOADOUTS.remove(playerId);
        if (previous != null) {
            previous.close();
        }
        clearPlayerProjection(playerId);
    }

    /**
     * Shared tail of remove and clearRelay. It wipes every per-player trace except previews and
     * replay data, and it notifies recording once for each call.
     */
    private static void clearPlayerProjection(UUID playerId) {
        CosmeticEffectRuntime.clearPlayer(playerId);
        PlayerAppearanceRuntime.clearPlayer(playerId);
        ANIMATIONS.remove(playerId);
        SUBMITTED_PLAYERS.remove(playerId);
        RECORDING_VISIBLE_PLAYERS.remove(playerId);
        SELECTED_ANIMATIONS.remove(playerId);
        CosmeticRecordingBridge.changed();
    }

    /**
     * Gathers every player with a live, replay or preview loadout and clears effect state for
     * those whose accessories are disallowed. The loadouts stay stored, so the cosmetics can show
     * again once the setting allows them.
     */
    static void reconcileViewerSettings() {
        RenderSystem.assertOnRenderThread();
        var players = new LinkedHashSet<>(LOADOUTS.keySet());
        players.addAll(REPLAY_LOADOUTS.keySet());
        for (var preview : PREVIEWS.values()) {
            players.addAll(preview.subjects);
        }
        for (var playerId : players) {
            if (!allowsAccessories(playerId)) {
                clearViewerEffects(playerId);
            }
        }
    }

    /**
     * Replaces the whole replay set at once: at most 16 players, each with 1 to 12 selections.
     * Map.copyOf rejects null keys and values. Hidden-cosmetic choices made earlier are kept.
     */
    public static void replaceReplay(Map<UUID, List<Selection>> replacement) {
        RenderSystem.assertOnRenderThread();
        var checked = Map.copyOf(Objects.requireNonNull(replacement, "replacement"));
        if (
                checked.size()
                        > 16
                        || checked.values().stream().anyMatch(items ->
                                items.isEmpty() || items.size() > 12)
        ) {
            throw new IllegalArgumentException(
                    "Replay cosmetic projection exceeds its limits"
            );
        }
        closeReplayLoadouts();
        // Replay loadouts get revision 0, no presence requirement and the replay flag.
        checked.forEach((playerId, selections) ->
                REPLAY_LOADOUTS.put(
                        playerId,
                        new Loadout(
                                0,
                                List.copyOf(selections),
                                false,
                                true
                        )
                ));
    }

    public static void clearReplay() {
        RenderSystem.assertOnRenderThread();
        closeReplayLoadouts();
        REPLAY_HIDDEN_COSMETICS.clear();
    }

    /**
     * Effect and appearance state is cleared for each replay player before the map is emptied, so
     * no stale projection remains when live loadouts take over.
     */
    private static void closeReplayLoadouts() {
        for (var entry : REPLAY_LOADOUTS.entrySet()) {
            entry.getValue().close();
            CosmeticEffectRuntime.clearPlayer(entry.getKey());
            PlayerAppearanceRuntime.clearPlayer(entry.getKey());
        }
        REPLAY_LOADOUTS.clear();
    }

    /**
     * Lists the replay selections in loadout order, marking as visible each one whose project id
     * is not in REPLAY_HIDDEN_COSMETICS. A player without a replay loadout gets an empty list.
     */
    public static List<ReplayCosmeticControl> replayCosmetics(UUID playerId) {
        RenderSystem.assertOnRenderThread();
        var checkedPlayerId = Objects.requireNonNull(playerId, "playerId");
        var loadout = REPLAY_LOADOUTS.get(checkedPlayerId);
        if (loadout == null) {
            return List.of();
        }
        var hidden = REPLAY_HIDDEN_COSMETICS.getOrDefault(
                checkedPlayerId,
                Set.of()
        );
        return loadout.selections.stream()
                .map(selection -> {
                    var cosmeticId =
                            selection.cosmetic().metadata().projectId();
                    return new ReplayCosmeticControl(
                            cosmeticId,
                            selection.cosmetic().displayName(),
                            selection.cosmeticType(),
                            !hidden.contains(cosmeticId)
                    );
                })
                .toList();
    }

    public static void setReplayCosmeticVisible(
            UUID playerId,
            String cosmeticId,
            boolean visible
    ) {
        RenderSystem.assertOnRenderThread();
        var checkedPlayerId = Objects.requireNonNull(playerId, "playerId");
        var checkedCosmeticId =
                Objects.requireNonNull(cosmeticId, "cosmeticId");
        // An id that is not in the player's replay loadout is ignored, so the hidden sets only
        // hold ids present there.
        var loadout = REPLAY_LOADOUTS.get(checkedPlayerId);
        if (
                loadout == null
                        || loadout.selections.stream().noneMatch(selection ->
                                checkedCosmeticId.equals(
                                        selection.cosmetic()
                                                .metadata()
                                                .projectId()
                                )
                        )
        ) {
            return;
        }
        // Showing a cosmetic that was never hidden creates an empty set, and the check below
        // removes it again at once.
        var hidden = REPLAY_HIDDEN_COSMETICS.computeIfAbsent(
                checkedPlayerId,
                ignored -> new java.util.LinkedHashSet<>()
        );
        if (visible) {
            hidden.remove(checkedCosmeticId);
        } else {
            hidden.add(checkedCosmeticId);
        }
        if (hidden.isEmpty()) {
            REPLAY_HIDDEN_COSMETICS.remove(checkedPlayerId);
        }
        // Drops the effect and appearance state gathered while the old visibility held.
        clearViewerEffects(checkedPlayerId);
    }

    public static Map<UUID, List<Selection>> recordingLoadouts() {
        RenderSystem.assertOnRenderThread();
        var snapshot = new LinkedHashMap<UUID, List<Selection>>();
        // A player is included only if it is not a wardrobe preview identity and its recording
        // selections have been sampled by visibleSelections or recordSubmitted. A core loadout
        // also needs an active presence tag at that moment.
        LOADOUTS.forEach((playerId, loadout) -> {
            if (
                    !NativeWardrobeActors.isPreviewIdentity(playerId)
                            && loadout
                            .recordingSelectionsSampled
                            && (
                                    !loadout.requiresActivePresence
                                            || PlayerTagRuntime.isActive(playerId)
                            )
            ) {
                snapshot.put(playerId, List.copyOf(loadout.recordingSelections));
            }
        });
        return CosmeticRecordingBridge.freezeVisibleLoadouts(
                snapshot,
                RECORDING_VISIBLE_PLAYERS
        );
    }

    public static void updateAnimation(
            UUID playerId,
            long version,
            String stateId,
            String eventId
    ) {
        RenderSystem.assertOnRenderThread();
        // The signal is built, and so validated, before the version check. An unknown state or
        // event therefore throws even when the version is stale.
        var next = new AnimationSignal(version, stateId, eventId);
        var previous = ANIMATIONS.get(Objects.requireNonNull(playerId, "playerId"));
        // Only strictly newer versions replace a signal. With version 7 stored, an update at 7 is
        // ignored and one at 8 is kept.
        if (previous == null || version > previous.version()) {
            ANIMATIONS.put(playerId, next);
        }
    }

    public static void removeAnimation(UUID playerId, long version) {
        RenderSystem.assertOnRenderThread();
        var previous = ANIMATIONS.get(Objects.requireNonNull(playerId, "playerId"));
        // Removal also accepts an equal version. With version 7 stored, removing at 7 clears it
        // and removing at 6 does not.
        if (previous == null || version >= previous.version()) {
            ANIMATIONS.remove(playerId);
        }
    }

    /**
     * Renders only a preview loadout. Unlike find, it does not skip the player equal to
     * minecraft.field_1724 and does not require field_1724 to be set.
     */
    static NativeCosmeticRenderData findPreview(
            PlayerRenderState state,
            class_591<?> posedPlayerModel
    ) {
        RenderSystem.assertOnRenderThread();
        var minecraft = class_310.method_1551();
        if (
                minecraft.field_1687 == null
                        || state.isInvisible
                        || state.isInvisibleToPlayer
        ) {
            return null;
        }
        var player = AvatarRenderIdentityRuntime.find(state);
        if (player == null) {
            return null;
        }
        var playerId = player.method_5667();
        if (!allowsAccessories(playerId)) {
            return null;
        }
        var preview = previewFor(playerId);
        if (preview == null) {
            return null;
        }
        // previewFor only returns a preview whose subjects contain playerId, and every subject got
        // a loadout in applyPreview.
        return render(
                state,
                posedPlayerModel,
                player,
                playerId,
                preview.loadouts.get(playerId)
        );
    }

    /**
     * Renders the replay or live loadout chosen by loadoutFor and ignores previews. render returns
     * null when loadoutFor finds nothing.
     */
    static NativeCosmeticRenderData find(
            PlayerRenderState state,
            class_591<?> posedPlayerModel
    ) {
        RenderSystem.assertOnRenderThread();
        var minecraft = class_310.method_1551();
        if (
                minecraft.field_1724 == null
                        || minecraft.field_1687 == null
                        || state.isInvisible
                        || state.isInvisibleToPlayer
        ) {
            return null;
        }
        var player = AvatarRenderIdentityRuntime.find(state);
        if (player == null || player == minecraft.field_1724) {
            return null;
        }
        var playerId = player.method_5667();
        if (!allowsAccessories(playerId)) {
            return null;
        }
        var loadout = loadoutFor(playerId);
        return render(
                state,
                posedPlayerModel,
                player,
                playerId,
                loadout
        );
    }

    /**
     * Tells whether any visible selection of the requested kind covers the torso. With morph true
     * only morph selections count; with false only the others. A selection counts when it occludes
     * BODY or its type is torso, body or chest. Unlike the other queries, it skips the
     * invisibility, accessory-setting and render-thread checks and ignores previews.
     */
    static boolean hasTorsoLayer(
            PlayerRenderState state,
            boolean morph
    ) {
        var playerId = AvatarRenderIdentityRuntime.playerId(state);
        if (playerId == null) {
            return false;
        }
        var loadout = loadoutFor(playerId);
        return loadout != null
                && visibleSelections(playerId, loadout, state).stream()
                        .anyMatch(selection ->
                                "morph".equals(selection.cosmeticType())
                                        == morph
                                        && (
                                                selection.cosmetic()
                                                        .appearance()
                                                        .occlusions()
                                                        .containsKey(
                                                                CosmeticAppearance.PlayerPart.BODY
                                                        )
                                                        || java.util.Set.of(
                                                                "torso",
                                                                "body",
                                                                "chest"
                                                        ).contains(
                                                                selection.cosmeticType()
                                                        )
                                        )
                        );
    }

    /**
     * Merges the appearances of the visible selections that support the player's model. A preview,
     * when present, takes the place of the live loadout, and every rejected case returns the empty
     * appearance rather than null.
     */
    static CosmeticAppearance appearance(PlayerRenderState state) {
        RenderSystem.assertOnRenderThread();
        var minecraft = class_310.method_1551();
        if (minecraft.field_1724 == null || minecraft.field_1687 == null
                || state.isInvisible || state.isInvisibleToPlayer) {
            return CosmeticAppearance.empty();
        }
        var player = AvatarRenderIdentityRuntime.find(state);
        if (player == null || player == minecraft.field_1724) {
            return CosmeticAppearance.empty();
        }
        var playerId = player.method_5667();
        if (!allowsAccessories(playerId)) {
            return CosmeticAppearance.empty();
        }
        var preview = previewFor(playerId);
        var loadout = preview == null ? loadoutFor(playerId) : preview.loadouts.get(playerId);
        // A loadout whose render failed contributes no appearance either.
        if (loadout == null || loadout.suppressed) {
            return CosmeticAppearance.empty();
        }
        // The slim flag comes from comparing the skin's comp_1629 with
        // class_8685.class_7920.field_41122; it selects which model variant a cosmetic must
        // support.
        var slim = state.skin.comp_1629()
                == net.minecraft.class_8685.class_7920.field_41122;
        return CosmeticAppearance.union(
                visibleSelections(playerId, loadout, state).stream()
                        .map(Selection::cosmetic)
                        .filter(cosmetic -> cosmetic.supportsPlayerModel(slim))
                        .map(ImportedCosmetic::appearance)
                        .toList()
        );
    }

    /**
     * Uses the same preview-or-loadout choice as appearance and lets CosmeticLayeringPolicy decide
     * from the visible selection types.
     */
    static boolean hidesVanillaCape(PlayerRenderState state) {
        RenderSystem.assertOnRenderThread();
        var minecraft = class_310.method_1551();
        if (
                minecraft.field_1687 == null
                        || state.isInvisible
                        || state.isInvisibleToPlayer
        ) {
            return false;
        }
        var player = AvatarRenderIdentityRuntime.find(state);
        if (player == null) {
            return false;
        }
        var playerId = player.method_5667();
        if (!allowsAccessories(playerId)) {
            return false;
        }
        var preview = previewFor(playerId);
        var loadout = preview == null
                ? loadoutFor(playerId)
                : preview.loadouts.get(playerId);
        return loadout != null
                && !loadout.suppressed
                && CosmeticLayeringPolicy.hidesVanillaCape(
                        visibleSelections(playerId, loadout, state),
                        Selection::cosmeticType
                );
    }

    /**
     * Returns the texture of the newest visible cape that supports the player's model, or null. A
     * loadout that suppressed its cape after a failure keeps returning null.
     */
    static NativeCosmeticTextureRegistry.CapeTexture findCape(
            PlayerRenderState state
    ) {
        RenderSystem.assertOnRenderThread();
        var minecraft = class_310.method_1551();
        if (
                minecraft.field_1687 == null
                        || state.isInvisible
                        || state.isInvisibleToPlayer
        ) {
            return null;
        }
        var player = AvatarRenderIdentityRuntime.find(state);
        if (player == null) {
            return null;
        }
        var playerId = player.method_5667();
        if (!allowsAccessories(playerId)) {
            return null;
        }
        var preview = previewFor(playerId);
        var loadout = preview == null
                ? loadoutFor(playerId)
                : preview.loadouts.get(playerId);
        if (
                loadout == null
                        || loadout.suppressed
                        || loadout.capeSuppressed
        ) {
            return null;
        }
        var slim = state.skin.comp_1629()
                == net.minecraft.class_8685.class_7920.field_41122;
        var selections = visibleSelections(
                playerId,
                loadout,
                state
        );
        // The newest cape selection wins.
        for (var order = selections.size() - 1; order >= 0; order--) {
            var selection = selections.get(order);
            var cosmetic = selection.cosmetic();
            if (
                    !"cape".equals(selection.cosmeticType())
                            || !cosmetic.supportsPlayerModel(slim)
            ) {
                continue;
            }
            // The cape registry is created on first use and kept on the loadout. A failure
            // suppresses only the cape, so the wearables keep rendering.
            try {
                if (loadout.capeTextures == null) {
                    loadout.capeTextures =
                            new NativeCosmeticTextureRegistry(minecraft);
                }
                return loadout.capeTextures.prepareCape(
                        cosmetic,
                        cosmetic.textureVariant(
                                selection.textureVariantId()
                        )
                );
            } catch (RuntimeException failure) {
                loadout.capeSuppressed = true;
                return null;
            }
        }
        return null;
    }

    /**
     * Builds wearable render data for one player and frame. It picks an animation signal, samples
     * the loadout's clock and the vanilla pose, plans the geometry of each supported non-cape
     * selection and hands everything to the loadout's texture registry.
     */
    private static NativeCosmeticRenderData render(
            PlayerRenderState state,
            class_591<?> posedPlayerModel,
            class_742 player,
            UUID playerId,
            Loadout loadout
    ) {
        // A loadout suppressed by an earlier failure is skipped without trying again.
        if (loadout == null || loadout.suppressed) {
            return null;
        }
        var minecraft = class_310.method_1551();
        try {
            // A received signal wins. Without one, the state and event are observed locally using
            // the loadout's own fall and state trackers.
            var signal = ANIMATIONS.get(playerId);
            if (signal == null) {
                var signalPlayer = player instanceof class_742 clientPlayer
                        ? clientPlayer
                        : null;
                var observedState =
                        signalPlayer == null
                                ? LocalEquippedCosmeticRuntime.normalizedAnimationState(
                                        state,
                                        loadout.fallTracker,
                                        loadout.stateTracker
                                )
                                : LocalEquippedCosmeticRuntime.normalizedAnimationState(
                                        state,
                                        signalPlayer,
                                        loadout.fallTracker,
                                        loadout.stateTracker
                                );
                var observedEvent =
                        signalPlayer == null
                                ? LocalEquippedCosmeticRuntime.activeAnimationEvent(state)
                                : LocalEquippedCosmeticRuntime.activeAnimationEvent(state, signalPlayer);
                // The observed state must be one that AnimationSignal accepts; otherwise the
                // constructor throws and the catch below suppresses the loadout.
                signal = new AnimationSignal(
                        0,
                        observedState,
                        observedEvent == null ? "none" : observedEvent
                );
            }
            // With cosmetic states turned off, every cosmetic plays as idle with no event.
            if (!LocalClientSettingsRuntime.preferenceEnabled(
                    "misc.cosmetic_states"
            )) {
                signal = new AnimationSignal(0, "idle", "none");
            }
            // An event replaces the state as the clock key. For state walking with event attack
            // the clock samples event:attack; with event none it samples state:walking.
            var eventId = "none".equals(signal.eventId())
                    ? null
                    : signal.eventId();
            var clockId = eventId == null
                    ? "state:" + signal.stateId()
                    : "event:" + eventId;
            // The clock belongs to the loadout, so when the key changes it can report the previous
            // key, its elapsed time and the blend progress.
            var clock = loadout.animationClock.sample(
                    clockId,
                    state.ageInTicks,
                    LocalClientSettingsRuntime.animationFadeMillis()
            );
            var slim = state.skin.comp_1629()
                    == net.minecraft.class_8685.class_7920.field_41122;
            // The pose is sampled once per render and reused by every selection in this frame.
            var pose = VanillaPlayerPoseSampler.sampleModelPose(
                    state,
                    posedPlayerModel,
                    new Matrix4f()
            );

            var selections = visibleSelections(
                    playerId,
                    loadout,
                    state
            );
            var cosmetics = new ArrayList<ImportedCosmetic>(selections.size());
            var geometries = new ArrayList<dev.sybevex.editor.core.PreviewGeometry>(selections.size());
            var cosmeticTypes = new ArrayList<String>(selections.size());
            var variants = new ArrayList<ImportedTextureVariant>(selections.size());
            var selectedAnimations = new java.util.LinkedHashSet<String>();
            for (var selection : selections) {
                var cosmetic = selection.cosmetic();
                // Selections that do not support the current model get no effects, no geometry and
                // no animation key.
                if (!cosmetic.supportsPlayerModel(slim)) {
                    continue;
                }
                var animation = LocalEquippedCosmeticRuntime.automaticAnimation(
                        cosmetic,
                        signal.stateId(),
                        eventId
                );
                // The key is the clip id, '@', and the trigger id, or untagged when the animation
                // has no trigger.
                if (!animation.isStatic()) {
                    selectedAnimations.add(
                            animation.clipId().orElseThrow().toString()
                                    + '@'
                                    + animation.triggerId().orElse("untagged")
                    );
                }
                // Effects are observed for every supported selection, capes included. The tick is
                // floored and clamped at 0, so an ageInTicks of -0.5 gives 0.
                CosmeticEffectRuntime.observe(
                        player,
                        cosmetic,
                        pose,
                        animation,
                        clock.currentElapsedMillis(),
                        Math.max(
                                0L,
                                (long) Math.floor(state.ageInTicks)
                        ),
                        selection.side(),
                        selection.placement()
                );
                // Capes are drawn by the cape layer, not as wearables.
                if ("cape".equals(selection.cosmeticType())) {
                    continue;
                }
                cosmetics.add(cosmetic);
                cosmeticTypes.add(selection.cosmeticType());
                // Without a previous clock key the plain planner is used. During a blend the
                // transition planner also gets the animation resolved for the previous key, its
                // elapsed time and the blend progress.
                geometries.add(clock.previousId() == null
                        ? PREVIEW_PLANNER.planAffineReflectedModelX(
                                cosmetic,
                                pose.affineAnchors(),
                                selection.placement()
                                        .adjustment()
                                        .placement(),
                                selection.placement().mirrored(),
                                animation.withoutTransition(),
                                clock.currentElapsedMillis(),
                                slim,
                                selection.side()
                        )
                        : PREVIEW_PLANNER
                                .planAffineTransitionReflectedModelX(
                                        cosmetic,
                                        pose.affineAnchors(),
                                        selection.placement()
                                                .adjustment()
                                                .placement(),
                                        selection.placement()
                                                .mirrored(),
                                        LocalEquippedCosmeticRuntime
                                                .automaticAnimationForClock(
                                                        cosmetic,
                                                        clock.previousId(),
                                                        signal.stateId()
                                                ),
                                        clock
                                                .previousElapsedMillis(),
                                        animation,
                                        clock.currentElapsedMillis(),
                                        clock.progress(),
                                        slim,
                                        selection.side()
                                ));
                variants.add(
                        cosmetic.textureVariant(
                                selection.textureVariantId()
                        )
                );
            }
            // Null when only capes or unsupported cosmetics remained, so no wearable is drawn; the
            // animation keys are cleared with it.
            if (cosmetics.isEmpty()) {
                SELECTED_ANIMATIONS.remove(playerId);
                return null;
            }
            if (selectedAnimations.isEmpty()) {
                SELECTED_ANIMATIONS.remove(playerId);
            } else {
                SELECTED_ANIMATIONS.put(
                        playerId,
                        Set.copyOf(selectedAnimations)
                );
            }
            // The wearable registry is created on the first successful plan and kept until close.
            if (loadout.textures == null) {
                loadout.textures =
                        new NativeCosmeticTextureRegistry(minecraft);
            }
            return loadout.textures.prepareWearables(
                    cosmetics,
                    geometries,
                    dev.sybevex.core.Transform.identity(),
                    variants,
                    cosmeticTypes
            );
        } catch (RuntimeException failure) {
            // Any runtime failure disables this loadout for good. It stays hidden until replace,
            // applyPreview or replaceReplay stores a new Loadout.
            loadout.suppressed = true;
            return null;
        }
    }

    /**
     * Walks every preview and keeps the last one listing the player. A replay loadout hides any
     * preview. If the player has no active presence tag, there is no preview; if the live loadout
     * is also missing or core-only, its effects and recording mark are cleared too.
     */
    private static PreviewLoadout previewFor(UUID playerId) {
        PreviewLoadout selected = null;
        for (var preview : PREVIEWS.values()) {
            if (preview.subjects.contains(playerId)) {
                selected = preview;
            }
        }
        if (
                selected == null
                        || REPLAY_LOADOUTS.containsKey(playerId)
        ) {
            return null;
        }
        if (!PlayerTagRuntime.isActive(playerId)) {
            var live = LOADOUTS.get(playerId);
            if (live == null || live.requiresActivePresence) {
                rejectLiveVisibility(playerId);
            }
            return null;
        }
        return selected;
    }

    /**
     * Wardrobe preview identities never get a loadout. Otherwise the replay loadout comes first,
     * and a core live loadout only counts while the player is active; when it does not, its
     * effects and recording mark are cleared.
     */
    private static Loadout loadoutFor(UUID playerId) {
        if (NativeWardrobeActors.isPreviewIdentity(playerId)) {
            return null;
        }
        var replay = REPLAY_LOADOUTS.get(playerId);
        if (replay != null) {
            return replay;
        }
        var live = LOADOUTS.get(playerId);
        if (
                live != null
                        && live.requiresActivePresence
                        && !PlayerTagRuntime.isActive(playerId)
        ) {
            rejectLiveVisibility(playerId);
            return null;
        }
        return live;
    }

    /**
     * The identity of the loadout picks the path. Live and preview loadouts go through the
     * viewer's per-type filter and effectiveSelections, while a replay loadout uses the replay
     * filters below.
     */
    private static List<Selection> visibleSelections(
            UUID playerId,
            Loadout loadout,
            PlayerRenderState state
    ) {
        if (REPLAY_LOADOUTS.get(playerId) != loadout) {
            var effective = effectiveSelections(
                    loadout.selections.stream()
                            .filter(selection ->
                                    LocalClientSettingsRuntime
                                            .showsCosmetic(
                                                    playerId,
                                                    selection
                                                            .cosmeticType()
                                            ))
                            .toList(),
                    state
            );
            // Only the stored live loadout updates its recording snapshot, so preview loadouts
            // never feed recording.
            if (LOADOUTS.get(playerId) == loadout) {
                // A change is reported only after a first sample, when the list differs and the
                // player is in the recording set.
                var recordingChanged =
                        loadout.recordingSelectionsSampled
                                && !loadout.recordingSelections
                                .equals(effective)
                                && RECORDING_VISIBLE_PLAYERS
                                .contains(playerId);
                loadout.recordingSelections = effective;
                loadout.recordingSelectionsSampled = true;
                if (recordingChanged) {
                    CosmeticRecordingBridge.changed();
                }
            }
            return effective;
        }
        // Replay selections skip back hiding and layering. They only drop the types the viewer
        // hides and the ids hidden in the replay controls.
        var hidden = REPLAY_HIDDEN_COSMETICS.getOrDefault(
                playerId,
                Set.of()
        );
        return loadout.selections.stream()
                .filter(selection ->
                        LocalClientSettingsRuntime.showsCosmetic(
                                playerId,
                                selection.cosmeticType()
                        )
                )
                .filter(selection ->
                        !hidden.contains(
                                selection.cosmetic()
                                        .metadata()
                                        .projectId()
                        )
                )
                .toList();
    }

    /**
     * Back selections are dropped when the sampled wearer state hides their hideWith value; other
     * types always pass this filter before the layering policy decides what stays visible. Whether
     * any cape is selected is passed to the sampler.
     */
    private static List<Selection> effectiveSelections(
            List<Selection> selections,
            PlayerRenderState state
    ) {
        var hasSybevexCape = selections.stream()
                .anyMatch(selection ->
                        "cape".equals(selection.cosmeticType())
                );
        var wearer = PlayerWearState.sample(state, hasSybevexCape);
        return CosmeticLayeringPolicy.visibleWearables(
                selections.stream()
                        .filter(selection ->
                                !"back".equals(
                                        selection.cosmeticType()
                                )
                                        || !wearer.hides(
                                        selection.hideWith()
                                )
                        )
                        .toList(),
                Selection::cosmeticType
        );
    }

    public static boolean hasReplayLoadout(UUID playerId) {
        return REPLAY_LOADOUTS.containsKey(
                Objects.requireNonNull(playerId, "playerId")
        );
    }

    /**
     * The player id is not consulted; the answer is the global features setting.
     */
    private static boolean allowsAccessories(UUID playerId) {
        return LocalClientSettingsRuntime.featuresEnabled();
    }

    /**
     * Picks the replay or the live permission according to the replay flag, so (true, false, true)
     * gives false.
     */
    public static boolean selectAccessoryVisibility(
            boolean replay,
            boolean replayAllowed,
            boolean liveAllowed
    ) {
        return replay ? replayAllowed : liveAllowed;
    }

    /**
     * Clears what rendering and effects leave behind for a player, without touching its loadout or
     * its recording membership.
     */
    private static void clearViewerEffects(UUID playerId) {
        CosmeticEffectRuntime.clearPlayer(playerId);
        PlayerAppearanceRuntime.clearPlayer(playerId);
        SUBMITTED_PLAYERS.remove(playerId);
        SELECTED_ANIMATIONS.remove(playerId);
    }

    /**
     * Recording is notified only when the player was actually in the recording set.
     */
    private static void rejectLiveVisibility(UUID playerId) {
        var recordingChanged = RECORDING_VISIBLE_PLAYERS.remove(playerId);
        clearViewerEffects(playerId);
        if (recordingChanged) {
            CosmeticRecordingBridge.changed();
        }
    }

    /**
     * The submitted mark is always recorded. A player only joins the recording set when it has a
     * live loadout and neither a replay loadout nor an active preview. Calling previewFor here can
     * also clear the player's effects when it is inactive.
     */
    public static void recordSubmitted(UUID playerId) {
        RenderSystem.assertOnRenderThread();
        var checkedPlayerId = Objects.requireNonNull(playerId, "playerId");
        SUBMITTED_PLAYERS.add(checkedPlayerId);
        if (
                REPLAY_LOADOUTS.containsKey(checkedPlayerId)
                        || previewFor(checkedPlayerId) != null
                        || !LOADOUTS.containsKey(checkedPlayerId)
        ) {
            return;
        }
        var loadout = LOADOUTS.get(checkedPlayerId);
        // A player submitted before its first render gets a snapshot without back selections. The
        // next visibleSelections call replaces it with the fully filtered list.
        if (!loadout.recordingSelectionsSampled) {
            loadout.recordingSelections = loadout.selections.stream()
                    .filter(selection ->
                            !"back".equals(selection.cosmeticType())
                    )
                    .toList();
            loadout.recordingSelectionsSampled = true;
        }
        // Recording is notified only the first time the player joins the set.
        if (RECORDING_VISIBLE_PLAYERS.add(checkedPlayerId)) {
            CosmeticRecordingBridge.changed();
        }
    }

    public static java.util.Set<UUID> submittedPlayerIds() {
        RenderSystem.assertOnRenderThread();
        return java.util.Set.copyOf(SUBMITTED_PLAYERS);
    }

    /**
     * Returns the keys from the player's last successful render, or an empty set.
     */
    public static Set<String> selectedAnimations(UUID playerId) {
        RenderSystem.assertOnRenderThread();
        return SELECTED_ANIMATIONS.getOrDefault(
                Objects.requireNonNull(playerId, "playerId"),
                Set.of()
        );
    }

    public static Set<String> triggeredParticleCues(UUID playerId) {
        RenderSystem.assertOnRenderThread();
        return CosmeticEffectRuntime.triggeredParticleCues(playerId);
    }

    public static Set<String> triggeredSoundCues(UUID playerId) {
        RenderSystem.assertOnRenderThread();
        return CosmeticEffectRuntime.triggeredSoundCues(playerId);
    }

    public static Set<String> appliedAppearanceOcclusions(UUID playerId) {
        RenderSystem.assertOnRenderThread();
        return PlayerAppearanceRuntime.appliedOcclusions(playerId);
    }

    /**
     * A core loadout counts only while the player is active; a relay loadout always counts.
     */
    public static boolean hasLoadout(UUID playerId) {
        RenderSystem.assertOnRenderThread();
        var checkedPlayerId = Objects.requireNonNull(playerId, "playerId");
        var live = LOADOUTS.get(checkedPlayerId);
        return live != null
                && (
                        !live.requiresActivePresence
                                || PlayerTagRuntime.isActive(checkedPlayerId)
                );
    }

    /**
     * Goes through previewFor, so it has the same presence checks and the same side effects on
     * inactive players.
     */
    public static boolean hasPreview(UUID playerId) {
        RenderSystem.assertOnRenderThread();
        return previewFor(
                Objects.requireNonNull(playerId, "playerId")
        ) != null;
    }

    /**
     * One chosen cosmetic with its texture variant, side, hide rule, placement, normalized type
     * and optional morph slot. The shorter constructors fill defaults and all of them end in the
     * compact constructor's checks.
     */
    public record Selection(
            ImportedCosmetic cosmetic,
            String textureVariantId,
            CosmeticSettings.Side side,
            CosmeticSettings.HideWith hideWith,
            CosmeticSettings.Placement placement,
            String cosmeticType,
            String morphSlot
    ) {
        public Selection(
                ImportedCosmetic cosmetic,
                String textureVariantId,
                CosmeticSettings.Side side,
                CosmeticSettings.HideWith hideWith,
                CosmeticSettings.Placement placement,
                String cosmeticType
        ) {
            this(
                    cosmetic,
                    textureVariantId,
                    side,
                    hideWith,
                    placement,
                    cosmeticType,
                    null
            );
        }

        /**
         * Defaults are no side, which the settings then resolve, the cosmetic's own hideWith,
         * identity placement and an inferred type.
         */
        public Selection(
                ImportedCosmetic cosmetic,
                String textureVariantId
        ) {
            this(
                    cosmetic,
                    textureVariantId,
                    null,
                    cosmetic.settings().hideWith(),
                    dev.sybevex.editor.core.CosmeticSettings.Placement.IDENTITY,
                    inferredCosmeticType(cosmetic)
            );
        }

        public Selection(
                ImportedCosmetic cosmetic,
                String textureVariantId,
                CosmeticSettings.Side side
        ) {
            this(
                    cosmetic,
                    textureVariantId,
                    side,
                    cosmetic.settings().hideWith(),
                    dev.sybevex.editor.core.CosmeticSettings.Placement.IDENTITY,
                    inferredCosmeticType(cosmetic)
            );
        }

        public Selection(
                ImportedCosmetic cosmetic,
                String textureVariantId,
                CosmeticSettings.Side side,
                String cosmeticType
        ) {
            this(
                    cosmetic,
                    textureVariantId,
                    side,
                    cosmetic.settings().hideWith(),
                    dev.sybevex.editor.core.CosmeticSettings.Placement.IDENTITY,
                    cosmeticType
            );
        }

        public Selection {
            Objects.requireNonNull(cosmetic, "cosmetic");
            Objects.requireNonNull(
                    textureVariantId,
                    "textureVariantId"
            );
            // The returned variant is discarded; the lookup runs once here, before any render uses
            // the id.
            cosmetic.textureVariant(textureVariantId);
            // A null side is allowed here; settings.resolve chooses the stored value.
            side = cosmetic.settings().resolve(side);
            Objects.requireNonNull(hideWith, "hideWith");
            Objects.requireNonNull(placement, "placement");
            // The type is trimmed and lowercased, then must start with a letter and be at most 32
            // characters. " Back_Item " becomes back_item and passes; "9x" throws.
            cosmeticType = Objects.requireNonNull(
                    cosmeticType,
                    "cosmeticType"
            ).strip().toLowerCase(java.util.Locale.ROOT);
            if (!cosmeticType.matches("[a-z][a-z0-9_-]{0,31}")) {
                throw new IllegalArgumentException(
                        "Cosmetic type is invalid"
                );
            }
            // Morph selections always use identity placement, whatever placement was passed.
            if ("morph".equals(cosmeticType)) {
                placement =
                        dev.sybevex.editor.core.CosmeticSettings.Placement.IDENTITY;
            }
            if ("morph".equals(cosmeticType)) {
                var bodyGroup =
                        dev.sybevex.editor.core.MorphAppearanceContract
                                .inferBodyGroup(cosmetic);
                // Without a slot a morph must satisfy the complete contract for its inferred body
                // group; with a slot it must only satisfy that slot.
                if (morphSlot == null) {
                    dev.sybevex.editor.core.MorphAppearanceContract
                            .requireComplete(
                                    cosmetic,
                                    bodyGroup
                            );
                } else {
                    dev.sybevex.editor.core.MorphAppearanceContract
                            .requireSlot(
                                    cosmetic,
                                    morphSlot
                            );
                }
            } else if (morphSlot != null) {
                throw new IllegalArgumentException(
                        "Only Morphs may claim a Morph slot"
                );
            }
        }

        /**
         * A cape asset becomes cape, a cosmetic with the back body slot becomes back, and
         * everything else becomes accessory.
         */
        private static String inferredCosmeticType(
                ImportedCosmetic cosmetic
        ) {
            return "cape".equals(cosmetic.assetKind())
                    ? "cape"
                    : cosmetic.metadata()
                    .bodySlots()
                    .contains("sybevex:slot/back")
                    ? "back"
                    : "accessory";
        }
    }

    /**
     * Per-player render state: fixed selections plus mutable clock, trackers, lazily created
     * texture registries and failure flags. It is only reached on the render thread.
     */
    private static final class Loadout {
        private final long revision;
        private final List<Selection> selections;
        private final boolean requiresActivePresence;
        private final boolean replay;
        /**
         * Recording copy of the visible selections. Until recordingSelectionsSampled is set,
         * recordingLoadouts ignores it.
         */
        private List<Selection> recordingSelections = List.of();
        private boolean recordingSelectionsSampled;
        private final LocalCosmeticAnimationClock animationClock =
                new LocalCosmeticAnimationClock();
        private final LocalPlayerFallTracker fallTracker =
                new LocalPlayerFallTracker();
        private final LocalPlayerAnimationStateTracker stateTracker =
                new LocalPlayerAnimationStateTracker();
        private NativeCosmeticTextureRegistry textures;
        private NativeCosmeticTextureRegistry capeTextures;
        /**
         * Set after a render or cape failure and never cleared; only a new Loadout restores
         * rendering.
         */
        private boolean suppressed;
        private boolean capeSuppressed;

        private Loadout(long revision, List<Selection> selections) {
            this(revision, selections, false, false);
        }

        private Loadout(
                long revision,
                List<Selection> selections,
                boolean requiresActivePresence
        ) {
            this(
                    revision,
                    selections,
                    requiresActivePresence,
                    false
            );
        }

        private Loadout(
                long revision,
                List<Selection> selections,
                boolean requiresActivePresence,
                boolean replay
        ) {
            this.revision = revision;
            this.requiresActivePresence =
                    requiresActivePresence;
            this.replay = replay;
            // Selections are reduced by project id and occupied slots through the layering policy,
            // and the result replaces the caller's list as the stored selections.
            var distinct =
                    CosmeticLayeringPolicy
                            .newestDistinctWearables(
                                    selections,
                                    selection -> selection.cosmetic()
                                            .metadata()
                                            .projectId(),
                                    selection ->
                                            CosmeticLayeringPolicy
                                                    .occupiedSlots(
                                                            selection
                                                                    .cosmeticType(),
                                                            selection
                                                                    .cosmetic()
                                                    )
                            );
            this.selections = distinct;
        }

        /**
         * Safe to call twice: each registry is closed once and then set to null, and a later
         * render creates a new one.
         */
        private void close() {
            if (textures != null) {
                textures.close();
                textures = null;
            }
            if (capeTextures != null) {
                capeTextures.close();
                capeTextures = null;
            }
        }
    }

    /**
     * The subjects of one preview and one loadout for each of them, built together in
     * applyPreview.
     */
    private record PreviewLoadout(
            java.util.Set<UUID> subjects,
            Map<UUID, Loadout> loadouts
    ) {
    }
    /**
     * Accepts only lowercase hyphenated 8-4-4-4-12 hex ids, the form UUID.toString produces.
     * Uppercase hex or missing hyphens throw.
     */
    private static void requirePreviewId(String previewId) {
        if (
                previewId == null
                        || !previewId.matches(
                                "[0-9a-f]{8}-"
                                        + "[0-9a-f]{4}-"
                                        + "[0-9a-f]{4}-"
                                        + "[0-9a-f]{4}-"
                                        + "[0-9a-f]{12}"
                        )
        ) {
            throw new IllegalArgumentException(
                    "Admin Preview ID is invalid"
            );
        }
    }
    /**
     * One row for replay cosmetic controls: project id, display name, type and whether the viewer
     * currently shows it.
     */
    public record ReplayCosmeticControl(
            String cosmeticId,
            String displayName,
            String cosmeticType,
            boolean visible
    ) {
        public ReplayCosmeticControl {
            Objects.requireNonNull(
                    cosmeticId,
                    "cosmeticId"
            );
            Objects.requireNonNull(
                    displayName,
                    "displayName"
            );
            Objects.requireNonNull(
                    cosmeticType,
                    "cosmeticType"
            );
        }
    }

    /**
     * A validated animation state for one player, ordered by version. Render-built fallbacks use
     * version 0.
     */
    private record AnimationSignal(
            long version,
            String stateId,
            String eventId
    ) {
        private static final java.util.Set<String> STATES =
                java.util.Set.of(
                        "idle", "walking", "sprinting", "crouching",
                        "crouch_walking", "jumping", "falling", "dead",
                        "sleeping", "spin_attack", "fall_flying", "swimming",
                        "crawling", "rowing", "blocking", "using_item",
                        "fishing", "creative_flying", "climbing",
                        "in_water", "riding"
                );
        private static final java.util.Set<String> EVENTS =
                java.util.Set.of("none", "attack", "hurt");

        /**
         * Rejects negative versions and any state or event not listed above. A null state or event
         * throws NullPointerException from the immutable sets' contains.
         */
        private AnimationSignal {
            if (
                    version < 0
                            || !STATES.contains(stateId)
                            || !EVENTS.contains(eventId)
            ) {
                throw new IllegalArgumentException(
                        "Invalid remote cosmetic animation state"
                );
            }
        }
    }
}
