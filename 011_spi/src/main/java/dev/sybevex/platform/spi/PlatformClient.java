/*
 * Platform contract exposing environment, capabilities, a monotonic clock, render-thread
 * scheduling, rendering and animation.
 */
package dev.sybevex.platform.spi;

public interface PlatformClient { EnvironmentType environment(); PlatformCapabilities capabilities(); long monotonicMillis(); void executeOnRenderThread(Runnable task); RenderBackend renderBackend(); PlayerAnimationBridge animationBridge(); }
