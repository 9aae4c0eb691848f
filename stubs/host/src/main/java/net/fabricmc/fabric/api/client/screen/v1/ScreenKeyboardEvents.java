// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {
    }

    public static Event<AllowKeyPress> allowKeyPress(class_437 screen) {
        // These come from the same per-screen store as ScreenEvents, so their listeners also
        // survive a screen's re-init, unlike in Fabric API.
        return ScreenEvents.of(screen).keyboard.allowKeyPress;
    }

    public static Event<BeforeKeyPress> beforeKeyPress(class_437 screen) {
        return ScreenEvents.of(screen).keyboard.beforeKeyPress;
    }

    public static Event<AfterKeyPress> afterKeyPress(class_437 screen) {
        return ScreenEvents.of(screen).keyboard.afterKeyPress;
    }

    public static Event<AllowKeyRelease> allowKeyRelease(class_437 screen) {
        return ScreenEvents.of(screen).keyboard.allowKeyRelease;
    }

    public static Event<BeforeKeyRelease> beforeKeyRelease(class_437 screen) {
        return ScreenEvents.of(screen).keyboard.beforeKeyRelease;
    }

    public static Event<AfterKeyRelease> afterKeyRelease(class_437 screen) {
        return ScreenEvents.of(screen).keyboard.afterKeyRelease;
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(class_437 screen, int key, int scancode, int modifiers);
    }

    @FunctionalInterface
    public interface BeforeKeyPress {
        void beforeKeyPress(class_437 screen, int key, int scancode, int modifiers);
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(class_437 screen, int key, int scancode, int modifiers);
    }

    @FunctionalInterface
    public interface AllowKeyRelease {
        boolean allowKeyRelease(class_437 screen, int key, int scancode, int modifiers);
    }

    @FunctionalInterface
    public interface BeforeKeyRelease {
        void beforeKeyRelease(class_437 screen, int key, int scancode, int modifiers);
    }

    @FunctionalInterface
    public interface AfterKeyRelease {
        void afterKeyRelease(class_437 screen, int key, int scancode, int modifiers);
    }

    static final class PerScreen {
        final Event<AllowKeyPress> allowKeyPress = EventFactory.createArrayBacked(AllowKeyPress.class, listeners -> (screen, key, scancode, modifiers) -> {
            for (AllowKeyPress listener : listeners) if (!listener.allowKeyPress(screen, key, scancode, modifiers)) return false;
            return true;
        });
        final Event<BeforeKeyPress> beforeKeyPress = EventFactory.createArrayBacked(BeforeKeyPress.class, listeners -> (screen, key, scancode, modifiers) -> {
            for (BeforeKeyPress listener : listeners) listener.beforeKeyPress(screen, key, scancode, modifiers);
        });
        final Event<AfterKeyPress> afterKeyPress = EventFactory.createArrayBacked(AfterKeyPress.class, listeners -> (screen, key, scancode, modifiers) -> {
            for (AfterKeyPress listener : listeners) listener.afterKeyPress(screen, key, scancode, modifiers);
        });
        final Event<AllowKeyRelease> allowKeyRelease = EventFactory.createArrayBacked(AllowKeyRelease.class, listeners -> (screen, key, scancode, modifiers) -> {
            for (AllowKeyRelease listener : listeners) if (!listener.allowKeyRelease(screen, key, scancode, modifiers)) return false;
            return true;
        });
        final Event<BeforeKeyRelease> beforeKeyRelease = EventFactory.createArrayBacked(BeforeKeyRelease.class, listeners -> (screen, key, scancode, modifiers) -> {
            for (BeforeKeyRelease listener : listeners) listener.beforeKeyRelease(screen, key, scancode, modifiers);
        });
        final Event<AfterKeyRelease> afterKeyRelease = EventFactory.createArrayBacked(AfterKeyRelease.class, listeners -> (screen, key, scancode, modifiers) -> {
            for (AfterKeyRelease listener : listeners) listener.afterKeyRelease(screen, key, scancode, modifiers);
        });
    }
}
