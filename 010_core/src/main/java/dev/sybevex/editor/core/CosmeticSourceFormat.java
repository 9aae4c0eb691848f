package dev.sybevex.editor.core;

import java.util.Locale;

/** Authored source formats accepted by the editor, recognized by file extension. */
public enum CosmeticSourceFormat {
    SYBEVEX_PACKAGE(".sybevex"),
    LEGACY_BBMODEL(".bbmodel");

    private final String extension;

    CosmeticSourceFormat(String extension) {
        this.extension = extension;
    }

    public String extension() {
        return extension;
    }

    /**
     * Matching ignores case, so "Hat.SYBEVEX" is a package. Returns null for a null name or an
     * unknown extension.
     */
    public static CosmeticSourceFormat fromFileName(String fileName) {
        if (fileName == null) return null;
        String normalized = fileName.toLowerCase(java.util.Locale.ROOT);
        for (CosmeticSourceFormat format : values()) {
            if (normalized.endsWith(format.extension)) return format;
        }
        return null;
    }
}
