// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_433 extends net.minecraft.class_437 {
    /** The game's pause screen: Escape closes it, back to the world. */
    public class_433(boolean a0) {}
    public boolean method_25422() { return true; }
    public void method_25419() { field_22787.method_1507(null); }
    public boolean method_53558() { return false; }
    public class_433() {}
}
