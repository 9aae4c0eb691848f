// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_412 extends net.minecraft.class_437 {
    /** Shows the connect screen, as the game does; nothing is connected. */
    public static java.lang.Object method_36877(net.minecraft.class_437 a0, net.minecraft.class_310 a1, net.minecraft.class_639 a2, net.minecraft.class_642 a3, boolean a4, java.lang.Object a5) { a1.method_1507(new class_412()); return null; }
    public class_412() {}
}
