package dev.sybevex.cosmetic.api;

import dev.sybevex.core.Identifier;

/**
 * Well-known anchor ids in the "sybevex" namespace, all under "player/". A root CosmeticNode names
 * one of these as its anchorId. This class only holds constants and is never instantiated.
 */
public final class CosmeticAnchors {
    public static final Identifier ROOT = Identifier.of("sybevex", "player/root");
    public static final Identifier HITBOX = Identifier.of("sybevex", "player/hitbox");
    public static final Identifier WAIST = Identifier.of("sybevex", "player/waist");
    public static final Identifier HEAD = Identifier.of("sybevex", "player/head");
    public static final Identifier UPPER_BODY = Identifier.of("sybevex", "player/upper_body");
    public static final Identifier BODY = Identifier.of("sybevex", "player/body");
    public static final Identifier BACK = Identifier.of("sybevex", "player/back");
    public static final Identifier LEFT_ARM = Identifier.of("sybevex", "player/left_arm");
    public static final Identifier RIGHT_ARM = Identifier.of("sybevex", "player/right_arm");
    public static final Identifier LEFT_LEG = Identifier.of("sybevex", "player/left_leg");
    public static final Identifier RIGHT_LEG = Identifier.of("sybevex", "player/right_leg");

    private CosmeticAnchors() {
    }
}
