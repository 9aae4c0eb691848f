/*
 * Keeps one Discord activity in line with the latest UI context passed to update(). Each allowed
 * context gets a basic activity under a local lease. An enrichable one also schedules a gateway
 * fetch on the executor; request() runs that fetch, and complete() checks the returned grant
 * against the requested context, the revision high-water mark and the lease bounds before
 * publishing an enriched activity, falling back to basic otherwise. All shared state is guarded by
 * the instance monitor, and a generation counter makes a pending result stale once update,
 * invalidateCore, clear or close changes it.
 */
package dev.sybevex.editor.core;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Converges Discord activity to a refreshable UI context and a bounded SDK lease. */
public final class DiscordPresencePublisher implements AutoCloseable {
    /**
     * Minimum gap between enrichment fetches for an unchanged context; a changed context resets
     * nextPoll so it may fetch at once.
     */
    private static final long POLL_NANOS = Duration.ofSeconds(10).toNanos();
    /**
     * Caps both the local lease set by each allowed update and any server lease accepted in
     * complete(), so no deadline handed to the sink lies more than 60 seconds past the last
     * allowed update.
     */
    private static final long MAXIMUM_LEASE_NANOS = Duration.ofSeconds(60).toNanos();
    /**
     * Example: an update at 0s publishes basic with deadline 60s; at 20s the local deadline moves
     * to 80s but 40s remain, so nothing is sent; at 35s only 25s remain, so basic republishes with
     * deadline 95s.
     */
    private static final long BASIC_RENEW_NANOS = Duration.ofSeconds(30).toNanos();

    /**
     * A fetch may fail by throwing or by completing exceptionally; request() routes both into
     * complete().
     */
    public interface Gateway {
        CompletableFuture<DiscordPresenceProjection> fetch(String accessToken);
    }

    public interface Sink extends AutoCloseable {
        /** `deadline` is a monotonic nanosecond value after which the publication expires. */
        void publish(String applicationId, String request, long deadline);

        void clear();

        String status();

        @Override
        void close();
    }

    /**
     * Deadlines from nanoTime are compared by subtracting and checking the sign, which stays
     * correct if the counter wraps; instant is used only against the grant's wall-clock expiry.
     */
    public interface Clock {
        long nanoTime();

        Instant instant();
    }

    /** `accessToken == null` declares that core-local fields must be withdrawn. */
    public record Context(
        long credentialGeneration,
        String accessToken,
        boolean enabled,
        boolean eligible,
        boolean showServer,
        boolean showPlayerCount,
        String activity,
        String activityReportId,
        String serverId,
        boolean publicServer
    ) {
        boolean allowed() { return enabled && eligible; }

        /**
         * Enrichment also needs a non-blank token and a report id to match a grant against.
         */
        boolean enrichable() {
            return allowed() && accessToken != null && !accessToken.isBlank() && activityReportId != null;
        }

        /**
         * Kept constant so logging a context never prints the access token.
         */
        @Override public String toString() { return "Discord local context"; }
    }

    private final Gateway gateway;
    private final Sink sink;
    private final Executor executor;
    private final Clock clock;
    private final DiscordPresenceProjection.Application configuredApplication;
    private final boolean development;
    private final boolean allowLearnedApplication;
    /**
     * Filled only when learning is allowed and no application was configured; application()
     * prefers the configured one.
     */
    private DiscordPresenceProjection.Application learnedApplication;
    private Context context;
    /**
     * Bumped by every context change, invalidateCore, clear and close; a fetch carries its value
     * and its result is dropped if it no longer matches.
     */
    private long generation;
    private long nextPoll;
    private long deadline;
    private long localDeadline;
    /**
     * Starts at a sentinel so the first non-null context resets the revision mark.
     */
    private long revisionCredential = Long.MIN_VALUE;
    private String revisionToken;
    /**
     * Largest grant revision accepted for the current credential; a grant must exceed it to be
     * published.
     */
    private long highestRevision;
    /**
     * active marks something possibly shown on the sink; rich marks that it is the enriched form.
     */
    private boolean active;
    private boolean rich;
    private boolean inFlight;
    private boolean closed;
    private CompletableFuture<DiscordPresenceProjection> transfer;

    public DiscordPresencePublisher(Gateway gateway, Sink sink, Executor executor, Clock clock) {
        // Goes through the application-only constructor, so remote learning is enabled when the
        // loaded application is null.
        this(gateway, sink, executor, clock, DiscordPresenceApplication.load());
    }

    public DiscordPresencePublisher(
        Gateway gateway,
        Sink sink,
        Executor executor,
        Clock clock,
        DiscordPresenceProjection.Application application
    ) {
        this(gateway, sink, executor, clock, application, false, true);
    }

    /** Loads the application for the given mode; it is never learned from remote metadata. */
    public DiscordPresencePublisher(
        Gateway gateway,
        Sink sink,
        Executor executor,
        Clock clock,
        boolean development
    ) {
        this(gateway, sink, executor, clock, DiscordPresenceApplication.load(development), development);
    }

    public DiscordPresencePublisher(
        Gateway gateway,
        Sink sink,
        Executor executor,
        Clock clock,
        DiscordPresenceProjection.Application application,
        boolean development
    ) {
        this(gateway, sink, executor, clock, application, development, false);
    }

    private DiscordPresencePublisher(
        Gateway gateway,
        Sink sink,
        Executor executor,
        Clock clock,
        DiscordPresenceProjection.Application application,
        boolean development,
        boolean allowLearnedApplication
    ) {
        this.gateway = Objects.requireNonNull(gateway);
        this.sink = Objects.requireNonNull(sink);
        this.executor = Objects.requireNonNull(executor);
        this.clock = Objects.requireNonNull(clock);
        this.configuredApplication = application;
        this.development = development;
        this.allowLearnedApplication = allowLearnedApplication;
    }

    /**
     * Safe to call repeatedly; each allowed call extends the local lease and may renew basic or
     * start a fetch.
     */
    public synchronized void update(Context next) {
        if (closed) return;
        long now = clock.nanoTime();
        if (!Objects.equals(context, next)) {
            generation++;
            context = next;
            nextPoll = now;
            // A rich activity describes the old context, so it is withdrawn before any new result
            // arrives.
            if (rich) unpublish();
        }
        if (next != null
            && (next.credentialGeneration() != revisionCredential
                || !Objects.equals(next.accessToken(), revisionToken))) {
            revisionCredential = next.credentialGeneration();
            revisionToken = next.accessToken();
            // Revisions are tracked per credential; a new credential resets the high-water mark.
            highestRevision = 0L;
        }
        // A null or disallowed context ends the lease now and clears whatever is shown.
        if (next == null || !next.allowed()) {
            localDeadline = now;
            unpublish();
            return;
        }

        localDeadline = now + MAXIMUM_LEASE_NANOS;
        // Once the publication deadline has passed the sink state is treated as expired and
        // cleared before republishing.
        if (active && now - deadline >= 0) unpublish();
        if (!rich) basic();
        // inFlight allows at most one fetch at a time; nextPoll is set before dispatch so a
        // rejected task still waits a full interval.
        if (next.enrichable() && !inFlight && now - nextPoll >= 0) {
            inFlight = true;
            nextPoll = now + POLL_NANOS;
            long requestGeneration = generation;
            try {
                executor.execute(() -> request(requestGeneration, next));
            } catch (RuntimeException unavailable) {
                // A rejected executor leaves the basic activity in place.
                inFlight = false;
                basic();
            }
        }
    }

    private void request(long requestGeneration, Context requested) {
        synchronized (this) {
            // The context changed or the publisher closed while the task was queued.
            if (closed || requestGeneration != generation) {
                inFlight = false;
                return;
            }
        }
        try {
            CompletableFuture<DiscordPresenceProjection> response = gateway.fetch(requested.accessToken());
            synchronized (this) {
                if (closed) {
                    // Closed during the fetch call, so the result is abandoned instead of stored
                    // for close() to cancel.
                    response.cancel(true);
                    inFlight = false;
                    return;
                }
                transfer = response;
            }
            response.whenComplete((projection, failure) ->
                complete(requestGeneration, requested, projection, failure)
            );
        } catch (RuntimeException unavailable) {
            // Synchronous gateway failure takes the same path as a failed future, resetting
            // inFlight.
            complete(requestGeneration, requested, null, unavailable);
        }
    }

    private synchronized void complete(
        long requestGeneration,
        Context requested,
        DiscordPresenceProjection projection,
        Throwable failure
    ) {
        inFlight = false;
        transfer = null;
        // The result belongs to a context that is no longer current; only the flags are reset.
        if (closed || requestGeneration != generation || !requested.equals(context)) return;
        long now = clock.nanoTime();
        long availability = localDeadline - now;
        // A result arriving after the local lease has ended must not restore presence.
        if (availability <= 0) {
            unpublish();
            return;
        }
        // A failed or incomplete response still teaches the application if it carries one.
        if (
            allowLearnedApplication
            && configuredApplication == null
            && failure == null
            && projection != null
            && projection.application() != null
        ) learnedApplication = projection.application();
        if (failure != null || projection == null || projection.application() == null
            || projection.publication() == null || application() == null) {
            basic();
            return;
        }
        DiscordPresenceProjection.Publication grant = projection.publication();
        // The grant must describe exactly the report, server and activity that were requested.
        if (
            !Objects.equals(grant.activityReportId(), requested.activityReportId())
            || !Objects.equals(grant.serverId(), requested.serverId())
            || !Objects.equals(grant.activity(), requested.activity())
        ) {
            basic();
            return;
        }
        // Replayed or older grants for this credential are refused even if otherwise valid.
        if (grant.revision() <= highestRevision) {
            basic();
            return;
        }
        highestRevision = grant.revision();
        long lease;
        try {
            // toNanos throws ArithmeticException when the span is too large for a long.
            lease = Duration.between(clock.instant(), grant.expiresAt()).toNanos();
        } catch (ArithmeticException invalid) {
            basic();
            return;
        }
        // Expired grants and grants longer than 60 seconds are both refused.
        if (lease <= 0 || lease > MAXIMUM_LEASE_NANOS) {
            basic();
            return;
        }
        now = clock.nanoTime();
        // Example: a 50-second grant with 40 seconds left on the local lease gives a deadline 40
        // seconds from now.
        deadline = now + Math.min(lease, localDeadline - now);
        try {
            sink.publish(
                application().id(),
                DiscordPresenceCodec.encodeActivity(
                    grant,
                    requested.showServer() && requested.publicServer(),
                    requested.showPlayerCount(),
                    development
                ),
                deadline
            );
            active = true;
            rich = true;
        } catch (RuntimeException unavailable) {
            // Setting rich first makes basic() clear the possibly delivered enriched activity
            // before republishing.
            rich = true;
            basic();
        }
    }

    private DiscordPresenceProjection.Application application() {
        return configuredApplication != null ? configuredApplication : learnedApplication;
    }

    private void basic() {
        if (rich) {
            // Withdraw enriched availability before replacing it with the weaker baseline.
            unpublish();
        }
        long now = clock.nanoTime();
        // With no usable context, lease or application, only clearing remains.
        if (context == null || !context.allowed() || localDeadline - now <= 0 || application() == null) {
            unpublish();
            return;
        }
        // Keep the current basic publication unless it is due for renewal.
        if (active && (deadline == localDeadline || deadline - now > BASIC_RENEW_NANOS)) return;
        deadline = localDeadline;
        try {
            sink.publish(application().id(), DiscordPresenceCodec.encodeBasicActivity(development), deadline);
            active = true;
        } catch (RuntimeException unavailable) {
            // The failed publication may still have reached Discord, so make sure it gets cleared.
            active = true;
            unpublish();
        }
    }

    /**
     * Clears the sink only if something may be shown, then resets all publication flags.
     */
    private void unpublish() {
        if (active || rich) sink.clear();
        active = false;
        rich = false;
        deadline = 0;
    }

    /** Drops core-provided details while keeping the basic activity visible. */
    public synchronized void invalidateCore() {
        if (closed) return;
        generation++;
        if (context != null) {
            context = new Context(
                context.credentialGeneration(),
                null,
                context.enabled(),
                context.eligible(),
                context.showServer(),
                context.showPlayerCount(),
                null,
                null,
                null,
                false
            );
        }
        basic();
    }

    /**
     * Unlike unpublish, clears the sink unconditionally and also works after close; revision
     * tracking is kept.
     */
    public synchronized void clear() {
        generation++;
        context = null;
        localDeadline = clock.nanoTime();
        nextPoll = localDeadline;
        sink.clear();
        active = false;
        rich = false;
        deadline = 0;
    }

    public synchronized String status() {
        if (closed || context == null || !context.allowed()) return "Disabled";
        if (application() == null) return "Application not configured";
        // Reports connected only while the deadline lies ahead and the sink reports published.
        if (active && clock.nanoTime() - deadline < 0) {
            return "Published".equals(sink.status()) ? "Connected" : "Discord unavailable";
        }
        return "Discord unavailable";
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        generation++;
        context = null;
        revisionToken = null;
        learnedApplication = null;
        try {
            unpublish();
        } finally {
            try {
                sink.close();
            } finally {
                // Cancel any fetch that is still pending.
                if (transfer != null) transfer.cancel(true);
            }
        }
    }
}
