// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_357 extends net.minecraft.class_339 {
    protected double field_22753;
    public class_357(int x, int y, int width, int height, class_2561 message, double value) { super(x, y, width, height, message); this.field_22753 = value; }
    protected void method_25346() {  }
    protected void method_25344() {  }
    public class_357() {}
}
