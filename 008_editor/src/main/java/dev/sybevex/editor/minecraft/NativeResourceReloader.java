package dev.sybevex.editor.minecraft;

import java.util.Objects;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_4080;

/** Small shared base for native listeners with Fabric identity and Minecraft lifecycle. */
public abstract class NativeResourceReloader<T> extends class_4080<T>
        implements IdentifiableResourceReloadListener {
    /**
     * Fabric identity of the listener, set once. A null id fails at construction.
     */
    private final class_2960 id;

    protected NativeResourceReloader(class_2960 id) {
        this.id = Objects.requireNonNull(id);
    }

    @Override
    public class_2960 getFabricId() {
        return id;
    }
}
