// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

/**
 * Every call does nothing here, while the game's drives an OpenAL source.
 */
public class class_4224 {
    public java.lang.Object method_19641(net.minecraft.class_243 a0) { return null; }
    public java.lang.Object method_19642(net.minecraft.class_4231 a0) { return null; }
    public java.lang.Object method_19647(float a0) { return null; }
    public java.lang.Object method_19649(boolean a0) { return null; }
    public java.lang.Object method_19650() { return null; }
    public java.lang.Object method_19651(float a0) { return null; }
    public java.lang.Object method_19655() { return null; }
    public boolean method_19656() { return false; }
    public boolean method_35598() { return false; }
    public class_4224() {}
}
