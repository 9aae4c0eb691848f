/*
 * Turns a bitmask of local-player state flags and a vertical speed into a single animation id
 * string. Flags are tested in a fixed priority order and the first match wins, so lower-priority
 * flags are ignored. With no flag set the result is "idle".
 */
package dev.sybevex.editor.minecraft;

/** Chooses at most one gameplay animation from normalized local-player state. */
final class LocalPlayerAnimationStateResolver {
  /**
   * Each flag is its own bit so callers OR them together; priority comes from the test order in
   * resolve, not from the bit position.
   */
  static final int DEAD = 1 << 0;
  static final int SLEEPING = 1 << 1;
  static final int SPIN_ATTACK = 1 << 2;
  static final int FALL_FLYING = 1 << 3;
  static final int SWIMMING = 1 << 4;
  static final int CRAWLING = 1 << 5;
  static final int ROWING = 1 << 6;
  static final int BLOCKING = 1 << 7;
  static final int USING_ITEM = 1 << 8;
  static final int FISHING = 1 << 9;
  static final int CREATIVE_FLYING = 1 << 10;
  static final int CLIMBING = 1 << 11;
  static final int IN_WATER = 1 << 12;
  static final int RIDING = 1 << 13;
  static final int CROUCHING = 1 << 14;
  static final int SPRINTING = 1 << 15;
  static final int MOVING = 1 << 16;
  static final int AIRBORNE = 1 << 17;

  private LocalPlayerAnimationStateResolver() {}

  static String resolve(int signals, double verticalSpeed) {
    if (has(signals, DEAD)) return "dead";
    if (has(signals, SLEEPING)) return "sleeping";
    if (has(signals, SPIN_ATTACK)) return "spin_attack";
    if (has(signals, FALL_FLYING)) return "fall_flying";
    if (has(signals, SWIMMING)) return "swimming";
    if (has(signals, CRAWLING)) return "crawling";
    if (has(signals, ROWING)) return "rowing";
    if (has(signals, BLOCKING)) return "blocking";
    if (has(signals, USING_ITEM)) return "using_item";
    if (has(signals, FISHING)) return "fishing";
    if (has(signals, CREATIVE_FLYING)) return "creative_flying";
    if (has(signals, CLIMBING)) return "climbing";
    if (has(signals, IN_WATER)) return "in_water";
    if (has(signals, RIDING)) return "riding";
    // AIRBORNE is tested before CROUCHING, SPRINTING and MOVING even though its bit is higher; a
    // vertical speed of exactly 0.0 gives "falling".
    if (has(signals, AIRBORNE)) return verticalSpeed > 0.0 ? "jumping" : "falling";
    // Both bits must be set, so CROUCHING alone falls through to "crouching" and MOVING alone
    // reaches "walking" unless SPRINTING is also set.
    if (has(signals, CROUCHING | MOVING)) return "crouch_walking";
    if (has(signals, CROUCHING)) return "crouching";
    if (has(signals, SPRINTING)) return "sprinting";
    if (has(signals, MOVING)) return "walking";
    return "idle";
  }

  /**
   * True only when every bit in required is present, so a multi-bit mask acts as AND; a zero mask
   * would always match.
   */
  private static boolean has(int signals, int required) {
    return (signals & required) == required;
  }
}
