package dev.sybevex.editor.minecraft.compat;

/**
 * Marker interface with no members; implementing screens are recognised by type alone.
 */
public interface NativeBackgroundScreen {}
