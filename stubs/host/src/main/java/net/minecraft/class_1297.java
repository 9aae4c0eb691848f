// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1297 {
    public double field_5969;
    public float field_6012;
    public double field_6014;
    public float field_6017;
    public double field_6036;
    public int field_6235;
    public boolean field_6252;
    public java.lang.Object field_7513;
    /**
     * Width and height are 0 here for every entity; Minecraft takes them from the entity's
     * dimensions.
     */
    public float method_17681() { return 0f; }
    public float method_17682() { return 0f; }
    public boolean method_18276() { return false; }
    public net.minecraft.class_4050 method_18376() { return class_4050.field_18076; }
    public net.minecraft.class_243 method_18798() { return velocity; }
    public java.lang.Object method_18799(net.minecraft.class_243 a0) { velocity = a0; return null; }
    public net.minecraft.class_243 method_19538() { return new class_243(x, y, z); }
    public boolean method_20448() { return false; }
    public boolean method_21751() { return false; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public boolean method_24828() { return false; }
    public net.minecraft.class_1656 method_31549() { return null; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public net.minecraft.class_1937 method_37908() { return world; }
    public float method_43078() { return 0f; }
    public net.minecraft.class_8685 method_52814() { return null; }
    /**
     * Gives only the custom name, null when none is set; Minecraft falls back to the entity's name
     * and adds team formatting and a hover event.
     */
    public net.minecraft.class_2561 method_5476() { return customName; }
    public net.minecraft.class_9066 method_56072() { return new class_9066(method_17682()); }
    public boolean method_5624() { return false; }
    public java.lang.Integer method_5628() { return id; }
    public java.lang.Object method_5648(boolean a0) { invisible = a0; return null; }
    public java.util.UUID method_5667() { return uuid; }
    public boolean method_5681() { return false; }
    public float method_5751() { return 0f; }
    public boolean method_5765() { return false; }
    public boolean method_5767() { return invisible; }
    public boolean method_5799() { return false; }
    public boolean method_5805() { return !method_31481(); }
    public net.minecraft.class_1297 method_5854() { return null; }
    /**
     * Always 0 here; Minecraft computes the squared distance between the two positions.
     */
    public double method_5858(net.minecraft.class_1297 a0) { return 0d; }
    public boolean method_5862() { return false; }
    public boolean method_6039() { return false; }
    public boolean method_6101() { return false; }
    public boolean method_6113() { return false; }
    public boolean method_6115() { return false; }
    public boolean method_6123() { return false; }
    public boolean method_6128() { return false; }
    public java.lang.Object method_7353(net.minecraft.class_2561 a0, boolean a1) { return null; }
    /**
     * Sets only the coordinates; Minecraft also moves the bounding box to the new position.
     */
    public void method_5814(double a0, double a1, double a2) { x = a0; y = a1; z = a2; }
    public java.lang.Object method_5808(double a0, double a1, double a2, float a3, float a4) { method_5814(a0, a1, a2); yaw = a3; pitch = a4; return null; }
    public void method_36456(float a0) { yaw = a0; }
    public java.lang.Object method_36457(float a0) { pitch = a0; return null; }
    public boolean method_31481() { return removal != null; }
    public void method_5650(class_5529 a0) { removal = a0; }
    /** The game's entity counter: each entity takes the next id. */
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();
    private int id = NEXT_ID.incrementAndGet();
    public java.lang.Object method_5838(int a0) { id = a0; return null; }
    protected java.util.UUID uuid = java.util.UUID.randomUUID();
    private class_1937 world;
    private double x, y, z;
    private float yaw, pitch;
    private class_5529 removal;
    private class_243 velocity = class_243.field_1353;
    /** What the game keeps on every entity: custom name and its visibility, flags and command tags. */
    private class_2561 customName;
    private boolean customNameVisible, invisible, noGravity, invulnerable, silent, glowing, sneaking;
    private final java.util.Set<String> commandTags = new java.util.HashSet<>();
    public java.lang.Object method_5665(class_2561 a0) { customName = a0; return null; }
    public class_2561 method_5797() { return customName; }
    public java.lang.Object method_5880(boolean a0) { customNameVisible = a0; return null; }
    public boolean method_5807() { return customNameVisible; }
    public java.lang.Object method_5875(boolean a0) { noGravity = a0; return null; }
    public java.lang.Object method_5684(boolean a0) { invulnerable = a0; return null; }
    public java.lang.Object method_5803(boolean a0) { silent = a0; return null; }
    public java.lang.Object method_5834(boolean a0) { glowing = a0; return null; }
    public boolean method_5851() { return glowing; }
    public java.lang.Object method_5780(String a0) { commandTags.add(a0); return null; }
    public java.lang.Object method_5660(boolean a0) { sneaking = a0; return null; }
    public boolean method_5715() { return sneaking; }
    /**
     * Does nothing; Minecraft advances the entity's state by one tick here.
     */
    public void method_5773() {  }
    public class_1297(class_1937 world) { this.world = world; }
    public class_1297() {}

    /** Why an entity left its world. */
    public enum class_5529 {
        field_26999;
    }
}
