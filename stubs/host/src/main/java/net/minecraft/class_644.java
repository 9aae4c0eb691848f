// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_644 {
    public java.lang.Object method_3000() { return null; }
    /**
     * Does nothing here; the game pings the server.
     */
    public void method_3003(net.minecraft.class_642 a0, java.lang.Runnable a1, java.lang.Runnable a2) throws java.net.UnknownHostException { }
    public java.lang.Object method_3004() { return null; }
    public class_644() {}
}
