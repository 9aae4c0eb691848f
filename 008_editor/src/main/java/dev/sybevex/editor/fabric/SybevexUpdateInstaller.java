/*
 * Replaces a mod jar with a staged update once the launching game process has exited. main takes
 * seven arguments: parent process id, current jar, staged file, target jar, backup path, expected
 * SHA-256 hex and a window argument. Under an exclusive lock file beside the staged file, it
 * validates the paths, checks the hash, prints READY, waits for the parent to exit, checks the
 * hash again and then swaps the files with retries. Dialogs and an optional window report the
 * outcome.
 */
package dev.sybevex.editor.fabric;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

public final class SybevexUpdateInstaller {
	/**
	 * With the 100 ms sleep after each failed attempt, this gives about ten seconds of waiting
	 * before giving up.
	 */
	private static final int MOVE_ATTEMPTS = 100;
	private static final String COMPLETION_MESSAGE =
		"Sybevex updated! Please relaunch your game to enjoy the latest version of Sybevex.";

	private SybevexUpdateInstaller() {
	}

	public static void main(String[] arguments) throws Exception {
		if (arguments.length != 7) throw new IllegalArgumentException("Invalid update");
		long parentPid = Long.parseLong(arguments[0]);
		Path current = normalized(arguments[1]);
		Path staged = normalized(arguments[2]);
		Path target = normalized(arguments[3]);
		Path backup = normalized(arguments[4]);
		Path lockPath = staged.getParent().resolve("update.lock");
		if (Files.isSymbolicLink(lockPath)) throw new IOException("Unsafe update lock");
		SybevexUpdateWindow window = null;
		boolean installed = false;
		try (FileChannel channel = FileChannel.open(
				lockPath,
				StandardOpenOption.CREATE,
				StandardOpenOption.WRITE
			);
			FileLock lock = channel.tryLock()) {
			// tryLock returns null when another process holds the lock, so a second installer for
			// the same staging directory fails at once.
			if (lock == null || !lock.isValid()) throw new IOException("An update is already running");
			validate(current, staged, target, backup);
			verifyHash(staged, arguments[5]);
			window = SybevexUpdateWindow.open(arguments[6]);
			if (window != null) window.installing();
			// Printed and flushed before the wait, so a process reading this output can see that
			// validation passed and that it may exit.
			System.out.println("READY");
			System.out.flush();
			// Wait for the launching game process to exit before replacing its jar.
			Optional<ProcessHandle> parent = ProcessHandle.of(parentPid);
			if (parent.isPresent()) parent.get().onExit().get(120, TimeUnit.SECONDS);
			// Checked again because the staged file could change during the wait of up to 120
			// seconds.
			verifyHash(staged, arguments[5]);
			moveAfterExit(current, staged, target, backup);
			installed = true;
			if (window != null) window.succeeded();
			showSuccess();
		} catch (Exception failure) {
			// installed is true only when the files were already swapped and a later step, such as
			// the window update, threw.
			showFailure(installed
				? "Sybevex updated. Please relaunch your game to enjoy the latest version of Sybevex."
				: "Sybevex could not finish updating. Please launch your profile to retry.");
			if (window != null) window.close();
			return;
		}
		if (window != null) window.close();
	}

	/**
	 * The target and backup must not exist yet, and the target must be in the same directory as
	 * the current jar. For example, mods/a-1.jar can be replaced by mods/a-2.jar from
	 * staging/a-2.jar.pending.
	 */
	static void validate(Path current, Path staged, Path target, Path backup) throws IOException {
		if (Files.isSymbolicLink(current) || Files.isSymbolicLink(staged)
			|| Files.isSymbolicLink(target) || Files.isSymbolicLink(backup)
			|| Files.exists(target) || Files.exists(backup)
			|| !Files.isRegularFile(current) || !Files.isRegularFile(staged)
			|| Files.size(staged) < 1
			|| !current.getParent().equals(target.getParent())
			|| current.equals(target) || current.equals(backup)
			|| staged.equals(target) || staged.equals(backup)
			|| !current.getFileName().toString().endsWith(".jar")
			|| !target.getFileName().toString().endsWith(".jar")
			|| !staged.getFileName().toString().endsWith(".pending")) {
			throw new IllegalArgumentException("Unsafe update paths");
		}
	}

	/**
	 * If the staged move fails, the original jar is moved back before the next attempt. A backup
	 * that still exists means the first move is skipped on retry.
	 */
	static void moveAfterExit(Path current, Path staged, Path target, Path backup)
		throws Exception {
		IOException lastFailure = null;
		for (int attempt = 0; attempt < MOVE_ATTEMPTS; attempt++) {
			try {
				if (!Files.exists(backup)) move(current, backup);
				try {
					move(staged, target);
					return;
				} catch (IOException installFailure) {
					// Restore the original jar before retrying.
					move(backup, current);
					throw installFailure;
				}
			} catch (IOException failure) {
				lastFailure = failure;
				Thread.sleep(100);
			}
		}
		throw new IOException("Could not install the Sybevex update", lastFailure);
	}

	/**
	 * Tries an atomic rename first and falls back to a plain move when the file system cannot do
	 * one.
	 */
	private static void move(Path source, Path target) throws IOException {
		Files.createDirectories(target.getParent());
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException unsupported) {
			Files.move(source, target);
		}
	}

	private static Path normalized(String value) {
		return Path.of(value).toAbsolutePath().normalize();
	}

	/**
	 * Reads the file in 64 KiB chunks. The expected value must match the lowercase hex digest
	 * exactly, so uppercase hex fails.
	 */
	static void verifyHash(Path staged, String expected) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = Files.newInputStream(staged)) {
			byte[] buffer = new byte[64 * 1024];
			int count;
			while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
		}
		if (!HexFormat.of().formatHex(digest.digest()).equals(expected)) {
			throw new IOException("Staged update changed before installation");
		}
	}

	private static void showFailure(String message) {
		// Skipped on headless systems, and a dialog error is swallowed so it cannot change the
		// result.
		if (GraphicsEnvironment.isHeadless()) return;
		try {
			JOptionPane.showMessageDialog(
				null,
				message,
				"Sybevex Auto Updated",
				JOptionPane.ERROR_MESSAGE
			);
		} catch (RuntimeException ignored) {
		}
	}

	private static void showSuccess() {
		if (GraphicsEnvironment.isHeadless()) return;
		try {
			JOptionPane.showMessageDialog(
				null,
				COMPLETION_MESSAGE,
				"Sybevex Updated!",
				JOptionPane.INFORMATION_MESSAGE
			);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Gives other code in the package the same success text that the dialog shows.
	 */
	static String completionMessage() {
		return COMPLETION_MESSAGE;
	}
}
