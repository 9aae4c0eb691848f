/*
 * Keeps one Discord activity published over local IPC for as long as its caller-supplied lease
 * lasts. `publish`, `clear` and `close` only change state guarded by `lock`: the latest
 * `Publication`, a `generation` counter and the status label. A connector thread waits for a
 * `ConnectAttempt` handed over through `request` and opens the connection outside the lock. A
 * worker thread polls about every 20 ms and drives the `Session`: handshake, READY, `SET_ACTIVITY`
 * with a nonce, the acknowledgement, ping replies and periodic resends. Any session or attempt
 * whose generation no longer matches the live lease is dropped, and failures reconnect with
 * doubling backoff.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/// Publishes a Discord activity over local IPC from two background threads: one that opens
/// connections and one that drives the session.
public final class DiscordIpcClient implements AutoCloseable {
    /**
     * `publish` treats an expiry more than 60 s ahead as invalid configuration, so callers must
     * keep renewing a short lease.
     */
    static final long MAX_LEASE_NANOS = TimeUnit.SECONDS.toNanos(60L);
    /**
     * After each activity is queued, the next resend is held back by this interval, so an
     * unchanged or changed body goes out at most every 15 s.
     */
    static final long UPDATE_NANOS = TimeUnit.SECONDS.toNanos(15L);
    /**
     * Shared limit for opening a connection, reaching READY, finishing each write, receiving an
     * acknowledgement and completing a partly read frame.
     */
    static final long IO_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(3L);
    /**
     * The backoff doubles per failure: 1, 2, 4, 8, 16, then 30 s capped. An acknowledgement resets
     * it to 1 s.
     */
    static final long INITIAL_BACKOFF_NANOS = TimeUnit.SECONDS.toNanos(1L);
    static final long MAX_BACKOFF_NANOS = TimeUnit.SECONDS.toNanos(30L);

    private final Object lock = new Object();
    private final DiscordIpcTransport.Connector connector;
    private final LongSupplier clock;
    private final long pid;
    /**
     * Volatile because `workLoop` tests it in its loop condition without holding the lock.
     */
    private volatile boolean closed;
    private volatile String status = "Disabled";
    // Expiry of the last acknowledged activity; status() reports "Published" only until then.
    private long publishedUntil;
    /**
     * The live lease, guarded by `lock`; null means nothing should be shown.
     */
    private Publication latest;
    /**
     * Bumped by every restart, revoke, expiry and close. Sessions and attempts remember the value
     * they were made for and are discarded once it moves on.
     */
    private long generation;
    private boolean started;
    /**
     * Handoff slot read by the connector thread under `lock`; `connecting` is the same attempt as
     * tracked by the worker, which alone touches it.
     */
    private ConnectAttempt request;
    private ConnectAttempt connecting;
    private Session session;
    /**
     * When `retryScheduled` is set, no new connection is tried before `retryAt`.
     */
    private long retryAt;
    private boolean retryScheduled;
    private long nextUpdateAt;
    private boolean updateScheduled;
    private long backoff = INITIAL_BACKOFF_NANOS;
    /**
     * Incremented before use, so the first activity carries nonce "1".
     */
    private long nonce;
    /**
     * Written only by the worker thread, so the plain increment has a single writer.
     */
    private volatile long cycles;

    public DiscordIpcClient() {
        this(new DiscordIpcTransport.NativeConnector(), System::nanoTime);
    }

    /**
     * The pid is captured once and embedded in every activity frame.
     */
    DiscordIpcClient(DiscordIpcTransport.Connector connector, LongSupplier clock) {
        this.connector = Objects.requireNonNull(connector, "connector");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.pid = ProcessHandle.current().pid();
    }

    public void publish(String applicationId, String activityJson, long expiresAtNanos) {
        // Deadlines are compared by subtraction so the result stays right if `nanoTime` values
        // wrap.
        long remaining = expiresAtNanos - clock.getAsLong();
        // Validation runs before taking the lock. A null body or an expiry already reached clears
        // the lease, while a too-long lease, a bad id or malformed JSON revokes it under a
        // distinct label.
        if (activityJson == null || remaining <= 0L) {
            clear();
            return;
        }
        if (remaining > MAX_LEASE_NANOS || !DiscordIpcProtocol.validApplicationId(applicationId)
                || !DiscordIpcProtocol.validActivity(activityJson)) {
            revoke("Invalid configuration");
            return;
        }
        synchronized (lock) {
            if (closed) {
                return;
            }
            // Example: the same id with an unexpired lease only swaps in the new `Publication`. A
            // body change then waits for the next scheduled update, while an identical body just
            // extends the acknowledged lease.
            boolean restartAttempt = latest == null || latest.expiresAtNanos - clock.getAsLong() <= 0L
                    || !latest.applicationId.equals(applicationId);
            if (restartAttempt) {
                // A new application id or a missing/expired lease starts a new generation, which
                // drops the current session; a changed activity body alone keeps it.
                generation++;
                status = "Connecting";
            }
            latest = new Publication(applicationId, activityJson, expiresAtNanos, generation);
            // Both threads start once, on the first accepted publish, and never after `close`
            // because of the check above.
            if (!started) {
                started = true;
                DiscordIpcTransport.daemon(this::connectLoop, "Sybevex Discord connector").start();
                DiscordIpcTransport.daemon(this::workLoop, "Sybevex Discord presence").start();
            }
            // Wakes the worker's 20 ms wait and the connector's wait so they see the new lease at
            // once.
            lock.notifyAll();
        }
    }

    public void clear() {
        revoke("Disabled");
    }

    /**
     * Bumping the generation is what makes the worker tear down the session and the connector
     * abandon its attempt. After `close` the closed label is kept.
     */
    private void revoke(String label) {
        synchronized (lock) {
            if (!closed) {
                generation++;
                latest = null;
                status = label;
                lock.notifyAll();
            }
        }
    }

    /**
     * The status is derived rather than stored. An expired lease reads "Disabled" even before the
     * worker clears it, and "Published" falls back to "Connected" once the acknowledged lease has
     * run out.
     */
    public String status() {
        synchronized (lock) {
            if (!closed && latest != null && latest.expiresAtNanos - clock.getAsLong() <= 0L) {
                return "Disabled";
            }
            if ("Published".equals(status) && publishedUntil - clock.getAsLong() <= 0L) {
                return "Connected";
            }
            return status;
        }
    }

    @Override
    public void close() {
        // Runs more than once without harm. The worker and connector notice `closed` on their next
        // check and release their connections in their `finally` blocks.
        synchronized (lock) {
            closed = true;
            generation++;
            latest = null;
            status = "Closed";
            lock.notifyAll();
        }
    }

    private void workLoop() {
        try {
            while (!closed) {
                long now = clock.getAsLong();
                Publication publication = current(now);
                try {
                    step(publication, now);
                } catch (IOException | RuntimeException ignored) {
                    // Read before `disconnect` nulls the session. It chooses between
                    // "Disconnected" (READY had been reached) and "Discord unavailable".
                    boolean wasReady = session != null && session.ready;
                    disconnect();
                    // Example: the first failure retries after 1 s and leaves 2 s for the next
                    // one; after five failures the wait stays at 30 s.
                    retryAt = now + backoff;
                    retryScheduled = true;
                    backoff = Math.min(MAX_BACKOFF_NANOS, backoff * 2L);
                    label(publication, wasReady ? "Disconnected" : "Discord unavailable");
                }
                cycles++;
                synchronized (lock) {
                    // Checking `closed` under the same lock that `close` uses to notify means the
                    // worker cannot start waiting after the final notification.
                    if (!closed) lock.wait(20L);
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            close();
        } finally {
            // On any exit, an unfinished attempt is flagged so the connector closes what it opens,
            // and the live session is closed.
            cancelAttempt();
            disconnect();
        }
    }

    /**
     * Lease expiry is enforced here: it clears `latest` and bumps the generation so the next
     * `step` drops the session.
     */
    private Publication current(long now) {
        synchronized (lock) {
            if (latest != null && latest.expiresAtNanos - now <= 0L) {
                latest = null;
                generation++;
                status = "Disabled";
            }
            return closed ? null : latest;
        }
    }

    /**
     * Re-checks under the lock, with a fresh clock reading, that the lease for this generation is
     * still live, because `publish` and `clear` run concurrently with unlocked work.
     */
    private boolean authorized(long expectedGeneration) {
        synchronized (lock) {
            return !closed && latest != null && latest.generation == expectedGeneration
                    && latest.expiresAtNanos - clock.getAsLong() > 0L;
        }
    }

    private void label(Publication publication, String value) {
        synchronized (lock) {
            // The status is only written for the current, unexpired generation, so a dying session
            // cannot overwrite the label of a newer lease.
            if (!closed && publication != null && latest != null && latest.generation == publication.generation
                    && latest.expiresAtNanos - clock.getAsLong() > 0L) {
                status = value;
                if ("Published".equals(value)) {
                    // Published follows the session's acknowledged activity, not `latest`.
                    publishedUntil = session.activeActivity.expiresAtNanos;
                }
            }
        }
    }

    /**
     * One worker cycle, in order: drop a stale session, refresh leases, resolve or cancel the
     * pending connection, request a new one, wait for connect and READY, read frames, enforce
     * timeouts, queue a pong or the activity, then write. Any thrown exception sends `workLoop`
     * into its backoff path.
     */
    private void step(Publication publication, long now) throws IOException {
        if (session != null && (publication == null || session.generation != publication.generation)) {
            disconnect();
        }
        // Returns false when either held activity has expired, which forces a reconnect rather
        // than showing a stale body.
        if (session != null && !refreshActivityLeases(publication, now)) {
            disconnect();
            label(publication, "Connecting");
        }
        if (connecting != null) {
            // An attempt is cancelled when the lease is gone or changed, or its 3 s deadline
            // passes; the connector's cancellation check sees the flag.
            if (publication == null || connecting.generation != publication.generation || now - connecting.deadline >= 0L) {
                connecting.cancelled = true;
            }
            if (connecting.cancelled && publication != null) label(publication, "Discord unavailable");
            // `completed` is volatile and set after `connection`, so once it reads true the
            // connection field is visible too.
            if (connecting.completed) {
                ConnectAttempt attempt = connecting;
                connecting = null;
                if (attempt.cancelled || attempt.connection == null || !authorized(attempt.generation)) {
                    closeQuietly(attempt.connection);
                    // Only failures that happen while something should be shown count toward
                    // backoff.
                    if (publication != null) throw new IOException("IPC connection failed");
                } else {
                    // The new session starts with the handshake already queued as its outgoing
                    // buffer.
                    session = new Session(attempt.connection, publication, now);
                }
            }
        }
        if (publication == null || !authorized(publication.generation)) return;
        if (session == null) {
            // At most one attempt is in flight, and only once any backoff has elapsed.
            if (connecting == null && (!retryScheduled || now - retryAt >= 0L)) {
                connecting = new ConnectAttempt(publication.generation, now + IO_TIMEOUT_NANOS);
                synchronized (lock) {
                    request = connecting;
                    lock.notifyAll();
                }
                label(publication, "Connecting");
            }
            return;
        }
        // Until the transport reports connected, only the handshake deadline applies.
        if (!session.connection.connected()) {
            if (now - session.handshakeDeadline >= 0L) throw new IOException("IPC connection timed out");
            return;
        }

        // At most 8 frames per cycle, so a chatty peer cannot keep the worker from writing.
        for (int count = 0; count < 8; count++) {
            DiscordIpcProtocol.Frame frame = session.decoder.read(session.connection, now);
            if (frame == null) break;
            receive(frame, publication);
        }
        // Three timeouts: a frame left half-read, no READY by the handshake deadline, and no
        // acknowledgement by the ack deadline.
        if (session.decoder.timedOut(now, IO_TIMEOUT_NANOS)) throw new IOException("IPC response timed out");
        if (!session.ready && now - session.handshakeDeadline >= 0L) throw new IOException("IPC response timed out");
        if (session.awaitingAck && now - session.ackDeadline >= 0L) throw new IOException("IPC response timed out");

        // A single outgoing buffer exists, so a pong waits until any current write has finished.
        if (session.outgoing == null && session.pong != null) {
            session.outgoing = session.pong;
            session.pong = null;
            session.outgoingKind = DiscordIpcProtocol.PONG;
            session.writeDeadline = now + IO_TIMEOUT_NANOS;
        }
        // The activity is sent only after READY, with nothing being written, no acknowledgement
        // pending and the update interval elapsed. It re-reads the lease with a fresh clock so the
        // newest body is sent.
        if (session.ready && session.outgoing == null && session.pendingNonce == null
                && (!updateScheduled || now - nextUpdateAt >= 0L)) {
            Publication fresh = current(clock.getAsLong());
            if (fresh == null || fresh.generation != session.generation) {
                disconnect();
                return;
            }
            session.pendingNonce = Long.toUnsignedString(++nonce);
            session.pendingActivity = fresh;
            session.outgoing = DiscordIpcProtocol.activity(fresh.activityJson, pid, session.pendingNonce);
            session.outgoingKind = DiscordIpcProtocol.FRAME;
            session.writeDeadline = now + IO_TIMEOUT_NANOS;
            nextUpdateAt = now + UPDATE_NANOS;
            updateScheduled = true;
            // The status stays "Connected" until the matching acknowledgement promotes it to
            // "Published".
            label(fresh, "Connected");
        }
        if (session.outgoing != null) {
            // Reads above may have taken time, so the lease is re-checked with a fresh clock
            // reading just before writing.
            if (!authorized(session.generation) || !refreshActivityLeases(current(clock.getAsLong()), clock.getAsLong())) {
                disconnect();
                return;
            }
            // The deadline spans all partial writes of one buffer. A short write leaves the rest
            // in `outgoing` for later cycles.
            if (now - session.writeDeadline >= 0L) throw new IOException("IPC write timed out");
            session.connection.write(session.outgoing);
            // A finished handshake enables READY checking, and a finished activity starts the
            // acknowledgement timer; a pong needs nothing further.
            if (!session.outgoing.hasRemaining()) {
                if (session.outgoingKind == DiscordIpcProtocol.HANDSHAKE) {
                    session.handshakeWritten = true;
                } else if (session.outgoingKind == DiscordIpcProtocol.FRAME) {
                    session.awaitingAck = true;
                    session.ackDeadline = now + IO_TIMEOUT_NANOS;
                }
                session.outgoing = null;
            }
        }
    }

    /**
     * Example: if the acknowledged body is unchanged and the caller renews its lease from T to
     * T+20 s, the session adopts the new lease and `publishedUntil` moves to T+20 s without
     * resending. A different body leaves both leases as they were.
     */
    private boolean refreshActivityLeases(Publication publication, long now) {
        if (publication == null || session.generation != publication.generation
                || expired(session.activeActivity, now) || expired(session.pendingActivity, now)) return false;
        if (session.activeActivity != null && session.activeActivity.activityJson.equals(publication.activityJson)) {
            session.activeActivity = publication;
            synchronized (lock) {
                // Only a lease the current session already acknowledged is extended here.
                publishedUntil = publication.expiresAtNanos;
            }
        }
        if (session.pendingActivity != null && session.pendingActivity.activityJson.equals(publication.activityJson)) {
            session.pendingActivity = publication;
        }
        return true;
    }

    private static boolean expired(Publication publication, long now) {
        return publication != null && publication.expiresAtNanos - now <= 0L;
    }

    /**
     * Before READY, the only acceptable frame is READY after the handshake was written. After
     * READY, only the acknowledgement for the pending nonce is accepted; any other reply fails the
     * session.
     */
    private void receive(DiscordIpcProtocol.Frame frame, Publication publication) throws IOException {
        switch (frame.opcode()) {
            case DiscordIpcProtocol.FRAME -> {
                DiscordIpcProtocol.Reply reply = DiscordIpcProtocol.reply(frame.payload());
                if (!session.ready) {
                    if (!session.handshakeWritten || !reply.ready()) throw new IOException("IPC READY required");
                    session.ready = true;
                    label(publication, "Connected");
                } else if (session.awaitingAck && reply.acknowledges(session.pendingNonce)) {
                    session.awaitingAck = false;
                    session.pendingNonce = null;
                    // Only a matching acknowledgement promotes the pending activity to the confirmed one.
                    Publication confirmed = session.pendingActivity;
                    session.activeActivity = confirmed;
                    session.pendingActivity = null;
                    // A confirmed publish counts as recovery, so the next failure starts again at
                    // a 1 s retry.
                    backoff = INITIAL_BACKOFF_NANOS;
                    retryScheduled = false;
                    label(publication, "Published");
                } else {
                    throw new IOException("IPC unexpected response");
                }
            }
            case DiscordIpcProtocol.PING -> {
                // Only one pong can be pending; a second ping before it is queued fails the
                // session.
                if (session.pong != null) throw new IOException("IPC ping overflow");
                session.pong = DiscordIpcProtocol.frame(DiscordIpcProtocol.PONG, frame.payload());
            }
            case DiscordIpcProtocol.PONG -> {
            }
            // CLOSE and any other opcode end the session.
            default -> throw new IOException("IPC closed");
        }
    }

    /**
     * Blocks until the worker posts a request and opens the connection outside the lock. It passes
     * a predicate that reports the attempt as abandoned once it is cancelled, closed, past its
     * deadline or no longer authorized.
     */
    private void connectLoop() {
        try {
            while (true) {
                ConnectAttempt attempt;
                DiscordIpcTransport.Connection connection;
                synchronized (lock) {
                    while (request == null && !closed) lock.wait();
                    if (closed) return;
                    attempt = request;
                    request = null;
                    connection = null;
                }
                try {
                    connection = connector.open(() -> attempt.cancelled || closed || clock.getAsLong() - attempt.deadline >= 0L
                            || !authorized(attempt.generation));
                } catch (IOException | RuntimeException ignored) {
                }
                synchronized (lock) {
                    // The connection is handed over only if the attempt is still wanted; otherwise
                    // it is closed below on this thread.
                    if (!closed && !attempt.cancelled && authorized(attempt.generation)) {
                        attempt.connection = connection;
                        connection = null;
                    }
                    // Set even on failure, so the worker can always resolve the attempt.
                    attempt.completed = true;
                    lock.notifyAll();
                }
                closeQuietly(connection);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            close();
        } finally {
            connector.close();
        }
    }

    /**
     * If the connector has not finished, the flag makes it close the connection itself at its own
     * hand-over check.
     */
    private void cancelAttempt() {
        if (connecting != null) {
            connecting.cancelled = true;
            if (connecting.completed) closeQuietly(connecting.connection);
        }
    }

    private void disconnect() {
        if (session != null) {
            closeQuietly(session.connection);
            session = null;
        }
    }

    private static void closeQuietly(DiscordIpcTransport.Connection connection) {
        if (connection != null) try {
            connection.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Only wakes the waiting threads. The worker runs its next cycle early, while the connector
     * waits again because `request` is still null.
     */
    void wakeup() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /// Completed worker cycles; read without taking the lock.
    long cycles() {
        return cycles;
    }

    /**
     * An immutable snapshot of one lease, tied by `generation` to the sessions allowed to publish
     * it.
     */
    private record Publication(String applicationId, String activityJson, long expiresAtNanos, long generation) {
    }

    /**
     * Shared between the two threads: the flags are volatile, and `connection` is written under
     * `lock` before `completed` is set.
     */
    private static final class ConnectAttempt {
        private final long generation;
        private final long deadline;
        private volatile boolean cancelled;
        private volatile boolean completed;
        private DiscordIpcTransport.Connection connection;

        private ConnectAttempt(long generation, long deadline) {
            this.generation = generation;
            this.deadline = deadline;
        }
    }

    /**
     * Per-connection protocol state, used only by the worker thread.
     */
    private static final class Session {
        private final DiscordIpcTransport.Connection connection;
        private final long generation;
        private final long handshakeDeadline;
        private final DiscordIpcProtocol.Decoder decoder = new DiscordIpcProtocol.Decoder();
        private ByteBuffer outgoing;
        /**
         * Starts as HANDSHAKE because the constructor queues the handshake frame.
         */
        private int outgoingKind = DiscordIpcProtocol.HANDSHAKE;
        private long writeDeadline;
        private ByteBuffer pong;
        private boolean handshakeWritten;
        private boolean ready;
        /**
         * Set from queueing an activity until its acknowledgement; `awaitingAck` only turns on
         * once that frame is fully written.
         */
        private String pendingNonce;
        private boolean awaitingAck;
        private long ackDeadline;
        private Publication pendingActivity;
        // The last activity Discord acknowledged on this session.
        private Publication activeActivity;

        private Session(DiscordIpcTransport.Connection connection, Publication publication, long now) {
            this.connection = connection;
            this.generation = publication.generation;
            this.handshakeDeadline = now + IO_TIMEOUT_NANOS;
            this.writeDeadline = handshakeDeadline;
            this.outgoing = DiscordIpcProtocol.handshake(publication.applicationId);
        }
    }
}
