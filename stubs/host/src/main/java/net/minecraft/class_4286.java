// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

/** A checkbox: keeps its checked state and calls its callback when pressed. */
public class class_4286 extends net.minecraft.class_4264 {
    private boolean checked;
    private final class_8930 callback;
    private class_4286(int x, int y, int width, class_2561 message, boolean checked, class_8930 callback) {
        super(x, y, width, 17, message); this.checked = checked; this.callback = callback;
    }
    public class_4286() { this(0, 0, 0, class_2561.method_43473(), false, null); }
    /**
     * Fixed at 17 here, while the game's is the font height plus 8.
     */
    public static int method_54786(net.minecraft.class_327 a0) { return 17; }
    public static class_8931 method_54787(net.minecraft.class_2561 a0, net.minecraft.class_327 a1) { return new class_8931(a0, a1); }
    public boolean method_20372() { return checked; }
    @Override public void method_25306() { checked = !checked; if (callback != null) callback.onValueChange(this, checked); }

    public interface class_8930 {
        void onValueChange(class_4286 checkbox, boolean checked);
    }

    public static class class_8931 {
        private final class_2561 message; private final class_327 font;
        private int x, y, maxWidth = 150; private boolean checked; private class_8930 callback;
        class_8931(class_2561 message, class_327 font) { this.message = message; this.font = font; }
        public class_8931 method_54789(int x, int y) { this.x = x; this.y = y; return this; }
        public class_8931 method_54794(boolean checked) { this.checked = checked; return this; }
        public class_8931 method_61131(int maxWidth) { this.maxWidth = maxWidth; return this; }
        public class_8931 method_54791(class_8930 callback) { this.callback = callback; return this; }
        public class_4286 method_54788() { return new class_4286(x, y, maxWidth, message, checked, callback); }
    }
}
