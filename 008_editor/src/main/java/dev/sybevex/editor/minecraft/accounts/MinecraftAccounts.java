/*
 * Keeps the list of saved Microsoft accounts and switches the client's active class_320, doing the
 * slow work on one daemon worker thread. Every public action goes through run, which refuses
 * overlapping work, takes a generation ticket, installs a fresh MinecraftMicrosoftLogin and
 * submits an Operation. The class_320 it returns is prepared on the worker and then applied on the
 * client thread via class_310.method_1551().execute. UI callers read the shared static fields
 * busy, status and saved, while generation and login let cancel() or a later run discard stale
 * results. configure records the starting class_320 that select falls back to.
 */
package dev.sybevex.editor.minecraft.accounts;

import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;
import dev.sybevex.editor.minecraft.TitleScreenPlayerDisplay;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_320;

public final class MinecraftAccounts {
	/**
	 * Invoked after a successful account switch; a no-op until configure sets it.
	 */
	private static Runnable changed = () -> {};
	/**
	 * With a single thread, queued operations run one after another; as a daemon thread it does
	 * not keep the JVM alive.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Sybevex account login");
		thread.setDaemon(true);
		return thread;
	});
	private static MinecraftAccountStore store;
	private static class_320 initial;
	private static volatile MinecraftMicrosoftLogin login;
	/**
	 * Ticket counter compared on the client thread to recognise results from superseded runs.
	 */
	private static long generation;
	/**
	 * Set from an accepted run until its client-thread completion, or until cancel.
	 */
	private static volatile boolean busy;
	private static volatile String status = "";
	private static volatile List<MinecraftAccountStore.Entry> saved = List.of();

	public static void configure(Runnable callback) {
		changed = callback;
		initial = class_310.method_1551().method_1548();
	}

	public static boolean busy() {
		return busy;
	}

	public static String status() {
		return status;
	}

	public static List<MinecraftAccountStore.Entry> saved() {
		return saved;
	}

	private static MinecraftAccountStore store() {
		// Created lazily on first use.
		if (store == null) store = MinecraftAccountStore.local();
		return store;
	}

	public static void reload() {
		// Passing false as switching lets this run while a world or connection is active.
		run(login -> {
			saved = store().list();
			return null;
		}, false);
	}

	public static void remove(UUID uuid) {
		run(login -> {
			store().remove(uuid);
			saved = store().list();
			return null;
		}, false);
	}

	public static void add() {
		run(login -> loginAndSave(login, null), true);
	}

	public static void addForJoin(
		class_320 expected,
		BooleanSupplier current,
		Consumer<class_320> completed
	) {
		// The result is applied only if the client still holds the very same class_320 object as
		// expected and current still holds.
		run(login -> loginAndSave(login, expected.method_44717()), true, () ->
			class_310.method_1551().method_1548() == expected && current.getAsBoolean(), completed);
	}

	private static class_320 loginAndSave(
		MinecraftMicrosoftLogin login,
		UUID expected
	) throws Exception {
		MinecraftAccountStore accounts = store();
		String clientId = login.configuration();
		status = "Opening Microsoft sign-in...";
		MinecraftMicrosoftLogin.Result result = login.login(
			clientId,
			uri -> class_310.method_1551().execute(() -> openBrowser(login, uri))
		);
		// An identity check that catches cancel() or a newer run replacing login during the
		// blocking sign-in.
		if (MinecraftAccounts.login != login) throw new CancellationException();
		try {
			// A mismatch is reported to the browser page before being rethrown, so the user sees
			// why the sign-in was rejected.
			MinecraftAccountJoinRetry.requireAccount(expected, result.user());
		} catch (MinecraftMicrosoftLogin.IOExceptionSafe mismatch) {
			login.failBrowser(mismatch.getMessage());
			throw mismatch;
		}
		try {
			accounts.add(result.entry());
			saved = accounts.list();
		} catch (Exception failure) {
			login.failBrowser("Sybevex could not save this account. Return to the game and try again.");
			throw failure;
		}
		login.succeedBrowser();
		return result.user();
	}

	public static void select(UUID uuid) {
		run(login -> refresh(uuid, login, true), true);
	}

	private static class_320 refresh(
		UUID uuid,
		MinecraftMicrosoftLogin login,
		boolean allowInitial
	) throws Exception {
		// Single-element arrays carry the result and the failure out of the transaction lambda.
		final class_320[] selected = new class_320[1];
		final Exception[] failed = new Exception[1];
		store().transaction(true, entries -> {
			int index = -1;
			// With duplicate UUIDs the last match wins.
			for (int i = 0; i < entries.size(); i++)
			if (entries.get(i).uuid.equals(uuid)) index = i;
			// For refreshForJoin (allowInitial false) a missing account returns null, so the
			// caller runs missingAccount. For select, the account captured by configure is used if
			// its UUID matches; otherwise this throws.
			if (index < 0) {
				if (!allowInitial) return null;
				if (allowInitial && initial != null && initial.method_44717().equals(uuid)) {
					selected[0] = initial;
					return null;
				}
				throw new IllegalStateException("This account was removed. Add it again.");
			}
			int position = index;
			// Refresh failures are captured instead of thrown, so the lambda returns normally;
			// they are rethrown after the transaction.
			try {
				// The callback writes intermediate entries into the list, and the final entry then
				// replaces them.
				MinecraftMicrosoftLogin.Result result = login.refresh(entries.get(position), entry ->
					entries.set(position, entry));
				entries.set(position, result.entry());
				selected[0] = result.user();
			} catch (Exception exception) {
				failed[0] = exception;
			}
			return null;
		});
		if (failed[0] != null) throw failed[0];
		saved = store().list();
		return selected[0];
	}

	public static class_320 refreshForJoin(
		class_320 expected,
		BooleanSupplier connected,
		Runnable missingAccount
	) {
		class_310 client = class_310.method_1551();
		// Waiting on the client thread would block the callback that completes the result.
		if (client.method_18854())
		return null;
		CompletableFuture<class_320> result = new CompletableFuture<>();
		// Once the future is done, for example after the finally below, current is false, so a
		// late result cannot switch accounts.
		BooleanSupplier current = () -> !result.isDone()
		&& connected.getAsBoolean() && client.method_1548() == expected;
		client.execute(() -> {
			if (!current.getAsBoolean()) {
				result.complete(null);
				return;
			}
			run(login -> {
				class_320 refreshed = refresh(expected.method_44717(), login, false);
				if (refreshed == null) {
					missingAccount.run();
				}
				return refreshed;
			}, true, current, result::complete);
		});
		try {
			// Blocks the caller for up to 60 seconds; a timeout, failure or interruption yields
			// null.
			return result.get(60L, TimeUnit.SECONDS);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException | TimeoutException ignored) {
			return null;
		} finally {
			// Completing here disables current for any operation still running.
			result.complete(null);
		}
	}

	public static class_320 initial() {
		return initial;
	}

	private static void openBrowser(
		MinecraftMicrosoftLogin login,
		URI uri
	) {
		// A stale login must not open a browser or overwrite status.
		if (MinecraftAccounts.login != login) return;
		try {
			class_156.method_668().method_673(uri);
			status = "Click Login in your browser.";
		} catch (RuntimeException ignored) {
			try {
				// Fallback when the URI cannot be opened: its text is passed to method_1455,
				// matching the copied-link status.
				class_310.method_1551().field_1774.method_1455(uri.toString());
				status = "Browser did not open. Login link copied.";
			} catch (RuntimeException ignoredAgain) {
				status = "Browser did not open. Cancel and try again.";
			}
		}
	}

	private static synchronized void run(
		Operation operation,
		boolean switching
	) {
		// Convenience overload with an always-true check and a completion that ignores its value.
		run(operation, switching, () -> true, user -> {});
	}

	private static synchronized void run(
		Operation operation,
		boolean switching,
		BooleanSupplier current,
		Consumer<class_320> completed
	) {
		// Rejected runs still report null, so waiters such as refreshForJoin finish.
		if (busy || !current.getAsBoolean()) {
			completed.accept(null);
			return;
		}
		// Switching is only allowed while both field_1687 and method_1562() are null.
		if (switching && (class_310.method_1551().field_1687 != null
		|| class_310.method_1551().method_1562() != null)) {
			completed.accept(null);
			return;
		}
		busy = true;
		status = switching ? "Signing in..." : "Loading accounts...";
		// Results from an older ticket are discarded once cancel() or a new run bumps the generation.
		long ticket = ++generation;
		MinecraftMicrosoftLogin active = new MinecraftMicrosoftLogin();
		// Replacing login makes the identity checks of any earlier worker task fail.
		login = active;
		WORKER.submit(() -> {
			MinecraftSessionSwitch.Prepared result = null;
			Exception error = null;
			try {
				// The run was superseded before the worker reached it.
				if (login != active) throw new CancellationException();
				class_320 user = operation.call(active);
				// Preparation happens off the client thread and is skipped if the run was
				// superseded meanwhile.
				if (user != null && login == active) result = MinecraftSessionSwitch.prepare(user);
			} catch (Exception failure) {
				error = failure;
			}
			MinecraftSessionSwitch.Prepared replacement = result;
			Exception failure = error;
			class_310.method_1551().execute(() -> {
				// A stale run closes only its own login and leaves busy and status to the newer
				// run.
				if (generation != ticket) {
					active.close();
					completed.accept(null);
					return;
				}
				class_320 applied = null;
				try {
					if (!current.getAsBoolean()) { status = ""; return; }
					if (failure != null) {
						// Messages from IOExceptionSafe are shown verbatim; any other failure gets
						// a generic message.
						status = failure instanceof MinecraftMicrosoftLogin.IOExceptionSafe
							? failure.getMessage()
							: "Could not update accounts. Try again or add the account again.";
						return;
					}
					if (replacement != null) {
						class_310 client = class_310.method_1551();
						((MinecraftSessionSwitch) client).sybevex$changeAccount(replacement);
						SybevexWardrobeRuntime.disconnect();
						TitleScreenPlayerDisplay.accountChanged();
						changed.run();
						applied = replacement.user();
					}
					// reload and remove return null, so no switch happens and status is cleared.
					status = replacement == null ? "" : "Account switched";
				} catch (RuntimeException ignored) {
					status = "Could not switch accounts. Return to the title screen and try again.";
				} finally {
					// A matching generation means no other run replaced login, so this closes this
					// run's own login.
					busy = false;
					if (MinecraftAccounts.login != null) MinecraftAccounts.login.close();
					MinecraftAccounts.login = null;
					completed.accept(applied);
				}
			});
		});
	}

	public static synchronized void cancel() {
		// Bumping the generation makes the in-flight run discard its result; clearing login fails
		// its identity checks.
		generation++;
		busy = false;
		status = "";
		if (login != null) login.close();
		login = null;
	}

	@FunctionalInterface
	private interface Operation {
		class_320 call(MinecraftMicrosoftLogin login) throws Exception;
	}
}
