// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8030 {
    /**
     * Keeps no bounds: the getters give zero, unlike the game's rectangle.
     */
    public class_8030(int a0, int a1, int a2, int a3) {}
    public int comp_1196() { return 0; }
    public int comp_1197() { return 0; }
    public static net.minecraft.class_8030 method_48248() { return null; }
    public int method_49618() { return 0; }
    public int method_49619() { return 0; }
    public int method_49620() { return 0; }
    public int method_49621() { return 0; }
    public net.minecraft.class_8030 method_49701(net.minecraft.class_8030 a0) { return null; }
    public class_8030() {}
}
