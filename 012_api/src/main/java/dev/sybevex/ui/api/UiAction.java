/*
 * Single-method callback with no arguments or result, so a lambda can implement it.
 */
package dev.sybevex.ui.api;

public interface UiAction {
    void invoke();
}
