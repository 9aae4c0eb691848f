// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_572<T> {
    public java.lang.Object field_27433;
    public net.minecraft.class_630 field_3391;
    public java.lang.Object field_3392;
    public net.minecraft.class_630 field_3394;
    public java.lang.Object field_3395;
    public java.lang.Object field_3396;
    public java.lang.Object field_3397;
    public net.minecraft.class_630 field_3398;
    public java.lang.Object field_3399;
    public java.lang.Object field_3400;
    public java.lang.Object field_3401;
    public java.lang.Object field_3447;
    public java.lang.Object field_3448;
    public java.lang.Object field_3449;
    public class_572() {}

    public static class class_573 {
        public static java.lang.Object field_27434;
        public static java.lang.Object field_3403;
        public static java.lang.Object field_3405;
        public static java.lang.Object field_3406;
        public static java.lang.Object field_3407;
        public static java.lang.Object field_3408;
        public static java.lang.Object field_3409;
        public static java.lang.Object field_3410;
        public static java.lang.Object field_39071;
        public static java.lang.Object field_42877;
        public class_573() {}
    }
}
