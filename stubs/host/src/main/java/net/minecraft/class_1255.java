// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1255<T> implements java.util.concurrent.Executor {
    /** Runs the task at once: the stand-in has no thread of its own. */
    @Override public void execute(Runnable task) { task.run(); }
    public class_1255() {}
}
