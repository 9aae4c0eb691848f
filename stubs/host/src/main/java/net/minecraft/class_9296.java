// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9296 {
    public class_9296(com.mojang.authlib.GameProfile a0) {}
    public class_9296(java.util.Optional a0, java.util.Optional a1, com.mojang.authlib.properties.PropertyMap a2) {}
    public java.util.Optional<java.lang.String> comp_2410() { return null; }
    public java.util.Optional<java.util.UUID> comp_2411() { return null; }
    public com.mojang.authlib.GameProfile comp_2413() { return null; }
    public class_9296() {}
}
