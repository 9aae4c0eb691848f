package dev.sybevex.ui.engine;

/** Viewport culling classification. */
public enum ViewportState { VISIBLE, NEAR, OUTSIDE }
