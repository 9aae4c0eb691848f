package dev.sybevex.editor.core;

/** One preview vertex: a world-space position after the node transform, and its texture coordinates. */
public record PreviewVertex(double x, double y, double z, float u, float v) {
}
