// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9080 {
    public class_9080() {}

    public interface class_9081 {
        void render(class_332 context, class_9779 tickCounter);
    }
}
