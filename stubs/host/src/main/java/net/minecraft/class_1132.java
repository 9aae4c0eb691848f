// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1132 extends net.minecraft.server.MinecraftServer {
    /**
     * The integrated server of a level: its own thread ticks 20 times a second, running the tasks
     * handed to it in order and then its overworld's entities, and holds the level's session until
     * it stops. Its player list holds the server player of the local profile.
     */
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private final class_310 client;
    private final class_32.class_5143 session;
    private final class_3218 overworld = new class_3218(this);
    private final class_3324 players = new class_3324();
    private final Thread thread = new Thread(this::run, "Server thread");
    public class_1132(class_310 client, class_32.class_5143 session, com.mojang.authlib.GameProfile host) {
        this.client = client;
        this.session = session;
        class_3222 player = new class_3222(this, overworld, host);
        players.method_14571().add(player);
        overworld.method_8649(player);
        thread.start();
    }
    private void run() {
        try {
            while (running) {
                // Only tasks queued before this pass run; any they add wait a tick.
                for (int count = tasks.size(); count > 0 && running; count--) {
                    try { tasks.poll().run(); } catch (RuntimeException failure) { org.slf4j.LoggerFactory.getLogger(class_1132.class).error("Error executing task on Server", failure); }
                }
                overworld.standInTick();
                // A fixed 50 ms sleep after each tick, so slow ticks lower the rate instead of
                // catching up.
                Thread.sleep(50);
            }
            session.close();
        } catch (InterruptedException | java.io.IOException stopped) {
            org.slf4j.LoggerFactory.getLogger(class_1132.class).warn("Server stopped: " + stopped);
        }
    }
    /** Stand-in only: the client playing on this server. */
    public class_310 standInClient() { return client; }
    public boolean method_16043() { return false; }
    public net.minecraft.class_3218 method_30002() { return overworld; }
    public java.lang.Object method_3747(boolean a0) {
        running = false;
        // From the server thread itself it skips the join and only clears the flag.
        if (a0 && Thread.currentThread() != thread) { try { thread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
        return null;
    }
    public net.minecraft.class_3324 method_3760() { return players; }
    public java.lang.Thread method_3777() { return thread; }
    public boolean method_3806() { return running; }
    public java.lang.Object method_40000(java.lang.Runnable a0) { tasks.add(a0); return null; }
}
