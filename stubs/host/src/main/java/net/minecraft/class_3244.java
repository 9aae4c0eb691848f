// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3244 {
    public net.minecraft.class_3222 field_14140;
    /** The player's connection to its client. */
    public final class_2535 standInConnection;
    public class_3244(net.minecraft.server.MinecraftServer server, class_2535 connection, class_3222 player) {
        standInConnection = connection;
        field_14140 = player;
        player.standInHandler = this;
    }
    public class_3244() { standInConnection = new class_2535((Object) null); }
}
