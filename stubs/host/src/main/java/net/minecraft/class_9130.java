// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9130 {
    public class_9130() {}

    public interface class_9132 {
        void run(io.netty.channel.ChannelHandlerContext context);
        default class_9132 andThen(class_9132 next) { return context -> { run(context); next.run(context); }; }
    }

    public interface class_9134 {
        void run(io.netty.channel.ChannelHandlerContext context);
        default class_9134 andThen(class_9134 next) { return context -> { run(context); next.run(context); }; }
    }
}
