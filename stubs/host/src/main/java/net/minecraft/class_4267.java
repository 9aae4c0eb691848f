// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4267 extends net.minecraft.class_4280<net.minecraft.class_4267.class_504> {
    public java.lang.Object method_20122(net.minecraft.class_4267.class_4270 a0) { return null; }
    public int method_25331() { return 0; }
    public void method_52204() {  }
    public class_4267(class_500 screen, class_310 client, int width, int height, int y, int itemHeight) { super(client, width, height, y, itemHeight); }

    public static class class_4270 extends net.minecraft.class_4267.class_504 {
        public class_4270(net.minecraft.class_4267 a0, net.minecraft.class_500 a1, net.minecraft.class_642 a2) {}
        public class_4270() {}
    }

    public static abstract class class_504 extends net.minecraft.class_4280.class_4281<net.minecraft.class_4267.class_504> {
        public java.lang.Object close() { return null; }
        public class_504() {}
    }
}
