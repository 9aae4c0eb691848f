// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_639 {
    private final String host;
    private final int port;
    /** Reads a host with an optional port (25565 when it gives none); text that is no address gives an empty host. */
    public static net.minecraft.class_639 method_2950(java.lang.String a0) {
        try {
            com.google.common.net.HostAndPort address = com.google.common.net.HostAndPort.fromString(a0).withDefaultPort(25565);
            return new class_639(address.getHost(), address.getPort());
        } catch (IllegalArgumentException invalid) {
            // Here bad text gives an empty host; the game returns its fixed invalid address
            // instead.
            return new class_639();
        }
    }
    /** An address is valid when it reads as a host with an optional port. */
    public static boolean method_36224(java.lang.String a0) { return !method_2950(a0).method_2952().isEmpty(); }
    public class_639() { this("", 25565); }
    private class_639(String host, int port) { this.host = host; this.port = port; }
    public String method_2952() { return host; }
    public int method_2954() { return port; }
}
