/*
 * Holds a validated namespace and path pair. The compact constructor checks both parts against
 * fixed patterns, so every instance matches them however it is made, and parse() and toString()
 * convert to and from namespace:path text.
 */
package dev.sybevex.core;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Immutable namespaced id written as {@code namespace:path}.
 */
public record Identifier(String namespace, String path) {
  private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
  /**
   * Only lower-case letters, digits, '_', '.' and '-' are allowed, plus '/' in the path, and the
   * '+' makes an empty part invalid.
   */
  private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

  public Identifier {
    Objects.requireNonNull(namespace, "namespace");
    Objects.requireNonNull(path, "path");
    if (!NAMESPACE.matcher(namespace).matches()) {
      throw new IllegalArgumentException("Invalid identifier namespace: " + namespace);
    }
    if (!PATH.matcher(path).matches()) {
      throw new IllegalArgumentException("Invalid identifier path: " + path);
    }
  }

  public static Identifier of(String namespace, String path) {
    return new Identifier(namespace, path);
  }

  /** Parses {@code namespace:path}; throws IllegalArgumentException for any other form. */
  public static Identifier parse(String value) {
    Objects.requireNonNull(value, "value");
    int separator = value.indexOf(':');
    if (separator < 0) {
      throw new IllegalArgumentException("Identifier needs a namespace: " + value);
    }
    // The split is at the first colon, so "a:b:c" gives path "b:c", which the path pattern
    // refuses.
    return new Identifier(value.substring(0, separator), value.substring(separator + 1));
  }

  @Override
  public String toString() {
    return namespace + ":" + path;
  }
}
