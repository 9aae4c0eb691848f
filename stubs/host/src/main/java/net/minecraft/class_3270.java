// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3270<T> {
    public java.lang.Object method_14420() { return null; }
    public java.lang.Object method_14421(com.google.gson.JsonObject a0) { return null; }
    public class_3270() {}
}
