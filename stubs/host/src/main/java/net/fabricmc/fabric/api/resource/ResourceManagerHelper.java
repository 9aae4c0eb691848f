// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
// Keeps the listeners registered for each resource type, in order.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3264;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, ignored -> new ResourceManagerHelper());
    }

    /**
     * Duplicates are kept here; Fabric API logs and skips a listener whose id is already
     * registered.
     */
    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    public synchronized List<IdentifiableResourceReloadListener> listeners() {
        return List.copyOf(listeners);
    }
}
