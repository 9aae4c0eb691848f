// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_309 {
    /**
     * The clipboard is held in memory here, not in the system clipboard.
     */
    private String clipboard = "";
    public void method_1455(java.lang.String a0) { clipboard = a0 == null ? "" : a0; }
    public String method_1460() { return clipboard; }
    public class_309() {}
}
