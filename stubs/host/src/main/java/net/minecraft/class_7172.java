// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

/** A game option: keeps its value. */
public class class_7172<T> {
    private T value;
    public class_7172(T value) { this.value = value; }
    public T method_41753() { return value; }
    /**
     * The game validates the value first.
     */
    public void method_41748(T value) { this.value = value; }
}
