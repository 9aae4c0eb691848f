// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_742;

public final class LivingEntityFeatureRenderEvents {
    public static final Event<AllowCapeRender> ALLOW_CAPE_RENDER = EventFactory.createArrayBacked(AllowCapeRender.class, listeners -> player -> {
        for (AllowCapeRender listener : listeners) if (!listener.allowCapeRender(player)) return false;
        return true;
    });

    private LivingEntityFeatureRenderEvents() {
    }

    @FunctionalInterface
    public interface AllowCapeRender {
        boolean allowCapeRender(class_742 player);
    }
}
