// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public enum class_1664 {
    field_7559, field_7563, field_7564, field_7565, field_7566, field_7568, field_7570;
}
