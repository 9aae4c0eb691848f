// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
// Receivers are kept by payload id; payloads go to and come from the game server over the client's
// stand-in connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2535;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether the server the client is connected to has a receiver for the type. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        class_2535 connection = connection();
        return connection != null && connection.method_10758() && connection.standInPeerChannels.contains(type.comp_2242());
    }

    public static void send(class_8710 payload) {
        class_2535 connection = connection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        connection.standInSendPayload(PayloadTypeRegistry.playC2S(), payload);
    }

    private static class_2535 connection() {
        class_310 client = class_310.method_1551();
        return client.standInConnection == null ? null : client.standInConnection.standInConnection;
    }

    /** The ids this side has receivers for, told to the server on joining. */
    public static Set<class_2960> standInChannels() {
        Set<class_2960> channels = ConcurrentHashMap.newKeySet();
        RECEIVERS.keySet().forEach(type -> channels.add(type.comp_2242()));
        return channels;
    }

    /**
     * Hands a payload the client received (from the game server, on the client thread, or from a replay
     * of the Flashback stand-in) to its registered receiver; false when none is registered.
     */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean standInReceive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler == null) {
            return false;
        }
        class_310 client = class_310.method_1551();
        handler.receive(payload, new Context() {
            @Override public class_310 client() { return client; }
            @Override public class_746 player() { return client.field_1724; }
            // This stub's response sender drops every payload, while Fabric API's sender sends it
            // to the server.
            @Override public PacketSender responseSender() { return ignored -> { }; }
        });
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();

        PacketSender responseSender();
    }
}
