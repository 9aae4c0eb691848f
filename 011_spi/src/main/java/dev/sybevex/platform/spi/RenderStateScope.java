/*
 * The narrowed close drops the checked exception, so try-with-resources needs no catch.
 */
package dev.sybevex.platform.spi;

public interface RenderStateScope extends AutoCloseable { @Override void close(); }
