// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3324 {
    /** A server's player list. */
    private final java.util.List<class_3222> players = new java.util.concurrent.CopyOnWriteArrayList<>();
    public java.util.List<net.minecraft.class_3222> method_14571() { return players; }
    public net.minecraft.class_3222 method_14602(java.util.UUID a0) { return players.stream().filter(player -> player.method_5667().equals(a0)).findFirst().orElse(null); }
    public class_3324() {}
}
