/*
 * Registers HUD layers by adapting each layer's render method into a HudRenderCallback listener.
 */
package dev.sybevex.editor.fabric;

import java.util.Objects;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2960;
import net.minecraft.class_9080;

/**
 * Adds HUD layers through Fabric's HUD render callback.
 */
public final class NativePlatformHud {
    private NativePlatformHud() {
    }

    public static void addLast(class_2960 id,
            class_9080.class_9081 layer) {
        // The id is only checked for null; it plays no part in registration.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(layer, "layer");
        HudRenderCallback.EVENT.register(layer::render);
    }
}
