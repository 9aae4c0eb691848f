// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package com.mojang.authlib;

public interface GameProfileRepository {
    default java.lang.Object findProfilesByNames(java.lang.String[] a0, com.mojang.authlib.ProfileLookupCallback a1) { return null; }
}
