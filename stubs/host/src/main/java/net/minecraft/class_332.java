// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_332 {
    public class_332(net.minecraft.class_310 a0, net.minecraft.class_4597.class_4598 a1) { field_44658 = a1; }
    private net.minecraft.class_4597.class_4598 field_44658 = new net.minecraft.class_4597.class_4598();
    /**
     * These drawing calls draw nothing and return null or 0 here, unlike the game's.
     */
    public java.lang.Object method_25292(int a0, int a1, int a2, int a3) { return null; }
    public java.lang.Object method_25294(int a0, int a1, java.lang.Object a2, java.lang.Object a3, java.lang.Object a4) { return null; }
    public java.lang.Object method_25300(java.lang.Object a0, java.lang.String a1, int a2, int a3, java.lang.Object a4) { return null; }
    public java.lang.Object method_25303(net.minecraft.class_327 a0, java.lang.String a1, int a2, int a3, int a4) { return null; }
    public java.lang.Object method_27534(net.minecraft.class_327 a0, java.lang.Object a1, int a2, int a3, int a4) { return null; }
    public void method_44379(int a0, int a1, int a2, int a3) {  }
    public java.lang.Object method_44380() { return null; }
    public java.lang.Object method_49601(int a0, int a1, int a2, int a3, int a4) { return null; }
    /**
     * The scaled window width is always 0 here, as is the height further down; the game returns
     * the window's scaled size.
     */
    public int method_51421() { return 0; }
    public int method_51430(net.minecraft.class_327 a0, net.minecraft.class_5481 a1, int a2, int a3, int a4, boolean a5) { return 0; }
    public int method_51433(net.minecraft.class_327 a0, java.lang.Object a1, double a2, int a3, int a4, boolean a5) { return 0; }
    public java.lang.Object method_51436(net.minecraft.class_327 a0, java.util.List<net.minecraft.class_5481> a1, net.minecraft.class_8000 a2, int a3, int a4) { return null; }
    public java.lang.Object method_51438(net.minecraft.class_327 a0, net.minecraft.class_2561 a1, int a2, int a3) { return null; }
    public int method_51439(net.minecraft.class_327 a0, java.lang.Object a1, int a2, int a3, int a4, boolean a5) { return 0; }
    public int method_51443() { return 0; }
    private final net.minecraft.class_4587 matrices = new net.minecraft.class_4587();
    public net.minecraft.class_4587 method_51448() { return matrices; }
    public java.lang.Object method_51452() { return null; }
    public boolean method_58135(int a0, int a1) { return false; }
    public class_332() {}
}
