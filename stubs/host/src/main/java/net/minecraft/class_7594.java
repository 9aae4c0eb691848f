// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7594 {
    /** A game message: the overlay message (action bar) when a1, else a chat line. */
    public java.lang.Object method_44736(net.minecraft.class_2561 a0, boolean a1) {
        // Chat lines are printed, not shown in chat.
        if (a1) ((class_329) class_310.method_1551().field_1705).method_1758(a0, false); else System.out.println("[Chat] " + a0.getString());
        return null;
    }
    public class_7594() {}
}
