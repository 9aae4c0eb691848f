// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_639 {
    public static net.minecraft.class_639 method_2950(java.lang.String a0) { return null; }
    /** An address is valid when it reads as a host with an optional port. */
    public static boolean method_36224(java.lang.String a0) {
        try {
            return !com.google.common.net.HostAndPort.fromString(a0).getHost().isEmpty();
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
    public class_639() {}
    public String method_2952() { return ""; }
    public int method_2954() { return 25565; }
}
