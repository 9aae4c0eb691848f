// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1657 extends net.minecraft.class_1309 {
    /** A player: its profile gives its id and name. */
    private com.mojang.authlib.GameProfile profile;
    public com.mojang.authlib.GameProfile method_7334() { return profile; }
    public net.minecraft.class_2561 method_5476() { return super.method_5476() != null ? super.method_5476() : method_5477(); }
    public net.minecraft.class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }
    /** A standing player's size and eye height. */
    public float method_17681() { return 0.6F; }
    /**
     * Fixed whatever the pose; Minecraft changes size and eye height when crouching, swimming or
     * sleeping.
     */
    public float method_17682() { return 1.8F; }
    public float method_5751() { return 1.62F; }
    public class_1657(class_1937 world, com.mojang.authlib.GameProfile profile) { super(world); this.profile = profile; uuid = profile.getId(); }
    public class_1657() {}
}
