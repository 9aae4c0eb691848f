// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1309 extends net.minecraft.class_1297 {
    public float field_6220;
    public float field_6283;
    public java.lang.Object method_18380(java.lang.Object a0) { return null; }
    public java.lang.Object method_24830(boolean a0) { return null; }
    public float field_6241;
    public void method_5636(float a0) { field_6283 = a0; }
    public java.lang.Object method_5728(boolean a0) { return null; }
    public java.lang.Object method_5796(boolean a0) { return null; }
    public void method_5847(float a0) { field_6241 = a0; }
    public void method_6097(int a0) {  }
    public void method_21755(int a0) {  }
    /**
     * This method and the next always give the empty stack; Minecraft returns what is worn or
     * held.
     */
    public net.minecraft.class_1799 method_6118(net.minecraft.class_1304 a0) { return class_1799.field_8037; }
    public net.minecraft.class_1799 method_5998(net.minecraft.class_1268 a0) { return class_1799.field_8037; }
    public class_1309(class_1937 world) { super(world); }
    public class_1309() {}
}
