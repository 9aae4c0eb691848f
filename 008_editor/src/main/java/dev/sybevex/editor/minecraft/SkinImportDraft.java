/*
 * Holds one candidate skin PNG that was checked on construction and can be shown as a preview
 * texture. load gets the bytes on a background thread from a local file, from the skin on a
 * Minecraft username's profile, or from an HTTPS URL. The constructor rejects anything that fails
 * SybevexSkinRuntime.validate or is not a 64x64 image. preview registers the bytes as a dynamic
 * texture once per draft, under an id built from the random identity. close unregisters that
 * texture, so each draft owns its texture until it is closed.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

final class SkinImportDraft implements AutoCloseable {
	/**
	 * Redirects are never followed, so the only URL fetched is the one that sourceUri checked.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NEVER).build();
	final byte[] bytes;
	final String name;
	final String model;
	/**
	 * Random for each draft. It keys both the texture id and the descriptor passed to validation.
	 */
	final UUID identity = UUID.randomUUID();
	private final class_2960 textureId = SybevexResourceIds.id("dynamic/skin_import/" + identity);
	private class_2960 texture;

	SkinImportDraft(final byte[] bytes, final String name, final String model) {
		// Copied so that later changes to the caller's array cannot alter the checked bytes.
		this.bytes = bytes.clone();
		// Blank names become "Imported skin". Other names are cut to 64 characters; for example, a
		// 100-character name keeps its first 64.
		this.name = name.isBlank() ? "Imported skin" : name.substring(0, Math.min(64, name.length()));
		// Any value other than "slim", including null, becomes "wide".
		this.model = "slim".equals(model) ? "slim" : "wide";
		final String hash = ContentHash.sha256(this.bytes).hex();
		SybevexSkinRuntime.validate(this.bytes, new SybevexSkinRuntime.Descriptor(
				identity.toString(), this.model, hash, this.bytes.length,
				"/api/skins/" + identity + "/" + hash));
		// Decodes the PNG only to check its size, and try-with-resources frees the image
		// afterwards. A 64x32 image, for example, is rejected here.
		try (final class_1011 image = class_1011.method_49277(this.bytes)) {
			if (image.method_4307() != 64 || image.method_4323() != 64) {
				throw new IOException("Use a 64x64 skin PNG.");
			}
		} catch (final IOException failure) {
			// Both decode errors and a wrong size surface as this IllegalArgumentException, with
			// the specific message kept as the cause.
			throw new IllegalArgumentException("Could not decode this skin PNG.", failure);
		}
	}

	static CompletableFuture<SkinImportDraft> load(final Path file, final String source, final boolean username) {
		// The client and session service are taken on the calling thread; only the I/O runs on the
		// default async executor.
		final class_310 client = class_310.method_1551();
		final MinecraftSessionService sessionService = client.method_1495();
		return CompletableFuture.supplyAsync(() -> {
			try {
				// A file, when given, takes precedence over both source and username.
				if (file != null) {
					if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
						throw new IOException("Choose a regular PNG file.");
					}
					try (final var input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
						// The name is the file name without a case-insensitive .png suffix; for
						// example, Steve.PNG gives Steve.
						return new SkinImportDraft(read(input), file.getFileName().toString().replaceFirst("(?i)\\.png$", ""), "wide");
					}
				}
				if (username) {
					// Allows 3 to 16 letters, digits or underscores.
					if (!source.matches("[A-Za-z0-9_]{3,16}")) {
						throw new IOException("Enter a valid Minecraft username.");
					}
					final GameProfile profile = NativePlatformProfileLookup.find(new YggdrasilAuthenticationService(client.method_1487())
							.createProfileRepository(), source);
					final ProfileResult resolved = sessionService.fetchProfile(profile.getId(), true);
					if (resolved == null) {
						throw new IOException("Minecraft skin is unavailable.");
					}
					final MinecraftProfileTexture skin = sessionService.getTextures(resolved.profile()).skin();
					if (skin == null) {
						throw new IOException("This Minecraft account has no uploaded skin.");
					}
					// Plain-http texture URLs are upgraded to https so that download's sourceUri
					// check accepts them. The host check then confines them to the texture host.
					final URI url = URI.create(skin.getUrl().replaceFirst("^http://textures.minecraft.net/", "https://textures.minecraft.net/"));
					if (!"textures.minecraft.net".equals(url.getHost())) {
						throw new IOException("Invalid Minecraft texture host.");
					}
					return new SkinImportDraft(download(url), source, skin.getMetadata("model"));
				}
				final URI url = sourceUri(source);
				final String path = url.getPath();
				// The last path segment, minus .png, names the draft. A URL with no path gives an
				// empty name, which the constructor turns into "Imported skin".
				final String name = path == null ? "Imported skin" : path.substring(path.lastIndexOf('/') + 1)
						.replaceFirst("(?i)\\.png$", "");
				return new SkinImportDraft(download(url), name, "wide");
			} catch (final Exception failure) {
				// Every failure, including a rejection by the constructor, is wrapped so the
				// future completes exceptionally with the original exception as the cause.
				throw new CompletionException(failure);
			}
		});
	}

	static URI sourceUri(final String source) {
		final URI uri = URI.create(source.strip());
		if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
				|| uri.getFragment() != null || (uri.getPort() != -1 && uri.getPort() != 443)
				|| Set.of("localhost", "127.0.0.1", "::1", "[::1]").contains(uri.getHost().toLowerCase(Locale.ROOT))) {
			throw new IllegalArgumentException("Use a public HTTPS URL for a raw skin PNG.");
		}
		return uri;
	}

	private static byte[] download(final URI uri) throws Exception {
		// Checks the URI again, so profile skin URLs pass the same rules as pasted URLs.
		final HttpRequest request = HttpRequest.newBuilder(sourceUri(uri.toString()))
				.timeout(Duration.ofSeconds(20)).GET().build();
		final HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
		// The response body is closed even when the status is not 200.
		try (final var input = response.body()) {
			if (response.statusCode() != 200) {
				throw new IOException("Skin image is unavailable.");
			}
			return read(input);
		}
	}

	private static byte[] read(final InputStream input) throws IOException {
		// Reads one byte past 1 MiB, so an oversized stream is detected without reading all of it.
		// Getting 1,048,577 bytes back means the skin is too large.
		final byte[] bytes = input.readNBytes(1024 * 1024 + 1);
		if (bytes.length > 1024 * 1024) {
			throw new IOException("Skin exceeds 1 MiB.");
		}
		return bytes;
	}

	class_8685 preview(final String requestedModel) throws IOException {
		if (texture == null) {
			// Created on the first preview call and then reused; later calls only pick the model.
			final class_1043 dynamic = new NativeDynamicTexture(() -> "Unsaved skin preview", class_1011.method_49277(bytes));
			try {
				class_310.method_1551().method_1531().method_4616(textureId, dynamic);
			} catch (final RuntimeException failure) {
				// Registration failed and nothing else holds the texture, so it is closed here
				// before rethrowing.
				dynamic.close();
				throw failure;
			}
			texture = textureId;
		}
		return new class_8685(texture, null, null, null,
				"slim".equals(requestedModel) ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123,
				false);
	}

	@Override
	public void close() {
		// The texture is unregistered only if preview registered it. After the first call, texture
		// is null, so repeated calls do nothing.
		if (texture != null) {
			class_310.method_1551().method_1531().method_4615(textureId);
		}
		texture = null;
	}
}
