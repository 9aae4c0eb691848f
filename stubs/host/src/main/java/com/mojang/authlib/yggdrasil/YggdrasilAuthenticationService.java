// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package com.mojang.authlib.yggdrasil;

public class YggdrasilAuthenticationService {
    public YggdrasilAuthenticationService() {}
}
