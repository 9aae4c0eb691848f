// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        // These come from the per-screen store of ScreenEvents, so their listeners survive
        // re-init, unlike in Fabric API.
        return ScreenEvents.of(screen).mouse.allowMouseClick;
    }

    public static Event<AllowMouseRelease> allowMouseRelease(class_437 screen) {
        return ScreenEvents.of(screen).mouse.allowMouseRelease;
    }

    public static Event<AllowMouseScroll> allowMouseScroll(class_437 screen) {
        return ScreenEvents.of(screen).mouse.allowMouseScroll;
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(class_437 screen, double mouseX, double mouseY, int button);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(class_437 screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }

    static final class PerScreen {
        final Event<AllowMouseClick> allowMouseClick = EventFactory.createArrayBacked(AllowMouseClick.class, listeners -> (screen, x, y, button) -> {
            for (AllowMouseClick listener : listeners) if (!listener.allowMouseClick(screen, x, y, button)) return false;
            return true;
        });
        final Event<AllowMouseRelease> allowMouseRelease = EventFactory.createArrayBacked(AllowMouseRelease.class, listeners -> (screen, x, y, button) -> {
            for (AllowMouseRelease listener : listeners) if (!listener.allowMouseRelease(screen, x, y, button)) return false;
            return true;
        });
        final Event<AllowMouseScroll> allowMouseScroll = EventFactory.createArrayBacked(AllowMouseScroll.class, listeners -> (screen, x, y, h, v) -> {
            for (AllowMouseScroll listener : listeners) if (!listener.allowMouseScroll(screen, x, y, h, v)) return false;
            return true;
        });
    }
}
