// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

/** The resource pack manager: packs found in the resource pack folder, and the enabled ones. */
public class class_3283 {
    private final java.nio.file.Path folder;
    private final java.util.Set<String> available = new java.util.LinkedHashSet<>();
    private final java.util.List<String> enabled = new java.util.ArrayList<>();
    public class_3283(java.nio.file.Path folder) { this.folder = folder; }
    /** Rescans the folder: each zip or folder is the pack "file/<name>". */
    public void method_14445() {
        available.clear();
        if (folder == null || !java.nio.file.Files.isDirectory(folder)) return;
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(folder)) {
            // Every entry counts as a pack here and no built-in packs are listed; the game adds
            // its own packs and skips entries that are not packs.
            files.forEach(file -> available.add("file/" + file.getFileName()));
        } catch (java.io.IOException ignored) {
        }
    }
    public boolean method_29207(String id) { return available.contains(id); }
    public java.util.Collection<String> method_29210() { return java.util.List.copyOf(enabled); }
    public boolean method_49427(String id) { if (!available.contains(id) || enabled.contains(id)) return false; enabled.add(id); return true; }
}
