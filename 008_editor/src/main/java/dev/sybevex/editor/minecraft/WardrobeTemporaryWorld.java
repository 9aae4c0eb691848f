/*
 * Runs a throwaway integrated-server world that stages a wardrobe scene: a bundled structure, up
 * to sixteen mannequin actors placed at marker positions read from the structure's NBT, and a
 * fixed camera that the client player is pinned to. A phase machine advanced by onEndClientTick
 * carries a session through storage cleanup, world creation, server-side preparation and the quick
 * menu, then through shutdown back to the title screen. Server-thread work is queued from client
 * code and guarded by requestGeneration, so callbacks left over from an abandoned session do
 * nothing. Camera and actor pose state lives in static fields shared by both threads, while the
 * pose math is exposed package-wide as static helpers.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import dev.sybevex.editor.minecraft.compat.NativeNbt;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import net.minecraft.class_1132;
import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_32;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3532;
import net.minecraft.class_403;
import net.minecraft.class_424;
import net.minecraft.class_442;
import net.minecraft.class_5125;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_5498;
import net.minecraft.class_5819;
import net.minecraft.class_7196;
import net.minecraft.class_7712;
import net.minecraft.class_7924;
import net.minecraft.class_8579;
import net.minecraft.class_9296;

/**
 * All state is static and open only starts from IDLE, so one wardrobe session runs at a time; the
 * private constructor keeps the class from being instantiated.
 */
public final class WardrobeTemporaryWorld {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeWorld");
    /**
     * Directory name of the level under temporaryLevelRoot; any leftover copy is deleted before
     * each new world is created.
     */
    private static final String LEVEL_ID = "sybevex_wardrobe_preview_tmp";
    /**
     * Classpath path of the same structure that STRUCTURE_ID loads as a template; readScene parses
     * this resource a second time to find the camera and actor markers.
     */
    private static final String STRUCTURE_FILE = "/data/sybevex/structure/wardrobe_background.nbt";
    private static final class_2960 STRUCTURE_ID = SybevexResourceIds.id("wardrobe_background");
    /**
     * Where the structure is placed; scene coordinates are added to this block position whenever
     * the player or an actor is moved.
     */
    private static final class_2338 STRUCTURE_ORIGIN = new class_2338(0, 80, 0);
    /**
     * Byte budget handed to the NBT reader: 32 * 1024 * 1024 = 33,554,432 bytes.
     */
    private static final long MAX_NBT_BYTES = 32L * 1024L * 1024L;
    /**
     * Ticks WAITING_FOR_WORLD may last before the session fails.
     */
    private static final int LOAD_TIMEOUT_TICKS = 2400;
    /**
     * Window, in ticks since the session entered WAITING_FOR_STORAGE, during which a locked
     * temporary level is retried.
     */
    private static final int STORAGE_RETRY_TIMEOUT_TICKS = 200;
    /**
     * Ticks READY_TO_OPEN waits before the quick menu opens.
     */
    private static final int UI_DELAY_TICKS = 10;
    /**
     * Field of view that cameraFov reports in every non-idle phase.
     */
    private static final float CAMERA_FOV_DEGREES = 70.0F;
    private static final double ENTRY_CAMERA_DOLLY_BLOCKS = 0.32D;
    private static final double ENTRY_ACTOR_LOOK_HEIGHT = 0.95D;
    private static final double EMOTE_CAMERA_LATERAL_SHIFT_BLOCKS = 1.25D;
    private static final double EMOTE_FOCUS_TARGET_OFFSET_BLOCKS = 2.15D;
    private static final double OUTFIT_FOCUS_TARGET_RIGHT_BLOCKS = 0.5D;
    private static final float ENTRY_ACTOR_SETTLE_DEGREES = 12.0F;
    private static final float PREVIEW_GAZE_EASING = 0.18F;
    /**
     * Keys looked up in each structure entity's BukkitValues compound; the role separates camera
     * markers from actor markers and the id names them.
     */
    private static final String MARKER_ID_KEY = "cosmiqbackgroundexporter:scene_marker_id";
    private static final String MARKER_ROLE_KEY = "cosmiqbackgroundexporter:scene_marker_role";
    /**
     * Marker ids actor_1 to actor_16 in order; a marker's list position plus one is the actor
     * index used throughout.
     */
    private static final List<String> ACTOR_IDS = IntStream.rangeClosed(1, 16)
                    .mapToObj(index -> "actor_" + index)
                    .toList();
    /**
     * Marker id to the UUID of the spawned actor entity, used to find actors again on the server
     * level.
     */
    private static final Map<String, UUID> actorEntityIds = new ConcurrentHashMap<>();
    /**
     * Numeric entity id of each spawned actor to its 1-based slot, so the entity spawned for
     * actor_7 maps to 7; actorIndex reads it.
     */
    private static final Map<Integer, Integer> actorIndices = new ConcurrentHashMap<>();
    /**
     * Marker id to the profile refreshActorProfiles chose for that slot; the dev state may show
     * one slot's profile on another actor.
     */
    private static final Map<String, class_9296> actorProfiles = new ConcurrentHashMap<>();

    /**
     * Volatile because server-thread callbacks read it to decide whether their work still applies.
     */
    private static volatile Phase phase = Phase.IDLE;
    /**
     * Incremented whenever a session starts or is abandoned; queued callbacks capture the value
     * and do nothing once it has moved on.
     */
    private static volatile long requestGeneration;
    /**
     * Server of the current session, kept after the client lets go of it so finishClosing can wait
     * for its thread to end.
     */
    private static class_1132 wardrobeServer;
    /**
     * True while the world-creation call in tryStartWorld runs; finishClosing refuses to reset
     * state until it is false again.
     */
    private static boolean worldCreationInProgress;
    /**
     * Client ticks since the last phase change; drives the UI delay, the load timeout and the
     * storage retry window.
     */
    private static int phaseTicks;
    /**
     * Message shown on an error screen once closing completes; null means a normal return to the
     * title screen.
     */
    private static String pendingFailure;
    /**
     * Detail camera of the scene; null outside a prepared session, which makes the preview methods
     * return early.
     */
    private static volatile CameraPose previewCamera;
    /**
     * Pose the session starts from: the detail camera moved toward actor one and aimed at it.
     */
    private static volatile CameraPose entryCamera;
    /**
     * 0 means the entry camera, 1 the detail camera; it rests at 1 while idle.
     */
    private static volatile double previewCameraProgress = 1.0D;
    /**
     * In [-1, 1]: negative values blend toward the outfit framing and positive toward the emote
     * framing, by their magnitude.
     */
    private static volatile double previewWorkspaceCameraFocus;
    private static volatile ActorAnchor previewActorAnchor;
    /**
     * Numeric entity id of actor_1, or -1 when no preview actor exists.
     */
    private static volatile int previewActorEntityId = -1;
    private static volatile boolean previewActorCrouching;
    private static volatile float previewActorYaw;
    /**
     * Yaw added by dragging or orienting, kept apart from the authored yaw so camera transitions
     * recompute the body yaw without losing it.
     */
    private static volatile float previewActorYawOffset;
    private static volatile float previewActorHeadYaw;
    private static volatile float previewActorHeadPitch;
    /**
     * Authored yaw of actor_1's marker.
     */
    private static volatile float previewActorDefaultYaw;
    /**
     * Yaw that turns actor_1 toward the entry camera.
     */
    private static volatile float previewActorEntryYaw;
    /**
     * While true, previousHudHidden holds the user's own HUD setting, so repeated hides do not
     * overwrite it.
     */
    private static boolean hudOverrideActive;
    private static boolean previousHudHidden;

    private WardrobeTemporaryWorld() {
    }

    /**
     * Starts a session only from IDLE and only while the client has no level and method_1496() is
     * false; the generation bump invalidates anything still queued by an earlier session.
     */
    static void open(class_310 minecraft) {
        if (phase != Phase.IDLE) {
            return;
        }
        if (minecraft.field_1687 != null || minecraft.method_1496()) {
            return;
        }

        requestGeneration++;
        phaseTicks = 0;
        pendingFailure = null;
        startWorld(minecraft);
    }

    /**
     * Closing twice is ignored. From IDLE there is nothing to tear down, so it only shows the
     * title screen; otherwise it invalidates pending callbacks, drops client actors and starts
     * disconnecting, and finishClosing completes the work on a later tick.
     */
    public static void close(class_310 minecraft) {
        if (phase == Phase.CLOSING) {
            return;
        }
        if (phase == Phase.IDLE) {
            minecraft.method_1507(new class_442());
            return;
        }

        requestGeneration++;
        phase = Phase.CLOSING;
        NativeWardrobeActors.clear();
        phaseTicks = 0;
        disconnectTemporaryWorld(minecraft);
    }

    public static class_2561 savingMessage() {
        return class_2561.method_43470("Saving Wardrobe...");
    }

    public static boolean isActive() {
        return phase != Phase.IDLE;
    }

    public static double cameraFov(double normalFov) {
        return cameraFov(phase, normalFov);
    }

    /**
     * Every non-idle phase, loading and closing included, uses the fixed 70 degrees; in IDLE a
     * normalFov of 90 stays 90.
     */
    static double cameraFov(Phase currentPhase, double normalFov) {
        return currentPhase == Phase.IDLE ? normalFov : CAMERA_FOV_DEGREES;
    }

    public static boolean isLoading() {
        return isLoading(phase);
    }

    /**
     * True from storage cleanup until the menu opens; IDLE, OPEN, EXPLORING and CLOSING are not
     * loading.
     */
    static boolean isLoading(Phase currentPhase) {
        return currentPhase == Phase.WAITING_FOR_STORAGE
                || currentPhase == Phase.WAITING_FOR_WORLD
                || currentPhase == Phase.PREPARING_WORLD
                || currentPhase == Phase.READY_TO_OPEN;
    }

    public static boolean discardsSavesOnClose() {
        return discardsSavesOnClose(phase);
    }

    /**
     * Only CLOSING reports that saves should be discarded.
     */
    static boolean discardsSavesOnClose(Phase currentPhase) {
        return currentPhase == Phase.CLOSING;
    }

    /**
     * Restarts the preview from the entry camera: progress drops to 0, the phase becomes OPEN, and
     * the client sets the camera mode and hides the HUD. On the server thread the player is moved
     * to that pose, actor_1's drag offset and head turn are reset, and profiles are rebuilt. The
     * pose is computed before the task is queued so the server uses the same camera the client
     * starts from.
     */
    static void enterPreviewMode(class_310 minecraft) {
        if (!isActive() || minecraft.field_1724 == null || previewCamera == null) {
            return;
        }
        class_1132 server = minecraft.method_1576();
        if (server == null) {
            return;
        }
        UUID playerId = minecraft.field_1724.method_5667();
        previewCameraProgress = 0.0D;
        CameraPose camera = activePreviewCamera();
        phase = Phase.OPEN;
        phaseTicks = 0;
        minecraft.field_1690.method_31043(class_5498.field_26664);
        hideHudForPreview(minecraft);
        // The player is looked up by UUID on the server; if it has already left, nothing
        // server-side changes.
        server.method_40000(() -> {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player == null) {
                return;
            }
            applyPreviewState(server.method_30002(), player, camera);
            resetPreviewActor(server.method_30002());
            refreshActorProfiles(server.method_30002(), player);
        });
    }

    /**
     * Same as the six-argument form with workspace focus 0, so neither focus framing applies.
     */
    static void updatePreviewPresentation(
            class_310 minecraft,
            double cameraProgress,
            double entryProgress,
            float cursorYawDegrees,
            float cursorPitchDegrees
    ) {
        updatePreviewPresentation(
                minecraft,
                cameraProgress,
                entryProgress,
                cursorYawDegrees,
                cursorPitchDegrees,
                0.0D
        );
    }

    /**
     * Recomputes the camera and actor_1's body yaw from the given transition values on each call
     * instead of accumulating them; only the head eases toward its target from its previous value.
     */
    static void updatePreviewPresentation(
            class_310 minecraft,
            double cameraProgress,
            double entryProgress,
            float cursorYawDegrees,
            float cursorPitchDegrees,
            double workspaceCameraFocus
    ) {
        if (!isActive() || minecraft.field_1724 == null || previewCamera == null) {
            return;
        }

        previewCameraProgress = clampUnit(cameraProgress);
        // Focus is clamped to [-1, 1], so 1.7 becomes 1 and -3 becomes -1.
        previewWorkspaceCameraFocus = Math.max(-1.0D, Math.min(1.0D, workspaceCameraFocus));
        CameraPose camera = activePreviewCamera();
        applyClientCamera(minecraft, camera);

        // While the camera is focused, the default yaw turns toward facing the active camera by
        // |focus|: at focus 0 it stays the authored yaw, and at ±1 the actor faces the camera
        // fully.
        float defaultYaw = previewActorAnchor == null
                ? previewActorDefaultYaw
                : lerpDegrees(
                        previewActorDefaultYaw,
                        actorFacingYaw(previewActorAnchor, camera),
                        Math.abs(previewWorkspaceCameraFocus)
                );
        // During entry the actor turns from 12 degrees short of facing the entry camera to facing
        // it; an entry yaw of 30 at entryProgress 0.5 gives 24.
        float settledEntryYaw = lerpDegrees(
                previewActorEntryYaw - ENTRY_ACTOR_SETTLE_DEGREES,
                previewActorEntryYaw,
                clampUnit(entryProgress)
        );
        // Body yaw blends from the settled entry yaw to the default yaw by camera progress, then
        // the drag offset is added on top.
        previewActorYaw = actorYawWithOffset(
                lerpDegrees(settledEntryYaw, defaultYaw, previewCameraProgress),
                previewActorYawOffset
        );
        // While the camera is still moving, the head closes 18% of its gap to the cursor target
        // per call; once the camera has arrived it snaps to the target.
        float gazeAmount = previewCameraProgress >= 1.0D ? 1.0F : PREVIEW_GAZE_EASING;
        // The head yaw target is the body yaw plus the cursor yaw clamped to ±45 degrees.
        previewActorHeadYaw = approachDegrees(
                previewActorHeadYaw,
                actorHeadYaw(previewActorYaw, cursorYawDegrees),
                gazeAmount
        );
        previewActorHeadPitch = approach(
                previewActorHeadPitch,
                actorHeadPitch(cursorPitchDegrees),
                gazeAmount
        );

        // Client entity looked up by numeric id; a missing level or entity yields null, which
        // applyActorPose ignores.
        class_1297 actor = minecraft.field_1687 == null
                ? null
                : minecraft.field_1687.method_8469(previewActorEntityId);
        applyActorPose(actor, previewActorYaw, previewActorHeadYaw, previewActorHeadPitch);

        // The server copy is posed only once camera progress reaches 1; before that only the
        // client entity moves.
        if (previewCameraProgress >= 1.0D) {
            syncPreviewActorPose(
                    minecraft,
                    previewActorYaw,
                    previewActorHeadYaw,
                    previewActorHeadPitch
            );
        }
    }

    /**
     * Negative ids never match. In development builds an entity owned by WardrobePackageNpcRuntime
     * is not treated as the preview actor even when its id matches.
     */
    static boolean isPreviewActor(int entityId) {
        return entityId >= 0
                && entityId == previewActorEntityId
                && (!SybevexBuildProfile.development() || !WardrobePackageNpcRuntime.owns(entityId));
    }

    /**
     * Returns the 1-based slot of a spawned actor, or 0 for negative or unknown ids.
     */
    static int actorIndex(int entityId) {
        return entityId < 0 ? 0 : actorIndices.getOrDefault(entityId, 0);
    }

    /**
     * Only actor_1 to actor_16 are accepted; readScene drops actor markers with any other id.
     */
    static boolean supportsActorMarker(String markerId) {
        return ACTOR_IDS.contains(markerId);
    }

    /**
     * On the server thread, for each slot whose actor still exists: passes the negated
     * state.actorVisible(index), with a 0-based index, to method_5648, then picks a profile. A
     * slot with a friend actor keeps its own profile; any other slot shows the profile of the slot
     * its skinSource names, so a skinSource of 2 shows actor_2's profile. A missing profile leaves
     * the actor's current one.
     */
    static void applyDevActorState(class_310 minecraft, WardrobeDevState state) {
        if (!isActive()) {
            return;
        }
        class_1132 server = minecraft.method_1576();
        if (server == null) {
            return;
        }
        server.method_40000(() -> {
            for (int index = 0; index < ACTOR_IDS.size(); index++) {
                String actorKey = "actor_" + (index + 1);
                UUID actorId = actorEntityIds.get(actorKey);
                class_1297 actor = actorId == null ? null : server.method_30002().method_14190(actorId);
                if (actor == null) {
                    continue;
                }
                actor.method_5648(!state.actorVisible(index));
                int actorIndex = index + 1;
                class_9296 profile = WardrobeActorCosmeticPreviewRuntime.hasFriendActor(actorIndex)
                        ? actorProfiles.get(actorKey)
                        : actorProfiles.get("actor_" + state.actor(actorIndex).skinSource());
                if (profile != null && actor instanceof NativeWardrobeActorServer mannequin) {
                    mannequin.setProfile(profile);
                }
            }
        });
    }

    /**
     * Rebuilds every slot's profile on the server thread for the current player; nothing happens
     * without an active session, a server and a client player.
     */
    static void applyFriendActorProfiles(class_310 minecraft) {
        if (!isActive()) {
            return;
        }
        class_1132 server = minecraft.method_1576();
        if (server == null || minecraft.field_1724 == null) {
            return;
        }
        UUID playerId = minecraft.field_1724.method_5667();
        server.method_40000(() -> {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player != null) {
                refreshActorProfiles(server.method_30002(), player);
            }
        });
    }

    /**
     * Dragging adds 0.7 degrees per horizontal pixel, so 10 pixels turn the body 7 degrees. The
     * same wrapped change is added to the yaw offset, so later presentation updates keep it, and
     * to the head yaw, so the head keeps its angle to the body. Client and server copies are posed
     * at once.
     */
    static void rotatePreviewActor(class_310 minecraft, double horizontalPixels) {
        if (!isActive() || previewActorEntityId < 0) {
            return;
        }
        float previousYaw = previewActorYaw;
        previewActorYaw = actorYawAfterHorizontalDrag(previousYaw, horizontalPixels);
        float dragYaw = class_3532.method_15393(previewActorYaw - previousYaw);
        previewActorYawOffset = class_3532.method_15393(previewActorYawOffset + dragYaw);
        previewActorHeadYaw = class_3532.method_15393(previewActorHeadYaw + dragYaw);
        class_1297 clientEntity = minecraft.field_1687 == null
                ? null
                : minecraft.field_1687.method_8469(previewActorEntityId);
        applyActorPose(clientEntity, previewActorYaw, previewActorHeadYaw, previewActorHeadPitch);
        syncPreviewActorPose(minecraft, previewActorYaw, previewActorHeadYaw, previewActorHeadPitch);
    }

    /**
     * Converts a package yaw with CosmeticPreviewCameraProjection and uses the result as an
     * absolute drag offset.
     */
    static void orientPreviewActor(class_310 minecraft, double packageYawDegrees) {
        orientPreviewActorOffset(
                minecraft,
                CosmeticPreviewCameraProjection.entityYawDegrees(packageYawDegrees)
        );
    }

    /**
     * Raises a crouching preview actor by two sixteenths of its scale; other entities keep the
     * vanilla offset.
     */
    public static class_243 groundedRenderOffset(PlayerRenderState state, class_243 vanillaOffset) {
        // At scale 1 a crouching preview actor is raised by 0.125 blocks.
        return isPreviewActor(state.id) && state.isCrouching
                ? vanillaOffset.method_1031(0.0D, state.scale * 2.0D / 16.0D, 0.0D)
                : vanillaOffset;
    }

    /**
     * Does nothing when the flag is unchanged. applyActorPose reads the flag, so both the client
     * and server actors are posed again to pick it up.
     */
    static void setPreviewActorCrouching(class_310 minecraft, boolean crouching) {
        if (!isActive() || previewActorCrouching == crouching) {
            return;
        }
        previewActorCrouching = crouching;
        applyActorPose(
                minecraft.field_1687 == null ? null : minecraft.field_1687.method_8469(previewActorEntityId),
                previewActorYaw,
                previewActorHeadYaw,
                previewActorHeadPitch
        );
        syncPreviewActorPose(
                minecraft,
                previewActorYaw,
                previewActorHeadYaw,
                previewActorHeadPitch
        );
    }

    static float previewActorYawOffsetDegrees() {
        return previewActorYawOffset;
    }

    /**
     * Replaces the drag offset instead of adding to it: the body yaw becomes authored yaw plus
     * offset, wrapped, and the head is reset to match the body with level pitch. A default of 100
     * and an offset of 20 give 120.
     */
    static void orientPreviewActorOffset(class_310 minecraft, double yawOffsetDegrees) {
        if (!isActive() || previewActorEntityId < 0) {
            return;
        }
        previewActorYawOffset = (float) class_3532.method_15338(yawOffsetDegrees);
        previewActorYaw = class_3532.method_15393(previewActorDefaultYaw + previewActorYawOffset);
        previewActorHeadYaw = previewActorYaw;
        previewActorHeadPitch = 0.0F;
        class_1297 clientEntity = minecraft.field_1687 == null
                ? null
                : minecraft.field_1687.method_8469(previewActorEntityId);
        applyActorPose(clientEntity, previewActorYaw, previewActorHeadYaw, previewActorHeadPitch);
        syncPreviewActorPose(minecraft, previewActorYaw, previewActorHeadYaw, previewActorHeadPitch);
    }

    /**
     * Leaves the pinned preview: the phase becomes EXPLORING, the HUD setting is restored and the
     * screen closed, and on the server the two flags applyPreviewState set are cleared and the
     * game mode switches to class_1934.field_9220.
     */
    static void enterFreeRoamMode(class_310 minecraft) {
        if (!isActive() || minecraft.field_1724 == null) {
            return;
        }
        class_1132 server = minecraft.method_1576();
        if (server == null) {
            return;
        }
        UUID playerId = minecraft.field_1724.method_5667();
        phase = Phase.EXPLORING;
        phaseTicks = 0;
        restoreHud(minecraft);
        minecraft.method_1507(null);
        server.method_40000(() -> {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player != null) {
                player.method_5875(false);
                player.method_5684(false);
                player.method_7336(class_1934.field_9220);
            }
        });
    }

    /**
     * Called at the end of each client tick. Actors tick and the phase counter advances first, and
     * while OPEN the camera is pinned again every tick. After that at most one phase step runs,
     * because each branch that acts returns.
     */
    public static void onEndClientTick(class_310 minecraft) {
        NativeWardrobeActors.tick(minecraft);
        if (phase != Phase.IDLE) {
            phaseTicks++;
        }
        if (phase == Phase.OPEN) {
            lockClientCamera(minecraft);
        }

        // Storage retries happen here until tryStartWorld moves on or fails.
        if (phase == Phase.WAITING_FOR_STORAGE) {
            tryStartWorld(minecraft);
            return;
        }
        // Creation has finished once the client has a level, a player and a server; prepareWorld
        // leaves this phase, so preparation starts only once.
        if (phase == Phase.WAITING_FOR_WORLD
                && minecraft.field_1687 != null
                && minecraft.field_1724 != null
                && minecraft.method_1576() != null) {
            prepareWorld(minecraft, minecraft.method_1576(), minecraft.field_1724.method_5667());
            return;
        }
        // The menu opens only after UI_DELAY_TICKS and when neither a screen nor method_18506() is
        // present.
        if (phase == Phase.READY_TO_OPEN
                && phaseTicks >= UI_DELAY_TICKS
                && minecraft.field_1755 == null
                && minecraft.method_18506() == null) {
            phase = Phase.OPEN;
            WardrobeQuickMenuScreen.open(minecraft, new class_442());
            return;
        }
        // If the menu is closed while OPEN, it is reopened on the next tick; EXPLORING does not
        // reopen it.
        if (phase == Phase.OPEN && minecraft.field_1755 == null && minecraft.method_18506() == null) {
            WardrobeQuickMenuScreen.open(minecraft, new class_442());
            return;
        }
        // Closing completes once the client has dropped its level and method_1496() is false.
        if (phase == Phase.CLOSING && minecraft.field_1687 == null && !minecraft.method_1496()) {
            finishClosing(minecraft);
            return;
        }
        // Losing the level while OPEN or EXPLORING without going through close is handled the same
        // way as close.
        if ((phase == Phase.OPEN || phase == Phase.EXPLORING)
                && minecraft.field_1687 == null
                && !minecraft.method_1496()) {
            requestGeneration++;
            phase = Phase.CLOSING;
            NativeWardrobeActors.clear();
            disconnectTemporaryWorld(minecraft);
            return;
        }
        // After 2400 ticks fail moves the session to CLOSING, so a world that loads later is never
        // prepared.
        if (phase == Phase.WAITING_FOR_WORLD && phaseTicks > LOAD_TIMEOUT_TICKS) {
            fail(minecraft, "The temporary wardrobe world took too long to load", null);
        }
    }

    /**
     * phaseTicks restarts here so the storage retry window counts from this point.
     */
    private static void startWorld(class_310 minecraft) {
        phase = Phase.WAITING_FOR_STORAGE;
        phaseTicks = 0;
        tryStartWorld(minecraft);
    }

    /**
     * One attempt: delete any leftover temporary level, then create a new world through
     * class_7196. A leftover level that is still locked throws before the phase changes, so the
     * session stays in WAITING_FOR_STORAGE and the next tick tries again.
     */
    private static void tryStartWorld(class_310 minecraft) {
        try {
            class_32 levels = temporaryLevelSource(minecraft);
            deleteTemporaryLevel(levels);
            phase = Phase.WAITING_FOR_WORLD;
            phaseTicks = 0;

            class_1940 settings = new class_1940(
                    "Sybevex Wardrobe Preview",
                    class_1934.field_9216,
                    false,
                    class_1267.field_5801,
                    false,
                    new class_1928(),
                    class_7712.field_40260
            );
            // The generation is captured so a close requested while creation runs can be noticed
            // afterwards.
            long generation = requestGeneration;
            worldCreationInProgress = true;
            try {
                new class_7196(minecraft, levels).method_41895(
                        LEVEL_ID,
                        settings,
                        new class_5285(class_5285.method_46721(), false, false),
                        registries -> registries.method_30530(class_7924.field_41250)
                                .method_31140(class_5317.field_25054)
                                .method_45546(),
                        new class_442()
                );
            } finally {
                // Runs even when creation throws: clears the flag finishClosing waits on and keeps
                // a handle on any server that started, so a later close can stop it.
                worldCreationInProgress = false;
                if (wardrobeServer == null) {
                    wardrobeServer = minecraft.method_1576();
                }
                // A close or failure during creation has already bumped the generation, so the new
                // world is disconnected straight away.
                if (requestGeneration != generation) {
                    disconnectTemporaryWorld(minecraft);
                }
            }
            // No server after a creation call that returned normally means no world was created.
            if (requestGeneration == generation && wardrobeServer == null) {
                fail(minecraft, "Could not create the temporary wardrobe world", null);
            }
        } catch (IOException exception) {
            // Storage that is still locked is retried on later ticks until the retry window ends.
            if (!(exception.getCause() instanceof class_8579)
                    && shouldRetryStorageAccess(phaseTicks)) {
                return;
            }
            // A storage IOException whose cause is class_8579, the validation failure raised by
            // deleteTemporaryLevel, is never retried; other storage errors fail once 200 ticks
            // have passed.
            fail(minecraft, "Could not create the temporary wardrobe world", exception);
        } catch (RuntimeException exception) {
            fail(minecraft, "Could not create the temporary wardrobe world", exception);
        }
    }

    /**
     * Inclusive: at the limit of 200 an elapsed count of 200 still retries and 201 does not.
     */
    static boolean shouldRetryStorageAccess(int elapsedTicks) {
        return elapsedTicks <= STORAGE_RETRY_TIMEOUT_TICKS;
    }

    /**
     * Runs on the client thread and hands scene setup to the server thread. The task checks the
     * generation before and inside its try, along with the phase and that the client still points
     * at the same server, so a stale task leaves the world untouched. Success posts READY_TO_OPEN
     * back to the client; failure posts a fail that only fires for the same generation.
     */
    private static void prepareWorld(class_310 minecraft, class_1132 server, UUID playerId) {
        wardrobeServer = server;
        phase = Phase.PREPARING_WORLD;
        phaseTicks = 0;
        long generation = requestGeneration;
        server.method_40000(() -> {
            if (requestGeneration != generation) {
                return;
            }
            try {
                if (server != minecraft.method_1576()
                        || requestGeneration != generation
                        || phase != Phase.PREPARING_WORLD) {
                    return;
                }
                ((NativeWardrobeServer) server).sybevex$ownWardrobe();
                class_3218 level = server.method_30002();
                // Development builds may supply a scene from WardrobePackageImport; when none is
                // returned the bundled structure is used.
                SceneData scene = SybevexBuildProfile.development() ? WardrobePackageImport.prepare(level, STRUCTURE_ORIGIN) : null;
                if (scene == null) {
                    // The template comes from the level's structure manager by id, while the
                    // markers come from reading the same structure's NBT resource directly.
                    class_3499 structure = level.method_14183().method_15094(STRUCTURE_ID)
                            .orElseThrow(() -> new IOException("Bundled wardrobe structure is missing"));
                    scene = readScene();
                    // Placed with its origin at STRUCTURE_ORIGIN; a false result aborts
                    // preparation.
                    boolean placed = structure.method_15172(
                            level,
                            STRUCTURE_ORIGIN,
                            STRUCTURE_ORIGIN,
                            new class_3492().method_15133(true).method_27264(true),
                            class_5819.method_43047(),
                            3
                    );
                    if (!placed) {
                        throw new IOException("Bundled wardrobe structure could not be placed");
                    }
                }

                class_3222 player = server.method_3760().method_14602(playerId);
                if (player == null) {
                    throw new IOException("Wardrobe player did not join the temporary world");
                }
                CameraPose camera = scene.camera();
                ActorAnchor actorOne = scene.actors().get("actor_1");
                previewCamera = camera;
                spawnActors(level, player, scene.actors());
                // spawnActors has already thrown if actor_1 or actor_2 lacks a marker, so actorOne
                // is non-null from here on.
                previewActorAnchor = actorOne;
                // The entry camera derives from the detail camera and actor one; the actor's entry
                // yaw is then chosen to face that entry camera.
                entryCamera = wardrobeEntryCamera(camera, actorOne);
                previewCameraProgress = 0.0D;
                previewWorkspaceCameraFocus = 0.0D;
                previewActorEntryYaw = actorFacingYaw(actorOne, entryCamera);
                // With progress 0 activePreviewCamera returns the entry camera, so the player
                // starts there.
                applyPreviewState(level, player, activePreviewCamera());

                // Phase changes go back to the client thread; the check drops the update if the
                // session closed or restarted in the meantime.
                minecraft.execute(() -> {
                    if (phase == Phase.PREPARING_WORLD && requestGeneration == generation) {
                        if (SybevexBuildProfile.development()) {
                            WardrobePackageImport.committed();
                        }
                        phase = Phase.READY_TO_OPEN;
                        phaseTicks = 0;
                    }
                });
            } catch (IOException | RuntimeException exception) {
                // Checked and unchecked failures both end the session, but only if it is still the
                // one that queued this task.
                minecraft.execute(() -> {
                    if (requestGeneration == generation) {
                        fail(minecraft, "Could not prepare the temporary wardrobe world", exception);
                    }
                });
            }
        });
    }

    /**
     * A missing resource is reported as IOException so prepareWorld fails the session.
     */
    private static SceneData readScene() throws IOException {
        try (InputStream input = WardrobeTemporaryWorld.class.getResourceAsStream(STRUCTURE_FILE)) {
            if (input == null) {
                throw new IOException("Bundled wardrobe NBT is missing");
            }
            return readScene(input);
        }
    }

    /**
     * Parses structure NBT and extracts camera and actor markers. Positions come from each
     * entity's pos list and rotations from its nbt Rotation list; an entity whose pos lacks three
     * entries is skipped. The first camera marker is the default, but one with id preview wins
     * wherever it appears. Actor markers are kept only for supported ids, first occurrence per id.
     */
    static SceneData readScene(InputStream input) throws IOException {
        class_2487 root = class_2507.method_10629(
                input,
                class_2505.method_53899(MAX_NBT_BYTES)
        );
        // A size list without exactly three entries rejects the whole file.
        class_2499 size = NativeNbt.list(root, "size");
        if (size.size() != 3) {
            throw new IOException("Wardrobe structure has no three-axis size");
        }

        CameraPose camera = null;
        CameraPose preview = null;
        Map<String, ActorAnchor> actors = new LinkedHashMap<>();
        class_2499 entities = NativeNbt.list(root, "entities");
        for (int index = 0; index < entities.size(); index++) {
            class_2487 entity = NativeNbt.compound(entities, index);
            class_2487 nbt = NativeNbt.compound(entity, "nbt");
            // Markers are recognised by two strings in BukkitValues; entities without them read as
            // empty strings and match neither role.
            class_2487 metadata = NativeNbt.compound(nbt, "BukkitValues");
            String role = NativeNbt.string(metadata, MARKER_ROLE_KEY, "");
            String id = NativeNbt.string(metadata, MARKER_ID_KEY, "");
            CameraPose pose = cameraPose(NativeNbt.list(entity, "pos"), NativeNbt.list(nbt, "Rotation"));
            if (pose == null) {
                continue;
            }

            if ("camera".equals(role)) {
                if (camera == null) {
                    camera = pose;
                }
                // If several camera markers use id preview, the last one read is kept.
                if ("preview".equals(id)) {
                    preview = pose;
                }
            } else if ("actor".equals(role) && supportsActorMarker(id)) {
                actors.putIfAbsent(id, new ActorAnchor(pose.x(), pose.y(), pose.z(), pose.yaw(), pose.pitch()));
            }
        }
        if (preview != null) {
            camera = preview;
        }
        // With no camera marker the camera sits at the centre of the size box with yaw and pitch
        // 0; a size of 9, 6, 12 gives 4.5, 3.0, 6.0.
        if (camera == null) {
            camera = new CameraPose(
                    NativeNbt.integer(size, 0, 1) / 2.0D,
                    NativeNbt.integer(size, 1, 1) / 2.0D,
                    NativeNbt.integer(size, 2, 1) / 2.0D,
                    0.0F,
                    0.0F
            );
        }
        return new SceneData(root, camera, actors);
    }

    /**
     * Returns null unless the position list has three entries; the rotation reads pass 0 as their
     * fallback.
     */
    private static CameraPose cameraPose(class_2499 position, class_2499 rotation) {
        if (position.size() != 3) {
            return null;
        }
        return new CameraPose(
                NativeNbt.decimal(position, 0, 0.0D),
                NativeNbt.decimal(position, 1, 0.0D),
                NativeNbt.decimal(position, 2, 0.0D),
                NativeNbt.floating(rotation, 0, 0.0F),
                NativeNbt.floating(rotation, 1, 0.0F)
        );
    }

    /**
     * Moves the detail camera horizontally toward the actor by at most ENTRY_CAMERA_DOLLY_BLOCKS
     * without closing within 1.5 blocks, keeps its height, and aims it 0.95 above the actor. At a
     * horizontal distance of 4 it moves 0.32, at 1.6 it moves 0.1, and at 1.5 or less it stays. A
     * camera straight above the actor is not moved, which avoids dividing by zero.
     */
    static CameraPose wardrobeEntryCamera(CameraPose detail, ActorAnchor actor) {
        if (detail == null || actor == null) {
            return detail;
        }

        double targetY = actor.y() + ENTRY_ACTOR_LOOK_HEIGHT;
        double targetX = actor.x();
        double targetZ = actor.z();
        double horizontalX = targetX - detail.x();
        double horizontalZ = targetZ - detail.z();
        double horizontalDistance = Math.hypot(horizontalX, horizontalZ);
        double dolly = Math.min(ENTRY_CAMERA_DOLLY_BLOCKS, Math.max(0.0D, horizontalDistance - 1.5D));
        double x = horizontalDistance <= 0.000001D
                ? detail.x()
                : detail.x() + horizontalX / horizontalDistance * dolly;
        double z = horizontalDistance <= 0.000001D
                ? detail.z()
                : detail.z() + horizontalZ / horizontalDistance * dolly;
        return cameraLookingAt(x, detail.y(), z, targetX, targetY, targetZ);
    }

    /**
     * The camera and its target both shift along the axis opposite to (rightX, rightZ): the camera
     * by 1.25 blocks and the target by 2.15 from the actor at look height. With yaw 0 that vector
     * is (-1, 0), so both shift toward +x. The result is blended from the detail pose by progress;
     * progress 0 or a missing pose returns detail unchanged.
     */
    static CameraPose emoteFocusCamera(CameraPose detail, ActorAnchor actor, double progress) {
        double amount = clampUnit(progress);
        if (detail == null || actor == null || amount <= 0.0D) {
            return detail;
        }

        double yaw = Math.toRadians(detail.yaw());
        double lookX = -Math.sin(yaw);
        double lookZ = Math.cos(yaw);
        double rightX = -lookZ;
        double rightZ = lookX;
        CameraPose focused = cameraLookingAt(
                detail.x() - rightX * EMOTE_CAMERA_LATERAL_SHIFT_BLOCKS,
                detail.y(),
                detail.z() - rightZ * EMOTE_CAMERA_LATERAL_SHIFT_BLOCKS,
                actor.x() - rightX * EMOTE_FOCUS_TARGET_OFFSET_BLOCKS,
                actor.y() + ENTRY_ACTOR_LOOK_HEIGHT,
                actor.z() - rightZ * EMOTE_FOCUS_TARGET_OFFSET_BLOCKS
        );
        return interpolateCamera(detail, focused, amount);
    }

    /**
     * Keeps the detail camera's position and turns it toward a point offset sideways from the
     * actor at look height.
     */
    static CameraPose outfitFocusCamera(CameraPose detail, ActorAnchor actor, double progress) {
        double amount = clampUnit(progress);
        if (detail == null || actor == null || amount <= 0.0D) {
            return detail;
        }

        // This is the same sideways vector emoteFocusCamera uses, but the target moves along it by
        // 0.5 blocks instead of against it; with yaw 0 the target shifts toward -x, opposite to
        // the emote framing.
        double yaw = Math.toRadians(detail.yaw());
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        CameraPose focused = cameraLookingAt(
                detail.x(),
                detail.y(),
                detail.z(),
                actor.x() + rightX * OUTFIT_FOCUS_TARGET_RIGHT_BLOCKS,
                actor.y() + ENTRY_ACTOR_LOOK_HEIGHT,
                actor.z() + rightZ * OUTFIT_FOCUS_TARGET_RIGHT_BLOCKS
        );
        return interpolateCamera(detail, focused, amount);
    }

    /**
     * Combines the entry transition with the workspace focus. Negative focus picks the outfit
     * framing, zero or positive the emote framing, each built at full strength and then blended in
     * by |focus|. Without an entry camera only the focus blend applies; at camera progress 0 the
     * entry pose is returned unchanged.
     */
    static CameraPose previewCameraPose(
            CameraPose entry,
            CameraPose detail,
            ActorAnchor actor,
            double cameraProgress,
            double workspaceCameraFocus
    ) {
        if (detail == null) {
            return null;
        }
        double cameraAmount = clampUnit(cameraProgress);
        double focus = Math.max(-1.0D, Math.min(1.0D, workspaceCameraFocus));
        double focusAmount = Math.abs(focus);
        CameraPose focused = focus < 0.0D
                ? outfitFocusCamera(detail, actor, 1.0D)
                : emoteFocusCamera(detail, actor, 1.0D);
        if (entry == null) {
            return interpolateCamera(detail, focused, focusAmount);
        }
        if (cameraAmount <= 0.0D) {
            return entry;
        }
        // The focus share is divided by camera progress and capped at 1, then the whole result is
        // blended from the entry pose. With progress 0.5 and focus 0.25 the target lies halfway
        // toward the focused pose and the result halfway from entry to it; at progress 1 the focus
        // share is used as is.
        CameraPose transitionTarget = interpolateCamera(
                detail,
                focused,
                clampUnit(focusAmount / cameraAmount)
        );
        return interpolateCamera(entry, transitionTarget, cameraAmount);
    }

    /**
     * Positions and pitch blend linearly, while yaw goes through lerpDegrees so it crosses the
     * wrap point the short way; progress outside [0, 1] is clamped.
     */
    static CameraPose interpolateCamera(CameraPose from, CameraPose to, double progress) {
        double clamped = clampUnit(progress);
        return new CameraPose(
                lerp(from.x(), to.x(), clamped),
                lerp(from.y(), to.y(), clamped),
                lerp(from.z(), to.z(), clamped),
                lerpDegrees(from.yaw(), to.yaw(), clamped),
                (float) lerp(from.pitch(), to.pitch(), clamped)
        );
    }

    /**
     * Yaw 0 looks toward +z and yaw 90 toward -x; pitch is negative when the target is above. A
     * target one block toward -x gives dx -1, dz 0 and yaw atan2(1, 0) = 90; a target 1 up and 1
     * ahead gives pitch -45.
     */
    private static CameraPose cameraLookingAt(
            double x,
            double y,
            double z,
            double targetX,
            double targetY,
            double targetZ
    ) {
        double dx = targetX - x;
        double dy = targetY - y;
        double dz = targetZ - z;
        double horizontal = Math.hypot(dx, dz);
        return new CameraPose(
                x,
                y,
                z,
                (float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) Math.toDegrees(Math.atan2(-dy, horizontal))
        );
    }

    /**
     * Yaw that turns an entity at the actor's position toward the camera, in the same convention
     * as cameraLookingAt; a camera 5 blocks toward +z of the actor gives 0, and missing inputs
     * give 0.
     */
    private static float actorFacingYaw(ActorAnchor actor, CameraPose camera) {
        if (actor == null || camera == null) {
            return 0.0F;
        }
        return (float) Math.toDegrees(Math.atan2(actor.x() - camera.x(), camera.z() - actor.z()));
    }

    private static double lerp(double from, double to, double progress) {
        return from + (to - from) * progress;
    }

    /**
     * Blends along the wrapped difference: from 170 to -170 the delta is 20, so progress 0.5 lands
     * at the wrap point instead of passing through 0.
     */
    private static float lerpDegrees(float from, float to, double progress) {
        float delta = class_3532.method_15393(to - from);
        return class_3532.method_15393(from + delta * (float) progress);
    }

    static float actorYawWithOffset(float authoredYaw, float dragOffset) {
        return class_3532.method_15393(authoredYaw + dragOffset);
    }

    /**
     * 0.7 degrees per pixel, so a 50-pixel drag turns 35 degrees.
     */
    static float actorYawAfterHorizontalDrag(float currentYaw, double horizontalPixels) {
        return class_3532.method_15393(currentYaw + (float) horizontalPixels * 0.7F);
    }

    /**
     * The cursor may turn the head at most 45 degrees either side of the body; a cursor yaw of 60
     * counts as 45.
     */
    static float actorHeadYaw(float bodyYaw, float cursorYaw) {
        float limitedCursorYaw = Math.max(-45.0F, Math.min(45.0F, cursorYaw));
        return class_3532.method_15393(bodyYaw + limitedCursorYaw);
    }

    /**
     * Head pitch range is asymmetric, from -25 to 30 degrees.
     */
    static float actorHeadPitch(float cursorPitch) {
        return Math.max(-25.0F, Math.min(30.0F, cursorPitch));
    }

    /**
     * Moves a fraction of the wrapped gap per call; with amount 0.18 a 50-degree gap closes by 9
     * degrees.
     */
    private static float approachDegrees(float current, float target, float amount) {
        float delta = class_3532.method_15393(target - current);
        return class_3532.method_15393(current + delta * amount);
    }

    /**
     * Linear counterpart used for pitch; an amount of 1 returns the target.
     */
    private static float approach(float current, float target, float amount) {
        return current + (target - current) * amount;
    }

    private static double clampUnit(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Spawns one actor per supported marker and rebuilds the id maps from scratch. actor_1 and
     * actor_2 must have markers or preparation fails; the others are optional. Each actor is
     * placed at its marker offset from STRUCTURE_ORIGIN with the marker's rotation, named after
     * its id and given two tags, then its UUID and 1-based slot are recorded.
     */
    private static void spawnActors(
            class_3218 level,
            class_3222 player,
            Map<String, ActorAnchor> anchors
    ) throws IOException {
        actorEntityIds.clear();
        actorIndices.clear();
        for (String actorId : ACTOR_IDS) {
            ActorAnchor anchor = anchors.get(actorId);
            if (anchor == null) {
                if ("actor_1".equals(actorId) || "actor_2".equals(actorId)) {
                    throw new IOException("Wardrobe NBT is missing " + actorId);
                }
                continue;
            }
            NativeWardrobeActorServer actor = new NativeWardrobeActorServer(level);
            if (actor == null) {
                throw new IOException("Could not create wardrobe " + actorId);
            }
            actor.method_5808(
                    STRUCTURE_ORIGIN.method_10263() + anchor.x(),
                    STRUCTURE_ORIGIN.method_10264() + anchor.y(),
                    STRUCTURE_ORIGIN.method_10260() + anchor.z(),
                    anchor.yaw(),
                    anchor.pitch()
            );
            actor.method_5875(true);
            actor.method_5684(true);
            actor.method_5803(true);
            WardrobeIdleAnimationPolicy.apply(actor);
            actor.method_5665(class_2561.method_43470(actorId));
            actor.method_5880(false);
            actor.method_5780("sybevex_wardrobe_actor");
            actor.method_5780("sybevex_wardrobe_" + actorId);
            // A spawn that the level refuses aborts preparation.
            if (!level.method_8649(actor)) {
                throw new IOException("Could not place wardrobe " + actorId);
            }
            actorEntityIds.put(actorId, actor.method_5667());
            actorIndices.put(
                    actor.method_5628(),
                    Integer.parseInt(actorId.substring("actor_".length()))
            );
            // actor_1 becomes the preview actor; its marker yaw becomes the default and current
            // yaw, with no offset and a level head.
            if ("actor_1".equals(actorId)) {
                previewActorEntityId = actor.method_5628();
                previewActorDefaultYaw = anchor.yaw();
                previewActorYaw = anchor.yaw();
                previewActorYawOffset = 0.0F;
                previewActorHeadYaw = anchor.yaw();
                previewActorHeadPitch = 0.0F;
            }
        }
        // Profiles are applied after every actor exists, because setActorProfile finds actors
        // through actorEntityIds.
        refreshActorProfiles(level, player);
    }

    /**
     * Clears the drag offset and head turn, returning actor_1 to its authored yaw on the server.
     */
    private static void resetPreviewActor(class_3218 level) {
        UUID actorId = actorEntityIds.get("actor_1");
        if (actorId == null) {
            return;
        }
        previewActorYaw = previewActorDefaultYaw;
        previewActorYawOffset = 0.0F;
        previewActorHeadYaw = previewActorYaw;
        previewActorHeadPitch = 0.0F;
        applyActorPose(
                level.method_14190(actorId),
                previewActorYaw,
                previewActorHeadYaw,
                previewActorHeadPitch
        );
    }

    /**
     * Ignores null and anything that is not a class_1309 of one of the two wardrobe actor types.
     * Reapplies the idle animation with the current crouch flag, sets the body yaw through two
     * setters, then the head yaw and head pitch.
     */
    private static void applyActorPose(class_1297 entity, float bodyYaw, float headYaw, float headPitch) {
        if (!(entity instanceof class_1309 mannequin)
                || !(entity instanceof NativeWardrobeActorServer || entity instanceof NativeWardrobeActor)) {
            return;
        }
        WardrobeIdleAnimationPolicy.apply(mannequin, previewActorCrouching);
        mannequin.method_36456(bodyYaw);
        mannequin.method_5636(bodyYaw);
        mannequin.method_5847(headYaw);
        mannequin.method_36457(headPitch);
    }

    /**
     * Queues the pose on the server thread with the values captured now, so later client changes
     * do not alter it.
     */
    private static void syncPreviewActorPose(
            class_310 minecraft,
            float bodyYaw,
            float headYaw,
            float headPitch
    ) {
        class_1132 server = minecraft.method_1576();
        UUID actorId = actorEntityIds.get("actor_1");
        if (server == null || actorId == null) {
            return;
        }
        server.method_40000(() -> applyActorPose(
                server.method_30002().method_14190(actorId),
                bodyYaw,
                headYaw,
                headPitch
        ));
    }

    /**
     * Slot 1 shows the owner's profile, slot 2 a fixed profile named Alex, and slots 3 to 16 a
     * friend identity or a fresh random one. Every slot with an actor first gets its own profile,
     * then applyActorProfiles lays the dev state's skin mapping over it.
     */
    private static void refreshActorProfiles(class_3218 level, class_3222 owner) {
        actorProfiles.clear();
        actorProfiles.put("actor_1", NativePlayerSkinRenderCache.resolved(owner.method_7334()));
        actorProfiles.put(
                "actor_2",
                NativePlayerSkinRenderCache.resolved(new GameProfile(new UUID(0L, 0L), "Alex"))
        );
        for (int index = 3; index <= ACTOR_IDS.size(); index++) {
            actorProfiles.put("actor_" + index, friendOrDefaultProfile(index, "Actor" + index));
        }
        actorProfiles.forEach((actorId, profile) -> setActorProfile(level, actorId, profile));
        applyActorProfiles(level, WardrobeDevStateRuntime.state());
    }

    /**
     * Same slot-to-profile rule as applyDevActorState, without the visibility change.
     */
    private static void applyActorProfiles(class_3218 level, WardrobeDevState state) {
        for (int index = 1; index <= ACTOR_IDS.size(); index++) {
            class_9296 profile = WardrobeActorCosmeticPreviewRuntime.hasFriendActor(index)
                    ? actorProfiles.get("actor_" + index)
                    : actorProfiles.get("actor_" + state.actor(index).skinSource());
            if (profile != null) {
                setActorProfile(level, "actor_" + index, profile);
            }
        }
    }

    /**
     * No friend identity gives a new random profile on each refresh. A placeholder identity is
     * built locally with its own skin texture; any other identity goes to
     * NativePlayerSkinRenderCache by UUID alone.
     */
    private static class_9296 friendOrDefaultProfile(int actorIndex, String name) {
        WardrobeActorCosmeticPreviewRuntime.FriendIdentity identity = WardrobeActorCosmeticPreviewRuntime.friendIdentity(actorIndex);
        if (identity == null) return randomDefaultProfile(name);
        if ("placeholder".equals(identity.source())) return NativePlayerSkinRenderCache.resolved(npcProfile(identity));
        return NativePlayerSkinRenderCache.unresolved(identity.minecraftUuid());
    }

    /**
     * Builds a textures property from the identity's skin URL as Base64-encoded JSON; with no URL
     * the profile carries no textures.
     */
    private static GameProfile npcProfile(WardrobeActorCosmeticPreviewRuntime.FriendIdentity identity) {
        GameProfile profile = new GameProfile(identity.minecraftUuid(), identity.minecraftName());
        if (identity.skinUrl() == null) return profile;
        // A slim model appends a metadata object, so the SKIN entry reads url followed by
        // "metadata":{"model":"slim"}; any other model leaves the entry with only the url.
        String metadata = "slim".equals(identity.skinModel()) ? ",\"metadata\":{\"model\":\"slim\"}" : "";
        // Escape the URL so it stays a single JSON string value.
        String skinUrl = identity.skinUrl().replace("\\", "\\\\").replace("\"", "\\\"");
        String payload = "{\"textures\":{\"SKIN\":{\"url\":\"" + skinUrl + "\"" + metadata + "}}}";
        String encoded = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        profile.getProperties().put("textures", new Property("textures", encoded));
        return profile;
    }

    private static class_9296 randomDefaultProfile(String name) {
        return NativePlayerSkinRenderCache.resolved(new GameProfile(UUID.randomUUID(), name));
    }

    /**
     * Skips slots with no spawned actor and entities no longer on the level.
     */
    private static void setActorProfile(class_3218 level, String actorId, class_9296 profile) {
        UUID entityId = actorEntityIds.get(actorId);
        if (entityId == null) {
            return;
        }
        class_1297 entity = level.method_14190(entityId);
        if (entity instanceof NativeWardrobeActorServer mannequin) {
            mannequin.setProfile(profile);
        }
    }

    /**
     * Switches the player to class_1934.field_9219, sets two flags, and teleports it so the pose's
     * y lands method_5751() above the entity position.
     */
    private static void applyPreviewState(class_3218 level, class_3222 player, CameraPose camera) {
        player.method_7336(class_1934.field_9219);
        player.method_5875(true);
        player.method_5684(true);
        player.method_48105(
                level,
                STRUCTURE_ORIGIN.method_10263() + camera.x(),
                STRUCTURE_ORIGIN.method_10264() + camera.y() - player.method_5751(),
                STRUCTURE_ORIGIN.method_10260() + camera.z(),
                Set.of(),
                camera.yaw(),
                camera.pitch()
        );
    }

    /**
     * Runs every tick while OPEN so the client player stays on the computed pose even if input
     * moves it.
     */
    private static void lockClientCamera(class_310 minecraft) {
        applyClientCamera(minecraft, activePreviewCamera());
    }

    private static CameraPose activePreviewCamera() {
        return previewCameraPose(
                entryCamera,
                previewCamera,
                previewActorAnchor,
                previewCameraProgress,
                previewWorkspaceCameraFocus
        );
    }

    /**
     * Also forces the camera mode back and zeroes the player's velocity, so nothing carries the
     * player off the pose between ticks.
     */
    private static void applyClientCamera(class_310 minecraft, CameraPose camera) {
        if (camera == null || minecraft.field_1724 == null || minecraft.field_1687 == null) {
            return;
        }
        minecraft.field_1690.method_31043(class_5498.field_26664);
        minecraft.field_1724.method_5808(
                STRUCTURE_ORIGIN.method_10263() + camera.x(),
                STRUCTURE_ORIGIN.method_10264() + camera.y() - minecraft.field_1724.method_5751(),
                STRUCTURE_ORIGIN.method_10260() + camera.z(),
                camera.yaw(),
                camera.pitch()
        );
        minecraft.field_1724.method_18799(class_243.field_1353);
    }

    /**
     * Remembers the user's setting only on the first hide, then forces field_1842 to true; later
     * calls keep the first remembered value.
     */
    private static void hideHudForPreview(class_310 minecraft) {
        if (!hudOverrideActive) {
            previousHudHidden = minecraft.field_1690.field_1842;
            hudOverrideActive = true;
        }
        if (!minecraft.field_1690.field_1842) {
            minecraft.field_1690.field_1842 = !minecraft.field_1690.field_1842;
        }
    }

    /**
     * Returns field_1842 to the remembered value once; without an active override it does nothing.
     */
    private static void restoreHud(class_310 minecraft) {
        if (!hudOverrideActive) {
            return;
        }
        if (minecraft.field_1690.field_1842 != previousHudHidden) {
            minecraft.field_1690.field_1842 = !minecraft.field_1690.field_1842;
        }
        hudOverrideActive = false;
    }

    /**
     * Failures that carry an exception are logged, plain messages are only shown. In development
     * builds WardrobePackageImport may recover and keep the session; otherwise the message is
     * stored for finishClosing and the session closes the same way close does.
     */
    private static void fail(class_310 minecraft, String message, Throwable exception) {
        if (exception != null) {
            LOGGER.log(System.Logger.Level.ERROR, message, exception);
        }
        if (SybevexBuildProfile.development() && WardrobePackageImport.recover(minecraft)) {
            return;
        }
        pendingFailure = message;
        requestGeneration++;
        phase = Phase.CLOSING;
        NativeWardrobeActors.clear();
        phaseTicks = 0;
        disconnectTemporaryWorld(minecraft);
    }

    /**
     * Keeps a handle on the server before the client lets go of it, runs method_8525 on the client
     * level, and asks a running server to stop on its own thread. If the client has already
     * dropped everything, closing finishes now; otherwise a saving screen is shown and
     * onEndClientTick finishes later.
     */
    private static void disconnectTemporaryWorld(class_310 minecraft) {
        if (wardrobeServer == null) {
            wardrobeServer = minecraft.method_1576();
        }
        if (minecraft.field_1687 != null) {
            minecraft.field_1687.method_8525();
        }
        class_1132 server = wardrobeServer;
        if (server != null && server.method_3806()) {
            // Stop the integrated server from its own thread.
            server.method_40000(() -> server.method_3747(false));
        }
        if (minecraft.field_1687 == null && !minecraft.method_1496()) {
            finishClosing(minecraft);
        } else {
            minecraft.method_18096(new class_424(savingMessage()), false);
        }
    }

    /**
     * State is reset only after the server thread has ended, so no queued server task can write
     * the fields being cleared. Then the title screen is shown, or an error screen whose button
     * leads back to it, or in development builds a new session opens at once.
     */
    private static void finishClosing(class_310 minecraft) {
        NativeWardrobeActors.clear();
        // Wait until world creation has returned and the server thread has ended.
        if (worldCreationInProgress
                || (wardrobeServer != null && wardrobeServer.method_3777().isAlive())) {
            return;
        }

        wardrobeServer = null;
        String failure = pendingFailure;
        pendingFailure = null;
        previewCamera = null;
        entryCamera = null;
        previewCameraProgress = 1.0D;
        previewWorkspaceCameraFocus = 0.0D;
        previewActorAnchor = null;
        previewActorEntityId = -1;
        previewActorCrouching = false;
        previewActorYaw = 0.0F;
        previewActorYawOffset = 0.0F;
        previewActorHeadYaw = 0.0F;
        previewActorHeadPitch = 0.0F;
        previewActorDefaultYaw = 0.0F;
        previewActorEntryYaw = 0.0F;
        actorEntityIds.clear();
        actorIndices.clear();
        actorProfiles.clear();
        restoreHud(minecraft);
        phase = Phase.IDLE;
        phaseTicks = 0;
        // This comes after phase = IDLE because open returns early in any other phase.
        if (SybevexBuildProfile.development() && WardrobePackageImport.consumeReopen()) {
            open(minecraft);
        } else if (failure == null) {
            minecraft.method_1507(new class_442());
        } else {
            minecraft.method_1507(new class_403(
                    () -> minecraft.method_1507(new class_442()),
                    class_2561.method_43470("Sybevex Wardrobe"),
                    class_2561.method_43470(failure)
            ));
        }
    }

    /**
     * Yields the absolute, normalized path of the game directory followed by
     * sybevex/runtime/wardrobe-worlds.
     */
    static Path temporaryLevelRoot(Path gameDirectory) {
        return gameDirectory.toAbsolutePath().normalize()
                .resolve("sybevex")
                .resolve("runtime")
                .resolve("wardrobe-worlds");
    }

    /**
     * Level storage rooted at temporaryLevelRoot of the game directory, so LEVEL_ID is looked up
     * there.
     */
    private static class_32 temporaryLevelSource(class_310 minecraft) {
        return class_32.method_26999(temporaryLevelRoot(minecraft.field_1697.toPath()));
    }

    /**
     * Nothing happens when the level does not exist. A lock reported by class_5125, or an
     * OverlappingFileLockException, becomes a plain IOException that tryStartWorld retries; a
     * class_8579 while opening the level for deletion is wrapped so it is not retried.
     */
    private static void deleteTemporaryLevel(class_32 levels) throws IOException {
        if (!levels.method_230(LEVEL_ID)) {
            return;
        }
        try {
            if (class_5125.method_26804(levels.method_19636().resolve(LEVEL_ID))) {
                throw new IOException("Temporary wardrobe world is still locked");
            }
        } catch (OverlappingFileLockException exception) {
            throw new IOException("Temporary wardrobe world is still locked", exception);
        }
        try (class_32.class_5143 access = levels.method_52236(LEVEL_ID)) {
            access.method_27015();
        } catch (class_8579 exception) {
            throw new IOException("Temporary wardrobe world failed validation", exception);
        }
    }

    /**
     * A session runs IDLE, WAITING_FOR_STORAGE, WAITING_FOR_WORLD, PREPARING_WORLD, READY_TO_OPEN,
     * OPEN, optionally EXPLORING, then CLOSING back to IDLE; failures jump straight to CLOSING.
     */
    enum Phase {
        IDLE,
        WAITING_FOR_STORAGE,
        WAITING_FOR_WORLD,
        PREPARING_WORLD,
        READY_TO_OPEN,
        /**
         * Camera pinned each tick and the quick menu reopened whenever it closes.
         */
        OPEN,
        /**
         * Player moves freely and the menu is not reopened.
         */
        EXPLORING,
        CLOSING
    }

    /**
     * actors is copied into an unmodifiable map; Map.copyOf rejects null keys and values.
     */
    record SceneData(class_2487 root, CameraPose camera, Map<String, ActorAnchor> actors) {
        SceneData {
            actors = Map.copyOf(actors);
        }
    }

    /**
     * Camera position relative to STRUCTURE_ORIGIN, with yaw 0 facing +z as in cameraLookingAt.
     */
    record CameraPose(double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * Marker placement of an actor, relative to STRUCTURE_ORIGIN like CameraPose.
     */
    record ActorAnchor(double x, double y, double z, float yaw, float pitch) {
    }
}
