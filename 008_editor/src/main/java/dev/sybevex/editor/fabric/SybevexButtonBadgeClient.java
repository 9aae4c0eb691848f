/*
 * Polls a badge feed and turns it into an immutable map of validated badges keyed by button id. On
 * each call, tick returns at once when the client's field_1755 is null, a fetch is already
 * running, or the 60-second poll window is still open. Otherwise it starts a virtual thread that
 * runs fetch and then decode, and hands the result to SybevexButtonBadges.replace. Any failure
 * replaces the badges with an empty map, so stale badges never outlive a failed poll. The volatile
 * loading flag is set on the caller thread and cleared by the worker, which keeps fetches from
 * overlapping.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexButtonBadges;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_310;

/** Polls and decodes the server-selected menu-button badges. */
final class SybevexButtonBadgeClient {
    private static volatile boolean loading;
    /**
     * Zero means no poll has happened yet. Any other value is a System.nanoTime deadline, compared
     * by subtraction so that a wrapping nanoTime still orders correctly.
     */
    private static long nextPoll;

    private SybevexButtonBadgeClient() {
    }

    static void tick(class_310 minecraft) {
        long now = System.nanoTime();
        // Example: a poll at time t sets nextPoll to t+60s, so a tick at t+30s gives now -
        // nextPoll = -30s, which is below zero, and the tick returns.
        if (minecraft.field_1755 == null || loading || nextPoll != 0L && now - nextPoll < 0L) return;
        // The deadline is pushed forward before the thread starts, so a failed fetch also waits
        // the full 60 seconds before the next attempt.
        nextPoll = now + 60_000_000_000L;
        loading = true;
        Thread.ofVirtual().name("sybevex-menu-badges").start(() -> {
            try {
                var endpoint = SybevexCoreSettings.load().endpoint("api/client/menu-badges");
                SybevexButtonBadges.replace(fetch(endpoint), System.nanoTime());
            } catch (Exception unavailable) {
                SybevexButtonBadges.replace(Map.of(), System.nanoTime());
            } finally {
                loading = false;
            }
        });
    }

    static Map<String, SybevexButtonBadges.Badge> fetch(URI endpoint) throws Exception {
        var connection = (HttpURLConnection) endpoint.toURL().openConnection();
        // Redirects are not followed, so any 3xx answer fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(4_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) throw new IllegalArgumentException("Badge feed unavailable");
            try (var input = connection.getInputStream()) {
                // Reading one byte past the 16,384 limit is how an oversized body is detected
                // without reading the rest of the stream.
                var bytes = input.readNBytes(16_385);
                if (bytes.length > 16_384) throw new IllegalArgumentException("Badge feed too large");
                return decode(new String(bytes, StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    static Map<String, SybevexButtonBadges.Badge> decode(String json) {
        if (json.length() > 16_384) throw new IllegalArgumentException("Badge feed too large");
        var root = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(json), "Menu badges");
        SybevexWardrobeApiProtocol.fields(root, "protocolVersion", "badges");
        // Comparing doubleValue with 1 accepts 1 or 1.0 and rejects values such as 1.5 or "1".
        if (!(root.get("protocolVersion") instanceof Number version) || version.doubleValue() != 1)
            throw new IllegalArgumentException("Invalid badge protocol");
        var entries = SybevexWardrobeApiProtocol.object(root.get("badges"), "badges");
        // One id outside SybevexButtonBadges.BUTTONS rejects the whole feed, not just that entry.
        if (!SybevexButtonBadges.BUTTONS.containsAll(entries.keySet())) throw new IllegalArgumentException("Unknown button");
        var result = new LinkedHashMap<String, SybevexButtonBadges.Badge>();
        entries.forEach((id, value) -> {
            var badge = SybevexWardrobeApiProtocol.object(value, "Badge");
            SybevexWardrobeApiProtocol.fields(badge, "text", "textColor", "outlineColor", "outline", "position");
            result.put(id, new SybevexButtonBadges.Badge(
                    SybevexWardrobeApiProtocol.string(badge.get("text"), "text", 24),
                    color(badge.get("textColor")), color(badge.get("outlineColor")),
                    SybevexWardrobeApiProtocol.string(badge.get("outline"), "outline", 7),
                    SybevexWardrobeApiProtocol.string(badge.get("position"), "position", 5)));
        });
        // The result is unmodifiable, so callers of replace cannot change it.
        return Map.copyOf(result);
    }

    /**
     * Accepts only "#RRGGBB" and forces full alpha. For example, "#12ab34" becomes 0xff12ab34.
     */
    private static int color(Object value) {
        var hex = SybevexWardrobeApiProtocol.string(value, "color", 7);
        if (!hex.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Invalid badge color");
        return 0xff000000 | Integer.parseInt(hex.substring(1), 16);
    }
}
