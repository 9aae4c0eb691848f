// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2499 extends java.util.AbstractList<net.minecraft.class_2520> implements net.minecraft.class_2520 {
    private final java.util.List<class_2520> items = new java.util.ArrayList<>();
    @Override public class_2520 get(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
    @Override public class_2520 set(int index, class_2520 element) { return items.set(index, element); }
    /**
     * Accepts any tag type; Minecraft's list throws on an element whose type differs from the
     * list's.
     */
    @Override public void add(int index, class_2520 element) { items.add(index, element); }
    @Override public class_2520 remove(int index) { return items.remove(index); }
    public class_2520 method_10534(int index) { return items.get(index); }
    public class_2499() {}
}
