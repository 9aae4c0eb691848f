/*
 * Opens a local connection to a Discord client over the platform's IPC endpoint, a named pipe on
 * Windows or a Unix domain socket elsewhere, and wraps it behind one polling read/write interface.
 * A Connector tries each candidate endpoint in order and returns the first that opens, checking a
 * cancellation flag around each attempt. Both Connection kinds return 0 from read or write while
 * nothing has moved yet, so callers poll instead of blocking. Windows pipes use asynchronous file
 * channels backed by a small daemon thread pool owned by the connector, which close shuts down.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

final class DiscordIpcTransport {
    private DiscordIpcTransport() {
    }

    /**
     * open either returns a connection the caller now owns and must close, or throws after every
     * endpoint failed or the attempt was cancelled.
     */
    interface Connector extends AutoCloseable {
        Connection open(BooleanSupplier cancelled) throws IOException;

        @Override
        default void close() {
        }
    }

    /**
     * read and write may return 0 when the operation is still pending, and read returns -1 at end
     * of stream; connected reports whether the link is usable yet.
     */
    interface Connection extends AutoCloseable {
        boolean connected() throws IOException;

        int read(ByteBuffer target) throws IOException;

        int write(ByteBuffer source) throws IOException;

        @Override
        void close() throws IOException;
    }

    static final class NativeConnector implements Connector {
        private final boolean windows;
        private final List<Path> explicitEndpoints;
        /**
         * Created on the first pipe open and shared by every pipe connection this connector opens,
         * so it lives until close.
         */
        private ExecutorService pipeExecutor;

        NativeConnector() {
            this.windows = System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT).startsWith("windows");
            // A null list makes open recompute the default endpoints on each call, so environment
            // changes between attempts are picked up.
            this.explicitEndpoints = null;
        }

        NativeConnector(boolean windows, List<Path> endpoints) {
            this.windows = windows;
            this.explicitEndpoints = List.copyOf(endpoints);
        }

        @Override
        public Connection open(BooleanSupplier cancelled) throws IOException {
            List<Path> endpoints = explicitEndpoints == null
                ? DiscordIpcTransport.endpoints(windows) : explicitEndpoints;
            for (Path endpoint : endpoints) {
                // Checked before each endpoint so a cancel takes effect between attempts rather
                // than only after the whole list.
                if (cancelled.getAsBoolean()) {
                    throw new IOException("IPC attempt cancelled");
                }
                Connection connection = null;
                try {
                    connection = windows ? openPipe(endpoint) : openUnix(endpoint);
                    // Checked again after a successful open so a cancel raised during the open
                    // does not hand back a live connection.
                    if (cancelled.getAsBoolean()) {
                        connection.close();
                        throw new IOException("IPC attempt cancelled");
                    }
                    return connection;
                } catch (IOException | UnsupportedOperationException
                         | SecurityException ignored) {
                    // Any single endpoint failure, including a platform without Unix socket
                    // support, is swallowed and the next endpoint is tried.
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
            // Reached when every endpoint failed, or immediately when the list is empty.
            throw new IOException("Local IPC unavailable");
        }

        private Connection openPipe(Path endpoint) throws IOException {
            if (pipeExecutor == null) {
                // Two daemon threads complete the pipe's asynchronous reads and writes without
                // keeping the JVM alive.
                pipeExecutor = Executors.newFixedThreadPool(2,
                    task -> daemon(task, "Sybevex Discord pipe"));
            }
            AsynchronousFileChannel channel = AsynchronousFileChannel.open(endpoint,
                Set.of(StandardOpenOption.READ, StandardOpenOption.WRITE), pipeExecutor);
            return new PipeConnection(channel);
        }

        private static Connection openUnix(Path endpoint) throws IOException {
            SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            try {
                // Non-blocking, so connect may return before the handshake ends;
                // UnixConnection.connected finishes it later.
                channel.configureBlocking(false);
                channel.connect(UnixDomainSocketAddress.of(endpoint));
                return new UnixConnection(channel);
            } catch (IOException | RuntimeException failure) {
                channel.close();
                throw failure;
            }
        }

        @Override
        public void close() {
            // Only the executor is released here; connections already returned stay open until
            // their own close.
            if (pipeExecutor != null) {
                pipeExecutor.shutdown();
            }
        }
    }

    /**
     * Unix order follows the environment variables, then /tmp, with ten numbered sockets per
     * directory; for example TMPDIR=/tmp alone yields /tmp/discord-ipc-0 to 9 just once, because
     * the set drops the duplicate /tmp.
     */
    private static List<Path> endpoints(boolean windows) {
        Set<Path> directories = new LinkedHashSet<>();
        if (!windows) {
            for (String variable : List.of("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")) {
                try {
                    String value = System.getenv(variable);
                    if (value != null && !value.isBlank()) {
                        Path path = Path.of(value);
                        // Relative paths are skipped so candidates never depend on the working
                        // directory.
                        if (path.isAbsolute()) {
                            directories.add(path);
                        }
                    }
                } catch (IllegalArgumentException | SecurityException ignored) {
                }
            }
            directories.add(Path.of("/tmp"));
        }

        List<Path> result = new ArrayList<>();
        if (windows) {
            for (int i = 0; i < 10; i++) {
                result.add(Path.of("\\\\.\\pipe\\discord-ipc-" + i));
            }
        } else {
            for (Path directory : directories) {
                for (int i = 0; i < 10; i++) {
                    result.add(directory.resolve("discord-ipc-" + i));
                }
            }
        }
        return result;
    }

    static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private record UnixConnection(SocketChannel channel) implements Connection {
        @Override
        public boolean connected() throws IOException {
            // finishConnect returns false while the non-blocking connect is still pending and
            // throws if it failed.
            return channel.isConnected() || channel.finishConnect();
        }

        @Override
        public int read(ByteBuffer target) throws IOException {
            return channel.read(target);
        }

        @Override
        public int write(ByteBuffer source) throws IOException {
            return channel.write(source);
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }

    private static final class PipeConnection implements Connection {
        private final AsynchronousFileChannel channel;
        /**
         * Holds bytes from a completed read that did not fit in the caller's buffer; the limit of
         * 0 set in the constructor marks it empty.
         */
        private final ByteBuffer incoming = ByteBuffer.allocate(8 * 1024);
        private Future<Integer> read;
        private Future<Integer> write;

        private PipeConnection(AsynchronousFileChannel channel) {
            this.channel = channel;
            incoming.limit(0);
        }

        @Override
        public boolean connected() {
            return channel.isOpen();
        }

        @Override
        public int read(ByteBuffer target) throws IOException {
            // Leftover bytes are served before any new read is started.
            if (read == null && incoming.hasRemaining()) {
                return copyIncoming(target);
            }
            if (read == null) {
                incoming.clear();
                read = channel.read(incoming, 0L);
            }
            // A read still in flight yields 0 so the caller can poll again later.
            if (!read.isDone()) {
                return 0;
            }
            int count = completed(read);
            read = null;
            // Switches the buffer from filling to draining so copyIncoming sees just the bytes
            // read.
            incoming.flip();
            if (count < 0) {
                return -1;
            }
            return copyIncoming(target);
        }

        @Override
        public int write(ByteBuffer source) throws IOException {
            if (write == null) {
                // The pending write was started on a duplicate of this call's buffer, so callers
                // must pass the same unchanged buffer until a nonzero count comes back.
                write = channel.write(source.duplicate(), 0L);
            }
            if (!write.isDone()) {
                return 0;
            }
            int count = completed(write);
            write = null;
            if (count < 0 || count > source.remaining()) {
                throw new IOException("IPC write failed");
            }
            // The caller's position moves only once the write has completed, by the completed
            // count.
            source.position(source.position() + count);
            return count;
        }

        private int copyIncoming(ByteBuffer target) {
            // For example, 100 bytes read and 40 free in target copies 40 and leaves 60 for the
            // next call.
            int count = Math.min(target.remaining(), incoming.remaining());
            int limit = incoming.limit();
            // Temporarily narrowing the limit makes put copy exactly count bytes; the old limit is
            // then restored.
            incoming.limit(incoming.position() + count);
            target.put(incoming);
            incoming.limit(limit);
            return count;
        }

        private static int completed(Future<Integer> operation) throws IOException {
            try {
                return operation.get();
            } catch (InterruptedException failure) {
                // Restores the interrupt flag that get cleared before reporting the failure.
                Thread.currentThread().interrupt();
                throw new IOException("IPC interrupted");
            } catch (ExecutionException | RuntimeException failure) {
                throw new IOException("IPC operation failed");
            }
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
