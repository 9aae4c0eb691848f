// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2514 implements net.minecraft.class_2520 {
    /** A number tag (byte, short, int, long, float or double). */
    private final Number value;
    public class_2514(Number value) { this.value = value; }
    public double method_10697() { return value.doubleValue(); }
    public float method_10700() { return value.floatValue(); }
    public int method_10701() { return value.intValue(); }
    public class_2514() { this(0); }
}
