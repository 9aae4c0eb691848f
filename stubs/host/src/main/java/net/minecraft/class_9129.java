// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9129 extends net.minecraft.class_2540 {
    /**
     * The game's constructor also takes the registry manager.
     */
    public class_9129(io.netty.buffer.ByteBuf parent) { super(parent); }
}
