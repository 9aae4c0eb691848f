// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4235 {
    /**
     * Null here rather than a future, unlike the game's.
     */
    public java.util.concurrent.CompletableFuture<net.minecraft.class_4235.class_4236> method_19723(java.lang.Object a0) { return null; }
    public class_4235() {}

    public static class class_4236 {
        public boolean method_19732() { return false; }
        public void method_19735(java.util.function.Consumer<net.minecraft.class_4224> a0) {  }
        public class_4236() {}
    }
}
