// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1068 {
    /** The one default skin every player without its own gets. */
    private static final class_8685 DEFAULT = new class_8685(class_2960.method_60656("textures/entity/player/wide/steve.png"), null, null, null, class_8685.class_7920.field_41123, false);
    /**
     * The same skin for every UUID, where the game picks one by the UUID's hash.
     */
    public static net.minecraft.class_8685 method_4648(java.util.UUID a0) { return DEFAULT; }
    public static net.minecraft.class_8685 method_52854(com.mojang.authlib.GameProfile a0) { return DEFAULT; }
    public class_1068() {}
}
