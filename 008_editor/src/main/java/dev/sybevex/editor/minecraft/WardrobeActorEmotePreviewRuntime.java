/*
 * Plays emotes on wardrobe actors from two sources: a single previewed emote shown on actor 1, and
 * scripted scenes for actors 1 to 16 built from the dev state. applyDevState loads weighted start,
 * idle and purchase pools for each actor. enterWardrobe or purchase then picks a one-shot clip per
 * actor, and idle clips follow it. sampleForRender is called for each rendered actor and returns
 * the preview pose on actor 1 while a preview exists, and otherwise the scripted pose. Scene state
 * lives in static volatile fields, and the methods that change or read the scene lists are
 * synchronized. Scenes exist only after applyDevState has run, so enterWardrobe before it
 * activates no actors.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.BbModelEmoteImporter;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.EmoteMirror;
import dev.sybevex.editor.core.ImportedEmote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_742;

/**
 * Emote preview and scripted scene animation for wardrobe actors.
 */
final class WardrobeActorEmotePreviewRuntime {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeActorScenes");
    /**
     * The one current preview. preview() and clear() swap the reference first and only then clear
     * the old preview's effects, so a render never samples a preview whose effects were already
     * cleared.
     */
    private static volatile Preview preview;
    private static volatile List<ActorScenes> actorScenes = List.of();
    /**
     * One playback per configured actor in actor order, so actor N reads index N - 1.
     */
    private static volatile List<ActorPlayback> activeScenes = List.of();
    private static volatile WardrobeDevState configuredState;
    private static volatile SceneEvent sceneEvent = SceneEvent.NONE;
    /**
     * One start time shared by every actor's scene, so all actors advance on the same clock.
     */
    private static volatile long sceneStartedNanos;

    private WardrobeActorEmotePreviewRuntime() {
    }

    static boolean preview(ImportedEmote emote) {
        return preview(emote, System.nanoTime());
    }

    /**
     * Returns false only when the same key is still inside its run. Example: a 2000 ms emote
     * started at t is ignored if requested again at t + 1 s. The mirror flag is part of the key,
     * so the same emote with a different mirror setting restarts at once.
     */
    static boolean preview(ImportedEmote emote, long startedNanos) {
        ImportedEmote checked = Objects.requireNonNull(emote, "emote");
        boolean mirrored = effectiveMirror(checked);
        EmoteKey key = EmoteKey.from(checked, mirrored);
        Preview previous = preview;
        // The same emote is not restarted while it is still playing.
        if (previous != null
            && previous.key.equals(key)
            && startedNanos < previous.finishedNanos) {
            return false;
        }
        preview = new Preview(checked, key, startedNanos, UUID.randomUUID(), mirrored);
        if (previous != null) {
            previous.clearEffects();
        }
        return true;
    }

    static void clear() {
        Preview previous = preview;
        preview = null;
        if (previous != null) {
            previous.clearEffects();
        }
    }

    /**
     * Skips reloading when the state equals the one last applied. configuredState starts as null,
     * so the first call always loads. state must not be null, because equals is called on it.
     */
    static synchronized void applyDevState(WardrobeDevState state) {
        if (state.equals(configuredState)) {
            return;
        }
        // The loop always yields 16 entries, whatever the dev state holds.
        List<ActorScenes> loaded = new ArrayList<>(16);
        for (int actorIndex = 1; actorIndex <= 16; actorIndex++) {
            WardrobeDevState.Actor actor = state.actor(actorIndex);
            loaded.add(new ActorScenes(
                loadPool(
                    actor.sceneStart(),
                    animationName("start", actorIndex),
                    actor.variantWeights()
                ),
                loadPool(
                    actor.sceneIdle(),
                    animationName("idle", actorIndex),
                    actor.variantWeights()
                ),
                loadPool(
                    actor.scenePurchase(),
                    animationName("purchase", actorIndex),
                    actor.variantWeights()
                )
            ));
        }
        actorScenes = List.copyOf(loaded);
        configuredState = state;
        // Reloading during an active event rolls new variants and restarts the scene clock from
        // zero.
        if (sceneEvent != SceneEvent.NONE) {
            beginSceneEvent(sceneEvent);
        }
    }

    static void enterWardrobe() {
        beginSceneEvent(SceneEvent.START);
    }

    static void purchase() {
        // Drops the preview so that actor 1 shows the purchase scene instead of the previewed
        // emote.
        clear();
        beginSceneEvent(SceneEvent.PURCHASE);
    }

    static void leaveWardrobe() {
        sceneEvent = SceneEvent.NONE;
        activeScenes = List.of();
        clear();
    }

    /**
     * Leaves the preview untouched. Only the scripted scene state is reset, and the next
     * applyDevState reloads because configuredState is null.
     */
    static synchronized void clearDevAssets() {
        actorScenes = List.of();
        activeScenes = List.of();
        configuredState = null;
        sceneEvent = SceneEvent.NONE;
    }

    /**
     * Any event other than START uses the purchase pool. An empty pool yields a null one-shot, and
     * that actor begins idling at once.
     */
    private static synchronized void beginSceneEvent(SceneEvent nextEvent) {
        sceneEvent = nextEvent;
        sceneStartedNanos = System.nanoTime();
        List<ActorPlayback> activated = new ArrayList<>(actorScenes.size());
        for (ActorScenes scenes : actorScenes) {
            ScenePool oneShot = nextEvent == SceneEvent.START
                ? scenes.start()
                : scenes.purchase();
            activated.add(new ActorPlayback(oneShot.choose(), scenes.idle()));
        }
        activeScenes = List.copyOf(activated);
    }

    /**
     * Actor index 0 means the entity is not a wardrobe actor, so it gets no override. Only actor 1
     * shows the preview, and only this path emits its cosmetic effects.
     */
    static EmoteActorPose sampleForRender(class_742 actor) {
        Objects.requireNonNull(actor, "actor");
        int actorIndex = WardrobeTemporaryWorld.actorIndex(actor.method_5628());
        if (actorIndex == 0) {
            return null;
        }
        Preview current = preview;
        if (actorIndex == 1
            && current != null) {
            long nowNanos = System.nanoTime();
            long timelineMillis = current.timelineMillis(nowNanos);
            current.emitEffects(actor, timelineMillis);
            EmoteActorPose pose = current.emote.sampleActor(1, timelineMillis);
            return current.mirrored ? EmoteMirror.actor(pose) : pose;
        }
        return scriptedPose(actorIndex, System.nanoTime());
    }

    static EmoteActorPose sample(boolean wardrobeActor, long nowNanos) {
        RenderFrame frame = sampleFrame(wardrobeActor, nowNanos);
        return frame == null ? null : frame.pose;
    }

    /**
     * Gives the same actor-1 preview pose as sampleForRender, but emits no effects and ignores
     * scripted scenes. It returns null when the caller says the entity is not a wardrobe actor or
     * when no preview exists.
     */
    static RenderFrame sampleFrame(boolean wardrobeActor, long nowNanos) {
        Preview current = preview;
        if (!wardrobeActor || current == null) {
            return null;
        }
        long timelineMillis = current.timelineMillis(nowNanos);
        return new RenderFrame(
            current.emote,
            current.mirrored
                ? EmoteMirror.actor(current.emote.sampleActor(1, timelineMillis))
                : current.emote.sampleActor(1, timelineMillis),
            timelineMillis,
            current.mirrored
        );
    }

    /**
     * Looks up the wardrobe emote whose package source, compared as normalized absolute paths, and
     * animation name both match. It then returns that cosmetic's equipped mirror flag, and false
     * when there is no match or no entry.
     */
    private static boolean effectiveMirror(ImportedEmote emote) {
        return SybevexWardrobeRuntime.snapshot().emotes().stream()
            .filter(item -> item.packageData().emote().source()
                .toAbsolutePath()
                .normalize()
                .equals(emote.source().toAbsolutePath().normalize()))
            .filter(item -> item.packageData().emote().animationName()
                .equals(emote.animationName()))
            .findFirst()
            .map(item -> SybevexWardrobeRuntime.snapshot()
                .equippedEmoteMirrors()
                .getOrDefault(item.cosmeticId(), false))
            .orElse(false);
    }

    private static synchronized EmoteActorPose scriptedPose(int actorIndex, long nowNanos) {
        List<ActorPlayback> scenes = activeScenes;
        // Actors beyond the loaded scene list, or any actor while no event is active, get null and
        // keep their normal pose.
        if (actorIndex < 1 || actorIndex > scenes.size() || sceneEvent == SceneEvent.NONE) {
            return null;
        }
        // Clamped at zero so a clock read before sceneStartedNanos cannot give a negative
        // timeline.
        long elapsedMillis = Math.max(0L, nowNanos - sceneStartedNanos) / 1_000_000L;
        return scenes.get(actorIndex - 1).sample(actorIndex, elapsedMillis);
    }

    private static EmoteActorPose sample(ImportedEmote emote,
                                         int wardrobeActorIndex,
                                         long timelineMillis) {
        // Example: wardrobe actor 5 on an emote with 3 actors samples actor 3. The Math.max below
        // turns an emote with no actors into a request for actor 1.
        int sourceActor = Math.min(wardrobeActorIndex, emote.actors().size());
        // Wardrobe actors beyond the emote's actor count reuse its last actor.
        return emote.sampleActor(Math.max(1, sourceActor), timelineMillis);
    }

    /**
     * Reads up to four variants named baseName.1 to baseName.4 from one file. A missing variant is
     * skipped, while any other import failure drops the whole pool. The weight for variant N comes
     * from variantWeights[N - 1], and a weight of 0 or less leaves that variant out. Every failure
     * is logged and yields the empty pool, so a bad asset only silences that actor's scene.
     */
    private static ScenePool loadPool(String relative,
                                      String baseName,
                                      List<Integer> variantWeights) {
        if (relative.isEmpty()) {
            return ScenePool.EMPTY;
        }
        try {
            Path source = WardrobeDevStateRuntime.resolveAsset(relative);
            if (!Files.isRegularFile(source)) {
                return ScenePool.EMPTY;
            }
            BbModelEmoteImporter importer = new BbModelEmoteImporter();
            List<SceneVariant> variants = new ArrayList<>(4);
            for (int variant = 1; variant <= 4; variant++) {
                String variantName = baseName + "." + variant;
                try {
                    ImportedEmote imported = importer.importAnimation(source, variantName);
                    int weight = variantWeights.get(variant - 1);
                    if (weight > 0) {
                        variants.add(new SceneVariant(imported, weight));
                    }
                } catch (EditorImportException failure) {
                    if (!isMissingAnimation(failure, variantName)) {
                        throw failure;
                    }
                }
            }
            if (variants.isEmpty()) {
                throw new EditorImportException(
                    baseName + " needs at least one present variant with rarity above 0%"
                );
            }
            return new ScenePool(List.copyOf(variants));
        } catch (IOException | EditorImportException | RuntimeException failure) {
            LOGGER.log(System.Logger.Level.WARNING,
                "Could not load wardrobe actor scene " + relative,
                failure);
            return ScenePool.EMPTY;
        }
    }

    private static boolean isMissingAnimation(EditorImportException failure,
                                              String animationName) {
        // Tells a missing variant apart from other import errors only by this exact message text.
        return ("Animation " + animationName + " was not found").equals(failure.getMessage());
    }

    private static String animationName(String state, int actorIndex) {
        // Example: ("idle", 3) gives "shop.default.idle.3", so its second variant is
        // "shop.default.idle.3.2".
        return "shop.default." + state + "." + actorIndex;
    }

    /**
     * Walks running totals of the weights. Example: weights [3, 0, 5] add up to 8, rolls 0 to 2
     * give index 0, and rolls 3 to 7 give index 2. Index 1 covers no rolls, so it is never chosen.
     * An empty list returns -1.
     */
    static int weightedIndex(List<Integer> weights, int roll) {
        if (weights.isEmpty()) {
            return -1;
        }
        int total = weights.stream().mapToInt(Integer::intValue).sum();
        if (roll < 0 || roll >= total) {
            throw new IllegalArgumentException("Weighted animation roll is out of range");
        }
        int boundary = 0;
        for (int index = 0; index < weights.size(); index++) {
            boundary += weights.get(index);
            if (roll < boundary) {
                return index;
            }
        }
        throw new IllegalStateException("Weighted animation pool is empty");
    }

    /**
     * Holds one preview playback. wearerId records which entity currently carries its effects, so
     * they can be removed from that entity later.
     */
    private static final class Preview {
        private final ImportedEmote emote;
        private final EmoteKey key;
        private final long startedNanos;
        private final long finishedNanos;
        private final UUID playbackId;
        private final boolean mirrored;
        private UUID wearerId;

        private Preview(ImportedEmote emote,
                        EmoteKey key,
                        long startedNanos,
                        UUID playbackId,
                        boolean mirrored) {
            this.emote = emote;
            this.key = key;
            this.startedNanos = startedNanos;
            long durationNanos = emote.durationMillis() * 1_000_000L;
            // Saturates at Long.MAX_VALUE instead of overflowing, so a very long emote cannot end
            // before it starts.
            this.finishedNanos = startedNanos > Long.MAX_VALUE - durationNanos
                ? Long.MAX_VALUE
                : startedNanos + durationNanos;
            this.playbackId = playbackId;
            this.mirrored = EmoteMirror.requireAllowed(emote, mirrored);
        }

        /**
         * Clamped to between 0 and the emote's duration, so a finished preview holds its last
         * frame until it is replaced or cleared.
         */
        private long timelineMillis(long nowNanos) {
            return Math.min(Math.max(0L, nowNanos - startedNanos) / 1_000_000L,
                emote.durationMillis());
        }

        private void emitEffects(class_742 actor, long timelineMillis) {
            UUID nextWearerId = actor.method_5667();
            // If the preview is now rendered on a different entity, the effects are removed from
            // the old wearer before being observed on the new one.
            if (wearerId != null && !wearerId.equals(nextWearerId)) {
                CosmeticEffectRuntime.clearEmote(wearerId, playbackId);
            }
            wearerId = nextWearerId;
            CosmeticEffectRuntime.observeEmote(
                actor,
                emote,
                playbackId,
                timelineMillis,
                timelineMillis,
                Math.max(0L, actor.method_37908().method_8510()),
                mirrored
            );
        }

        private void clearEffects() {
            if (wearerId != null) {
                CosmeticEffectRuntime.clearEmote(wearerId, playbackId);
                wearerId = null;
            }
        }
    }

    /**
     * Decides whether two preview requests count as the same emote in preview().
     */
    private record EmoteKey(Path source, String projectId, String animationName, boolean mirrored) {
        private static EmoteKey from(ImportedEmote emote, boolean mirrored) {
            return new EmoteKey(
                emote.source(),
                emote.projectId(),
                emote.animationName(),
                mirrored
            );
        }
    }

    record RenderFrame(ImportedEmote emote,
                       EmoteActorPose pose,
                       long timelineMillis,
                       boolean mirrored) {
    }

    private record ActorScenes(ScenePool start, ScenePool idle, ScenePool purchase) {
    }

    /**
     * Plays the one-shot clip first, then loops randomly chosen idle clips. Its mutable idle
     * fields are only touched through scriptedPose, which is synchronized.
     */
    private static final class ActorPlayback {
        private final ImportedEmote oneShot;
        private final ScenePool idlePool;
        private ImportedEmote idle;
        private long idleStartedMillis;

        private ActorPlayback(ImportedEmote oneShot, ScenePool idlePool) {
            this.oneShot = oneShot;
            this.idlePool = idlePool;
            // Idle time starts where the one-shot ends, or at 0 when there is no one-shot.
            this.idleStartedMillis = oneShot == null ? 0L : oneShot.durationMillis();
            chooseNextIdle();
        }

        private EmoteActorPose sample(int actorIndex, long elapsedMillis) {
            // The bound is inclusive, so at exactly the one-shot's duration its final frame is
            // still shown.
            if (oneShot != null && elapsedMillis <= oneShot.durationMillis()) {
                return WardrobeActorEmotePreviewRuntime.sample(oneShot, actorIndex, elapsedMillis);
            }
            // After the one-shot, an empty idle pool returns null and the actor falls back to its
            // normal pose.
            if (idle == null) {
                return null;
            }
            // Idle clips are picked at random and may differ in length, so
            // advance clip by clip.
            while (elapsedMillis > idleStartedMillis + idle.durationMillis()) {
                // Example: an idle clip starts at 1000 ms, lasts 500 ms, and elapsed time is 1700
                // ms. The start moves to 1500 ms and a new clip is drawn; if that clip lasts 400
                // ms, it is sampled at 200 ms.
                idleStartedMillis += idle.durationMillis();
                chooseNextIdle();
                if (idle == null) {
                    return null;
                }
            }
            return WardrobeActorEmotePreviewRuntime.sample(
                idle,
                actorIndex,
                Math.max(0L, elapsedMillis - idleStartedMillis)
            );
        }

        private void chooseNextIdle() {
            idle = idlePool.choose();
        }
    }

    private record SceneVariant(ImportedEmote emote, int weight) {
    }

    /**
     * The compact constructor stores an unmodifiable copy of the variant list.
     */
    private record ScenePool(List<SceneVariant> variants) {
        private static final ScenePool EMPTY = new ScenePool(List.of());

        private ScenePool {
            variants = List.copyOf(variants);
        }

        /**
         * Draws a roll in [0, total). total is positive for pools from loadPool, because only
         * variants with a weight above 0 are kept.
         */
        private ImportedEmote choose() {
            if (variants.isEmpty()) {
                return null;
            }
            List<Integer> weights = variants.stream()
                .map(SceneVariant::weight)
                .toList();
            int total = weights.stream().mapToInt(Integer::intValue).sum();
            int selected = weightedIndex(
                weights,
                ThreadLocalRandom.current().nextInt(total)
            );
            return variants.get(selected).emote();
        }
    }

    /**
     * NONE means no scene is active. START and PURCHASE choose which one-shot pool each actor
     * plays first.
     */
    private enum SceneEvent {
        NONE,
        START,
        PURCHASE
    }
}
