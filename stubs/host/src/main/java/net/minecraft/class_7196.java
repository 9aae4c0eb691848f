// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7196 {
    /** The game's new-world flow: opens the level's session in the level storage, starts its integrated server and joins it. */
    private class_310 client;
    private class_32 levels;
    public class_7196(net.minecraft.class_310 a0, net.minecraft.class_32 a1) { client = a0; levels = a1; }
    public java.lang.Object method_41895(java.lang.String a0, net.minecraft.class_1940 a1, net.minecraft.class_5285 a2, java.util.function.Function<net.minecraft.class_5455, net.minecraft.class_7723> a3, net.minecraft.class_437 a4) {
        try {
            // Only the name and, on failure, the last screen are used here; the other arguments
            // are ignored.
            client.standInStartIntegratedServer(new class_1132(client, levels.method_52236(a0), client.method_53462()));
        } catch (java.io.IOException | class_8579 failure) {
            org.slf4j.LoggerFactory.getLogger(class_7196.class).error("Failed to load level " + a0, failure);
            client.method_1507(a4);
        }
        return null;
    }
    public java.lang.Object method_57784(java.lang.String a0, java.lang.Runnable a1) { return null; }
    public class_7196() {}
}
