// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_412 extends net.minecraft.class_437 {
    /**
     * The game's connect: leaves the world the client is in, shows the connect screen and joins the
     * server at the address with the server entry, as the launcher's join does; when it cannot
     * connect, the parent screen is back.
     */
    public static java.lang.Object method_36877(net.minecraft.class_437 a0, net.minecraft.class_310 a1, net.minecraft.class_639 a2, net.minecraft.class_642 a3, boolean a4, java.lang.Object a5) {
        if (a1.field_1687 != null) a1.method_18096(null, false);
        a1.method_1507(new class_412());
        try {
            // Joins on this thread here, while the game's connects on a thread of its own.
            dev.sybevex.stubs.launch.SybevexLaunch.join(a1, a3, com.google.common.net.HostAndPort.fromParts(a2.method_2952(), a2.method_2954()).toString());
        } catch (java.io.IOException failed) {
            System.out.println("Failed to connect to the server: " + failed);
            a1.method_1507(a0);
        }
        return null;
    }
    public class_412() {}
}
