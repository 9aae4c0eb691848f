/*
 * Converts the wardrobe dev state between JSON text and WardrobeDevState. parse reads the
 * schemaVersion string and sends v1 through v4 to their own readers, which lift the older shapes
 * into the current one, while toJson always writes v5. Each reader requires an object's key set to
 * equal the expected set exactly, so a missing or extra key fails with IllegalArgumentException
 * before any values are read. Older formats carry four actors and v5 carries sixteen;
 * expandedActors fills the remaining slots with per-index defaults, so every parsed state ends up
 * with sixteen actors.
 */
package dev.sybevex.editor.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_3518;

final class WardrobeDevStateCodec {
    /**
     * Top-level keys shared by v2 through v5; only the shape of each actor differs between them.
     */
    private static final Set<String> FIELDS = java.util.Set.of(
        "schemaVersion",
        "fillersEnabled",
        "allSales",
        "oneThirdSales",
        "ownedVariants",
        "cosmeticCount",
        "cosmeticsPerPage",
        "actors"
    );
    /**
     * v1 keys: there is no actors array, just four visibility flags named actor1Visible to
     * actor4Visible.
     */
    private static final Set<String> LEGACY_FIELDS = java.util.Set.of(
        "schemaVersion",
        "fillersEnabled",
        "allSales",
        "oneThirdSales",
        "ownedVariants",
        "cosmeticCount",
        "cosmeticsPerPage",
        "actor1Visible",
        "actor2Visible",
        "actor3Visible",
        "actor4Visible"
    );
    /**
     * Actor keys for v4 and v5, the only actor shape that actors() accepts.
     */
    private static final Set<String> ACTOR_FIELDS = java.util.Set.of(
        "visible",
        "skinSource",
        "skinModel",
        "skinAsset",
        "cosmetics",
        "variantWeights",
        "sceneStart",
        "sceneIdle",
        "scenePurchase"
    );
    /**
     * v3 actors have no skinModel or skinAsset.
     */
    private static final Set<String> V3_ACTOR_FIELDS = java.util.Set.of(
        "visible",
        "skinSource",
        "cosmetics",
        "variantWeights",
        "sceneStart",
        "sceneIdle",
        "scenePurchase"
    );
    /**
     * v2 actors also have no variantWeights.
     */
    private static final Set<String> V2_ACTOR_FIELDS = java.util.Set.of(
        "visible",
        "skinSource",
        "cosmetics",
        "sceneStart",
        "sceneIdle",
        "scenePurchase"
    );

    private WardrobeDevStateCodec() {
    }

    /**
     * Known older schema strings are dispatched first, since each has its own key set. For any
     * other value the v5 key set is checked before the version string, so an unknown version with
     * correct keys reports the expected-v5 error. A missing schemaVersion key makes get return
     * null, which fails with NullPointerException rather than IllegalArgumentException.
     */
    static WardrobeDevState parse(String source) {
        JsonObject value = class_3518.method_15285(source);
        String schema = value.get("schemaVersion").getAsString();
        if ("sybevex.wardrobe-dev-state.v1".equals(schema)) {
            return parseLegacy(value);
        }
        if ("sybevex.wardrobe-dev-state.v2".equals(schema)) {
            return parseV2(value);
        }
        if ("sybevex.wardrobe-dev-state.v3".equals(schema)) {
            return parseV3(value);
        }
        if ("sybevex.wardrobe-dev-state.v4".equals(schema)) {
            return parseV4(value);
        }
        if (!value.keySet().equals(FIELDS)) {
            throw new IllegalArgumentException("Unknown dev state fields");
        }
        if (!"sybevex.wardrobe-dev-state.v5".equals(schema)) {
            throw new IllegalArgumentException("Expected sybevex.wardrobe-dev-state.v5");
        }
        // v5 stores all sixteen actors directly, so nothing is padded.
        return new WardrobeDevState(
            bool(value, "fillersEnabled"),
            bool(value, "allSales"),
            bool(value, "oneThirdSales"),
            bool(value, "ownedVariants"),
            value.get("cosmeticCount").getAsInt(),
            value.get("cosmeticsPerPage").getAsInt(),
            actors(value.getAsJsonArray("actors"), 16)
        );
    }

    /**
     * Writes the full v5 shape for each actor, including skinModel, skinAsset and variantWeights,
     * in the state's actor order. parse reads the result back only when the state holds exactly
     * sixteen actors.
     */
    static String toJson(WardrobeDevState value) {
        JsonObject json = new JsonObject();
        json.addProperty("schemaVersion", "sybevex.wardrobe-dev-state.v5");
        json.addProperty("fillersEnabled", value.fillersEnabled());
        json.addProperty("allSales", value.allSales());
        json.addProperty("oneThirdSales", value.oneThirdSales());
        json.addProperty("ownedVariants", value.ownedVariants());
        json.addProperty("cosmeticCount", value.cosmeticCount());
        json.addProperty("cosmeticsPerPage", value.cosmeticsPerPage());
        JsonArray actors = new JsonArray();
        for (WardrobeDevState.Actor actor : value.actors()) {
            JsonObject encoded = new JsonObject();
            encoded.addProperty("visible", actor.visible());
            encoded.addProperty("skinSource", actor.skinSource());
            encoded.addProperty("skinModel", actor.skinModel());
            encoded.addProperty("skinAsset", actor.skinAsset());
            JsonArray cosmetics = new JsonArray();
            actor.cosmetics().forEach(cosmetics::add);
            encoded.add("cosmetics", cosmetics);
            JsonArray variantWeights = new JsonArray();
            actor.variantWeights().forEach(variantWeights::add);
            encoded.add("variantWeights", variantWeights);
            encoded.addProperty("sceneStart", actor.sceneStart());
            encoded.addProperty("sceneIdle", actor.sceneIdle());
            encoded.addProperty("scenePurchase", actor.scenePurchase());
            actors.add(encoded);
        }
        json.add("actors", actors);
        return json.toString();
    }

    /**
     * Shared reader for the v4 and v5 actor shape. The array must hold exactly expectedCount
     * objects, each with exactly ACTOR_FIELDS, and the actors keep the array order. Cosmetics are
     * read as strings and variant weights as ints, each into a fresh list.
     */
    private static List<WardrobeDevState.Actor> actors(JsonArray values, int expectedCount) {
        if (values.size() != expectedCount) {
            throw new IllegalArgumentException(
                "Exactly " + expectedCount + " wardrobe actors are required"
            );
        }
        List<WardrobeDevState.Actor> actors = new ArrayList<>(values.size());
        for (int index = 0; index < values.size(); index++) {
            // An element that is not a JSON object fails here.
            JsonObject value = values.get(index).getAsJsonObject();
            if (!value.keySet().equals(ACTOR_FIELDS)) {
                throw new IllegalArgumentException("Unknown actor dev state fields");
            }
            List<String> cosmetics = new ArrayList<>();
            value.getAsJsonArray("cosmetics").forEach(item -> cosmetics.add(item.getAsString()));
            actors.add(new WardrobeDevState.Actor(
                bool(value, "visible"),
                value.get("skinSource").getAsInt(),
                value.get("skinModel").getAsString(),
                value.get("skinAsset").getAsString(),
                cosmetics,
                integers(value.getAsJsonArray("variantWeights")),
                value.get("sceneStart").getAsString(),
                value.get("sceneIdle").getAsString(),
                value.get("scenePurchase").getAsString()
            ));
        }
        return actors;
    }

    /**
     * v4 already uses the current actor shape but has only four actors, so it reuses actors() with
     * a count of 4 and then pads to sixteen.
     */
    private static WardrobeDevState parseV4(JsonObject value) {
        if (!value.keySet().equals(FIELDS)) {
            throw new IllegalArgumentException("Unknown v4 dev state fields");
        }
        return new WardrobeDevState(
            bool(value, "fillersEnabled"),
            bool(value, "allSales"),
            bool(value, "oneThirdSales"),
            bool(value, "ownedVariants"),
            value.get("cosmeticCount").getAsInt(),
            value.get("cosmeticsPerPage").getAsInt(),
            expandedActors(actors(value.getAsJsonArray("actors"), 4))
        );
    }

    /**
     * v1 has no per-actor data beyond visibility. Each of the four actors gets its 1-based index
     * as skin source, no cosmetics, the default variant weights and empty scene names.
     */
    private static WardrobeDevState parseLegacy(JsonObject value) {
        if (!value.keySet().equals(LEGACY_FIELDS)) {
            throw new IllegalArgumentException("Unknown legacy dev state fields");
        }
        List<WardrobeDevState.Actor> actors = new ArrayList<>(16);
        for (int index = 1; index <= 4; index++) {
            actors.add(new WardrobeDevState.Actor(
                bool(value, "actor" + index + "Visible"),
                index,
                List.of(),
                WardrobeDevState.DEFAULT_VARIANT_WEIGHTS,
                "",
                "",
                ""
            ));
        }
        return new WardrobeDevState(
            bool(value, "fillersEnabled"),
            bool(value, "allSales"),
            bool(value, "oneThirdSales"),
            bool(value, "ownedVariants"),
            value.get("cosmeticCount").getAsInt(),
            value.get("cosmeticsPerPage").getAsInt(),
            expandedActors(actors)
        );
    }

    /**
     * v2 actors lack variantWeights, so each one gets WardrobeDevState.DEFAULT_VARIANT_WEIGHTS and
     * is built with the seven-argument Actor constructor, as in v1.
     */
    private static WardrobeDevState parseV2(JsonObject value) {
        if (!value.keySet().equals(FIELDS)) {
            throw new IllegalArgumentException("Unknown v2 dev state fields");
        }
        JsonArray values = value.getAsJsonArray("actors");
        if (values.size() != 4) {
            throw new IllegalArgumentException("Exactly four wardrobe actors are required");
        }
        List<WardrobeDevState.Actor> actors = new ArrayList<>(values.size());
        for (int index = 0; index < values.size(); index++) {
            JsonObject actor = values.get(index).getAsJsonObject();
            if (!actor.keySet().equals(V2_ACTOR_FIELDS)) {
                throw new IllegalArgumentException("Unknown v2 actor dev state fields");
            }
            List<String> cosmetics = new ArrayList<>();
            actor.getAsJsonArray("cosmetics").forEach(item -> cosmetics.add(item.getAsString()));
            actors.add(new WardrobeDevState.Actor(
                bool(actor, "visible"),
                actor.get("skinSource").getAsInt(),
                cosmetics,
                WardrobeDevState.DEFAULT_VARIANT_WEIGHTS,
                actor.get("sceneStart").getAsString(),
                actor.get("sceneIdle").getAsString(),
                actor.get("scenePurchase").getAsString()
            ));
        }
        return new WardrobeDevState(
            bool(value, "fillersEnabled"),
            bool(value, "allSales"),
            bool(value, "oneThirdSales"),
            bool(value, "ownedVariants"),
            value.get("cosmeticCount").getAsInt(),
            value.get("cosmeticsPerPage").getAsInt(),
            expandedActors(actors)
        );
    }

    /**
     * v3 adds variantWeights but not the skin fields, so each actor gets skinModel "source" and an
     * empty skinAsset.
     */
    private static WardrobeDevState parseV3(JsonObject value) {
        if (!value.keySet().equals(FIELDS)) {
            throw new IllegalArgumentException("Unknown v3 dev state fields");
        }
        JsonArray values = value.getAsJsonArray("actors");
        if (values.size() != 4) {
            throw new IllegalArgumentException("Exactly four wardrobe actors are required");
        }
        List<WardrobeDevState.Actor> actors = new ArrayList<>(values.size());
        for (int index = 0; index < values.size(); index++) {
            JsonObject actor = values.get(index).getAsJsonObject();
            if (!actor.keySet().equals(V3_ACTOR_FIELDS)) {
                throw new IllegalArgumentException("Unknown v3 actor dev state fields");
            }
            List<String> cosmetics = new ArrayList<>();
            actor.getAsJsonArray("cosmetics").forEach(item -> cosmetics.add(item.getAsString()));
            actors.add(new WardrobeDevState.Actor(
                bool(actor, "visible"),
                actor.get("skinSource").getAsInt(),
                "source",
                "",
                cosmetics,
                integers(actor.getAsJsonArray("variantWeights")),
                actor.get("sceneStart").getAsString(),
                actor.get("sceneIdle").getAsString(),
                actor.get("scenePurchase").getAsString()
            ));
        }
        return new WardrobeDevState(
            bool(value, "fillersEnabled"),
            bool(value, "allSales"),
            bool(value, "oneThirdSales"),
            bool(value, "ownedVariants"),
            value.get("cosmeticCount").getAsInt(),
            value.get("cosmeticsPerPage").getAsInt(),
            expandedActors(actors)
        );
    }

    /**
     * Copies the given list and appends Actor.defaults for each missing 1-based slot up to 16.
     * With four actors it adds defaults(5) through defaults(16), twelve in all. A list of sixteen
     * or more comes back as an unchanged copy.
     */
    private static List<WardrobeDevState.Actor> expandedActors(
        List<WardrobeDevState.Actor> legacyActors
    ) {
        List<WardrobeDevState.Actor> actors = new ArrayList<>(legacyActors);
        for (int index = actors.size() + 1; index <= 16; index++) {
            actors.add(WardrobeDevState.Actor.defaults(index));
        }
        return actors;
    }

    /**
     * Converts each element with getAsInt, keeping the array order.
     */
    private static List<Integer> integers(JsonArray values) {
        List<Integer> result = new ArrayList<>(values.size());
        values.forEach(value -> result.add(value.getAsInt()));
        return result;
    }

    /**
     * Every caller checks the key set before calling bool, so get never returns null here.
     */
    private static boolean bool(JsonObject value, String key) {
        return value.get(key).getAsBoolean();
    }
}
