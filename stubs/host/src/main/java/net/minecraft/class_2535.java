// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
// A connection to or from the stand-in game server is a loopback socket that carries length-prefixed
// frames; one made without a socket (the game's in-memory connections) sends nothing.
package net.minecraft;

public class class_2535 {
    /**
     * The kinds of frame: a client's hello (profile id, name, channels) and the server's welcome
     * (channels), a player added (id, name, whether it just joined) or removed (id), and a custom
     * payload (id, then its codec's bytes).
     */
    public static final int STAND_IN_HELLO = 0, STAND_IN_WELCOME = 1, STAND_IN_ADD = 2, STAND_IN_REMOVE = 3,
            STAND_IN_PAYLOAD = 4;
    private final java.net.Socket standInSocket;
    private final java.io.DataOutputStream standInOut;
    private final java.io.DataInputStream standInIn;
    /** The channels the other side has receivers for, as it told on joining. */
    public final java.util.Set<class_2960> standInPeerChannels = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * The argument is ignored here, while the game's connection keeps it as the side it serves.
     */
    public class_2535(java.lang.Object a0) { standInSocket = null; standInOut = null; standInIn = null; }
    public class_2535(java.net.Socket socket) throws java.io.IOException {
        standInSocket = socket;
        standInOut = new java.io.DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
        standInIn = new java.io.DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
    }
    /**
     * This is always null here, while the game returns the connection's current packet listener.
     */
    public net.minecraft.class_2547 method_10744() { return null; }
    /**
     * A connection counts as open only while its socket is, so one made without a socket is never
     * open, unlike the game's in-memory connections.
     */
    public boolean method_10758() { return standInSocket != null && !standInSocket.isClosed(); }
    public class_2535() { this((Object) null); }

    /** A new frame of this kind. */
    public static class_2540 standInFrame(int kind) {
        return new class_2540(io.netty.buffer.Unpooled.buffer()).method_10804(kind);
    }

    /** Ends a hello or welcome with the ids this side has receivers for. */
    public static void standInWriteChannels(class_2540 frame, java.util.Set<class_2960> channels) {
        frame.method_10804(channels.size());
        channels.forEach(frame::method_10812);
    }

    /** Reads the end of the other side's hello or welcome into its channels. */
    public void standInReadChannels(class_2540 frame) {
        for (int count = frame.method_10816(); count > 0; count--) {
            standInPeerChannels.add(frame.method_10810());
        }
    }

    /** Sends a custom payload, written with the registry's codec for its type. */
    public void standInSendPayload(net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry<?> registry, class_8710 payload) {
        class_2540 frame = standInFrame(STAND_IN_PAYLOAD);
        registry.standInEncode(frame, payload);
        standInSend(frame);
    }

    /** Sends one frame; a closed connection drops it. */
    public synchronized void standInSend(class_2540 frame) {
        if (!method_10758()) return;
        try {
            standInOut.writeInt(frame.readableBytes());
            frame.readBytes(standInOut, frame.readableBytes());
            standInOut.flush();
        } catch (java.io.IOException e) {
            standInClose();
        }
    }

    /** Reads the next frame, waiting for it; null once the connection is closed. */
    public class_2540 standInRead() {
        try {
            byte[] bytes = new byte[standInIn.readInt()];
            standInIn.readFully(bytes);
            return new class_2540(io.netty.buffer.Unpooled.wrappedBuffer(bytes));
        } catch (java.io.IOException | RuntimeException e) {
            standInClose();
            return null;
        }
    }

    /**
     * Hands every further frame to frames on a reader thread, then runs closed once the connection
     * ends; a connection without a socket receives nothing and never ends this way.
     */
    public void standInReceive(java.util.function.Consumer<class_2540> frames, Runnable closed) {
        if (standInSocket == null) return;
        Thread reader = new Thread(() -> {
            for (class_2540 frame; (frame = standInRead()) != null; ) frames.accept(frame);
            closed.run();
        }, "Connection reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void standInClose() {
        try {
            if (standInSocket != null) standInSocket.close();
        } catch (java.io.IOException ignored) {
        }
    }
}
