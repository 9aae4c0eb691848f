// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_640 {
    public com.mojang.authlib.GameProfile method_2966() { return null; }
    public class_640() {}
}
