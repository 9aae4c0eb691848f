package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.core.Identifier;

/** Resolves image ids to Minecraft texture bindings. */
@FunctionalInterface
public interface FabricUiImageResolver {
    /**
     * Resolver that returns null for every image id.
     */
    FabricUiImageResolver NONE = imageId -> null;

    FabricUiImageBinding resolve(Identifier imageId);
}
