// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
// Keeps the registered payload types by id; the stand-in connection writes and reads payloads with
// their type's codec.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Only the two play registries exist here; Fabric API also has configuration-phase ones.
 */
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

    /**
     * A duplicate id throws, as in Fabric API, but here nothing is returned, where Fabric API
     * returns the type-and-codec pair.
     */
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

    /** Writes the payload's id and then the payload with its type's codec. */
    @SuppressWarnings("unchecked")
    public void standInEncode(class_2540 buffer, class_8710 payload) {
        class_8710.class_9154<?> type = (class_8710.class_9154<?>) payload.method_56479();
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) standInCodec(type);
        if (codec == null) {
            throw new IllegalArgumentException("payload type not registered: " + type.comp_2242());
        }
        buffer.method_10812(type.comp_2242());
        codec.encode(new class_9129(buffer), payload);
    }

    /** Reads a payload written by standInEncode; null for a type not registered on this side. */
    @SuppressWarnings("unchecked")
    public class_8710 standInDecode(class_2540 buffer) {
        // An unknown id leaves the payload body unread in the buffer.
        class_9139<class_9129, ?> codec = (class_9139<class_9129, ?>) standInCodec(new class_8710.class_9154<>(buffer.method_10810()));
        return codec == null ? null : (class_8710) codec.decode(new class_9129(buffer));
    }
}
