/*
 * Turns a live Throwable or the text of a saved report into short "exception" and "at
 * owner#method:line" lines. bounded then adds "mod id version" lines and cuts the whole text to
 * LIMIT characters. Names are kept only when they match strict symbol patterns, and other text
 * from the exception or log never reaches the output.
 */
package dev.sybevex.editor.fabric;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Filters exception symbols to bounded private diagnostic hints. */
public final class SybevexCrashDetails {
    public static final int LIMIT = 10_000;
    /**
     * A leading letter, underscore or dollar sign, followed by up to 180 name or dot characters.
     */
    private static final Pattern SYMBOL = Pattern.compile("[A-Za-z_$][A-Za-z0-9_.$]{0,180}");

    private SybevexCrashDetails() {
    }

    /** Reads exception class names and stack frames from the cause chain. */
    public static String capture(Throwable failure, List<String> mods) {
        List<String> lines = new ArrayList<>();
        var seen = new IdentityHashMap<Throwable, Boolean>();
        // At most 8 levels of the cause chain are read, and the identity map stops the loop when a
        // cause refers back to an earlier one.
        for (int depth = 0; failure != null && depth < 8 && seen.put(failure, true) == null; depth++,
                failure = failure.getCause()) {
            String type = failure.getClass().getName();
            if (SYMBOL.matcher(type).matches() && type.length() <= 160) lines.add("exception " + type);
            for (StackTraceElement frame : failure.getStackTrace()) {
                // The 100-line cap is checked only before frames, so exception-type lines can
                // still be added past it.
                if (lines.size() >= 100) break;
                String owner = frame.getClassName(), method = frame.getMethodName();
                if (SYMBOL.matcher(owner).matches() && method.matches("[A-Za-z0-9_$<>]{1,100}")) {
                    lines.add("at " + owner + "#" + method + ":" + frame.getLineNumber());
                }
            }
        }
        return bounded(lines, mods);
    }

    /** Extracts at most 100 sanitized lines from a saved report or native-crash log. */
    public static String fromSavedReport(String text, List<String> mods, boolean nativeCrash) {
        List<String> lines = new ArrayList<>();
        if (nativeCrash) lines.add("native_crash");
        Pattern exception = Pattern.compile("^(?:Caused by: |Suppressed: )?"
                + "([A-Za-z_$][A-Za-z0-9_.$]{0,159}(?:Exception|Error))(?::.*)?$");
        // An optional module prefix is skipped. For example, "at
        // java.base/java.lang.Thread.run(Thread.java:1583)" becomes "at
        // java.lang.Thread#run:1583", and frames marked Native Method or Unknown Source get line
        // -1.
        Pattern frame = Pattern.compile("^(?:at )?"
                + "(?:[A-Za-z0-9_.@-]+/{1,2})?([A-Za-z_$][A-Za-z0-9_.$]{0,180})\\.([A-Za-z0-9_$<>]{1,100})"
                + "\\((?:[A-Za-z0-9_$.-]+\\.java:([0-9]{1,9})|Native Method|Unknown Source)\\)$");
        // The text is split at most 2,048 times, so lines beyond that stay in one final piece.
        for (String raw : text.split("\\R", 2048)) {
            if (lines.size() >= 100) break;
            Matcher matchedException = exception.matcher(raw.strip());
            Matcher matchedFrame = frame.matcher(raw.strip());
            if (matchedException.matches()) lines.add("exception " + matchedException.group(1));
            else if (matchedFrame.matches()) lines.add("at " + matchedFrame.group(1) + "#" + matchedFrame.group(2)
                    + ":" + (matchedFrame.group(3) == null ? "-1" : matchedFrame.group(3)));
        }
        return bounded(lines, mods);
    }

    private static String bounded(List<String> lines, List<String> mods) {
        StringBuilder out = new StringBuilder();
        var combined = new ArrayList<>(lines);
        // Mod entries that do not match the "id version" shape are dropped before they are sorted
        // and capped at 96.
        mods.stream().filter(value -> value.matches("[a-z][a-z0-9_-]{0,63} [A-Za-z0-9._+\\-]{1,64}"))
                .sorted().limit(96).forEach(value -> combined.add("mod " + value));
        for (String line : combined) {
            // Twelve characters stay reserved so that "truncated\n" always fits. Example: at 9,990
            // characters, a 5-character line gives 9,990 + 5 + 12 > 10,000, so the output ends
            // with the truncation marker.
            if (out.length() + line.length() + 12 > LIMIT) {
                out.append("truncated\n");
                break;
            }
            out.append(line).append('\n');
        }
        return out.toString().strip();
    }
}
