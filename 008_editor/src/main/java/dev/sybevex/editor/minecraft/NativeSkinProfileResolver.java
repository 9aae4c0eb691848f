/*
 * Resolves a skin profile request to a GameProfile carrying texture data. A request that already
 * has textures is returned as is. Otherwise a name-only request is first looked up through the
 * repository, then the id is fetched from the session service; a bad name, id mismatch or
 * exception gives an empty result.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_9296;

/** Resolve only an exact textured profile returned through the platform's normal lookup path. */
final class NativeSkinProfileResolver {
    private NativeSkinProfileResolver() {
    }

    static Optional<GameProfile> resolve(class_9296 requested,
                                         MinecraftSessionService service,
                                         GameProfileRepository repository) {
        GameProfile profile = requested.comp_2413();
        if (profile.getProperties().containsKey("textures")) {
            return Optional.of(profile);
        }
        // Without an id, the name must be 1 to 16 letters, digits or underscores, and the found
        // profile must have the same name ignoring case; a missing name becomes empty and fails
        // the pattern.
        UUID id = requested.comp_2411().orElse(null);
        try {
            if (id == null) {
                String name = requested.comp_2410().orElse("");
                if (!name.matches("[A-Za-z0-9_]{1,16}")) {
                    return Optional.empty();
                }
                profile = find(repository, name);
                if (profile == null || !name.equalsIgnoreCase(profile.getName())) {
                    return Optional.empty();
                }
                id = profile.getId();
            }
            // A null or nil id is refused before any fetch.
            if (id == null || id.equals(new UUID(0, 0))) {
                return Optional.empty();
            }
            ProfileResult result = service.fetchProfile(id, true);
            // The fetched profile is accepted only if its id is the one requested.
            return result != null && id.equals(result.profile().getId())
                    ? Optional.of(result.profile()) : Optional.empty();
        } catch (Exception unavailable) {
            return Optional.empty();
        }
    }

    private static GameProfile find(GameProfileRepository repository, String name) throws Exception {
        return NativePlatformProfileLookup.find(repository, name);
    }
}
