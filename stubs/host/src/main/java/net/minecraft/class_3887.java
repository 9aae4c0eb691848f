// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3887<T, U> {
    public java.lang.Object method_17165() { return null; }
    public class_3887() {}
}
