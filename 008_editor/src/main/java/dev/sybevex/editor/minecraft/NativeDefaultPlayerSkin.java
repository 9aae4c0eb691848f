package dev.sybevex.editor.minecraft;

import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_8685;

/**
 * The fixed default player skin used when a native preview has no player skin.
 */
public final class NativeDefaultPlayerSkin {

    /**
     * A fixed UUID makes the default skin the same on every call and every run.
     */
    private static final class_8685 DEFAULT = class_1068.method_4648(new UUID(0L, 6L));

    private NativeDefaultPlayerSkin() {
    }

    public static class_8685 get() {
        return DEFAULT;
    }
}
