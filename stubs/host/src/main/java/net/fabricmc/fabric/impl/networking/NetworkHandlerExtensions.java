// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
package net.fabricmc.fabric.impl.networking;

public interface NetworkHandlerExtensions {
    AbstractChanneledNetworkAddon<?> getAddon();
}
