// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_296 {
    /**
     * These are null here, unlike the game's element constants.
     */
    public static java.lang.Object field_52107;
    public static java.lang.Object field_52108;
    public static java.lang.Object field_52109;
    public static java.lang.Object field_52111;
    public static java.lang.Object field_52112;
    public static java.lang.Object field_52113;
    public class_296() {}
}
