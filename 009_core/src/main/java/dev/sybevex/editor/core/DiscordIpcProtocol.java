/*
 * Defines the framed IPC wire format and the checks around it. Outgoing buffers carry an 8-byte
 * little-endian header (opcode, then body length) followed by a UTF-8 JSON body. Replies are
 * parsed with a Jackson parser whose size and depth limits and duplicate-key detection make
 * malformed input fail with `IOException`. `Decoder` keeps partial-read state across calls so a
 * frame can arrive over several reads.
 */
package dev.sybevex.editor.core;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.StreamReadConstraints;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class DiscordIpcProtocol {
    /**
     * Activity bodies are capped at 16 KiB and whole frame bodies at 64 KiB.
     */
    static final int MAX_ACTIVITY_BYTES = 16 * 1024;
    static final int MAX_FRAME_BYTES = 64 * 1024;
    /**
     * `frame` accepts all five opcodes, but `Decoder` only accepts 1 through 4 when reading, so an
     * incoming HANDSHAKE is rejected.
     */
    static final int HANDSHAKE = 0;
    static final int FRAME = 1;
    static final int CLOSE = 2;
    static final int PING = 3;
    static final int PONG = 4;

    /**
     * The limits bound nesting, string, number and total document length, so a reply cannot make
     * parsing grow without limit.
     */
    private static final JsonFactory JSON = JsonFactory.builder()
            .streamReadConstraints(StreamReadConstraints.builder()
                    .maxNestingDepth(32)
                    .maxStringLength(MAX_FRAME_BYTES)
                    .maxNumberLength(32)
                    .maxDocumentLength(MAX_FRAME_BYTES)
                    .build())
            .build();

    private DiscordIpcProtocol() {
    }

    static boolean validApplicationId(String id) {
        // Example: a 17-character all-digit id passes; 16 digits, or any non-digit character,
        // fails.
        if (id == null || id.length() < 17 || id.length() > 20) return false;
        for (int i = 0; i < id.length(); i++) {
            if (id.charAt(i) < '0' || id.charAt(i) > '9') return false;
        }
        return true;
    }

    static boolean validActivity(String activity) {
        // The char-count check runs first as a cheap bound. UTF-8 can need more bytes than chars,
        // so the byte length is checked again.
        if (activity == null || activity.length() > MAX_ACTIVITY_BYTES) return false;
        byte[] bytes = activity.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_ACTIVITY_BYTES) return false;
        try (JsonParser parser = parser(bytes)) {
            // The body must be exactly one JSON object with nothing after it. An empty string
            // yields no token and is rejected.
            if (parser.nextToken() != JsonToken.START_OBJECT) return false;
            parser.skipChildren();
            return parser.nextToken() == null;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    static ByteBuffer handshake(String applicationId) {
        // The id is concatenated without escaping; the client only passes ids that passed
        // `validApplicationId`.
        return frame(HANDSHAKE, ("{\"v\":1,\"client_id\":\"" + applicationId + "\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    static ByteBuffer activity(String activity, long pid, String nonce) {
        // The activity JSON is spliced in verbatim as the value of `activity`. If the result
        // exceeds 64 KiB, `frame` throws `IllegalArgumentException`.
        return frame(FRAME, ("{\"cmd\":\"SET_ACTIVITY\",\"args\":{\"pid\":" + pid
                + ",\"activity\":" + activity + "},\"nonce\":\"" + nonce + "\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    static ByteBuffer frame(int opcode, byte[] bytes) {
        if (bytes.length > MAX_FRAME_BYTES || opcode < HANDSHAKE || opcode > PONG) {
            throw new IllegalArgumentException("Invalid IPC frame");
        }
        // Example: opcode 1 with a 10-byte body gives an 18-byte buffer, `01 00 00 00 0A 00 00 00`
        // plus the body, flipped so it is ready to write.
        ByteBuffer result = ByteBuffer.allocate(8 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        result.putInt(opcode).putInt(bytes.length).put(bytes).flip();
        return result;
    }

    /**
     * Requires a top-level object with a string `cmd` and an object `data`. `evt` and `nonce` may
     * be null, `data.v` must be an integer if present, and other fields are skipped. `version`
     * stays -1 when `v` is absent.
     */
    static Reply reply(byte[] bytes) throws IOException {
        String command = null;
        String event = null;
        String nonce = null;
        int version = -1;
        boolean data = false;
        try (JsonParser parser = parser(bytes)) {
            require(parser.nextToken() == JsonToken.START_OBJECT);
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                require(parser.currentToken() == JsonToken.FIELD_NAME);
                String field = parser.currentName();
                JsonToken token = parser.nextToken();
                require(token != null);
                switch (field) {
                    case "cmd" -> command = string(parser, token, false);
                    case "evt" -> event = string(parser, token, true);
                    case "nonce" -> nonce = string(parser, token, true);
                    case "data" -> {
                        require(token == JsonToken.START_OBJECT);
                        data = true;
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            require(parser.currentToken() == JsonToken.FIELD_NAME);
                            String child = parser.currentName();
                            JsonToken value = parser.nextToken();
                            require(value != null);
                            if ("v".equals(child)) {
                                require(value == JsonToken.VALUE_NUMBER_INT);
                                version = parser.getIntValue();
                            } else {
                                parser.skipChildren();
                            }
                        }
                    }
                    default -> parser.skipChildren();
                }
            }
            // A null next token proves there is no trailing content after the object.
            require(parser.nextToken() == null && command != null && data);
        }
        return new Reply(command, event, nonce, version);
    }

    private static JsonParser parser(byte[] bytes) throws IOException {
        JsonParser parser = JSON.createParser(bytes);
        parser.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
        return parser;
    }

    private static String string(JsonParser parser, JsonToken token, boolean nullable)
            throws IOException {
        if (nullable && token == JsonToken.VALUE_NULL) return null;
        // Accepted strings are limited to 128 characters.
        require(token == JsonToken.VALUE_STRING && parser.getTextLength() <= 128);
        return parser.getText();
    }

    private static void require(boolean condition) throws IOException {
        if (!condition) throw new IOException("Invalid IPC response");
    }

    record Reply(String command, String event, String nonce, int version) {
        /**
         * READY must be a DISPATCH with no nonce and protocol version 1.
         */
        boolean ready() {
            return "DISPATCH".equals(command) && "READY".equals(event) && nonce == null && version == 1;
        }

        /**
         * A null expected nonce never matches, so a stray reply cannot complete an activity that
         * was never sent.
         */
        boolean acknowledges(String expected) {
            return "SET_ACTIVITY".equals(command) && event == null && expected != null && expected.equals(nonce);
        }
    }

    record Frame(int opcode, byte[] payload) {
    }

    /**
     * The header buffer is filled first, then a body of the announced length. The fields survive
     * between calls until a whole frame is returned.
     */
    static final class Decoder {
        private final ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        private ByteBuffer body;
        private int opcode;
        private long started;
        private boolean partial;

        /**
         * Performs up to 16 reads per call. It returns null when a read makes no progress or the
         * read budget runs out, keeping the partial frame for the next call. End of stream throws.
         */
        Frame read(DiscordIpcTransport.Connection connection, long now) throws IOException {
            for (int reads = 0; reads < 16; reads++) {
                ByteBuffer target = body == null ? header : body;
                int count = connection.read(target);
                if (count < 0) throw new EOFException("IPC disconnected");
                // The first byte of a new frame starts the clock that `timedOut` measures.
                if (count > 0 && !partial) {
                    partial = true;
                    started = now;
                }
                if (target.hasRemaining()) {
                    if (count == 0) return null;
                    continue;
                }
                if (body == null) {
                    header.flip();
                    opcode = header.getInt();
                    int length = header.getInt();
                    // The opcode and declared length are validated before any body is allocated,
                    // so a hostile length cannot force a large allocation.
                    require(opcode >= FRAME && opcode <= PONG
                            && length >= 0 && length <= MAX_FRAME_BYTES);
                    body = ByteBuffer.allocate(length);
                    // A zero-length body falls through and is returned at once without another
                    // read.
                    if (length != 0) continue;
                }
                Frame frame = new Frame(opcode, body.array());
                // Resets the state so the next call starts on a fresh header.
                header.clear();
                body = null;
                partial = false;
                return frame;
            }
            return null;
        }

        boolean timedOut(long now, long timeout) {
            return partial && now - started >= timeout;
        }
    }
}
