// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2960 {
    private final String namespace, path;
    private class_2960(String namespace, String path) { this.namespace = namespace; this.path = path; }
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }
    public static class_2960 method_60656(String path) { return new class_2960("minecraft", path); }
    /** Parses "namespace:path"; without a colon the namespace is minecraft. */
    public static class_2960 method_60654(String id) { int colon = id.indexOf(':'); return colon < 0 ? method_60656(id) : new class_2960(id.substring(0, colon), id.substring(colon + 1)); }
    public static class_2960 method_12829(String id) { return id == null ? null : method_60654(id); }
    public String method_12836() { return namespace; }
    public String method_12832() { return path; }
    public class_2960 method_45134(java.util.function.UnaryOperator<String> pathFunction) { return new class_2960(namespace, pathFunction.apply(path)); }
    public class_2960 method_48331(String suffix) { return new class_2960(namespace, path + suffix); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object other) { return other instanceof class_2960 id && namespace.equals(id.namespace) && path.equals(id.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
}
