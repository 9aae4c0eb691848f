// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
// A screen's own events live as long as the screen object (kept in a weak map).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class, listeners -> (client, screen, width, height) -> {
        for (BeforeInit listener : listeners) listener.beforeInit(client, screen, width, height);
    });
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class, listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) listener.afterInit(client, screen, width, height);
    });

    private static final Map<class_437, PerScreen> SCREENS = new WeakHashMap<>();

    private ScreenEvents() {
    }

    static synchronized PerScreen of(class_437 screen) {
        // Events here last as long as the screen object, unlike Fabric API, which gives a screen
        // fresh per-screen events at each init and so drops listeners added before.
        return SCREENS.computeIfAbsent(java.util.Objects.requireNonNull(screen, "screen"), ignored -> new PerScreen());
    }

    public static Event<Remove> remove(class_437 screen) {
        return of(screen).remove;
    }

    public static Event<BeforeRender> beforeRender(class_437 screen) {
        return of(screen).beforeRender;
    }

    public static Event<AfterRender> afterRender(class_437 screen) {
        return of(screen).afterRender;
    }

    public static Event<BeforeTick> beforeTick(class_437 screen) {
        return of(screen).beforeTick;
    }

    public static Event<AfterTick> afterTick(class_437 screen) {
        return of(screen).afterTick;
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(class_437 screen);
    }

    @FunctionalInterface
    public interface BeforeRender {
        void beforeRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface BeforeTick {
        void beforeTick(class_437 screen);
    }

    @FunctionalInterface
    public interface AfterTick {
        void afterTick(class_437 screen);
    }

    static final class PerScreen {
        final Event<Remove> remove = EventFactory.createArrayBacked(Remove.class, listeners -> screen -> {
            for (Remove listener : listeners) listener.onRemove(screen);
        });
        final Event<BeforeRender> beforeRender = EventFactory.createArrayBacked(BeforeRender.class, listeners -> (screen, context, x, y, delta) -> {
            for (BeforeRender listener : listeners) listener.beforeRender(screen, context, x, y, delta);
        });
        final Event<AfterRender> afterRender = EventFactory.createArrayBacked(AfterRender.class, listeners -> (screen, context, x, y, delta) -> {
            for (AfterRender listener : listeners) listener.afterRender(screen, context, x, y, delta);
        });
        final Event<BeforeTick> beforeTick = EventFactory.createArrayBacked(BeforeTick.class, listeners -> screen -> {
            for (BeforeTick listener : listeners) listener.beforeTick(screen);
        });
        final Event<AfterTick> afterTick = EventFactory.createArrayBacked(AfterTick.class, listeners -> screen -> {
            for (AfterTick listener : listeners) listener.afterTick(screen);
        });
        final ScreenKeyboardEvents.PerScreen keyboard = new ScreenKeyboardEvents.PerScreen();
        final ScreenMouseEvents.PerScreen mouse = new ScreenMouseEvents.PerScreen();
    }
}
