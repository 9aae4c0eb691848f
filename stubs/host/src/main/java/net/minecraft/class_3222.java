// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3222 extends net.minecraft.class_1657 {
    public java.lang.Object method_14222(java.lang.Object a0, net.minecraft.class_3222 a1, java.lang.Object a2) { return null; }
    public java.lang.Object method_48105(net.minecraft.class_3218 a0, double a1, double a2, double a3, java.util.Set<java.lang.Object> a4, float a5, float a6) { return null; }
    public java.lang.Object method_5684(boolean a0) { return null; }
    public java.lang.Object method_5859(double a0, double a1, double a2) { return null; }
    public java.lang.Object method_7336(java.lang.Object a0) { return null; }
    public class_3222() { standInProfile = null; }
    /** A server player for a client's profile. */
    public class_3222(net.minecraft.server.MinecraftServer server, class_3218 world, com.mojang.authlib.GameProfile profile) { standInProfile = profile; standInWorld = world; }
    private final com.mojang.authlib.GameProfile standInProfile;
    private class_3218 standInWorld;
    @Override public class_1937 method_37908() { return standInWorld; }
    /** The player's play connection handler, set when its client joins. */
    public class_3244 standInHandler;
    @Override public com.mojang.authlib.GameProfile method_7334() { return standInProfile; }
    @Override public java.util.UUID method_5667() { return standInProfile == null ? null : standInProfile.getId(); }
}
