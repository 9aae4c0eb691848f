/*
 * Two scroll axes; ScrollSpec stores one, and vertical() uses VERTICAL.
 */
package dev.sybevex.ui.api;

public enum ScrollAxis {
    HORIZONTAL,
    VERTICAL
}
