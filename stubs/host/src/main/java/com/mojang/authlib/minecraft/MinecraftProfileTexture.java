// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public java.lang.Object getMetadata(java.lang.String a0) { return null; }
    public java.lang.Object getUrl() { return null; }
    public MinecraftProfileTexture() {}
}
