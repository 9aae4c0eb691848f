// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public enum class_1306 {
    field_6182, field_6183;
    public net.minecraft.class_1306 method_5928() { return this == field_6182 ? field_6183 : field_6182; }
}
