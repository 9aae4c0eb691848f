// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_745 extends net.minecraft.class_1297 {
    public java.lang.Object field_3898;
    public java.lang.Object field_3899;
    public java.lang.Object field_3900;
    public net.minecraft.class_8080 field_42108;
    public java.lang.Object field_5969;
    public java.lang.Object field_5973;
    public java.lang.Object field_5982;
    public java.lang.Object field_6004;
    public java.lang.Object field_6012;
    public java.lang.Object field_6014;
    public java.lang.Object field_6036;
    public java.lang.Object field_6039;
    public net.minecraft.class_1304 field_6166;
    public net.minecraft.class_1304 field_6169;
    public net.minecraft.class_1304 field_6171;
    public net.minecraft.class_1304 field_6172;
    public net.minecraft.class_1304 field_6173;
    public net.minecraft.class_1304 field_6174;
    public java.lang.Object field_6213;
    public java.lang.Object field_6220;
    public java.lang.Object field_6235;
    public java.lang.Object field_6241;
    public boolean field_6252;
    public java.lang.Object field_6259;
    public java.lang.Object field_6266;
    public java.lang.Object field_6283;
    public java.lang.Object field_7483;
    public java.lang.Object field_7499;
    public java.lang.Object field_7500;
    public java.lang.Object field_7502;
    public java.lang.Object field_7505;
    public java.lang.Object field_7521;
    public java.lang.Object field_7522;
    public java.lang.Object field_7524;
    public net.minecraft.class_1664 field_7559;
    public net.minecraft.class_1664 field_7563;
    public net.minecraft.class_1664 field_7564;
    public net.minecraft.class_1664 field_7565;
    public net.minecraft.class_1664 field_7566;
    public net.minecraft.class_1664 field_7568;
    public net.minecraft.class_1664 field_7570;
    public boolean method_18276() { return false; }
    public java.lang.Object method_18380(java.lang.Object a0) { return null; }
    public java.lang.Object method_18380(net.minecraft.class_4050 a0) { return null; }
    public java.lang.Object method_18382() { return null; }
    public java.lang.Object method_18799(java.lang.Object a0) { return null; }
    public boolean method_21751() { return false; }
    public java.lang.Object method_22862() { return null; }
    public java.lang.Object method_23317() { return null; }
    public java.lang.Object method_23318() { return null; }
    public java.lang.Object method_23321() { return null; }
    public java.lang.Object method_24830(boolean a0) { return null; }
    public java.lang.Object method_33574(java.lang.Object a0) { return null; }
    public java.lang.Object method_36454() { return null; }
    public java.lang.Object method_36455() { return null; }
    public net.minecraft.class_3218 method_37908() { return null; }
    public java.lang.Object method_38785() { return null; }
    public net.minecraft.class_8685 method_52814() { return null; }
    public net.minecraft.class_2561 method_5476() { return null; }
    public net.minecraft.class_4048 method_55694(net.minecraft.class_4050 a0) { return null; }
    public int method_5628() { return 0; }
    public java.lang.Object method_5648(boolean a0) { return null; }
    public java.lang.Object method_5660(boolean a0) { return null; }
    public java.lang.Object method_5665(net.minecraft.class_2561 a0) { return null; }
    public java.util.UUID method_5667() { return null; }
    public java.lang.Object method_5684(boolean a0) { return null; }
    public java.lang.Object method_5728(boolean a0) { return null; }
    public boolean method_5767() { return false; }
    public void method_5773() {  }
    public java.lang.Object method_5796(boolean a0) { return null; }
    public java.lang.Object method_5803(boolean a0) { return null; }
    public java.lang.Object method_5808(double a0) { return null; }
    public java.lang.Object method_5834(boolean a0) { return null; }
    public java.lang.Object method_5838(int a0) { return null; }
    public java.lang.Object method_5838(java.lang.Integer a0) { return null; }
    public java.lang.Object method_5875(boolean a0) { return null; }
    public java.lang.Object method_5880(boolean a0) { return null; }
    public java.lang.Object method_6100(boolean a0) { return null; }
    public java.lang.Object method_6118(net.minecraft.class_1304 a0) { return null; }
    public class_745() {}
}
