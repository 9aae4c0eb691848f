/*
 * Drives an opt-in multi-client check, enabled only when the SYBEVEX_MULTI_CLIENT_PROBE
 * environment variable is exactly "1", and logs one marker line as each milestone is first
 * reached. The join, realtime and snapshot callbacks set the gate flags. onEndClientTick then
 * walks a fixed chain: equip an owned fixture cosmetic, wait for a peer within reach, play an
 * owned emote, inspect each remote player's cosmetic and emote runtime state, and finally unequip
 * the fixture. Every stage is recorded in a static boolean that is only ever set to true, so each
 * marker is logged at most once per process.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.core.CosmeticAppearance;
import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;
import dev.sybevex.editor.minecraft.LocalPlayerEmoteRuntime;
import dev.sybevex.editor.minecraft.RecordedPlayerEmoteRuntime;
import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;
import dev.sybevex.editor.minecraft.ServerEmoteBroadcastBridge;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_742;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opt-in probe that walks a multi-client check through fixed stages and logs one
 * SYBEVEX_MULTI_CLIENT_PROBE line per milestone. All state is static and one-shot, and nothing
 * resets it while the process runs.
 */
final class SybevexMultiClientProbe {
    private static final Logger LOGGER = LoggerFactory.getLogger("SybevexMultiClientProbe");
    /**
     * Read once at class load, so changing the variable later has no effect. Any other value,
     * including "true", leaves every hook a no-op.
     */
    private static final boolean ENABLED = "1".equals(System.getenv("SYBEVEX_MULTI_CLIENT_PROBE"));

    /**
     * Stage flags are only ever set to true. The tick handler reads them as gates, so once a stage
     * passes it is never redone.
     */
    private static boolean realtimeConnected;
    private static boolean coreSnapshotReceived;
    private static boolean peerAdjacent;
    private static boolean remoteLoadoutSeen;
    private static boolean renderVerified;
    private static boolean authoredAnimationVerified;
    private static boolean authoredParticleVerified;
    private static boolean authoredSoundVerified;
    private static boolean authoredAppearanceVerified;
    private static boolean fixtureEquipRequested;
    private static boolean fixtureEquipped;
    /**
     * Records whether the fixture was already equipped before the probe chose it, so the restore
     * step leaves such equipment unchanged.
     */
    private static boolean fixtureInitiallyEquipped;
    /**
     * Set before the asynchronous unequip starts, so later ticks do not send a second request
     * while the first is pending.
     */
    private static boolean fixtureRestoreRequested;
    private static boolean fixtureRestored;
    private static boolean ownedEmoteStarted;
    private static boolean remoteEmoteStarted;
    private static boolean remoteEmoteParticleVerified;
    private static boolean remoteEmoteSoundVerified;
    private static boolean remoteEmotePropAnimated;
    private static boolean remoteEmoteVisibilityVerified;
    /**
     * Both ids stay null until their stage picks a fixture. fixtureEmoteId may still be null when
     * peer emote markers are logged, if that emote came from another client.
     */
    private static String fixtureCosmeticId;
    private static String fixtureEmoteId;

    private SybevexMultiClientProbe() {
    }

    static void onJoin() {
        if (!ENABLED) {
            return;
        }
        // A join without a stored access token fails immediately instead of logging a false
        // milestone.
        if (SybevexClientAuthentication.accessToken() == null) {
            throw new IllegalStateException("Multi-client probe joined without a retained Sybevex session");
        }
        LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE authentication-retained");
    }

    static void onRealtimeConnected() {
        if (!ENABLED) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        // The flag is set inside minecraft.execute rather than on the calling thread, like the
        // other stage flags. The inner check keeps duplicate connect callbacks from logging twice.
        minecraft.execute(() -> {
            if (realtimeConnected) {
                return;
            }
            realtimeConnected = true;
            LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE realtime-connected");
        });
    }

    static void onAuthoritativeRoomSnapshot(List<SybevexWardrobeApiProtocol.Equipment> players) {
        if (!ENABLED) {
            return;
        }
        // Counts cosmetics across all players. For example, two players with 3 and 1 cosmetics
        // give equipped=4. The count is taken before execute, so it reflects the list at call
        // time.
        int equipped = players.stream().mapToInt(player -> player.cosmetics().size()).sum();
        class_310.method_1551().execute(() -> {
            // Unlike the other stages, this marker is logged on every snapshot. Only the flag is
            // one-shot.
            coreSnapshotReceived = true;
            LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE core-room-snapshot players={} equipped={}", players.size(), equipped);
        });
    }

    static void onCorePreviewApplied(String previewId) {
        if (ENABLED) {
            LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE core-preview-applied preview={}", previewId);
        }
    }

    static void onCorePreviewCleared(String previewId) {
        if (ENABLED) {
            LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE core-preview-cleared preview={}", previewId);
        }
    }

    static void onRemoteEmoteStarted(SybevexRealtimeEmote emote) {
        // Only the first remote start is logged. Stops are logged every time.
        if (ENABLED && !remoteEmoteStarted) {
            remoteEmoteStarted = true;
            LOGGER.info(
                    "SYBEVEX_MULTI_CLIENT_PROBE core-remote-emote-started player={} emote={} playback={}",
                    emote.minecraftUuid(),
                    emote.assetId(),
                    emote.playbackId()
            );
        }
    }

    static void onRemoteEmoteStopped(SybevexRealtimeEmote emote) {
        if (!ENABLED) {
            return;
        }
        LOGGER.info(
                "SYBEVEX_MULTI_CLIENT_PROBE core-remote-emote-stopped player={} emote={} playback={}",
                emote.minecraftUuid(),
                emote.assetId(),
                emote.playbackId()
        );
    }

    static void onEndClientTick(class_310 minecraft) {
        // Nothing runs until both realtime-connected and a room snapshot have been seen, and the
        // local player and world are present.
        if (!ENABLED || !realtimeConnected || !coreSnapshotReceived || minecraft.field_1724 == null || minecraft.field_1687 == null) {
            return;
        }
        // The stages are strictly ordered: the fixture must be equipped, a peer adjacent and then
        // the owned emote started before peers are inspected.
        ensureAnimatedFixtureEquipped(minecraft);
        // The equip may still be in flight, because fixtureEquipped is set in the completion
        // callback. Until it lands, no peer or emote checks run.
        if (!fixtureEquipped) {
            return;
        }
        // The owned emote is started before the loop, but it needs peerAdjacent from an earlier
        // tick. So on the tick a peer first comes near, the emote starts only on the next tick.
        ensureOwnedEmoteStarted(minecraft);
        for (class_742 candidate : minecraft.field_1687.method_18456()) {
            if (candidate == minecraft.field_1724) {
                continue;
            }
            // Squared distance: within four blocks.
            if (!peerAdjacent && minecraft.field_1724.method_5858(candidate) <= 16.0D) {
                peerAdjacent = true;
                LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE peer-adjacent player={}", candidate.method_5667());
            }
            // Cosmetic and emote checks on a peer wait until the local emote has started and that
            // peer has a loadout. Peers without one are skipped every tick.
            if (!ownedEmoteStarted || !RemotePlayerCosmeticRuntime.hasLoadout(candidate.method_5667())) {
                continue;
            }
            if (!remoteLoadoutSeen) {
                remoteLoadoutSeen = true;
                LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE core-remote-cosmetic-received player={}", candidate.method_5667());
            }
            if (!authoredAnimationVerified) {
                Set<String> selected = RemotePlayerCosmeticRuntime.selectedAnimations(candidate.method_5667());
                if (!selected.isEmpty()) {
                    authoredAnimationVerified = true;
                    LOGGER.info(
                            "SYBEVEX_MULTI_CLIENT_PROBE core-authored-animation-selected player={} clips={}",
                            candidate.method_5667(),
                            selected
                    );
                }
            }
            if (!authoredParticleVerified) {
                Set<String> cues = RemotePlayerCosmeticRuntime.triggeredParticleCues(candidate.method_5667());
                if (!cues.isEmpty()) {
                    authoredParticleVerified = true;
                    LOGGER.info(
                            "SYBEVEX_MULTI_CLIENT_PROBE core-authored-particle-triggered player={} cues={}",
                            candidate.method_5667(),
                            cues
                    );
                }
            }
            if (!authoredSoundVerified) {
                Set<String> cues = RemotePlayerCosmeticRuntime.triggeredSoundCues(candidate.method_5667());
                if (!cues.isEmpty()) {
                    authoredSoundVerified = true;
                    LOGGER.info(
                            "SYBEVEX_MULTI_CLIENT_PROBE core-authored-sound-triggered player={} cues={}",
                            candidate.method_5667(),
                            cues
                    );
                }
            }
            if (!authoredAppearanceVerified) {
                Set<String> occlusions = RemotePlayerCosmeticRuntime.appliedAppearanceOcclusions(candidate.method_5667());
                // Both head layers must be occluded. This is the same pair the fixture filter
                // requires, so the peer is showing the fixture's appearance.
                if (occlusions.contains("head:base") && occlusions.contains("head:outer")) {
                    authoredAppearanceVerified = true;
                    LOGGER.info(
                            "SYBEVEX_MULTI_CLIENT_PROBE core-authored-appearance-applied player={} occlusions={}",
                            candidate.method_5667(),
                            occlusions
                    );
                }
            }
            // The local player is turned toward each checked peer on every tick before the emote
            // cues are read. With several peers, the last one in the list wins.
            face(minecraft.field_1724, candidate);
            if (!remoteEmoteParticleVerified) {
                Set<String> cues = RecordedPlayerEmoteRuntime.triggeredParticleCues(candidate.method_5667());
                if (!cues.isEmpty()) {
                    remoteEmoteParticleVerified = true;
                    LOGGER.info(
                            "SYBEVEX_MULTI_CLIENT_PROBE core-authored-emote-particle-triggered player={} emote={} cues={}",
                            candidate.method_5667(),
                            fixtureEmoteId,
                            cues
                    );
                }
            }
            if (!remoteEmoteSoundVerified) {
                Set<String> cues = RecordedPlayerEmoteRuntime.triggeredSoundCues(candidate.method_5667());
                if (!cues.isEmpty()) {
                    remoteEmoteSoundVerified = true;
                    LOGGER.info(
                            "SYBEVEX_MULTI_CLIENT_PROBE core-authored-emote-sound-triggered player={} emote={} cues={}",
                            candidate.method_5667(),
                            fixtureEmoteId,
                            cues
                    );
                }
            }
            if (!remoteEmotePropAnimated
                    && RecordedPlayerEmoteRuntime.renderedAnimatedProp(candidate.method_5667())) {
                remoteEmotePropAnimated = true;
                LOGGER.info(
                        "SYBEVEX_MULTI_CLIENT_PROBE core-authored-emote-prop-animated player={} emote={}",
                        candidate.method_5667(),
                        fixtureEmoteId
                );
            }
            if (!remoteEmoteVisibilityVerified
                    && RecordedPlayerEmoteRuntime.renderedVisibilityCueCycle(candidate.method_5667())) {
                remoteEmoteVisibilityVerified = true;
                LOGGER.info(
                        "SYBEVEX_MULTI_CLIENT_PROBE core-authored-emote-visibility-cues player={} emote={}",
                        candidate.method_5667(),
                        fixtureEmoteId
                );
            }
        }
        // Render and restore checks stay blocked until the owned emote is running, even if a
        // remote submission was already present.
        if (!ownedEmoteStarted) {
            return;
        }
        // Any submitted player id other than the local one counts. The early return pushes the
        // restore check to a later tick.
        if (!renderVerified) {
            for (UUID playerId : RemotePlayerCosmeticRuntime.submittedPlayerIds()) {
                if (!playerId.equals(minecraft.field_1724.method_5667())) {
                    renderVerified = true;
                    LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE core-remote-cosmetic-rendered player={}", playerId);
                    return;
                }
            }
        }
        // Restore runs only after every authored check and the render check have passed. The emote
        // checks do not gate it.
        restoreFixtureWhenVerified(minecraft);
    }

    private static void ensureOwnedEmoteStarted(class_310 minecraft) {
        // Needs a peer nearby first, so the broadcast emote has someone to receive it.
        if (ownedEmoteStarted || !peerAdjacent) {
            return;
        }
        // The first owned emote with exactly one actor, at least one prop and at least one
        // visibility cue is chosen. If none qualifies, this is retried every tick without logging.
        SybevexWardrobeRuntime.EmoteItem fixture = SybevexWardrobeRuntime.snapshot()
                .emotes()
                .stream()
                .filter(SybevexWardrobeRuntime.EmoteItem::owned)
                .filter(item -> item.packageData().emote().actors().size() == 1)
                .filter(item -> !item.packageData().emote().props().isEmpty())
                .filter(item -> !item.packageData().emote().visibilityCues().isEmpty())
                .findFirst()
                .orElse(null);
        if (fixture == null) {
            return;
        }
        // The local playback id is passed to the broadcast bridge, so local and broadcast playback
        // share one id. The flag is set only after both calls return.
        UUID playbackId = LocalPlayerEmoteRuntime.play(fixture.packageData().emote());
        fixtureEmoteId = fixture.cosmeticId();
        ServerEmoteBroadcastBridge.started(fixtureEmoteId, playbackId);
        ownedEmoteStarted = true;
        LOGGER.info(
                "SYBEVEX_MULTI_CLIENT_PROBE core-owned-emote-started emote={} playback={} props={} cues={}",
                fixtureEmoteId,
                playbackId,
                fixture.packageData().emote().props().size(),
                fixture.packageData().emote().visibilityCues().size()
        );
    }

    private static void ensureAnimatedFixtureEquipped(class_310 minecraft) {
        // The request flag, not fixtureEquipped, guards this, so the stream search stops once a
        // fixture is chosen, even while the equip is pending.
        if (fixtureEquipRequested) {
            return;
        }
        SybevexWardrobeRuntime.Snapshot snapshot = SybevexWardrobeRuntime.snapshot();
        // The fixture must be owned, have at least one non-static animation option, at least one
        // particle and one audio effect, and occlude both head layers. These match the later
        // remote checks one for one.
        SybevexWardrobeRuntime.Item fixture = snapshot.items().stream()
                .filter(SybevexWardrobeRuntime.Item::owned)
                .filter(item -> item.packageData().imported().animationOptions()
                        .stream()
                        .anyMatch(option -> !option.isStatic()))
                .filter(item -> !item.packageData().imported().effects().particles().isEmpty())
                .filter(item -> !item.packageData().imported().effects().audio().isEmpty())
                .filter(item -> item.packageData().imported().appearance().occludes(
                        CosmeticAppearance.PlayerPart.HEAD,
                        CosmeticAppearance.PlayerLayer.BASE
                ))
                .filter(item -> item.packageData().imported().appearance().occludes(
                        CosmeticAppearance.PlayerPart.HEAD,
                        CosmeticAppearance.PlayerLayer.OUTER
                ))
                .findFirst()
                .orElse(null);
        if (fixture == null) {
            return;
        }
        fixtureEquipRequested = true;
        fixtureCosmeticId = fixture.cosmeticId();
        // An already-equipped fixture skips the equip call and is marked ready at once.
        fixtureInitiallyEquipped = snapshot.equippedCosmeticIds().contains(fixtureCosmeticId);
        if (fixtureInitiallyEquipped) {
            fixtureEquipped = true;
            LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE animated-fixture-ready cosmetic={} existing=true", fixtureCosmeticId);
            return;
        }
        // The completion is handed to minecraft.execute, so the flag is updated through the same
        // executor as the other stage flags.
        SybevexWardrobeRuntime.equip(fixtureCosmeticId).whenComplete((ignored, failure) -> minecraft.execute(() -> {
            if (failure != null) {
                // The exception is thrown inside the executed task rather than returned. Because
                // fixtureEquipRequested stays true, no retry happens.
                throw new IllegalStateException("Could not equip the animated multi-client fixture", failure);
            }
            fixtureEquipped = true;
            LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE animated-fixture-ready cosmetic={} existing=false", fixtureCosmeticId);
        }));
    }

    private static void restoreFixtureWhenVerified(class_310 minecraft) {
        // All five authored and render checks must pass. The two restore flags keep the unequip
        // from running more than once.
        if (!renderVerified
                || !authoredAnimationVerified
                || !authoredParticleVerified
                || !authoredSoundVerified
                || !authoredAppearanceVerified
                || fixtureRestored
                || fixtureRestoreRequested) {
            return;
        }
        // Equipment the player had before the probe is left as it was. Only a fixture the probe
        // equipped itself is removed.
        if (fixtureInitiallyEquipped) {
            fixtureRestored = true;
            LOGGER.info(
                    "SYBEVEX_MULTI_CLIENT_PROBE probe-equipment-restored cosmetic={} unchanged=true",
                    fixtureCosmeticId
            );
            return;
        }
        fixtureRestoreRequested = true;
        SybevexWardrobeRuntime.unequip(fixtureCosmeticId).whenComplete((ignored, failure) -> minecraft.execute(() -> {
            if (failure != null) {
                throw new IllegalStateException("Could not restore multi-client fixture Equipment", failure);
            }
            fixtureRestored = true;
            LOGGER.info("SYBEVEX_MULTI_CLIENT_PROBE probe-equipment-restored cosmetic={} unchanged=false", fixtureCosmeticId);
        }));
    }

    // Turns the local player toward the remote player's eyes.
    private static void face(class_742 localPlayer, class_742 remotePlayer) {
        // The differences are taken from the local player to the remote one. The second coordinate
        // uses method_23320 on both players.
        double x = remotePlayer.method_23317() - localPlayer.method_23317();
        double y = remotePlayer.method_23320() - localPlayer.method_23320();
        double z = remotePlayer.method_23321() - localPlayer.method_23321();
        double horizontal = Math.sqrt(x * x + z * z);
        // For a peer straight along +z (x=0, z=1), atan2 gives 90°, so the first setter gets
        // 90-90=0. A peer at +x (x=1, z=0) gives -90.
        localPlayer.method_36456((float) Math.toDegrees(Math.atan2(z, x)) - 90.0F);
        // The vertical angle is measured against the horizontal distance and then negated. A peer
        // higher up (y>0) therefore gives a negative value, and one at the same height gives 0.
        localPlayer.method_36457((float) -Math.toDegrees(Math.atan2(y, horizontal)));
    }
}
