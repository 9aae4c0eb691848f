/*
 * Chooses the skin for a social profile. A profile with a default skin gets one of nine fixed
 * skins built from bundled resource paths; otherwise a profile with a Minecraft UUID is resolved
 * by the caller's live lookup. The built-in table is an unmodifiable EnumMap created during class
 * initialization, so select only reads it.
 */
package dev.sybevex.editor.minecraft;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.class_2960;
import net.minecraft.class_8685;

final class SybevexCompactPlayerSkinSelector {
    /**
     * Built once when the class initializes and shared by every call.
     */
    private static final Map<SybevexSocialRuntime.DefaultSkin, class_8685> BUILT_IN_SKINS = builtInSkins();

    private SybevexCompactPlayerSkinSelector() {
    }

    /**
     * The default skin wins even when a UUID is present. A profile with neither throws
     * IllegalArgumentException, and a null from liveLookup throws NullPointerException instead of
     * being returned.
     */
    static class_8685 select(
            SybevexSocialRuntime.Profile profile,
            Function<SybevexSocialRuntime.Profile, class_8685> liveLookup) {
        SybevexSocialRuntime.Profile checkedProfile = Objects.requireNonNull(profile, "profile");
        Function<SybevexSocialRuntime.Profile, class_8685> checkedLookup =
                Objects.requireNonNull(liveLookup, "liveLookup");
        SybevexSocialRuntime.DefaultSkin defaultSkin = checkedProfile.defaultSkin();
        if (defaultSkin != null) {
            return BUILT_IN_SKINS.get(defaultSkin);
        }
        if (checkedProfile.minecraftUuid() != null) {
            return Objects.requireNonNull(
                    checkedLookup.apply(checkedProfile),
                    "liveLookup returned null");
        }
        throw new IllegalArgumentException("Profile has no Minecraft skin source");
    }

    /**
     * ALEX alone uses the slim path and field_41122; the other eight use wide paths and
     * field_41123.
     */
    private static Map<SybevexSocialRuntime.DefaultSkin, class_8685> builtInSkins() {
        EnumMap<SybevexSocialRuntime.DefaultSkin, class_8685> skins =
                new EnumMap<>(SybevexSocialRuntime.DefaultSkin.class);
        skins.put(
                SybevexSocialRuntime.DefaultSkin.ALEX,
                resourceSkin("entity/player/slim/alex", class_8685.class_7920.field_41122));
        skins.put(
                SybevexSocialRuntime.DefaultSkin.STEVE,
                resourceSkin("entity/player/wide/steve", class_8685.class_7920.field_41123));
        skins.put(
                SybevexSocialRuntime.DefaultSkin.ARI,
                resourceSkin("entity/player/wide/ari", class_8685.class_7920.field_41123));
        skins.put(
                SybevexSocialRuntime.DefaultSkin.EFE,
                resourceSkin("entity/player/wide/efe", class_8685.class_7920.field_41123));
        skins.put(
                SybevexSocialRuntime.DefaultSkin.KAI,
                resourceSkin("entity/player/wide/kai", class_8685.class_7920.field_41123));
        skins.put(
                SybevexSocialRuntime.DefaultSkin.MAKENA,
                resourceSkin("entity/player/wide/makena", class_8685.class_7920.field_41123));
        skins.put(
                SybevexSocialRuntime.DefaultSkin.NOOR,
                resourceSkin("entity/player/wide/noor", class_8685.class_7920.field_41123));
        skins.put(
                SybevexSocialRuntime.DefaultSkin.SUNNY,
                resourceSkin("entity/player/wide/sunny", class_8685.class_7920.field_41123));
        skins.put(
                SybevexSocialRuntime.DefaultSkin.ZURI,
                resourceSkin("entity/player/wide/zuri", class_8685.class_7920.field_41123));
        return Collections.unmodifiableMap(skins);
    }

    /**
     * The lambda turns the given path into a texture file path, so entity/player/wide/steve
     * becomes textures/entity/player/wide/steve.png. The remaining constructor arguments are fixed
     * as null, null, null and true.
     */
    private static class_8685 resourceSkin(String path, class_8685.class_7920 model) {
        return new class_8685(
                class_2960.method_60656(path)
                        .method_45134(texturePath -> "textures/" + texturePath + ".png"),
                null,
                null,
                null,
                model,
                true);
    }
}
