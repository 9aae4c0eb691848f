// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_433 extends net.minecraft.class_437 {
    public class_433(boolean a0) {}
    public boolean method_53558() { return false; }
    public class_433() {}
}
