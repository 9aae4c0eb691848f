// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_746 extends net.minecraft.class_742 {
    /** The look direction: the unit vector of the yaw and pitch (degrees; yaw 0 looks to +z, pitch 90 down), as the game's. */
    public net.minecraft.class_243 method_5720() {
        double pitch = Math.toRadians(method_36455()), yaw = Math.toRadians(-method_36454());
        return new class_243(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public java.lang.Object method_5872(double a0, double a1) { return null; }
    /** A message to the local player: on the HUD's overlay, or else in chat (printed as the launcher prints chat). */
    public java.lang.Object method_7353(class_2561 a0, boolean a1) {
        // Chat lines go to standard output here, not to the chat display as in the game.
        if (a1) ((class_329) class_310.method_1551().field_1705).method_1758(a0, false); else System.out.println("[Chat] " + a0.getString());
        return null;
    }
    public class_746(class_638 world, com.mojang.authlib.GameProfile profile) { super(world, profile); }
    public class_746() {}
}
