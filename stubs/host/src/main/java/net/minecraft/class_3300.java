// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_3300 {
    default java.util.Optional<net.minecraft.class_3298> method_14486(net.minecraft.class_2960 a0) { return java.util.Optional.empty(); }
    /** The stand-in holds no resources. */
    default java.io.InputStream open(class_2960 id) throws java.io.IOException { throw new java.io.FileNotFoundException(id.toString()); }
}
