/*
 * Checks a remote endpoint for a newer mod build, offers it on screen, downloads it and hands it
 * to an installer running in a separate JVM. initialize resolves the installed JAR, the update
 * directory and the HTTP client. On the release channel it starts the check at once; on the
 * development channel it waits for an access token, which onEndClientTick polls each tick.
 * Progress is kept in static fields that the HTTP callbacks write and the tick handler and screens
 * read. deferJoin holds back a server join while blocksJoin says an update is pending, and the
 * tick handler replays that join once it stops blocking.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexBuildProfile;
import dev.sybevex.editor.minecraft.SybevexNotificationHistory;
import dev.sybevex.editor.minecraft.SybevexSettingsScreen;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SybevexUpdateManager {
	private static final Logger LOGGER = LoggerFactory.getLogger("Sybevex/Updater");
	/**
	 * Limit for the update-check response; body() reads one byte past it to tell an oversized
	 * reply from one that is exactly this size.
	 */
	private static final int MAXIMUM_METADATA_BYTES = 1_048_576;
	/**
	 * Chunk size for the download loop; each read asks for at most this many bytes and never more
	 * than remain.
	 */
	private static final int COPY_BUFFER_BYTES = 65_536;
	/**
	 * Used as the connect timeout and as the per-request timeout for both the check and the
	 * download.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(15);
	/**
	 * Offer from the last successful check, or null when there is none or once the installer has
	 * reported ready. prepare compares against this reference by identity.
	 */
	private static volatile SybevexUpdateProtocol.Offer available;
	private static volatile State state = State.IDLE;
	private static volatile UpdateProgress progress = new UpdateProgress(0L, 0L);
	private static volatile CompletableFuture<Void> preparation;
	/**
	 * Once set, the title-screen path stops presenting the offer; the pending-join and
	 * required-update paths do not read this flag.
	 */
	private static boolean offerScreenShown;
	private static boolean notificationRecorded;
	private static boolean developmentChannel;
	/**
	 * Makes startCheck run only once per process, even if the token poll calls it again.
	 */
	private static boolean checkStarted;
	private static HttpClient client;
	private static SybevexCoreSettings settings;
	private static String currentVersion;
	private static String minecraftVersion;
	private static String updateAccessToken;
	private static Path currentJar;
	private static Path updateDirectory;
	private static volatile SybevexUpdateWindow updateWindow;
	/**
	 * Join postponed by deferJoin, holding the action and the screen that was open when it was
	 * deferred.
	 */
	private static volatile JoinRequest pendingJoin;
	/**
	 * True only while a deferred action is being replayed, so a deferJoin call made from inside
	 * that action returns false instead of deferring the join again.
	 */
	private static boolean resumingJoin;
	/**
	 * Sticky: once set, joins stay blocked after auto-update is turned off, and DOWNLOAD_FAILED
	 * blocks as well.
	 */
	private static boolean updateRequired;
	/**
	 * System.nanoTime value 30 seconds after initialize; only read on the development channel.
	 */
	private static long authenticationDeadline;

	private SybevexUpdateManager() {
	}

	static void initialize(FabricLoader loader) {
		try {
			Path appDirectory = SybevexApplicationDirectory.prepare(loader.isDevelopmentEnvironment());
			try {
				// A bootstrap failure is logged and ignored; any other failure in initialize falls
				// to the outer catch and sets CHECK_FAILED.
				SybevexBootstrapInstallation.install(appDirectory);
			} catch (RuntimeException | IOException exception) {
				LOGGER.warn("Could not install the Sybevex bootstrap; continuing normally", exception);
			}
			SybevexUpdatePreferences.removeLegacyGlobalFile(appDirectory.resolve("update.properties"));
			SybevexUpdatePreferences.initialize(loader.getConfigDir().resolve("sybevex")
					.resolve("settings-preferences.json"));
			// In the loader's development environment the state stays IDLE, so onEndClientTick
			// returns at once and nothing is checked or downloaded. Only the settings toggle is
			// wired.
			if (loader.isDevelopmentEnvironment()) {
				SybevexSettingsScreen.configureAutoUpdateSetting(
						SybevexUpdatePreferences::enabled, SybevexUpdateManager::setAutoUpdateEnabled);
				return;
			}
			// The channel comes from the build profile and is separate from the loader's
			// development-environment flag tested above.
			developmentChannel = SybevexBuildProfile.development();
			ModContainer self = loader.getModContainer("sybevex").orElseThrow();
			currentVersion = self.getMetadata().getVersion().getFriendlyString();
			minecraftVersion = loader.getModContainer("minecraft").orElseThrow()
					.getMetadata().getVersion().getFriendlyString();
			// installedJar throws unless the mod has one origin that is a regular .jar directly
			// inside mods; that throw ends here in CHECK_FAILED.
			currentJar = installedJar(loader, self.getOrigin().getPaths());
			updateDirectory = loader.getGameDir().resolve(".sybevex-updates");
			// Removes installer helper directories left by earlier runs before launchInstaller can
			// create a new one.
			cleanupStaleInstallerHelpers(updateDirectory);
			settings = SybevexCoreSettings.load();
			// Redirects are not followed, so a 3xx reply fails the status-200 test in body() or
			// updateBytes().
			client = HttpClient.newBuilder()
					.connectTimeout(TIMEOUT)
					.followRedirects(HttpClient.Redirect.NEVER)
					.build();
			SybevexSettingsScreen.configureAutoUpdateSetting(
					SybevexUpdatePreferences::enabled, SybevexUpdateManager::setAutoUpdateEnabled);
			// The development channel waits for a signed-in account before checking.
			state = developmentChannel ? State.WAITING_FOR_AUTH : State.CHECKING;
			authenticationDeadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
			if (!developmentChannel) {
				// The release channel checks without a token; updateAccessToken stays null, and
				// the download is sent without an Authorization header.
				startCheck(null);
			}
		} catch (RuntimeException | IOException exception) {
			state = State.CHECK_FAILED;
			LOGGER.warn("Automatic updates unavailable; continuing normally", exception);
		}
	}

	static SybevexUpdateProtocol.Offer available() {
		return available;
	}

	static State state() {
		return state;
	}

	static UpdateProgress progress() {
		return progress;
	}

	static boolean autoUpdateEnabled() {
		return SybevexUpdatePreferences.enabled();
	}

	static void setAutoUpdateEnabled(boolean enabled) {
		try {
			SybevexUpdatePreferences.setEnabled(enabled);
		} catch (IOException exception) {
			throw new UncheckedIOException("Could not save the auto-update setting", exception);
		}
	}

	static void onEndClientTick(class_310 minecraft) {
		if (state == State.IDLE) {
			return;
		}
		if (developmentChannel && state == State.WAITING_FOR_AUTH) {
			// Polled every tick; once startCheck runs, the state leaves WAITING_FOR_AUTH, so this
			// branch is entered only until a token appears.
			String token = SybevexClientAuthentication.accessToken();
			if (token != null) {
				startCheck(token);
			} else if (System.nanoTime() >= authenticationDeadline) {
				// CHECK_FAILED falls to the default case in blocksJoin, so a join deferred while
				// waiting for sign-in is released on a later tick.
				state = State.CHECK_FAILED;
			}
		}
		if (state == State.OFFERED && autoUpdateEnabled()) {
			// With auto-update on, any offer marks the update required. Because the flag is never
			// cleared, joins stay blocked even if auto-update is switched off later.
			updateRequired = true;
		}
		if (pendingJoin != null) {
			// STAGED still blocks, so a join deferred before a successful install is not replayed;
			// CURRENT or CHECK_FAILED releases it.
			if (!blocksJoin(state, autoUpdateEnabled(), updateRequired)) {
				JoinRequest request = pendingJoin;
				pendingJoin = null;
				// The saved parent screen is restored before the action runs, so the join starts
				// from the screen where it was requested.
				minecraft.method_1507(request.parent());
				resumingJoin = true;
				try {
					request.action().run();
				} finally {
					resumingJoin = false;
				}
				return;
			}
			// Swaps the waiting screen for the offer once a check produces one, and shows the
			// offer again after a failed download. An update screen that is not waiting is left in
			// place.
			if (available != null && (state == State.OFFERED || state == State.DOWNLOAD_FAILED)
					&& (!(minecraft.field_1755 instanceof SybevexUpdateScreen updateScreen) || updateScreen.waiting())) {
				minecraft.method_1507(SybevexUpdateScreen.automatic(pendingJoin.parent(), available));
			}
			return;
		}
		// Update screen for a required update is pushed over the current screen only when
		// field_1687 is null and no update screen is already open.
		if (updateRequired && minecraft.field_1687 == null && available != null
				&& state == State.OFFERED
				&& !(minecraft.field_1755 instanceof SybevexUpdateScreen)) {
			offerScreenShown = true;
			minecraft.method_1507(SybevexUpdateScreen.automatic(minecraft.field_1755, available));
			return;
		}
		if (!(minecraft.field_1755 instanceof class_442 title)
				|| !shouldPresentOffer(offerScreenShown, state, true)) {
			return;
		}
		SybevexUpdateProtocol.Offer offer = available;
		if (offer == null) {
			return;
		}
		// Without auto-update, the manual offer needs both notification preferences on; with
		// auto-update on, those preferences are ignored.
		if (!autoUpdateEnabled() && (!LocalClientSettingsRuntime.preferenceEnabled("notifications.enabled")
				|| !LocalClientSettingsRuntime.preferenceEnabled("notifications.update"))) {
			return;
		}
		offerScreenShown = true;
		minecraft.method_1507(autoUpdateEnabled()
				? SybevexUpdateScreen.automatic(title, offer)
				: new SybevexUpdateScreen(title, offer));
	}

	/**
	 * Returns true when the caller must not join now. Only the first deferred action is kept;
	 * further calls while one is pending return true and drop their action.
	 */
	public static boolean deferJoin(Runnable action) {
		if (resumingJoin || !blocksJoin(state, autoUpdateEnabled(), updateRequired)) {
			return false;
		}
		if (pendingJoin == null) {
			class_310 minecraft = class_310.method_1551();
			pendingJoin = new JoinRequest(action, minecraft.field_1755);
			if (available != null) {
				updateRequired = true;
				minecraft.method_1507(SybevexUpdateScreen.automatic(pendingJoin.parent(), available));
			} else {
				minecraft.method_1507(SybevexUpdateScreen.waiting(pendingJoin.parent()));
			}
		}
		return true;
	}

	/**
	 * Neither flag set means never blocking. For example, with auto-update on but not required,
	 * DOWNLOAD_FAILED gives false; once required, it gives true. IDLE, CURRENT and CHECK_FAILED
	 * never block.
	 */
	static boolean blocksJoin(State state, boolean autoUpdateEnabled, boolean updateRequired) {
		if (!autoUpdateEnabled && !updateRequired) {
			return false;
		}
		return switch (state) {
			case WAITING_FOR_AUTH, CHECKING, OFFERED, DOWNLOADING, STAGED -> true;
			case DOWNLOAD_FAILED -> updateRequired;
			default -> false;
		};
	}

	private record JoinRequest(Runnable action, class_437 parent) {
	}

	static boolean shouldPresentOffer(boolean alreadyShown, State updateState, boolean titleScreen) {
		// The tick handler passes titleScreen as true only after its own check of the current
		// screen type.
		return !alreadyShown && titleScreen && updateState == State.OFFERED;
	}

	static synchronized CompletableFuture<Void> prepare(SybevexUpdateProtocol.Offer offer) {
		// The identity check rejects an offer held by a screen after a newer check or a finished
		// install has replaced or cleared available.
		if (offer == null || offer != available || client == null) {
			return CompletableFuture.failedFuture(new IllegalStateException("Update offer is no longer available"));
		}
		// A second call during a download gets the same future instead of starting another
		// request.
		if (state == State.DOWNLOADING && preparation != null) {
			return preparation;
		}
		progress = new UpdateProgress(0L, offer.fileBytes());
		state = State.DOWNLOADING;
		updateRequired |= autoUpdateEnabled();
		try {
			// The window is opened before any request is sent; if it fails, the state becomes
			// DOWNLOAD_FAILED and nothing is downloaded.
			updateWindow = SybevexUpdateWindow.open(offer.version());
		} catch (RuntimeException exception) {
			state = State.DOWNLOAD_FAILED;
			return CompletableFuture.failedFuture(new IOException("Could not prepare the update window"));
		}
		HttpRequest.Builder builder = HttpRequest.newBuilder(offer.downloadUri()).timeout(TIMEOUT).GET();
		if (updateAccessToken != null) {
			builder.header("Authorization", "Bearer " + updateAccessToken);
		}
		HttpRequest request = builder.build();
		// Chain order: download and size check, then window.verifying and
		// SybevexUpdateArtifact.stage, then the installer launch. A failure at any step skips the
		// later steps.
		preparation = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
				.thenApply(response -> updateBytes(response, offer.fileBytes()))
				.thenApply(bytes -> {
					try {
						if (updateWindow != null) {
							updateWindow.verifying();
						}
						return SybevexUpdateArtifact.stage(bytes, offer, updateDirectory);
					} catch (IOException exception) {
						throw new CompletionException(exception);
					}
				}).thenAccept(staged -> {
					try {
						launchInstaller(staged, offer);
						// The offer is cleared only after the installer reports ready, so a failed
						// launch leaves it available for a retry from the DOWNLOAD_FAILED screen.
						available = null;
					} catch (IOException exception) {
						throw new CompletionException(exception);
					}
				});
		// Sets the final state and closes the window whether the chain succeeded or failed.
		preparation.whenComplete((ignored, exception) -> {
			state = exception == null ? State.STAGED : State.DOWNLOAD_FAILED;
			if (exception != null) {
				LOGGER.warn("Sybevex update download failed; continuing normally", exception);
			}
			if (updateWindow != null) {
				updateWindow.close();
				updateWindow = null;
			}
		});
		return preparation;
	}

	private static byte[] updateBytes(HttpResponse<InputStream> response, long expectedBytes) {
		// Requires status 200, and a declared Content-Length that, if present, equals the offer's
		// byte count.
		if (response.statusCode() != 200) {
			throw new IllegalStateException("Update download returned HTTP " + response.statusCode());
		}
		long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
		if (declared >= 0L && declared != expectedBytes) {
			throw new IllegalStateException("Update download has the wrong declared size");
		}
		try (InputStream input = response.body();
			 ByteArrayOutputStream output = new ByteArrayOutputStream(Math.toIntExact(expectedBytes))) {
			byte[] buffer = new byte[COPY_BUFFER_BYTES];
			long downloaded = 0L;
			while (downloaded < expectedBytes) {
				// Example: an expected size of 100,000 asks for 65,536 bytes, then at most 34,464,
				// so the loop never reads past the expected length.
				int requested = (int) Math.min(buffer.length, expectedBytes - downloaded);
				int read = input.read(buffer, 0, requested);
				if (read < 0) {
					break;
				}
				output.write(buffer, 0, read);
				downloaded += read;
				progress = new UpdateProgress(downloaded, expectedBytes);
				SybevexUpdateWindow window = updateWindow;
				if (window != null) {
					window.progress(downloaded, expectedBytes, 0.0);
				}
			}
			// Reject both truncated and oversized bodies.
			if (downloaded != expectedBytes || input.read() != -1) {
				throw new IOException("Update download has the wrong size");
			}
			return output.toByteArray();
		} catch (IOException exception) {
			throw new CompletionException(exception);
		}
	}

	// Copies the installer classes to a temporary directory and runs them in a separate JVM
	// that replaces the mod JAR once this process has exited.
	private static void launchInstaller(Path staged, SybevexUpdateProtocol.Offer offer) throws IOException {
		String main = SybevexUpdateInstaller.class.getName();
		// The temporary directory is named installer-*, so cleanupStaleInstallerHelpers deletes it
		// on a later startup.
		Path helperRoot = Files.createTempDirectory(updateDirectory, "installer-");
		copyHelperClass(SybevexUpdateInstaller.class, helperRoot);
		copyHelperClass(SybevexUpdateWindow.class, helperRoot);
		try (InputStream logo = SybevexUpdateManager.class.getResourceAsStream("/assets/sybevex/icon.png")) {
			if (logo != null) {
				Files.copy(logo, helperRoot.resolve("sybevex-update-logo.png"));
			}
		}
		Path target = currentJar.getParent().resolve(offer.fileName());
		// The backup name carries a random UUID. Refusing to run when the target or backup already
		// exists avoids overwriting a file from an unresolved earlier update.
		Path backup = updateDirectory.resolve(currentJar.getFileName() + "."
				+ UUID.randomUUID() + ".backup");
		if (Files.exists(target) || Files.exists(backup)) {
			throw new IOException("An existing update must be resolved first");
		}
		// The installer reads its arguments by position: this pid, current JAR, staged file,
		// target, backup, SHA-256 and version. stderr goes to installer.log.
		Process process = new ProcessBuilder(javaExecutable().toString(), "-cp", helperRoot.toString(), main,
				Long.toString(ProcessHandle.current().pid()), currentJar.toString(), staged.toString(),
				target.toString(), backup.toString(), offer.sha256(), offer.version())
				.directory(FabricLoader.getInstance().getGameDir().toFile())
				.redirectError(updateDirectory.resolve("installer.log").toFile())
				.start();
		try {
			process.getOutputStream().close();
			// Waits up to 15 seconds for the first stdout line to be READY. A timeout, read error
			// or other line destroys the process and surfaces as IOException.
			String ready = CompletableFuture.supplyAsync(() -> {
				try {
					return process.inputReader().readLine();
				} catch (IOException exception) {
					throw new CompletionException(exception);
				}
			}).get(15, TimeUnit.SECONDS);
			if (!"READY".equals(ready)) {
				throw new IOException("Update installer did not become ready");
			}
		} catch (Exception exception) {
			process.destroy();
			throw new IOException("Could not start the update installer");
		}
	}

	private static void cleanupStaleInstallerHelpers(Path directory) {
		if (!Files.isDirectory(directory)) {
			return;
		}
		try (Stream<Path> entries = Files.list(directory)) {
			entries.filter(path -> {
				String name = path.getFileName().toString();
				return Files.isDirectory(path)
						&& (name.equals("installer") || name.startsWith("installer-"));
			}).forEach(path -> {
				try (Stream<Path> files = Files.walk(path)) {
					// Reverse order deletes the deepest entries first, so each directory is empty
					// when its turn comes. Failures are only logged at debug level.
					files.sorted(Comparator.reverseOrder()).forEach(candidate -> {
						try {
							Files.deleteIfExists(candidate);
						} catch (IOException exception) {
							LOGGER.debug("Could not remove stale updater helper", exception);
						}
					});
				} catch (IOException exception) {
					LOGGER.debug("Could not inspect stale updater helper", exception);
				}
			});
		} catch (IOException exception) {
			LOGGER.debug("Could not inspect stale updater helpers", exception);
		}
	}

	private static Path javaExecutable() {
		// Runs the installer on the same runtime as the game via java.home. On Windows it uses
		// javaw.exe, which starts without a console window.
		return Path.of(System.getProperty("java.home"), "bin",
				System.getProperty("os.name").startsWith("Windows") ? "javaw.exe" : "java");
	}

	private static void copyHelperClass(Class<?> type, Path root) throws IOException {
		// Copies class bytes by resource path and recurses into declared member classes;
		// getDeclaredClasses does not return anonymous or local classes.
		String resource = type.getName().replace('.', '/') + ".class";
		Path target = root.resolve(resource);
		Files.createDirectories(target.getParent());
		try (InputStream input = type.getResourceAsStream("/" + resource)) {
			if (input == null) {
				throw new IOException("Update helper is unavailable");
			}
			Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
		}
		for (Class<?> nested : type.getDeclaredClasses()) {
			copyHelperClass(nested, root);
		}
	}

	private static synchronized void startCheck(String accessToken) {
		if (checkStarted) {
			return;
		}
		checkStarted = true;
		// The token is kept for prepare, which sends it with the download request.
		updateAccessToken = accessToken;
		state = State.CHECKING;
		check().whenComplete((ignored, exception) -> {
			if (exception != null) {
				state = State.CHECK_FAILED;
				LOGGER.warn("Sybevex update check failed; continuing normally", exception);
				return;
			}
			// A successful check with no offer gives CURRENT; the notification entry is recorded
			// at most once.
			state = available == null ? State.CURRENT : State.OFFERED;
			if (available != null && !notificationRecorded) {
				notificationRecorded = true;
				SybevexNotificationHistory.record("Update Required",
						"Sybevex " + available.version() + " is available");
			}
		});
	}

	private static CompletableFuture<Void> check() {
		String query = SybevexUpdateProtocol.requestPath(currentVersion, minecraftVersion, developmentChannel);
		HttpRequest.Builder builder = HttpRequest.newBuilder(settings.endpoint(query)).timeout(TIMEOUT);
		// The development channel sends a POST with the bearer token; the release channel sends a
		// plain GET.
		if (developmentChannel) {
			builder.header("Authorization", "Bearer " + updateAccessToken)
					.POST(HttpRequest.BodyPublishers.noBody());
		} else {
			builder.GET();
		}
		HttpRequest request = builder.build();
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
				.thenApply(response -> body(response, MAXIMUM_METADATA_BYTES))
				.thenAccept(json -> available = SybevexUpdateProtocol.offer(json, settings.origin(),
						currentVersion, minecraftVersion, developmentChannel));
	}

	private static String body(HttpResponse<InputStream> response, int limit) {
		if (response.statusCode() != 200) {
			throw new IllegalStateException("Core update check returned HTTP " + response.statusCode());
		}
		try (InputStream input = response.body()) {
			// Example: with a limit of 1,048,576, a reply of 1,048,577 bytes or more is rejected.
			// A reply within the limit is decoded as UTF-8.
			byte[] body = input.readNBytes(limit + 1);
			if (body.length > limit) {
				throw new IOException("Core update response is too large");
			}
			return new String(body, StandardCharsets.UTF_8);
		} catch (IOException exception) {
			throw new CompletionException(exception);
		}
	}

	private static Path installedJar(FabricLoader loader, List<Path> origins) throws IOException {
		if (origins.size() != 1) {
			throw new IOException("Mod origin is ambiguous");
		}
		// toRealPath resolves links on both sides, so the parent check compares real directories.
		Path jar = origins.getFirst().toRealPath();
		Path mods = loader.getGameDir().resolve("mods").toRealPath();
		if (!Files.isRegularFile(jar) || !jar.getParent().equals(mods) || !jar.getFileName().toString().endsWith(".jar")) {
			throw new IOException("Mod JAR is not safely replaceable");
		}
		return jar;
	}

	/**
	 * IDLE: the updater does nothing. Checking goes through WAITING_FOR_AUTH (development channel
	 * only) and CHECKING, ending in CURRENT, OFFERED or CHECK_FAILED. An offer goes on through
	 * DOWNLOADING to STAGED or DOWNLOAD_FAILED.
	 */
	enum State {
		IDLE,
		WAITING_FOR_AUTH,
		CHECKING,
		CURRENT,
		OFFERED,
		DOWNLOADING,
		STAGED,
		CHECK_FAILED,
		DOWNLOAD_FAILED
	}

	record UpdateProgress(long downloadedBytes, long totalBytes) {
		double fraction() {
			// Example: 32,768 of 65,536 gives 0.5; a total of zero or less gives 0 instead of
			// dividing.
			if (totalBytes <= 0L) {
				return 0D;
			}
			return Math.clamp((double) downloadedBytes / totalBytes, 0D, 1D);
		}
	}
}
