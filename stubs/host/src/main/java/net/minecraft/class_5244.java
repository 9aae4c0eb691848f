// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5244 {
    /** Done, Back and the empty text (texts keep their translation keys untranslated). */
    public static net.minecraft.class_2561 field_24334 = class_2561.method_43471("gui.done");
    public static net.minecraft.class_2561 field_24339 = class_2561.method_43471("gui.back");
    public static net.minecraft.class_2561 field_39003 = class_2561.method_43473();
    /** The sentences joined with ". ". */
    public static net.minecraft.class_2561 method_37111(java.lang.Object... a0) {
        class_5250 joined = class_2561.method_43473();
        for (int index = 0; index < a0.length; index++) {
            if (index > 0) joined.method_10852(class_2561.method_43470(". "));
            joined.method_10852((class_2561) a0[index]);
        }
        return joined;
    }
    public class_5244() {}
}
