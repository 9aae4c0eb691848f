// Stand-in for the host (authlib, the sign-in library the game serves): plain data, no network; only what the mod calls.
package com.mojang.authlib.minecraft;

import java.util.Set;

import com.mojang.authlib.exceptions.AuthenticationException;

public interface UserApiService {
    UserProperties fetchProperties() throws AuthenticationException;

    record UserProperties(Set<String> flags) {
    }
}
