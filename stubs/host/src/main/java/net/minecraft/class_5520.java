// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5520 {
    public class_5520(net.minecraft.class_310 a0, com.mojang.authlib.minecraft.UserApiService a1) {}
    public class_5520() {}
}
