// Stand-in for the host (authlib, the sign-in library the game serves): plain data, no network; only what the mod calls.
package com.mojang.authlib.yggdrasil;

public class ProfileNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProfileNotFoundException() {
    }

    public ProfileNotFoundException(String message) {
        super(message);
    }
}
