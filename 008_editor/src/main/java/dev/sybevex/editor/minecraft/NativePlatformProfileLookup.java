/*
 * Looks up one game profile by name through a GameProfileRepository, collecting the callback
 * results into fields and turning them into a return value or an exception.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.ProfileLookupCallback;
import com.mojang.authlib.yggdrasil.ProfileNotFoundException;

import java.io.IOException;

final class NativePlatformProfileLookup implements ProfileLookupCallback {
    private GameProfile profile;
    private Exception failure;

    private NativePlatformProfileLookup() {}

    static GameProfile find(GameProfileRepository repository, String name) throws Exception {
        NativePlatformProfileLookup lookup = new NativePlatformProfileLookup();
        repository.findProfilesByNames(new String[]{name}, lookup);
        // The fields are read right after findProfilesByNames returns, so only callbacks made
        // before then count. Failures other than ProfileNotFoundException are rethrown unchanged,
        // and a missing profile becomes an IOException with any not-found failure as its cause.
        if (lookup.failure != null && !(lookup.failure instanceof ProfileNotFoundException)) {
            throw lookup.failure;
        }
        if (lookup.profile == null) {
            throw new IOException("Minecraft username not found.", lookup.failure);
        }
        return lookup.profile;
    }

    @Override
    public void onProfileLookupSucceeded(GameProfile profile) {
        this.profile = profile;
    }

    @Override
    public void onProfileLookupFailed(String profileName, Exception exception) {
        failure = exception;
    }
}
