package dev.sybevex.editor.minecraft.compat;

/**
 * Single constant; no other blend mode is defined here.
 */
public enum NativeBlend { LIGHTNING }
