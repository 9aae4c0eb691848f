// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

/**
 * Every method returns zero here, where the game's computes sines, clamps and lerps.
 */
public class class_3532 {
    public static double method_15338(double a0) { return 0d; }
    public static float method_15363(float a0, float a1, float a2) { return 0f; }
    public static int method_15375(float a0) { return 0; }
    public static float method_15393(float a0) { return 0f; }
    public static double method_16436(double a0, double a1, double a2) { return 0d; }
    public static float method_16439(float a0, float a1, float a2) { return 0f; }
    public static float method_17821(float a0, float a1, float a2) { return 0f; }
    public static float method_15374(float a0) { return 0f; }
    public static float method_15362(float a0) { return 0f; }
    public class_3532() {}
}
