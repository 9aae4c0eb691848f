// Stand-in for the host (authlib, the sign-in library the game serves): plain data, no network; only what the mod calls.
// There is no sign-in service here: names are never found, joins do nothing; a profile has the name
// of the session the game made for it, else none.
package com.mojang.authlib.yggdrasil;

import java.net.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.minecraft.UserApiService;

public class YggdrasilAuthenticationService {
    /** The names of the sessions the game made, by profile id. */
    private static final Map<UUID, String> SESSIONS = new ConcurrentHashMap<>();
    private final Proxy proxy;

    /** Stand-in only: the game made a session for this profile. */
    public static void standInSession(UUID id, String name) {
        if (id != null && name != null) {
            SESSIONS.put(id, name);
        }
    }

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
                // No session server: the profile asked for, with the name of the game's session for it.
                return new ProfileResult(new GameProfile(profileId, SESSIONS.getOrDefault(profileId, "")));
            }

            @Override
            public MinecraftProfileTextures getTextures(GameProfile profile) {
                // Always empty here, even when the profile carries a textures property, which the
                // real service decodes into a skin, cape and elytra.
                return MinecraftProfileTextures.EMPTY;
            }
        };
    }

    public UserApiService createUserApiService(String accessToken) {
        // The token is ignored and no flags are ever returned, where the real service asks the
        // server for them.
        return () -> new UserApiService.UserProperties(Set.of());
    }
}
