// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7574 {
    public static net.minecraft.class_7574 method_44599(java.lang.Object a0, com.mojang.authlib.minecraft.UserApiService a1) { return null; }
    public class_7574() {}
}
