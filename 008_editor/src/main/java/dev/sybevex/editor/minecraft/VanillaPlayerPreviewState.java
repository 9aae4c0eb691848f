/*
 * Builds player render states for an editor preview, one preset per constant, each shown under its
 * display label. createPreset starts from a fresh PlayerRenderState (a NativeSpearPreviewState for
 * SPEAR) with standing dimensions, then per constant sets a pose, flags, an arm pose, walk values
 * and a bounding box, and ends with a PreviewGroundingRuntime call. The preset depends only on the
 * constant and the given clock value, so callers pass a growing tick count to animate it.
 * cosmeticAnimationTriggerId, usesCosmeticAnimationEventTrigger and walkAnimationTargetSpeed
 * expose matching per-state values without building a preset.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeSpearPreviewState;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_1306;
import net.minecraft.class_2350;
import net.minecraft.class_4050;
import net.minecraft.class_572;

public enum VanillaPlayerPreviewState {
    IDLE("Idle"),
    WALKING("Walking"),
    SPRINTING("Sprinting"),
    CROUCHING("Crouching"),
    SWIMMING("Swimming"),
    CRAWLING("Crawling"),
    FALL_FLYING("Elytra Flying"),
    RIDING("Riding"),
    SLEEPING("Sleeping"),
    SPIN_ATTACK("Spin attack"),
    DYING("Dying"),
    ATTACKING("Hit / Attack"),
    GETTING_HURT("Getting Hurt"),
    USING_ITEM("Using item"),
    BLOCKING("Blocking"),
    BOW_AND_ARROW("Bow and arrow"),
    CROSSBOW_CHARGE("Crossbow charge"),
    CROSSBOW_HOLD("Crossbow hold"),
    SPYGLASS("Spyglass"),
    THROW_TRIDENT("Throw trident"),
    TOOT_HORN("Toot horn"),
    BRUSHING("Brushing"),
    SPEAR("Spear"),
    LIVE_PLAYER("Live player");

    /**
     * Loop lengths in ticks; cycle wraps the clock into these ranges so the crossbow charge,
     * attack and death animations repeat.
     */
    private static final float CROSSBOW_CHARGE_TICKS = 25.0F;
    private static final float ATTACK_CYCLE_TICKS = 10.0F;
    private static final float DEATH_CYCLE_TICKS = 20.0F;

    private final String displayName;

    VanillaPlayerPreviewState(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() { return this.displayName; }
    public boolean isLivePlayer() { return this == LIVE_PLAYER; }

    /**
     * All item-use constants share one trigger id. LIVE_PLAYER yields null, so callers must handle
     * the case of no trigger.
     */
    String cosmeticAnimationTriggerId() {
        return switch (this) {
            case IDLE -> "idle";
            case WALKING -> "walking";
            case SPRINTING -> "sprinting";
            case CROUCHING -> "crouching";
            case SWIMMING -> "swimming";
            case CRAWLING -> "crawling";
            case FALL_FLYING -> "fall_flying";
            case RIDING -> "riding";
            case SLEEPING -> "sleeping";
            case SPIN_ATTACK -> "spin_attack";
            case DYING -> "dead";
            case ATTACKING -> "attack";
            case GETTING_HURT -> "hurt";
            case USING_ITEM, BOW_AND_ARROW, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, THROW_TRIDENT, TOOT_HORN,
                    BRUSHING, SPEAR -> "using_item";
            case BLOCKING -> "blocking";
            case LIVE_PLAYER -> null;
        };
    }

    /**
     * Only attacking and getting hurt are flagged here; every other constant returns false.
     */
    boolean usesCosmeticAnimationEventTrigger() { return this == ATTACKING || this == GETTING_HURT; }

    PlayerRenderState createPreset(float animationTicks) {
        // NaN or infinite ticks are rejected, since the walk products and cycle would carry them
        // into the state.
        if (!Float.isFinite(animationTicks)) throw new IllegalArgumentException("animationTicks must be finite");
        PlayerRenderState state = this == SPEAR ? new NativeSpearPreviewState() : new PlayerRenderState();
        state.ageInTicks = animationTicks;
        // Default standing box and eye height, which IDLE, RIDING, ATTACKING and every arm-pose
        // state keep unchanged.
        setDimensions(state, 0.6F, 1.8F, 1.62F);

        switch (this) {
            case WALKING -> setWalk(state, animationTicks, 0.6F);
            case SPRINTING -> setWalk(state, animationTicks, 1.0F);
            case CROUCHING -> {
                state.pose = class_4050.field_18081;
                state.isCrouching = true;
                setDimensions(state, 0.6F, 1.5F, 1.27F);
            }
            case SWIMMING -> setSwimming(state, animationTicks, true);
            case CRAWLING -> setSwimming(state, animationTicks, false);
            case FALL_FLYING -> {
                state.pose = class_4050.field_18077;
                state.isFallFlying = true;
                state.fallFlyingTimeInTicks = 20.0F;
                setDimensions(state, 0.6F, 0.6F, 0.4F);
            }
            case RIDING -> state.isPassenger = true;
            case SLEEPING -> {
                state.pose = class_4050.field_18078;
                state.bedOrientation = class_2350.field_11035;
                setDimensions(state, 0.2F, 0.2F, 0.2F);
            }
            case SPIN_ATTACK -> {
                state.pose = class_4050.field_18080;
                state.isAutoSpinAttack = true;
                setDimensions(state, 0.6F, 0.6F, 0.4F);
            }
            case DYING -> {
                state.pose = class_4050.field_18082;
                // Keeps deathTime in [1, 21): 45 ticks gives 45 % 20 = 5, plus 1 = 6, so it is
                // never zero.
                state.deathTime = cycle(animationTicks, DEATH_CYCLE_TICKS) + 1.0F;
                setDimensions(state, 0.2F, 0.2F, 1.62F);
            }
            // Normalises the swing to [0, 1): 23 ticks gives 3 / 10 = 0.3.
            case ATTACKING -> state.attackTime = cycle(animationTicks, ATTACK_CYCLE_TICKS) / ATTACK_CYCLE_TICKS;
            case USING_ITEM -> setUsingRightArm(state, class_572.class_573.field_3410);
            case BLOCKING -> setUsingRightArm(state, class_572.class_573.field_3406);
            case BOW_AND_ARROW -> setUsingRightArm(state, class_572.class_573.field_3403);
            case CROSSBOW_CHARGE -> {
                setUsingRightArm(state, class_572.class_573.field_3405);
                state.maxCrossbowChargeDuration = CROSSBOW_CHARGE_TICKS;
                // The charge progress is truncated to whole ticks: 30 ticks gives 30 % 25 = 5.
                state.ticksUsingItem = (int) cycle(animationTicks, CROSSBOW_CHARGE_TICKS);
            }
            // Sets the arm pose without setUsingRightArm, so isUsingItem keeps its default here.
            case CROSSBOW_HOLD -> NativePlayerArmPoses.set(state, class_1306.field_6183, class_572.class_573.field_3408);
            case SPYGLASS -> setUsingRightArm(state, class_572.class_573.field_27434);
            case THROW_TRIDENT -> setUsingRightArm(state, class_572.class_573.field_3407);
            case TOOT_HORN -> setUsingRightArm(state, class_572.class_573.field_39071);
            case BRUSHING -> setUsingRightArm(state, class_572.class_573.field_42877);
            case SPEAR -> {
                setUsingRightArm(state, class_572.class_573.field_3410);
                // Unlike the crossbow charge, this count is not wrapped and keeps growing with the
                // clock.
                state.ticksUsingItem = (int) animationTicks;
            }
            default -> {}
        }
        // IDLE alone goes through stabilizeAnimationClock; every other state goes through mark,
        // and the returned state is what callers get.
        return this == IDLE
            ? PreviewGroundingRuntime.stabilizeAnimationClock(state)
            : PreviewGroundingRuntime.mark(state);
    }
    float walkAnimationTargetSpeed() {
        // These values match the speeds createPreset uses: 0.6 for walking, and 1.0 for sprinting
        // and for setSwimming.
        return switch (this) {case WALKING -> 0.6F; case SPRINTING, SWIMMING, CRAWLING -> 1.0F; default -> 0.0F;};
    }
    private static void setWalk(PlayerRenderState state, float animationTicks, float speed) {
        // Position grows linearly with speed: 10 ticks at 0.6 gives 6.0.
        state.walkAnimationPos = animationTicks * speed;
        state.walkAnimationSpeed = speed;
    }
    private static void setSwimming(PlayerRenderState state, float animationTicks, boolean inWater) {
        state.pose = class_4050.field_18079;
        state.swimAmount = 1.0F;
        state.isVisuallySwimming = true;
        // Swimming and crawling share this pose and box and differ only in this flag.
        state.isInWater = inWater;
        state.walkAnimationPos = animationTicks;
        state.walkAnimationSpeed = 1.0F;
        setDimensions(state, 0.6F, 0.6F, 0.4F);
    }
    private static void setUsingRightArm(PlayerRenderState state, class_572.class_573 armPose) {
        NativePlayerArmPoses.set(state, class_1306.field_6183, armPose);
        state.isUsingItem = true;
    }
    private static void setDimensions(PlayerRenderState state, float width, float height, float eyeHeight) {
        state.boundingBoxWidth = width;
        state.boundingBoxHeight = height;
        state.eyeHeight = eyeHeight;
    }
    private static float cycle(float value, float length) {
        // Java's % keeps the sign of the dividend, so negatives are shifted up: cycle(-3, 10)
        // gives -3 + 10 = 7.
        float remainder = value % length;
        return remainder < 0.0F ? remainder + length : remainder;
    }
}
