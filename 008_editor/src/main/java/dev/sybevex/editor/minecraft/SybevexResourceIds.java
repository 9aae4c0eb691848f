package dev.sybevex.editor.minecraft;

import net.minecraft.class_2960;

public final class SybevexResourceIds {
    public static final String NAMESPACE = "sybevex";

    private SybevexResourceIds() {}

    /**
     * Builds an identifier in the "sybevex" namespace from the given path.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(NAMESPACE, path);
    }
}
