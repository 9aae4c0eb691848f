/*
 * Gives each screen its own pair of drag events, held in a State that the screen exposes through
 * Host. beforeDispatch runs the allow listeners, which stop at the first false. Only if none of
 * them vetoes does it run every before listener and report true. Each screen's
 * sybevex$resetDragEvents is called on every BEFORE_INIT.
 */
package dev.sybevex.editor.fabric;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_437;

/**
 * Per-screen mouse-drag events: an allow event that can veto the drag and a
 * before event that is notified when the drag proceeds.
 */
public final class NativePlatformDragEvents {

    private NativePlatformDragEvents() {
    }

    public interface Allow {
        boolean allow(class_437 screen, double mouseX, double mouseY, int button,
                double deltaX, double deltaY);
    }

    public interface Before {
        void before(class_437 screen, double mouseX, double mouseY, int button,
                double deltaX, double deltaY);
    }

    public interface Host {
        State sybevex$dragEvents();
        void sybevex$resetDragEvents();
    }

    public static final class State {
        private final Event<Allow> allow = EventFactory.createArrayBacked(
                Allow.class, callbacks -> (screen, x, y, button, dx, dy) -> {
                    for (Allow callback : callbacks) {
                        if (!callback.allow(screen, x, y, button, dx, dy)) {
                            return false;
                        }
                    }
                    return true;
                });
        private final Event<Before> before = EventFactory.createArrayBacked(
                Before.class, callbacks -> (screen, x, y, button, dx, dy) -> {
                    for (Before callback : callbacks) {
                        callback.before(screen, x, y, button, dx, dy);
                    }
                });
    }

    /**
     * Casts the screen to Host, so a screen that does not implement it throws ClassCastException;
     * the same holds for the two methods below.
     */
    public static Event<Allow> allowMouseDrag(class_437 screen) {
        return ((Host) screen).sybevex$dragEvents().allow;
    }

    public static Event<Before> beforeMouseDrag(class_437 screen) {
        return ((Host) screen).sybevex$dragEvents().before;
    }

    public static boolean beforeDispatch(class_437 screen, double x, double y, int button,
            double dx, double dy) {
        State state = ((Host) screen).sybevex$dragEvents();
        if (!state.allow.invoker().allow(screen, x, y, button, dx, dy)) {
            return false;
        }
        state.before.invoker().before(screen, x, y, button, dx, dy);
        return true;
    }

    static {
        // Registered when this class is first initialized, so screens that initialize before any
        // member here is used are not reset.
        ScreenEvents.BEFORE_INIT.register((client, screen, width, height) ->
                ((Host) screen).sybevex$resetDragEvents());
    }
}
