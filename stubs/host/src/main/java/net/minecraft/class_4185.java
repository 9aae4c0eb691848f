// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4185 extends net.minecraft.class_4264 {
    public net.minecraft.class_327 field_22793;
    public void method_25419() {  }
    public boolean method_25421() { return false; }
    public boolean method_25422() { return false; }
    /** The bottom edge: y + height. */
    public int method_55443() { return method_46427() + method_25364(); }
    public java.lang.Object method_55444(int a0, int a1, int a2, int a3) { return null; }
    protected final class_4241 onPress;
    public static final class_7841 field_40754 = textSupplier -> textSupplier.get();
    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narrationSupplier) { super(x, y, width, height, message); this.onPress = onPress; }
    protected class_4185() { this.onPress = button -> { }; }
    /** Calls the press action. */
    public void method_25306() { onPress.onPress(this); }
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message; private final class_4241 onPress; private int x, y, width = 150, height = 20;
        public class_7840(class_2561 message, class_4241 onPress) { this.message = message; this.onPress = onPress; }
        public class_7840 method_46434(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public class_7840 method_46433(int x, int y) { this.x = x; this.y = y; return this; }
        public class_7840 method_46437(int width, int height) { this.width = width; this.height = height; return this; }
        public class_7840 method_46432(int width) { this.width = width; return this; }
        /**
         * The tooltip is ignored here, unlike the game's builder.
         */
        public class_7840 method_46436(class_7919 tooltip) { return this; }
        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, onPress, null); }
    }

    public interface class_7841 {
        class_5250 createNarrationMessage(java.util.function.Supplier<class_5250> textSupplier);
    }
    /**
     * Empty here, while the game's builds the narration from the button's supplier.
     */
    protected class_5250 method_32602(class_2561 message) { return class_2561.method_43473(); }
}
