// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3675 {
    public static final net.minecraft.class_3675.class_306 field_16237 = new class_306(-1);
    /**
     * The scancode is ignored here, while the game's uses it when the key code is -1.
     */
    public static class_306 method_15985(int a0, int a1) { return new class_306(a0); }
    public class_3675() {}
    /** Whether the key is down in the window: the launcher's input lines hold pressed keys until after the tick. */
    public static boolean method_15987(long window, int key) { return dev.sybevex.stubs.launch.SybevexLaunch.keyDown(key); }

    public static class class_306 {
        private int code;
        public class_306(int code) { this.code = code; }
        /** The key code (GLFW); -1 for the unknown key. */
        public int method_1444() { return code; }
        @Override public boolean equals(Object other) { return other instanceof class_306 key && key.code == code; }
        @Override public int hashCode() { return code; }
        public class_306() {}
    }

    public static class class_307 {
        public static java.lang.Object field_1668;
        public class_307() {}
    }
}
