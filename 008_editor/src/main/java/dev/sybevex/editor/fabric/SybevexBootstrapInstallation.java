/*
 * Copies the bootstrap jar packaged with the mod into a "bootstrap" folder under the application
 * directory, and writes a text file next to it that holds the pre-launch command which runs that
 * jar. install(Path) opens the classpath resource and passes the stream to install(Path,
 * InputStream). That method rejects a root or folder that is a symbolic link or not a directory,
 * stages the jar in a temporary file and verifies it. It replaces the installed jar only when the
 * bytes differ. The jar and the hook file are both replaced through move, and the returned record
 * carries both paths.
 */
package dev.sybevex.editor.fabric;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;

/**
 * Installs the launcher bootstrap supplied with this mod and the pre-launch
 * hook command that calls it.
 */
final class SybevexBootstrapInstallation {
	/**
	 * Written to the hook file exactly as shown, followed by a newline; the $-prefixed names stay
	 * literal text in this class.
	 */
	static final String HOOK_COMMAND = "\"$INST_JAVA\" -jar \"$APPDATA/gg.sybevex.mod/bootstrap/sybevex-bootstrap.jar\"";
	private static final String RESOURCE = "/assets/sybevex/bootstrap/sybevex-bootstrap.jar";
	private static final String MAIN_CLASS = "dev.sybevex.bootstrap.SybevexBootstrap";

	private SybevexBootstrapInstallation() {
	}

	static Installation install(Path applicationDirectory) throws IOException {
		try (InputStream bootstrap = SybevexBootstrapInstallation.class.getResourceAsStream(RESOURCE)) {
			if (bootstrap == null) {
				throw new IOException("Sybevex bootstrap is not packaged");
			}
			return install(applicationDirectory, bootstrap);
		}
	}

	static Installation install(Path applicationDirectory, InputStream bootstrap) throws IOException {
		// Making the path absolute and normalizing it first means the checks below apply to the
		// resolved location, not to a relative path or one with ".." segments.
		final Path root = applicationDirectory.toAbsolutePath().normalize();
		if (Files.isSymbolicLink(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Sybevex application directory is unsafe");
		}

		final Path directory = root.resolve("bootstrap");
		// This call also succeeds when the folder already exists, so the check that follows is
		// what catches a symbolic link or a file at that path.
		Files.createDirectories(directory);
		if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Sybevex bootstrap directory is unsafe");
		}

		final Path target = directory.resolve("sybevex-bootstrap.jar");
		if (Files.isSymbolicLink(target)) {
			throw new IOException("Sybevex bootstrap is unsafe");
		}

		// The temporary file is created in the same folder as the target so the later move stays
		// on one file store, where an atomic rename is possible.
		final Path temporary = Files.createTempFile(directory, ".sybevex-bootstrap-", ".tmp");
		try {
			Files.copy(bootstrap, temporary, StandardCopyOption.REPLACE_EXISTING);
			verify(temporary);
			// Files.mismatch returns -1 only when both files have identical content, so
			// reinstalling the same jar deletes the copy and leaves the installed file untouched.
			if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
				&& Files.mismatch(temporary, target) == -1L) {
				Files.delete(temporary);
			} else {
				move(temporary, target);
			}
		} finally {
			// After a successful move or delete the temporary file is already gone, so this only
			// cleans up when copy, verify or move threw.
			Files.deleteIfExists(temporary);
		}

		final Path hook = directory.resolve("modrinth-pre-launch.txt");
		write(hook, HOOK_COMMAND + '\n');
		return new Installation(target, hook);
	}

	private static void verify(Path candidate) throws IOException {
		// The jar is rejected if it has no manifest, if Main-Class is not exactly MAIN_CLASS, or
		// if it lacks the matching entry dev/sybevex/bootstrap/SybevexBootstrap.class.
		try (JarFile jar = new JarFile(candidate.toFile(), true)) {
			final String mainClass = jar.getManifest() == null
				? null
				: jar.getManifest().getMainAttributes().getValue("Main-Class");
			if (!MAIN_CLASS.equals(mainClass)
				|| jar.getJarEntry(MAIN_CLASS.replace('.', '/') + ".class") == null) {
				throw new IOException("Sybevex bootstrap identity is invalid");
			}
		}
	}

	private static void write(Path target, String value) throws IOException {
		if (Files.isSymbolicLink(target)) {
			throw new IOException("Sybevex hook file is unsafe");
		}
		// The staging file goes in the target's own folder, so target must have a parent.
		final Path temporary = Files.createTempFile(target.getParent(), ".sybevex-hook-", ".tmp");
		try {
			Files.writeString(temporary, value, StandardCharsets.UTF_8);
			move(temporary, target);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * An atomic replace is tried first; if the file store refuses it, a plain replace is used
	 * instead, and that replace is not atomic.
	 */
	private static void move(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException unsupported) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	record Installation(Path bootstrapJar, Path modrinthHookCommand) {
	}
}
