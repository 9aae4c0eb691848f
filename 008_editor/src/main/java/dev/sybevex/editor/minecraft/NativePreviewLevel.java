/*
 * Supplies a client level for preview rendering: the client's current level when one is loaded,
 * otherwise one detached level built on first need and then cached. The detached level gets
 * registry access made by copying every built-in vanilla registry, plus a network listener on a
 * fresh connection with a fixed preview profile.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Lifecycle;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1267;
import net.minecraft.class_1937;
import net.minecraft.class_2370;
import net.minecraft.class_2378;
import net.minecraft.class_2535;
import net.minecraft.class_2598;
import net.minecraft.class_310;
import net.minecraft.class_3694;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7134;
import net.minecraft.class_7225;
import net.minecraft.class_7701;
import net.minecraft.class_7887;
import net.minecraft.class_7924;
import net.minecraft.class_8675;
import net.minecraft.class_9248;
import net.minecraft.class_9782;

/** Detached client level used only when entity rendering runs outside a real level. */
final class NativePreviewLevel {
    /**
     * Built at most once. Once set, it is returned whenever the client has no level, and it stays
     * cached while a real level is present.
     */
    private static class_638 detached;

    private NativePreviewLevel() {
    }

    static class_638 get() {
        class_310 client = class_310.method_1551();
        // A loaded client level always wins over the detached one.
        if (client.field_1687 != null) {
            return client.field_1687;
        }
        if (detached == null) {
            class_7225.class_7874 vanilla = class_7887.method_46817();
            ArrayList<class_2378<?>> registries = new ArrayList<>();
            // Each registry from the built-in lookup is copied into a fresh registry, so the
            // registry access below can be built from plain registries.
            vanilla.method_55282().forEach(key -> registries.add(copy(vanilla.method_46762(key))));
            class_5455.class_6890 access = new class_5455.class_6891(registries).method_40316();
            GameProfile profile = new GameProfile(new UUID(0L, 0L), "SybevexPreview");
            class_8675 cookie = new class_8675(
                profile, null, access, class_7701.field_40182, "Sybevex preview", null, null,
                Map.of(), null, false, Map.of(), class_9782.field_51977
            );
            class_634 listener = new class_634(client, new class_2535(class_2598.field_11942), cookie);
            detached = new class_638(
                listener,
                new class_638.class_5271(class_1267.field_5802, false, false),
                class_1937.field_25179,
                access.method_30530(class_7924.field_41241).method_40290(class_7134.field_37666),
                2,
                2,
                () -> class_3694.field_16280,
                client.field_1769,
                false,
                0L
            );
        }
        return detached;
    }

    /**
     * Creates a registry under the same key as the lookup, registers every entry with its own key
     * and value, and returns the result of method_40276 on the filled registry.
     */
    private static <T> class_2378<T> copy(class_7225.class_7226<T> lookup) {
        class_2370<T> registry =
            new class_2370<>(class_5321.method_29180(lookup.method_46765().method_29177()), Lifecycle.stable());
        lookup.method_42017().forEach(entry -> registry.method_10272(
            entry.method_40237(),
            entry.comp_349(),
            class_9248.field_49136
        ));
        return registry.method_40276();
    }
}
