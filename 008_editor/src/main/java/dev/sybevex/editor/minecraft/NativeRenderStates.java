/*
 * Turns a live entity into an EntityRenderState snapshot and draws such snapshots through the
 * entity render dispatcher; player entities get a PlayerRenderState that is filled much more
 * fully. While a state is being drawn, a Scope records it as the active state, so player(),
 * currentPlayer() and current() hand that same snapshot back to code running inside the draw.
 * Scopes nest, and each close restores the one before. renderPreview draws a snapshot at the
 * origin from a pooled camera with no shadow, then restores the dispatcher's camera, orientation,
 * crosshair entity and level. captureRoot runs one such preview and keeps the pose matrix reported
 * through capture() for its target state.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.EntityRenderState;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.mixin.NativePlayerRendererAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1453;
import net.minecraft.class_1664;
import net.minecraft.class_1764;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_898;
import net.minecraft.class_9064;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Builds, scopes and renders entity render states through the native dispatcher. */
public final class NativeRenderStates {
    /**
     * Innermost open Scope, or null when no state is being drawn; each Scope keeps the one it
     * replaced, so the chain works as a stack.
     */
    private static Scope active;
    /**
     * State whose model transform captureRoot is waiting for; it is non-null only while
     * captureRoot runs, which is also what capturing() reports.
     */
    private static EntityRenderState captureTarget;
    /**
     * Copy of the pose matrix that capture() recorded for captureTarget; captureRoot resets it to
     * null both before and after each pass.
     */
    private static Matrix4f capturedRoot;
    /**
     * Cameras reused across previews, one per nesting depth, so a preview drawn inside another
     * preview never shares the outer preview's camera.
     */
    private static final List<PreviewCamera> PREVIEW_CAMERAS = new ArrayList<>();
    /**
     * Number of renderPreview calls currently running; it doubles as the index into
     * PREVIEW_CAMERAS for the next call.
     */
    private static int previewDepth;

    private NativeRenderStates() {
    }

    /** Access to the level held by the entity render dispatcher. */
    public interface DispatcherContext {
        class_1937 sybevex$level();
        void sybevex$level(class_1937 level);
    }

    private static final class PreviewCamera extends class_4184 {
        private final Quaternionf orientation = new Quaternionf();
        private final Vector3f angles = new Vector3f();

        /**
         * Places the camera at the state's position raised by eyeHeight. With a rotation, the
         * quaternion is inverted and given a half-turn about Y, then split into YXZ Euler angles
         * for the yaw and pitch call. The orientation and three direction vectors are then
         * overwritten from the quaternion itself. Without a rotation, a player state is viewed
         * along its head yaw (bodyRot plus the relative yRot) and xRot, while other states keep
         * whatever the first call set.
         */
        private void prepare(class_1297 entity, EntityRenderState state, Quaternionf rotation) {
            method_19321(entity.method_37908(), entity, false, false, state.partialTick);
            method_19327(state.x, state.y + state.eyeHeight, state.z);
            if (rotation != null) {
                orientation.set(rotation).conjugate().rotateY(3.1415927F);
                orientation.getEulerAnglesYXZ(angles);
                // The Euler angles are in radians, and the multiplier converts them to degrees.
                method_19325(180.0F - angles.y * 57.295776F, -angles.x * 57.295776F);
                method_23767().set(orientation);
                // Each of the three vectors is a unit axis, (0,0,-1), (0,1,0) or (-1,0,0), rotated
                // by the same orientation.
                method_19335().set(0.0F, 0.0F, -1.0F).rotate(orientation);
                method_19336().set(0.0F, 1.0F, 0.0F).rotate(orientation);
                method_35689().set(-1.0F, 0.0F, 0.0F).rotate(orientation);
            } else if (state instanceof PlayerRenderState player) {
                method_19325(player.bodyRot + player.yRot, player.xRot);
            }
        }
    }

    /**
     * Builds a fresh snapshot of the entity at partialTick. Player entities get a
     * PlayerRenderState that populate fills further, and every other entity gets only the common
     * fields.
     */
    public static EntityRenderState extract(class_898 dispatcher, class_1297 entity,
                                            float partialTick) {
        EntityRenderState state = entity instanceof class_742
                ? new PlayerRenderState() : new EntityRenderState();
        state.entity = entity;
        state.partialTick = partialTick;
        // Each coordinate is computed from partialTick, the previous-tick field and the current
        // value.
        state.x = class_3532.method_16436(partialTick, entity.field_6014, entity.method_23317());
        state.y = class_3532.method_16436(partialTick, entity.field_6036, entity.method_23318());
        state.z = class_3532.method_16436(partialTick, entity.field_5969, entity.method_23321());
        state.ageInTicks = entity.field_6012 + partialTick;
        state.boundingBoxWidth = entity.method_17681();
        state.boundingBoxHeight = entity.method_17682();
        state.eyeHeight = entity.method_5751();
        state.isInvisible = entity.method_5767();
        state.isDiscrete = entity.method_21751();
        state.displayFireAnimation = entity.method_5862();
        // Distance is only queried when the dispatcher has a camera; with none, 0 is stored.
        state.distanceToCameraSq = dispatcher.field_4686 == null
                ? 0.0D : dispatcher.method_23168(entity);
        state.nameTag = entity.method_5476();
        state.nameTagAttachment = entity.method_56072().method_55675(
                class_9064.field_47745, 0, entity.method_36454());
        state.packedLight = dispatcher.method_23839(entity, partialTick);
        if (state instanceof PlayerRenderState playerState) {
            populate(playerState, (class_742) entity, partialTick);
        }
        return state;
    }

    /**
     * Copies the player fields the renderer reads. Beyond plain reads, it derives rotations, cape
     * motion and shoulder parrots, then hands the state to runtimes that may override its skin,
     * animation, name tag and cape.
     */
    private static void populate(PlayerRenderState state, class_742 player,
                                 float partialTick) {
        state.id = player.method_5628();
        state.playerId = player.method_5667();
        state.name = player.method_7334().getName();
        state.skin = player.method_52814();
        state.scale = player.method_55693();
        state.isBaby = player.method_6109();
        state.bodyRot = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
        float headRot = class_3532.method_17821(partialTick, player.field_6259, player.field_6241);
        // yRot holds the head yaw relative to the body, not an absolute yaw.
        state.yRot = class_3532.method_15393(headRot - state.bodyRot);
        state.xRot = player.method_5695(partialTick);

        state.isPassenger = player.method_5765();
        state.pose = player.method_18376();
        // A riding player's body follows the vehicle but stays within 85 degrees of the head, and
        // past 50 degrees (2500 is 50 squared) a fifth of the offset is added back. Example: head
        // 100, vehicle 10, difference 90 clamped to 85, body 15, then 15 + 17 = 32, giving yRot
        // 68.
        if (state.isPassenger && player.method_5854() instanceof class_1309 vehicle) {
            state.bodyRot = class_3532.method_17821(partialTick, vehicle.field_6220, vehicle.field_6283);
            float difference = class_3532.method_15393(headRot - state.bodyRot);
            float clamped = class_3532.method_15363(difference, -85.0F, 85.0F);
            state.bodyRot = headRot - clamped;
            if (clamped * clamped > 2500.0F) {
                state.bodyRot += clamped * 0.2F;
            }
            state.yRot = class_3532.method_15393(headRot - state.bodyRot);
        }
        state.isUpsideDown = class_922.method_38563(player);
        // Upside-down players have both head angles negated.
        if (state.isUpsideDown) {
            state.xRot *= -1.0F;
            state.yRot *= -1.0F;
        }
        // deathTime stays 0 while the counter is 0, and otherwise adds partialTick to it.
        state.deathTime = player.field_6213 > 0 ? player.field_6213 + partialTick : 0.0F;
        // Walk values are only set for living players who are not riding; otherwise the fields
        // keep what the new state started with. Baby players move through the cycle three times as
        // fast, and the speed is capped at 1.
        if (!state.isPassenger && player.method_5805()) {
            state.walkAnimationPos = player.field_42108.method_48572(partialTick)
                    * (state.isBaby ? 3.0F : 1.0F);
            state.walkAnimationSpeed = Math.min(player.field_42108.method_48570(partialTick), 1.0F);
        }
        state.isSpectator = player.method_7325();
        state.isCrouching = player.method_18276();
        state.isInWater = player.method_5799();
        state.isVisuallySwimming = player.method_20232();
        state.isFallFlying = player.method_6128();
        state.fallFlyingTimeInTicks = player.method_6003() + partialTick;
        state.isAutoSpinAttack = player.method_6123();
        state.isFullyFrozen = player.method_32314();
        state.hasRedOverlay = player.field_6235 > 0 || player.field_6213 > 0;
        state.appearsGlowing = class_310.method_1551().method_27022(player);
        state.isInvisibleToPlayer = class_310.method_1551().field_1724 != null
                && player.method_5756(class_310.method_1551().field_1724);
        state.bedOrientation = player.method_18401();
        state.swimAmount = player.method_6024(partialTick);
        state.attackTime = player.method_6055(partialTick);
        state.mainArm = player.method_6068();
        // The attacking arm is the main arm when the swinging hand equals the first hand constant,
        // otherwise the opposite arm.
        state.attackArm = player.field_6266 == class_1268.field_5808
                ? state.mainArm : state.mainArm.method_5928();
        state.isUsingItem = player.method_6115();
        state.useItemHand = player.method_6058();
        state.ticksUsingItem = player.method_6048();
        state.useItemRemainingTicks = player.method_6014();
        // The charge duration is queried only when the item in use is that one specific item;
        // otherwise 25 is stored.
        state.maxCrossbowChargeDuration = player.method_6030().method_31574(class_1802.field_8399)
                ? class_1764.method_7775(player.method_6030(), player) : 25.0F;
        state.mainHandItem = player.method_6047();
        state.offHandItem = player.method_6079();
        state.headItem = player.method_6118(class_1304.field_6169);
        state.chestItem = player.method_6118(class_1304.field_6174);
        state.legsItem = player.method_6118(class_1304.field_6172);
        state.feetItem = player.method_6118(class_1304.field_6166);
        // Each arm's pose is taken from one hand: the arm equal to mainArm uses the first hand
        // constant, and the other arm uses the second.
        state.leftArmPose = NativePlayerRendererAccessor.sybevex$armPose(
                player, state.mainArm == class_1306.field_6182
                        ? class_1268.field_5808 : class_1268.field_5810);
        state.rightArmPose = NativePlayerRendererAccessor.sybevex$armPose(
                player, state.mainArm == class_1306.field_6183
                        ? class_1268.field_5808 : class_1268.field_5810);
        state.elytraRotX = player.field_3900;
        state.elytraRotY = player.field_3899;
        state.elytraRotZ = player.field_3898;
        state.movement = player.method_49339(partialTick);
        state.swinging = player.field_6252;
        state.arrowCount = player.method_6022();
        state.stingerCount = player.method_21753();
        state.showHat = player.method_7348(class_1664.field_7563);
        state.showJacket = player.method_7348(class_1664.field_7564);
        state.showLeftSleeve = player.method_7348(class_1664.field_7568);
        state.showRightSleeve = player.method_7348(class_1664.field_7570);
        state.showLeftPants = player.method_7348(class_1664.field_7566);
        state.showRightPants = player.method_7348(class_1664.field_7565);
        state.showCape = player.method_7348(class_1664.field_7559);
        state.cloakX = class_3532.method_16436(partialTick, player.field_7524, player.field_7500);
        state.cloakY = class_3532.method_16436(partialTick, player.field_7502, player.field_7521);
        state.cloakZ = class_3532.method_16436(partialTick, player.field_7522, player.field_7499);
        state.capeWalkDistance = class_3532.method_16439(partialTick, player.field_6039, player.field_5973);
        state.capeBob = class_3532.method_16439(partialTick, player.field_7505, player.field_7483);
        // Cape values come from how far the cloak point is from the player, split along and across
        // the body yaw, and the clamps bound them. For example, a cloak one block below gives dy =
        // -1, so capeFlap is -10 clamped to -6, before the walk bob and the crouch bonus of 25 are
        // added.
        double dx = state.cloakX - state.x;
        double dy = state.cloakY - state.y;
        double dz = state.cloakZ - state.z;
        float sine = class_3532.method_15374(state.bodyRot * 0.017453292F);
        float cosine = -class_3532.method_15362(state.bodyRot * 0.017453292F);
        state.capeFlap = class_3532.method_15363((float) dy * 10.0F, -6.0F, 32.0F);
        state.capeLean = class_3532.method_15363((float) (dx * sine + dz * cosine) * 100.0F, 0.0F, 150.0F);
        state.capeLean2 = class_3532.method_15363((float) (dx * cosine - dz * sine) * 100.0F, -20.0F, 20.0F);
        state.capeFlap += class_3532.method_15374(state.capeWalkDistance * 6.0F) * 32.0F * state.capeBob;
        if (state.isCrouching) {
            state.capeFlap += 25.0F;
        }
        // Each shoulder's variant is read only when its id string names a parrot; otherwise that
        // shoulder field is left unset.
        class_2487 leftData = player.method_7356();
        class_2487 rightData = player.method_7308();
        if ("minecraft:parrot".equals(leftData.method_10558("id"))) {
            state.parrotOnLeftShoulder = class_1453.class_7989.method_47850(leftData.method_10550("Variant"));
        }
        if ("minecraft:parrot".equals(rightData.method_10558("id"))) {
            state.parrotOnRightShoulder = class_1453.class_7989.method_47850(rightData.method_10550("Variant"));
        }
        // Blocked users get the default skin and a fixed name tag and lose any bound animation.
        // They return before the wardrobe, animation, emote and cape runtimes run, so none of
        // those can change what is drawn.
        AvatarRenderIdentityRuntime.bind(state, player);
        if (SybevexBlockedUsers.contains(player.method_5667())) {
            PlayerAnimationRenderRegistry.unbind(state);
            state.skin = NativeDefaultPlayerSkin.get();
            state.nameTag = class_2561.method_43470("[blocked user]");
            return;
        }
        WardrobeActorSkinRuntime.applyTo(state);
        PlayerAnimationRenderRegistry.bindPlayer(state, player, partialTick);
        PlayerEmoteNameTagAttachment.apply(state);
        PlayerCapeTextureRuntime.applyTo(state);
        // The package NPC step runs only in development builds.
        if (SybevexBuildProfile.development()) {
            WardrobePackageNpcRuntime.applyRenderState(state);
        }
    }

    /**
     * Returns the snapshot being drawn if the active scope is for this player, a preview player's
     * own snapshot, or else a new extraction using the client's dispatcher and a partial tick read
     * from the client.
     */
    public static PlayerRenderState player(class_742 player) {
        if (active != null && active.entity == player
                && active.state instanceof PlayerRenderState state) {
            return state;
        }
        if ((Object) player instanceof NativePreviewPlayer preview) {
            return preview.snapshot();
        }
        return (PlayerRenderState) extract(class_310.method_1551().method_1561(),
                player, class_310.method_1551().method_60646().method_60637(false));
    }

    public static PlayerRenderState currentPlayer() {
        return active != null && active.state instanceof PlayerRenderState player ? player : null;
    }

    /**
     * Only the innermost scope is checked, so a state further out in the chain is not returned.
     */
    public static EntityRenderState current(class_1297 entity) {
        return active != null && active.entity == entity ? active.state : null;
    }

    /**
     * The returned scope must be closed, in reverse order of opening, because close restores the
     * scope saved at open rather than searching the chain.
     */
    public static Scope open(EntityRenderState state, class_1297 entity) {
        return new Scope(state, entity);
    }

    public static final class Scope implements AutoCloseable {
        private final EntityRenderState state;
        private final class_1297 entity;
        private final Scope previous;
        private final PlayerRenderState previousPreview;

        /**
         * Opening pushes this scope. For a preview player, the state is swapped into the entity
         * and the state it held is kept for close; that path casts state to PlayerRenderState, so
         * a preview entity must be paired with a player state.
         */
        private Scope(EntityRenderState state, class_1297 entity) {
            this.state = Objects.requireNonNull(state);
            this.entity = Objects.requireNonNull(entity);
            this.previous = active;
            this.previousPreview = entity instanceof NativePreviewPlayer preview
                    ? preview.exchange((PlayerRenderState) state) : null;
            active = this;
        }

        @Override
        public void close() {
            // The previous scope is restored in finally, so an exchange that throws still leaves
            // this scope inactive.
            try {
                if (entity instanceof NativePreviewPlayer preview) {
                    preview.exchange(previousPreview);
                }
            } finally {
                active = previous;
            }
        }
    }

    public static int light(EntityRenderState state) {
        return state.packedLight;
    }

    public static void light(EntityRenderState state, int value) {
        state.packedLight = value;
    }

    /**
     * The flag is read back through shadowSuppressed; renderPreview sets it directly and restores
     * the old value afterwards.
     */
    public static void suppressShadow(EntityRenderState state) {
        state.suppressShadow = true;
    }

    public static boolean shadowSuppressed(EntityRenderState state) {
        return state.suppressShadow;
    }

    /** Draw the geometry with the current pose into the buffer for the given render type. */
    public static void geometry(class_4587 poses, class_4597 buffers, class_1921 type,
                                SybevexGlowPipeline.NativeGeometry geometry) {
        geometry.render(poses.method_23760(), buffers.getBuffer(type));
    }

    /**
     * Draws the state at the origin of poses, from the camera for this nesting depth, using the
     * state's own packed light.
     */
    public static void renderPreview(class_898 dispatcher, EntityRenderState state,
                                     class_4587 poses, class_4597 buffers,
                                     Quaternionf camera) {
        // Everything the preview changes on the dispatcher is saved here and written back in
        // finally, so the surrounding render keeps its camera, orientation, crosshair entity and
        // level even if drawing throws.
        class_4184 previousCamera = dispatcher.field_4686;
        Quaternionf previousOrientation = dispatcher.method_24197();
        class_1297 previousCrosshair = dispatcher.field_4678;
        DispatcherContext context = (DispatcherContext) dispatcher;
        class_1937 previousLevel = context.sybevex$level();
        boolean previouslySuppressed = state.suppressShadow;
        // depth is this call's slot. The pool grows by one only when a call goes deeper than any
        // before: a first nested preview takes index 1 and adds that camera while the size is
        // still 1.
        int depth = previewDepth++;
        PreviewCamera previewCamera = null;
        try {
            if (depth == PREVIEW_CAMERAS.size()) {
                PREVIEW_CAMERAS.add(new PreviewCamera());
            }
            previewCamera = PREVIEW_CAMERAS.get(depth);
            class_1297 entity = state instanceof PlayerRenderState player
                    ? NativePreviewPlayer.forState(player)
                    : Objects.requireNonNull(state.entity);
            previewCamera.prepare(entity, state, camera);
            dispatcher.method_3941(entity.method_37908(), previewCamera, null);
            // Previews are drawn without the entity shadow.
            state.suppressShadow = true;
            render(dispatcher, state, 0.0D, 0.0D, 0.0D, poses, buffers, light(state));
        } finally {
            context.sybevex$level(previousLevel);
            dispatcher.field_4686 = previousCamera;
            dispatcher.field_4678 = previousCrosshair;
            dispatcher.method_24196(previousOrientation);
            state.suppressShadow = previouslySuppressed;
            if (previewCamera != null) {
                previewCamera.method_19337();
            }
            // Restoring the saved depth frees this slot for the next preview at the same level.
            previewDepth = depth;
        }
    }

    public static void render(class_898 dispatcher, EntityRenderState state,
                              double x, double y, double z, class_4587 poses,
                              class_4597 buffers, int light) {
        class_1297 entity = state instanceof PlayerRenderState player
                ? NativePreviewPlayer.forState(player) : Objects.requireNonNull(state.entity);
        try (Scope ignored = open(state, entity)) {
            PreviewGroundingRuntime.withRenderState(state, () -> dispatcher.method_3954(
                    entity, x, y, z, entity.method_36454(), state.partialTick, poses, buffers, light));
        }
    }

    /**
     * Render the state once as a preview and return the model transform the native player
     * renderer exposed during that pass.
     */
    public static Matrix4f captureRoot(EntityRenderState state) {
        // Capture is not re-entrant: a second call while one runs throws rather than overwriting
        // the target.
        if (captureTarget != null) {
            throw new IllegalStateException("Player root capture cannot be re-entered");
        }
        captureTarget = state;
        capturedRoot = null;
        try {
            class_310 client = class_310.method_1551();
            // The pass starts from a fresh pose stack and no camera rotation, so prepare takes its
            // non-rotation branch.
            renderPreview(client.method_1561(), state, new class_4587(),
                    client.method_22940().method_23000(), null);
            // capturedRoot must have been set by capture() during that pass; otherwise this throws
            // with the given message.
            return Objects.requireNonNull(capturedRoot,
                    "Native player renderer did not expose its model transform");
        } finally {
            // Both fields are cleared so capture() returns false after the pass.
            captureTarget = null;
            capturedRoot = null;
        }
    }

    /**
     * Records a copy of the current pose matrix only for the state captureRoot targets, compared
     * by identity. It returns false for every other state, or when no capture is running.
     */
    public static boolean capture(EntityRenderState state, class_4587 poses) {
        if (captureTarget != null && state == captureTarget) {
            capturedRoot = new Matrix4f(poses.method_23760().method_23761());
            return true;
        }
        return false;
    }

    public static boolean capturing() {
        return captureTarget != null;
    }
}
