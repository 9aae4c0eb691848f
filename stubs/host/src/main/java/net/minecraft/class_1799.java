// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1799 {
    /** A stack of an item; the empty stack holds none. */
    public class_1799(java.lang.Object a0) { item = a0; }
    private java.lang.Object item;
    /**
     * Holds a null item here; Minecraft's empty stack holds air.
     */
    public static net.minecraft.class_1799 field_8037 = new class_1799((Object) null);
    public boolean method_31574(net.minecraft.class_1792 a0) { return item == a0; }
    public static int method_57355(net.minecraft.class_1799 a0) { return 0; }
    public net.minecraft.class_8053 method_57824(java.lang.Object a0) { return null; }
    public java.lang.Object method_7909() { return item; }
    public boolean method_7958() { return false; }
    public boolean method_7960() { return item == null; }
    public net.minecraft.class_1799 method_7972() { return new class_1799(item); }
    /**
     * Compares items only; Minecraft also compares count and components.
     */
    public static boolean method_7973(net.minecraft.class_1799 a0, net.minecraft.class_1799 a1) { return a0.item == a1.item; }
    public class_1799() {}
}
