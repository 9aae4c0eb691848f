/*
 * Finds the Minecraft instance and the single installed sybevex JAR, creates a staging directory
 * with an OS file lock, checks a downloaded JAR against a BootstrapProtocol.Offer, and moves that
 * JAR into mods with a backup kept aside. Instance and mods paths are resolved with toRealPath and
 * must be real directories, not links. The JAR paths from findCurrent keep that property, so later
 * moves act on the real mods directory. install takes the CurrentJar from findCurrent and a
 * download that verify has accepted, and it does not check the file or the lock again.
 */
package dev.sybevex.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Filesystem side of the self-update: finding the installed Sybevex JAR, locking, checking a
 * download and swapping it into the mods directory.
 */
final class BootstrapArtifact {
	/**
	 * Caps on work done for untrusted input: how many JARs are scanned in mods, how many entries a
	 * download may have, how large fabric.mod.json may be, and the summed uncompressed size of a
	 * download (128 MiB).
	 */
	private static final int MAXIMUM_MODS = 1024;
	private static final int MAXIMUM_ENTRIES = 4096;
	private static final int MAXIMUM_METADATA_BYTES = 1024 * 1024;
	private static final long MAXIMUM_EXPANDED_BYTES = 128L * 1024L * 1024L;

	private BootstrapArtifact() {
	}

	/**
	 * toRealPath follows links and throws if the path does not exist, so the checks below look at
	 * the final directory itself.
	 */
	static Path instanceDirectory(Path candidate) throws IOException {
		Path instance = candidate.toRealPath();
		if (!Files.isDirectory(instance, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(instance)) {
			throw new IOException("Minecraft instance path is unsafe");
		}
		return instance;
	}

	/**
	 * Exactly one JAR whose fabric.mod.json id is "sybevex" must exist. A second match, a version
	 * that is not four dot-separated numbers, or a JAR that resolves outside the mods directory
	 * all abort.
	 */
	static CurrentJar findCurrent(Path instance) throws IOException {
		// Using the real mods path lets the parent comparison below detect JARs whose real
		// location is somewhere else.
		Path mods = instance.resolve("mods").toRealPath();
		if (!Files.isDirectory(mods, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(mods)) {
			throw new IOException("Minecraft Mods directory is unsafe");
		}
		CurrentJar result = null;
		int visited = 0;
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(mods, "*.jar")) {
			for (Path jar : jars) {
				// Every *.jar entry counts, including skipped ones, so the 1025th entry aborts
				// even if most of them are other mods.
				if (++visited > MAXIMUM_MODS) throw new IOException("Mods directory is too large");
				// identity returns null for non-regular, unreadable or metadata-less files, so
				// broken or unrelated JARs are skipped and do not fail the scan.
				ModIdentity identity = identity(jar);
				if (identity == null || !"sybevex".equals(identity.id())) continue;
				if (result != null) throw new IOException("Multiple Sybevex JARs are installed");
				if (!identity.version().matches("[0-9]+(?:\\.[0-9]+){3}")) {
					throw new IOException("Installed Sybevex version is not production-ready");
				}
				// The listed entry could be a link pointing outside mods, so both the link test on
				// the listed path and the parent test on the resolved path are needed.
				Path realJar = jar.toRealPath();
				if (!Files.isRegularFile(realJar, LinkOption.NOFOLLOW_LINKS)
					|| Files.isSymbolicLink(jar) || !realJar.getParent().equals(mods)) {
					throw new IOException("Installed Sybevex JAR is unsafe");
				}
				result = new CurrentJar(realJar, identity.version());
			}
		}
		if (result == null) throw new IOException("No production Sybevex JAR is installed");
		return result;
	}

	static Path stagingDirectory(Path instance) throws IOException {
		// normalize does not resolve links, so the link test runs after createDirectories;
		// createDirectories throws if a non-directory file already has this name.
		Path staging = instance.resolve(".sybevex-updates").toAbsolutePath().normalize();
		Files.createDirectories(staging);
		if (Files.isSymbolicLink(staging) || !Files.isDirectory(staging, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Sybevex staging directory is unsafe");
		}
		return staging;
	}

	/**
	 * Polls tryLock up to 100 times with 100 ms pauses, about ten seconds in all, then gives up.
	 * On success the returned LockHandle owns the channel; on the interrupt and timeout paths the
	 * channel is closed here.
	 */
	static LockHandle acquireLock(Path staging) throws IOException {
		Path lockPath = staging.resolve("bootstrap.lock");
		if (Files.isSymbolicLink(lockPath)) throw new IOException("Update lock is unsafe");
		// No TRUNCATE_EXISTING is given, so an existing lock file is reused as is; only the OS
		// lock on it matters, and nothing is written.
		FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		for (int attempt = 0; attempt < 100; attempt++) {
			try {
				FileLock lock = channel.tryLock();
				if (lock != null) return new LockHandle(channel, lock);
			}
			catch (OverlappingFileLockException ignored) {
				// The lock is already held within this JVM; retry after a pause.
			}
			try {
				Thread.sleep(100L);
			}
			catch (InterruptedException interrupted) {
				// The interrupt flag is restored before the exception is converted, so code
				// further up can still see the interruption.
				Thread.currentThread().interrupt();
				channel.close();
				throw new IOException("Interrupted while waiting for the update lock", interrupted);
			}
		}
		channel.close();
		throw new UpdateBusyException("Another Sybevex update is already running");
	}

	/**
	 * Cheap checks run first (regular non-link file, exact byte count, SHA-256 against the offer).
	 * Only then is the JAR opened for its structure and metadata.
	 */
	static void verify(Path path, BootstrapProtocol.Offer offer) throws IOException {
		if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)
			|| Files.size(path) != offer.fileBytes() || !sha256(path).equals(offer.sha256())) {
			throw new IOException("Downloaded update does not match Core metadata");
		}
		ModIdentity identity = verifiedIdentity(path);
		// The version inside the JAR must equal the offered version string exactly, so a file with
		// the right hash but a different build is refused.
		if (!"sybevex".equals(identity.id()) || !offer.version().equals(identity.version())) {
			throw new IOException("Downloaded update has the wrong identity");
		}
	}

	/**
	 * Order matters: the current JAR moves to a uniquely named backup, then the download moves
	 * into place. If that second move fails, the backup is moved back. If the restore also fails,
	 * UnrecoverableInstallException carries both failures, because mods may then hold no Sybevex
	 * JAR.
	 */
	static InstallResult install(Path instance, CurrentJar current, Path downloaded,
	                             BootstrapProtocol.Offer offer) throws IOException {
		// current.path() is the real path that findCurrent checked, so this is the real mods
		// directory.
		Path mods = current.path().getParent();
		// normalize removes dot segments before the parent comparison, so the target must be a
		// direct child of mods. An existing file with that name, the current JAR included, is
		// never overwritten.
		Path target = mods.resolve(offer.fileName()).toAbsolutePath().normalize();
		if (!target.getParent().equals(mods) || target.equals(current.path())
			|| Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Update target already exists or is unsafe");
		}
		Path backupDirectory = stagingDirectory(instance).resolve("backups");
		Files.createDirectories(backupDirectory);
		if (Files.isSymbolicLink(backupDirectory)) throw new IOException("Update backup directory is unsafe");
		// A random UUID keeps repeated updates from colliding with earlier backups;
		// sybevex-1.0.0.1.jar becomes sybevex-1.0.0.1.jar.<uuid>.backup.
		Path backup = backupDirectory.resolve(current.path().getFileName() + "." + UUID.randomUUID() + ".backup");
		move(current.path(), backup);
		try {
			move(downloaded, target);
		} catch (IOException installFailure) {
			try {
				move(backup, current.path());
			} catch (IOException rollbackFailure) {
				installFailure.addSuppressed(rollbackFailure);
				throw new UnrecoverableInstallException("Sybevex could not restore the previous JAR", installFailure);
			}
			// The rollback succeeded, so mods is back to its earlier state and the plain install
			// failure is rethrown.
			throw installFailure;
		}
		return new InstallResult(target, backup);
	}

	/**
	 * Lenient probe used during the mods scan. Signatures are not checked (the second JarFile
	 * argument is false), and any IOException or RuntimeException while opening or reading becomes
	 * null.
	 */
	private static ModIdentity identity(Path path) {
		try {
			if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) {
				return null;
			}
			try (JarFile jar = new JarFile(path.toFile(), false)) {
				return metadata(jar);
			}
		}
		catch (IOException | RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * Opens the JAR with verification on and walks every entry before reading metadata. The budget
	 * test size > limit - expandedBytes cannot overflow the way a sum could. With 100 MiB counted,
	 * a 30 MiB entry fails because 30 > 28. Entries of unknown size (-1) are rejected.
	 */
	private static ModIdentity verifiedIdentity(Path path) throws IOException {
		try (JarFile jar = new JarFile(path.toFile(), true)) {
			int entries = 0;
			long expandedBytes = 0L;
			Enumeration<JarEntry> iterator = jar.entries();
			while (iterator.hasMoreElements()) {
				JarEntry entry = iterator.nextElement();
				String name = entry.getName();
				long size = entry.getSize();
				if (++entries > MAXIMUM_ENTRIES || size < 0L || size > MAXIMUM_EXPANDED_BYTES - expandedBytes
					|| unsafeEntryName(name)) {
					throw new IOException("Update JAR structure is unsafe");
				}
				expandedBytes += size;
			}
			return metadata(jar);
		}
		catch (IllegalArgumentException invalid) {
			throw new IOException("Update JAR metadata is invalid", invalid);
		}
	}

	/**
	 * A declared size of -1, 0 or over 1 MiB is rejected up front. The header is not trusted for
	 * the read itself, so at most one byte past the limit is read, and getting that extra byte
	 * means the content is too large.
	 */
	private static ModIdentity metadata(JarFile jar) throws IOException {
		JarEntry metadata = jar.getJarEntry("fabric.mod.json");
		if (metadata == null || metadata.getSize() < 1L || metadata.getSize() > MAXIMUM_METADATA_BYTES) {
			throw new IOException("Fabric metadata is unavailable");
		}
		try (InputStream input = jar.getInputStream(metadata)) {
			byte[] bytes = input.readNBytes(MAXIMUM_METADATA_BYTES + 1);
			if (bytes.length > MAXIMUM_METADATA_BYTES) throw new IOException("Fabric metadata is too large");
			Map<String, Object> root = BootstrapJson.object(
				BootstrapJson.parse(new String(bytes, StandardCharsets.UTF_8)), "Fabric metadata");
			Object id = root.get("id");
			Object version = root.get("version");
			// Only string values for top-level id and version are accepted; a missing key or any
			// other type fails.
			if (!(id instanceof String modId) || !(version instanceof String modVersion)) {
				throw new IOException("Fabric metadata has no identity");
			}
			return new ModIdentity(modId, modVersion);
		}
	}

	/**
	 * Streams the file in 64 KiB chunks, so a large download is never held in memory whole.
	 * HexFormat.of() yields lowercase hex, the same form the protocol requires for sha256.
	 */
	private static String sha256(Path path) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 is unavailable", impossible);
		}
		try (InputStream input = Files.newInputStream(path)) {
			byte[] buffer = new byte[65536];
			for (int read; (read = input.read(buffer)) >= 0; ) {
				if (read > 0) digest.update(buffer, 0, read);
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Flags names that are empty, absolute or contain a backslash, and any '..' segment. 'a/../b'
	 * is flagged, while 'a/..b' is not.
	 */
	private static boolean unsafeEntryName(String name) {
		if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\") || name.contains("\\")) {
			return true;
		}
		for (String segment : name.split("/", -1)) {
			if (segment.equals("..")) return true;
		}
		return false;
	}

	/**
	 * Prefers an atomic rename so the target never shows a partly written file. If the filesystem
	 * cannot do that, a plain move is used, which across filesystems may copy and then delete.
	 */
	private static void move(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (AtomicMoveNotSupportedException unsupported) {
			Files.move(source, target);
		}
	}

	record CurrentJar(Path path, String version) {
	}

	record InstallResult(Path installed, Path backup) {
	}

	private record ModIdentity(String id, String version) {
	}

	/**
	 * Owns the channel and the lock that acquireLock obtained. close releases the lock and then
	 * closes the channel even if the release throws.
	 */
	static final class LockHandle implements AutoCloseable {
		private final FileChannel channel;
		private final FileLock lock;

		private LockHandle(FileChannel channel, FileLock lock) {
			this.channel = channel;
			this.lock = lock;
		}

		/**
		 * A lock becomes invalid once it is released or its channel is closed. Long steps can call
		 * this to confirm they still hold it.
		 */
		void requireValid() throws IOException {
			if (!lock.isValid()) throw new IOException("Sybevex update lock was lost");
		}

		@Override
		public void close() throws IOException {
			try {
				lock.close();
			}
			finally {
				channel.close();
			}
		}
	}

	/**
	 * A separate subtype, so callers can tell lock contention apart from other I/O failures.
	 */
	static final class UpdateBusyException extends IOException {
		private static final long serialVersionUID = 1L;

		private UpdateBusyException(String message) {
			super(message);
		}
	}

	static final class UnrecoverableInstallException extends IOException {
		private static final long serialVersionUID = 1L;

		private UnrecoverableInstallException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
