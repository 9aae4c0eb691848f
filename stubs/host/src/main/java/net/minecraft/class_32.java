// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_32 {
    /** The saves folder. */
    private java.nio.file.Path folder;
    public java.nio.file.Path method_19636() { return folder; }
    public boolean method_230(java.lang.String a0) { return java.nio.file.Files.isDirectory(folder.resolve(a0)); }
    public static net.minecraft.class_32 method_26999(java.nio.file.Path a0) { class_32 levels = new class_32(); levels.folder = a0; return levels; }
    /** Opens a session of the named level: its folder, made if missing and locked while the session is open. */
    public net.minecraft.class_32.class_5143 method_52236(java.lang.String a0) throws java.io.IOException, net.minecraft.class_8579 { return new class_5143(folder.resolve(a0)); }
    public class_32() {}

    public static class class_5143 implements java.lang.AutoCloseable {
        /** The level folder and the game's lock on its session.lock file. */
        private final java.nio.file.Path directory;
        private final java.nio.channels.FileChannel channel;
        class_5143(java.nio.file.Path directory) throws java.io.IOException {
            this.directory = directory;
            java.nio.file.Files.createDirectories(directory);
            channel = java.nio.channels.FileChannel.open(directory.resolve("session.lock"), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
            try {
                // When another process holds the lock, this throws a plain IOException; the game
                // throws its own IOException subtype.
                if (channel.tryLock() == null) throw new java.io.IOException(directory + " is locked by another game");
            } catch (java.nio.channels.OverlappingFileLockException | java.io.IOException locked) {
                channel.close();
                throw locked instanceof java.io.IOException failure ? failure : new java.io.IOException(directory + " is already open", locked);
            }
        }
        /** Stand-in only: the level folder. */
        public java.nio.file.Path standInDirectory() { return directory; }
        /** Deletes the level: its files, then the lock and the folder. */
        public java.lang.Object method_27015() throws java.io.IOException {
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(directory)) {
                for (java.nio.file.Path file : files.sorted(java.util.Comparator.reverseOrder()).toList()) {
                    if (!file.equals(directory) && !file.getFileName().toString().equals("session.lock")) java.nio.file.Files.delete(file);
                }
            }
            close();
            java.nio.file.Files.deleteIfExists(directory.resolve("session.lock"));
            java.nio.file.Files.deleteIfExists(directory);
            return null;
        }
        @Override public void close() throws java.io.IOException { channel.close(); }
    }
}
