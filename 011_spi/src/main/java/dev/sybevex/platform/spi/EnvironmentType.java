/*
 * Lists the two runtime sides a platform reports through its environment.
 */
package dev.sybevex.platform.spi;

public enum EnvironmentType { CLIENT, DEDICATED_SERVER }
