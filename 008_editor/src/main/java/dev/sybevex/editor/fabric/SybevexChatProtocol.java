/*
 * Validates the JSON of chat-open receipts and chat history pages, and throws
 * IllegalArgumentException on anything outside the expected shape. opened reads only the ok flag
 * and the conversation id. history checks that the page belongs to the conversation and peer the
 * caller asked for. It then rebuilds each message and returns them with the optional nextBefore
 * cursor.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexChatHistory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/** Parses chat receipts and history pages for protocol version 1. */
final class SybevexChatProtocol {
    private SybevexChatProtocol() {}

    static UUID opened(String json) {
        var object = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(json), "Chat receipt");
        // Only a JSON boolean true passes. A missing field or "true" as a string is treated as
        // unavailable.
        if (!Boolean.TRUE.equals(object.get("ok"))) throw new IllegalArgumentException("Chat unavailable");
        return UUID.fromString(SybevexWardrobeApiProtocol.string(object.get("conversationId"), "conversationId", 36));
    }

    static SybevexChatHistory.Page history(String json, UUID expectedConversation, String expectedPeer) {
        var object = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(json), "Chat history");
        // Both checks are needed: 1.5 has intValue 1 but fails the double check, so only an exact
        // 1 passes.
        if (!(object.get("protocolVersion") instanceof Number protocol) || protocol.intValue() != 1 || protocol.doubleValue() != 1)
            throw new IllegalArgumentException("Invalid chat protocol");
        var conversation = SybevexWardrobeApiProtocol.object(object.get("conversation"), "Conversation");
        var id = UUID.fromString(SybevexWardrobeApiProtocol.string(conversation.get("id"), "id", 36));
        var peer = SybevexWardrobeApiProtocol.object(conversation.get("peer"), "Peer");
        var playerId = SybevexWardrobeApiProtocol.string(peer.get("userId"), "userId", 128);
        // A page for a different conversation or peer is rejected, so a late response cannot fill
        // the wrong chat window.
        if (!expectedConversation.equals(id) || !expectedPeer.equals(playerId)) throw new IllegalArgumentException("Chat conversation changed");
        var messages = new ArrayList<SybevexChatHistory.Message>();
        var identifiers = new HashSet<UUID>();
        // Sequences must rise strictly from zero. Example: 5 then 9 passes, while 9 then 9, or a
        // first sequence of 0, throws.
        long newer = 0;
        // The messages array is read with 50 as its limit.
        for (var raw : SybevexWardrobeApiProtocol.array(object.get("messages"), "messages", 50)) {
            var entry = SybevexWardrobeApiProtocol.object(raw, "Message");
            var messageId = UUID.fromString(SybevexWardrobeApiProtocol.string(entry.get("id"), "id", 36));
            var sequence = SybevexChatHistory.cursor(SybevexWardrobeApiProtocol.string(entry.get("sequence"), "sequence", 19));
            var parsed = Long.parseLong(sequence);
            // This one check also rejects a repeated message id and a message tagged with another
            // conversation.
            if (!identifiers.add(messageId) || parsed <= newer
                    || !id.equals(UUID.fromString(SybevexWardrobeApiProtocol.string(entry.get("conversationId"), "conversationId", 36))))
                throw new IllegalArgumentException("Invalid chat message order");
            newer = parsed;
            var body = SybevexWardrobeApiProtocol.optionalString(entry.get("body"), "body", 4000, null);
            messages.add(new SybevexChatHistory.Message(messageId,
                    SybevexWardrobeApiProtocol.string(entry.get("senderUserId"), "senderUserId", 128),
                    entry.get("deletedAt") == null ? body : null,
                    Instant.parse(SybevexWardrobeApiProtocol.string(entry.get("createdAt"), "createdAt", 40))));
        }
        return new SybevexChatHistory.Page(id, playerId, messages,
                SybevexWardrobeApiProtocol.optionalString(object.get("nextBefore"), "nextBefore", 19, null));
    }
}
