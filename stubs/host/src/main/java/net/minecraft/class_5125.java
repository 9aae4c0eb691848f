// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5125 {
    /** Whether another session holds the level's lock (a lock held in this game throws OverlappingFileLockException). */
    public static boolean method_26804(java.nio.file.Path a0) throws java.io.IOException {
        try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(a0.resolve("session.lock"), java.nio.file.StandardOpenOption.WRITE);
             java.nio.channels.FileLock lock = channel.tryLock()) {
            return lock == null;
        } catch (java.nio.file.NoSuchFileException missing) {
            return false;
        }
    }
    public class_5125() {}
}
