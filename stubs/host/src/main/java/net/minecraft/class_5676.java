// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5676<T> extends net.minecraft.class_4264 {
    private T value;
    protected class_5676(int x, int y, int width, int height, class_2561 message, T value) { super(x, y, width, height, message); this.value = value; }
    protected class_5676() { }
    public T method_32603() { return value; }
    public void method_32605(T value) { this.value = value; }
    public static <T> class_5677<T> method_32606(java.util.function.Function<T, class_2561> valueToText) { return new class_5677<>(); }

    public static class class_5677<T> {
        private T initial; private final java.util.List<T> values = new java.util.ArrayList<>();
        public class_5677<T> method_32619(T initial) { this.initial = initial; return this; }
        @SafeVarargs public final class_5677<T> method_32624(T... values) { this.values.addAll(java.util.List.of(values)); return this; }
        public class_5677<T> method_32620(java.util.Collection<T> values) { this.values.addAll(values); return this; }
        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText, class_5679<T> callback) { return new class_5676<>(x, y, width, height, optionText, initial != null || values.isEmpty() ? initial : values.get(0)); }
        public class_5677() {}
    }

    public interface class_5679<T> {
        void onValueChange(class_5676<T> button, T value);
    }
}
