// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4184 {
    /** A camera: its entity, position and rotation with the forward, up and left vectors, as the game's. */
    private net.minecraft.class_1297 entity;
    private net.minecraft.class_243 pos = class_243.field_1353;
    private final org.joml.Quaternionf rotation = new org.joml.Quaternionf();
    private final org.joml.Vector3f forward = new org.joml.Vector3f(0.0F, 0.0F, -1.0F), up = new org.joml.Vector3f(0.0F, 1.0F, 0.0F), left = new org.joml.Vector3f(-1.0F, 0.0F, 0.0F);
    private boolean ready;
    public java.lang.Object method_19325(float a0, float a1) {
        rotation.rotationYXZ((float) Math.PI - a0 * ((float) Math.PI / 180.0F), -a1 * ((float) Math.PI / 180.0F), 0.0F);
        forward.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
        return null;
    }
    public net.minecraft.class_243 method_19326() { return pos; }
    public java.lang.Object method_19331() { return entity; }
    public boolean method_19333() { return ready; }
    public org.joml.Vector3f method_19335() { return forward; }
    public org.joml.Vector3f method_19336() { return up; }
    public java.lang.Object method_19337() { entity = null; ready = false; return null; }
    public org.joml.Quaternionf method_23767() { return rotation; }
    public org.joml.Vector3f method_35689() { return left; }
    /**
     * The view mode and tick delta are ignored here, while the game's interpolates rotation and
     * position by the delta and pulls back for third person.
     */
    protected void method_19321(net.minecraft.class_1937 a0, net.minecraft.class_1297 a1, boolean a2, boolean a3, float a4) {
        ready = true; entity = a1;
        method_19325(a1.method_36454(), a1.method_36455());
        method_19327(a1.method_23317(), a1.method_23318() + a1.method_5751(), a1.method_23321());
    }
    protected void method_19327(double a0, double a1, double a2) { pos = new class_243(a0, a1, a2); }
    public class_4184() {}
}
