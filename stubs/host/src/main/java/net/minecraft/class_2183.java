// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2183 {
    public class_2183() {}

    public static class class_2184 {
        /**
         * Null in this stub; Minecraft's field is a constant set when the class loads.
         */
        public static java.lang.Object field_9851;
        public class_2184() {}
    }
}
