// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_757 {
    public net.minecraft.class_4184 method_19418() { return null; }
    public java.lang.Object method_57796(float a0) { return null; }
    /** No shader programs are loaded in the stand-in. */
    public static class_5944 method_34543() { return null; }
    public static class_5944 method_34546() { return null; }
    public class_757() {}
}
