// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_128 {
    public java.lang.Throwable method_564() { return cause; }
    private Throwable cause; private String title;
    public class_128() {}
    /**
     * Keeps only the cause and title; Minecraft also gathers system details into the report.
     */
    public static class_128 method_560(Throwable cause, String title) { class_128 report = new class_128(); report.cause = cause; report.title = title; return report; }
}
