// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public java.lang.Object class_4534;
    public java.lang.Object class_4535;
    public static java.lang.Object _glUseProgram(int a0) { return null; }
    public GlStateManager() {}
}
