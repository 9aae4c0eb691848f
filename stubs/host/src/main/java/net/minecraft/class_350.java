// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public abstract class class_350<T extends class_350.class_351<T>> extends net.minecraft.class_339 implements net.minecraft.class_4069 {
    private final java.util.List<T> entries = new java.util.ArrayList<>();
    private T selected;
    private double scrollAmount;
    protected final class_310 field_22740;
    protected int field_22741;
    public class_350(class_310 client, int width, int height, int y, int itemHeight) { super(0, y, width, height, class_2561.method_43473()); this.field_22740 = client; this.field_22741 = itemHeight; }
    public java.util.List<T> method_25396() { return entries; }
    public T method_25334() { return selected; }
    public void method_25313(T entry) { selected = entry; }
    public T method_25336() { return selected; }
    protected int method_25321(T entry) { entries.add(entry); return entries.size() - 1; }
    protected void method_25314(java.util.Collection<T> newEntries) { entries.clear(); entries.addAll(newEntries); }
    protected void method_25339() { entries.clear(); }
    public double method_25341() { return scrollAmount; }
    public void method_25307(double amount) { scrollAmount = amount; }
    protected T method_25308(double x, double y) { return null; }

    public static abstract class class_351<T extends class_350.class_351<T>> implements net.minecraft.class_364 {
        public class_351() {}
    }
}
