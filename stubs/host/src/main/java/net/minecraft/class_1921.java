// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1921 extends net.minecraft.class_4668 {
    public static net.minecraft.class_4668 field_21344;
    public static net.minecraft.class_4668.class_5942 field_21345;
    public static net.minecraft.class_4668.class_5942 field_21346;
    public static net.minecraft.class_4668.class_5942 field_21348;
    public static net.minecraft.class_4668.class_5942 field_21349;
    public static net.minecraft.class_4668.class_5942 field_21350;
    public static net.minecraft.class_4668.class_5942 field_21364;
    public static net.minecraft.class_4668 field_21367;
    public static net.minecraft.class_4668.class_5942 field_21370;
    public static net.minecraft.class_4668.class_5942 field_21383;
    public static net.minecraft.class_4668.class_5942 field_25281;
    public static net.minecraft.class_4668.class_5942 field_29418;
    public static net.minecraft.class_4668 field_44817;
    public java.lang.Object method_23031() { return null; }
    public java.lang.Object method_23033() { return null; }
    public static net.minecraft.class_1921 method_23576(net.minecraft.class_2960 a0) { return null; }
    public static net.minecraft.class_1921 method_23580(net.minecraft.class_2960 a0) { return null; }
    public static net.minecraft.class_1921 method_25448(net.minecraft.class_2960 a0) { return null; }
    public static net.minecraft.class_1921 method_27949() { return null; }
    public static net.minecraft.class_1921 method_28116(net.minecraft.class_2960 a0) { return null; }
    public static net.minecraft.class_1921 method_42600(net.minecraft.class_2960 a0) { return null; }
    public static net.minecraft.class_1921 method_51784() { return null; }
    public void method_60895(net.minecraft.class_9801 a0) {  }
    public static net.minecraft.class_1921 method_23572(net.minecraft.class_2960 a0) { return null; }
    public class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize, boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) { super(name, startAction, endAction); }
    protected class_1921() { }
}
