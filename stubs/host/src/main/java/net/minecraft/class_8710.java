// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_8710 {
    /**
     * Null by default here; every game payload must give its id.
     */
    default java.lang.Object method_56479() { return null; }

    public static class class_9154<T extends class_8710> {
        private final class_2960 id;
        public class_9154(class_2960 id) { this.id = id; }
        public class_2960 comp_2242() { return id; }
        @Override public boolean equals(Object other) { return other instanceof class_9154<?> that && id.equals(that.id); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    public static class class_9155<T> {
        public class_9155() {}
    }
}
