// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3485 {
    /** A server's structure manager: a structure is read from data/<namespace>/structure/<path>.nbt of the loaded mods' resources. */
    public java.util.Optional<net.minecraft.class_3499> method_15094(net.minecraft.class_2960 a0) {
        // The template is read again on each call, with no cache, and generated structures in the
        // world are not searched, unlike in the game.
        try (java.io.InputStream input = class_3485.class.getResourceAsStream("/data/" + a0.method_12836() + "/structure/" + a0.method_12832() + ".nbt")) {
            return input == null ? java.util.Optional.empty() : java.util.Optional.of(method_15090(class_2507.method_10629(input, null)));
        } catch (java.io.IOException unreadable) {
            return java.util.Optional.empty();
        }
    }
    public net.minecraft.class_3499 method_15090(net.minecraft.class_2487 a0) { return new net.minecraft.class_3499(a0); }
    public class_3485() {}
}
