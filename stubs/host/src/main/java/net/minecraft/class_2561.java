// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_2561 {
    default net.minecraft.class_5250 method_27661() { return new class_5250(getString()); }
    /** The text as ordered text: its code points in order, with the empty style. */
    default net.minecraft.class_5481 method_30937() {
        String text = getString();
        return visitor -> {
            for (int index = 0; index < text.length(); index += Character.charCount(text.codePointAt(index))) {
                if (!visitor.accept(index, class_2583.field_24360, text.codePointAt(index))) return false;
            }
            return true;
        };
    }
    /**
     * The arguments are ignored here, while the game's translatable text keeps them for the key's
     * placeholders.
     */
    public static net.minecraft.class_5250 method_43469(java.lang.String a0, java.lang.Object... a1) { return new class_5250(a0); }
    /** The plain text: a literal's string, a translation's key. */
    String getString();
    static class_5250 method_43470(String text) { return new class_5250(text); }
    static class_5250 method_43471(String key) { return new class_5250(key); }
    static class_5250 method_43473() { return new class_5250(""); }
}
