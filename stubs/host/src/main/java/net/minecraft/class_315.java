// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_315 {
    /** The game's options; its key bindings are bound to the game's default keys (attack and use to mouse buttons, not keys). */
    public net.minecraft.class_304 field_1824 = new class_304("key.togglePerspective", null, 294, "key.categories.misc");
    public net.minecraft.class_304 field_1832 = new class_304("key.sneak", null, 340, "key.categories.movement");
    /**
     * Empty here, whereas the game's options hold every key binding.
     */
    public net.minecraft.class_304[] field_1839 = new net.minecraft.class_304[0];
    public boolean field_1842;
    public net.minecraft.class_304 field_1849 = new class_304("key.right", null, 68, "key.categories.movement");
    public net.minecraft.class_304 field_1881 = new class_304("key.back", null, 83, "key.categories.movement");
    public net.minecraft.class_304 field_1886 = new class_304("key.attack", null, -1, "key.categories.gameplay");
    public net.minecraft.class_304 field_1894 = new class_304("key.forward", null, 87, "key.categories.movement");
    public net.minecraft.class_304 field_1903 = new class_304("key.jump", null, 32, "key.categories.movement");
    public net.minecraft.class_304 field_1904 = new class_304("key.use", null, -1, "key.categories.gameplay");
    public net.minecraft.class_304 field_1913 = new class_304("key.left", null, 65, "key.categories.movement");
    public float method_1630(java.lang.Object a0) { return 0f; }
    private class_5498 perspective = class_5498.field_26664;
    public java.lang.Object method_31043(net.minecraft.class_5498 a0) { perspective = a0; return null; }
    public net.minecraft.class_5498 method_31044() { return perspective; }
    public int method_57703() { return 0; }
    public class_315() {}
    private final class_7172<Double> panoramaSpeed = new class_7172<>(1.0);
    private final class_7172<Integer> menuBackgroundBlurriness = new class_7172<>(5);
    public class_7172<Double> method_42453() { return panoramaSpeed; }
    public class_7172<Integer> method_57702() { return menuBackgroundBlurriness; }
    /**
     * Saves nothing here; the game writes its options file.
     */
    public void method_1640() {  }
    public void method_49598(class_3283 packs) {  }
}
