// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
package net.fabricmc.fabric.impl.networking;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2960;

public abstract class AbstractChanneledNetworkAddon<H> {
    protected final Set<class_2960> sendableChannels = new HashSet<>();

    public Set<class_2960> getSendableChannels() {
        return sendableChannels;
    }
}
