// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
// Receivers are kept by payload id; payloads go to and come from a player's stand-in connection.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether the player's client has a receiver for the type. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return player.standInHandler != null && player.standInHandler.standInConnection.method_10758()
                && player.standInHandler.standInConnection.standInPeerChannels.contains(type.comp_2242());
    }

    public static void send(class_3222 player, class_8710 payload) {
        if (player.standInHandler == null) {
            throw new IllegalStateException("player is not connected");
        }
        player.standInHandler.standInConnection.standInSendPayload(PayloadTypeRegistry.playS2C(), payload);
    }

    /** The ids this side has receivers for, told to each client on joining. */
    public static Set<class_2960> standInChannels() {
        Set<class_2960> channels = ConcurrentHashMap.newKeySet();
        RECEIVERS.keySet().forEach(type -> channels.add(type.comp_2242()));
        return channels;
    }

    /** Hands a payload from the player's client to its receiver; runs on the server thread. */
    @SuppressWarnings("unchecked")
    public static void standInReceive(MinecraftServer server, class_3222 player, class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        // A payload with no receiver is dropped without any log or error.
        if (handler == null) {
            return;
        }
        handler.receive(payload, new Context() {
            @Override public MinecraftServer server() { return server; }
            @Override public class_3222 player() { return player; }
            @Override public PacketSender responseSender() { return response -> send(player, response); }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        class_3222 player();

        PacketSender responseSender();
    }
}
