// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4668 {
    protected final String field_21363; private final Runnable beginAction, endAction;
    public class_4668(String name, Runnable beginAction, Runnable endAction) { this.field_21363 = name; this.beginAction = beginAction; this.endAction = endAction; }
    protected class_4668() { this("", () -> { }, () -> { }); }
    public void method_23516() { beginAction.run(); }
    public void method_23518() { endAction.run(); }

    public static class class_4678 {
        public class_4678() {}
    }

    public static class class_5942 extends net.minecraft.class_4668 {
        public class_5942(java.util.function.Supplier<class_5944> supplier) { super("shader", () -> com.mojang.blaze3d.systems.RenderSystem.setShader(supplier), () -> { }); }
    }
}
