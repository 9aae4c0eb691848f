// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_7368 {
    public static java.lang.Object field_38688 = null;
    default <T> java.util.Optional<T> method_43041(class_3270<T> reader) { return java.util.Optional.empty(); }
}
