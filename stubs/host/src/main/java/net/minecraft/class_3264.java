// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public enum class_3264 {
    /**
     * Only the client resources constant exists here; the game also has one for server data.
     */
    field_14188;
}
