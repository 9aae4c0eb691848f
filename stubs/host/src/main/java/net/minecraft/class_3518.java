// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3518 {
    /**
     * Null here, where the game's gives the member's value or the default.
     */
    public static java.lang.Boolean method_15258(com.google.gson.JsonObject a0, java.lang.String a1, boolean a2) { return null; }
    public static com.google.gson.JsonObject method_15281(com.google.gson.JsonObject a0, java.lang.String a1, com.google.gson.JsonObject a2) { return null; }
    public static com.google.gson.JsonObject method_15285(java.lang.String a0) { return null; }
    public class_3518() {}
}
