// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4225 {
    public class_4225() {}

    public static class class_4105 {
        public static java.lang.Object field_18352;
        public class_4105() {}
    }
}
