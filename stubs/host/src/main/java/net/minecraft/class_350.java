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
    /**
     * The row width is 0 here, where the game gives 220.
     */
    public int method_25322() { return 0; }
    /**
     * 0 here, so method_25308 finds no row unless a subclass overrides this; the game places the
     * scrollbar to the right of the rows.
     */
    protected int method_25329() { return 0; }
    /** A row's top: rows of field_22741 pixels from 4 below the list's top, less the scroll amount. */
    public int method_25337(int index) { return method_46427() + 4 - (int) scrollAmount + index * field_22741; }
    /** The rows' left edge: a row of method_25322() pixels centred in the list, 2 in. */
    public int method_25342() { return method_46426() + field_22758 / 2 - method_25322() / 2 + 2; }
    /** The row at a point: within the rows' width left of the scrollbar and below the list's top, else null. */
    protected T method_25308(double x, double y) {
        int center = method_46426() + field_22758 / 2, half = method_25322() / 2;
        int offset = (int) Math.floor(y - method_46427()) + (int) scrollAmount - 4, index = offset / field_22741;
        return x < method_25329() && x >= center - half && x <= center + half && offset >= 0 && index < entries.size() ? entries.get(index) : null;
    }
    /** A click inside the list goes to the row under the pointer; the row that takes it is focused, that is selected. */
    @Override public boolean method_25402(double x, double y, int button) {
        T entry = method_25405(x, y) ? method_25308(x, y) : null;
        if (entry == null || !entry.method_25402(x, y, button)) return false;
        method_25313(entry);
        return true;
    }

    public static abstract class class_351<T extends class_350.class_351<T>> implements net.minecraft.class_364 {
        public class_351() {}
    }
}
