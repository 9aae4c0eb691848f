// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package com.mojang.authlib;

public class GameProfile {
    public java.lang.Object getId() { return null; }
    public java.lang.Object getName() { return null; }
    public java.lang.Object getProperties() { return null; }
    public GameProfile() {}
}
