// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

/**
 * Both coordinates are always 0 here; the game reports the cursor's position.
 */
public class class_312 {
    public double method_1603() { return 0d; }
    public double method_1604() { return 0d; }
    public class_312() {}
}
