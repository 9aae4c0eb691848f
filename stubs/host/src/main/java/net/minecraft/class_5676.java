// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5676<T> extends net.minecraft.class_4264 {
    private T value;
    private final class_2561 optionText; private final java.util.List<T> values; private final java.util.function.Function<T, class_2561> valueToText; private final class_5679<T> callback;
    protected class_5676(int x, int y, int width, int height, class_2561 optionText, T value, java.util.List<T> values, java.util.function.Function<T, class_2561> valueToText, class_5679<T> callback) {
        super(x, y, width, height, optionText); this.optionText = optionText; this.value = value; this.values = values; this.valueToText = valueToText; this.callback = callback; showValue();
    }
    protected class_5676() { this(0, 0, 0, 0, class_2561.method_43473(), null, java.util.List.of(), value -> class_2561.method_43473(), (button, value) -> { }); }
    /** A press cycles to the next value (Shift: the previous), shows it and calls the callback. */
    @Override public void method_25306() {
        value = values.get(Math.floorMod(values.indexOf(value) + (class_437.method_25442() ? -1 : 1), values.size())); showValue();
        callback.onValueChange(this, value);
    }
    /** Shows "option: value" as the message. */
    private void showValue() { method_25355(class_2561.method_43473().method_10852(optionText).method_10852(class_2561.method_43470(": ")).method_10852(valueToText.apply(value))); }
    public T method_32603() { return value; }
    /**
     * Only stores the value here; the game also updates the shown message.
     */
    public void method_32605(T value) { this.value = value; }
    public static <T> class_5677<T> method_32606(java.util.function.Function<T, class_2561> valueToText) { return new class_5677<>(valueToText); }

    public static class class_5677<T> {
        private final java.util.function.Function<T, class_2561> valueToText; private T initial; private final java.util.List<T> values = new java.util.ArrayList<>();
        public class_5677<T> method_32619(T initial) { this.initial = initial; return this; }
        /**
         * Both add to the values given before, where the game's setters replace them.
         */
        @SafeVarargs public final class_5677<T> method_32624(T... values) { this.values.addAll(java.util.List.of(values)); return this; }
        public class_5677<T> method_32620(java.util.Collection<T> values) { this.values.addAll(values); return this; }
        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText, class_5679<T> callback) { return new class_5676<>(x, y, width, height, optionText, initial != null || values.isEmpty() ? initial : values.get(0), values, valueToText, callback); }
        public class_5677(java.util.function.Function<T, class_2561> valueToText) { this.valueToText = valueToText; }
    }

    public interface class_5679<T> {
        void onValueChange(class_5676<T> button, T value);
    }
}
