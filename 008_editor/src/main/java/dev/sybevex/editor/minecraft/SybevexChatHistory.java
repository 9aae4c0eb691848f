/*
 * Checks and holds chat history data: a Message per entry and a Page of at most 50 messages for
 * one conversation, with an optional cursor to older messages. Both records reject bad input in
 * their constructors and keep their contents out of toString.
 */
package dev.sybevex.editor.minecraft;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public final class SybevexChatHistory {
    private SybevexChatHistory() {}
    public record Message(UUID id, String senderUserId, String body, Instant createdAt) {
        public Message {
            // A null body is allowed and marks a deleted message; a non-null body may be at most
            // 4000 characters.
            if (id == null || senderUserId == null || senderUserId.isBlank() || senderUserId.length() > 128
                    || createdAt == null || body != null && body.length() > 4000) throw new IllegalArgumentException("Invalid chat message");
        }
        @Override public String toString() { return "ChatMessage[private]"; }
    }
    public record Page(UUID conversationId, String peerUserId, List<Message> messages, String nextBefore) {
        public Page {
            if (conversationId == null || peerUserId == null || peerUserId.isBlank() || peerUserId.length() > 128 || messages == null || messages.size() > 50)
                throw new IllegalArgumentException("Invalid chat history");
            // Copied so the page cannot change later; List.copyOf also rejects null elements.
            messages = List.copyOf(messages);
            cursor(nextBefore);
        }
        @Override public String toString() { return "ChatHistory[private]"; }
    }
    /**
     * Null means no cursor; otherwise 1 to 19 digits with no leading zero. A 19-digit value above
     * Long.MAX_VALUE makes parseLong throw NumberFormatException, which is itself an
     * IllegalArgumentException.
     */
    public static String cursor(String value) { if (value != null && (!value.matches("[1-9][0-9]{0,18}") || Long.parseLong(value) <= 0L)) throw new IllegalArgumentException("Invalid chat cursor"); return value; }
}
