// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2519 implements net.minecraft.class_2520 {
    /** A string tag. */
    private final String value;
    public class_2519(String value) { this.value = value; }
    public java.lang.String method_10714() { return value; }
    public class_2519() { this(""); }
}
