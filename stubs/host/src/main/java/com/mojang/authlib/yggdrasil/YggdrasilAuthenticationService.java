// Stand-in for the host (authlib, the sign-in library the game serves): plain data, no network; only what the mod calls.
// There is no sign-in service here: names are never found, profiles have no name, joins do nothing.
package com.mojang.authlib.yggdrasil;

import java.net.Proxy;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.minecraft.UserApiService;

public class YggdrasilAuthenticationService {
    private final Proxy proxy;

    public YggdrasilAuthenticationService(Proxy proxy) {
        this.proxy = proxy;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public GameProfileRepository createProfileRepository() {
        return (names, callback) -> {
            for (String name : names) {
                callback.onProfileLookupFailed(name, new ProfileNotFoundException("Profile not found: " + name));
            }
        };
    }

    public MinecraftSessionService createMinecraftSessionService() {
        return new MinecraftSessionService() {
            @Override
            public void joinServer(UUID profileId, String authenticationToken, String serverId) {
            }

            @Override
            public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
                // No session server: the profile asked for, known by its id only.
                return new ProfileResult(new GameProfile(profileId, ""));
            }

            @Override
            public MinecraftProfileTextures getTextures(GameProfile profile) {
                return MinecraftProfileTextures.EMPTY;
            }
        };
    }

    public UserApiService createUserApiService(String accessToken) {
        return () -> new UserApiService.UserProperties(Set.of());
    }
}
