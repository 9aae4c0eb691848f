/*
 * Watches log events at WARN and above and turns those tied to Sybevex code into Incident records
 * for a sink. install creates one appender wired to SybevexTelemetryClient, attaches it to the
 * root logger of the current LoggerContext, and attaches it again whenever that context reports a
 * new configuration. append decides whether an event is relevant and severe enough, unexpected
 * filters WARN events by their cause chain, and incident builds a bounded, deduplicated frame list
 * from that chain. Budget is a separate limiter that callers can use to cap how many incidents
 * pass per hour.
 */
package dev.sybevex.editor.fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;

/** Observes warning and error log events and forwards Sybevex-related incidents to a sink. */
final class SybevexCriticalErrors extends AbstractAppender {
    /**
     * Checked first on every event, so collection can be switched off without detaching the
     * appender.
     */
    private final BooleanSupplier enabled;
    private final Consumer<Incident> sink;

    /**
     * As a record, two incidents with equal kind, exception type and frames are equal, which is
     * what lets Budget recognise repeats.
     */
    record Incident(String kind, String exceptionType, List<String> frames) {}

    SybevexCriticalErrors(BooleanSupplier enabled, Consumer<Incident> sink) {
        // No filter or layout is set, and the true flag tells Log4j to swallow exceptions thrown
        // while appending.
        super("SybevexOptionalCriticalErrors", null, null, true, Property.EMPTY_ARRAY);
        this.enabled = enabled;
        this.sink = sink;
    }

    /** Installs the appender on the root logger and re-attaches it after each reconfiguration. */
    static void install() {
        SybevexCriticalErrors observer = new SybevexCriticalErrors(
                SybevexTelemetryClient::collecting,
                SybevexTelemetryClient::critical);
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        observer.attach(context);
        context.addPropertyChangeListener(event -> {
            // A reconfiguration installs a fresh Configuration that lacks this appender, so it
            // must be added again after each "config" change.
            if ("config".equals(event.getPropertyName())) observer.attach(context);
        });
    }

    synchronized void attach(LoggerContext context) {
        // A context that is shutting down or already stopped is left alone.
        if (context.isStopping() || context.isStopped()) return;
        Configuration configuration = context.getConfiguration();
        // The identity check against the root logger's appender of this name keeps repeated calls,
        // including those from the listener, from adding it twice.
        if (configuration.getRootLogger().getAppenders().get(getName()) == this) return;
        start();
        configuration.addAppender(this);
        // Registered at WARN, so INFO and below never reach append; updateLoggers then makes
        // existing loggers pick up the new appender.
        configuration.getRootLogger().addAppender(this, Level.WARN, null);
        context.updateLoggers();
    }

    @Override
    public void append(LogEvent event) {
        try {
            if (!enabled.getAsBoolean()) return;
            Throwable failure = event.getThrown();
            String logger = event.getLoggerName();
            // An event is Sybevex-related if its logger name matches or any frame in the first
            // eight causes is in dev.sybevex.
            boolean sybevex = logger != null && (logger.startsWith("Sybevex") || logger.startsWith("dev.sybevex."));
            // With no throwable the chain is empty and only the logger name decides.
            for (Throwable cause : causes(failure)) {
                for (StackTraceElement frame : cause.getStackTrace()) {
                    if (frame.getClassName().startsWith("dev.sybevex.")) sybevex = true;
                }
            }
            // Events without a level are dropped.
            if (!sybevex || event.getLevel() == null) return;
            // ERROR or anything more severe always counts; WARN counts only when its throwable
            // looks unexpected, so a WARN with no throwable is never reported.
            if (event.getLevel().isMoreSpecificThan(Level.ERROR)
                    || event.getLevel() == Level.WARN && unexpected(failure)) {
                sink.accept(incident("critical_error", failure));
            }
        } catch (Throwable ignored) {
            // Failures while observing a log event are ignored.
        }
    }

    /**
     * Returns false when there is no throwable, or when any link in the first eight causes is a
     * cancellation, an interruption, a java.net or javax.net type, or a Sybevex core request
     * failure; otherwise it judges the last link found. For example, a RuntimeException wrapping a
     * NullPointerException is unexpected, while one wrapping an IllegalArgumentException, or an
     * IOException wrapping java.net.SocketTimeoutException, is not.
     */
    static boolean unexpected(Throwable failure) {
        List<Throwable> chain = causes(failure);
        if (chain.isEmpty()) return false;
        for (Throwable cause : chain) {
            String type = cause.getClass().getName();
            if (cause instanceof CancellationException
                    || cause instanceof InterruptedException
                    || type.startsWith("java.net.")
                    || type.startsWith("javax.net.")
                    || cause instanceof SybevexCoreApiException
                    || cause instanceof SybevexWardrobeHttpClient.CoreRequestException) return false;
        }
        // The last link is the real root cause only if the chain ended within eight links.
        Throwable root = chain.getLast();
        return root instanceof Error
                || root instanceof IOException
                || root instanceof RuntimeException runtime && !(runtime instanceof IllegalArgumentException);
    }

    static Incident incident(String kind, Throwable failure) {
        List<Throwable> chain = causes(failure);
        String type = chain.isEmpty() ? "" : chain.getLast().getClass().getName();
        // A name longer than 160 characters, or one containing other characters, is replaced by an
        // empty string.
        if (!type.matches("[A-Za-z0-9_.$]{0,160}")) type = "";
        List<String> frames = new ArrayList<>();
        // Frames are collected root cause first so wrapper exceptions cannot crowd out the original one.
        for (int i = chain.size() - 1; i >= 0 && frames.size() < 32; i--) {
            for (String frame : SybevexTelemetryJournal.frames(chain.get(i).getStackTrace())) {
                if (!frames.contains(frame)) frames.add(frame);
                // This break only leaves the inner loop; the outer loop condition then stops at 32
                // frames.
                if (frames.size() == 32) break;
            }
        }
        // With no throwable, or only empty stack traces, the current thread's own stack is used
        // instead.
        if (frames.isEmpty()) frames.addAll(SybevexTelemetryJournal.frames(Thread.currentThread().getStackTrace()));
        return new Incident(kind, type, List.copyOf(frames));
    }

    /**
     * Follows getCause for up to eight links and stops early at null or when a throwable repeats,
     * so a cyclic cause chain cannot loop forever; a null input gives an empty list.
     */
    private static List<Throwable> causes(Throwable failure) {
        List<Throwable> chain = new ArrayList<>();
        while (failure != null && chain.size() < 8 && !chain.contains(failure)) {
            chain.add(failure);
            failure = failure.getCause();
        }
        return chain;
    }

    /** Hourly volume budget with a per-incident duplicate cooldown. */
    static final class Budget {
        /**
         * Holds the last admission time of each incident in the current window; it is cleared
         * whenever the window restarts, so cooldowns never carry over into a new window.
         */
        private final Map<Incident, Long> seen = new LinkedHashMap<>();
        private long window;
        private int admitted;

        synchronized boolean admit(Incident incident, long now) {
            // A new one-hour window starts after 3,600,000 ms have passed, or when the clock has
            // moved backwards.
            if (now - window >= 3_600_000L || now < window) {
                window = now;
                admitted = 0;
                seen.clear();
            }
            Long previous = seen.get(incident);
            // At most 24 incidents pass per window, and an equal incident must wait 300,000 ms.
            // Example: incident A admitted at 1,000 is refused at 200,000 and admitted again at
            // 301,000, because refusals do not reset its timer.
            if (admitted >= 24 || previous != null && now - previous < 300_000L) return false;
            admitted++;
            seen.put(incident, now);
            return true;
        }

        synchronized void clear() {
            seen.clear();
            admitted = 0;
            window = 0;
        }
    }
}
