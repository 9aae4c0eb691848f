// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_156 {
    public static java.util.concurrent.ExecutorService method_18349() { return java.util.concurrent.ForkJoinPool.commonPool(); }
    /**
     * Wall-clock time here; Minecraft measures from System.nanoTime, counting intervals only.
     */
    public static long method_658() { return System.currentTimeMillis(); }
    public static java.util.concurrent.Executor method_27958() { return Runnable::run; }
    private static final class_158 OPERATING_SYSTEM = new class_158();
    /** The operating system, which opens addresses and files in the browser. */
    public static net.minecraft.class_156.class_158 method_668() { return OPERATING_SYSTEM; }
    public class_156() {}

    public static class class_158 {
        /** The browser's part: says what it opens on standard output. */
        public java.lang.Object method_60932(java.nio.file.Path a0) { return method_673(a0.toUri()); }
        /**
         * Only prints the address; Minecraft hands it to the system to open.
         */
        public java.lang.Object method_670(java.lang.String a0) { System.out.println("Opening " + a0); return null; }
        public java.lang.Object method_673(java.net.URI a0) { return method_670(a0.toString()); }
        public class_158() {}
    }
}
