// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public enum class_1934 {
    /** The game modes the mod sets: adventure, spectator and creative. */
    field_9216, field_9219, field_9220;
}
