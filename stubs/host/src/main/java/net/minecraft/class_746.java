// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_746 extends net.minecraft.class_1297 {
    public class_746(java.lang.Object a0) {}
    public java.lang.Object field_6012;
    public java.lang.Object field_6283;
    public java.lang.Object method_19538() { return null; }
    public java.lang.Object method_31481() { return null; }
    public net.minecraft.class_243 method_33571() { return null; }
    public java.lang.Object method_36454() { return null; }
    public java.lang.Object method_36456(float a0) { return null; }
    public net.minecraft.class_3218 method_37908() { return null; }
    public boolean method_5624() { return false; }
    public int method_5628() { return 0; }
    public java.util.UUID method_5667() { return null; }
    public boolean method_5681() { return false; }
    public net.minecraft.class_243 method_5720() { return null; }
    public java.lang.Object method_5728(boolean a0) { return null; }
    public boolean method_5765() { return false; }
    public boolean method_5805() { return false; }
    public java.lang.Object method_5847(float a0) { return null; }
    public java.lang.Object method_5872(double a0) { return null; }
    public boolean method_6113() { return false; }
    public boolean method_6128() { return false; }
    public java.lang.Object method_7325() { return null; }
    public class_746() {}
}
