// Stand-in for the host (authlib, the sign-in library the game serves): plain data, no network; only what the mod calls.
package com.mojang.authlib;

public interface GameProfileRepository {
    void findProfilesByNames(String[] names, ProfileLookupCallback callback);
}
