// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_3300 {
    /** The game's or a mod's resource: assets/<namespace>/<path> on the class path, whose entry names its pack. */
    default java.util.Optional<net.minecraft.class_3298> method_14486(net.minecraft.class_2960 a0) {
        // Only the class path is searched here, not the enabled resource packs.
        String name = "assets/" + a0.method_12836() + "/" + a0.method_12832(); java.net.URL url = class_3300.class.getClassLoader().getResource(name);
        return url == null ? java.util.Optional.empty() : java.util.Optional.of(new class_3298(url.toString().substring(0, url.toString().length() - name.length()), url));
    }
    default java.io.InputStream open(class_2960 id) throws java.io.IOException { return method_14486(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString())).method_14482(); }
}
