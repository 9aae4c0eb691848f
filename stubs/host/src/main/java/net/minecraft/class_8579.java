// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8579 extends java.lang.Exception {
    private static final long serialVersionUID = 1L;
    public class_8579() {}
}
