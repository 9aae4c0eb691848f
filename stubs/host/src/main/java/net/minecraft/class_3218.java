// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3218 extends net.minecraft.class_1937 {
    /** A server's overworld: it keeps its entities by id, finds them by uuid and ticks them with its server. */
    private final net.minecraft.server.MinecraftServer server;
    private final java.util.Map<Integer, class_1297> entities = new java.util.concurrent.ConcurrentHashMap<>();
    private final class_3485 structures = new class_3485();
    private final class_1928 rules = new class_1928();
    public class_3218(net.minecraft.server.MinecraftServer server) { this.server = server; }
    public net.minecraft.server.MinecraftServer method_8503() { return server; }
    public net.minecraft.class_3485 method_14183() { return structures; }
    public net.minecraft.class_1297 method_14190(java.util.UUID a0) { return entities.values().stream().filter(entity -> entity.method_5667().equals(a0) && !entity.method_31481()).findFirst().orElse(null); }
    /**
     * Always the overworld's key here, whatever world this is.
     */
    public java.lang.Object method_27983() { return class_1937.field_25179; }
    public net.minecraft.class_1928 method_8450() { return rules; }
    public double method_8624(java.lang.Object a0, int a1, int a2) { return 0d; }
    public boolean method_8649(net.minecraft.class_1297 a0) {
        entities.put(a0.method_5628(), a0);
        // As the game's entity tracker does, the client world of an integrated server gets its own
        // armor stand with the same id, uuid and place.
        if (a0 instanceof class_1531 && server instanceof class_1132 integrated) {
            class_310 client = integrated.standInClient();
            client.execute(() -> {
                if (client.field_1687 != null) {
                    class_1531 copy = new class_1531(null, client.field_1687);
                    copy.method_5838(a0.method_5628());
                    copy.uuid = a0.method_5667();
                    copy.method_5808(a0.method_23317(), a0.method_23318(), a0.method_23321(), a0.method_36454(), a0.method_36455());
                    client.field_1687.method_53875(copy);
                }
            });
        }
        // Always true here, and an entity with an id already kept replaces the old one; the game
        // refuses an entity whose uuid is already in use and returns false.
        return true;
    }
    /** Stand-in only: one server tick of the entities still in the world. */
    public void standInTick() {
        entities.values().removeIf(class_1297::method_31481);
        entities.values().forEach(class_1297::method_5773);
    }
}
