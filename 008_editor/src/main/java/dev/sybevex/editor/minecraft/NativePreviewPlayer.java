/*
 * Presents a per-frame render snapshot as a client player entity, so player rendering code can
 * query it like a real player. Instances are cached by snapshot id in an access-ordered map and
 * rebuilt when the level or identity changes. exchange installs a snapshot, copies its positions,
 * rotations and animation values into inherited fields, and returns the previous one. The
 * overridden queries read the installed snapshot and fall back to fixed defaults when none is
 * installed.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.authlib.GameProfile;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_745;
import net.minecraft.class_8685;

/** Safe client-player view that exposes a frame snapshot to upstream render internals without network or AI side effects. */
public final class NativePreviewPlayer extends class_745 {
    /**
     * Access-ordered map: each get or put moves the entry to the end, so the first key is the
     * least recently used one, which forState evicts first.
     */
    private static final Map<Integer, NativePreviewPlayer> PLAYERS = new LinkedHashMap<>(32, 0.75F, true);
    private PlayerRenderState state;
    private class_4048 previewDimensions;
    /**
     * Items reported by method_6030 for an arm pose when the using hand holds nothing. The stacks
     * are made once, and the same instances are returned each time; two poses share the same item.
     */
    private static final Map<class_572.class_573, class_1799> PRESET_ITEMS = Map.of(
        class_572.class_573.field_3406, class_1802.field_8255.method_7854(),
        class_572.class_573.field_3403, class_1802.field_8102.method_7854(),
        class_572.class_573.field_3405, class_1802.field_8399.method_7854(),
        class_572.class_573.field_3408, class_1802.field_8399.method_7854(),
        class_572.class_573.field_27434, class_1802.field_27070.method_7854(),
        class_572.class_573.field_3407, class_1802.field_8547.method_7854(),
        class_572.class_573.field_39071, class_1802.field_39057.method_7854(),
        class_572.class_573.field_42877, class_1802.field_42716.method_7854()
    );

    /**
     * Without a playerId, the UUID is built from fixed high bits plus state.id, matching the
     * identity that forState compares against.
     */
    private NativePreviewPlayer(class_638 level, PlayerRenderState state) {
        super(level, new GameProfile(
            state.playerId == null ? new UUID(0x636f736d69717072L, state.id) : state.playerId,
            state.name
        ));
    }

    static NativePreviewPlayer forState(PlayerRenderState state) {
        class_638 level = NativePreviewLevel.get();
        NativePreviewPlayer player = PLAYERS.get(state.id);
        UUID identity = state.playerId == null ? new UUID(0x636f736d69717072L, state.id) : state.playerId;
        // A cached player is replaced when get() now returns a different level, for example once a
        // real level takes over from the detached one, or when the snapshot's identity has
        // changed.
        if (player == null
            || player.method_37908() != level
            || !player.method_5667().equals(identity)) {
            player = new NativePreviewPlayer(level, state);
            PLAYERS.put(state.id, player);
            // Keeps at most 128 players by evicting from the least recently accessed end.
            while (PLAYERS.size() > 128) {
                PLAYERS.remove(PLAYERS.keySet().iterator().next());
            }
        }
        return player;
    }

    /**
     * Installs state and returns the one it replaced, so a caller can restore it afterwards.
     * Passing the installed state again changes nothing. Passing null clears the snapshot but
     * leaves previewDimensions and the copied fields as they were.
     */
    PlayerRenderState exchange(PlayerRenderState state) {
        PlayerRenderState previous = this.state;
        if (previous == state) return previous;
        this.state = state;
        if (state == null) return previous;
        // Sizes are stored divided by state.scale, while method_55693 reports state.scale, so a
        // box 1.2 wide at scale 2 is stored as 0.6; a zero scale makes these sizes infinite or
        // NaN.
        previewDimensions = class_4048.method_18384(
            state.boundingBoxWidth / state.scale,
            state.boundingBoxHeight / state.scale
        ).method_55685(state.eyeHeight / state.scale);
        // Runs after previewDimensions is set, so the overridden method_55694 already returns the
        // new size when this runs.
        method_18382();
        method_5838(state.id);
        method_5814(state.x, state.y, state.z);
        // These fields take the same coordinates just set by method_5814, so they hold no gap from
        // the position for this frame.
        field_6014 = state.x;
        field_6036 = state.y;
        field_5969 = state.z;
        // Chained assignments give both fields of each pair the same snapshot value; the second
        // pair uses bodyRot plus yRot.
        field_6283 = field_6220 = state.bodyRot;
        field_6241 = field_6259 = state.bodyRot + state.yRot;
        method_36456(state.bodyRot);
        field_5982 = state.bodyRot;
        method_36457(state.xRot);
        field_6004 = state.xRot;
        // Fractional age is floored, so 12.9 ticks becomes 12.
        field_6012 = (int) Math.floor(state.ageInTicks);
        field_6213 = (int) state.deathTime;
        field_6235 = state.hasRedOverlay ? 1 : 0;
        method_6097(state.arrowCount);
        method_21755(state.stingerCount);
        field_6252 = state.swinging;
        // The attacking hand is field_5808 when the attack arm equals the main arm, otherwise
        // field_5810.
        field_6266 = state.attackArm == state.mainArm ? class_1268.field_5808 : class_1268.field_5810;
        field_3900 = state.elytraRotX;
        field_3899 = state.elytraRotY;
        field_3898 = state.elytraRotZ;
        field_7500 = field_7524 = state.cloakX;
        field_7521 = field_7502 = state.cloakY;
        field_7499 = field_7522 = state.cloakZ;
        field_5973 = field_6039 = state.capeWalkDistance;
        field_7483 = field_7505 = state.capeBob;
        return previous;
    }

    public PlayerRenderState snapshot() { return state; }
    protected class_640 method_3123() { return null; }
    @Override public class_8685 method_52814() { return state == null ? super.method_52814() : state.skin; }
    @Override public class_2561 method_5476() { return state != null && state.nameTag != null ? state.nameTag : super.method_5476(); }
    public boolean method_7325() { return state != null && state.isSpectator; }
    /**
     * Always false, whatever the snapshot holds.
     */
    public boolean method_7337() { return false; }
    @Override public boolean method_5767() { return state != null && state.isInvisible; }
    public boolean method_5756(class_1657 viewer) { return state != null && state.isInvisibleToPlayer; }
    @Override public boolean method_21751() { return state != null && state.isDiscrete; }
    @Override public boolean method_18276() { return state != null && state.isCrouching; }
    public boolean method_20232() { return state != null && state.isVisuallySwimming; }
    public boolean method_5799() { return state != null && state.isInWater; }
    public boolean method_5765() { return state != null && state.isPassenger; }
    public boolean method_6109() { return state != null && state.isBaby; }
    public boolean method_6128() { return state != null && state.isFallFlying; }
    public boolean method_6123() { return state != null && state.isAutoSpinAttack; }
    public boolean method_32314() { return state != null && state.isFullyFrozen; }
    public boolean method_6115() { return state != null && state.isUsingItem; }
    public float method_6024(float partialTick) { return state == null ? 0.0F : state.swimAmount; }
    public float method_6055(float partialTick) { return state == null ? 0.0F : state.attackTime; }
    public float method_55693() { return state == null ? 1.0F : state.scale; }
    public class_4050 method_18376() { return state == null ? class_4050.field_18076 : state.pose; }
    /**
     * The size computed in exchange is used only while a snapshot is installed; before any
     * exchange, the inherited size applies.
     */
    @Override public class_4048 method_55694(class_4050 pose) {
        return state != null && previewDimensions != null ? previewDimensions : super.method_55694(pose);
    }
    public boolean method_6113() { return state != null && state.pose == class_4050.field_18078; }
    public class_2350 method_18401() { return state == null ? null : state.bedOrientation; }
    public int method_6003() { return state == null ? 0 : (int) state.fallFlyingTimeInTicks; }
    public class_1306 method_6068() { return state == null ? class_1306.field_6183 : state.mainArm; }
    public class_1268 method_6058() { return state == null ? class_1268.field_5808 : state.useItemHand; }
    public int method_6048() { return state == null ? 0 : state.ticksUsingItem; }
    public int method_6014() { return state == null ? 0 : state.useItemRemainingTicks; }
    public class_243 method_18798() { return state == null ? class_243.field_1353 : state.movement; }
    /**
     * Ignores partialTick and returns the snapshot movement unchanged.
     */
    public class_243 method_49339(float partialTick) { return method_18798(); }
    /**
     * Unlisted slots, and a missing snapshot, yield class_1799.field_8037.
     */
    @Override public class_1799 method_6118(class_1304 slot) {
        if (state == null) return class_1799.field_8037;
        return switch (slot) {
            case field_6169 -> state.headItem;
            case field_6174 -> state.chestItem;
            case field_6172 -> state.legsItem;
            case field_6166 -> state.feetItem;
            case field_6173 -> state.mainHandItem;
            case field_6171 -> state.offHandItem;
            default -> class_1799.field_8037;
        };
    }
    /**
     * Returns what the using hand holds; if that is empty, it picks a preset item from the pose of
     * the arm doing the using. That arm is the right one when "hand is main" matches "mainArm is
     * field_6183". The main hand with field_6183 gives the right pose; the off hand with
     * field_6183 gives the left.
     */
    public class_1799 method_6030() {
        if (state == null) return class_1799.field_8037;
        class_1799 held = method_5998(state.useItemHand);
        if (!held.method_7960()) return held;
        boolean right = (state.useItemHand == class_1268.field_5808) == (state.mainArm == class_1306.field_6183);
        return PRESET_ITEMS.getOrDefault(
            right ? state.rightArmPose : state.leftArmPose,
            class_1799.field_8037
        );
    }
    /**
     * With no snapshot, every part counts as shown; the switch has no default, so a new part
     * constant fails to compile until it is handled.
     */
    public boolean method_7348(class_1664 part) {
        if (state == null) return true;
        return switch (part) {
            case field_7563 -> state.showHat;
            case field_7564 -> state.showJacket;
            case field_7568 -> state.showLeftSleeve;
            case field_7570 -> state.showRightSleeve;
            case field_7566 -> state.showLeftPants;
            case field_7565 -> state.showRightPants;
            case field_7559 -> state.showCape;
        };
    }
}
