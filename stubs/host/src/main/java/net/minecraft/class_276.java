// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_276 {
    public int field_1476;
    public int field_1481;
    public int field_1482;
    public java.lang.Object method_1230(java.lang.Object a0) { return null; }
    public java.lang.Object method_1235(boolean a0) { return null; }
    public java.lang.Object method_1236(float a0, float a1, float a2, float a3) { return null; }
    public java.lang.Object method_1238() { return null; }
    public int method_30277() { return 0; }
    public class_276() {}
}
