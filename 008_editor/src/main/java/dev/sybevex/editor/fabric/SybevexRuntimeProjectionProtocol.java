/*
 * Turns the runtime projection JSON into a ClientRuntimeProjection by walking three levels: the
 * root, each generation, and each generation's surface with its budget. Every object first goes
 * through fields with its full key list, and then each value is read with a type and bound from
 * SybevexWardrobeApiProtocol. instant and constant rethrow their own parse failures as
 * IllegalArgumentException naming the field.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.core.ClientRuntimeProjection;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads GET api/client/runtime-projection into a ClientRuntimeProjection. Keys are closed like the
 * other wardrobe responses; the record itself checks the values.
 */
final class SybevexRuntimeProjectionProtocol {
    private SybevexRuntimeProjectionProtocol() {
    }

    /**
     * Parses the body, requires a JSON object, and checks its six keys before reading any value.
     */
    static ClientRuntimeProjection projection(String json) {
        Map<String, Object> root = SybevexWardrobeApiProtocol.object(
                SybevexWardrobeApiProtocol.parse(json), "Runtime projection");
        SybevexWardrobeApiProtocol.fields(root, "equipmentRevision", "expiresAt", "generations", "issuedAt",
                "minecraftUuid", "sessionId");
        List<ClientRuntimeProjection.Generation> generations = new ArrayList<>();
        // The array read is capped at ClientRuntimeProjection.MAXIMUM_GENERATIONS, and elements
        // are parsed in order, so one bad generation fails the whole projection.
        for (Object value : SybevexWardrobeApiProtocol.array(root.get("generations"), "generations",
                ClientRuntimeProjection.MAXIMUM_GENERATIONS)) {
            generations.add(generation(value));
        }
        // Arguments follow the record's order, not the alphabetical key order above;
        // equipmentRevision may be any non-negative long.
        return new ClientRuntimeProjection(
                SybevexWardrobeApiProtocol.integer(root.get("equipmentRevision"), "equipmentRevision", 0,
                        Long.MAX_VALUE),
                instant(root.get("issuedAt"), "issuedAt"),
                instant(root.get("expiresAt"), "expiresAt"),
                SybevexWardrobeApiProtocol.string(root.get("minecraftUuid"), "minecraftUuid", 36),
                SybevexWardrobeApiProtocol.string(root.get("sessionId"), "sessionId", 128),
                generations);
    }

    private static ClientRuntimeProjection.Generation generation(Object value) {
        Map<String, Object> raw = SybevexWardrobeApiProtocol.object(value, "Runtime generation");
        SybevexWardrobeApiProtocol.fields(raw, "cosmeticId", "dynamicAppearance", "generationDigest",
                "generationId", "outcome", "packageBytes", "packageSha256", "surface");
        // String caps are 64 for cosmeticId and packageSha256, 96 for generationId and 71 for
        // generationDigest; packageBytes must lie between 1 and 33 554 432, which is 32 × 1024 ×
        // 1024.
        return new ClientRuntimeProjection.Generation(
                SybevexWardrobeApiProtocol.string(raw.get("cosmeticId"), "cosmeticId", 64),
                SybevexWardrobeApiProtocol.string(raw.get("generationId"), "generationId", 96),
                SybevexWardrobeApiProtocol.string(raw.get("generationDigest"), "generationDigest", 71),
                SybevexWardrobeApiProtocol.string(raw.get("packageSha256"), "packageSha256", 64),
                SybevexWardrobeApiProtocol.integer(raw.get("packageBytes"), "packageBytes", 1, 33_554_432L),
                constant(ClientRuntimeProjection.Outcome.class, raw.get("outcome"), "outcome"),
                constant(ClientRuntimeProjection.DynamicAppearance.class, raw.get("dynamicAppearance"),
                        "dynamicAppearance"),
                surface(raw.get("surface")));
    }

    private static ClientRuntimeProjection.Surface surface(Object value) {
        Map<String, Object> raw = SybevexWardrobeApiProtocol.object(value, "Runtime surface");
        SybevexWardrobeApiProtocol.fields(raw, "actions", "budget", "enabled");
        List<ClientRuntimeProjection.Action> actions = new ArrayList<>();
        // A surface lists at most three actions, each read as an Action constant.
        for (Object action : SybevexWardrobeApiProtocol.array(raw.get("actions"), "actions", 3)) {
            actions.add(constant(ClientRuntimeProjection.Action.class, action, "action"));
        }
        Map<String, Object> budget = SybevexWardrobeApiProtocol.object(raw.get("budget"), "Surface budget");
        SybevexWardrobeApiProtocol.fields(budget, "maximumEmitters", "maximumParticles", "maximumParticlesPerTick",
                "maximumSurfaceSamples");
        return new ClientRuntimeProjection.Surface(
                SybevexWardrobeApiProtocol.bool(raw.get("enabled"), "enabled"),
                actions,
                new ClientRuntimeProjection.Budget(
                        count(budget, "maximumEmitters"),
                        count(budget, "maximumParticles"),
                        count(budget, "maximumParticlesPerTick"),
                        count(budget, "maximumSurfaceSamples")));
    }

    /**
     * Bounds each budget value to 0 through 65 536 before narrowing, so Math.toIntExact can never
     * overflow here.
     */
    private static int count(Map<String, Object> raw, String field) {
        return Math.toIntExact(SybevexWardrobeApiProtocol.integer(raw.get(field), field, 0, 65_536));
    }

    /**
     * Reads up to 64 chars and parses them with Instant.parse as an ISO-8601 instant; a parse
     * failure, which is a DateTimeException, is rethrown as IllegalArgumentException naming the
     * field.
     */
    private static Instant instant(Object value, String field) {
        try {
            return Instant.parse(SybevexWardrobeApiProtocol.string(value, field, 64));
        } catch (java.time.DateTimeException invalid) {
            throw new IllegalArgumentException(field + " is invalid", invalid);
        }
    }

    /**
     * Uppercases with Locale.ROOT so the lookup does not change with the default locale; for
     * example, "abc" selects the constant ABC, and an unknown name is rethrown naming the field
     * rather than the enum.
     */
    private static <E extends Enum<E>> E constant(Class<E> type, Object value, String field) {
        String text = SybevexWardrobeApiProtocol.string(value, field, 32);
        try {
            return Enum.valueOf(type, text.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException(field + " is invalid", invalid);
        }
    }
}
