// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_634 {
    /** The connection to the game server; one without a socket where no game server is behind the join. */
    public final class_2535 standInConnection;
    public class_634(net.minecraft.class_310 a0, net.minecraft.class_2535 a1, net.minecraft.class_8675 a2) { standInConnection = a1; }
    public class_634() { this(null, new class_2535((Object) null), null); }

    /**
     * Reads the server's frames from now on, each handled on the client thread: the other players
     * come into and leave the client's world, payloads go to their receivers; when the server closes
     * the connection, the client leaves.
     */
    public void standInReceive(class_310 client) {
        standInConnection.standInReceive(frame -> {
            int kind = frame.method_10816();
            if (kind == class_2535.STAND_IN_PAYLOAD) {
                class_8710 payload = net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.playS2C().standInDecode(frame);
                if (payload != null) {
                    client.execute(() -> net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.standInReceive(payload));
                }
            } else if (kind == class_2535.STAND_IN_ADD) {
                com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(frame.method_10790(), frame.method_10800(16));
                boolean joined = frame.readBoolean();
                client.execute(() -> standInAddPlayer(client, profile, joined));
            } else if (kind == class_2535.STAND_IN_REMOVE) {
                java.util.UUID id = frame.method_10790();
                client.execute(() -> standInRemovePlayer(client, id));
            }
        }, () -> client.execute(() -> {
            if (client.standInConnection == this) client.method_18096(null, false);
        }));
    }

    /** Another player: a remote player with its profile in the client's world, and the chat line when it just joined. */
    private void standInAddPlayer(class_310 client, com.mojang.authlib.GameProfile profile, boolean joined) {
        if (client.standInConnection != this) return;
        client.field_1687.method_53875(new class_745(client.field_1687, profile));
        // Prints the line to standard output, where the game's client shows join and leave lines
        // in its chat.
        if (joined) System.out.println("[Chat] " + profile.getName() + " joined the game");
    }

    private void standInRemovePlayer(class_310 client, java.util.UUID id) {
        class_1297 player = client.standInConnection == this ? client.field_1687.method_18470(id) : null;
        if (player == null) return;
        client.field_1687.method_2945(player.method_5628(), class_1297.class_5529.field_26999);
        System.out.println("[Chat] " + ((class_745) player).method_7334().getName() + " left the game");
    }
}
