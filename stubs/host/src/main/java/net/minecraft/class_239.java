// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_239 {
    public class_239() {}

    public static class class_240 {
        /**
         * Null in this stub; Minecraft's field is a constant set when the class loads.
         */
        public static java.lang.Object field_1333;
        public class_240() {}
    }
}
