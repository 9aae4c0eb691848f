package dev.sybevex.editor.core;

import java.util.Locale;

/** Supported player-model geometry variants for a cosmetic package. */
public enum CosmeticModelVariant {
  /** May be worn by either wide-arm or slim-arm players. */
  UNIVERSAL,
  /** Intended for Steve-style wide-arm player models. */
  WIDE,
  /** Intended for Alex-style slim-arm player models. */
  SLIM;

  /** Returns whether a wearer with the given arm model can use this package variant. */
  public boolean supportsSlimArms(boolean wearerHasSlimArms) {
    // Reads as (this == SLIM) == wearerHasSlimArms. UNIVERSAL always matches, SLIM only slim
    // wearers, WIDE only wide wearers.
    return this == UNIVERSAL || this == SLIM == wearerHasSlimArms;
  }

  static CosmeticModelVariant parse(String value) throws EditorImportException {
    try {
      // Case-insensitive, so "Slim" parses as SLIM.
      return valueOf(value.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException exception) {
      throw new EditorImportException("Package modelVariant must be universal, wide, or slim", exception);
    }
  }
}
