/*
 * Exposes one encrypted cached package as a read-only java.nio Path, so code that opens files
 * through the standard Files API reads decrypted bytes. The method of checks its arguments and
 * builds a fresh PackageFileSystem whose only entries are a root and one file. PackagePath does
 * path algebra on name lists, and the shared Provider answers existence, attribute and open calls
 * for those two entries. Opening the file wraps a new SybevexPackageCipher reader in a
 * PackageChannel that tracks its own position. Nothing can be written: every mutating call throws.
 */
package dev.sybevex.editor.fabric;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.StandardOpenOption;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A read-only path to one cached package whose reads see the bytes SybevexPackageCipher decrypts,
 * so importers open it like a plain file while the cache on disk stays encrypted. Each package
 * gets its own one-file file system: "/" holding "&lt;sha256&gt;&lt;ext&gt;".
 */
final class SybevexEncryptedPackagePath {
    /**
     * One provider serves every package file system and keeps no per-package state; that state
     * lives in each PackageFileSystem.
     */
    private static final Provider PROVIDER = new Provider();

    private SybevexEncryptedPackagePath() {
    }

    /**
     * Accepts only a 64-char lowercase hex digest, a non-negative size and an extension made of a
     * dot and 1 to 16 lowercase letters, so ".abc" passes but "abc" or ".ABC" throws. Each call
     * builds a new file system, so paths from two calls never compare equal, and mixing them in
     * resolve or relativize throws ProviderMismatchException.
     */
    static Path of(Path encrypted, String sha256, int size, String extension) {
        Objects.requireNonNull(encrypted, "encrypted");
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}") || size < 0
                || extension == null || !extension.matches("\\.[a-z]{1,16}")) {
            throw new IllegalArgumentException("Encrypted package path is invalid");
        }
        // The encrypted location is made absolute here, at creation, so every later open uses that
        // same resolved location.
        return new PackageFileSystem(encrypted.toAbsolutePath(), sha256, size, sha256 + extension).file;
    }

    /**
     * Holds what opening needs: the encrypted location, the digest passed to the cipher, and the
     * size reported in the file's attributes.
     */
    private static final class PackageFileSystem extends FileSystem {
        private final Path encrypted;
        private final String sha256;
        /**
         * Taken from the caller and reported as the file size; it is never compared with the
         * decrypted length.
         */
        private final int size;
        private final PackagePath root;
        private final PackagePath file;

        private PackageFileSystem(Path encrypted, String sha256, int size, String name) {
            this.encrypted = encrypted;
            this.sha256 = sha256;
            this.size = size;
            // root is the absolute path with no names, and file is the absolute path with the
            // single name; every existence check compares against these two.
            this.root = new PackagePath(this, true, List.of());
            this.file = new PackagePath(this, true, List.of(name));
        }

        @Override
        public FileSystemProvider provider() {
            return PROVIDER;
        }

        /**
         * close does nothing and isOpen is always true, so the file system stays usable for as
         * long as any path to it is held.
         */
        @Override
        public void close() {
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public boolean isReadOnly() {
            return true;
        }

        @Override
        public String getSeparator() {
            return "/";
        }

        @Override
        public Iterable<Path> getRootDirectories() {
            return List.of(root);
        }

        @Override
        public Iterable<FileStore> getFileStores() {
            return List.of();
        }

        @Override
        public Set<String> supportedFileAttributeViews() {
            return Set.of("basic");
        }

        /**
         * Joins the parts with "/", splits again and drops empty names, so extra or trailing
         * slashes vanish. For example, getPath("/", "x.y") joins to "//x.y", which is absolute
         * with the one name "x.y".
         */
        @Override
        public Path getPath(String first, String... more) {
            String joined = more.length == 0 ? first : first + "/" + String.join("/", more);
            List<String> names = java.util.Arrays.stream(joined.split("/")).filter(name -> !name.isEmpty()).toList();
            return new PackagePath(this, joined.startsWith("/"), names);
        }

        @Override
        public PathMatcher getPathMatcher(String syntaxAndPattern) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UserPrincipalLookupService getUserPrincipalLookupService() {
            throw new UnsupportedOperationException();
        }

        @Override
        public WatchService newWatchService() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Record equality covers the file system by identity, the absolute flag and the name list, so
     * "/a" and "a" differ; equals, startsWith and toRealPath all rely on this.
     */
    private record PackagePath(PackageFileSystem fileSystem, boolean absolute, List<String> names) implements Path {
        @Override
        public FileSystem getFileSystem() {
            return fileSystem;
        }

        @Override
        public boolean isAbsolute() {
            return absolute;
        }

        @Override
        public Path getRoot() {
            return absolute ? fileSystem.root : null;
        }

        @Override
        public Path getFileName() {
            return names.isEmpty() ? null : new PackagePath(fileSystem, false, List.of(names.getLast()));
        }

        @Override
        public Path getParent() {
            // An absolute single name returns root, while a relative single name has no parent.
            if (names.isEmpty() || names.size() == 1 && !absolute) {
                return null;
            }
            return new PackagePath(fileSystem, absolute, names.subList(0, names.size() - 1));
        }

        @Override
        public int getNameCount() {
            return names.size();
        }

        @Override
        public Path getName(int index) {
            return new PackagePath(fileSystem, false, List.of(names.get(index)));
        }

        @Override
        public Path subpath(int beginIndex, int endIndex) {
            return new PackagePath(fileSystem, false, names.subList(beginIndex, endIndex));
        }

        /**
         * Matches a prefix of names but also requires the same file system and the same absolute
         * flag, so "/a" never starts with "a".
         */
        @Override
        public boolean startsWith(Path other) {
            return other instanceof PackagePath path && path.fileSystem == fileSystem && path.absolute == absolute
                    && path.names.size() <= names.size() && names.subList(0, path.names.size()).equals(path.names);
        }

        /**
         * An absolute suffix matches only the whole path; a relative one matches the trailing
         * names, so "/x.y" ends with "x.y".
         */
        @Override
        public boolean endsWith(Path other) {
            return other instanceof PackagePath path && path.fileSystem == fileSystem
                    && (!path.absolute || path.equals(this)) && path.names.size() <= names.size()
                    && names.subList(names.size() - path.names.size(), names.size()).equals(path.names);
        }

        /**
         * Drops "." and lets ".." remove the previous name; a ".." with nothing before it is
         * dropped too, so "/../x.y" normalizes to "/x.y".
         */
        @Override
        public Path normalize() {
            java.util.ArrayList<String> normal = new java.util.ArrayList<>();
            for (String name : names) {
                if ("..".equals(name) && !normal.isEmpty()) {
                    normal.removeLast();
                } else if (!".".equals(name) && !"..".equals(name)) {
                    normal.add(name);
                }
            }
            return new PackagePath(fileSystem, absolute, List.copyOf(normal));
        }

        /**
         * An absolute argument replaces this path; otherwise its names are appended, and the
         * result keeps this path's absolute flag.
         */
        @Override
        public Path resolve(Path other) {
            PackagePath path = check(other);
            if (path.absolute) {
                return path;
            }
            java.util.ArrayList<String> joined = new java.util.ArrayList<>(names);
            joined.addAll(path.names);
            return new PackagePath(fileSystem, absolute, List.copyOf(joined));
        }

        /**
         * The argument must begin with this path, and the result is the names left over, so "/"
         * relativized against "/x.y" gives "x.y".
         */
        @Override
        public Path relativize(Path other) {
            PackagePath path = check(other);
            if (!startsWith(this) || !path.startsWith(this)) {
                throw new IllegalArgumentException("Paths do not share a base");
            }
            return new PackagePath(fileSystem, false, path.names.subList(names.size(), path.names.size()));
        }

        @Override
        public URI toUri() {
            throw new UnsupportedOperationException("Encrypted package paths have no URI");
        }

        @Override
        public Path toAbsolutePath() {
            return absolute ? this : new PackagePath(fileSystem, true, names);
        }

        /**
         * Only the root and the file exist, so after the path is made absolute and normal,
         * anything else throws NoSuchFileException; a relative "x.y" resolves to "/x.y".
         */
        @Override
        public Path toRealPath(LinkOption... options) throws IOException {
            Path real = toAbsolutePath().normalize();
            if (!real.equals(fileSystem.root) && !real.equals(fileSystem.file)) {
                throw new NoSuchFileException(toString());
            }
            return real;
        }

        @Override
        public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers) {
            throw new UnsupportedOperationException();
        }

        /**
         * Orders by string form, so it also accepts paths from other providers without a mismatch
         * exception.
         */
        @Override
        public int compareTo(Path other) {
            return toString().compareTo(other.toString());
        }

        @Override
        public Iterator<Path> iterator() {
            return names.stream().map(name -> (Path) new PackagePath(fileSystem, false, List.of(name))).iterator();
        }

        @Override
        public String toString() {
            return (absolute ? "/" : "") + String.join("/", names);
        }

        private PackagePath check(Path other) {
            if (!(other instanceof PackagePath path) || path.fileSystem != fileSystem) {
                throw new java.nio.file.ProviderMismatchException();
            }
            return path;
        }

        /**
         * Since toAbsolutePath only sets the flag, "x.y", "/./x.y" and "/x.y" all count as the
         * file.
         */
        private boolean isFile() {
            return toAbsolutePath().normalize().equals(fileSystem.file);
        }
    }

    private static final class Provider extends FileSystemProvider {
        @Override
        public String getScheme() {
            return "sybevex-package";
        }

        /**
         * Paths come only from of, so the URI-based entry points are unsupported.
         */
        @Override
        public FileSystem newFileSystem(URI uri, Map<String, ?> env) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileSystem getFileSystem(URI uri) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Path getPath(URI uri) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attributes)
                throws IOException {
            return newFileChannel(path, options, attributes);
        }

        /**
         * Only READ and NOFOLLOW_LINKS are allowed; any other option, such as WRITE, APPEND or
         * CREATE, throws ReadOnlyFileSystemException before the path is checked. Each open creates
         * its own cipher reader for this package's encrypted location and digest, and the channel
         * closes that reader.
         */
        @Override
        public FileChannel newFileChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attributes)
                throws IOException {
            for (OpenOption option : options) {
                if (option != StandardOpenOption.READ && option != LinkOption.NOFOLLOW_LINKS) {
                    throw new ReadOnlyFileSystemException();
                }
            }
            PackagePath file = file(path);
            PackageFileSystem system = file.fileSystem;
            return new PackageChannel(SybevexPackageCipher.open(system.encrypted, system.sha256));
        }

        @Override
        public DirectoryStream<Path> newDirectoryStream(Path directory, DirectoryStream.Filter<? super Path> filter) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void createDirectory(Path directory, FileAttribute<?>... attributes) {
            throw new ReadOnlyFileSystemException();
        }

        @Override
        public void delete(Path path) {
            throw new ReadOnlyFileSystemException();
        }

        @Override
        public void copy(Path source, Path target, CopyOption... options) {
            throw new ReadOnlyFileSystemException();
        }

        @Override
        public void move(Path source, Path target, CopyOption... options) {
            throw new ReadOnlyFileSystemException();
        }

        /**
         * Compares normalized absolute forms; these also differ across file systems, because
         * equality includes the file system.
         */
        @Override
        public boolean isSameFile(Path path, Path other) {
            return path.toAbsolutePath().normalize().equals(other.toAbsolutePath().normalize());
        }

        @Override
        public boolean isHidden(Path path) {
            return false;
        }

        @Override
        public FileStore getFileStore(Path path) {
            throw new UnsupportedOperationException();
        }

        /**
         * Casts without a check, so a foreign path fails with ClassCastException. Only the root
         * and the file exist; with no modes this is just an existence test, and any mode other
         * than READ throws ReadOnlyFileSystemException.
         */
        @Override
        public void checkAccess(Path path, AccessMode... modes) throws IOException {
            PackagePath checked = (PackagePath) path;
            if (!checked.isFile() && !checked.toAbsolutePath().normalize().equals(checked.fileSystem.root)) {
                throw new NoSuchFileException(path.toString());
            }
            for (AccessMode mode : modes) {
                if (mode != AccessMode.READ) {
                    throw new ReadOnlyFileSystemException();
                }
            }
        }

        /**
         * Returns null, so every attribute view is reported as unavailable.
         */
        @Override
        public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
            return null;
        }

        /**
         * Serves exactly BasicFileAttributes.class, so a request for a subtype such as
         * PosixFileAttributes is unsupported. The file reports the size given to of, and the root
         * reports size 0 and, since it is not regular, shows as a directory.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
                throws IOException {
            if (type != BasicFileAttributes.class) {
                throw new UnsupportedOperationException();
            }
            PackagePath checked = (PackagePath) path;
            checkAccess(checked);
            return (A) new Attributes(checked.isFile(), checked.isFile() ? checked.fileSystem.size : 0L);
        }

        @Override
        public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setAttribute(Path path, String attribute, Object value, LinkOption... options) {
            throw new ReadOnlyFileSystemException();
        }

        /**
         * Anything other than this provider's file path, including the root, is reported as
         * missing.
         */
        private static PackagePath file(Path path) throws NoSuchFileException {
            if (!(path instanceof PackagePath checked) || !checked.isFile()) {
                throw new NoSuchFileException(String.valueOf(path));
            }
            return checked;
        }
    }

    /**
     * Fixed attributes: every timestamp is 0 ms from the epoch, there is no file key, and
     * isDirectory is simply the negation of regular.
     */
    private record Attributes(boolean regular, long size) implements BasicFileAttributes {
        private static final FileTime EPOCH = FileTime.fromMillis(0L);

        @Override
        public FileTime lastModifiedTime() {
            return EPOCH;
        }

        @Override
        public FileTime lastAccessTime() {
            return EPOCH;
        }

        @Override
        public FileTime creationTime() {
            return EPOCH;
        }

        @Override
        public boolean isRegularFile() {
            return regular;
        }

        @Override
        public boolean isDirectory() {
            return !regular;
        }

        @Override
        public boolean isSymbolicLink() {
            return false;
        }

        @Override
        public boolean isOther() {
            return false;
        }

        @Override
        public Object fileKey() {
            return null;
        }
    }

    /** Read-only channel over the decrypting reader. */
    private static final class PackageChannel extends FileChannel {
        /**
         * Reader owned by this channel; closing the channel closes it.
         */
        private final SybevexPackageCipher.Reader reader;
        /**
         * Position used by relative reads; positional reads neither use nor move it.
         */
        private long position;

        private PackageChannel(SybevexPackageCipher.Reader reader) {
            this.reader = reader;
        }

        /**
         * Reads at the current position and advances it only by a positive count, so a result of
         * zero or less leaves the position unchanged.
         */
        @Override
        public int read(ByteBuffer target) throws IOException {
            int count = read(target, position);
            if (count > 0) {
                position += count;
            }
            return count;
        }

        /**
         * Fills the buffers in turn from the current position. At the first negative count it
         * stops, and it returns -1 only if nothing was read yet; for example, 10 bytes followed by
         * the end returns 10.
         */
        @Override
        public long read(ByteBuffer[] targets, int offset, int length) throws IOException {
            long total = 0L;
            for (int index = offset; index < offset + length; index++) {
                int count = read(targets[index]);
                if (count < 0) {
                    return total == 0L ? -1L : total;
                }
                total += count;
            }
            return total;
        }

        @Override
        public int read(ByteBuffer target, long at) throws IOException {
            return reader.read(target, at);
        }

        @Override
        public long position() {
            return position;
        }

        /**
         * Any non-negative position is accepted, even one past size.
         */
        @Override
        public FileChannel position(long newPosition) {
            if (newPosition < 0) {
                throw new IllegalArgumentException("Negative position");
            }
            position = newPosition;
            return this;
        }

        /**
         * Reports the reader's size field, not the size given to of.
         */
        @Override
        public long size() {
            return reader.size;
        }

        @Override
        public int write(ByteBuffer source) {
            throw new NonWritableChannelException();
        }

        @Override
        public long write(ByteBuffer[] sources, int offset, int length) {
            throw new NonWritableChannelException();
        }

        @Override
        public int write(ByteBuffer source, long at) {
            throw new NonWritableChannelException();
        }

        @Override
        public FileChannel truncate(long size) {
            throw new NonWritableChannelException();
        }

        /**
         * Nothing is ever written, so there is nothing to force.
         */
        @Override
        public void force(boolean metaData) {
        }

        /**
         * Copies with positional reads, so the channel position is untouched. The buffer holds at
         * most 64 KiB and at least one byte; a count of 100 000 reads 65 536 bytes and then 34
         * 464. The inner loop drains each chunk fully, and a read of zero or less ends the copy
         * early, returning the count copied so far.
         */
        @Override
        public long transferTo(long at, long count, WritableByteChannel target) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(65_536L, Math.max(1L, count)));
            long total = 0L;
            while (total < count) {
                buffer.clear().limit((int) Math.min(buffer.capacity(), count - total));
                int read = read(buffer, at + total);
                if (read <= 0) {
                    break;
                }
                buffer.flip();
                while (buffer.hasRemaining()) {
                    target.write(buffer);
                }
                total += read;
            }
            return total;
        }

        @Override
        public long transferFrom(ReadableByteChannel source, long at, long count) {
            throw new NonWritableChannelException();
        }

        @Override
        public MappedByteBuffer map(MapMode mode, long at, long size) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileLock lock(long at, long size, boolean shared) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileLock tryLock(long at, long size, boolean shared) {
            throw new UnsupportedOperationException();
        }

        /**
         * Called once by the channel's close handling, which releases the cipher reader.
         */
        @Override
        protected void implCloseChannel() throws IOException {
            reader.close();
        }
    }
}
