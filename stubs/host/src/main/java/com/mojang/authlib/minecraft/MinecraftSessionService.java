// Stand-in for the host (authlib, the sign-in library the game serves): plain data, no network; only what the mod calls.
package com.mojang.authlib.minecraft;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.yggdrasil.ProfileResult;

public interface MinecraftSessionService {
    void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException;

    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);

    MinecraftProfileTextures getTextures(GameProfile profile);
}
