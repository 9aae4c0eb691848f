// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8015 {
    public static final class_8015 field_41780 = new class_8015(true);
    public static final class_8015 field_43097 = new class_8015(false);
    private final boolean keyboard;
    private class_8015(boolean keyboard) { this.keyboard = keyboard; }
    public boolean method_48183() { return keyboard; }
}
