// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4224 {
    public java.lang.Object method_19655() { return null; }
    public boolean method_19656() { return false; }
    public boolean method_35598() { return false; }
    public class_4224() {}
}
