/*
 * Holds the settings for the Wardrobe development mock: sale and filler flags, cosmetic and page
 * counts, and exactly sixteen preview actors. Both compact constructors reject bad values, so no
 * instance exists with an out-of-range field. The outer record copies the actor list, checks its
 * size, then has each actor check its asset paths against that actor's one-based folder name.
 * Instances are immutable, so changes such as a new page size produce a new record that goes
 * through the same checks.
 */
package dev.sybevex.editor.minecraft;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/**
 * Settings for the Wardrobe development mock.
 */
public record WardrobeDevState(
        boolean fillersEnabled,
        boolean allSales,
        boolean oneThirdSales,
        boolean ownedVariants,
        int cosmeticCount,
        int cosmeticsPerPage,
        List<Actor> actors
) {
    public static final String SCHEMA = "sybevex.wardrobe-dev-state.v5";
    static final String V4_SCHEMA = "sybevex.wardrobe-dev-state.v4";
    static final String V3_SCHEMA = "sybevex.wardrobe-dev-state.v3";
    static final String V2_SCHEMA = "sybevex.wardrobe-dev-state.v2";
    static final String LEGACY_SCHEMA = "sybevex.wardrobe-dev-state.v1";
    public static final int MAX_COSMETICS = 256;
    static final int LEGACY_ACTOR_COUNT = 4;
    public static final int ACTOR_COUNT = 16;
    public static final List<Integer> DEFAULT_VARIANT_WEIGHTS = List.of(25, 25, 25, 25);

    public WardrobeDevState {
        if (cosmeticCount < 1 || cosmeticCount > MAX_COSMETICS) {
            throw new IllegalArgumentException("cosmeticCount must be from 1 through " + MAX_COSMETICS);
        }
        // Only these three page sizes are accepted; a value such as 20 throws even though it lies
        // between them.
        if (cosmeticsPerPage != 16 && cosmeticsPerPage != 32 && cosmeticsPerPage != 64) {
            throw new IllegalArgumentException("cosmeticsPerPage must be 16, 32, or 64");
        }
        // The copy comes before the size check, so the caller's list can change afterwards without
        // affecting this record; List.copyOf also rejects null actors.
        actors = List.copyOf(actors);
        if (actors.size() != ACTOR_COUNT) {
            throw new IllegalArgumentException("Exactly sixteen wardrobe actors are required");
        }
        for (var index = 0; index < actors.size(); ++index) {
            // Asset folders are numbered from one, so the actor at list position 0 must keep its
            // paths under "actor-1/".
            actors.get(index).validatePaths(index + 1);
        }
    }

    public static WardrobeDevState defaults() {
        return new WardrobeDevState(
                false,
                true,
                false,
                false,
                10,
                16,
                IntStream.rangeClosed(1, ACTOR_COUNT).mapToObj(Actor::defaults).toList()
        );
    }

    /**
     * Takes a zero-based index, unlike actor(int); an index outside 0 through 15 returns false
     * instead of throwing.
     */
    public boolean actorVisible(final int index) {
        return index >= 0 && index < actors.size() && actors.get(index).visible();
    }

    /**
     * One-based: actor(1) returns list element 0 and actor(16) returns element 15.
     */
    public Actor actor(final int oneBasedIndex) {
        if (oneBasedIndex < 1 || oneBasedIndex > actors.size()) {
            throw new IllegalArgumentException("Actor index must be from one through sixteen");
        }
        return actors.get(oneBasedIndex - 1);
    }

    public WardrobeDevState withCosmeticsPerPage(final int value) {
        return new WardrobeDevState(
                fillersEnabled,
                allSales,
                oneThirdSales,
                ownedVariants,
                cosmeticCount,
                value,
                actors
        );
    }

    /** One preview actor. Asset paths are relative and prefixed with the actor's own folder. */
    public record Actor(
            boolean visible,
            int skinSource,
            String skinModel,
            String skinAsset,
            List<String> cosmetics,
            List<Integer> variantWeights,
            String sceneStart,
            String sceneIdle,
            String scenePurchase
    ) {
        public Actor(
                final boolean visible,
                final int skinSource,
                final List<String> cosmetics,
                final List<Integer> variantWeights,
                final String sceneStart,
                final String sceneIdle,
                final String scenePurchase
        ) {
            // This shorter form fills in skin model "source" and an empty skin asset.
            this(visible, skinSource, "source", "", cosmetics, variantWeights, sceneStart, sceneIdle, scenePurchase);
        }

        public Actor {
            // The skin source is an actor number, so it uses the same range as the one-based actor
            // indexes.
            if (skinSource < 1 || skinSource > ACTOR_COUNT) {
                throw new IllegalArgumentException("Actor skin source must be from one through sixteen");
            }
            skinModel = requiredString(skinModel);
            if (!Set.of("source", "wide", "slim").contains(skinModel)) {
                throw new IllegalArgumentException("Actor skin model must be source, wide, or slim");
            }
            skinAsset = requiredString(skinAsset);
            cosmetics = List.copyOf(cosmetics);
            if (cosmetics.size() > 4) {
                throw new IllegalArgumentException("An actor supports at most four cosmetics");
            }
            variantWeights = List.copyOf(variantWeights);
            // The four weights are percentages: 25, 25, 25, 25 or 70, 30, 0, 0 pass, while 40, 40,
            // 40, -20 fails on range despite summing to 100.
            if (variantWeights.size() != 4
                    || variantWeights.stream().anyMatch(weight -> weight == null || weight < 0 || weight > 100)
                    || variantWeights.stream().mapToInt(Integer::intValue).sum() != 100) {
                throw new IllegalArgumentException("Actor variant rarity must contain four percentages totaling 100");
            }
            sceneStart = requiredString(sceneStart);
            sceneIdle = requiredString(sceneIdle);
            scenePurchase = requiredString(scenePurchase);
        }

        static Actor defaults(final int actorIndex) {
            return new Actor(true, actorIndex, "source", "", List.of(), DEFAULT_VARIANT_WEIGHTS, "", "", "");
        }

        /**
         * An empty skin or scene path means unset and skips its check, but every listed cosmetic
         * must match.
         */
        private void validatePaths(final int actorIndex) {
            final var prefix = "actor-" + actorIndex + "/";
            // Pattern.quote keeps the prefix literal; for actor 3 a valid skin is "actor-3/skin-"
            // followed by 64 lowercase hex digits and ".png".
            if (!skinAsset.isEmpty() && !skinAsset.matches(Pattern.quote(prefix)
                    + "skin-[0-9a-f]{64}\\.png")) {
                throw new IllegalArgumentException("Actor skin path is invalid");
            }
            for (final var cosmetic : cosmetics) {
                // Cosmetic files are numbered 1 to 4, so actor 2 may use
                // "actor-2/cosmetic-1.bbmodel" through "actor-2/cosmetic-4.bbmodel".
                if (!cosmetic.matches(Pattern.quote(prefix) + "cosmetic-[1-4]\\.bbmodel")) {
                    throw new IllegalArgumentException("Actor cosmetic path is invalid");
                }
            }
            validateScene(prefix, sceneStart, "start");
            validateScene(prefix, sceneIdle, "idle");
            validateScene(prefix, scenePurchase, "purchase");
        }

        private static void validateScene(final String prefix, final String path, final String kind) {
            // Each scene may name either its own file or the shared default in the same folder,
            // for example "actor-2/scene-idle.bbmodel" or "actor-2/scene-default.bbmodel"; a path
            // in another actor's folder throws.
            if (!path.isEmpty() && !path.equals(prefix + "scene-" + kind + ".bbmodel")
                    && !path.equals(prefix + "scene-default.bbmodel")) {
                throw new IllegalArgumentException("Actor " + kind + " scene path is invalid");
            }
        }

        /**
         * Null is rejected here, while an empty string passes and stands for an unset path.
         */
        private static String requiredString(final String value) {
            if (value == null) {
                throw new IllegalArgumentException("Actor asset path is required");
            }
            return value;
        }
    }
}
