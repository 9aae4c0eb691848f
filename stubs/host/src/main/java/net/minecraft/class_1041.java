// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1041 {
    public java.lang.Object method_36813(int a0, int a1) { return null; }
    public int method_4480() { return scaledWidth; }
    public int method_4489() { return scaledWidth; }
    public long method_4490() { return handle; }
    public double method_4495() { return 1d; }
    public int method_4506() { return scaledHeight; }
    public int method_4507() { return scaledHeight; }
    /**
     * All size getters share these two fixed property values, never resized; the scale factor is
     * always 1.
     */
    private int scaledWidth = Integer.getInteger("fabric.windowWidth", 854), scaledHeight = Integer.getInteger("fabric.windowHeight", 480);
    public int method_4486() { return scaledWidth; }
    public int method_4502() { return scaledHeight; }
    private long handle;
    /** Stand-in only: the GLFW window the launcher made (0 for none). */
    public void standInHandle(long handle) { this.handle = handle; }
    public class_1041() {}
}
