// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_437 extends net.minecraft.class_362 implements net.minecraft.class_4068 {
    public class_437(net.minecraft.class_2561 a0) { field_22785 = a0; }
    public net.minecraft.class_2561 field_22785;
    public net.minecraft.class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public net.minecraft.class_327 field_22793;
    public final java.util.concurrent.Executor field_44944 = Runnable::run;
    public void method_16014(double a0, double a1) {  }
    public void method_25393() {  }
    public void method_25394(net.minecraft.class_332 a0, int a1, int a2, float a3) {  }
    public java.lang.Object method_25395(java.lang.Object a0) { return null; }
    public class_364 method_25399() { return null; }
    public boolean method_25401(double a0, double a1, double a2, double a3) { return false; }
    public void method_25410(net.minecraft.class_310 a0, int a1, int a2) { method_25423(a0, a1, a2); }
    public void method_25419() {  }
    public void method_25420(net.minecraft.class_332 a0, int a1, int a2, float a3) {  }
    public boolean method_25421() { return false; }
    public boolean method_25422() { return false; }
    protected void method_25426() {  }
    public <T> T method_25429(T a0) { children.add(a0); if (a0 instanceof class_339 widget) standInButtons().add(widget); return a0; }
    public void method_25432() {  }
    public net.minecraft.class_2561 method_25440() { return null; }
    public void method_29638(java.util.List<java.nio.file.Path> a0) {  }
    public <T> T method_37060(T a0) { return a0; }
    public java.lang.Object method_37064(boolean a0) { return null; }
    public java.lang.Object method_37066(java.lang.Object a0) { return null; }
    public java.lang.Object method_37070() { return null; }
    public void method_41843() { if (field_22787 != null) method_25423(field_22787, field_22789, field_22790); }
    public void method_47413(net.minecraft.class_332 a0, int a1, int a2, float a3) { method_25394(a0, a1, a2, a3); }
    public void method_47942(java.util.List<net.minecraft.class_5481> a0, net.minecraft.class_8000 a1, boolean a2) {  }
    public java.lang.Object method_48265(java.lang.Object a0) { return null; }
    public void method_48579(net.minecraft.class_332 a0, int a1, int a2, float a3) {  }
    public void method_49589() {  }
    protected void method_57734(float a0) {  }
    private final java.util.List<class_339> buttons = new java.util.ArrayList<>();
    private final java.util.List<Object> children = new java.util.ArrayList<>();
    /** Stand-in only: the live list of the screen's clickable widgets. */
    public java.util.List<class_339> standInButtons() { return buttons; }
    /** Takes the client and size, clears the children and calls the screen's own init. */
    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client; field_22793 = client.field_1772; field_22789 = width; field_22790 = height;
        buttons.clear(); children.clear();
        method_25426();
    }
    public <T> T method_37063(T child) { children.add(child); if (child instanceof class_339 widget) buttons.add(widget); return child; }
    @SuppressWarnings("unchecked")
    public java.util.List<? extends class_364> method_25396() { return (java.util.List<? extends class_364>) (java.util.List<?>) children; }
    public class_2561 method_25435() { return field_22785; }
    public class_437() {}
    public static boolean method_25441() { return false; }
    public static boolean method_25442() { return false; }
}
