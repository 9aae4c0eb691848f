/*
 * Caches per-profile skin render info. getOrDefault answers at once from a CompletableFuture
 * cache; on a miss it starts an asynchronous profile resolve and skin load, and it returns a
 * default skin until a result arrives. Fetches are capped at 16 running tasks and 10 seconds, an
 * empty result may be retried 5 seconds after it completes, and a change of session object drops
 * both caches and makes in-flight work complete empty.
 */
package dev.sybevex.editor.minecraft;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.class_1068;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_8685;
import net.minecraft.class_9296;

public final class NativePlayerSkinRenderCache {
    /**
     * When no permit is free, the request completes empty at once rather than waiting.
     */
    private static final Semaphore FETCHES = new Semaphore(16);
    private static final long DEADLINE_NANOS = TimeUnit.SECONDS.toNanos(10L);
    private static final long RETRY_NANOS = TimeUnit.SECONDS.toNanos(5L);
    private static final NativePlayerSkinRenderCache INSTANCE = new NativePlayerSkinRenderCache();

    /**
     * Both caches hold up to 256 profiles for a minute after writing; retryAfter stores the clock
     * value from which an empty result may be fetched again.
     */
    private final Cache<class_9296, CompletableFuture<Optional<RenderInfo>>> renderInfoCache;
    private final Cache<class_9296, Long> retryAfter;
    private final Supplier<Object> session;
    private final Function<class_9296, Optional<GameProfile>> profiles;
    private final Function<GameProfile, CompletableFuture<Optional<RenderInfo>>> skins;
    private final Executor executor;
    private final LongSupplier clock;
    /**
     * owner is compared by identity with the session object. generation rises on every change, so
     * tasks started under an older session see themselves as stale.
     */
    private volatile Object owner;
    private volatile long generation;

    private NativePlayerSkinRenderCache() {
        this(
            () -> class_310.method_1551().method_1548(),
            NativePlayerSkinRenderCache::resolveProfile,
            NativePlayerSkinRenderCache::loadSkin,
            class_156.method_18349(),
            System::nanoTime
        );
    }

    NativePlayerSkinRenderCache(
        Supplier<Object> session,
        Function<class_9296, Optional<GameProfile>> profiles,
        Function<GameProfile, CompletableFuture<Optional<RenderInfo>>> skins,
        Executor executor,
        LongSupplier clock
    ) {
        this.renderInfoCache = CacheBuilder.newBuilder()
            .maximumSize(256L)
            .expireAfterWrite(1L, TimeUnit.MINUTES)
            .build();
        this.retryAfter = CacheBuilder.newBuilder()
            .maximumSize(256L)
            .expireAfterWrite(1L, TimeUnit.MINUTES)
            .build();
        this.session = session;
        this.profiles = profiles;
        this.skins = skins;
        this.executor = executor;
        this.clock = clock;
        this.owner = session.get();
    }

    private static Optional<GameProfile> resolveProfile(class_9296 profile) {
        class_310 client = class_310.method_1551();
        return NativeSkinProfileResolver.resolve(
            profile,
            client.method_1495(),
            new YggdrasilAuthenticationService(client.method_1487()).createProfileRepository()
        );
    }

    private static CompletableFuture<Optional<RenderInfo>> loadSkin(GameProfile profile) {
        return class_310.method_1551().method_1582().method_52863(profile)
            .thenApply(skin -> Optional.ofNullable(skin).map(RenderInfo::new));
    }

    public static NativePlayerSkinRenderCache get() {
        return INSTANCE;
    }

    public synchronized RenderInfo getOrDefault(class_9296 profile) {
        Object current = session.get();
        if (owner != current) {
            owner = current;
            generation++;
            renderInfoCache.invalidateAll();
            retryAfter.invalidateAll();
        }
        var information = renderInfoCache.getIfPresent(profile);
        Long retry = retryAfter.getIfPresent(profile);
        // Only a finished, empty entry whose retry time has passed is refetched. For example, an
        // empty result at 2 s sets retry to 7 s, so a call at 6 s still gets the default and a
        // call at 7 s starts a new fetch. A non-empty result stays until the cache drops it.
        if (information != null
            && information.isDone()
            && information.getNow(Optional.empty()).isEmpty()
            && retry != null
            && clock.getAsLong() >= retry) {
            information = null;
        }
        if (information == null) {
            long requestGeneration = generation;
            long deadline = clock.getAsLong() + DEADLINE_NANOS;
            information = new CompletableFuture<>();
            final var result = information;
            // The future is cached before any work starts, so later calls reuse it while it is
            // pending.
            renderInfoCache.put(profile, result);
            // The retry time is recorded on any completion, timeout included, but only while the
            // generation is unchanged and this future is still the cached entry.
            result.whenComplete((value, failure) -> {
                if (requestGeneration == generation && renderInfoCache.getIfPresent(profile) == result) {
                    retryAfter.put(profile, clock.getAsLong() + RETRY_NANOS);
                }
            });
            result.completeOnTimeout(Optional.empty(), 10L, TimeUnit.SECONDS);
            // The permit is returned in the task's finally, or in the catch if execute throws. It
            // may come back before a pending skin future completes.
            if (FETCHES.tryAcquire()) {
                try {
                    executor.execute(() -> {
                        try {
                            // Checked before and after profile resolution; a false check has
                            // already completed result empty, so the task just stops.
                            if (!current(requestGeneration, deadline, result)) return;
                            Optional<GameProfile> resolved = profiles.apply(profile);
                            if (!current(requestGeneration, deadline, result)) return;
                            if (resolved.isEmpty()) {
                                result.complete(Optional.empty());
                            } else {
                                // The skin is kept only if the request is still current and
                                // loading did not fail; otherwise result completes empty.
                                skins.apply(resolved.get()).whenComplete((skin, failure) ->
                                    result.complete(current(requestGeneration, deadline, result) && failure == null
                                        ? skin : Optional.empty()));
                            }
                        } catch (RuntimeException unavailable) {
                            result.complete(Optional.empty());
                        } finally {
                            FETCHES.release();
                        }
                    });
                } catch (RuntimeException rejected) {
                    FETCHES.release();
                    result.complete(Optional.empty());
                }
            } else {
                result.complete(Optional.empty());
            }
        }
        // getNow yields a value only once result is done, so the first call for a profile returns
        // the class_1068.method_52854 default.
        return information.getNow(Optional.empty())
            .orElseGet(() -> new RenderInfo(class_1068.method_52854(profile.comp_2413())));
    }

    /**
     * A request is stale when the generation or the session object has changed, the deadline has
     * passed, or result is already done. In every stale case, result is completed empty as a side
     * effect.
     */
    private boolean current(long requestGeneration, long deadline, CompletableFuture<Optional<RenderInfo>> result) {
        boolean current = generation == requestGeneration
            && owner == session.get()
            && clock.getAsLong() < deadline
            && !result.isDone();
        if (!current) {
            result.complete(Optional.empty());
        }
        return current;
    }

    public static Supplier<class_8685> createLookup(GameProfile profile, boolean requireSecure) {
        Object session = class_310.method_1551().method_1548();
        class_8685 fallback = class_1068.method_52854(profile);
        var resolved = resolved(profile);
        // The session is captured when the lookup is made, and the supplier returns fallback once
        // the client reports a different session object. With requireSecure, a skin whose
        // comp_1630 is false also yields fallback.
        return () -> {
            if (session != class_310.method_1551().method_1548()) return fallback;
            class_8685 skin = get().getOrDefault(resolved).playerSkin();
            return requireSecure && !skin.comp_1630() ? fallback : skin;
        };
    }

    public static class_9296 resolved(GameProfile profile) {
        return new class_9296(profile);
    }

    /**
     * Builds a class_9296 with only an id, or with only a name in the overload below, and an empty
     * PropertyMap.
     */
    public static class_9296 unresolved(UUID id) {
        return new class_9296(Optional.empty(), Optional.of(id), new PropertyMap());
    }

    public static class_9296 unresolved(String name) {
        return new class_9296(Optional.of(name), Optional.empty(), new PropertyMap());
    }

    public record RenderInfo(class_8685 playerSkin) {
    }
}
