// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_638 extends net.minecraft.class_1937 {
    /**
     * Null here, while the game always returns a hit result, marking a miss when nothing is hit.
     */
    public net.minecraft.class_3965 method_17742(net.minecraft.class_3959 a0) { return null; }
    /** The world's entities by id, and its players among them, as the game's client world keeps them. */
    private final java.util.Map<Integer, class_1297> entities = new java.util.LinkedHashMap<>();
    private final java.util.List<class_742> players = new java.util.ArrayList<>();
    public java.lang.Iterable<net.minecraft.class_1297> method_18112() { return entities.values(); }
    public java.util.List<net.minecraft.class_742> method_18456() { return players; }
    public net.minecraft.class_1297 method_18470(java.util.UUID a0) { return players.stream().filter(player -> player.method_5667().equals(a0)).findFirst().orElse(null); }
    public java.lang.Object method_27983() { return class_1937.field_25179; }
    public java.lang.Object method_2945(java.lang.Integer a0, java.lang.Object a1) { class_1297 entity = entities.remove(a0); if (entity != null) { players.remove(entity); entity.method_5650((class_1297.class_5529) a1); } return null; }
    public java.lang.Object method_53875(net.minecraft.class_1297 a0) {
        if (entities.get(a0.method_5628()) == a0) return null;
        method_2945(a0.method_5628(), class_1297.class_5529.field_26999);
        entities.put(a0.method_5628(), a0);
        if (a0 instanceof class_742 player) players.add(player);
        return null;
    }
    /**
     * Spawns no particle here; all arguments are ignored.
     */
    public java.lang.Object method_8406(java.lang.Object a0, double a1, double a2, double a3, double a4, double a5, double a6) { return null; }
    public net.minecraft.class_1297 method_8469(java.lang.Object a0) { return entities.get(a0); }
    public java.lang.Object method_8525() { return null; }
    public class_638(net.minecraft.class_634 a0, net.minecraft.class_638.class_5271 a1, net.minecraft.class_5321<net.minecraft.class_1937> a2, net.minecraft.class_6880<net.minecraft.class_2874> a3, int a4, int a5, java.util.function.Supplier<net.minecraft.class_3694> a6, net.minecraft.class_761 a7, boolean a8, long a9) {}
    public class_638() {}

    public static class class_5271 {
        public class_5271(java.lang.Object a0, boolean a1, boolean a2) {}
        public class_5271() {}
    }
}
