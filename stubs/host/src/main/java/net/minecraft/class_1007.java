// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1007 extends net.minecraft.class_922 {
    /**
     * The model getter always returns null here.
     */
    public net.minecraft.class_591<net.minecraft.class_742> method_4038() { return null; }
    /** The arm pose for a hand: empty or holding an item. */
    private static class_572.class_573 method_4210(class_742 player, class_1268 hand) { return player.method_5998(hand).method_7960() ? class_572.class_573.field_3409 : class_572.class_573.field_3410; }
    public class_1007() {}
}
