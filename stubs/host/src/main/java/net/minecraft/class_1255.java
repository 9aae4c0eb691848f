// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1255<T> implements java.util.concurrent.Executor {
    private final Thread standInThread = Thread.currentThread();
    private final java.util.Queue<Runnable> standInTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /** Runs the task at once on the thread that made this executor; from other threads it waits for the next standInRunTasks. */
    @Override public void execute(Runnable task) { if (method_18854()) task.run(); else standInTasks.add(task); }
    /** Whether this is the executor's own thread. */
    public boolean method_18854() { return Thread.currentThread() == standInThread; }
    /** Runs the tasks handed over from other threads, as the game's loop does each frame. */
    public void standInRunTasks() {
        for (Runnable task; (task = standInTasks.poll()) != null; ) {
            // A task that throws is logged and the next one runs, as in the game.
            try { task.run(); } catch (RuntimeException failure) { org.slf4j.LoggerFactory.getLogger(class_1255.class).error("Error executing task on Client", failure); }
        }
    }
    public class_1255() {}
}
