/*
 * Keeps the local player's cosmetic loadout as two lists, one verified by the server and one from
 * the developer-mode disk store, and merges them into the `equipped` list. It turns that merged
 * list into render data, appearance, cape textures and recording snapshots for the avatar render
 * path. Public static entry points either queue work onto the client through `dispatch`, which
 * reaches the single instance made by `get`, or read that instance directly under a render-thread
 * assertion. Store work runs one operation at a time on a background executor through
 * `submitStoreOperation`, and the results come back through `minecraft.execute`; generation
 * counters drop stale results or cancel them. Every loadout change goes through `replaceEquipped`.
 * A development preview, polled from disk every few ticks, can overlay one accessory for the exact
 * local player or hand an emote to `DevelopmentEmotePreviewRuntime`.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.core.Transform;
import dev.sybevex.editor.core.BbModelEmoteImporter;
import dev.sybevex.editor.core.BbModelImporter;
import dev.sybevex.editor.core.CosmeticAnimationOption;
import dev.sybevex.editor.core.CosmeticAppearance;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.CosmeticSourceFormat;
import dev.sybevex.editor.core.DevelopmentPreviewRequest;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.ImportedTextureVariant;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEquippedCosmeticStore;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.class_1306;
import net.minecraft.class_156;
import net.minecraft.class_1690;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.joml.Matrix4f;

/** Owns local client selection state and exposes it to the vanilla avatar path. */
public final class LocalEquippedCosmeticRuntime {
    /**
     * Profile name that `isReplayViewer` compares with `String.equals`, so case and spacing must
     * match exactly.
     */
    private static final String REPLAY_VIEWER_NAME = "Replay Viewer";
    private static final System.Logger LOGGER = System.getLogger("Sybevex/DevelopmentPreview");
    private static final System.Logger RENDER_LOGGER = System.getLogger("Sybevex/CosmeticRendering");
    /**
     * Read once when the class loads: true when the variable is "1" or any casing of "true", so
     * changing it needs a restart. When true, each `replaceEquipped` arms one INFO probe that the
     * next `renderData` call logs.
     */
    private static final boolean AUTOMATION_DIAGNOSTICS = "1".equals(System.getenv("SYBEVEX_ENABLE_TEST_FUNCTIONS"))
            || "true".equalsIgnoreCase(System.getenv("SYBEVEX_ENABLE_TEST_FUNCTIONS"));
    /**
     * `onEndClientTick` counts calls from 1 to this value, polls on reaching it and resets to 0,
     * so a poll runs on every fifth end-of-tick call while Dev Mode stays on.
     */
    private static final int DEVELOPMENT_PREVIEW_POLL_TICKS = 5;
    /**
     * Replaced by `get` whenever a different client object is passed. Only the access inside `get`
     * is synchronized; the instance's own fields are meant to be used on the render thread.
     */
    private static LocalEquippedCosmeticRuntime instance;

    /**
     * Used for thread hops (`execute`), the local player reference `field_1724` and the path from
     * `field_1697` that roots the store and the preview request.
     */
    private final class_310 minecraft;
    private final LocalEquippedCosmeticStore store;
    private final CosmeticPreviewPlanner previewPlanner = new CosmeticPreviewPlanner();
    /**
     * Shared by both entity-aware paths (`normalizedAnimationState` with a player and
     * `captureRealtimeAnimationState`); `replaceEquipped` resets it.
     */
    private final LocalPlayerFallTracker fallTracker = new LocalPlayerFallTracker();
    /**
     * Smooths resolved state ids over time. It is shared by every state-resolving path here and
     * reset on each loadout change.
     */
    private final LocalPlayerAnimationStateTracker stateTracker = new LocalPlayerAnimationStateTracker();
    /**
     * Clock for live avatars, keyed by "state:<id>" or "event:<id>". `replaceEquipped` resets it,
     * so a loadout change restarts animations without a crossfade from the old clock id.
     */
    private final LocalCosmeticAnimationClock animationClock = new LocalCosmeticAnimationClock();
    /**
     * Shared by all idle wardrobe preview actors and never reset here, so those actors stay in
     * phase across loadout changes.
     */
    private final LocalCosmeticAnimationClock wardrobePreviewAnimationClock = new LocalCosmeticAnimationClock();
    /**
     * Tail of the serialized store chain. It always completes normally because failures are mapped
     * to null, so one failing operation never blocks the next.
     */
    private CompletableFuture<Void> storeTail = CompletableFuture.completedFuture(null);
    /**
     * Wearable texture registry, created lazily by `renderData` and closed and nulled by
     * `resetPreparedTextures`.
     */
    private NativeCosmeticTextureRegistry textures;
    /**
     * Cape texture registry, kept apart from `textures`. It is created lazily in `findCape` and
     * reset together with `textures`.
     */
    private NativeCosmeticTextureRegistry capeTextures;
    /**
     * Published merged loadout that rendering reads; always an immutable copy that
     * `replaceEquipped` builds from `combinedEquipment`.
     */
    private List<LocalEquippedCosmeticStore.EquippedCosmetic> equipped = List.of();
    /**
     * Developer-mode selections from `store`, only written on the render thread after a store
     * operation returns.
     */
    private List<LocalEquippedCosmeticStore.EquippedCosmetic> localEquipped = List.of();
    /**
     * Server-verified selections. They come before `localEquipped` in the merged list and win over
     * local items that share a project id.
     */
    private List<LocalEquippedCosmeticStore.EquippedCosmetic> serverEquipped = List.of();
    /**
     * Visible list last computed for the exact local player by `renderSelections`.
     */
    private List<LocalEquippedCosmeticStore.EquippedCosmetic> recordingSelections = List.of();
    /**
     * False from each `replaceEquipped` until the exact local player is rendered again; while
     * false, `recordingSelections()` publishes nothing.
     */
    private boolean recordingSelectionsSampled;
    /**
     * Incremented by every loadout change. Async callbacks compare it with the value they
     * captured, and a mismatch completes their future with `CancellationException`.
     */
    private long generation;
    /**
     * Separate counter that `requestReload` results must still match. Equip, unequip, texture
     * changes and suspension bump it, so an older disk load cannot overwrite their result.
     */
    private long localLoadGeneration;
    /**
     * While false in Dev Mode, `renderData` starts a reload. Suspension sets it to
     * `serverManaged`, so a server loadout keeps counting as started.
     */
    private boolean started;
    /**
     * Lets `ensureLoaded` skip a reload once one has been requested, until suspension or disabled
     * Dev Mode clears it.
     */
    private boolean localLoaded;
    /**
     * Incremented when a store operation is submitted and decremented in its render-thread
     * callback, whether it succeeded or failed; `isBusy` reports any value above zero.
     */
    private int pendingOperations;
    /**
     * Set when `renderData` fails outside the per-cosmetic handling. It blocks all local cosmetic
     * output until `replaceEquipped` or a newly loaded accessory preview clears it.
     */
    private boolean renderSuppressed;
    private boolean renderDiagnosticPending;
    /**
     * Quarantine keyed by `renderSelectionKey`. A keyed cosmetic is filtered out of every render
     * path until the issues are cleared, and insertion order is kept for `renderIssues()`.
     */
    private final Map<String, SybevexWardrobeRuntime.LoadIssue> renderIssues = new LinkedHashMap<>();
    /**
     * Changes whenever an issue is added or a non-empty map is cleared, so a reader can poll it to
     * notice changes without copying the issues.
     */
    private long renderIssueRevision;
    /**
     * Set by any server equipment path and never cleared in this class. Once set, cosmetics render
     * and stay visible even with Dev Mode disabled.
     */
    private boolean serverManaged;
    private int developmentPreviewPollTicks;
    /**
     * Bumped by each poll and each clear, so a clear during an in-flight load makes that load's
     * result be ignored.
     */
    private long developmentPreviewGeneration;
    /**
     * Used only as an in-flight marker: "reading" while a preview load runs, null otherwise. Only
     * whether it is null is ever checked.
     */
    private String pendingDevelopmentPreviewHash;
    /**
     * Accessory overlaid on the exact local player in Dev Mode. It replaces any equipped item with
     * the same project id.
     */
    private LocalEquippedCosmeticStore.EquippedCosmetic developmentPreview;
    private DevelopmentPreviewStatus developmentPreviewStatus = DevelopmentPreviewStatus.inactive();

    private LocalEquippedCosmeticRuntime(class_310 minecraft) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        // The store is rooted at the same path that `loadDevelopmentPreview` reads the preview
        // request from.
        this.store = new LocalEquippedCosmeticStore(minecraft.field_1697.toPath());
    }

    public static void ensureLoaded() {
        // Both follow-ups only make sense in Dev Mode, so nothing is queued otherwise.
        if (!SybevexDevMode.enabled()) return;
        dispatch(runtime -> {
            // Only the first call after start or suspension reloads. The poll is skipped inside
            // `pollDevelopmentPreview` while another load is in flight.
            if (!runtime.localLoaded) runtime.requestReload();
            runtime.pollDevelopmentPreview();
        });
    }

    public static void onEndClientTick(class_310 minecraft) {
        // Runs directly on the calling thread rather than through `dispatch`, so it can create the
        // instance through `get`.
        if (minecraft == null) return;
        var runtime = get(minecraft);
        if (!SybevexDevMode.enabled()) {
            // Runs on every tick while Dev Mode is off, but `clearDevelopmentPreview` returns at
            // once once nothing is active or stale.
            runtime.clearDevelopmentPreview("Dev Mode is disabled");
            return;
        }
        // The emote preview ticks every time, while the cosmetic preview poll below is throttled.
        DevelopmentEmotePreviewRuntime.onEndClientTick(minecraft);
        runtime.developmentPreviewPollTicks++;
        if (runtime.developmentPreviewPollTicks >= DEVELOPMENT_PREVIEW_POLL_TICKS) {
            runtime.developmentPreviewPollTicks = 0;
            runtime.pollDevelopmentPreview();
        }
    }

    /** Immediately stops preview and local developer state; server-authorized Ownership remains intact. */
    public static void suspendDeveloperCosmetics() {
        // Order matters: the preview is cleared first, then the local list is emptied and both
        // counters bumped, so in-flight reloads are ignored and pending local requests fail as
        // cancelled. The merged list is rebuilt from the server part alone.
        dispatch(runtime -> {
            runtime.clearDevelopmentPreview("Dev Mode is disabled");
            runtime.localEquipped = List.of();
            runtime.localLoaded = false;
            runtime.localLoadGeneration++;
            // Keeps a server loadout started, while a purely local state returns to unstarted so
            // re-enabling Dev Mode triggers a fresh load.
            runtime.started = runtime.serverManaged;
            runtime.generation++;
            runtime.replaceEquipped(runtime.combinedEquipment());
        });
    }

    /** Render-thread snapshot of the development preview status. */
    public static DevelopmentPreviewStatus developmentPreviewStatus() {
        RenderSystem.assertOnRenderThread();
        return get(class_310.method_1551()).developmentPreviewStatus;
    }

    /**
     * Re-verifies the current server selections on the render thread after ownership data changes
     * elsewhere.
     */
    static void serverOwnershipChanged() {
        dispatch(LocalEquippedCosmeticRuntime::reconcileServerOwnership);
    }

    public static void replaceServerEquipment(List<ServerEquipmentSelection> selections) {
        // The copy and the size check run on the caller's thread, so null lists, null elements or
        // more than twelve entries throw to the caller before anything is queued.
        var checked = List.copyOf(Objects.requireNonNull(selections, "selections"));
        if (checked.size() > 12) throw new IllegalArgumentException("Server Equipment exceeds twelve slots");
        dispatch(runtime -> runtime.applyServerEquipment(checked));
    }

    public static CompletableFuture<LocalEquippedCosmeticStore.EquippedCosmetic> equip(
            LocalCosmeticCatalogue.Entry entry
    ) {
        // Uses the "default" texture variant.
        return equip(entry, "default");
    }

    public static CompletableFuture<LocalEquippedCosmeticStore.EquippedCosmetic> equip(
            LocalCosmeticCatalogue.Entry entry,
            String textureVariantId
    ) {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(textureVariantId, "textureVariantId");
        // Completed on the render thread, synchronously for server-verified entries and otherwise
        // after the background store call finishes.
        var completion = new CompletableFuture<LocalEquippedCosmeticStore.EquippedCosmetic>();
        // The two-argument `dispatch` fails this future when the client is missing or when
        // `beginEquip` throws.
        dispatch(runtime -> runtime.beginEquip(entry, textureVariantId, completion), completion);
        return completion;
    }

    public static CompletableFuture<LocalEquippedCosmeticStore.EquippedCosmetic> selectTextureVariant(
            Path source,
            String textureVariantId
    ) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(textureVariantId, "textureVariantId");
        var completion = new CompletableFuture<LocalEquippedCosmeticStore.EquippedCosmetic>();
        dispatch(
                runtime -> runtime.beginTextureVariant(source, textureVariantId, completion),
                completion
        );
        return completion;
    }

    /**
     * Clears only the developer list; server selections stay equipped and are republished
     * unchanged.
     */
    public static CompletableFuture<Void> unequip() {
        var completion = new CompletableFuture<Void>();
        dispatch(runtime -> runtime.beginUnequip(completion), completion);
        return completion;
    }

    /**
     * Removes a server selection directly when the source is not in the local list; otherwise it
     * goes through the developer store.
     */
    public static CompletableFuture<Void> unequip(Path source) {
        Objects.requireNonNull(source, "source");
        var completion = new CompletableFuture<Void>();
        dispatch(runtime -> runtime.beginUnequip(source, completion), completion);
        return completion;
    }

    /**
     * Ignored outside Dev Mode.
     */
    public static void reloadFromDisk() {
        if (!SybevexDevMode.enabled()) return;
        dispatch(LocalEquippedCosmeticRuntime::requestReload);
    }

    /**
     * Returns the first visible item, which is the first server selection when any exist because
     * `combineDistinctEquipment` puts server items first.
     */
    public static Optional<Path> equippedSource() {
        RenderSystem.assertOnRenderThread();
        var runtime = get(class_310.method_1551());
        return runtime.visibleEquipped()
                .stream()
                .findFirst()
                .map(LocalEquippedCosmeticStore.EquippedCosmetic::source);
    }

    /**
     * Paths are made absolute and normalized, so spellings of the same file collapse to one entry.
     * `Set.copyOf` does not keep the LinkedHashSet's iteration order.
     */
    public static Set<Path> equippedSources() {
        RenderSystem.assertOnRenderThread();
        var sources = new LinkedHashSet<Path>();
        for (var cosmetic : get(class_310.method_1551()).visibleEquipped()) {
            sources.add(cosmetic.source().toAbsolutePath().normalize());
        }
        return Set.copyOf(sources);
    }

    public static List<LocalCosmeticCatalogue.Entry> equippedEntries() {
        RenderSystem.assertOnRenderThread();
        return get(class_310.method_1551())
                .visibleEquipped()
                .stream()
                .map(LocalEquippedCosmeticStore.EquippedCosmetic::entry)
                .toList();
    }

    /**
     * Counts the merged list, not what the render filters would show.
     */
    public static int equippedCount() {
        RenderSystem.assertOnRenderThread();
        return get(class_310.method_1551()).visibleEquipped().size();
    }

    public static int equippedCapacity() {
        // Reads the wardrobe snapshot's limit; it is not derived from this runtime's lists or from
        // the six-item check used when equipping.
        return SybevexWardrobeRuntime.snapshot().cosmeticLimit();
    }

    public static boolean isEquipped(Path source) {
        Objects.requireNonNull(source, "source");
        // Normalizing first lets relative or unnormalized paths match the normalized set from
        // `equippedSources`.
        var normalized = source.toAbsolutePath().normalize();
        return equippedSources().contains(normalized);
    }

    public static Optional<String> equippedTextureVariant(Path source) {
        Objects.requireNonNull(source, "source");
        var normalized = source.toAbsolutePath().normalize();
        // Unlike the other readers, this one has no render-thread assertion. The first visible
        // item with a matching normalized path supplies the variant id.
        return get(class_310.method_1551())
                .visibleEquipped()
                .stream()
                .filter(selection -> selection.source().toAbsolutePath().normalize().equals(normalized))
                .map(LocalEquippedCosmeticStore.EquippedCosmetic::textureVariantId)
                .findFirst();
    }

    public static boolean isBusy() {
        RenderSystem.assertOnRenderThread();
        return get(class_310.method_1551()).pendingOperations > 0;
    }

    public static List<SybevexWardrobeRuntime.LoadIssue> renderIssues() {
        RenderSystem.assertOnRenderThread();
        // Copies the values in the order in which the issues were first recorded.
        return List.copyOf(get(class_310.method_1551()).renderIssues.values());
    }

    public static long renderIssueRevision() {
        RenderSystem.assertOnRenderThread();
        return get(class_310.method_1551()).renderIssueRevision;
    }

    public static RealtimeAnimationState realtimeAnimationState() {
        RenderSystem.assertOnRenderThread();
        return get(class_310.method_1551()).captureRealtimeAnimationState();
    }

    static NativeCosmeticRenderData find(PlayerRenderState state, class_591<?> posedPlayerModel) {
        var minecraft = class_310.method_1551();
        // Wardrobe preview actors render even when they have no resolved local owner.
        var wardrobePreviewActor = WardrobeTemporaryWorld.isPreviewActor(state.id);
        var owner = resolveVisibleLocalOwner(minecraft, state);
        if (owner == null && !wardrobePreviewActor) return null;
        // Owner identity is passed separately so effects can be observed and entity-only animation
        // signals read.
        return get(minecraft).renderData(
                state,
                posedPlayerModel,
                wardrobePreviewActor,
                Set.of(),
                Set.of(),
                owner,
                owner == minecraft.field_1724
        );
    }

    static boolean hasTorsoLayer(PlayerRenderState state, boolean morph) {
        var minecraft = class_310.method_1551();
        // Only the avatar whose render identity is the same object as `field_1724` can report a
        // torso layer.
        if (minecraft == null
                || minecraft.field_1724 == null
                || AvatarRenderIdentityRuntime.find(state) != minecraft.field_1724) return false;
        // Calls `renderSelections` with `exactLocalPlayer` true, which also refreshes the
        // recording snapshot as a side effect. A selection counts when its morph status matches
        // the argument and it either occludes BODY or has type torso, body or chest.
        return get(minecraft).renderSelections(state, true).stream().anyMatch(selection ->
                ("morph".equals(selection.cosmeticType())) == morph
                        && (selection.imported().appearance().occlusions()
                                .containsKey(CosmeticAppearance.PlayerPart.BODY)
                                || Set.of("torso", "body", "chest")
                                        .contains(selection.cosmeticType())));
    }

    /** Combined appearance of the cosmetics visible on the given avatar. */
    static CosmeticAppearance appearance(PlayerRenderState state) {
        var minecraft = class_310.method_1551();
        var wardrobePreviewActor = WardrobeTemporaryWorld.isPreviewActor(state.id);
        // The same owner gating as `find`: hidden, foreign or replay-handled avatars get an empty
        // appearance unless they are wardrobe preview actors.
        var owner = resolveVisibleLocalOwner(minecraft, state);
        if (owner == null && !wardrobePreviewActor) return CosmeticAppearance.empty();
        return get(minecraft).appearanceFor(state, owner == minecraft.field_1724);
    }

    /** Appearance for idle-only Catalogue Wardrobe preview actors. */
    static CosmeticAppearance idleWardrobeAppearance(PlayerRenderState state) {
        // Skips owner resolution entirely and never applies the local player's per-type visibility
        // settings.
        return get(class_310.method_1551()).appearanceFor(state, false);
    }

    private CosmeticAppearance appearanceFor(PlayerRenderState state, boolean localPlayer) {
        // Evaluated as (no server loadout and Dev Mode off) or suppressed; either way the result
        // is empty.
        if (!serverManaged && !SybevexDevMode.enabled() || renderSuppressed) return CosmeticAppearance.empty();
        // A skin model equal to `field_41122` counts as slim, and cosmetics that do not support
        // the skin model add nothing to the union.
        var slim = state.skin.comp_1629() == class_8685.class_7920.field_41122;
        return CosmeticAppearance.union(renderSelections(state, localPlayer).stream()
                .map(LocalEquippedCosmeticStore.EquippedCosmetic::imported)
                .filter(cosmetic -> cosmetic.supportsPlayerModel(slim))
                .map(ImportedCosmetic::appearance)
                .toList());
    }

    /** Idle render data for wardrobe preview actors. */
    static NativeCosmeticRenderData findIdleWardrobePreview(
            PlayerRenderState state,
            class_591<?> posedPlayerModel
    ) {
        return findIdleWardrobePreviewExcluding(state, posedPlayerModel, Set.of());
    }

    /** Samples the shared idle clock of wardrobe preview actors. */
    static LocalCosmeticAnimationClock.Sample sampleIdleWardrobePreviewAnimation(
            PlayerRenderState state
    ) {
        // Uses the actor's own `ageInTicks` on the shared clock, so actors of the same age sample
        // the same frame.
        var checked = Objects.requireNonNull(state, "state");
        return sampleIdleWardrobePreviewAnimation(
                get(class_310.method_1551()).wardrobePreviewAnimationClock,
                checked.ageInTicks
        );
    }

    /** Samples the idle state on the given clock without a fade. */
    static LocalCosmeticAnimationClock.Sample sampleIdleWardrobePreviewAnimation(
            LocalCosmeticAnimationClock clock,
            float ageInTicks
    ) {
        // A fade of zero, together with a fixed "state:idle" id, means no transition is ever
        // blended.
        return Objects.requireNonNull(clock, "clock").sample("state:idle", ageInTicks, 0L);
    }

    /** Idle preview that omits one source. */
    static NativeCosmeticRenderData findIdleWardrobePreviewExcluding(
            PlayerRenderState state,
            class_591<?> posedPlayerModel,
            Path excludedSource
    ) {
        // A null source means no exclusion rather than an error.
        return findIdleWardrobePreviewExcluding(
                state,
                posedPlayerModel,
                excludedSource == null ? Set.of() : Set.of(excludedSource)
        );
    }

    /** Selections last rendered on the local player, for recording. */
    public static List<RemotePlayerCosmeticRuntime.Selection> recordingSelections() {
        RenderSystem.assertOnRenderThread();
        var runtime = get(class_310.method_1551());
        // Nothing is published until the local player has been rendered once; after that first
        // sample, an empty loadout is authoritative.
        var effective = runtime.recordingSelectionsSampled
                ? runtime.recordingSelections
                : List.<LocalEquippedCosmeticStore.EquippedCosmetic>of();
        // Maps to the remote runtime's selection shape so a recording stores exactly what was last
        // visible locally, after every filter and layering rule.
        return effective.stream()
                .map(selection -> new RemotePlayerCosmeticRuntime.Selection(
                        selection.imported(),
                        selection.textureVariantId(),
                        selection.side(),
                        selection.hideWith(),
                        selection.placement(),
                        selection.cosmeticType()))
                .toList();
    }

    static boolean hidesVanillaCape(PlayerRenderState state) {
        var minecraft = class_310.method_1551();
        var wardrobePreviewActor = WardrobeTemporaryWorld.isPreviewActor(state.id);
        var owner = resolveVisibleLocalOwner(minecraft, state);
        // Doll states are accepted in addition to owners and wardrobe actors, unlike `find`.
        if (owner == null
                && !wardrobePreviewActor
                && !WardrobeActorCosmeticPreviewRuntime.isDollState(state)) {
            return false;
        }
        var runtime = get(minecraft);
        // Same gating as `appearanceFor`: no cape hiding when rendering is off or suppressed.
        if (!runtime.serverManaged && !SybevexDevMode.enabled() || runtime.renderSuppressed) return false;
        return CosmeticLayeringPolicy.hidesVanillaCape(
                runtime.renderSelections(
                        state,
                        owner != null && owner == minecraft.field_1724
                ),
                LocalEquippedCosmeticStore.EquippedCosmetic::cosmeticType);
    }

    /**
     * Returns the texture of the last supported cape in render order. A cape that fails is
     * quarantined, so on the next frame that cape is filtered out and an earlier one in the list
     * can be tried.
     */
    static NativeCosmeticTextureRegistry.CapeTexture findCape(PlayerRenderState state) {
        RenderSystem.assertOnRenderThread();
        var minecraft = class_310.method_1551();
        var wardrobePreviewActor = WardrobeTemporaryWorld.isPreviewActor(state.id);
        var owner = resolveVisibleLocalOwner(minecraft, state);
        if (owner == null
                && !wardrobePreviewActor
                && !WardrobeActorCosmeticPreviewRuntime.isDollState(state)) return null;
        var runtime = get(minecraft);
        if (!runtime.serverManaged && !SybevexDevMode.enabled() || runtime.renderSuppressed) return null;
        var slim = state.skin.comp_1629() == class_8685.class_7920.field_41122;
        var selections = runtime.renderSelections(
                state,
                owner != null && owner == minecraft.field_1724
        );
        // Walks backwards so later selections win. It returns on the first supported cape, with
        // either its texture or null on failure, and does not fall through to an earlier cape in
        // the same call.
        for (var index = selections.size() - 1; index >= 0; index--) {
            var selection = selections.get(index);
            var cosmetic = selection.imported();
            if (!"cape".equals(selection.cosmeticType())
                    || !cosmetic.supportsPlayerModel(slim)) continue;
            try {
                if (runtime.capeTextures == null) {
                    // Created lazily and discarded by `resetPreparedTextures` on every loadout or
                    // preview change.
                    runtime.capeTextures = new NativeCosmeticTextureRegistry(minecraft);
                }
                return runtime.capeTextures.prepareCape(
                        cosmetic,
                        cosmetic.textureVariant(selection.textureVariantId())
                );
            } catch (RuntimeException failure) {
                // Records the failure under the "cape texture" phase, which removes this cape from
                // future render selections until issues are cleared.
                runtime.recordRenderIssue(selection, "cape texture", failure);
                return null;
            }
        }
        return null;
    }

    static NativeCosmeticRenderData findIdleWardrobePreviewExcluding(
            PlayerRenderState state,
            class_591<?> posedPlayerModel,
            Set<Path> excludedSources
    ) {
        return findIdleWardrobePreviewExcluding(
                state, posedPlayerModel, excludedSources, Set.of());
    }

    /** Idle preview that omits the given sources and Variant Groups. */
    static NativeCosmeticRenderData findIdleWardrobePreviewExcluding(
            PlayerRenderState state,
            class_591<?> posedPlayerModel,
            Set<Path> excludedSources,
            Set<String> excludedVariantGroups
    ) {
        // Exclusions are normalized so they match `previewExcludesSelection`, which normalizes
        // each selection's source; a null element throws.
        var normalized = Objects.requireNonNull(excludedSources, "excludedSources")
                .stream()
                .map(source -> Objects.requireNonNull(source, "excluded source")
                        .toAbsolutePath()
                        .normalize())
                .collect(Collectors.toUnmodifiableSet());
        var variantGroups = Set.copyOf(Objects.requireNonNull(excludedVariantGroups, "excludedVariantGroups"));
        // Wardrobe idle data: forced idle clock, no owner and no local-player settings or preview
        // overlay.
        return get(class_310.method_1551()).renderData(
                state,
                posedPlayerModel,
                true,
                normalized,
                variantGroups,
                null,
                false
        );
    }

    private static class_742 resolveVisibleLocalOwner(
            class_310 minecraft,
            PlayerRenderState state
    ) {
        // Returns null when `field_1687` is null or the render state is invisible in either sense.
        if (minecraft.field_1687 == null
                || state.isInvisible
                || state.isInvisibleToPlayer) return null;
        var rendered = AvatarRenderIdentityRuntime.find(state);
        // The avatar's UUID must match the session account; the replay-viewer flag is passed so
        // `matchesAccount` can treat that avatar differently.
        if (rendered == null
                || !AvatarRenderIdentityRuntime.matchesAccount(
                        minecraft.method_1548().method_44717(),
                        rendered.method_5667(),
                        isReplayViewer(rendered))) return null;
        // Other avatars of this account that carry a replay loadout are left to the remote runtime.
        if (rendered != minecraft.field_1724
                && RemotePlayerCosmeticRuntime.hasReplayLoadout(rendered.method_5667())) {
            return null;
        }
        return rendered;
    }

    /** Whether the player is the avatar that replays use for the viewer. */
    static boolean isReplayViewer(class_742 player) {
        // A null player, or any profile name other than the constant, is not the viewer.
        return player != null
                && REPLAY_VIEWER_NAME.equals(player.method_7334().getName());
    }

    private NativeCosmeticRenderData renderData(
            PlayerRenderState state,
            class_591<?> posedPlayerModel,
            boolean idleWardrobePreview,
            Set<Path> excludedSources,
            Set<String> excludedVariantGroups,
            class_742 owner,
            boolean exactLocalPlayer
    ) {
        RenderSystem.assertOnRenderThread();
        // Runs at most once per `replaceEquipped`, because the flag is cleared before logging.
        if (AUTOMATION_DIAGNOSTICS && renderDiagnosticPending) {
            renderDiagnosticPending = false;
            RENDER_LOGGER.log(
                    System.Logger.Level.INFO,
                    "Automation render probe serverManaged={0} equipped={1}",
                    serverManaged,
                    equipped.stream()
                            .map(selection -> selection.imported().definition().id().toString())
                            .toList()
            );
        }
        // Without a server loadout, local cosmetics render only in Dev Mode.
        if (!serverManaged && !SybevexDevMode.enabled()) return null;
        if (!started) {
            // `requestReload` sets `started` to true, so this lazy start fires once. The current
            // frame still renders whatever is already in `equipped`.
            if (!SybevexDevMode.enabled()) return null;
            requestReload();
        }
        var renderSelections = renderSelections(state, exactLocalPlayer);
        // `renderSelections` runs before the suppression check, so the recording snapshot is
        // refreshed even while rendering is suppressed.
        if (renderSelections.isEmpty() || renderSuppressed) return null;
        // Anything thrown here that the per-cosmetic handler does not catch suppresses all local
        // cosmetic rendering rather than quarantining a single item.
        try {
            var playerPose = sampleModelLocalPose(state, posedPlayerModel);
            // The pattern match also maps a null owner to null, which selects the
            // render-state-only signal variants.
            var signalPlayer = owner instanceof class_742 player ? player : null;
            var stateId = idleWardrobePreview
                    ? "idle"
                    : signalPlayer == null
                            ? normalizedAnimationState(state, fallTracker, stateTracker)
                            : normalizedAnimationState(
                                    state,
                                    signalPlayer,
                                    fallTracker,
                                    stateTracker
                            );
            var eventId = idleWardrobePreview
                    ? null
                    : signalPlayer == null
                            ? activeAnimationEvent(state)
                            : activeAnimationEvent(state, signalPlayer);
            // Example: event "attack" gives clock id "event:attack"; with no event and state
            // "idle" it gives "state:idle". Any event takes the clock over from the state.
            var clockId = eventId == null ? "state:" + stateId : "event:" + eventId;
            // Wardrobe actors use the shared idle clock; other avatars use the per-runtime clock
            // with the configured fade time.
            var clock = idleWardrobePreview
                    ? sampleIdleWardrobePreviewAnimation(state)
                    : animationClock.sample(
                            clockId,
                            state.ageInTicks,
                            LocalClientSettingsRuntime.animationFadeMillis()
                    );
            var slim = state.skin.comp_1629() == class_8685.class_7920.field_41122;
            // These four lists grow in lockstep, so index i in each refers to the same cosmetic,
            // and failure indices from the texture registry map back into `plannedSelections`.
            var plannedSelections = new ArrayList<LocalEquippedCosmeticStore.EquippedCosmetic>(
                    renderSelections.size()
            );
            var cosmetics = new ArrayList<ImportedCosmetic>(renderSelections.size());
            var geometries = new ArrayList<PreviewGeometry>(renderSelections.size());
            var textureVariants = new ArrayList<ImportedTextureVariant>(renderSelections.size());
            for (var selection : renderSelections) {
                // Exclusions apply only to wardrobe calls; other callers pass empty sets, so
                // nothing is skipped for them.
                if (previewExcludesSelection(
                        selection.source(),
                        excludedSources,
                        excludedVariantGroups
                )) continue;
                var cosmetic = selection.imported();
                if (!cosmetic.supportsPlayerModel(slim)) continue;
                try {
                    // Failures here and in planning are caught per cosmetic below, so one broken
                    // cosmetic is quarantined while the others keep rendering.
                    var animation = automaticAnimation(cosmetic, stateId, eventId);
                    // Effects are observed only for a resolved owner and before the cape check, so
                    // capes still drive effects. Age is floored and clamped at zero: 12.7 becomes
                    // 12, and -0.5 floors to -1 and becomes 0.
                    if (owner != null) {
                        CosmeticEffectRuntime.observe(
                                owner,
                                cosmetic,
                                playerPose,
                                animation,
                                clock.currentElapsedMillis(),
                                Math.max(0L, (long) Math.floor(state.ageInTicks)),
                                selection.side(),
                                selection.placement()
                        );
                    }
                    // Capes get no wearable geometry; `findCape` supplies their texture to the
                    // cape path instead.
                    if ("cape".equals(selection.cosmeticType())) continue;
                    PreviewGeometry geometry;
                    // With no previous clock id there is nothing to blend, so the option is
                    // planned without its transition.
                    if (clock.previousId() == null) {
                        geometry = previewPlanner.planAffineReflectedModelX(
                                cosmetic,
                                playerPose.affineAnchors(),
                                selection.placement().adjustment().placement(),
                                selection.placement().mirrored(),
                                animation.withoutTransition(),
                                clock.currentElapsedMillis(),
                                slim,
                                selection.side()
                        );
                    } else {
                        // Re-resolves which option the previous clock id selected, so the
                        // transition blends from what was actually shown before.
                        var previous = automaticAnimationForClock(
                                cosmetic,
                                clock.previousId(),
                                stateId
                        );
                        geometry = previewPlanner.planAffineTransitionReflectedModelX(
                                cosmetic,
                                playerPose.affineAnchors(),
                                selection.placement().adjustment().placement(),
                                selection.placement().mirrored(),
                                previous,
                                clock.previousElapsedMillis(),
                                animation,
                                clock.currentElapsedMillis(),
                                clock.progress(),
                                slim,
                                selection.side()
                        );
                    }
                    // Entries are added only after geometry succeeds, which keeps the four lists
                    // aligned.
                    plannedSelections.add(selection);
                    cosmetics.add(cosmetic);
                    geometries.add(geometry);
                    textureVariants.add(cosmetic.textureVariant(selection.textureVariantId()));
                } catch (RuntimeException failure) {
                    // Quarantines only this cosmetic under the "geometry" phase; the loop
                    // continues with the rest.
                    recordRenderIssue(selection, "geometry", failure);
                }
            }
            // Every selection was excluded, unsupported, a cape or failed.
            if (cosmetics.isEmpty()) return null;
            if (textures == null) {
                textures = new NativeCosmeticTextureRegistry(minecraft);
            }
            // Best effort: per-cosmetic texture failures come back as indexed failures instead of
            // throwing, and the render data holds whatever succeeded.
            var prepared = textures.prepareWearablesBestEffort(
                    cosmetics,
                    geometries,
                    Transform.identity(),
                    textureVariants,
                    plannedSelections.stream()
                            .map(LocalEquippedCosmeticStore.EquippedCosmetic::cosmeticType)
                            .toList()
            );
            // Each failure is recorded under its phase name in lower case, which quarantines that
            // cosmetic from the next frame on.
            for (var failure : prepared.failures()) {
                recordRenderIssue(
                        plannedSelections.get(failure.index()),
                        failure.phase().name().toLowerCase(Locale.ROOT),
                        failure.failure()
                );
            }
            return prepared.renderData();
        } catch (RuntimeException failure) {
            // Stays set until `replaceEquipped` or a newly loaded accessory preview clears it.
            renderSuppressed = true;
            RENDER_LOGGER.log(
                    System.Logger.Level.WARNING,
                    "Suppressing local cosmetic rendering after an infrastructure failure",
                    failure
            );
            return null;
        }
    }

    static boolean previewExcludesSelection(
            Path source,
            Set<Path> excludedSources,
            Set<String> excludedVariantGroups
    ) {
        // A wardrobe item with no known variant group, or with no item at all, is excluded only by
        // its path.
        if (excludedSources.contains(source.toAbsolutePath().normalize())) return true;
        return SybevexWardrobeRuntime.item(source)
                .map(SybevexWardrobeRuntime.Item::variantGroupId)
                .filter(excludedVariantGroups::contains)
                .isPresent();
    }

    /** Samples the already-posed vanilla model into a model-local player pose. */
    private static SybevexPlayerPose sampleModelLocalPose(
            PlayerRenderState state,
            class_591<?> posedPlayerModel
    ) {
        // A fresh identity matrix is passed, so the sampled pose stays in model-local space rather
        // than world space.
        return VanillaPlayerPoseSampler.sampleModelPose(
                Objects.requireNonNull(state, "state"),
                Objects.requireNonNull(posedPlayerModel, "posedPlayerModel"),
                new Matrix4f()
        );
    }

    /** Animation state from render-state bits alone; signal bits are those of LocalPlayerAnimationStateResolver. */
    static String normalizedAnimationState(
            PlayerRenderState state,
            LocalPlayerFallTracker fallTracker,
            LocalPlayerAnimationStateTracker stateTracker
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(fallTracker, "fallTracker");
        Objects.requireNonNull(stateTracker, "stateTracker");
        // Built only from the render state: bit 1 for death time, 2 for a bed orientation or the
        // `field_18078` pose, 4 for auto-spin, 8 for fall flying, 0x1000 in water, 0x2000
        // passenger, 0x100 using an item, 0x80 when either arm pose is `field_3406`, 0x4000
        // crouching and 0x10000 for walk speed above 0.01.
        var signals = 0;
        if (state.deathTime > 0.0F) {
            signals |= 1;
        }
        if (state.bedOrientation != null
                || state.pose == class_4050.field_18078) {
            signals |= 2;
        }
        if (state.isAutoSpinAttack) {
            signals |= 4;
        }
        if (state.isFallFlying) {
            signals |= 8;
        }
        if (state.isInWater) {
            signals |= 0x1000;
        }
        if (state.isPassenger) {
            signals |= 0x2000;
        }
        if (state.isUsingItem) {
            signals |= 0x100;
        }
        if (NativePlayerArmPoses.get(state, class_1306.field_6182)
                        == class_572.class_573.field_3406
                || NativePlayerArmPoses.get(state, class_1306.field_6183)
                        == class_572.class_573.field_3406) {
            signals |= 0x80;
        }
        if (state.isCrouching) {
            signals |= 0x4000;
        }
        if (state.walkAnimationSpeed > 0.01F) {
            signals |= 0x10000;
        }
        // Vertical speed is passed as zero because render state carries none, and no airborne bit
        // is set on this path. The tracker then holds the resolved id back by the configured
        // delay.
        return stateTracker.stabilize(
                LocalPlayerAnimationStateResolver.resolve(signals, 0.0D),
                state.ageInTicks,
                LocalClientSettingsRuntime.animationStateDelayMillis()
        );
    }

    /** Adds signals that exist only on the real player entity. */
    static String normalizedAnimationState(
            PlayerRenderState state,
            class_742 player,
            LocalPlayerFallTracker fallTracker,
            LocalPlayerAnimationStateTracker stateTracker
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(fallTracker, "fallTracker");
        Objects.requireNonNull(stateTracker, "stateTracker");
        // The same bits as the render-state variant, each also ORed with entity checks, plus bits
        // only an entity can supply: 0x10, 0x20, 0x40, 0x200, 0x400, 0x800, 0x8000 and the
        // airborne bit 0x20000.
        var signals = 0;
        if (state.deathTime > 0.0F || !player.method_5805()) {
            signals |= 1;
        }
        if (state.bedOrientation != null
                || state.pose == class_4050.field_18078) {
            signals |= 2;
        }
        if (state.isAutoSpinAttack) {
            signals |= 4;
        }
        if (state.isFallFlying || player.method_6128()) {
            signals |= 8;
        }
        if (player.method_5681()) {
            signals |= 0x10;
        }
        if (player.method_20448()) {
            signals |= 0x20;
        }
        if (state.isInWater || player.method_5799()) {
            signals |= 0x1000;
        }
        // Bit 0x40 requires the vehicle to be a `class_1690` whose `method_5642` returns this same
        // player, with `method_7556(0)` or `method_7556(1)` true.
        if (player.method_5854() instanceof class_1690 boat
                && boat.method_5642() == player
                && (boat.method_7556(0) || boat.method_7556(1))) {
            signals |= 0x40;
        }
        if (state.isPassenger || player.method_5765()) {
            signals |= 0x2000;
        }
        if (state.isUsingItem) {
            signals |= 0x100;
        }
        if (player.method_6039()
                || NativePlayerArmPoses.get(state, class_1306.field_6182)
                        == class_572.class_573.field_3406
                || NativePlayerArmPoses.get(state, class_1306.field_6183)
                        == class_572.class_573.field_3406) {
            signals |= 0x80;
        }
        if (player.field_7513 != null) {
            signals |= 0x200;
        }
        if (player.method_31549().field_7479) {
            signals |= 0x400;
        }
        if (player.method_6101()) {
            signals |= 0x800;
        }
        if (state.isCrouching || player.method_18276()) {
            signals |= 0x4000;
        }
        if (player.method_5624()) {
            signals |= 0x8000;
        }
        if (state.walkAnimationSpeed > 0.01F) {
            signals |= 0x10000;
        }
        var verticalSpeed = player.method_18798().field_1351;
        // Counts as airborne when `method_24828` is false or `field_6017` is above zero.
        var airborne = !player.method_24828()
                || player.field_6017 > 0.0D;
        // Mask 0x3fff covers bits 1 through 0x2000, so any of those signals blocks the generic
        // airborne case, while 0x4000 and above (crouch, 0x8000, walk) do not.
        var genericAirborne = airborne
                && (signals & 0x3fff) == 0;
        // The tracker is fed on every call, including when `genericAirborne` is false, so it sees
        // when the airborne case ends.
        var longFall = fallTracker.isLongFall(
                state.ageInTicks,
                genericAirborne,
                verticalSpeed,
                LocalClientSettingsRuntime.fallDelayMillis()
        );
        // Example: with no other signal and a vertical speed of 0.42 the bit is set at once. With
        // -0.3 it is set only after the tracker reports a long fall under the configured delay.
        if (genericAirborne && (verticalSpeed > 0.0D || longFall)) {
            signals |= 0x20000;
        }
        return stateTracker.stabilize(
                LocalPlayerAnimationStateResolver.resolve(signals, verticalSpeed),
                state.ageInTicks,
                LocalClientSettingsRuntime.animationStateDelayMillis()
        );
    }

    /** Exact vanilla render bit only; current hurtTime is available only for the owner. */
    static String activeAnimationEvent(PlayerRenderState state) {
        Objects.requireNonNull(state, "state");
        // A dying avatar reports no event, even mid-swing.
        if (state.deathTime > 0.0F) {
            return null;
        }
        return state.attackTime > 0.0F ? "attack" : null;
    }

    /** Hurt takes precedence over attack; dead players report no event. */
    static String activeAnimationEvent(PlayerRenderState state, class_742 player) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(player, "player");
        if (state.deathTime > 0.0F || !player.method_5805()) {
            return null;
        }
        // Hurt outranks attack; e.g. `field_6235` = 3 with an attack swing still yields "hurt".
        if (player.field_6235 > 0) {
            return "hurt";
        }
        return state.attackTime > 0.0F ? "attack" : null;
    }

    /**
     * Builds the state from entity fields alone, with no render state, and shares the fall and
     * state trackers with `renderData`. It uses `field_6012` as the time for both trackers.
     */
    private RealtimeAnimationState captureRealtimeAnimationState() {
        var player = minecraft.field_1724;
        if (player == null) {
            // Without a local player the answer is fixed, and the trackers are not touched.
            return new RealtimeAnimationState("idle", "none");
        }
        var signals = 0;
        if (!player.method_5805()) {
            signals |= 1;
        }
        if (player.method_18376() == class_4050.field_18078) {
            signals |= 2;
        }
        if (player.method_6123()) {
            signals |= 4;
        }
        if (player.method_6128()) {
            signals |= 8;
        }
        if (player.method_5681()) {
            signals |= 0x10;
        }
        if (player.method_20448()) {
            signals |= 0x20;
        }
        if (player.method_5799()) {
            signals |= 0x1000;
        }
        if (player.method_5854() instanceof class_1690 boat
                && boat.method_5642() == player
                && (boat.method_7556(0) || boat.method_7556(1))) {
            signals |= 0x40;
        }
        if (player.method_5765()) {
            signals |= 0x2000;
        }
        if (player.method_6115()) {
            signals |= 0x100;
        }
        if (player.method_6039()) {
            signals |= 0x80;
        }
        if (player.field_7513 != null) {
            signals |= 0x200;
        }
        if (player.method_31549().field_7479) {
            signals |= 0x400;
        }
        if (player.method_6101()) {
            signals |= 0x800;
        }
        if (player.method_18276()) {
            signals |= 0x4000;
        }
        if (player.method_5624()) {
            signals |= 0x8000;
        }
        // Horizontal movement uses the squared length of the `field_1352` and `field_1350`
        // components against 0.0001. Components 0.008 and 0.006 give exactly 0.0001, which is not
        // greater, so no walk bit is set.
        var deltaMovement = player.method_18798();
        if (deltaMovement.field_1352 * deltaMovement.field_1352
                + deltaMovement.field_1350 * deltaMovement.field_1350 > 1.0D / 10_000.0D) {
            signals |= 0x10000;
        }
        // The same airborne rule as the entity-aware render variant, but the tracker is told
        // `true` only when airborne already holds.
        var airborne = (!player.method_24828() || player.field_6017 > 0.0D)
                && (signals & 0x3fff) == 0;
        if (airborne && (deltaMovement.field_1351 > 0.0D
                || fallTracker.isLongFall(
                        player.field_6012,
                        true,
                        deltaMovement.field_1351,
                        LocalClientSettingsRuntime.fallDelayMillis()
                ))) {
            signals |= 0x20000;
        }
        var state = stateTracker.stabilize(
                LocalPlayerAnimationStateResolver.resolve(signals, deltaMovement.field_1351),
                player.field_6012,
                LocalClientSettingsRuntime.animationStateDelayMillis()
        );
        // Uses "none" instead of null; a dead player never reports an event, and hurt outranks the
        // attack flag `field_6252`.
        var event = !player.method_5805() ? "none"
                : player.field_6235 > 0 ? "hurt"
                : player.field_6252 ? "attack" : "none";
        return new RealtimeAnimationState(state, event);
    }

    /** Most-specific state/event wins; priority only breaks comparable ties. */
    static CosmeticAnimationOption automaticAnimation(
            ImportedCosmetic cosmetic,
            String stateId,
            String eventId
    ) {
        // With the cosmetic-states preference off, every cosmetic behaves as if idle with no
        // event.
        if (!LocalClientSettingsRuntime.preferenceEnabled(
                "misc.cosmetic_states"
        )) {
            stateId = "idle";
            eventId = null;
        }
        // Order: an event trigger beats a state trigger, which beats the highest-priority
        // fallback, which beats the static pose.
        var directEvent = eventId == null ? null : bestTrigger(
                cosmetic,
                CosmeticAnimationOption.TriggerKind.PLAYER_EVENT,
                eventId
        );
        if (directEvent != null) return directEvent;
        var directState = bestTrigger(
                cosmetic,
                CosmeticAnimationOption.TriggerKind.PLAYER_STATE,
                stateId
        );
        if (directState != null) return directState;
        // The reduce replaces only on strictly greater priority, so with fallback priorities 2, 5,
        // 5 the first option with 5 wins.
        return cosmetic.animationOptions().stream()
                .filter(CosmeticAnimationOption::fallback)
                .reduce((first, next) -> next.priority() > first.priority() ? next : first)
                .orElse(CosmeticAnimationOption.staticPose());
    }

    static CosmeticAnimationOption automaticAnimationForClock(
            ImportedCosmetic cosmetic,
            String clockId,
            String currentStateId
    ) {
        // Splits a clock id back into its parts. An event clock is paired with the current state
        // id, because the clock id does not record which state was active then.
        if (clockId.startsWith("state:")) {
            return automaticAnimation(
                    cosmetic,
                    clockId.substring("state:".length()),
                    null
            );
        }
        if (clockId.startsWith("event:")) {
            return automaticAnimation(
                    cosmetic,
                    currentStateId,
                    clockId.substring("event:".length())
            );
        }
        // Inside `renderData` this throw falls in the per-cosmetic handler and would quarantine
        // the cosmetic; `renderData` itself only builds "state:" and "event:" ids.
        throw new IllegalArgumentException("Unknown cosmetic animation clock: " + clockId);
    }

    private static CosmeticAnimationOption bestTrigger(
            ImportedCosmetic cosmetic,
            CosmeticAnimationOption.TriggerKind kind,
            String id
    ) {
        // An option matches when its kind equals `kind` and its optional trigger id equals `id`.
        // Ties keep the earliest option, and no match returns null.
        return cosmetic.animationOptions().stream()
                .filter(option -> option.triggerKind() == kind
                        && option.triggerId().filter(id::equals).isPresent())
                .reduce((first, next) -> next.priority() > first.priority() ? next : first)
                .orElse(null);
    }

    private void beginServerEquip(
            LocalEquippedCosmeticStore.EquippedCosmetic selection,
            CompletableFuture<LocalEquippedCosmeticStore.EquippedCosmetic> completion
    ) {
        RenderSystem.assertOnRenderThread();
        // Starts from an empty list when no server loadout exists yet, so stale server data is
        // never mixed in.
        var updated = serverManaged ? new ArrayList<>(serverEquipped) : new ArrayList<LocalEquippedCosmeticStore.EquippedCosmetic>();
        var existingIndex = -1;
        // An item with the same project id is replaced in place, keeping its position and not
        // counting against the limit.
        for (var index = 0; index < updated.size(); index++) {
            if (updated.get(index).metadata().projectId().equals(selection.metadata().projectId())) {
                existingIndex = index;
                break;
            }
        }
        if (existingIndex >= 0) {
            updated.set(existingIndex, selection);
        } else {
            // The limit of six counts the merged list, including local developer items.
            if (combinedEquipment().size() >= 6) {
                completion.completeExceptionally(
                        new IllegalStateException("All equipped cosmetic slots are occupied")
                );
                return;
            }
            updated.add(selection);
        }
        // Completes synchronously on the render thread. The `generation` bump fails any pending
        // local request as cancelled.
        serverManaged = true;
        started = true;
        generation++;
        serverEquipped = List.copyOf(updated);
        replaceEquipped(combinedEquipment());
        completion.complete(selection);
    }

    private void applyServerEquipment(List<ServerEquipmentSelection> selections) {
        RenderSystem.assertOnRenderThread();
        var replacement = verifiedServerEquipment(selections);
        // The count is input size minus output size, so it also includes selections that
        // `newestDistinctWearables` removed, not only unverified ones.
        var staleSelections = selections.size() - replacement.size();
        if (staleSelections > 0) {
            LOGGER.log(
                    System.Logger.Level.WARNING,
                    "Dropped {0} Core Equipment selection(s) without active Ownership",
                    staleSelections
            );
        }
        // Marks the loadout server-managed even when every selection was dropped, which keeps
        // server rendering active with an empty server list.
        serverManaged = true;
        started = true;
        generation++;
        serverEquipped = replacement;
        replaceEquipped(combinedEquipment());
    }

    static List<LocalEquippedCosmeticStore.EquippedCosmetic> verifiedServerEquipment(
            List<ServerEquipmentSelection> selections
    ) {
        Objects.requireNonNull(selections, "selections");
        var replacement = new ArrayList<LocalEquippedCosmeticStore.EquippedCosmetic>(
                selections.size()
        );
        // Each selection is re-verified; an empty result silently drops it.
        for (var selection : selections) {
            ServerVerifiedCosmeticRuntime.selection(
                    selection.entry(),
                    selection.textureVariantId(),
                    selection.side(),
                    selection.hideWith(),
                    selection.placement(),
                    selection.cosmeticType()
            ).ifPresent(replacement::add);
        }
        // Narrowed by project id and occupied slots before use, so the list only holds what
        // `newestDistinctWearables` keeps.
        return CosmeticLayeringPolicy.newestDistinctWearables(
                replacement,
                item -> item.metadata().projectId(),
                item -> CosmeticLayeringPolicy.occupiedSlots(
                        item.cosmeticType(),
                        item.imported()
                )
        );
    }

    private void reconcileServerOwnership() {
        RenderSystem.assertOnRenderThread();
        // Nothing to re-verify before any server loadout exists.
        if (!serverManaged) return;
        var verified = new ArrayList<LocalEquippedCosmeticStore.EquippedCosmetic>();
        for (var current : serverEquipped) {
            ServerVerifiedCosmeticRuntime.selection(
                    current.entry(),
                    current.textureVariantId(),
                    current.side(),
                    current.hideWith(),
                    current.placement(),
                    current.cosmeticType()
            ).ifPresent(verified::add);
        }
        // Always republishes, even when nothing changed, so clocks, trackers, textures and
        // quarantined issues are reset each time.
        generation++;
        serverEquipped = List.copyOf(verified);
        replaceEquipped(combinedEquipment());
    }

    private List<LocalEquippedCosmeticStore.EquippedCosmetic> visibleEquipped() {
        // The same gate as rendering: an unmanaged loadout is invisible to readers while Dev Mode
        // is off.
        return (serverManaged || SybevexDevMode.enabled())
                ? equipped
                : List.of();
    }

    private List<LocalEquippedCosmeticStore.EquippedCosmetic> renderSelections(
            PlayerRenderState state,
            boolean exactLocalPlayer
    ) {
        // Quarantined cosmetics are left out before any filter, so they neither render nor count
        // as a Sybevex cape.
        var base = healthyBaseRenderSelections(exactLocalPlayer);
        // Checked on the healthy base list before any visibility filter, so a cape hidden by
        // settings still counts when the wear state is sampled.
        var hasSybevexCape = base.stream().anyMatch(
                selection -> "cape".equals(selection.cosmeticType())
        );
        var wearer = PlayerWearState.sample(state, hasSybevexCape);
        // Filters in order: doll visibility, then the local player's per-type settings (exact
        // local player only), then back items hidden by the wearer state. If `field_1724` is null,
        // the settings filter drops every selection for the exact local player.
        var filtered = base.stream()
                .filter(selection -> SybevexPlayerdoll.shows(
                        state,
                        selection.cosmeticType()
                ))
                .filter(selection -> !exactLocalPlayer || minecraft.field_1724 != null
                        && LocalClientSettingsRuntime.showsCosmetic(
                                minecraft.field_1724.method_5667(),
                                selection.cosmeticType()
                        ))
                .filter(selection -> !"back".equals(selection.cosmeticType())
                        || !wearer.hides(selection.hideWith()))
                .toList();
        // Layering is applied last, to the already filtered list.
        var visible = CosmeticLayeringPolicy.visibleWearables(
                filtered,
                LocalEquippedCosmeticStore.EquippedCosmetic::cosmeticType
        );
        // The recording snapshot follows the exact local player only, and listeners are notified
        // only when the visible list actually changed or was never sampled.
        if (exactLocalPlayer) {
            var recordingChanged = !recordingSelectionsSampled
                    || !recordingSelections.equals(visible);
            recordingSelections = visible;
            recordingSelectionsSampled = true;
            if (recordingChanged) CosmeticRecordingBridge.changed();
        }
        return visible;
    }

    private List<LocalEquippedCosmeticStore.EquippedCosmetic> healthyBaseRenderSelections(
            boolean exactLocalPlayer
    ) {
        return baseRenderSelections(exactLocalPlayer).stream()
                .filter(selection -> !renderIssues.containsKey(renderSelectionKey(selection)))
                .toList();
    }

    /**
     * For the exact local player in Dev Mode, the preview replaces any item with the same project
     * id and goes last. Example: equipped [A, B, C] with a preview sharing B's project id gives
     * [A, C, B'].
     */
    private List<LocalEquippedCosmeticStore.EquippedCosmetic> baseRenderSelections(
            boolean exactLocalPlayer
    ) {
        if (exactLocalPlayer && developmentPreview != null && SybevexDevMode.enabled()) {
            var selections = new ArrayList<LocalEquippedCosmeticStore.EquippedCosmetic>(
                    equipped.size() + 1
            );
            var previewProjectId = developmentPreview.metadata().projectId();
            for (var selection : equipped) {
                if (!selection.metadata().projectId().equals(previewProjectId)) {
                    selections.add(selection);
                }
            }
            selections.add(developmentPreview);
            return List.copyOf(selections);
        }
        return equipped;
    }

    /**
     * Only the first failure per key counts: a repeat neither bumps the revision nor logs again,
     * while the cosmetic is already quarantined.
     */
    private void recordRenderIssue(
            LocalEquippedCosmeticStore.EquippedCosmetic selection,
            String phase,
            RuntimeException failure
    ) {
        var key = renderSelectionKey(selection);
        // The summary joins the phase with a bounded root-cause message, while the full diagnostic
        // keeps the complete failure.
        var issue = new SybevexWardrobeRuntime.LoadIssue(
                renderReviewId(selection),
                selection.metadata().displayName(),
                selection.cosmeticType(),
                phase + " rejected: " + boundedRenderDiagnostic(failure),
                SybevexWardrobeRuntime.LoadIssueStage.RENDER,
                WardrobeSessionErrorLog.fullDiagnostic(failure)
        );
        var previous = renderIssues.putIfAbsent(key, issue);
        if (previous != null) return;
        renderIssueRevision++;
        RENDER_LOGGER.log(
                System.Logger.Level.WARNING,
                "Quarantined cosmetic {0} after a {1} failure ({2}); other cosmetics remain visible",
                issue.cosmeticId(),
                phase,
                boundedRenderDiagnostic(failure)
        );
        RENDER_LOGGER.log(
                System.Logger.Level.DEBUG,
                issue.summary(),
                failure
        );
    }

    private void clearRenderIssues() {
        // Skipping an empty clear keeps the revision stable, so pollers do not see a change that
        // did not happen.
        if (renderIssues.isEmpty()) return;
        renderIssues.clear();
        renderIssueRevision++;
    }

    private static String renderSelectionKey(LocalEquippedCosmeticStore.EquippedCosmetic selection) {
        var projectId = selection.metadata().projectId();
        // A blank project id falls back to the normalized absolute path, so local items without
        // ids are still quarantined individually.
        return projectId.isBlank()
                ? selection.source().toAbsolutePath().normalize().toString()
                : projectId;
    }

    private static String renderReviewId(LocalEquippedCosmeticStore.EquippedCosmetic selection) {
        var projectId = selection.metadata().projectId();
        // A project id of 1 to 96 characters from the allowed set is used as is. Otherwise the
        // file name has every other character replaced by "_" and is cut to 96 characters; e.g.
        // "my hat!.zip" becomes "my_hat_.zip".
        if (projectId.matches("[0-9A-Za-z_.:/-]{1,96}")) return projectId;
        var fileName = selection.source().getFileName();
        var fallback = fileName == null ? "local-cosmetic" : fileName.toString();
        fallback = fallback.replaceAll("[^0-9A-Za-z_.:/-]", "_");
        if (fallback.isBlank()) fallback = "local-cosmetic";
        return fallback.length() <= 96 ? fallback : fallback.substring(0, 96);
    }

    private static String boundedRenderDiagnostic(Throwable failure) {
        var current = failure;
        // Walks to the deepest cause, stopping when a cause points to itself. A missing or blank
        // message falls back to the class's simple name, and the result is cut to 237 characters.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        var message = current.getMessage();
        var diagnostic = message == null || message.isBlank()
                ? current.getClass().getSimpleName()
                : message.strip();
        return diagnostic.length() <= 237 ? diagnostic : diagnostic.substring(0, 237);
    }

    private void requestReload() {
        RenderSystem.assertOnRenderThread();
        // Outside Dev Mode a reload just drops the local list and republishes the server part.
        if (!SybevexDevMode.enabled()) {
            localEquipped = List.of();
            localLoaded = false;
            replaceEquipped(combinedEquipment());
            return;
        }
        localLoaded = true;
        started = true;
        // Any later bump of `localLoadGeneration` makes this result be ignored. Failures and null
        // results are ignored without logging.
        var requestedGeneration = ++localLoadGeneration;
        submitStoreOperation(store::load, (result, failure) -> {
            if (localLoadGeneration != requestedGeneration) return;
            if (failure != null || result == null) return;
            localEquipped = result.equippedCosmetics();
            replaceEquipped(combinedEquipment());
        });
    }

    private void pollDevelopmentPreview() {
        RenderSystem.assertOnRenderThread();
        // At most one preview load is in flight at a time.
        if (!SybevexDevMode.enabled() || pendingDevelopmentPreviewHash != null) return;
        var requestedGeneration = ++developmentPreviewGeneration;
        pendingDevelopmentPreviewHash = "reading";
        submitStoreOperation(this::loadDevelopmentPreview, (prepared, failure) -> {
            // The marker is released before the generation check, so even a result that is ignored
            // frees it for the next poll.
            pendingDevelopmentPreviewHash = null;
            if (developmentPreviewGeneration != requestedGeneration) return;
            if (failure != null) {
                var diagnostic = boundedPreviewDiagnostic(failure);
                // Notifies and logs only when entering the stale state or when the message
                // changes, so a preview that fails the same way every five ticks does not spam the
                // player.
                var changedFailure = !developmentPreviewStatus.stale()
                        || !developmentPreviewStatus.message().equals(diagnostic);
                // The last good accessory or emote stays in place; only the status is marked
                // stale.
                developmentPreviewStatus = DevelopmentPreviewStatus.stale(developmentPreviewStatus, diagnostic);
                if (changedFailure) {
                    notifyDevelopmentPreview("Creator preview rejected; keeping last good version: " + diagnostic);
                    LOGGER.log(System.Logger.Level.WARNING, "Keeping the last valid development preview", failure);
                }
                return;
            }
            if (prepared == null) {
                clearDevelopmentPreview("Creator has not requested a preview");
                return;
            }
            // The same package hash means the content is unchanged, so nothing is re-imported or
            // reset; only the status message is refreshed.
            if (developmentPreviewStatus.active()
                    && developmentPreviewStatus.packageSha256().equals(prepared.request().packageSha256())) {
                developmentPreviewStatus = DevelopmentPreviewStatus.active(prepared.request(), "Unchanged");
                return;
            }
            // An emote goes to the emote runtime and leaves `developmentPreview` and the textures
            // alone.
            if ("emote".equals(prepared.request().assetKind())) {
                DevelopmentEmotePreviewRuntime.apply(prepared.request(), prepared.emote());
                developmentPreviewStatus = DevelopmentPreviewStatus.active(
                        prepared.request(),
                        "Local emote preview"
                );
                notifyDevelopmentPreview("Creator preview playing: " + prepared.request().fileName());
                return;
            }
            // A new accessory discards all prepared textures and clears suppression and
            // quarantines, so every cosmetic gets a fresh attempt with the new preview.
            developmentPreview = prepared.cosmetic();
            resetPreparedTextures();
            renderSuppressed = false;
            clearRenderIssues();
            developmentPreviewStatus = DevelopmentPreviewStatus.active(prepared.request(), "Loaded");
            notifyDevelopmentPreview("Creator preview loaded: " + prepared.request().fileName());
            LOGGER.log(
                    System.Logger.Level.INFO,
                    "Activated local development preview {0} ({1})",
                    prepared.request().fileName(),
                    prepared.request().packageSha256()
            );
        });
    }

    /**
     * Runs on the background executor through `submitStoreOperation`. A missing request yields
     * null, which the poll turns into a cleared preview.
     */
    private PreparedDevelopmentPreview loadDevelopmentPreview()
            throws IOException, EditorImportException {
        var request = DevelopmentPreviewRequest
                .read(minecraft.field_1697.toPath())
                .orElse(null);
        if (request == null) return null;
        if ("emote".equals(request.assetKind())) {
            // The in-world emote preview accepts exactly one actor; any other count is rejected as
            // a failure, keeping the last good preview.
            var imported = new BbModelEmoteImporter().importFile(request.packagePath());
            if (imported.actors().size() != 1) {
                throw new EditorImportException("In-world Creator preview currently requires one actor");
            }
            return new PreparedDevelopmentPreview(request, null, imported);
        }
        if (!"accessory".equals(request.assetKind())) {
            throw new EditorImportException("Only Accessory and Emote development previews are currently playable");
        }
        // The request must match a scanned package by format, file name and exact source path; the
        // paths are compared with `equals` without normalizing.
        var entry = new LocalCosmeticCatalogue()
                .scanPackages(minecraft.field_1697.toPath())
                .stream()
                .filter(candidate -> candidate.format() == CosmeticSourceFormat.SYBEVEX_PACKAGE
                        && candidate.fileName().equals(request.fileName())
                        && candidate.source().equals(request.packagePath()))
                .findFirst()
                .orElseThrow(() -> new EditorImportException(
                        "Creator's preview package is not a direct development catalogue entry"
                ));
        if (!entry.validMetadata()) {
            throw new EditorImportException(entry.diagnostic());
        }
        var imported = new BbModelImporter().importFile(entry.source());
        // Accessory previews always use the "default" texture variant.
        return new PreparedDevelopmentPreview(
                request,
                new LocalEquippedCosmeticStore.EquippedCosmetic(entry, imported, "default"),
                null
        );
    }

    private void clearDevelopmentPreview(String reason) {
        RenderSystem.assertOnRenderThread();
        // A no-op when nothing is loaded, active or stale; this is what makes the per-tick call in
        // `onEndClientTick` cheap.
        if (developmentPreview == null
                && !developmentPreviewStatus.active()
                && !developmentPreviewStatus.stale()) {
            return;
        }
        // Bumping the generation makes any in-flight poll result be ignored instead of restoring
        // the cleared preview.
        developmentPreviewGeneration++;
        pendingDevelopmentPreviewHash = null;
        developmentPreview = null;
        DevelopmentEmotePreviewRuntime.clear();
        developmentPreviewStatus = DevelopmentPreviewStatus.inactive(reason);
        resetPreparedTextures();
        clearRenderIssues();
    }

    private void resetPreparedTextures() {
        // Fields are nulled before closing, so later renders lazily build new registries. A
        // registry whose close throws is never reused, and the exception is ignored.
        var previousTextures = textures;
        var previousCapeTextures = capeTextures;
        textures = null;
        capeTextures = null;
        if (previousTextures != null) {
            try {
                previousTextures.close();
            } catch (RuntimeException ignored) {
            }
        }
        if (previousCapeTextures != null) {
            try {
                previousCapeTextures.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static String boundedPreviewDiagnostic(Throwable failure) {
        // Unwraps `CompletionException` layers only. A missing or blank message becomes a generic
        // validation text, and the result is cut to 256 characters.
        var unwrapped = unwrap(failure);
        var message = unwrapped == null ? "" : unwrapped.getMessage();
        var diagnostic = message == null || message.isBlank()
                ? "Development preview failed validation"
                : message.strip();
        return diagnostic.length() <= 256 ? diagnostic : diagnostic.substring(0, 256);
    }

    private void notifyDevelopmentPreview(String message) {
        // Skipped when `field_1724` is null, so no message is shown before a local player exists.
        if (minecraft.field_1724 != null) {
            minecraft.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    private void beginEquip(
            LocalCosmeticCatalogue.Entry entry,
            String textureVariantId,
            CompletableFuture<LocalEquippedCosmeticStore.EquippedCosmetic> completion
    ) {
        RenderSystem.assertOnRenderThread();
        // A server-verified entry is equipped without Dev Mode and without touching the disk
        // store.
        var verified = ServerVerifiedCosmeticRuntime.selection(entry, textureVariantId);
        if (verified.isPresent()) {
            beginServerEquip(verified.orElseThrow(), completion);
            return;
        }
        if (!SybevexDevMode.enabled()) {
            completion.completeExceptionally(
                    new SecurityException("Only server-verified owned cosmetics can be equipped")
            );
            return;
        }
        started = true;
        localLoaded = true;
        // Bumping this prevents an earlier, still running reload from overwriting the list this
        // equip produces.
        localLoadGeneration++;
        // An item already in the local list is replaced by the store rather than added, so it
        // skips the six-item limit check.
        var alreadyLocal = localEquipped.stream().anyMatch(
                selection -> selection.metadata().projectId().equals(entry.metadata().projectId())
        );
        if (!alreadyLocal && combinedEquipment().size() >= 6) {
            completion.completeExceptionally(
                    new IllegalStateException("All equipped cosmetic slots are occupied")
            );
            return;
        }
        var requestedGeneration = ++generation;
        submitStoreOperation(
                () -> store.equip(entry, textureVariantId),
                (selection, failure) -> {
                    // A newer loadout change fails this future as cancelled, even though the store
                    // call may already have written to disk.
                    if (generation != requestedGeneration) {
                        completion.completeExceptionally(
                                new CancellationException(
                                        "A newer cosmetic selection replaced this request"
                                )
                        );
                        return;
                    }
                    if (failure != null || selection == null) {
                        completion.completeExceptionally(operationFailure(failure));
                        return;
                    }
                    // Re-reads the whole local list from the store rather than appending, so the
                    // store's own replacement rules decide the result.
                    localEquipped = store.equippedCosmetics();
                    replaceEquipped(combinedEquipment());
                    completion.complete(selection);
                }
        );
    }

    private void beginTextureVariant(
            Path source,
            String textureVariantId,
            CompletableFuture<LocalEquippedCosmeticStore.EquippedCosmetic> completion
    ) {
        RenderSystem.assertOnRenderThread();
        // A server item is found by its normalized path.
        var serverCurrent = serverEquipped.stream()
                .filter(item -> item.source().toAbsolutePath().normalize()
                        .equals(source.toAbsolutePath().normalize()))
                .findFirst()
                .orElse(null);
        if (serverCurrent != null) {
            // Re-verified with the new variant id, its side and its type; if it can no longer be
            // verified, the request fails and nothing changes.
            var updated = ServerVerifiedCosmeticRuntime.selection(
                    serverCurrent.entry(),
                    textureVariantId,
                    serverCurrent.side(),
                    serverCurrent.cosmeticType()
            );
            if (updated.isEmpty()) {
                completion.completeExceptionally(new SecurityException(
                        "The server no longer verifies ownership of this cosmetic"
                ));
                return;
            }
            // Replaced at the same index so render order is kept.
            var replacement = new ArrayList<>(serverEquipped);
            replacement.set(replacement.indexOf(serverCurrent), updated.orElseThrow());
            generation++;
            serverEquipped = List.copyOf(replacement);
            replaceEquipped(combinedEquipment());
            completion.complete(updated.orElseThrow());
            return;
        }
        if (!SybevexDevMode.enabled()) {
            completion.completeExceptionally(
                    new SecurityException("Developer cosmetic editing is disabled")
            );
            return;
        }
        // Same guards as `beginEquip`: earlier reloads are ignored, and a newer change cancels
        // this request.
        localLoadGeneration++;
        var requestedGeneration = ++generation;
        submitStoreOperation(
                () -> store.selectTextureVariant(source, textureVariantId),
                (selection, failure) -> {
                    if (generation != requestedGeneration) {
                        completion.completeExceptionally(
                                new CancellationException(
                                        "A newer cosmetic selection replaced this request"
                                )
                        );
                        return;
                    }
                    if (failure != null || selection == null) {
                        completion.completeExceptionally(operationFailure(failure));
                        return;
                    }
                    localEquipped = store.equippedCosmetics();
                    replaceEquipped(combinedEquipment());
                    completion.complete(selection);
                }
        );
    }

    private void beginUnequip(Path source, CompletableFuture<Void> completion) {
        RenderSystem.assertOnRenderThread();
        // Local membership is checked first. A source that is local but also a server item goes
        // through the store path, and its server copy stays equipped.
        var locallyEquipped = localEquipped.stream().anyMatch(
                item -> item.source().toAbsolutePath().normalize()
                        .equals(source.toAbsolutePath().normalize())
        );
        // Server removal completes synchronously and drops every server item with that normalized
        // path.
        if (!locallyEquipped && serverManaged) {
            generation++;
            serverEquipped = serverEquipped.stream()
                    .filter(item -> !item.source().toAbsolutePath().normalize()
                            .equals(source.toAbsolutePath().normalize()))
                    .toList();
            replaceEquipped(combinedEquipment());
            completion.complete(null);
            return;
        }
        if (!SybevexDevMode.enabled()) {
            completion.completeExceptionally(
                    new SecurityException("Developer cosmetic editing is disabled")
            );
            return;
        }
        started = true;
        localLoaded = true;
        localLoadGeneration++;
        var requestedGeneration = ++generation;
        submitStoreOperation(
                () -> {
                    // Reads the remaining list within the same background step, so it reflects
                    // exactly this unequip.
                    store.unequip(source);
                    return store.equippedCosmetics();
                },
                (remaining, failure) -> {
                    if (generation != requestedGeneration) {
                        completion.completeExceptionally(
                                new CancellationException(
                                        "A newer cosmetic selection replaced this request"
                                )
                        );
                        return;
                    }
                    if (failure != null || remaining == null) {
                        completion.completeExceptionally(operationFailure(failure));
                        return;
                    }
                    localEquipped = remaining;
                    replaceEquipped(combinedEquipment());
                    completion.complete(null);
                }
        );
    }

    private void beginUnequip(CompletableFuture<Void> completion) {
        RenderSystem.assertOnRenderThread();
        if (!SybevexDevMode.enabled()) {
            completion.completeExceptionally(
                    new SecurityException("Developer cosmetic editing is disabled")
            );
            return;
        }
        started = true;
        localLoaded = true;
        localLoadGeneration++;
        var requestedGeneration = ++generation;
        submitStoreOperation(
                () -> {
                    // Returns null on success, so only `failure` is checked below rather than the
                    // result.
                    store.unequip();
                    return null;
                },
                (ignored, failure) -> {
                    if (generation != requestedGeneration) {
                        completion.completeExceptionally(
                                new CancellationException(
                                        "A newer cosmetic selection replaced this request"
                                )
                        );
                        return;
                    }
                    if (failure != null) {
                        completion.completeExceptionally(operationFailure(failure));
                        return;
                    }
                    // Empties only the local list; server selections remain.
                    localEquipped = List.of();
                    replaceEquipped(combinedEquipment());
                    completion.complete(null);
                }
        );
    }

    private List<LocalEquippedCosmeticStore.EquippedCosmetic> combinedEquipment() {
        return combineDistinctEquipment(
                serverEquipped,
                localEquipped,
                selection -> selection.metadata().projectId()
        );
    }

    /**
     * Server items come first in their order; a local item is appended only when its project id is
     * new. Example: server [A(p1), B(p2)] with local [C(p2), D(p3), E(p3)] gives [A, B, D].
     * Duplicates inside the server list are kept.
     */
    static <T> List<T> combineDistinctEquipment(
            List<T> server,
            List<T> local,
            Function<T, String> projectId
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(local, "local");
        Objects.requireNonNull(projectId, "projectId");
        var combined = new ArrayList<T>(server.size() + local.size());
        combined.addAll(server);
        var projectIds = new LinkedHashSet<String>();
        server.forEach(item -> projectIds.add(projectId.apply(item)));
        for (var selection : local) {
            if (projectIds.add(projectId.apply(selection))) {
                combined.add(selection);
            }
        }
        return List.copyOf(combined);
    }

    private <T> void submitStoreOperation(
            StoreOperation<T> operation,
            BiConsumer<T, Throwable> completion
    ) {
        RenderSystem.assertOnRenderThread();
        // Incremented at once, so `isBusy` reports true from the submitting frame on.
        pendingOperations++;
        // Chaining on the previous tail, with its failure mapped to null, runs store operations
        // one at a time in submission order, and a failure never stops the next one. The work runs
        // on the `class_156.method_18349()` executor.
        var background = storeTail.handle((ignored, previousFailure) -> null)
                .thenApplyAsync(ignored -> {
                    try {
                        return operation.run();
                    } catch (Exception failure) {
                        // Checked exceptions are wrapped so the future can carry them; `unwrap`
                        // removes the wrapper before the callback sees it.
                        throw new CompletionException(failure);
                    }
                }, class_156.method_18349());
        // The tail is replaced synchronously on the render thread, so the next submission always
        // chains after this one.
        storeTail = background.handle((ignored, failure) -> null);
        // The callback always runs through `minecraft.execute`, where the counter is decremented
        // and the state can be read and written without locks.
        background.whenComplete((result, failure) -> minecraft.execute(() -> {
            pendingOperations--;
            completion.accept(result, unwrap(failure));
        }));
    }

    private void replaceEquipped(List<LocalEquippedCosmeticStore.EquippedCosmetic> replacement) {
        RenderSystem.assertOnRenderThread();
        // Drop the outgoing loadout and its prepared resources before publishing the replacement.
        equipped = List.of();
        renderSuppressed = false;
        // A new loadout gives every cosmetic a fresh render attempt.
        clearRenderIssues();
        renderDiagnosticPending = AUTOMATION_DIAGNOSTICS;
        // All animation state restarts, so no transition carries over from the previous loadout.
        animationClock.reset();
        fallTracker.reset();
        stateTracker.reset();
        resetPreparedTextures();
        equipped = List.copyOf(replacement);
        // Until the local player is rendered again, recordings publish nothing rather than the
        // outgoing list; `changed()` lets listeners resample.
        recordingSelections = List.of();
        recordingSelectionsSampled = false;
        CosmeticRecordingBridge.changed();
    }

    /**
     * With no client the action is silently dropped. Exceptions thrown by the action are not
     * caught here, so they reach the executor.
     */
    private static void dispatch(Consumer<LocalEquippedCosmeticRuntime> action) {
        var minecraft = class_310.method_1551();
        if (minecraft == null) return;
        minecraft.execute(() -> action.accept(get(minecraft)));
    }

    private static void dispatch(
            Consumer<LocalEquippedCosmeticRuntime> action,
            CompletableFuture<?> completion
    ) {
        var minecraft = class_310.method_1551();
        // Fails the caller's future at once instead of leaving it pending forever.
        if (minecraft == null) {
            completion.completeExceptionally(new IllegalStateException("Minecraft client is not initialized"));
            return;
        }
        minecraft.execute(() -> {
            try {
                action.accept(get(minecraft));
            } catch (RuntimeException failure) {
                completion.completeExceptionally(failure);
            }
        });
    }

    private static synchronized LocalEquippedCosmeticRuntime get(class_310 minecraft) {
        // Compared by identity: a different client object gets a fresh runtime, and the old
        // instance's state is not carried over.
        if (instance == null || instance.minecraft != minecraft) {
            instance = new LocalEquippedCosmeticRuntime(minecraft);
        }
        return instance;
    }

    /** A server-sent equipment selection. */
    public record ServerEquipmentSelection(
            LocalCosmeticCatalogue.Entry entry,
            String textureVariantId,
            CosmeticSettings.Side side,
            CosmeticSettings.HideWith hideWith,
            CosmeticSettings.Placement placement,
            String cosmeticType
    ) {
        /**
         * No side, no hiding, identity placement, and a type inferred from the entry.
         */
        public ServerEquipmentSelection(
                LocalCosmeticCatalogue.Entry entry,
                String textureVariantId
        ) {
            this(
                    entry,
                    textureVariantId,
                    null,
                    CosmeticSettings.HideWith.NONE,
                    CosmeticSettings.Placement.IDENTITY,
                    inferredCosmeticType(entry)
            );
        }

        /**
         * Like the two-argument form, but with a given side.
         */
        public ServerEquipmentSelection(
                LocalCosmeticCatalogue.Entry entry,
                String textureVariantId,
                CosmeticSettings.Side side
        ) {
            this(
                    entry,
                    textureVariantId,
                    side,
                    CosmeticSettings.HideWith.NONE,
                    CosmeticSettings.Placement.IDENTITY,
                    inferredCosmeticType(entry)
            );
        }

        /**
         * `side` may be null; the other references are required. The type is stripped and
         * lower-cased, then must be one lowercase letter followed by up to 31 of a-z, 0-9, "_" or
         * "-"; " Cape " becomes "cape", while "3d-hat" is rejected.
         */
        public ServerEquipmentSelection {
            Objects.requireNonNull(entry, "entry");
            Objects.requireNonNull(textureVariantId, "textureVariantId");
            Objects.requireNonNull(hideWith, "hideWith");
            Objects.requireNonNull(placement, "placement");
            cosmeticType = Objects.requireNonNull(cosmeticType, "cosmeticType")
                    .strip()
                    .toLowerCase(Locale.ROOT);
            if (!cosmeticType.matches("[a-z][a-z0-9_-]{0,31}")) {
                throw new IllegalArgumentException("Cosmetic type is invalid");
            }
        }

        /** Infers the type from the source's parent folder and the declared body slots. */
        static String inferredCosmeticType(LocalCosmeticCatalogue.Entry entry) {
            // A parent folder named exactly "capes" gives "cape"; otherwise the
            // "sybevex:slot/back" body slot gives "back", and anything else is "accessory". A path
            // without a parent skips the folder test.
            return entry.source().getParent() != null
                    && "capes".equals(entry.source().getParent().getFileName().toString())
                    ? "cape"
                    : entry.metadata().bodySlots().contains("sybevex:slot/back")
                            ? "back"
                            : "accessory";
        }
    }

    @FunctionalInterface
    private interface StoreOperation<T> {
        /**
         * Unlike `Supplier`, this may throw checked exceptions, which `submitStoreOperation` wraps
         * in `CompletionException`.
         */
        T run() throws Exception;
    }

    private static Throwable operationFailure(Throwable failure) {
        // Turns a missing result with no exception into an explicit failure, so callers never see
        // a future complete with null.
        return failure == null
                ? new IllegalStateException("The cosmetic operation returned no result")
                : failure;
    }

    private static Throwable unwrap(Throwable failure) {
        var current = failure;
        // Peels nested `CompletionException` layers down to the first other cause. A null failure
        // stays null, and a wrapper without a cause is returned as is.
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * `eventId` is "none" rather than null when no event applies.
     */
    public record RealtimeAnimationState(String stateId, String eventId) {
    }

    private record PreparedDevelopmentPreview(
            DevelopmentPreviewRequest request,
            LocalEquippedCosmeticStore.EquippedCosmetic cosmetic,
            ImportedEmote emote
    ) {
        private PreparedDevelopmentPreview {
            // Only accessory and emote kinds are cross-checked; other kinds are rejected earlier
            // in `loadDevelopmentPreview`.
            Objects.requireNonNull(request, "request");
            if ("accessory".equals(request.assetKind())) {
                Objects.requireNonNull(cosmetic, "cosmetic");
            } else if ("emote".equals(request.assetKind())) {
                Objects.requireNonNull(emote, "emote");
            }
        }
    }

    public record DevelopmentPreviewStatus(
            boolean active,
            boolean stale,
            String assetKind,
            String fileName,
            String packageSha256,
            String message
    ) {
        public DevelopmentPreviewStatus {
            // All strings are non-null so status checks can call `equals` directly; inactive
            // states use empty strings.
            Objects.requireNonNull(assetKind, "assetKind");
            Objects.requireNonNull(fileName, "fileName");
            Objects.requireNonNull(packageSha256, "packageSha256");
            Objects.requireNonNull(message, "message");
        }

        static DevelopmentPreviewStatus inactive() {
            // Inactive with an empty message.
            return inactive("");
        }

        static DevelopmentPreviewStatus inactive(String message) {
            return new DevelopmentPreviewStatus(false, false, "", "", "", message);
        }

        static DevelopmentPreviewStatus active(DevelopmentPreviewRequest request, String message) {
            // Copies the request's identity fields so the next poll can compare package hashes.
            return new DevelopmentPreviewStatus(
                    true,
                    false,
                    request.assetKind(),
                    request.fileName(),
                    request.packageSha256(),
                    message
            );
        }

        static DevelopmentPreviewStatus stale(DevelopmentPreviewStatus previous, String diagnostic) {
            // A failure after a good load keeps `active` true with the old identity; e.g. an
            // active "hat.zip" that fails stays active and stale, carrying the new diagnostic.
            // Without a previous active status the result is inactive and stale.
            return previous != null && previous.active()
                    ? new DevelopmentPreviewStatus(
                            true,
                            true,
                            previous.assetKind(),
                            previous.fileName(),
                            previous.packageSha256(),
                            diagnostic
                    )
                    : new DevelopmentPreviewStatus(false, true, "", "", "", diagnostic);
        }
    }
}
