// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
// A dedicated server is this, its overworld and player list, and clients joining over loopback
// sockets (class_2535 frames): each gets a server player for its profile and its play connection
// events, the other players are told to every client, and custom payloads travel both ways.
package net.minecraft.server;

/**
 * Concrete here, while the game's server is abstract and runs its own tick loop and network layer;
 * the standIn methods have no match there and let clients log in over plain loopback sockets.
 */
public class MinecraftServer extends net.minecraft.class_4093 {
    private final net.minecraft.class_3218 standInOverworld = new net.minecraft.class_3218(this);
    private final net.minecraft.class_3324 standInPlayers = new net.minecraft.class_3324();
    private final java.lang.Thread standInThread = java.lang.Thread.currentThread();
    private java.net.ServerSocket standInListener;
    /**
     * One overworld made with the server; the game loads its worlds when it starts.
     */
    public net.minecraft.class_3218 method_30002() { return standInOverworld; }
    public net.minecraft.class_3324 method_3760() { return standInPlayers; }
    /**
     * The thread that built this object; in the game it is the thread running the server loop.
     */
    public java.lang.Thread method_3777() { return standInThread; }
    public MinecraftServer() {}

    /** Listens on this loopback port (0 for any free one) and returns the port listened on. */
    public int standInListen(int port) throws java.io.IOException {
        standInListener = new java.net.ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
        java.lang.Thread acceptor = new java.lang.Thread(() -> {
            while (!standInListener.isClosed()) {
                try {
                    standInAccept(new net.minecraft.class_2535(standInListener.accept()));
                } catch (java.io.IOException closed) {
                    // The listener was closed by standInStop.
                }
            }
        }, "Server connection listener");
        acceptor.setDaemon(true);
        acceptor.start();
        return standInListener.getLocalPort();
    }

    /** Reads the client's hello (profile and channels), then joins it on the server thread. */
    private void standInAccept(net.minecraft.class_2535 connection) {
        net.minecraft.class_2540 hello = connection.standInRead();
        if (hello == null || hello.method_10816() != net.minecraft.class_2535.STAND_IN_HELLO) {
            connection.standInClose();
            return;
        }
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(hello.method_10790(), hello.method_10800(16));
        connection.standInReadChannels(hello);
        net.minecraft.class_3222 player = new net.minecraft.class_3222(this, standInOverworld, profile);
        net.minecraft.class_3244 handler = new net.minecraft.class_3244(this, connection, player);
        execute(() -> standInJoin(handler));
        connection.standInReceive(frame -> {
            if (frame.method_10816() != net.minecraft.class_2535.STAND_IN_PAYLOAD) return;
            net.minecraft.class_8710 payload;
            try {
                payload = net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.playC2S().standInDecode(frame);
            } catch (RuntimeException failure) {
                System.err.println("Disconnecting " + profile.getName() + ": " + failure);
                connection.standInClose();
                return;
            }
            if (payload != null) {
                execute(() -> net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.standInReceive(this, player, payload));
            }
        }, () -> execute(() -> standInLeave(handler)));
    }

    /**
     * Adds the player: the welcome with the server's channels, INIT, each other player told to both
     * sides, the player into the list and the overworld, then JOIN.
     */
    private void standInJoin(net.minecraft.class_3244 handler) {
        net.minecraft.class_3222 player = handler.field_14140;
        net.minecraft.class_2540 welcome = net.minecraft.class_2535.standInFrame(net.minecraft.class_2535.STAND_IN_WELCOME);
        net.minecraft.class_2535.standInWriteChannels(welcome, net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.standInChannels());
        handler.standInConnection.standInSend(welcome);
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.INIT.invoker().onPlayInit(handler, this);
        for (net.minecraft.class_3222 other : standInPlayers.method_14571()) {
            handler.standInConnection.standInSend(standInAdded(other, false));
            other.standInHandler.standInConnection.standInSend(standInAdded(player, true));
        }
        standInPlayers.method_14571().add(player);
        standInOverworld.method_8649(player);
        // Printed to standard output here; the game broadcasts a translated join message to every
        // player.
        System.out.println(player.method_7334().getName() + " joined the game");
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler,
                payload -> net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, payload), this);
    }

    /** Removes a player whose connection ended: DISCONNECT, then every other client is told. */
    private void standInLeave(net.minecraft.class_3244 handler) {
        net.minecraft.class_3222 player = handler.field_14140;
        if (!standInPlayers.method_14571().remove(player)) return;
        handler.standInConnection.standInClose();
        player.method_5650(net.minecraft.class_1297.class_5529.field_26999);
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
        // The game broadcasts a translated leave message to players rather than only printing one.
        System.out.println(player.method_7334().getName() + " left the game");
        for (net.minecraft.class_3222 other : standInPlayers.method_14571()) {
            net.minecraft.class_2540 removed = net.minecraft.class_2535.standInFrame(net.minecraft.class_2535.STAND_IN_REMOVE);
            removed.method_10797(player.method_5667());
            other.standInHandler.standInConnection.standInSend(removed);
        }
    }

    /** A player for a client's world; joined when the player has just joined, not already there. */
    private static net.minecraft.class_2540 standInAdded(net.minecraft.class_3222 player, boolean joined) {
        net.minecraft.class_2540 added = net.minecraft.class_2535.standInFrame(net.minecraft.class_2535.STAND_IN_ADD);
        added.method_10797(player.method_5667());
        added.method_10788(player.method_7334().getName(), 16);
        added.method_52964(joined);
        return added;
    }

    /** Stops listening and disconnects every player (DISCONNECT for each); runs on the server thread. */
    public void standInStop() throws java.io.IOException {
        if (standInListener != null) standInListener.close();
        for (net.minecraft.class_3222 player : java.util.List.copyOf(standInPlayers.method_14571())) {
            standInLeave(player.standInHandler);
        }
    }
}
