// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2487 implements net.minecraft.class_2520 {
    /** A compound tag: its entries by name. */
    final java.util.Map<String, class_2520> entries = new java.util.LinkedHashMap<>();
    public int method_10550(java.lang.String a0) { return entries.get(a0) instanceof class_2514 number ? number.method_10701() : 0; }
    public java.lang.String method_10558(java.lang.String a0) { return entries.get(a0) instanceof class_2519 text ? text.method_10714() : ""; }
    public java.lang.Object method_10580(java.lang.String a0) { return entries.get(a0); }
    public class_2487() {}
}
