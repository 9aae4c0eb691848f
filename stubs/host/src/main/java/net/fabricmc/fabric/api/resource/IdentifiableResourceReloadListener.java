// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;
import net.minecraft.class_3302;

/**
 * Lacks Fabric API's getFabricDependencies ordering method.
 */
public interface IdentifiableResourceReloadListener extends class_3302 {
    class_2960 getFabricId();
}
