// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1297 {
    public double field_5969;
    public float field_6012;
    public double field_6014;
    public float field_6017;
    public double field_6036;
    public int field_6235;
    public boolean field_6252;
    public java.lang.Object field_7513;
    public float method_17681() { return 0f; }
    public float method_17682() { return 0f; }
    public boolean method_18276() { return false; }
    public net.minecraft.class_4050 method_18376() { return null; }
    public net.minecraft.class_243 method_18798() { return null; }
    public java.lang.Object method_18799(net.minecraft.class_243 a0) { return null; }
    public net.minecraft.class_243 method_19538() { return null; }
    public boolean method_20448() { return false; }
    public boolean method_21751() { return false; }
    public double method_23317() { return 0d; }
    public double method_23318() { return 0d; }
    public double method_23321() { return 0d; }
    public boolean method_24828() { return false; }
    public net.minecraft.class_1656 method_31549() { return null; }
    public float method_36454() { return 0f; }
    public float method_36455() { return 0f; }
    public net.minecraft.class_1937 method_37908() { return null; }
    public float method_43078() { return 0f; }
    public net.minecraft.class_8685 method_52814() { return null; }
    public net.minecraft.class_2561 method_5476() { return null; }
    public net.minecraft.class_9066 method_56072() { return null; }
    public boolean method_5624() { return false; }
    public java.lang.Integer method_5628() { return null; }
    public java.lang.Object method_5648(boolean a0) { return null; }
    public java.util.UUID method_5667() { return null; }
    public boolean method_5681() { return false; }
    public float method_5751() { return 0f; }
    public boolean method_5765() { return false; }
    public boolean method_5767() { return false; }
    public boolean method_5799() { return false; }
    public boolean method_5805() { return false; }
    public net.minecraft.class_1297 method_5854() { return null; }
    public double method_5858(net.minecraft.class_1297 a0) { return 0d; }
    public boolean method_5862() { return false; }
    public boolean method_6039() { return false; }
    public boolean method_6101() { return false; }
    public boolean method_6113() { return false; }
    public boolean method_6115() { return false; }
    public boolean method_6123() { return false; }
    public boolean method_6128() { return false; }
    public java.lang.Object method_7353(net.minecraft.class_2561 a0, boolean a1) { return null; }
    public void method_5814(double a0, double a1, double a2) {  }
    public class_1297() {}

    public static class class_5529 {
        public static java.lang.Object field_26999;
        public class_5529() {}
    }
}
