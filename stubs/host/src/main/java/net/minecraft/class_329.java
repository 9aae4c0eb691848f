// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_329 {
    /** The in-game HUD: the overlay (action bar) message and its remaining ticks; drawing does nothing. */
    private class_2561 field_2018;
    private int field_2041;
    /**
     * Also prints the message to standard output, which the game does not.
     */
    public void method_1758(class_2561 message, boolean tinted) { field_2018 = message; field_2041 = 60; System.out.println("[Actionbar] " + message.getString()); }
    public class_329() {}
}
