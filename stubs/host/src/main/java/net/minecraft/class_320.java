// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_320 {
    /**
     * Also registers the session with the auth service, and drops the last three arguments, which
     * the game keeps.
     */
    public class_320(java.lang.String a0, java.util.UUID a1, java.lang.String a2, java.util.Optional<java.lang.Object> a3, java.util.Optional<java.lang.String> a4, java.lang.Object a5) { name = a0; uuid = a1; token = a2; com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService.standInSession(a1, a0); }
    private String name, token;
    private java.util.UUID uuid;
    public java.lang.String method_1674() { return token; }
    public java.lang.String method_1676() { return name; }
    public java.util.UUID method_44717() { return uuid; }
    public class_320() {}

    public static class class_321 {
        public static java.lang.Object field_34962;
        public class_321() {}
    }
}
