// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_304 {
    /** Every key binding made, by its translation key. */
    private static final java.util.Map<java.lang.String, class_304> BY_TRANSLATION_KEY = new java.util.concurrent.ConcurrentHashMap<>();
    private java.lang.String translationKey;
    private int code = -1, timesPressed;
    private boolean pressed;
    public class_304(java.lang.String a0, java.lang.Object a1, int a2, java.lang.String a3) { translationKey = a0; code = a2; BY_TRANSLATION_KEY.put(a0, this); }
    /** Input: the key bindings bound to the key are held or let go. */
    public static java.lang.Object method_1416(net.minecraft.class_3675.class_306 a0, boolean a1) { for (class_304 each : BY_TRANSLATION_KEY.values()) if (each.bound(a0)) each.pressed = a1; return null; }
    /** Input: the key bindings bound to the key count one press. */
    public static void method_1420(net.minecraft.class_3675.class_306 a0) { for (class_304 each : BY_TRANSLATION_KEY.values()) if (each.bound(a0)) each.timesPressed++; }
    private boolean bound(class_3675.class_306 key) { return code != -1 && key.method_1444() == code; }
    /**
     * The scan code is ignored here, while the game matches unknown key codes by it.
     */
    public boolean method_1417(int a0, int a1) { return code != -1 && a0 == code; }
    public boolean method_1433(int a0) { return false; }
    public boolean method_1434() { return pressed; }
    /** Hands out each counted press once. */
    public boolean method_1436() { if (timesPressed == 0) return false; timesPressed--; return true; }
    /** The bound key's name: its character for a printable key, else its key code. */
    public net.minecraft.class_2561 method_16007() { return class_2561.method_43470(code > 32 && code < 127 ? String.valueOf((char) code) : code == 32 ? "Space" : "Key " + code); }
    public java.lang.Object method_23481(boolean a0) { pressed = a0; return null; }
    public class_304() {}
    /** Stand-in only: the key code bound to the key binding with this translation key, or -1 where there is none. */
    public static int standInBoundKey(java.lang.String translationKey) { class_304 binding = BY_TRANSLATION_KEY.get(translationKey); return binding == null ? -1 : binding.code; }
}
