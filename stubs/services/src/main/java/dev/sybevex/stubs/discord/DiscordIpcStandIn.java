/*
 * Binds a Unix domain socket that speaks the Discord client's local IPC framing. `start` binds the
 * socket and launches the accept loop. Each accepted connection then runs `serve` on its own
 * daemon thread, which accepts command frames only after a valid handshake. The shared `closed`
 * flag ends both loops once `close` has shut the server and removed the socket file.
 */
package dev.sybevex.stubs.discord;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringWriter;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Stand-in for the Discord desktop client's local IPC endpoint, so that Rich Presence can be run
 * on this machine. It listens on a Unix domain socket (by default {@code discord-ipc-0} under
 * XDG_RUNTIME_DIR, else /tmp), answers the handshake with READY, prints every SET_ACTIVITY it
 * receives and acknowledges it, answers PING with PONG, and ends a connection on CLOSE. Frames are
 * an 8-byte little-endian header (opcode, length) followed by a JSON payload.
 */
public final class DiscordIpcStandIn implements AutoCloseable {
    private static final int HANDSHAKE = 0;
    private static final int FRAME = 1;
    private static final int CLOSE = 2;
    private static final int PING = 3;
    private static final int PONG = 4;
    private static final int MAXIMUM_FRAME_BYTES = 64 * 1024;
    private static final JsonFactory JSON = new JsonFactory();

    private final Path socket;
    private final ServerSocketChannel server;
    private final Consumer<String> activities;
    private volatile boolean closed;

    private DiscordIpcStandIn(Path socket, ServerSocketChannel server, Consumer<String> activities) {
        this.socket = socket;
        this.server = server;
        this.activities = activities;
    }

    /** Binds the socket and serves connections on daemon threads; each activity goes to the consumer. */
    public static DiscordIpcStandIn start(Path socket, Consumer<String> activities) throws IOException {
        Objects.requireNonNull(activities, "activities");
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        DiscordIpcStandIn standIn = new DiscordIpcStandIn(socket, server, activities);
        Thread acceptor = new Thread(standIn::acceptLoop, "Discord IPC stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Path socket = args.length > 0 ? Path.of(args[0]) : defaultSocket();
        try (DiscordIpcStandIn standIn = start(socket, activity -> System.out.println("SET_ACTIVITY " + activity))) {
            System.out.println("Discord IPC stand-in listening on " + socket);
            Thread.currentThread().join();
        }
    }

    private static Path defaultSocket() {
        String runtime = System.getenv("XDG_RUNTIME_DIR");
        Path directory = runtime == null || runtime.isBlank() ? Path.of("/tmp") : Path.of(runtime);
        return directory.resolve("discord-ipc-0");
    }

    @Override
    public void close() throws IOException {
        closed = true;
        server.close();
        Files.deleteIfExists(socket);
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                SocketChannel client = server.accept();
                Thread connection = new Thread(() -> serve(client), "Discord IPC stand-in connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException failure) {
                if (!closed) {
                    System.err.println("Discord IPC stand-in stopped accepting: " + failure.getMessage());
                }
                return;
            }
        }
    }

    private void serve(SocketChannel client) {
        try (client) {
            boolean ready = false;
            while (!closed) {
                ByteBuffer header = readFully(client, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN));
                int opcode = header.getInt();
                int length = header.getInt();
                if (length < 0 || length > MAXIMUM_FRAME_BYTES) {
                    return;
                }
                byte[] payload = readFully(client, ByteBuffer.allocate(length)).array();
                if (opcode == HANDSHAKE && !ready) {
                    // Any client_id of 1 to 20 digits is accepted here, unlike the Discord client,
                    // which also checks that the id belongs to a registered application and
                    // otherwise closes the connection.
                    String clientId = handshakeClientId(payload);
                    if (clientId == null) {
                        write(client, CLOSE, "{\"code\":4000,\"message\":\"Invalid handshake\"}");
                        return;
                    }
                    System.out.println("Discord IPC stand-in: handshake from application " + clientId);
                    // READY carries only {"v":1} as its data here, unlike the Discord client,
                    // whose READY also carries its config and the signed-in user.
                    write(client, FRAME, "{\"cmd\":\"DISPATCH\",\"data\":{\"v\":1},\"evt\":\"READY\",\"nonce\":null}");
                    ready = true;
                } else if (opcode == FRAME && ready) {
                    command(client, payload);
                } else if (opcode == PING) {
                    write(client, PONG, payload);
                } else {
                    return;
                }
            }
        } catch (EOFException disconnected) {
            // The client went away.
        } catch (IOException failure) {
            if (!closed) {
                System.err.println("Discord IPC stand-in connection failed: " + failure.getMessage());
            }
        }
    }

    /** Returns the handshake's client_id when it is version 1 with a numeric id, else null. */
    private static String handshakeClientId(byte[] payload) throws IOException {
        int version = -1;
        String clientId = null;
        try (JsonParser parser = JSON.createParser(payload)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String field = parser.currentName();
                JsonToken value = parser.nextToken();
                if ("v".equals(field) && value == JsonToken.VALUE_NUMBER_INT) {
                    version = parser.getIntValue();
                } else if ("client_id".equals(field) && value == JsonToken.VALUE_STRING) {
                    clientId = parser.getText();
                } else {
                    parser.skipChildren();
                }
            }
        }
        return version == 1 && clientId != null && clientId.matches("[0-9]{1,20}") ? clientId : null;
    }

    /** Answers one command frame: SET_ACTIVITY is reported and acknowledged, others get an error. */
    private void command(SocketChannel client, byte[] payload) throws IOException {
        String command = null;
        String nonce = null;
        String activity = null;
        try (JsonParser parser = JSON.createParser(payload)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Command frame is not a JSON object");
            }
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String field = parser.currentName();
                JsonToken value = parser.nextToken();
                if ("cmd".equals(field) && value == JsonToken.VALUE_STRING) {
                    command = parser.getText();
                } else if ("nonce".equals(field) && value == JsonToken.VALUE_STRING) {
                    nonce = parser.getText();
                } else if ("args".equals(field) && value == JsonToken.START_OBJECT) {
                    while (parser.nextToken() == JsonToken.FIELD_NAME) {
                        String argument = parser.currentName();
                        JsonToken argumentValue = parser.nextToken();
                        if ("activity".equals(argument) && argumentValue == JsonToken.START_OBJECT) {
                            activity = copy(parser);
                        } else {
                            parser.skipChildren();
                        }
                    }
                } else {
                    parser.skipChildren();
                }
            }
        }
        String quotedNonce = nonce == null ? "null" : quote(nonce);
        // Every command other than SET_ACTIVITY gets an ERROR reply here, unlike the Discord
        // client, which also answers further RPC commands.
        if (!"SET_ACTIVITY".equals(command)) {
            write(client, FRAME, "{\"cmd\":" + quote(String.valueOf(command))
                    + ",\"data\":{\"code\":4000,\"message\":\"Unsupported command\"},\"evt\":\"ERROR\",\"nonce\":"
                    + quotedNonce + "}");
            return;
        }
        activities.accept(activity == null ? "null" : activity);
        write(client, FRAME, "{\"cmd\":\"SET_ACTIVITY\",\"data\":" + (activity == null ? "{}" : activity)
                + ",\"evt\":null,\"nonce\":" + quotedNonce + "}");
    }

    private static String copy(JsonParser parser) throws IOException {
        StringWriter text = new StringWriter();
        try (JsonGenerator generator = JSON.createGenerator(text)) {
            generator.copyCurrentStructure(parser);
        }
        return text.toString();
    }

    private static String quote(String value) throws IOException {
        StringWriter text = new StringWriter();
        try (JsonGenerator generator = JSON.createGenerator(text)) {
            generator.writeString(value);
        }
        return text.toString();
    }

    private static ByteBuffer readFully(SocketChannel channel, ByteBuffer target) throws IOException {
        while (target.hasRemaining()) {
            if (channel.read(target) < 0) {
                throw new EOFException("Discord IPC client disconnected");
            }
        }
        return target.flip();
    }

    private static void write(SocketChannel channel, int opcode, String json) throws IOException {
        write(channel, opcode, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(SocketChannel channel, int opcode, byte[] payload) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(payload.length).put(payload).flip();
        while (frame.hasRemaining()) {
            channel.write(frame);
        }
    }
}
