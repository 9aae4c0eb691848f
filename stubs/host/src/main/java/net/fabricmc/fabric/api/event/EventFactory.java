// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, invokerFactory);
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, T emptyInvoker, Function<T[], T> invokerFactory) {
        // The empty invoker is ignored in this stub, so with no listeners the factory's invoker
        // runs over an empty array, unlike Fabric API, which returns the given empty invoker.
        return new ArrayBacked<>(type, invokerFactory);
    }

    private static final class ArrayBacked<T> extends Event<T> {
        private final Class<? super T> type;
        private final Function<T[], T> invokerFactory;
        private final List<T> listeners = new ArrayList<>();

        ArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
            this.type = type;
            this.invokerFactory = invokerFactory;
            update();
        }

        @Override
        public synchronized void register(T listener) {
            listeners.add(java.util.Objects.requireNonNull(listener, "listener"));
            update();
        }

        @SuppressWarnings("unchecked")
        private void update() {
            T[] array = listeners.toArray((T[]) Array.newInstance(type, listeners.size()));
            invoker = invokerFactory.apply(array);
        }
    }
}
