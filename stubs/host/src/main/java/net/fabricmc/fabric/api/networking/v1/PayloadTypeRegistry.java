// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
// Keeps the registered payload types by id; nothing is sent anywhere.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>();

    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> types = new LinkedHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    public synchronized <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (types.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("payload type already registered: " + id);
        }
    }

    public synchronized boolean isRegistered(class_8710.class_9154<?> id) {
        return types.containsKey(id);
    }

    /** The codec registered for this type, or null: how a recording (the Flashback stand-in) writes and reads a payload. */
    public synchronized class_9139<? super B, ?> standInCodec(class_8710.class_9154<?> id) {
        return types.get(id);
    }
}
