// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3324 {
    /** The players on the server, in joining order; touched on the server thread. */
    private final java.util.List<net.minecraft.class_3222> players = new java.util.ArrayList<>();
    public java.util.List<net.minecraft.class_3222> method_14571() { return players; }
    public net.minecraft.class_3222 method_14602(java.util.UUID a0) {
        for (class_3222 player : players) if (player.method_5667().equals(a0)) return player;
        return null;
    }
    public class_3324() {}
}
