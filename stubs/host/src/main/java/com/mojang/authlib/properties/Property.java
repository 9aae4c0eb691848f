// Stand-in for the host (authlib, the sign-in library the game serves): plain data, no network; only what the mod calls.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }

    public boolean hasSignature() {
        return signature != null;
    }
}
