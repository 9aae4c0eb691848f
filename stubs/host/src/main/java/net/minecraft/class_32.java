// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_32 {
    /** The saves folder. */
    private java.nio.file.Path folder;
    public java.nio.file.Path method_19636() { return folder; }
    public boolean method_230(java.lang.String a0) { return java.nio.file.Files.isDirectory(folder.resolve(a0)); }
    public static net.minecraft.class_32 method_26999(java.nio.file.Path a0) { class_32 levels = new class_32(); levels.folder = a0; return levels; }
    public net.minecraft.class_32.class_5143 method_52236(java.lang.String a0) throws java.io.IOException, net.minecraft.class_8579 { return null; }
    public class_32() {}

    public static class class_5143 implements java.lang.AutoCloseable {
        public java.lang.Object method_27015() { return null; }
        @Override public void close() {}
        public class_5143() {}
    }
}
