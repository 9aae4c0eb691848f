// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package com.mojang.authlib.minecraft;

public interface MinecraftSessionService {
    default java.lang.Object fetchProfile(java.util.UUID a0, boolean a1) { return null; }
    default java.lang.Object getTextures(java.lang.Object a0) { return null; }
    default java.lang.Object joinServer(java.util.UUID a0, java.lang.String a1, java.lang.String a2) { return null; }
}
