// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8690 {
    public class_8690() {}

    public static class class_8691 extends net.minecraft.class_8690 {
        public int comp_1637() { return 0; }
        public int comp_1638() { return 0; }
        /**
         * Null here, with zero sizes; the game's nine-slice scaling holds its real border and
         * sizes.
         */
        public net.minecraft.class_8690.class_8691.class_8693 comp_1639() { return null; }
        public class_8691() {}

        public static class class_8693 {
            public int comp_1640() { return 0; }
            public int comp_1641() { return 0; }
            public int comp_1642() { return 0; }
            public int comp_1643() { return 0; }
            public class_8693() {}
        }
    }

    public static class class_8694 extends net.minecraft.class_8690 {
        public int comp_1644() { return 0; }
        public int comp_1645() { return 0; }
        public class_8694() {}
    }
}
