// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_742 extends net.minecraft.class_1657 {
    public float field_3898;
    public float field_3899;
    public float field_3900;
    public net.minecraft.class_8080 field_42108 = new class_8080();
    public float field_5973;
    public float field_6039;
    public int field_6213;
    public float field_6259;
    public net.minecraft.class_1268 field_6266;
    public float field_7483;
    public double field_7499;
    public double field_7500;
    public double field_7502;
    public float field_7505;
    public double field_7521;
    public double field_7522;
    public double field_7524;
    /**
     * These getters give fixed values here, where the game reads them from the player's current
     * state.
     */
    public net.minecraft.class_2350 method_18401() { return null; }
    public boolean method_20232() { return false; }
    public int method_21753() { return 0; }
    public int method_23320() { return 0; }
    public boolean method_32314() { return false; }
    public net.minecraft.class_243 method_33571() { return method_19538().method_1031(0, method_5751(), 0); }
    public net.minecraft.class_243 method_49339(float a0) { return method_18798(); }
    public float method_55693() { return 1.0F; }
    public float method_5695(float a0) { return method_36455(); }
    public boolean method_5756(net.minecraft.class_1657 a0) { return false; }
    public int method_6003() { return 0; }
    public int method_6014() { return 0; }
    public int method_6022() { return 0; }
    public float method_6024(float a0) { return 0f; }
    public net.minecraft.class_1799 method_6030() { return class_1799.field_8037; }
    public net.minecraft.class_1799 method_6047() { return class_1799.field_8037; }
    public int method_6048() { return 0; }
    public float method_6055(float a0) { return 0f; }
    public net.minecraft.class_1268 method_6058() { return class_1268.field_5808; }
    public net.minecraft.class_1306 method_6068() { return class_1306.field_6183; }
    public net.minecraft.class_1799 method_6079() { return class_1799.field_8037; }
    public boolean method_6109() { return false; }
    public net.minecraft.class_2487 method_7308() { return new class_2487(); }
    public boolean method_7325() { return false; }
    public boolean method_7348(net.minecraft.class_1664 a0) { return false; }
    public net.minecraft.class_2487 method_7356() { return new class_2487(); }
    /** A player of the client world; without a skin of its own it wears the default one. */
    public class_742(class_638 world, com.mojang.authlib.GameProfile profile) { super(world, profile); }
    /**
     * Always the default skin for the profile here; the game uses the skin from the player's list
     * entry when it has one.
     */
    public net.minecraft.class_8685 method_52814() { return class_1068.method_52854(method_7334()); }
    public class_742() {}
}
