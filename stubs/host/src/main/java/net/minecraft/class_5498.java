// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public enum class_5498 {
    field_26664, field_26665, field_26666;
    /**
     * Always false here; in the game it is true for the first constant only.
     */
    public boolean method_31034() { return false; }
}
