// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3298 {
    private final String packId; private final java.net.URL url;
    public class_3298(String packId, java.net.URL url) { this.packId = packId; this.url = url; }
    /**
     * Null here; the game returns the resource's metadata.
     */
    public net.minecraft.class_7368 method_14481() throws java.io.IOException { return null; }
    public java.io.InputStream method_14482() throws java.io.IOException { return url.openStream(); }
    public java.lang.String method_14480() { return packId; }
}
