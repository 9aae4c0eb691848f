// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_4069 extends net.minecraft.class_364 {
    default class_364 method_25399() { return null; }
    default java.util.List<? extends net.minecraft.class_364> method_25396() { return null; }
}
