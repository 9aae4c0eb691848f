// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4185 extends net.minecraft.class_4264 {
    public class_4185(int a0, int a1, int a2, int a3, net.minecraft.class_2561 a4, net.minecraft.class_4185.class_4241 a5, java.lang.Object a6) {}
    public java.lang.Object SybevexSocialWorkspaceLayout;
    public net.minecraft.class_327 field_22793;
    public static java.lang.Object field_40754;
    public java.lang.Object method_25369() { return null; }
    public void method_25419() {  }
    public boolean method_25421() { return false; }
    public boolean method_25422() { return false; }
    public static java.lang.Object method_46430(java.lang.Object a0, java.lang.Object a1) { return null; }
    public java.lang.Object method_55443() { return null; }
    public java.lang.Object method_55444(int a0, int a1, int a2, int a3) { return null; }
    public class_4185() {}

    public static class class_4241 {
        public class_4241() {}
    }
}
