// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1297 {
    public java.lang.Object field_5969;
    public float field_6012;
    public java.lang.Object field_6014;
    public java.lang.Object field_6017;
    public java.lang.Object field_6036;
    public java.lang.Object field_6235;
    public boolean field_6252;
    public java.lang.Object field_7513;
    public java.lang.Object method_17681() { return null; }
    public java.lang.Object method_17682() { return null; }
    public boolean method_21751() { return false; }
    public double method_23317() { return 0d; }
    public double method_23318() { return 0d; }
    public double method_23321() { return 0d; }
    public float method_36454() { return 0f; }
    public net.minecraft.class_3218 method_37908() { return null; }
    public net.minecraft.class_2561 method_5476() { return null; }
    public java.lang.Object method_56072() { return null; }
    public java.lang.Object method_5648(boolean a0) { return null; }
    public java.util.UUID method_5667() { return null; }
    public java.lang.Object method_5751() { return null; }
    public boolean method_5767() { return false; }
    public java.lang.Object method_5862() { return null; }
    public class_1297() {}

    public static class class_5529 {
        public class_5529() {}
    }
}
