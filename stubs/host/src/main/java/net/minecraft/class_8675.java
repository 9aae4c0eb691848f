// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8675 {
    public class_8675(com.mojang.authlib.GameProfile a0, java.lang.Object a1, net.minecraft.class_5455.class_6890 a2, java.lang.Object a3, java.lang.String a4, java.lang.Object a5, java.lang.Object a6, java.util.Map<java.lang.Object, java.lang.Object> a7, java.lang.Object a8, boolean a9, java.util.Map<java.lang.Object, java.lang.Object> a10, java.lang.Object a11) {}
    public class_8675() {}
}
