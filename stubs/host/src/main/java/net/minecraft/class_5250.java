// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5250 implements net.minecraft.class_2561 {
    public java.util.List<net.minecraft.class_2561> method_10855() { return null; }
    /**
     * method_54663 and the style setters below ignore their argument here; in the game they change
     * the text's style.
     */
    public class_5250 method_54663(int a0) { return this; }
    private final StringBuilder text;
    public class_5250(String text) { this.text = new StringBuilder(text); }
    @Override public String getString() { return text.toString(); }
    /** Appends the other text's string. */
    public class_5250 method_10852(class_2561 other) { text.append(other.getString()); return this; }
    public class_5250 method_27692(class_124 formatting) { return this; }
    public class_5250 method_27694(java.util.function.UnaryOperator<class_2583> styleUpdater) { return this; }
    public class_5250 method_27696(class_2583 style) { return this; }
}
