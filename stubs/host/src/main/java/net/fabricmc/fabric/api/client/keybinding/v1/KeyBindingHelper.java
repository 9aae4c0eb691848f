// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static synchronized class_304 registerKeyBinding(class_304 keyBinding) {
        // Duplicates pass here, while Fabric API throws for them.
        REGISTERED.add(keyBinding);
        return keyBinding;
    }
}
