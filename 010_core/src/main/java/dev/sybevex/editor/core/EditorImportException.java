/*
 * Checked exception, with a message and an optional cause, that the import, preview and emote
 * editing code throw for bad input.
 */
package dev.sybevex.editor.core;

/** A user-recoverable import, parse, or package-validation failure. */
public final class EditorImportException extends Exception {
    private static final long serialVersionUID = 1L;

    public EditorImportException(String message) {
        super(message);
    }

    public EditorImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
