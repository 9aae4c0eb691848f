// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_642 {
    /** A server list entry: its name and address. */
    public class_642(java.lang.String a0, java.lang.String a1, java.lang.Object a2) { field_3752 = a0; field_3761 = a1; }
    public java.lang.String field_3752;
    public net.minecraft.class_2561 field_3757;
    public java.lang.String field_3761;
    public byte[] method_49306() { return null; }
    public boolean method_52811() { return false; }
    public java.lang.Object method_55616() { return null; }
    public java.lang.Object method_55825() { return null; }
    public class_642() {}

    public static class class_8678 {
        public static java.lang.Object field_45611;
        public class_8678() {}
    }

    public static class class_9083 {
        public static java.lang.Object field_47884;
        public class_9083() {}
    }
}
