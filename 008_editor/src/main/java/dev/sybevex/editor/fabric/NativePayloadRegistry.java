/*
 * Registers bounded play payload codecs. When the reflected registerLarge method is absent, it
 * also installs a per-connection split/merge transport that carries oversized custom payload
 * packets as fabric:split fragments. register records each payload's byte limit in a per-direction
 * map. configure later reads those maps to decide whether a connection's pipeline gets a Splitter
 * on the outbound side or a Merger on the inbound side. The Splitter cuts an encoded packet into
 * chunk-sized envelopes, the first prefixed with the full length, and the Merger checks each
 * envelope against the same rules and rebuilds the original bytes. Assembly memory counts against
 * one budget shared by every connection.
 */
package dev.sybevex.editor.fabric;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.AbstractChanneledNetworkAddon;
import net.fabricmc.fabric.impl.networking.NetworkHandlerExtensions;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2535;
import net.minecraft.class_2539;
import net.minecraft.class_2540;
import net.minecraft.class_2547;
import net.minecraft.class_2598;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_8703;
import net.minecraft.class_8710;
import net.minecraft.class_9127;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Registers play payloads, adding a Fabric-specific split-merge envelope when
 * Fabric does not provide {@code PayloadTypeRegistry.registerLarge}. When that
 * native method exists it owns encoding, fragmentation, and validation, and the
 * fallback codecs are never installed.
 */
public final class NativePayloadRegistry {
    /**
     * Looked up once at class load; null selects the fallback path everywhere else in this class.
     */
    private static final Method NATIVE_LARGE = nativeLarge();
    /**
     * Maps payload id to maximum body bytes, one map per direction; configure treats an empty map
     * as nothing to split in that direction.
     */
    private static final Map<class_2960, Integer> CLIENTBOUND = new ConcurrentHashMap<>();
    private static final Map<class_2960, Integer> SERVERBOUND = new ConcurrentHashMap<>();
    private static final class_2960 SPLIT_ID = class_2960.method_60655("fabric", "split");
    private static final class_8710.class_9154<SplitMarker> SPLIT_TYPE =
            new class_8710.class_9154<>(SPLIT_ID);
    /**
     * Fragment sizes count the bytes after the envelope's packet id and split id, so each frame on
     * the wire is a few bytes larger than chunk.
     */
    private static final int CLIENTBOUND_CHUNK = 1_048_576;
    private static final int SERVERBOUND_CHUNK = Short.MAX_VALUE;
    /**
     * Global cap on the bytes held by all in-progress Merger assemblies across every connection;
     * ASSEMBLY_BYTES holds the running reservation.
     */
    private static final long ASSEMBLY_BUDGET = 128L * 1024 * 1024;
    private static final AtomicLong ASSEMBLY_BYTES = new AtomicLong();
    /**
     * Guarded by the synchronized register method, so the split type and its receivers are
     * registered a single time.
     */
    private static boolean initialized;

    private NativePayloadRegistry() {
    }

    public static synchronized <T extends class_8710> void register(
            PayloadTypeRegistry<class_9129> registry, class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec, int maximumBytes) {
        // Compares by identity: only the two play registries are accepted, and any other registry
        // is rejected before anything is registered.
        Map<class_2960, Integer> limits = registry == PayloadTypeRegistry.playS2C() ? CLIENTBOUND
                : registry == PayloadTypeRegistry.playC2S() ? SERVERBOUND : null;
        if (limits == null) {
            throw new IllegalArgumentException("Only play payloads are adapted");
        }
        // Both paths register the bounded wrapper, so the per-payload limit is enforced in the
        // codec even when the native method handles fragmentation.
        class_9139<class_9129, T> bounded = bounded(codec, maximumBytes);
        if (NATIVE_LARGE != null) {
            try {
                NATIVE_LARGE.invoke(registry, type, bounded, maximumBytes);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException("Cannot access native Fabric registration", exception);
            } catch (InvocationTargetException exception) {
                // Unwraps the reflective failure so callers see the same RuntimeException or Error
                // the native method threw; only checked causes are wrapped.
                if (exception.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (exception.getCause() instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException("Native Fabric registration failed", exception.getCause());
            }
        } else {
            registry.register(type, bounded);
        }
        // Recorded only after registration succeeds, so a failed registration leaves no limit for
        // configure to act on.
        limits.put(type.comp_2242(), maximumBytes);
        // On the first fallback registration the split channel is registered in both directions;
        // its receivers throw because a valid envelope is consumed by Merger before payload
        // handling.
        if (NATIVE_LARGE == null && !initialized) {
            PayloadTypeRegistry.playC2S().register(SPLIT_TYPE, SplitMarker.CODEC);
            PayloadTypeRegistry.playS2C().register(SPLIT_TYPE, SplitMarker.CODEC);
            ServerPlayNetworking.registerGlobalReceiver(SPLIT_TYPE, (payload, context) -> {
                throw new DecoderException("Split envelope bypassed the transport decoder");
            });
            // ClientReceiver is reached only in a client environment, which keeps client
            // networking calls off dedicated-server code paths.
            if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
                ClientReceiver.register();
            }
            initialized = true;
        }
    }

    /**
     * Wraps a codec so neither direction handles more than maximumBytes. decode checks the
     * remaining readable bytes before delegating, and encode measures only what the wrapped codec
     * appended.
     */
    static <T> class_9139<class_9129, T> bounded(
            class_9139<? super class_9129, T> codec, int maximumBytes) {
        if (maximumBytes <= 0) {
            throw new IllegalArgumentException("Payload limit must be positive");
        }
        return new class_9139<>() {
            @Override
            public T decode(class_9129 buffer) {
                if (buffer.readableBytes() > maximumBytes) {
                    throw new DecoderException("Payload exceeds its declared byte limit");
                }
                return codec.decode(buffer);
            }

            @Override
            public void encode(class_9129 buffer, T payload) {
                int start = buffer.writerIndex();
                codec.encode(buffer, payload);
                // Example: with a limit of 100, a writer index of 20 at entry and 150 bytes
                // written, 170 - 20 = 150 exceeds 100 and encoding fails; bytes already in the
                // buffer before start never count.
                if (buffer.writerIndex() - start > maximumBytes) {
                    buffer.method_52990(start);
                    throw new EncoderException("Payload exceeds its declared byte limit");
                }
            }
        };
    }

    private static Method nativeLarge() {
        try {
            return PayloadTypeRegistry.class.getMethod(
                    "registerLarge", class_8710.class_9154.class, class_9139.class, int.class);
        } catch (NoSuchMethodException absentOnOlderFabric) {
            return null;
        }
    }

    /**
     * True only when the fallback transport is in play: there is no native method and at least one
     * payload is registered.
     */
    public static boolean usesFallback() {
        return NATIVE_LARGE == null && (!CLIENTBOUND.isEmpty() || !SERVERBOUND.isEmpty());
    }

    /**
     * Called per connection with the direction to install. Each call first removes any earlier
     * handler of that name, so a protocol switch leaves at most one splitter and one merger, and
     * any protocol other than the one checked below ends with none.
     */
    public static void configure(class_2535 connection, ChannelHandlerContext context,
            class_9127<?> protocol, boolean inbound) {
        String name = inbound ? "sybevex:native_payload_merge" : "sybevex:native_payload_split";
        if (context.pipeline().get(name) != null) {
            context.pipeline().remove(name);
        }
        if (protocol.comp_2234() != class_2539.field_20591) {
            return;
        }
        boolean clientbound = protocol.comp_2235() == class_2598.field_11942;
        Map<class_2960, Integer> limits = clientbound ? CLIENTBOUND : SERVERBOUND;
        if (limits.isEmpty()) {
            return;
        }
        // Derived from the protocol rather than fixed, so it follows whatever id this protocol
        // assigns its custom payload packet.
        int packetId = customPacketId(protocol, clientbound);
        int chunk = clientbound ? CLIENTBOUND_CHUNK : SERVERBOUND_CHUNK;
        // Evaluated on each use rather than now, because the peer's sendable channels exist only
        // once the handler and its Fabric addon do; any other handler type counts as no support.
        BooleanSupplier peerSupportsSplit = () -> {
            class_2547 handler = connection.method_10744();
            if (handler instanceof NetworkHandlerExtensions ext
                    && ext.getAddon() instanceof AbstractChanneledNetworkAddon<?> addon) {
                return addon.getSendableChannels().contains(SPLIT_ID);
            }
            return false;
        };
        // Merger sits before the decoder so it reassembles raw frames first. Splitter sits before
        // the encoder toward the head, which Netty runs after the encoder for outbound data, so it
        // receives encoded bytes.
        if (inbound) {
            context.pipeline().addBefore("decoder", name,
                    new Merger(packetId, chunk, limits, peerSupportsSplit));
        } else {
            context.pipeline().addBefore("encoder", name,
                    new Splitter(packetId, chunk, limits, peerSupportsSplit));
        }
    }

    /** Encodes a probe packet to learn the custom payload packet id of this protocol. */
    private static int customPacketId(class_9127<?> protocol, boolean clientbound) {
        // The marker's codec writes nothing, so the probe stays within the 128-byte cap. The first
        // value read back is the packet id, and the buffer is released whether encoding succeeds
        // or throws.
        ByteBuf probe = Unpooled.buffer(32, 128);
        try {
            protocol.comp_2236().encode(probe, clientbound
                    ? new class_2658(SplitMarker.INSTANCE)
                    : new class_2817(SplitMarker.INSTANCE));
            return class_8703.method_53016(probe);
        } finally {
            probe.release();
        }
    }

    /**
     * Outbound handler that passes every packet through unchanged, except registered custom
     * payloads whose encoded size reaches chunk; those it cuts into fabric:split envelopes.
     */
    static final class Splitter extends MessageToMessageEncoder<ByteBuf> {
        private final int packetId;
        private final int chunk;
        private final Map<class_2960, Integer> limits;
        private final BooleanSupplier peerSupportsSplit;

        Splitter(int packetId, int chunk, Map<class_2960, Integer> limits, BooleanSupplier peerSupportsSplit) {
            this.packetId = packetId;
            this.chunk = chunk;
            this.limits = limits;
            this.peerSupportsSplit = peerSupportsSplit;
        }

        @Override
        protected void encode(ChannelHandlerContext context, ByteBuf packet, List<Object> output) {
            // Peeks the packet id and payload id, then restores the reader index in finally, so
            // the packet is forwarded or sliced from its original start even if peeking throws.
            int start = packet.readerIndex();
            int bodyBytes = 0;
            Integer maximum = null;
            try {
                if (class_8703.method_53016(packet) == packetId) {
                    maximum = limits.get(new class_2540(packet).method_10810());
                    bodyBytes = packet.readableBytes();
                }
            } finally {
                packet.readerIndex(start);
            }
            // Covers any packet that is not a custom payload or not a registered one. It is
            // retained because MessageToMessageEncoder releases the input after encode returns.
            if (maximum == null) {
                output.add(packet.retain());
                return;
            }
            // bodyBytes excludes the packet id and payload id, matching what the bounded codec
            // measures.
            if (bodyBytes > maximum) {
                throw new EncoderException("Payload exceeds its declared byte limit");
            }
            // Below chunk the whole packet goes out as is; Merger rejects split totals under
            // chunk, so both sides use the same threshold.
            if (packet.readableBytes() < chunk) {
                output.add(packet.retain());
                return;
            }
            // Envelopes go only to peers whose sendable channels include fabric:split; otherwise
            // the oversized packet is refused.
            if (!peerSupportsSplit.getAsBoolean()) {
                throw new EncoderException("Peer did not advertise fabric:split");
            }
            // Every envelope starts with packetId and SPLIT_ID. Only the first adds total, the
            // full original packet length, and carries that many fewer data bytes, so every
            // non-final fragment body is exactly chunk bytes. Example: if method_53015(total) is 3
            // for a serverbound total of 70000 with chunk 32767, the fragments carry 32764, 32767
            // and 4469 bytes.
            int total = packet.readableBytes();
            boolean first = true;
            while (packet.isReadable()) {
                ByteBuf header = context.alloc().buffer(32, 128);
                class_8703.method_53017(header, packetId);
                new class_2540(header).method_10812(SPLIT_ID);
                if (first) {
                    class_8703.method_53017(header, total);
                }
                int bytes = Math.min(packet.readableBytes(),
                        chunk - (first ? class_8703.method_53015(total) : 0));
                // readRetainedSlice advances the reader and keeps the source alive past the
                // encoder's release; the composite buffer owns both the header and the slice.
                output.add(Unpooled.wrappedBuffer(header, packet.readRetainedSlice(bytes)));
                first = false;
            }
        }
    }

    /**
     * Inbound counterpart holding at most one assembly per connection. Fragments of a split packet
     * must arrive back to back, and the rebuilt buffer holds the original custom payload packet
     * bytes, passed on to the decoder as if never split.
     */
    static final class Merger extends MessageToMessageDecoder<ByteBuf> {
        private final int packetId;
        private final int chunk;
        private final Map<class_2960, Integer> limits;
        private final BooleanSupplier peerSupportsSplit;
        /**
         * Non-null only while an assembly is in progress. total is the reserved byte count and
         * timeout its deadline, and clear resets all three together.
         */
        private ByteBuf assembly;
        private int total;
        private ScheduledFuture<?> timeout;

        Merger(int packetId, int chunk, Map<class_2960, Integer> limits, BooleanSupplier peerSupportsSplit) {
            this.packetId = packetId;
            this.chunk = chunk;
            this.limits = limits;
            this.peerSupportsSplit = peerSupportsSplit;
        }

        @Override
        protected void decode(ChannelHandlerContext context, ByteBuf packet, List<Object> output) {
            int start = packet.readerIndex();
            try {
                // The payload id is read only when the packet id matches, so other packets are
                // never parsed beyond their id.
                boolean split = class_8703.method_53016(packet) == packetId
                        && SPLIT_ID.equals(new class_2540(packet).method_10810());
                if (!split) {
                    // An ordinary packet in the middle of an assembly means the fragments were not
                    // contiguous; the outer catch abandons the assembly.
                    if (assembly != null) {
                        throw new DecoderException("Interleaved split packet");
                    }
                    packet.readerIndex(start);
                    output.add(packet.retain());
                    return;
                }
                if (!peerSupportsSplit.getAsBoolean()) {
                    throw new DecoderException("Peer did not advertise fabric:split");
                }
                // Counts the bytes after the split id, the same measure the Splitter fills up to
                // chunk.
                int fragmentSize = packet.readableBytes();
                if (assembly == null) {
                    // For the first fragment, reads the declared total, then peeks the embedded
                    // packet id and payload id to find that payload's limit.
                    int declared = class_8703.method_53016(packet);
                    int embeddedStart = packet.readerIndex();
                    if (class_8703.method_53016(packet) != packetId) {
                        throw new DecoderException("Unexpected split packet type");
                    }
                    Integer maximum = limits.get(new class_2540(packet).method_10810());
                    int headerBytes = packet.readerIndex() - embeddedStart;
                    // Each clause mirrors the Splitter. Totals under chunk are never split, the
                    // declared size minus the embedded ids must fit the payload limit, the first
                    // fragment is always full, and it must not already hold the whole packet.
                    if (maximum == null || declared < chunk || (long) declared - headerBytes > maximum
                            || fragmentSize != chunk
                            || packet.writerIndex() - embeddedStart >= declared) {
                        throw new DecoderException("Split payload exceeds its declared bounds");
                    }
                    // Rewinds so the embedded packet id and payload id are copied too, rebuilding
                    // the packet from its first byte.
                    packet.readerIndex(embeddedStart);
                    // Reserves before allocating and sets total only after reserve succeeds, so
                    // clear never returns bytes that were not reserved.
                    reserve(declared);
                    total = declared;
                    try {
                        // Initial and maximum capacity both equal declared, so the buffer cannot
                        // grow beyond the reservation.
                        assembly = context.alloc().buffer(declared, declared);
                        // A sender that stalls loses its assembly after 30 seconds: the buffer and
                        // reservation are freed and the connection is closed.
                        timeout = context.executor().schedule(() -> {
                            clear();
                            context.fireExceptionCaught(new DecoderException("Split payload timed out"));
                            context.close();
                        }, 30, TimeUnit.SECONDS);
                    } catch (Throwable failure) {
                        clear();
                        throw failure;
                    }
                } else if (fragmentSize != Math.min(chunk, total - assembly.writerIndex())) {
                    throw new DecoderException("Invalid split fragment size");
                }
                // Keeps the assembly from ever being written past total.
                if (packet.readableBytes() > total - assembly.writerIndex()) {
                    throw new DecoderException("Split payload exceeds its declared size");
                }
                assembly.writeBytes(packet);
                if (assembly.writerIndex() == total) {
                    // The field is nulled before clear so the finished buffer is handed on instead
                    // of released. clear still cancels the timeout and returns the reservation, so
                    // the budget covers only assemblies still in progress.
                    ByteBuf complete = assembly;
                    assembly = null;
                    clear();
                    output.add(complete);
                }
            } catch (Throwable failure) {
                clear();
                throw failure;
            }
        }

        /**
         * Compare-and-set loop over the shared counter. It rejects non-positive sizes and any
         * request that would push the total past ASSEMBLY_BUDGET. Example: with 100 MiB reserved,
         * a 32 MiB request fails because only 28 MiB remain.
         */
        private static void reserve(int bytes) {
            while (true) {
                long current = ASSEMBLY_BYTES.get();
                if (bytes <= 0 || bytes > ASSEMBLY_BUDGET - current) {
                    throw new DecoderException("Split payload assembly budget exceeded");
                }
                if (ASSEMBLY_BYTES.compareAndSet(current, current + bytes)) {
                    return;
                }
            }
        }

        /**
         * Releases each resource once and resets its field, so it can run from decode, the
         * timeout, inactivity and removal in any order.
         */
        private void clear() {
            if (timeout != null) {
                timeout.cancel(false);
                timeout = null;
            }
            if (assembly != null) {
                assembly.release();
                assembly = null;
            }
            if (total != 0) {
                ASSEMBLY_BYTES.addAndGet(-total);
                total = 0;
            }
        }

        /**
         * Closing the channel, or removing the handler as configure does, frees any partial
         * assembly and its share of the budget.
         */
        @Override
        public void channelInactive(ChannelHandlerContext context) throws Exception {
            clear();
            super.channelInactive(context);
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext context) throws Exception {
            clear();
            super.handlerRemoved(context);
        }
    }

    /**
     * Empty payload used as the probe in customPacketId and as the registered type of the split
     * channel. Its codec writes nothing and refuses to decode, because envelopes are meant to be
     * consumed by Merger first.
     */
    private enum SplitMarker implements class_8710 {
        INSTANCE;

        private static final class_9139<class_9129, SplitMarker> CODEC =
                new class_9139<>() {
                    @Override
                    public SplitMarker decode(class_9129 buffer) {
                        throw new DecoderException("Split envelope requires the bounded transport decoder");
                    }

                    @Override
                    public void encode(class_9129 buffer, SplitMarker value) {
                    }
                };

        @Override
        public class_8710.class_9154<SplitMarker> method_56479() {
            return SPLIT_TYPE;
        }
    }

    /**
     * Throws like the server receiver does: an envelope reaching payload handling means Merger did
     * not consume it.
     */
    private static final class ClientReceiver {
        private static void register() {
            ClientPlayNetworking.registerGlobalReceiver(SPLIT_TYPE, (payload, context) -> {
                throw new DecoderException("Split envelope bypassed the transport decoder");
            });
        }
    }
}
